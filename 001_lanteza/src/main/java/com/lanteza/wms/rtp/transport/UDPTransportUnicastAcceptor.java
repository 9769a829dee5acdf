package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One MINA datagram acceptor (an I/O processor) that incoming unicast RTP addresses are bound on,
 * with the recycler that keeps its sessions by remote address.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		Executor executor = null;
		if (vhost != null && vhost.getTransportThreadPool() != null)
			executor = vhost.getTransportThreadPool().getExecutor();
		// Without a transport thread pool, MINA's no-argument constructor is used.
		ret.acceptor = executor == null ? new DatagramAcceptor() : new DatagramAcceptor(executor);
		// Sessions that stay idle past the recycler's expiry are dropped, and the next datagram
		// from that address opens a new session.
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
