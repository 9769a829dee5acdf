/*
 * Lets several UDPTransportShared objects share one bound UDP socket per local address. bind looks
 * up a SharedPort by the address key. On first use it creates and binds a real transport,
 * multicast or Mina unicast, and then registers the caller's handler. The SharedPort handles every
 * datagram and passes it to each registered handler through that handler's UDPRunner and executor.
 * unbind removes a handler and unbinds the real transport once the last handler is gone.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Pairs a caller's message handler with its own UDPRunner, set to the caller's executor, so
	 * each sharer handles messages on its own executor.
	 */
	class SharedHandler
	{
		UDPTransportShared sharedTransport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
	
		public SharedHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.sharedTransport = sharedTransport;
			this.messageHandler = messageHandler;
			this.runner.setExecutor(executor);
		}
	}
	
	/**
	 * Serves as the message handler of the real transport and as the session object passed to the
	 * sharing handlers.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
        private IUDPTransport transport = null;        
        private Map<UDPTransportShared,SharedHandler> handlersByTransport = new HashMap<UDPTransportShared,SharedHandler>();
        /**
         * Snapshot of the handler map that handleMessage reads without taking a lock. It is
         * rebuilt under handlersLock after every change.
         */
        private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
        private Object handlersLock = new Object();
        
		@Override
		public void handleMessage(SocketAddress remoteAddr, Object message)
		{
			// The snapshot is read once, so a handler added or removed during this loop only
			// affects the next datagram.
			SharedHandler[] handlers = handlerArray.get();
			if (handlers != null)
			{
				for (int i = 0; i < handlers.length; i++)
					handlers[i].runner.handleMessage(remoteAddr,handlers[i].messageHandler,message);
			}
		}
		
		/**
		 * Callers hold handlersLock, so the map is not changed while it is copied.
		 */
		private final void refreshHandlerArray()
		{
			SharedHandler[] handlers = handlersByTransport.values().toArray(new SharedHandler[0]);
			handlerArray.set(handlers);
		}

		public void addHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized (handlersLock)
			{
				// put replaces any earlier handler for the same shared transport, so each
				// transport has at most one entry.
				handlersByTransport.put(sharedTransport, new SharedHandler(sharedTransport,messageHandler,executor));
				refreshHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean ret = true;
			synchronized (handlersLock)
			{
				ret = handlersByTransport.isEmpty();
			}
			return ret;
		}
		
		/**
		 * Returns null if the transport had no handler. The array is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared sharedTransport)
		{
			SharedHandler ret = null;
			synchronized (handlersLock)
			{
				ret = handlersByTransport.remove(sharedTransport);
				refreshHandlerArray();
			}
			return ret;
		}

		
		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}
		
		@Override
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddr)
		{
		}
		
		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}
	
	private UDPPortManager portManager = null;
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object sharedPortsLock = new Object();

	public UDPPortSharingManager()
	{		
	}
	
	/**
	 * Must run before isPortAutoAssigned, which goes through portManager.
	 */
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call creates a new UDPTransportShared tied to this manager. No socket is bound until
	 * that transport calls bind.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();		
		transport.init(this,isMulticast);
		return transport;
	}
	
	public void bind(UDPTransportShared sharedTransport, InetSocketAddress localAddr, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort port = null;
		
		String id = NetworkUtils.socketAddressToUniqueStr(localAddr);
		synchronized (sharedPortsLock)
		{
			// The lookup and creation happen under sharedPortsLock, so concurrent binds to the
			// same address end up sharing one SharedPort.
			port = sharedPorts.get(id);
			if (port == null)
			{
				port = new SharedPort();
				
		    	// If creating or binding the real transport throws, the error is logged, and the
		    	// SharedPort is still stored and the handler still added.
		    	try
		    	{
		    		if (sharedTransport.isMulticast())
		    			port.transport = new RTPMulticastTransport();
		    		else
		    			port.transport = new RTPUDPTransportMina();
		    		port.transport.copyContext(sharedTransport);
		    		// The SharedPort is passed as the message handler, so every datagram on this
		    		// socket reaches its handleMessage.
		    		port.transport.bind(config, port, localAddr.getHostName(), localAddr.getPort(), null, -1, 1);
		    	}
		    	catch(Exception e)
		    	{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.copyValueOf("", 875 / 130)+sharedTransport.getLoggingContextStr()+""+(port != null)+JSON.copyValueOf("", 529 / 84)+localAddr.toString()+" ", e);
		    	}
				sharedPorts.put(id, port);
			}
			port.addHandler(sharedTransport, messageHandler, executor);
		}		

		// Called outside the lock, with the SharedPort as the session.
		messageHandler.sessionOpened(port);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith(38 - 50, "")+sharedTransport.getLoggingContextStr()+""+(port != null)+JSON.copyValueOf("", 552 / 79)+localAddr.toString());
	}
	
	public void unbind(UDPTransportShared sharedTransport, InetSocketAddress localAddr)
	{
		SharedHandler handler = null;
		SharedPort port = null;
		String id = NetworkUtils.socketAddressToUniqueStr(localAddr);
		
		synchronized (sharedPortsLock)
		{
			port = sharedPorts.get(id);
			if (port != null)
			{
				handler = port.removeHandler(sharedTransport);
				// The entry is removed before unbinding, so a later bind to the same address
				// creates a fresh SharedPort and transport.
				if (port.isEmpty())
				{
					sharedPorts.remove(id);
					try
					{
						port.transport.unbind(localAddr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.copyValueOf("", 55 * 43)+sharedTransport.getLoggingContextStr()+""+(port != null)+Base64.endsWith(506 / 157, "")+localAddr.toString()+" ", e);
					}
				}
			}
		}
		
		// sessionClosed is called outside the lock, and only when a handler was actually removed.
		if (handler != null)
			handler.messageHandler.sessionClosed(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.copyValueOf("", 63 + 54)+sharedTransport.getLoggingContextStr()+""+(port != null)+JSON.copyValueOf("", 11 * 61)+localAddr.toString());
	}
}
