/*
 * Binds incoming unicast UDP listeners onto a fixed-size pool of Mina DatagramAcceptors and
 * spreads the bindings across them. init sizes the pool and takes the executor from the vhost
 * transport thread pool, and findConnectorIndex creates acceptors as they are needed. bind picks
 * an acceptor and binds an RTPUDPHandler with a per-bind config, falling back to the wildcard
 * address. It then records a UnicastIncomingConnection that remembers the acceptor index. unbind
 * lowers the counts and unbinds the address. connectionsLock guards the pool, the connection list
 * and the counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * A slot holding fewer bindings than this is chosen at once, without looking at later slots.
	 */
	public static int MINCONNECTIONS = 20; 
	
	/**
	 * Pairs an acceptor with the number of bindings currently placed on it.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object connectionsLock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Fills slots in order: a new acceptor is created in an empty slot only after every earlier
	 * slot holds at least MINCONNECTIONS. When all slots are full, the least loaded one wins. For
	 * example, counts [25, 21, 22] give index 1. With a pool of size zero, index 0 is returned and
	 * the caller's array access throws.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int currentMinimum = Integer.MAX_VALUE;
		for(int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				connectorIndex = i;
				break;
			}
			if (connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			if (connectors[i].count < currentMinimum)
			{
				currentMinimum = connectors[i].count;
				connectorIndex = i;
			}
		}
		
		return connectorIndex;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localHost, int localPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(connectionsLock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				InetSocketAddress localAddr = null;
				// A null host binds the wildcard address on localPort.
				if (localHost == null)	
					localAddr = new InetSocketAddress(localPort);
				else
					localAddr = new InetSocketAddress(localHost,localPort);
				
				DatagramAcceptorConfig configDA = new DatagramAcceptorConfig();
				// The MANUAL thread model together with the executor filter runs session events on
				// the vhost executor.
				configDA.setThreadModel(ThreadModel.MANUAL);
				configDA.getFilterChain().addLast(JSON.copyValueOf("", -42 - -23), new ExecutorFilter(new ExecutorExecutor(executor)));
				
		    	IoSessionConfig ioSessionConfig = configDA.getSessionConfig();
		    	// Datagram socket options are applied only when a config is given.
		    	if (config != null && ioSessionConfig instanceof DatagramSessionConfig)
		    		config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);

		    	RTPUDPHandler udpHandler = new RTPUDPHandler(messageHandler,localAddr,null);
	            boolean bindResult = false;
	            String bindError = JSON.copyValueOf("", 43 * 3);
	        	try
	        	{
	            	connectorHolder.acceptor.bind(localAddr,udpHandler,configDA);
		            bindResult = true;
	        	}
	        	catch (Exception e)
	        	{
	        		bindError = e.toString();
	        	}

	            // retry on the wildcard address if the specific address could not be bound
	            if (!bindResult && localAddr.getAddress() != null)
	            {
	    	    	localAddr = new InetSocketAddress(localAddr.getPort());
	            	udpHandler = new RTPUDPHandler(messageHandler,localAddr,null);
	            	try
	            	{
	                	connectorHolder.acceptor.bind(localAddr,udpHandler,configDA);
		                bindResult = true;
	            	}
	            	catch (Exception e)
	            	{
	            		bindError = e.toString();
	            	}
	            }
		        	
	        	// Even if both binds fail, a connection is still created, listed and counted
	        	// below. The result is then only logged as a warning.
	        	if (!bindResult)
	        	{
	                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.copyValueOf("", 10 + 106)+localAddr.toString()+JSON.copyValueOf("", -24 - 12)+bindError);
	        	}
	        	else
	                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(1026 / 167, "")+localAddr.toString());
	
	        	// The stored acceptor index lets unbind lower the count on the right pool slot.
	        	connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, udpHandler);
	            connections.add(connection);

	            connectorHolder.count++;
	            connectionCount++;
			}
		}
		catch (Exception e)
		{
			// Any exception makes bind return null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.copyValueOf("", 17 * 11), e);
		}
		
		return connection;
	}
	
	/**
	 * Acts only on a connection created here that is still listed, so a second unbind of the same
	 * connection does nothing. The acceptor is unbound outside connectionsLock, holding only the
	 * connection's own monitor.
	 */
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection conn = null;
		
		try
		{
			synchronized(connectionsLock)
			{
				if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
					conn = (UnicastIncomingConnection)connection;
					int connectorIndex = conn.connectorIndex;
		            connectors[connectorIndex].count--;
		            connectionCount--;
		            connections.remove(conn);
				}
			}
			
			if (conn != null)
			{
				synchronized(conn)
				{
					conn.handlerAdapter.unbind();
					conn.acceptor.unbind(conn.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.copyValueOf("", -29 - 44), e);
		}
	}

	/**
	 * Read under the lock, so the long value is not read in the middle of an update.
	 */
	@Override
	public long getConnectionCount()
	{
		synchronized(connectionsLock)
		{
			return connectionCount;
		}
	}

}
