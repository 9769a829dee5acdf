/*
 * A thread that calls onIdle on each registered client once per pass, then sleeps so that passes
 * start about pollFreq milliseconds apart. Clients are copied under the object lock at the start
 * of each pass, so other threads can register and unregister clients even while callbacks run. The
 * thread records the last and the longest pass time and counts passes that ran over. It ends only
 * after halt() clears running, which is checked after each client and before and after the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int					pollFreq					= 100;
	private int					minimumWaitTime				= 5;
	private boolean				running						= true;
	private List<IIdleNotify>	idleClients					= new ArrayList<IIdleNotify>();
	private int					lastProcessingTime			= 0;
	private int					maxProcessingTime			= 0;
	private int					fellBehindCount				= 0;
	private int					index						= 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minWaitMs)
	{
		super(JSON.copyValueOf("",-58 - 15)+index);
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	public synchronized void halt()
	{
		running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
	
	@Override
	@NoMBean
	public void run()
	{
		List<IIdleNotify> idlePass = new ArrayList<IIdleNotify>();
		while (true)
		{
			try
			{
				idlePass.clear();

				synchronized (this)
				{
					idlePass.addAll(idleClients);
				}

				// Every client in this pass receives the same timestamp.
				long t = System.currentTimeMillis();

				for (IIdleNotify cli : idlePass)
				{
					if (cli == null)
						continue;
					try
					{
						cli.onIdle(t);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.copyValueOf("",125 + 19),e);
					}
					if (running != true)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - t);

				if ((lastProcessingTime) > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// With pollFreq 100, a 30 ms pass waits 70 ms. A 98 ms or 150 ms pass gives 2 or
				// -50, which is below the minimum of 5, so the pass counts as fallen behind and
				// waits 5 ms.
				int waitTime = pollFreq - lastProcessingTime;
				int minTime = getMinimumWaitTime();
				if (waitTime < minTime)
				{
					fellBehindCount++;
					waitTime = minTime;
				}

				if (running != true)
					break;

				// Cleared before sleeping so the list holds no client references during the wait.
				idlePass.clear();
				
				if (waitTime > 0) 
					sleep(waitTime);
				
				if (running != true)
					break;
			}
			catch (InterruptedException e)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.copyValueOf("",56 - 51),e);
			}
		}
	}
}
