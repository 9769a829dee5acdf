package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One MINA datagram connector (an I/O processor) that outgoing unicast RTP addresses are connected on,
 * with the recycler that keeps its sessions by remote address.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		// Without a transport thread pool, MINA's no-argument constructor is used.
		ret.connector = executor == null ? new DatagramConnector() : new DatagramConnector(executor);
		// Sessions that stay idle past the recycler's expiry are dropped, and later traffic to
		// that address opens a new session.
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
