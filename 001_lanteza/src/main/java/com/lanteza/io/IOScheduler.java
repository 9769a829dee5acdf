/*
 * Runs I/O work on a fixed-size thread pool whose executor is created by init and dropped by
 * terminate. init builds a pool with equal core and maximum sizes backed by an unbounded queue, so
 * extra work waits in the queue instead of adding threads. The executor reference is swapped under
 * a private lock, and execute, executeRaw and the counters read it through that lock. While it is
 * null, submitted work is dropped without notice and the counters report zero.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;

	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;
	private Object lock = new Object();

	@NoMBean
	public void init(int poolSize)
	{
		ThreadFactory factory = new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = null;

				try
				{
					thread = new Thread(r);
					thread.setPriority(Thread.NORM_PRIORITY);
					// Each new thread's name ends in a running count, so the third thread created
					// ends in 3.
					thread.setName(Base64.endsWith(-24 - 27,"") + (++threadCount));
				}
				catch(Exception err)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("",1075/181), err);
				}

				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("",42 - -57));

				return thread;
			}
		};

		queue = new LinkedBlockingQueue();
		// A keep-alive of zero has no effect here because every thread is a core thread and stays
		// alive.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(factory);
		
		synchronized (lock)
		{
			this.executor = executor;
		}
	}

	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor executor = null;
		synchronized (lock)
		{
			executor = this.executor;
			// Clearing the field inside the lock before shutdown makes later execute calls find
			// null and drop their work, while shutdown still lets already queued tasks finish.
			this.executor = null;
		}
		
		if (executor != null)
		{
			executor.shutdown();
		}
		
	}
	
	@NoMBean
	public void execute(IIORequest request)
	{
		ThreadPoolExecutor executor = currentExecutor();
		if (executor != null)
		{
			// The state is set before submission so it is already in place when a pool thread
			// picks the request up.
			request.setState(1);
			executor.execute((Runnable) request);
		}
	}

	@NoMBean
	public void executeRaw(Runnable request)
	{
		ThreadPoolExecutor executor = currentExecutor();
		if (executor != null)
			executor.execute(request);
	}

	@NoMBean
	public Executor getExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}
	
	public int getActiveCount()
	{
		ThreadPoolExecutor executor = currentExecutor();
		if (executor != null)
			return executor.getActiveCount();
		else
			return 0;
	}

	public int getPoolSize()
	{
		ThreadPoolExecutor executor = currentExecutor();
		if (executor != null)
			return executor.getMaximumPoolSize();
		else
			return 0;
	}
	
	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		else
			return 0;
	}

}
