package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the started crontab events: a CrontabRunnable checks them once a minute (at the start of
 * each minute) and asks for the next check through reschedule.
 */
public class CrontabTimer
{
	private static List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static Timer timer = null;
	private static boolean scheduled = false;

	public CrontabTimer()
	{
	}

	/**
	 * Adds a started event; the first one starts the minute checks. False when it was already
	 * added.
	 */
	public static synchronized boolean add(CrontabEvent event)
	{
		if (events.contains(event))
			return false;
		events.add(event);
		if (!scheduled)
		{
			long now = System.currentTimeMillis();
			// The delay runs to the next minute boundary. For example, a now that is 45500 ms past
			// the minute gives 14500.
			reschedule(60000 - (now % 60000));
		}
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
	}

	/**
	 * Schedules the next check in delay milliseconds, unless no event is left.
	 */
	public static synchronized void reschedule(long delay)
	{
		// Cleared first, so that once no event is left, the next add starts the checks again.
		scheduled = false;
		if (events.isEmpty())
			return;
		if (timer == null)
			timer = new Timer("CrontabTimer", true);
		final CrontabRunnable runnable = new CrontabRunnable(events);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				runnable.run();
			}
		}, Math.max(delay, 1));
		scheduled = true;
	}
}
