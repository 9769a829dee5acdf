package com.lanteza.wms.transport.udp;

import com.lanteza.wms.vhost.IVHost;

/**
 * The four UDP transports of a virtual host: unicast and multicast, incoming and outgoing.
 */
public class UDPTransportManager
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private UnicastIncoming unicastIncoming = null;
	private UnicastOutgoing unicastOutgoing = null;
	private MulticastIncoming multicastIncoming = null;
	private MulticastOutgoing multicastOutgoing = null;

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized IUDPTransportIncoming getUnicastIncoming()
	{
		if (unicastIncoming == null)
		{
			unicastIncoming = new UnicastIncoming();
			unicastIncoming.init(unicastIncomingProcessorCount, vhost);
		}
		return unicastIncoming;
	}

	public synchronized IUDPTransportOutgoing getUnicastOutgoing()
	{
		if (unicastOutgoing == null)
		{
			unicastOutgoing = new UnicastOutgoing();
			unicastOutgoing.init(unicastOutgoingProcessorCount, vhost);
		}
		return unicastOutgoing;
	}

	public synchronized IUDPTransportIncoming getMulticastIncoming()
	{
		if (multicastIncoming == null)
		{
			multicastIncoming = new MulticastIncoming();
			multicastIncoming.init(multicastIncomingProcessorCount, vhost);
		}
		return multicastIncoming;
	}

	public synchronized IUDPTransportOutgoing getMulticastOutgoing()
	{
		if (multicastOutgoing == null)
		{
			multicastOutgoing = new MulticastOutgoing();
			multicastOutgoing.init(multicastOutgoingProcessorCount, vhost);
		}
		return multicastOutgoing;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
}
