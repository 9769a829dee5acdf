package com.lanteza.util;

import java.util.LinkedList;

/**
 * A pool of at most maxSize objects made on demand by a factory. acquire waits while all of
 * them are in use; release hands one back.
 */
public class GenericPool<T>
{
	private IGenericPoolFactory<? extends T> factory = null;
	private int maxSize = 0;
	private LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IGenericPoolFactory<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		// A maxSize of 0 or less means no limit. The loop rechecks after each wake, as another
		// thread may take the released object first.
		while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
		{
			waitingCount++;
			try
			{
				// An interrupt leaves acquire with InterruptedException, and the finally keeps
				// waitingCount correct.
				wait();
			}
			finally
			{
				waitingCount--;
			}
		}
		T obj = idle.isEmpty() ? factory.createInstance() : idle.removeFirst();
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		if (obj == null)
			return;
		activeCount--;
		idle.addLast(obj);
		// One released object can serve only one waiter, so waking one is enough.
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
