package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A UDP transport (unicast, multicast or shared port) that RTP ports bind to.
 */
public interface IUDPTransport
{
	/**
	 * Binds an address.
	 *
	 * @param config datagram settings
	 * @param handler receiver of the datagrams
	 * @param bindIpAddress local address (null: any)
	 * @param bindPort local port
	 * @param remoteIpAddress remote address (outgoing)
	 * @param remotePort remote port (outgoing)
	 * @param direction 1 incoming, 2 outgoing
	 * @return the address bound, null on failure
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIpAddress, int bindPort, String remoteIpAddress, int remotePort, int direction);

	/**
	 * Pass the address that bind returned.
	 */
	public void unbind(InetSocketAddress socketAddress);

	public void unbindAll();

	public long getReceivedPacketCount(InetSocketAddress socketAddress);

	public long getSentPacketCount(InetSocketAddress socketAddress);

	/**
	 * Takes over the RTP context, time to live, multicast interface and logging context of the
	 * other transport.
	 */
	public void copyContext(UDPTransportBase transport);

	public void setRTPContext(RTPContext rtpContext);

	public RTPContext getRTPContext();

	/**
	 * This is the multicast time to live. UDPTransportBase defaults to 63.
	 */
	public void setTimeToLive(int timeToLive);

	public int getTimeToLive();

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public InetAddress getMulticastInterfaceAddress();

	public void setLoggingContextStr(String loggingContextStr);

	public String getLoggingContextStr();
}
