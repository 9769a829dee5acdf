package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval (default one second).
 */
public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLog = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	/**
	 * True when the message may be logged now.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// A negative lastLog means nothing logged yet, so the first call always passes; interval 0
		// lets every call through.
		if (lastLog < 0 || now - lastLog >= interval)
		{
			lastLog = now;
			return true;
		}
		return false;
	}
}
