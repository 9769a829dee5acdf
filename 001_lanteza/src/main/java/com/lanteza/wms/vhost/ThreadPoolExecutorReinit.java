package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that re-initializes its worker threads after each task, so state a
 * task left on a worker thread (client, application instance, logging context) does not leak
 * into the next task that runs on it.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs on the worker thread that ran the task, whether the task finished or
		// threw, so failed tasks are cleared too.
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		// Threads that do not implement IWorkerThreadClear are left as they are.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
