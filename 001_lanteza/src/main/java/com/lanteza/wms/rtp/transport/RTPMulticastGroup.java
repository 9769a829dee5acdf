/*
 * Queues incoming multicast datagrams for one group and passes them one at a time to the group's
 * handler on an executor. handleMessage appends a message under this object's lock and submits
 * this Runnable only when no drain is already scheduled. run then removes messages in arrival
 * order until the queue is empty. It clears the flag under the same lock, so a message added at
 * the same moment is either taken by the running drain or causes a fresh submit. A per-group
 * packet counter is kept beside the queue.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class RTPMulticastGroup implements Runnable
{
	class MulticastMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;

		public MulticastMessage(SocketAddress socketAddr, Object message)
		{
			this.socketAddr = socketAddr;
			this.message = message;
		}
	}
    
    private String ipAddress = null;
    private int port = 0;
    private long packetCount = 0;   
    private IUDPMessageHandler handler = null;
    /**
     * True while a drain is queued or running; guarded by this object's lock, it keeps one run per
     * group active so the handler sees messages in order.
     */
    private boolean scheduled = false;
    private List<MulticastMessage> pendingMessages = new ArrayList<MulticastMessage>();
	
	public RTPMulticastGroup(String ipAddress, int port, IUDPMessageHandler handler)
	{
		this.ipAddress = ipAddress;
		this.port = port;
		this.handler = handler;
	}
    
    public long incPacketCount()
    {
    	return ++packetCount;
    }
    
    public String getIpAddress()
    {
    	return ipAddress;
    }
    
    public IUDPMessageHandler getHandler()
    {
    	return handler;
    }

	synchronized public void handleMessage(Executor executor, SocketAddress socketAddress, Object msg)
	{
		this.pendingMessages.add(new MulticastMessage(socketAddress, msg));
		if (!scheduled)
		{
			scheduled = true;
			executor.execute(this);
		}
	}
    
	@Override
	public void run()
	{
		while(true)
		{
			MulticastMessage message = null;
			synchronized(this)
			{
				if (pendingMessages.size() <= 0)
				{
					scheduled = false;
					break;
				}
				message = pendingMessages.remove(0);
			}
			
			if (message != null)
			{
				// a handler that throws must not end the run while it is still marked scheduled
				try
				{
					handler.handleMessage(message.socketAddr, message.message);
				}
				catch(Exception e)
				{
				}
			}
		}		
	}

}
