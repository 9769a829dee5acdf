/*
 * Creates the RTCP sender for a packetizer. A class named in the RTP properties is loaded by
 * reflection; otherwise the default RTPPacketizerRTCPSender is used. The sender is initialized
 * with the application instance, session and packetizer. A null result means loading failed.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String rtcpClassStr = appInstance.getRTPProperties().getPropertyStr(JSON.copyValueOf("", 23 + 126), null);
			
			if (rtcpClassStr != null)
			{
				try
				{
					@SuppressWarnings("unchecked")
					Class<IRTPPacketizerRTCPSender> cls = (Class<IRTPPacketizerRTCPSender>) Class.forName(rtcpClassStr);
					if (cls != null)
					{
						rtcpSender = cls.newInstance();
					}
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			// init runs only on a created sender. When loading failed, a warning names the
			// configured class and null is returned.
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.copyValueOf("", 280 / 89) + rtcpClassStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.copyValueOf("", 744 / 132), e);
		}
		
		return rtcpSender;
	}
}
