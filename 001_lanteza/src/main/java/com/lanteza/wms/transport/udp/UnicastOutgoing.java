/*
 * Opens outgoing unicast UDP sessions on a fixed-size pool of Mina DatagramConnectors and spreads
 * the connections across them. init sizes the pool and takes the executor from the vhost transport
 * thread pool, and findConnectorIndex creates connectors as they are needed. connect picks a
 * connector and starts an asynchronous connect with a per-call config. It then records a
 * UnicastOutgoingConnection that holds the connector index and the ConnectFuture. disconnect
 * lowers the counts, marks the connection closed and closes its session. connectionsLock guards
 * the pool, the connection list and the counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A slot holding fewer connections than this is chosen at once, without looking at later
	 * slots.
	 */
	public static int MINCONNECTIONS = 20; 
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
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
	 * Same placement rule as the incoming side: earlier slots fill up to MINCONNECTIONS before a
	 * new connector is created, and a full pool picks the least loaded slot. For example, counts
	 * [30, 24, 27] give index 1.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int currentMinimum = Integer.MAX_VALUE;
		for(int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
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
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteHost, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		
		try
		{
			synchronized(connectionsLock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				InetSocketAddress remoteAddr = null;
				// A null host gives a wildcard address with remotePort.
				if (remoteHost == null)	
					remoteAddr = new InetSocketAddress(remotePort);
				else
					remoteAddr = new InetSocketAddress(remoteHost,remotePort);
				
				DatagramConnectorConfig configDC = new DatagramConnectorConfig();
				// The MANUAL thread model together with the executor filter runs session events on
				// the vhost executor.
				configDC.setThreadModel(ThreadModel.MANUAL);
				configDC.getFilterChain().addLast(JSON.copyValueOf("", -40 - 61), new ExecutorFilter(new ExecutorExecutor(executor)));
				configDC.setSessionRecycler(new ExpiringSessionRecycler(0));
				
		    	IoSessionConfig ioSessionConfig = configDC.getSessionConfig();
				if (config != null && ioSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);
				
				// Built with no message handler and with the remote address.
				RTPUDPHandler udpHandler = new RTPUDPHandler(null,remoteAddr, null);
				// connect returns at once. The session is reached later through the stored future.
				ConnectFuture future = connectorHolder.connector.connect(remoteAddr,udpHandler,configDC);
				
				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, udpHandler, future);
	            connections.add(connection);

	            // The counts rise as soon as the connect is started, before it is known whether it
	            // succeeded.
	            connectorHolder.count++;
	            connectionCount++;
			}
		}
		catch (Exception e)
		{
			// Any exception makes connect return null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.copyValueOf("", 707 / 179), e);
		}
		
		return connection;
	}
	
	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;
		UnicastOutgoingConnection conn = null;
		
		try
		{
			synchronized(connectionsLock)
			{
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					conn = (UnicastOutgoingConnection)connection;
				
					int connectorIndex = conn.connectorIndex;
		            connectors[connectorIndex].count--;
		            connectionCount--;
	
					// The session is taken from the future while the lock is held and closed after
					// the lock is released.
					session = conn.connectFuture.getSession();
		            connections.remove(conn);
				}
			}
			
			if (conn != null)
			{
				synchronized(conn)
				{
					// isOpen is cleared under the connection's monitor even when no session is
					// available to close.
					conn.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(4 + 90, ""), e);
		}
	}
	
	@Override
	public long getConnectionCount()
	{
		synchronized(connectionsLock)
		{
			return connectionCount;
		}
	}

}
