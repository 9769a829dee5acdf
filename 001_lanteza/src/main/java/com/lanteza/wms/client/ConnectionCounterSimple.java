/*
 * Keeps running connection statistics: totals of accepted and rejected attempts, rejections split
 * by a reason index, the number currently open, and the date and millisecond stamp of the latest
 * accept, reject and disconnect. The three update methods and every getter lock the instance
 * monitor, so a reader never sees a count paired with a timestamp from a different event. Getters
 * ending in String render a stored date as formatted text or a stored stamp as elapsed time.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long totalCount = 0L;
	private long acceptedCount = 0L;
	private long rejectedCount = 0L;
	/**
	 * One slot per reason index, so incrementReject and the by-reason getters accept only 0 or 1;
	 * any other reason throws ArrayIndexOutOfBoundsException.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	private long current = 0L;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	public ConnectionCounterSimple()
	{
		initArrays();
	}

	private final void initArrays()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean 
	public void incrementAccept(ConnectionHolder conn, Date date,long stamp)
	{
		synchronized (this) {
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
			
			totalCount++;
			acceptedCount++;
			current++;
		}
	}

	@NoMBean 
	public void incrementReject(ConnectionHolder conn,int reason,Date date,long stamp)
	{
		synchronized (this) {
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			
			rejectedByReasonCounts[reason]++;
			
			totalCount++;
			rejectedCount++;

		}
	}

	@NoMBean 
	public void decrement(ConnectionHolder conn,boolean releaseConn,Date date,long stamp)
	{
		synchronized (this) {
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			
			if (releaseConn)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]); 
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]); 
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return totalCount;
	}

	public synchronized long getTotalAccepted()
	{
		return acceptedCount;
	}

	public synchronized long getTotalRejected()
	{
		return rejectedCount;
	}

	/**
	 * A null date means the event has not happened yet; a text from the helper is returned instead
	 * of formatting. Otherwise FastDateFormat formats the date with the default time zone and
	 * locale, and its shared instance is thread-safe.
	 */
	private final String formatTime(Date date)
	{
		if (date == null)
			return Base64.endsWith(175/56,"mascu");
		
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.endsWith(41 * 23 ,"JUT>3YX[7|9cbed>W\b{/.~65g\u0012"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return fdf.format(date);
	}
	
	/**
	 * A zero stamp means nothing was recorded. Otherwise the age of the event is passed on: a
	 * stamp taken 1500 ms ago gives stampToString the value 1500.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0L)
			return Base64.endsWith(338/79,"j`pbz");
		
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
