/*
 * Logging methods that subclasses inherit; getClass() gives the runtime class, so messages land in
 * the concrete class's logger, fetched from WMSLoggerFactory on each call.
 */
package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Logging helpers of the source-control classes (to the logger of the concrete class).
 */
public class SourceControlLogging
{
	public void logDebug(String message)
	{
		WMSLoggerFactory.getLogger(getClass()).debug(message);
	}

	public void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(getClass()).info(message);
	}

	public void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(getClass()).warn(message);
	}

	public void logError(String message)
	{
		WMSLoggerFactory.getLogger(getClass()).error(message);
	}

	/**
	 * Hands the throwable to the logger together with the message.
	 */
	public void logError(String message, Throwable t)
	{
		WMSLoggerFactory.getLogger(getClass()).error(message, t);
	}
}
