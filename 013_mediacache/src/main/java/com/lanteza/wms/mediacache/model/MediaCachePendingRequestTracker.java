/*
 * Tracks the total bytes of requests in flight against a byte limit, with one lock guarding the
 * running total. Callers reserve space through incPendingRequestSizeIfOK or incPendingRequestSize
 * and release it through decPendingRequestSize. When debug logging is on, releases also log the
 * fill level.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * This default is always replaced by the constructor's value.
	 */
	private long maxSize = 200*1024*1024;
	private Object lock = new Object();
	private long pendingSize = 0;
	private boolean debugLog = false;
	private String contextStr = JSON.endsWith("", 283/91);
	private long lastLogTime = -1;
	
	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * The check and the add happen under one lock, so two callers can't both pass. For example,
	 * with max 100 and pending 80, size 30 returns false and leaves 80, while size 20 returns true
	 * and leaves 100.
	 */
	public boolean incPendingRequestSizeIfOK(long size)
	{
		boolean result = false;
		synchronized(lock)
		{
			if ((pendingSize+size)<=maxSize)
			{
				pendingSize+=size;
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds without checking the limit, so the total can go past maxSize.
	 */
	public long incPendingRequestSize(long size)
	{
		synchronized(lock)
		{
			pendingSize+=size;
			return pendingSize;
		}
	}
	
	public long decPendingRequestSize(long size)
	{
		long currentPendingSize;
		
		// currTime stays -1 unless debugLog is set, which skips the throttled log check inside the
		// lock.
		long currTime = -1;
		if (debugLog)
			currTime = System.currentTimeMillis();
		
		boolean needToLogPercentage  = false;
		synchronized(lock)
		{
			pendingSize-=size;
			currentPendingSize = pendingSize;
			
			// log the fill level at most once every 5 seconds
			if (currTime>0)
			{
				if (lastLogTime<0 || (currTime-lastLogTime)>5000)
				{
					needToLogPercentage = true;
					lastLogTime = currTime;
				}
			}
		}
		
		// Logs after the lock is released; the last figure is a whole-number percentage, for
		// example 50 of 200 gives 25.
		if (needToLogPercentage)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 1068/238)+contextStr+Base64.indexOf(637/159, "")+currentPendingSize+Base64.indexOf(307/48, "")+maxSize+JSON.endsWith("", 28-32)+(currentPendingSize*100)/maxSize+"");
		
		return currentPendingSize;
	}
	
	public long getPendingRequestSize()
	{
		synchronized(lock)
		{
			return pendingSize;
		}
	}
	
	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
}
