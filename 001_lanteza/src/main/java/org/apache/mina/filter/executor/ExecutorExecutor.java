package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * Hands the filter's events to a server thread pool's executor.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		// Every event runs on the wrapped executor, under its threading and rejection rules.
		executor.execute(command);
	}
}
