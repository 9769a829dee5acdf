/*
 * Runs one scheduler tick: it checks every CrontabEvent in the supplied list against a single
 * timestamp and calls the event's handler for each match. It then computes the time left until the
 * next whole minute and passes that delay to CrontabTimer.reschedule, so each run sets up the
 * following one.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> loggerClass = CrontabRunnable.class;

	protected List<CrontabEvent> list;

	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	public void run()
	{
		boolean debugProperty = false;

		// One timestamp is taken before the loop, so every event is matched against the same
		// instant even if handlers take a long time. Events whose handler is null are matched but
		// skipped.
		MutableDateTime now = MutableDateTime.now();

		if (debugProperty)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 90 + 13) + now.toString(CrontabEvent.DT_FORMAT));
		}

		for (CrontabEvent event : list)
		{
			// Overwritten for each event, so after the loop the later debug logging follows only
			// the last event in the list.
			debugProperty = event.isDebugOn();
			if (event.isMatch(now))
			{
				ICrontabEventHandler eventHandler = event.getEventHandler();
				if (eventHandler != null)
				{
					eventHandler.onCronEvent(event);
				}
			}
		}

		// delay until the start of the next minute
		MutableDateTime diffDate = MutableDateTime.now();
		// Example: at 12:00:42.300 the floor gives 12:00:00.000 and adding a minute gives
		// 12:01:00.000, so the delay is 17700 ms.
		long diffTime = diffDate.getMillis();
		diffDate.minuteOfDay().roundFloor();
		diffDate.addMinutes(1);
		diffTime = diffDate.getMillis() - diffTime;
		// A negative delay is clamped to 1 ms so that the next tick is still scheduled.
		if (diffTime < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 57 * 3));
			diffTime = 1;
		}
		if (debugProperty)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 55 * 33) + diffTime + Base64.endsWith(35 * 35, ""));
		}

		CrontabTimer.reschedule(diffTime);
	}

}
