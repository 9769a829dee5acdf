/*
 * Defines the contract for a transcoder bound to one media stream within an application instance,
 * with constants marking it live or VOD. Implementations receive the stream's AMF packets and
 * metadata through the handler methods and expose their state through accessors.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	/**
	 * These two values are the intended codes for getTranscoderType and setTranscoderType, though
	 * the int parameter itself accepts any value.
	 */
	public static final int TRANSCODERTYPE_LIVE = 1;
	public static final int TRANSCODERTYPE_VOD = 2;
	
	/**
	 * Each value passed here also has its own setter below, so implementations can be configured
	 * either way.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long absStartTime, boolean embed);
	public void resetStream(IMediaStream stream);	
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	
	public String getStreamName();
	public void setStreamName(String streamName);

	public String getTranscoderName();
	public void setTranscoderName(String transcoderName);
	
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem();
	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem);
	public WMSProperties getProperties();

	public LicenseHolder getLicenseHolder();
	public boolean isTranscoderActive(long count);
	public boolean isTemplateLoaded();
	public String getContextStr();
	
	public int getTranscoderType();
	public void setTranscoderType(int transcoderType);
	
	/**
	 * Returns the publishers this transcoder exposes, as a list of Publisher.
	 */
	List<Publisher> getPublishers();
}
