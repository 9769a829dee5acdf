/*
 * Declares the contract for a depacketizer: it is set up once with its context, its configuration
 * item and properties, then works per track, with startup and shutdown calls and separate handlers
 * for RTP and RTCP packets.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns the RTP/RTCP packets of a track back into media packets.
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public boolean canHandle(RTPTrack rtpTrack);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	/**
	 * The packet is the packetLength bytes starting at packetOffset in packetBuffer, not the whole
	 * array.
	 */
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength);

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
