/*
 * Holds transport state that copyContext can copy from one transport to another, and gives
 * subclasses the executor, the socket lock and the address bookkeeping, each routed through the
 * RTPContext when one is set. Without a context, datagrams are handled in the calling thread, all
 * such transports share one static lock, and address acquire and release both return true.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * What the UDP transports share: the RTP context, multicast time to live and interface, the
 * logging context, the executor that handles the datagrams and the socket address bookkeeping.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	private static final Object defaultSocketLock = new Object();

	public void copyContext(UDPTransportBase transport)
	{
		// Copies references, so both transports then share the same RTPContext object.
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as an empty string, so the value can be joined into log text without a
		// null check.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	/**
	 * The executor of the virtual host's handler thread pool; datagrams are handled in the caller's thread
	 * when there is none.
	 */
	protected Executor getExecutor()
	{
		// A missing context, host or pool, or any exception while looking one up, falls back to an
		// executor that runs each command at once in the caller's thread.
		Executor executor = null;
		try
		{
			if (rtpContext != null && rtpContext.getVHost() != null && rtpContext.getVHost().getHandlerThreadPool() != null)
				executor = rtpContext.getVHost().getHandlerThreadPool().getExecutor();
		}
		catch (Exception e)
		{
			executor = null;
		}
		if (executor == null)
		{
			executor = new Executor()
			{
				public void execute(Runnable command)
				{
					command.run();
				}
			};
		}
		return executor;
	}

	protected Object getSocketLock()
	{
		return rtpContext != null ? rtpContext.getLock() : defaultSocketLock;
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		// Without a context true is returned, so a caller goes on as if the address were free.
		return rtpContext != null ? rtpContext.acquireSocketAddress(socketAddress) : true;
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext != null ? rtpContext.releaseSocketAddress(socketAddress) : true;
	}

	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// This base keeps no counters and reports 0 for any address.
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}
}
