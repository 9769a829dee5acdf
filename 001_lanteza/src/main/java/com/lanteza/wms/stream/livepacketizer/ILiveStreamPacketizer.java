package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Packetizer of a live stream for HTTP streaming: it is handed the packets of the stream and cuts them into the chunks or fragments of its format; a repeater edge packetizer gets them from an origin instead.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * Returns the stream held before and sets the new one in the same call.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void shutdown();
	public WMSProperties getProperties();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	/**
	 * An edge packetizer takes its chunks from an origin, not from handlePacket.
	 */
	public void setRepeaterEdge(boolean isRepeaterEdge);
	/**
	 * The last sequence taken from the origin; it only means something on a repeater edge.
	 */
	public long getRepeaterLastSeqence();
	public IApplicationInstance getApplicationInstance();
	public boolean isActive();
	public void touch(long touchTime);
	public boolean isRepeaterEdge();
	/**
	 * The packetize flags choose which packet types the packetizer takes.
	 */
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
}
