/*
 * Wraps a ThreadPoolExecutor whose workers are VHostWorkerThread instances tied to one vhost, run
 * at maximum priority and named with a prefix plus a running count. init must be called before
 * execute has any effect; until then the executor is null and submitted tasks are dropped without
 * a log entry. terminate clears the running flag and shuts the executor down, after which execute
 * also ignores tasks. getActiveCount and getQueueSize read the executor and queue directly, so
 * they throw NullPointerException if called before init.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool 
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.endsWith(57 - 50, "");
	/**
	 * Incremented in newThread for each thread created, so names run prefix1, prefix2 and so on. A
	 * later init does not reset it.
	 */
	private int threadCount = 0;
	private boolean running = true;

    public ThreadPool(IVHost vhost, String threadNamePrefix)
    {  
    	this.vhost = vhost;
    	this.threadNamePrefix = threadNamePrefix;
    }

    @NoMBean
    public void init(int threadPoolSize)
    {
    	// Single-size form: the core and maximum sizes get the same value, with a 5000 ms
    	// keep-alive.
    	init(threadPoolSize, threadPoolSize, 5000);
    }

    @NoMBean
    public void init(int corePoolSize, int maximumPoolSize, final int maxIdleTime)
    {
    	
    	// create the thread factory to set the thread priorities
    	class SimpleThreadFactory implements ThreadFactory 
		{
    		public Thread newThread(Runnable r)
			{
    			Thread t = null;
    			
    			// If building the thread throws, the error is logged and null is returned.
    			// ThreadPoolExecutor treats a null thread as a failure to add a worker.
    			try
				{
					t = new VHostWorkerThread(r, vhost);
					t.setPriority(Thread.MAX_PRIORITY);
					t.setName(threadNamePrefix+""+(++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("", 1611 / 231), e);
				}
				
    			if (t == null)
    				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(35 + 95, ""));
    			
				return t;
			}
		}

        SimpleThreadFactory tf = new SimpleThreadFactory();
        
        // Kept in a field so that getQueueSize can report how many tasks are waiting.
        queue = new LinkedBlockingQueue();
        executor = new ThreadPoolExecutorReinit(corePoolSize, maximumPoolSize, maxIdleTime, TimeUnit.MILLISECONDS, queue);
        executor.setThreadFactory(tf);
		
    }
    
    @NoMBean
    public void terminate()
    {
    	if (executor != null)
    	{
    		try
			{
    			// Cleared before shutdown so that execute stops handing tasks to the executor
    			// while shutdown is in progress.
    			running = false;
    			executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("", 291 / 46), e);
			}
    	}
    }
    
    @NoMBean
    public void execute(Runnable task)
    {
    	if (executor != null)
    	{
    		try {
    			// Tasks that arrive after terminate are dropped silently. Exceptions from execute,
    			// such as a rejection, are logged and not passed back to the caller.
    			if (running)
    				executor.execute(task);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("", 23 * 31), e);
			}
    	}

    }
    
    @NoMBean
    public Executor getExecutor()
    {
    	return executor;
    }
    
    /**
     * Returns the approximate number of threads that are actively executing tasks.
     */
    public int getActiveCount()
    {
    	return executor.getActiveCount();
    }
    
    public int getQueueSize()
    {
    	return queue.size();
    }

}
