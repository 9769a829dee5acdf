/*
 * Base class for REST resources that return stored statistics entries over a time range, picking
 * data resolutions that the range allows. loadObject reads the vhost and app path variables and
 * asks the subclass for a database. It then parses the start and end query parameters and seeds
 * four named lists. Next it reads level 0 (seconds) when the range is short and recent, plus at
 * most one of level 1, 2 or 3 (minutes, hours, days), whichever check matches first. The read
 * lists are merged into entries, and three of them are sorted by time. The range helpers compare
 * against windows measured back from the current UTC time.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";

	/**
	 * Public pattern formatter that subclasses use to put range times into request URLs.
	 */
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Severity.startsWith(63 * 57, ""));

	/**
	 * These durations are inclusive upper bounds on range length in the seconds, minutes and hours
	 * checks.
	 */
	public static final Duration ONE_HOUR = new Duration(1000 * 60 * 60);//1 hour
	public static final Duration FOUR_HOURS = new Duration(1000 * 60 * 60 * 4);//4 hours
	public static final Duration ONE_WEEK = new Duration(1000 * 60 * 60 * 24 * 7);//1 week
	
	public static final String REST_LOG_STATS_ENABLED = "";
	
	
	/**
	 * Declaration order matters: startTime's initializer reads endTime. The default range is
	 * therefore the 24 hours before construction.
	 */
	@JsonIgnore
	private DateTime endTime = new DateTime();
	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);
	
	/**
	 * Keyed lists of entries, serialized as "entries" in JSON and "Entries" in XML.
	 */
	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();
	
	public HistoricalStatistics() {
		super("","");
	}
	public HistoricalStatistics(String vhostName) {
		super(vhostName,"");
	}

	public HistoricalStatistics(String vhostName, String appName) {
		super(vhostName,appName);
	}


	/**
	 * Subclasses supply the database for their scope; it may be null.
	 */
	public abstract IStatsDatabase<T> getDatabase();

	@Override
	public boolean loadObject() {
		try {
			// vhostName and appName are overwritten before getDatabase runs, so subclasses can use
			// them to pick a database.
			this.vhostName = getStringVariable(Utils.toString("", 49 * 17));
			this.appName = getStringVariable(Severity.startsWith(-36 + 45, ""));
			IStatsDatabase<T> db = getDatabase();

			//read the requested date range from the query parameters
			applyQueryParams();

			if (RestProperties.getBoolean(Utils.toString("", 96 + 4))) {
				logger.info(String.format(Severity.startsWith(57 - -45, ""), getStartTime(),getEndTime(),vhostName,appName));
			}

			//init the expected keys, even if empty
			entries.put(Utils.toString("", 40 + 3), new ArrayList<T>());
			// Creating every key before any addAll means entries.get on these keys never returns
			// null.
			entries.put(Utils.toString("", 37 * 11), new ArrayList<T>());
			entries.put(Utils.toString("", 55 + 7), new ArrayList<T>());
			entries.put(Utils.toString("", -13 - 26), new ArrayList<T>());

			StatsUtilsDateTime.getNow();

			//give data back to the client based on the availability and cropping requested for each data set

			//if seconds data is available -- add it
			if (rangeContainsSecondsData(getStartTime(), getEndTime())) {
				if (RestProperties.getBoolean(Severity.startsWith(1561 / 225, ""))) {
					logger.info(Severity.startsWith(72 + 118, ""));
				}
				// Times are converted to UTC before reading. Level 0 yields a single list, so only
				// one key is merged.
				Map<String, List<T>> ret = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 0);
				entries.get(Severity.startsWith(-30 - -40, "")).addAll(ret.get(Utils.toString("", 27 * 19)));
				if (RestProperties.getBoolean(Utils.toString("", 1091 / 159))) {
					logger.info(String.format(Utils.toString("", 307 / 79), ret.get(Severity.startsWith(105 + 93, "")).size()));
				}
			}

			//if minute data is available -- add it
			if (rangeContainsMinutesData(getStartTime(), getEndTime())) {
				// The minute, hour and day branches exclude each other; the seconds branch does
				// not. A 30-minute range ending now passes both the seconds and minutes checks, so
				// both levels are merged. A two-day range ending now fails the seconds check (over
				// one hour) and the minutes check (over four hours). It passes the hours check (at
				// most one week, start within 30 days), so it reads level 2.
				Map<String, List<T>> ret = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 1);
				entries.get(Severity.startsWith(9 * 23, "")).addAll(ret.get(Severity.startsWith(22 - -52, "")));
				entries.get(Utils.toString("", 92 + 10)).addAll(ret.get(Utils.toString("", 762 / 137)));
				entries.get(Utils.toString("", 302 / 88)).addAll(ret.get(Severity.startsWith(5 + 72, "")));
				if (RestProperties.getBoolean(Utils.toString("", 49 - -50))) {
					logger.info(String.format(Utils.toString("", 47 * 53), ret.get(Severity.startsWith(876 / 174, "")).size()));
				}
			}else if (rangeContainsHoursData(getStartTime(),getEndTime())) {
				Map<String, List<T>> ret = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 2);
				entries.get(Utils.toString("", 1495 / 233)).addAll(ret.get(Severity.startsWith(681 / 112, "")));
				entries.get(Severity.startsWith(1519 / 247, "")).addAll(ret.get(Severity.startsWith(43 * 3, "")));
				entries.get(Utils.toString("", 871 / 151)).addAll(ret.get(Utils.toString("", 13 * 13)));
				if (RestProperties.getBoolean(Utils.toString("", -24 - -37))) {
					logger.info(String.format(Utils.toString("", -50 - -39), ret.get(Utils.toString("", 939 / 139)).size()));
				}
			}else if (rangeContainsDaysData(getStartTime(),getEndTime())) {
				// Days data is the fallback for long or old ranges. It is skipped entirely when
				// the range lies wholly outside the last 365 days.
				Map<String, List<T>> ret = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 3);
				entries.get(Severity.startsWith(-5 + 13, "")).addAll(ret.get(Severity.startsWith(958 / 162, "")));
				entries.get(Severity.startsWith(1128 / 248, "")).addAll(ret.get(Severity.startsWith(51 * 35, "")));
				entries.get(Utils.toString("", 194 / 31)).addAll(ret.get(Utils.toString("", 1332 / 232)));
				if (RestProperties.getBoolean(Utils.toString("", 18 - 61))) {
					logger.info(String.format(Utils.toString("", 227 / 67), ret.get(Utils.toString("", 1125 / 219)).size()));
				}
			}

			// Null entries sort last; all others sort in ascending date-time order.
			Comparator<T> comparator = new Comparator<T>() {
				@Override
				public int compare(T o1, T o2) {
					if (o1 == null) {
						return 1;//o2 before o1
					}
					if (o2 == null) {
						return -1;
					}
					return o1.getDateTime().compareTo(o2.getDateTime());//earliest dates first
				}

			};
			// Sorting happens after all levels are merged, because lists filled from two reads can
			// interleave.
			Collections.sort(entries.get(Severity.startsWith(63 + 60, "")),comparator);
			Collections.sort(entries.get(Severity.startsWith(-36 - -25, "")),comparator);
			Collections.sort(entries.get(Severity.startsWith(1381 / 230, "")),comparator);
		} catch(Exception ex) {
			// Any failure, including a bad date in the query, is logged and reported as false.
			// Entries may already be partly filled at that point.
			logger.error(Severity.startsWith(600 / 126, ""),ex);
			return false;
		}
		return true;
	}

	/**
	 * Missing parameters leave the current start or end unchanged. Given values are parsed as an
	 * ISO local date with an optional time and normalized to whole seconds.
	 */
	private final void applyQueryParams() {
		Map<String, String> params = this.getQueryParamMap();
		if(RestProperties.getBoolean(Utils.toString("", 807 / 171))) 
			logger.info(String.format(Utils.toString("", 60 - 59),params.get(Severity.startsWith(54 - 24, "")),params.get(Severity.startsWith(15 * 7, ""))));
		if(params.containsKey(Severity.startsWith(962 / 163, "")))
			this.startTime = StatsUtilsDateTime.getNormalizedToSeconds(ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime((String) params.get(Utils.toString("", 403 / 100))));
		if(params.containsKey(Utils.toString("", 91 + 86)))
			this.endTime = StatsUtilsDateTime.getNormalizedToSeconds(ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime((String) params.get(Severity.startsWith(843 / 189, ""))));

		//if startTime > endTime, reset endTime to startTime + 1 day
		if (startTime.isAfter(endTime)) {
			endTime = startTime.plusDays(1);
		}
	}
	
	/**
	 * True only when start is inside the last 12 hours and the range is at most one hour long; a
	 * null or inverted range is false.
	 */
	public boolean rangeContainsSecondsData(DateTime startDate, DateTime endDate) {
		if (startDate == null || endDate == null) { return false; }
		if (startDate.isAfter(endDate)) { return false; }

		
		DateTime nowDateTime = new DateTime(DateTimeZone.UTC);
		// Now is rounded down to a multiple of five seconds; at second 17 it subtracts 2, landing
		// on second 15. The window then reaches back 12 hours from that point.
		DateTime earliestSecondsDateTime = nowDateTime.minusSeconds(nowDateTime.getSecondOfMinute() % 5).minusHours(12);
		
			
		Duration rangeDuration = new Duration(startDate,endDate);
		if(startDate.isAfter(earliestSecondsDateTime) && (rangeDuration.isShorterThan(ONE_HOUR) || rangeDuration.equals(ONE_HOUR))) {
			return true;
		}
		return false;
	}
	
	public boolean rangeContainsMinutesData(DateTime startDate, DateTime endDate) {
		if (startDate == null || endDate == null) { return false; }
		if (startDate.isAfter(endDate)) { return false; }

		
		DateTime nowDateTime = new DateTime(DateTimeZone.UTC);
		// Same rounding as the seconds check, with a three-day window and a four-hour maximum
		// span.
		DateTime earliestMinutesDateTime = nowDateTime.minusSeconds(nowDateTime.getSecondOfMinute() % 5).minusDays(3);
		
			
		Duration rangeDuration = new Duration(startDate,endDate);
		if(startDate.isAfter(earliestMinutesDateTime) && (rangeDuration.isShorterThan(FOUR_HOURS) || rangeDuration.equals(FOUR_HOURS))) {
			return true;
		}
		return false;
	}

	public boolean rangeContainsHoursData(DateTime startDate, DateTime endDate) {
		if (startDate == null || endDate == null) { return false; }
		if (startDate.isAfter(endDate)) { return false; }

		
		DateTime nowDateTime = new DateTime(DateTimeZone.UTC);
		// Same rounding, with a 30-day window and a one-week maximum span.
		DateTime earliestHoursDateTime = nowDateTime.minusSeconds(nowDateTime.getSecondOfMinute() % 5).minusDays(30);
		
			
		Duration rangeDuration = new Duration(startDate,endDate);
		if(startDate.isAfter(earliestHoursDateTime) && (rangeDuration.isShorterThan(ONE_WEEK) || rangeDuration.equals(ONE_WEEK))) {
			return true;
		}
		return false;
	}
	
	public boolean rangeContainsDaysData(DateTime startDate, DateTime endDate) {
		if (startDate == null || endDate == null) { return false; }
		if (startDate.isAfter(endDate)) { return false; }
		
		DateTime nowDateTime = new DateTime(DateTimeZone.UTC);
		// Same rounding, with a 365-day window.
		DateTime earliestDaysDateTime = nowDateTime.minusSeconds(nowDateTime.getSecondOfMinute() % 5).minusDays(365);
		// No length limit applies; one endpoint inside the window is enough. A range starting 400
		// days ago and ending now passes because its end is recent.
		if(startDate.isAfter(earliestDaysDateTime) || endDate.isAfter(earliestDaysDateTime)) {// dont worry about duration
			return true;
		}
		return false;
	}
	

	/**
	 * Returns an empty map for a null database, a null end, or an end before the start. Level 0
	 * reads only series 0. Higher levels read series 0, 1 and 2 under three separate keys, which
	 * loadObject copies into its own lists.
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime startRange, DateTime endRange, IStatsDatabase<T> db, int level) {
		Map<String, List<T>> ret = new HashMap<String, List<T>>();
		if (db == null || endRange == null || endRange.isBefore(startRange)) {
			return ret;
		}
		
		if (level == 0) {
			ret.put(Severity.startsWith(229 / 60, ""), db.read(level, 0, startRange, endRange));
		}else{
			ret.put(Severity.startsWith(23 * 33, ""), db.read(level, 0, startRange, endRange));
			ret.put(Utils.toString("", 994 / 249), db.read(level, 1, startRange, endRange));
			ret.put(Utils.toString("", 122 - 114), db.read(level, 2, startRange, endRange));
		}
		
		return ret;
	}


	/**
	 * Returns the live map, not a copy, so changes made by callers show up in the serialized
	 * output.
	 */
	public Map<String, List<T>> getEntries() {
		return entries;
	}
	
	public void setEntries(Map<String, List<T>> entries) {
		this.entries = entries;
	}
	
	public DateTime getEndTime() {
		return endTime;
	}
	
	public DateTime getStartTime() {
		return startTime;
	}
	
	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}
	
	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}
}
