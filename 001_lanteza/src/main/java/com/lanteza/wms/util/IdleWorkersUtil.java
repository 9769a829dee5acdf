/*
 * Spreads IIdleNotify clients across a fixed pool of IdleWorkerUtil threads and tracks which
 * worker holds each client so that it can be removed later. The worker count, poll frequency and
 * minimum wait should be set before start(). start() builds the workers as maximum-priority daemon
 * threads and tells the registered worker listeners about each one. Clients registered before
 * start() or after halt() are not assigned to any worker. halt() stops every worker and sends a
 * destroy notice for each one.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IdleWorkersUtil use for managing IIdleNotify clients
 */
public class IdleWorkersUtil
{
	private int						workerCount = 0;
	private int						pollFreq = 0;
	private int						minimumWaitTime = 0;
	/**
	 * Maps each registered client to the index of its worker, which unregisterIdleClient reads
	 * back.
	 */
	private Map<IIdleNotify, Integer> clientWorkers = new HashMap<IIdleNotify, Integer>();
	private IdleWorkerUtil[]			workers = null;
	/**
	 * Runs parallel to workers and holds how many clients each worker has been given.
	 */
	private int[]					workerClientCounts = null;
	private List<IIdleWorkerNotify>	workerListeners = new ArrayList<IIdleWorkerNotify>();


	public void start()
	{
		workers = new IdleWorkerUtil[workerCount];
		workerClientCounts = new int[workerCount];
		for (int i = 0; i < workers.length; i++)
		{
			workers[i] = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			workers[i].setPriority(Thread.MAX_PRIORITY);
			workers[i].setDaemon(true);
			workers[i].start();
			notifyIdleWorkerCreate(workers[i]);
		}
	}
	
	public void halt()
	{
		if (workers != null)
		{
			for (int i = 0; i < workers.length; i++)
			{
				try
				{
					workers[i].halt();
				}
				catch (Exception e)
				{}
				
				// Sent even if halt() threw for this worker.
				notifyIdleWorkerDestroy(workers[i]);
			}
		}
		
		// Once workers is null, later registrations are dropped and unregistrations only remove
		// the map entry.
		workers = null;
	}
	
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		if (workers != null)
		{
			// find the worker with the lowest client count
			int workerIdx = 0;
			// Strict less-than keeps the earliest index on a tie, so counts 3, 1, 1 pick worker 1.
			int minClients = workerClientCounts[0];
			for (int i = 1; i < workers.length; i++)
			{
				if (workerClientCounts[i] < minClients)
				{
					workerIdx = i;
					minClients = workerClientCounts[i];
				}
			}
			
			// Registering the same client again overwrites its recorded index.
			clientWorkers.put(idleClient, new Integer(workerIdx));
			
			workers[workerIdx].registerIdleClient(idleClient);
			workerClientCounts[workerIdx]++;
		}
	}
	
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		// The removed value is the worker index. A client that was never registered, or was
		// registered while no workers existed, leaves nothing to undo.
		Integer freq = (Integer)clientWorkers.remove(idleClient);
		if (freq != null)
		{
			int workerIdx = freq.intValue();
			if (workers != null)
			{
				workers[workerIdx].unregisterIdleClient(idleClient);
				workerClientCounts[workerIdx]--;
			}
		}
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getWorkerCount()
	{
		return workerCount;
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify IdleWorkerNotify)
	{
		synchronized(workerListeners)
		{
			workerListeners.add(IdleWorkerNotify);
		}
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify IdleWorkerNotify)
	{
		synchronized(workerListeners)
		{
			workerListeners.remove(IdleWorkerNotify);
		}
	}
	
	@NoMBean
	public void notifyIdleWorkerCreate(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> wkrListeners = null;
		synchronized(workerListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners during its callback without affecting this loop.
			wkrListeners = new ArrayList<IIdleWorkerNotify>(workerListeners);
		}
		
		for(IIdleWorkerNotify wkrListener : wkrListeners)
		{
			wkrListener.onIdleWorkerCreate(worker);
		}
	}

	@NoMBean
	public void notifyIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> wkrListeners = null;
		synchronized(workerListeners)
		{
			wkrListeners = new ArrayList<IIdleWorkerNotify>(workerListeners);
		}
		
		for(IIdleWorkerNotify wkrListener : wkrListeners)
		{
			wkrListener.onIdleWorkerDestroy(worker);
		}
	}
}
