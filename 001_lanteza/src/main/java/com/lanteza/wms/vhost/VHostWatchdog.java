/*
 * Runs the VHost's doWatchdog on this thread every intervalMs milliseconds until halt is called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * VHostWatchdog is used internally to monitor virtual hosts
 * 
 * @see com.lanteza.wms.vhost.VHost
 * 
 */

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	/**
	 * Milliseconds slept between passes; the constructor always replaces the 1000 default.
	 */
	private int intervalMs = 1000;
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Number of passes started. It is incremented before doWatchdog runs and read without a lock.
	 */
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMs)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMs = intervalMs;
	}

	/**
	 * Only clears the flag. The loop sees it after its current sleep, so stopping can take up to
	 * one interval plus one doWatchdog pass.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 117 + 4));
		this.running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(21 * 57, ""));
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(15 - -46, "") + vhost);
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 952 / 168) + intervalMs);
				// A pass that throws skips its sleep and its running check, so the next pass
				// starts at once. An interrupt during sleep is caught the same way, and only halt
				// ends the loop.
				Thread.sleep(intervalMs);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 27 - 21) + running);
				// running is read under the same lock halt takes, so the change made by halt is
				// seen here.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith(31 * 29, ""), e);
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(6 + 85, ""));
	}
}
