package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends the RTCP sender reports of a packetizer's track; called before each media packet is packetized.
 */
public interface IRTPPacketizerRTCPSender
{
	/**
	 * Prepares the sender for one track. RTPPacketizerRTCPSender ignores every argument here, only
	 * builds its CNAME, and calls this itself with nulls if sendRTCP runs first.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	/**
	 * Sends a sender report when one is due.
	 *
	 * @param outputStream stream of the RTSP connection (interleaved transport)
	 * @param packetizer packetizer whose packets are reported
	 * @param stream source stream
	 * @param rtpTrack track the report is for
	 * @param packet media packet about to be sent
	 * @param timecode timecode of the media packet in milliseconds
	 * @return bytes written to the output stream
	 */
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
}
