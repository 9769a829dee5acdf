package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the data a client sent: splits it into messages and runs the commands. Used directly
 * by the request adapter, or as a pooled task working off the client's queued request data.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private volatile boolean running = false;
	private volatile Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses the messages in data[offset..offset+size) and runs the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer data, int offset, int size)
	{
		List requestList = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, data, offset, size, requestList);
		// Touched before and after the commands run, so time spent running them does not count as
		// idle.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, requestList);
		client.touch();
	}

	public void run()
	{
		thread = Thread.currentThread();
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// running is cleared only when the queue is found empty, while this worker's lock
				// is held, so the check and the flag change are atomic.
				synchronized (this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				// Holding the client's request lock keeps this processing from overlapping other
				// work done under the same lock.
				synchronized (client.getRequestLock())
				{
					// Set on every pass, since a pooled thread may have run other work in between.
					client.setThreadContext();
					processNextReq(client.getVHost(), client, requestData.getByteBuffer(), requestData.getSrc(), requestData.getSize());
				}
			}
		}
		finally
		{
			// Cleared in finally, so getThread returns null after the run ends even when
			// processing throws.
			thread = null;
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Gets the thread running this worker, null while it is not running.
	 */
	public Thread getThread()
	{
		return thread;
	}
}
