package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Time helpers of the statistics: times are UTC and normalized down to the start of their second,
 * minute, hour or day.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		// Converts to UTC first, so the minute, hour and day cuts below fall on UTC boundaries,
		// not local ones.
		return dateTime.withZone(DateTimeZone.UTC).withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return getNormalizedToSeconds(dateTime).withSecondOfMinute(0);
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return getNormalizedToMinutes(dateTime).withMinuteOfHour(0);
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		return getNormalizedToHours(dateTime).withHourOfDay(0);
	}

	/**
	 * Whole hours between the local time zone and UTC now (positive east of UTC).
	 */
	public static int getHoursOffsetFromUTC()
	{
		// Integer division drops a partial hour: an offset of +5:30 gives 5, and -3:30 gives -3.
		return DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	/**
	 * Negative, zero or positive as the first time is before, equal to or after the second.
	 */
	public static int compare(DateTime first, DateTime second)
	{
		// Compares instants, so equal times in different zones give 0.
		long a = first.getMillis();
		long b = second.getMillis();
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}
