/*
 * Queues UDP messages with their handlers and drains them on an executor, keeping at most one run
 * of this runnable scheduled at a time. handleMessage and handleMessages append under the lock and
 * submit the runner only when the scheduled flag was clear. run clears that flag once it finds the
 * queue empty, so the next enqueue submits it again. setExecutor must be called before any message
 * is queued.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	private boolean scheduled = false;
	public class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		public UDPMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.message = message;
		}
	}
	
	private LinkedList<UDPMessage> queue = new LinkedList<UDPMessage>();
	private Executor executor = null;
	private Object lock = new Object();
	
    public UDPRunner()
    {
    	super();
    }	

    public long incPacketCount()
    {
    	packetCount++;
    	return packetCount;
    }
    
    public void handleMessages(List<UDPMessage> msgList)
    {
    	boolean start = false;
    	synchronized(this.lock)
    	{
    		this.queue.addAll(msgList);
    		if (!scheduled)
    		{
	    		scheduled = true;
	    		start = true;
    		}
    	}
    	if (start)
    		this.executor.execute(this);
    }
    
	public void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		UDPMessage msg = new UDPMessage(socketAddr, handler, message);
    	boolean start = false;
		
    	synchronized(this.lock)
    	{
    		this.queue.add(msg);
    		if (!scheduled)
    		{
	    		scheduled = true;
	    		start = true;
    		}
    	}
       	if (start)
    		this.executor.execute(this);
	}

    public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		int count = 0;
		boolean reschedule = false;
		
		while(true)
		{
			UDPMessage msg = null;
			
	    	synchronized(this.lock)
	    	{
		    	// count starts at 0 and the test is count <= 50, so one run handles up to 51
		    	// messages before giving up the thread; with 60 queued, 51 run here and the other
		    	// 9 go to a resubmitted run.
		    	if (!this.queue.isEmpty() && count <= 50)
		    		msg = this.queue.remove();
		    	else
		    	{
		    		if (!queue.isEmpty()) // messages left: continue them in a new run
		    			reschedule = true;
		    		else
		    			scheduled = false;
		    		break; 
		    	}
	    	}
			if (msg != null)
			{
				// a handler that throws must not end the run while it is still marked scheduled
				try
				{
					msg.handler.handleMessage(msg.socketAddr, msg.message);
				}
				catch(Exception e)
				{
				}
				count++;
			}
		}
		
		// scheduled stays true across the resubmission, so no enqueue in between can start a
		// second concurrent run.
		if (reschedule)
			this.executor.execute(this);
	}
}
