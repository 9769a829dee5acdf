package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/**
 * 
 * The "IRTPPacketizer" interface defines the methods for creating RTP packets out of media packets.
 *
 *
 */
public interface IRTPPacketizer
{
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;

	/**
	 * Handles an AMF packet for packetization.
	 *  
	 * @param stream of type IMediaStream of the stream
	 * @param rtpTrack of type RTPTrack of the track
	 * @param packet of type AMFPacket containing the data output by the stream
	 * @param timecode of type long timecode of the media
	 * @return int 0 for success and non-zero for an error
	 */
	public int handleAMFPacket(IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
	/**
	 * Flushes any pending partial packets.
	 *  
	 * @param stream of type IMediaStream of the stream
	 * @param rtpTrack of type RTPTrack of the track
	 * @return int 0 for success and non-zero for an error
	 */
	public int flushPackets(IMediaStream stream, RTPTrack rtpTrack);
}
