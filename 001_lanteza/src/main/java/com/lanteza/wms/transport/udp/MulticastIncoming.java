/*
 * Tracks the open multicast receive connections for one virtual host. bind creates a
 * MulticastListener thread for an address and port, wraps it in a MulticastIncomingConnection and
 * starts it. unbind removes the connection and stops its listener. The list and the connection
 * count change only under a shared lock. init must run before bind because it supplies the
 * executor handed to each listener.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{

	private IVHost vhost = null;
	private int index = -1;
	
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	
	private Executor executor = null;
	
	/**
	 * Mirrors the size of connections and is read under the same lock by getConnectionCount.
	 */
	private long connectionCount = 0;
	
	public MulticastIncoming()
	{
		
	}
		
	public void init(int index, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{

		MulticastIncomingConnection icon = null;
		try
		{
			
			// The connection is registered before its thread starts, so unbind can find it. If
			// bind or start throws, the error is logged and whatever icon was built so far,
			// possibly null, is returned.
			synchronized(lock)
			{
				MulticastListener multicastListener = new MulticastListener();
				multicastListener.bind(config, executor, handler, address, port);
				icon = new MulticastIncomingConnection(this, multicastListener);

				connections.add(icon);
				connectionCount++;
				
				// A daemon thread, so these listeners do not keep the JVM alive.
				multicastListener.setDaemon(true);
				multicastListener.setPriority(Thread.MAX_PRIORITY);
				multicastListener.start();
				
			}
			
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(33 * 31, ""), e);
		}
		
		return icon;
	}
	
    @Override
    public void unbind(IUDPTransportIncomingConnection icon)
    {
    	MulticastIncomingConnection conn = null;
    	try
    	{

			synchronized(lock)
			{
    		
	    		// Only connections created here and not yet removed are handled, so a second
	    		// unbind of the same connection does nothing.
	    		if(icon instanceof MulticastIncomingConnection &&
	    				connections.contains(icon))
	    		{
	        		conn = (MulticastIncomingConnection)icon;
	
	        		connectionCount--;
	        		connections.remove(conn);
	    		}
	    		
			}
			
    		// The listener is stopped outside the shared lock, holding only the connection's
    		// monitor, so other binds are not held up while the group is left.
    		if (conn != null)
    		{
    			synchronized(conn)
    			{
    				conn.isOpen = false;
    				conn.listener.unbind();
    			}
    		}
    		
    	}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(-15 - -49, ""), e);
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
