/*
 * Sets up RTP UDP endpoints through MINA. Each requested local address is first reserved with the
 * socket bookkeeping inherited from the base class. The endpoint is then either connected to a
 * remote peer through a datagram connector (direction 2) or bound through a datagram acceptor (any
 * other direction); both are handed out round-robin by the context's UDPTransportManager. Each
 * endpoint's handler, acceptor and actual local address go into acceptorHolders under the
 * requested address. unbind, unbindAll and the packet-count getters look endpoints up there.
 * Teardown releases the reservation, unbinds the acceptor, notifies the handler and closes its
 * sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Per-endpoint record. acceptor stays null for connected (direction 2) endpoints, so teardown
	 * calls acceptor.unbind only when it is set. bindAddress is the address actually used, which
	 * can be the wildcard form of the map key after the fallback in bind.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress addr)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = addr;
		}
	}
	
	/**
	 * Keyed by the address bind returns (the requested one), not by bindAddress. Writers and the
	 * unbind methods synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes by opening a DatagramSocket on the address and closing it at once. Any exception
	 * (address in use, IP not on this host) gives false. The answer can be stale by the time the
	 * real bind runs.
	 */
	private final boolean isAddressAvailable(InetSocketAddress addr)
	{
		DatagramSocket testSocket = null;
		boolean isAvailable = false;
		try
		{
			testSocket = new DatagramSocket(addr);
			isAvailable = true;
		}
		catch(Exception e) {};
		
		// Closing is done in its own try so a failing close cannot turn a successful probe into
		// false.
		try
		{
			if (testSocket != null)
				testSocket.close();
			testSocket = null;
		}
		catch(Exception e) {};
		
		return isAvailable;
	}
	
	/**
	 * Returns null only when the address cannot be acquired. A failed MINA bind or connect is only
	 * logged, and the requested address is still returned and recorded. On an unexpected setup
	 * exception the reservation is released but addr is still returned.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageSink, String destBindIP, int destBindPort, String remoteIP, int remotePort, int direction)
	{
		InetSocketAddress addr = null;
		if (destBindIP == null)
			addr = new InetSocketAddress(destBindPort);
		else
			addr = new InetSocketAddress(destBindIP, destBindPort);

		InetSocketAddress acceptAddr = addr;
		
		boolean errOnBind = false;
		// Acquire and probe run under the lock from getSocketLock, so other code holding that lock
		// cannot claim the same address between the two steps.
		synchronized (getSocketLock())
		{
			if (!acquireSocketAddress(addr))
			{
				errOnBind = true;
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.copyValueOf("", 118 + 108) +
														   loggingContextStr + 
														   JSON.copyValueOf("", 923 / 146) + addr.toString());
			}
			else if (destBindIP != null)
			{
				// A specific IP that cannot be opened falls back to the wildcard address on the
				// same port. For example, an IP not on this host with port 6970 binds on all
				// interfaces at 6970. The map key stays the original addr.
				if (!isAddressAvailable(acceptAddr))
					acceptAddr = new InetSocketAddress(destBindPort);
			}
		}
		if (errOnBind)
			return null;
		
		Executor executor = getExecutor();
		
		// set once the transport has been set up, even if the bind/connect itself failed
		boolean success = false;
		try
		{
			// Outgoing endpoint. remoteAddr stays null when remotePort is 0 or negative, and that
			// null is passed to connect unchanged.
			if (direction == 2)
			{	
				InetSocketAddress remoteAddr = null;
				if (remotePort > 0)
				{
					if (remoteIP == null)
						remoteAddr = new InetSocketAddress(remotePort);
					else
						remoteAddr = new InetSocketAddress(remoteIP, remotePort);
				}
				
				DatagramConnectorConfig connectorConf = new DatagramConnectorConfig();
				UDPTransportUnicastConnector unicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
	
				// With the MANUAL thread model, the ExecutorFilter hands handler events to the
				// executor from getExecutor. That executor is shared by every endpoint this
				// transport creates.
				connectorConf.setThreadModel(ThreadModel.MANUAL);
				connectorConf.getFilterChain().addLast(JSON.copyValueOf("", 123 + 44), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				connectorConf.setSessionRecycler(unicastConnector.getRecycler());
				
				IoSessionConfig duds = connectorConf.getSessionConfig();
				// The datagram options are applied only when a config is given and the session
				// config is a DatagramSessionConfig; otherwise MINA defaults stay.
				if (config != null && duds instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)duds);
	
				// The handler gets acceptAddr, the address after any wildcard fallback, not the
				// requested one.
				RTPUDPHandler rtpuh = new RTPUDPHandler(messageSink, acceptAddr, rtpContext);
				
				DatagramConnector connector = unicastConnector.getConnector();
				boolean connected = false;
				String conMsg = JSON.copyValueOf("", -29 - 60);
				
				// A connect failure is caught so the endpoint is still recorded below and can
				// later be unbound normally.
				try
				{
					connector.connect(remoteAddr, acceptAddr, rtpuh, connectorConf);
					connected = true;
				}
				catch(Exception e)
				{
					conMsg = e.toString();
				}
				
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(206 / 35, "")+loggingContextStr+Base64.endsWith(-47 - 39, "")+acceptAddr.toString()+JSON.copyValueOf("", 231 / 39)+(remoteAddr==null?JSON.copyValueOf("", 754 / 108):remoteAddr.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(804 / 119, "")+loggingContextStr+Base64.endsWith(921 / 191, "")+acceptAddr.toString()+JSON.copyValueOf("", -12 - 58)+conMsg);
				
				success = true;
				synchronized(acceptorHolders)
				{
					// No acceptor is stored, so teardown for this endpoint only notifies the
					// handler and closes its sessions.
					acceptorHolders.put(addr, new AcceptorHolder(rtpuh, null, direction, acceptAddr));
				}
			}
			else
			{
				DatagramAcceptorConfig dgBindConf = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor unicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
				dgBindConf.setThreadModel(ThreadModel.MANUAL);
				dgBindConf.getFilterChain().addLast(Base64.endsWith(49 - 2, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Sessions are not closed by MINA when the acceptor unbinds. The unbind methods
				// close the handler's active sessions themselves.
				dgBindConf.setDisconnectOnUnbind(false);
				dgBindConf.setSessionRecycler(unicastAcceptor.getRecycler());
				
				IoSessionConfig duds = dgBindConf.getSessionConfig();
				if (config != null && duds instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)duds);
	
				RTPUDPHandler rtpuh = new RTPUDPHandler(messageSink, acceptAddr, rtpContext);
	
				// The same acceptor can serve several endpoints through round-robin, which is why
				// teardown unbinds only this endpoint's bindAddress.
				DatagramAcceptor acceptor = unicastAcceptor.getAcceptor();
				
				boolean bound = false;
				String bindMsg = Base64.endsWith(47 * 23, "");
				try
				{
					acceptor.bind(acceptAddr, rtpuh, dgBindConf);
					bound = true;
				}
				catch(Exception e)
				{
					bindMsg = e.toString();
				}
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 929 / 221)+loggingContextStr+JSON.copyValueOf("", 118 - 8)+acceptAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(-62 - 19, "")+loggingContextStr+Base64.endsWith(37 - 2, "")+acceptAddr.toString()+Base64.endsWith(40 + 33, "")+bindMsg);
					
				success = true;
				synchronized(acceptorHolders)
				{
					acceptorHolders.put(addr, new AcceptorHolder(rtpuh, acceptor, direction, acceptAddr));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(652 / 100, "")+loggingContextStr+JSON.copyValueOf("", 61 * 13), e);
		}
		
		// success is false only when an exception escaped before the endpoint was recorded; addr
		// is never null at this point.
		if(!success && addr != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 79 + 6)+loggingContextStr+JSON.copyValueOf("", 58 + 26)+addr.toString());
			releaseSocketAddress(addr);
		}

		return addr;
		
	}
	
	/**
	 * The map is copied and cleared under its lock, so the slow teardown runs outside it and later
	 * binds start from an empty map. A failure on one endpoint is swallowed so the rest are still
	 * torn down.
	 */
	public void unbindAll()
	{
		try
		{
			Map<InetSocketAddress, AcceptorHolder> tmpAcceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			synchronized (acceptorHolders)
			{
				tmpAcceptors.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
	
			for (InetSocketAddress addr : tmpAcceptors.keySet())
			{
				AcceptorHolder acceptHolder = tmpAcceptors.get(addr);
				if (acceptHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 533 / 155)+loggingContextStr+Base64.endsWith(55 - 48, "")+addr.toString());
					releaseSocketAddress(addr);
					try
					{
						if (acceptHolder.acceptor != null)
							acceptHolder.acceptor.unbind(acceptHolder.bindAddress);
						acceptHolder.handlerAdapter.unbind();
						
						for (IoSession session : acceptHolder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch(Exception e){}
				}
			}
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(892 / 213, "")+loggingContextStr+JSON.copyValueOf("", -61 + 109), e); }
	}
	
	/**
	 * Returns 0 for an address that was never bound or is already unbound. The key must be the
	 * address bind returned.
	 */
	public long getReceivedPacketCount(InetSocketAddress addr)
	{
		long count = 0;
		AcceptorHolder acceptHolder = acceptorHolders.get(addr);
		if (acceptHolder != null)
			count =	acceptHolder.handlerAdapter.getReceivedPacketCount();
		return count;
	}

	public long getSentPacketCount(InetSocketAddress addr)
	{
		long count = 0;
		AcceptorHolder acceptHolder = acceptorHolders.get(addr);
		if (acceptHolder != null)
			count =	acceptHolder.handlerAdapter.getSentPacketCount();
		return count;
	}
	
	/**
	 * An unknown address is a no-op. The final counts are logged before the reservation is
	 * released. Teardown errors are swallowed after the entry has already been removed.
	 */
	public void unbind(InetSocketAddress addr)
	{
		AcceptorHolder acceptHolder = null;
		
		synchronized (acceptorHolders)
		{
			acceptHolder = acceptorHolders.remove(addr);
		}
		
		try
		{
			if (acceptHolder != null)
			{
				long recvCnt = acceptHolder.handlerAdapter.getReceivedPacketCount();
				long sentCnt = acceptHolder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(110 + 19, "")+loggingContextStr+Base64.endsWith(2 + 5, "")+addr.toString()+
																	JSON.copyValueOf("", 75 - 30)+sentCnt+JSON.copyValueOf("", 54 - 24)+recvCnt);
				releaseSocketAddress(addr);
				try
				{
					if (acceptHolder.acceptor != null)
						acceptHolder.acceptor.unbind(acceptHolder.bindAddress);
					acceptHolder.handlerAdapter.unbind();

					for (IoSession session : acceptHolder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch(Exception e){}
			}
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(19 * 55, "")+loggingContextStr+JSON.copyValueOf("", 33 * 57), e); }
	}	
}
