/*
 * Queues send requests and hands each buffer slice to its handler in arrival order, one executor
 * task at a time. handleMessage appends under the object lock and schedules run only when no drain
 * is active, and run takes messages under that same lock until the queue is empty.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable
{
    class UDPMessage
	{
		public IUDPSender handler = null;
		
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		
		public UDPMessage(IUDPSender handler, byte[] buffer, int offset, int len)
		{
			this.handler = handler;
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}
	private long packetCount = 0L;
	
	/**
	 * True from the moment a drain is scheduled until run finds the queue empty.
	 */
	private boolean running = false;
	private List<UDPMessage> queue = new ArrayList<UDPMessage>();

	private Executor executor = null;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public long incPacketCount()
	{
		packetCount++;
		return packetCount;
	}

	public synchronized void handleMessage(IUDPSender handler, byte[] buffer, int offset, int len)
	{
		queue.add(new UDPMessage(handler, buffer, offset, len));
		if (!running)
		{
			running = true;
			executor.execute(this);
		}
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
		while(true)
		{
			UDPMessage msg = null;
			synchronized (this)
			{
				if (queue.size() > 0)
					msg = queue.remove(0);
				else
				{
					// The flag is cleared in the same locked block as the empty check, so any
					// later handleMessage call sees it false and schedules a new drain.
					running = false;
					return;
				}
			}

			if (msg != null)
				msg.handler.handleSendMessage(msg.buffer, msg.offset, msg.len);
		}
	}
}
