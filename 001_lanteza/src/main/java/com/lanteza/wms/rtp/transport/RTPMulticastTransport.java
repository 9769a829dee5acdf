/*
 * Starts one RTPMulticastListener thread for each bound address and tracks it under the socket
 * address that bind returns. Callers pass that address back to unbind or to read packet counts.
 * Mode 1 uses the bound address and port; other modes use the in address and port. bind sets the
 * listener's logging context, time to live and interface from the base class before starting it as
 * a daemon thread. unbind and unbindAll ask listeners to stop and drop them from the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	public RTPMulticastTransport()
	{
		super();
	}
	
	/**
	 * Returns the key for later calls, or null if building the address or starting the listener
	 * fails. A null address gives a wildcard socket address on the given port.
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String boundAddress, int port, String inAddress, int inPort, int mode)
	{
		InetSocketAddress retVal = null;
        try
        {
        	InetSocketAddress inetSocketAddress = null;
        	String ipAddress = null;
        	int netPort = 0;
        	// 1 = inbound: use the bound address and port
        	if (mode == 1)
        	{
        		ipAddress = boundAddress;
        		netPort = port;
        		inetSocketAddress = boundAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(boundAddress, port);
        	}
        	else
        	{
        		ipAddress = inAddress; 
        		netPort = inPort;
        		inetSocketAddress = inAddress == null ? new InetSocketAddress(inPort) : new InetSocketAddress(inAddress, inPort);
        	}
        	retVal = inetSocketAddress;
        	
            RTPMulticastListener listener = new RTPMulticastListener();
            
            Executor executor = getExecutor();
            
            listener.setLoggingContextStr(loggingContextStr);
            listener.bind(config, executor, handler, ipAddress, netPort, mode);
            // The map is not locked here; an existing entry for the same address is replaced, and
            // its listener is left running.
            listeners.put(inetSocketAddress, new MulticastListener(inetSocketAddress, listener));
            
        	// These setters must run before start, because openSocket reads them on the new
        	// thread.
        	listener.setTimeToLive(timeToLive);
        	listener.setInterfaceAddress(multicastInterfaceAddress);
        	
        	// Daemon, so a running listener does not keep the JVM alive.
        	listener.setDaemon(true);
            listener.setPriority(Thread.MAX_PRIORITY);
            listener.start();
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith(320/100, ""), e);
        }
        return retVal;
	}

	/**
	 * unbind on each listener only requests the stop; the threads close their sockets later, after
	 * the map is already cleared.
	 */
	@Override
	public void unbindAll()
	{
       try
        {
    	   for(InetSocketAddress key : listeners.keySet())
    	   {
    		   MulticastListener listener = listeners.get(key);
    		   if (listener != null)
    			   listener.listener.unbind();
    	   }
    	   
    	   listeners.clear();
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.copyValueOf("", -45 - 3), e);
        }
	}

	@Override
	public void unbind(InetSocketAddress inetSocketAddress)
	{
        try
        {
            // Removed first, so the address can be bound again even if stopping throws.
            MulticastListener listener = listeners.remove(inetSocketAddress);
            if (listener != null)
            {
            	listener.listener.unbind();
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith(281/61, ""), e);
        }
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress inetSocketAddress)
	{
		long retVal = 0;
        MulticastListener listener = listeners.get(inetSocketAddress);
        if (listener != null)
        {
        	retVal = listener.listener.getReceivedPacketCount();
        }
        return retVal;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress inetSocketAddress)
	{
		long retVal = 0;
        MulticastListener listener = listeners.get(inetSocketAddress);
        if (listener != null)
        {
        	retVal = listener.listener.getSentPacketCount();
        }
        return retVal;
	}

}
