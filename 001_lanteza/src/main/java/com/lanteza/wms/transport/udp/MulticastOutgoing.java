/*
 * Creates multicast send connections for a virtual host and spreads them over a fixed pool of
 * UDPSender objects. init sizes the pool. connect picks a pool slot, opens and joins a
 * MulticastSocket and counts the connection against that slot. disconnect undoes the counts and
 * closes the socket. The pool, the list and the counters change only under one lock, and init must
 * run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{

	/**
	 * Number of connections a sender takes before selectConnector moves on to another slot.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * One pool slot: a sender and how many open connections use it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender s)
		{
			sender = s;
		}
	}
	
	private int maxConnectors = -1;
	private IVHost vhost = null;
	private Executor executor = null;

	private ConnectorHolder[] connectors = null;
	
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	
	private long connectionCount = 0;
	
	public MulticastOutgoing()
	{
		
	}
		
	public void init(int maxConn, IVHost vhost)
	{
		this.maxConnectors = maxConn;
		this.connectors = new ConnectorHolder[maxConn];
		
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Returns the first empty slot, filling it with a new sender, or else the first slot under
	 * MINCONNECTIONS, or else the least loaded slot, with ties going to the lower index. The
	 * caller holds lock. With MINCONNECTIONS 20 and counts [20, 25, empty], it creates a sender in
	 * slot 2; with [22, 21] and no empty slot, it returns 1.
	 */
	private final int selectConnector()
	{
		int count = Integer.MAX_VALUE;
		int index = 0;

		for(int i=0; i<this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new UDPSender(this.executor));
				index = i; // use first free
				break;
			}
			else if (this.connectors[i].count < MINCONNECTIONS)
			{
				index = i; // use this slot
				break;
			}
			else if (this.connectors[i].count < count)
			{
				count = this.connectors[i].count; // save for later
				index = i;
			}
		}

		return index;		
	}
	
	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		
		MulticastOutgoingConnection ocon = null;
		MulticastSocket socket = null;
		
		try
		{
			InetAddress remoteAddress = null;

			synchronized(lock)
			{
				int index = selectConnector();
				
				ConnectorHolder ch = this.connectors[index];
				
				remoteAddress = InetAddress.getByName(address);
				// The socket binds the same local port as the group port and then joins the group.
				socket = new MulticastSocket(port);
				
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(remoteAddress);
				
				ocon = new MulticastOutgoingConnection(this, socket, ch.sender, index);
	    		connections.add(ocon);
	    		// Counters rise only after every step has succeeded, so a failure leaves the
	    		// slot's count unchanged.
	    		ch.count++;
	    		connectionCount++;
			}
			
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.copyValueOf("", 59 * 29), e);
		}
		
		// On failure, the half-configured socket is closed and null is returned.
		if (ocon == null && socket != null)
		{
			try
			{
				socket.close();
			}
			catch(Exception e) {}
			socket = null;
		}
		
		return ocon;
	}
	
    @Override
    public void disconnect(IUDPTransportOutgoingConnection ocon)
    {
    	MulticastOutgoingConnection ocondisconnected = null;
    	MulticastSocket socketDisconnected = null;
    	
    	try
    	{
			synchronized(lock)
			{
	    		// Unknown or already removed connections are ignored, so a repeated disconnect
	    		// does not decrement the counts twice.
	    		if(ocon instanceof MulticastOutgoingConnection &&
	    				connections.contains(ocon))
	    		{
	        		MulticastOutgoingConnection mocon = (MulticastOutgoingConnection)ocon;
	
	        		int index = mocon.connectorIndex;
	        		connectors[index].count--;
	        		
	        		connectionCount--;
	        		socketDisconnected = ((MulticastOutgoingConnection)ocon).socket;
	
	        		ocondisconnected = mocon;
	        		connections.remove(mocon);
	    		}
			}
    		
    		if(ocondisconnected != null)
    		{
    			// Locking the connection waits for any send in progress in its synchronized
    			// methods; after that, isOpen false makes later sends do nothing.
    			synchronized(ocondisconnected)
    			{
    				ocondisconnected.isOpen = false;
    				if(socketDisconnected != null)
    				{
    					try
    					{
        					socketDisconnected.close();
    					}
    					catch(Exception e) {}
        				socketDisconnected = null;
    				}
    			}
    		}
    	}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.endsWith(1141 / 171, ""), e);
		}
    	
    }
    
    
    @Override
    public long getConnectionCount()
    {
		synchronized(lock)
		{
	    	return connectionCount;
		}
    }
    
}
