/*
 * Hands out shared unicast acceptors and connectors round-robin for one virtual host, and defers
 * closing of sessions. The pools grow lazily: a new instance is created whenever the index reaches
 * the pool size, so each pool tops out at its processor count (2 incoming, 4 outgoing by default).
 * init must run before the first get, because new instances are built from vhost. killSession only
 * queues a session; doIdle closes the queued sessions later on the caller's thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager 
{
	private IVHost vhost = null;
	/**
	 * These counts are the modulus for the round-robin indexes. The multicast counts are only
	 * stored and printed here.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and both indexes.
	 */
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession s)
	{
		synchronized (sessionsToKill)
		{
			sessionsToKill.add(s);
		}
	}
	
	/**
	 * Takes a snapshot and clears the queue under its lock, then closes outside it so killSession
	 * callers are not held up by close. Close errors are ignored.
	 */
	public void doIdle()
	{		
		List<IoSession> tkSessions = new ArrayList<IoSession>();
		synchronized (sessionsToKill)
		{
			tkSessions.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		for (IoSession session : tkSessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e) {}
		}
		tkSessions.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor uta = null;
		
		synchronized(lock)
		{
			// With a count of 2: the first call creates A0, the second creates A1, then A0, A1
			// repeat as the index goes 0,1,0. If the count drops from 4 to 2 while the index is 3,
			// element 3 is returned once, the index becomes 0, and elements 2 and 3 go unused from
			// then on.
			if (acceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			uta = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1) % unicastIncomingProcessorCount;
		}
		
		return uta;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector utc = null;
		
		synchronized(lock)
		{
			if (connectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			utc = unicastConnectors.get(connectorIndex);
			// Same scheme as getNextAcceptor, but bounded by the outgoing count.
			connectorIndex = (connectorIndex+1) % unicastOutgoingProcessorCount;
		}
		
		return utc;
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
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.endsWith(63 * 49, ""));
		sb.append(Base64.endsWith(59 + 103, "")).append(this.unicastIncomingProcessorCount).append("");
		sb.append(Base64.endsWith(92 + 22, "")).append(this.unicastOutgoingProcessorCount).append("");
		sb.append(Base64.endsWith(51 - 52, "")).append(this.multicastIncomingProcessorCount).append("");
		sb.append(Base64.endsWith(975 / 158, "")).append(this.multicastOutgoingProcessorCount).append("");
		
		return sb.toString();
	}

}
