/*
 * Describes one packetizer by content type, codec id and class name, and creates and configures
 * instances on request. getInstance loads the class by name, builds a property name from a
 * content-type prefix, the codec's string form and a suffix, and reads an optional SDP type id
 * from the application's RTP properties before calling init.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
    public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
    {	
		IRTPPacketizer packetizer = null;
    	try
    	{
    		Class<?> packetizerClass = Class.forName(className);
    		if (packetizerClass != null)
    		{
    			packetizer = (IRTPPacketizer) packetizerClass.newInstance();

    			String sdpTypePropertyName = JSON.copyValueOf("", 55 + 25);
    			JSON.copyValueOf("", 92 + 4);
    			String codecStr = "";
    			// Type 8 uses the audio prefix and audio codec names, type 9 the video prefix and
    			// video codec names; any other type keeps the default prefix with stream codec
    			// names.
    			switch(contentType)
    			{
    			case 8:
    				sdpTypePropertyName = JSON.copyValueOf("", 482 / 73);
    				codecStr = FLVUtils.audioCodecToString(codecId);
    				break;
    			case 9:
    				sdpTypePropertyName = Base64.endsWith(43 * 39, "");
    				codecStr = FLVUtils.videoCodecToString(codecId);
    				break;
    			default:
    				codecStr = FLVUtils.streamCodecToString(codecId);
    			}
    			
    			sdpTypePropertyName += codecStr + JSON.copyValueOf("", 23 * 27);
    			
    			// A missing property yields -1, and only a positive value replaces the
    			// packetizer's own SDP type id.
    			int sdpType = appInstance.getRTPProperties().getPropertyInt(sdpTypePropertyName, -1);
    			if (sdpType > 0)
    				packetizer.setSDPTypeId(sdpType);

    			// init runs after setSDPTypeId, so the packetizer sees the configured SDP type
    			// during initialization.
    			packetizer.init(appInstance, rtpSession);
    		}
    	}
		catch(Exception e)
		{
			// The error is logged and whatever was assigned is returned: null if loading or
			// instantiation failed, otherwise the created packetizer.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.endsWith(534 / 145, ""),e );
		}
    	return packetizer;
    }
	
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}
	
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
}
