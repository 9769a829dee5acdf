package com.lanteza.wms.vhost;

/**
 * Implemented by pool worker threads that carry per-task state (client, application
 * instance, logging context) which must be dropped between tasks.
 */
public interface IWorkerThreadClear
{
	public void reset();

	/**
	 * ThreadPoolExecutorReinit calls clear after every task the thread runs.
	 */
	public void clear();
}
