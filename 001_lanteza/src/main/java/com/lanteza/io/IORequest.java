package com.lanteza.io;

/**
 * Runs its target's pending IO on the IOScheduler's pool. The state (0 idle, 1 queued, 2
 * running) is guarded by this object's monitor, and waiters are notified when the run ends.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	/**
	 * The finally resets the state to 0 and wakes waiters even when the target throws; without it
	 * a thread waiting on this monitor for the run to end would never wake.
	 */
	public void run()
	{
		synchronized(this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
