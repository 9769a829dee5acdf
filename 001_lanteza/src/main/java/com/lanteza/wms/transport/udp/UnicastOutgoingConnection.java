/*
 * Sends datagrams over one unicast UDP session taken from a MINA DatagramConnector connect future.
 * The creator supplies the connector, the RTP handler adapter and the connector index; the setters
 * only swap these references. Each send is gated by the inherited isOpen flag and by the future's
 * session. sendMessage is synchronized, so concurrent callers on the same connection take turns.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Starts at -1, but the constructor always overwrites it with the caller's index.
	 */
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		// Marks the inherited connection type as unicast and records the owning transport in the
		// inherited parent field.
		isMulticast = false;
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
	}
	
	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	
	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	@Override
	public synchronized void sendMessage(byte[] buf, int offset, int len)
	{
		try
		{
			// A closed connection, or one with no connect future, drops the packet silently
			// instead of throwing to the caller.
			if(!isOpen || connectFuture == null)
				return;
			
			IoSession session = connectFuture.getSession();
			// A null or disconnected session also drops the packet without error.
			if(session==null || !session.isConnected())
				return;
			// Sends the len bytes starting at offset as one write; MINA writes asynchronously, so
			// this returns without waiting for delivery.
			session.write(ByteBuffer.wrap(buf,offset,len));
		}
		catch(Exception e)
		{
			// Any failure, such as an offset or length outside buf, is logged here and not passed
			// back to the caller.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.endsWith(334/73,""), e);
		}
	}
}
