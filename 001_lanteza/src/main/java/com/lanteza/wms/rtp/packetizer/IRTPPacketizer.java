package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * 
 * The "IRTPPacketizer" interface defines the methods for creating RTP packets out of media packets.
 *
 *
 */
public interface IRTPPacketizer
{
	/**
	 * Both payload type numbers fall in RTP's dynamic range of 96 to 127, so they carry no fixed
	 * codec meaning. Each one is bound to H.264 or AAC only through the SDP description sent to
	 * the client, so the two must stay distinct.
	 */
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;

	/**
	 * Handles an AMF packet for packetization.
	 *  
	 * @param outputStream of type OutputStream of the RTSP connection (interleaved transport)
	 * @param stream of type IMediaStream of the stream
	 * @param rtpTrack of type RTPTrack of the track
	 * @param packet of type AMFPacket containing the data output by the stream
	 * @param timecode of type long timecode of the media
	 * @return int 0 for success and non-zero for an error
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
	/**
	 * Flushes any pending partial packets.
	 *  
	 * @param outputStream of type OutputStream of the RTSP connection (interleaved transport)
	 * @param stream of type IMediaStream of the stream
	 * @param rtpTrack of type RTPTrack of the track
	 * @return int 0 for success and non-zero for an error
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);

	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int groupType, int timescale);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoPacket, AMFPacket audioPacket);

	public void setSDPTypeId(int sdpTypeId);

	public void setRTPWrapped(boolean isRTPWrapped);

	/**
	 * RTP carries sequence numbers in 16 bits, so values placed on the wire wrap after 65535.
	 */
	public int getNextSequence();
}
