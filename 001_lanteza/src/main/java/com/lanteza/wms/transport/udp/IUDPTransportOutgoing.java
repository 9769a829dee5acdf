/*
 * Opens UDP destinations for outgoing datagrams. init takes a count and the virtual host, connect
 * opens an address and port under a datagram config, disconnect takes that connection back, and
 * getConnectionCount reports a count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * Opens destinations for outgoing datagrams (unicast or multicast).
 */
public interface IUDPTransportOutgoing
{
	public void init(int count, IVHost vhost);

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
