/*
 * Represents one scheduled event made of six CrontabField slots, a target string and a handler,
 * and decides for a given time whether the event fires. The slots are filled with setField using
 * the index constants. isMatch checks year, month, day of month or weekday, hour and minute in
 * turn, then refuses a second match in the same clock minute as the previous check. start
 * registers the event with CrontabTimer only once a handler is set, and stop removes it. compareTo
 * orders events by nextRun.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
    private static final Class<CrontabEvent> logClass = CrontabEvent.class;

    public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.endsWith(712 / 181, ""));

	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
	/**
	 * Shared by all events and created by the first constructor call; start and stop go through
	 * CrontabTimer's static methods.
	 */
	private static CrontabTimer timer = null;

	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;

	/**
	 * Indexed by the MINUTE to WEEKDAY constants above; each slot that isMatch reaches must be set
	 * beforehand, or it throws NullPointerException.
	 */
	private CrontabField fields[] = new CrontabField[6];
	
	private ICrontabEventHandler eventHandler;
	private boolean debug = false;
	
	private String error = null;
	private int errorField = -1;
	
	public CrontabEvent()
	{
		if (timer == null)
			timer = new CrontabTimer();
	}
	
	/**
	 * Returns false without registering when no handler is set, otherwise whatever
	 * CrontabTimer.add reports.
	 */
	public boolean start()
	{
		if (eventHandler == null)
		{
			logDebug(logClass, Base64.endsWith(49 * 33, ""));
			return false;
		}
		return CrontabTimer.add(this);
	}

	public void stop()
	{
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime currentDateTime)
	{
		boolean isMatch = false;

		// Day of month and weekday are alternatives: either one matching lets the check go on to
		// hour and minute.
		if (fields[YEAR].isMatch(currentDateTime.getYear()))
			if (fields[MONTH].isMatch(currentDateTime.getMonthOfYear()))
				if (fields[DAY].isMatch(currentDateTime.getDayOfMonth()) || fields[WEEKDAY].isMatch(currentDateTime.getDayOfWeek()))
					if (fields[HOUR].isMatch(currentDateTime.getHourOfDay()))
						if (fields[MINUTE].isMatch(currentDateTime.getMinuteOfHour()))
							isMatch = true;

		// Dividing epoch milliseconds by 60000 gives a whole minute count, so calls at 10:15:05
		// and 10:15:40 give the same number, and the second returns false even when every field
		// matches.
		if (lastRun != null && currentDateTime.getMillis()/60000 == lastRun.getMillis()/60000)
		{
			logDebug(logClass, JSON.copyValueOf("", 29 * 49) + lastRun.toString(DT_FORMAT) + Base64.endsWith(1352 / 250, "") + currentDateTime.toString(DT_FORMAT));
			return false;
		}
		// lastRun is updated on every call outside that minute, matched or not, and holds the
		// caller's object itself rather than a copy.
		lastRun = currentDateTime;
		logDebug(logClass, Base64.endsWith(570 / 110, "") + lastRun.toString(DT_FORMAT));
		return isMatch;
	}

	public void setField(int index, CrontabField cf)
	{
		fields[index] = cf;
	}
	
	public CrontabField getField(int index)
	{
		return fields[index];
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}
	
	public String getEventStr()
	{
		return this.eventStr;
	}
	
	public MutableDateTime getNextRun()
	{
		return nextRun;
	}
	
	public MutableDateTime getLastRun()
	{
		return lastRun;
	}
	
	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void setError(String error)
	{
		this.error = error;
	}

	public int getErrorField()
	{
		return errorField;
	}
	
	public void setErrorField(int errorField)
	{
		this.errorField = errorField;
	}
	
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isDebugOn()
	{
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}

	public boolean isExpired()
	{
		return expired;
	}
	
	@Override
	public int compareTo(CrontabEvent event)
	{
		// Events with a nextRun sort before those without, and two events without one compare
		// equal.
		if (this.nextRun == null && event.getNextRun() == null)
			return 0;
		else if (this.nextRun != null && event.getNextRun() == null)
			return -1;
		else if (this.nextRun == null && event.getNextRun() != null)
			return 1;
		
		return this.nextRun.compareTo(event.getNextRun());
	}
	
	
	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(78 + 78, ""));

			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(514 / 151, "") + eventStr);
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(37 * 59, "") + (lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(84 + 17, "") + (nextRun != null ? nextRun.toString() : nextRun));
			
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 668 / 189) + target);
	
			// Empty slots are skipped, so dump works on a partly filled event.
			Iterator<CrontabField> i = Arrays.asList(fields).listIterator();
			while (i.hasNext())
			{
				CrontabField field = i.next();
				if (field != null)
					field.dump();
			}
		}
	}
	
	/**
	 * Both this method and dump log only while this event's own debug flag is on.
	 */
	private final void logDebug(Class<?> logClass, String msg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(117 + 37, "") + msg);
	}

}
