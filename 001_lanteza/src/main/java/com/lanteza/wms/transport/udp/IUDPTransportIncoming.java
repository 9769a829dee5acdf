/*
 * Binds UDP addresses for incoming datagrams. init takes a count and the virtual host, and bind
 * attaches a message handler to an address and port under a datagram config. The returned
 * connection is passed back to unbind, and getConnectionCount reports a count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * Binds addresses for incoming datagrams (unicast or multicast).
 */
public interface IUDPTransportIncoming
{
	public void init(int count, IVHost vhost);

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
