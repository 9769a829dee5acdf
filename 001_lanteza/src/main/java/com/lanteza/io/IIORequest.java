package com.lanteza.io;

/**
 * An IO job run on the IOScheduler's pool. State: 0 idle, 1 queued, 2 running.
 */
public interface IIORequest
{
	public int getState();

	/**
	 * IORequest.run sets 2 when it starts and 0 when it ends by itself.
	 */
	public void setState(int state);
}
