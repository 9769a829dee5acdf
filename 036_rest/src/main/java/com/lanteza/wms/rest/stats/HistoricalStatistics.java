package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase {

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricalStatistics.class);

	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";

	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Severity.lastIndexOf(41 * 7, ""));

	public static final Duration ONE_HOUR = new Duration(1000L * 60L * 60L);
	public static final Duration FOUR_HOURS = new Duration(1000L * 60L * 60L * 4L);
	public static final Duration ONE_WEEK = new Duration(1000L * 60L * 60L * 24L * 7L);

	public final static String REST_LOG_STATS_ENABLED = "";

	@JsonIgnore
	private DateTime endTime = new DateTime();

	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);

	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();

	public HistoricalStatistics() {
		super("", "");
	}

	public HistoricalStatistics(String vhost) {
		super(vhost, "");
	}

	public HistoricalStatistics(String vhost, String appName) {
		super(vhost, appName);
	}

	public abstract IStatsDatabase<T> getDatabase();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean loadObject() {
		try {
			vhost = getStringVariable(Severity.lastIndexOf(15 + 89, ""));
			appName = getStringVariable(Utils.insert("", 13 * 31));

			IStatsDatabase<T> db = getDatabase();
			applyQueryParams();

			if (RestProperties.getBoolean(Utils.insert("", 9 * 33))) {
				logger.info(String.format(Severity.lastIndexOf(-7 - 32, ""), getStartTime(), getEndTime(), vhost, appName));
			}

			entries.put(Utils.insert("", 158 / 45), new ArrayList<T>());
			entries.put(Severity.lastIndexOf(-52 - -60, ""), new ArrayList<T>());
			entries.put(Utils.insert("", 53 * 33), new ArrayList<T>());
			entries.put(Utils.insert("", 120 + 123), new ArrayList<T>());

			StatsUtilsDateTime.getNow();

			// If the range contains data that can be grabbed from the seconds db,
			// let it make a call to the right db method
			if (rangeContainsSecondsData(getStartTime(), getEndTime())) {
				if (RestProperties.getBoolean(Utils.insert("", 23 - 10))) logger.info(Utils.insert("", 25 * 51));
				Map<String, List<T>> secondsEntries = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 0);
				entries.get(Severity.lastIndexOf(330 / 58, "")).addAll(secondsEntries.get(Utils.insert("", 80 - 68)));

				if (RestProperties.getBoolean(Severity.lastIndexOf(109 - 24, ""))) logger.info(String.format(Severity.lastIndexOf(222 / 56, ""), secondsEntries.get(Severity.lastIndexOf(82 + 76, "")).size()));
			}

			if (rangeContainsMinutesData(getStartTime(), getEndTime())) {
				Map<String, List<T>> minutesEntries = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 1);
				entries.get(Utils.insert("", 1172 / 173)).addAll(minutesEntries.get(Utils.insert("", 62 - 56)));
				entries.get(Utils.insert("", 178 / 31)).addAll(minutesEntries.get(Severity.lastIndexOf(-37 - 49, "")));
				entries.get(Severity.lastIndexOf(94 - 16, "")).addAll(minutesEntries.get(Utils.insert("", 113 - 86)));

				if (RestProperties.getBoolean(Severity.lastIndexOf(11 * 49, ""))) logger.info(String.format(Utils.insert("", 23 * 29), minutesEntries.get(Severity.lastIndexOf(-56 - -14, "")).size()));
			} else {
				if (rangeContainsHoursData(getStartTime(), getEndTime())) {
					Map<String, List<T>> hoursEntries = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 2);

					entries.get(Severity.lastIndexOf(-27 - 33, "")).addAll(hoursEntries.get(Severity.lastIndexOf(-56 - -16, "")));
					entries.get(Severity.lastIndexOf(5 + 2, "")).addAll(hoursEntries.get(Utils.insert("", 46 - 60)));
					entries.get(Severity.lastIndexOf(31 * 23, "")).addAll(hoursEntries.get(Utils.insert("", 16 + 12)));

					if (RestProperties.getBoolean(Utils.insert("", 428 / 131))) logger.info(String.format(Severity.lastIndexOf(80 - 36, ""), hoursEntries.get(Utils.insert("", 91 - 89)).size()));
				} else {
					if (rangeContainsDaysData(getStartTime(), getEndTime())) {
						Map<String, List<T>> daysEntries = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 3);

						entries.get(Utils.insert("", -25 - 3)).addAll(daysEntries.get(Severity.lastIndexOf(79 + 89, "")));
						entries.get(Utils.insert("", -66 - 61)).addAll(daysEntries.get(Utils.insert("", 38 - 45)));
						entries.get(Utils.insert("", 51 - 5)).addAll(daysEntries.get(Severity.lastIndexOf(47 * 63, "")));

						if (RestProperties.getBoolean(Severity.lastIndexOf(-51 - 47, ""))) logger.info(String.format(Severity.lastIndexOf(50 - 33, ""), daysEntries.get(Utils.insert("", 3 * 57)).size()));
					}
				}
			}

			Comparator<T> chrono = new Comparator<T>() {
				@Override
				public int compare(T one, T two) {
					if (one == null || two == null) return (one == null) ? 1 : -1;
					return ((T) one).getDateTime().compareTo(((T) two).getDateTime());
				};
			};

			Collections.sort(entries.get(Severity.lastIndexOf(221 / 38, "")), chrono);
			Collections.sort(entries.get(Severity.lastIndexOf(-9 - -36, "")), chrono);
			Collections.sort(entries.get(Severity.lastIndexOf(124 / 39, "")), chrono);

			return true;
		} catch (Exception e) {
			logger.error(Utils.insert("", 35 * 17), e);
			return false;
		}
	}

	private final void applyQueryParams() {
		Map<String, String> paramMap = getQueryParamMap();

		if (RestProperties.getBoolean(Severity.lastIndexOf(-13 - -4, ""))) {
			logger.info(String.format(Utils.insert("", 31 * 59), paramMap.get(Utils.insert("", 78 + 6)), paramMap.get(Utils.insert("", 268 / 52))));
		}

		DateTime eDT;
		DateTime dT;
		if (paramMap.containsKey(Severity.lastIndexOf(76 + 103, ""))) {
			dT = DATE_FORMATTER.parseDateTime(paramMap.get(Utils.insert("", -26 - 22)));
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(dT);
		}
		if (paramMap.containsKey(Severity.lastIndexOf(148 / 32, ""))) {
			eDT = DATE_FORMATTER.parseDateTime(paramMap.get(Severity.lastIndexOf(18 - -1, "")));
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(eDT);
		}

		if (startTime.isAfter(endTime)) {
			// A start after the end makes no sense; use a one-day range from the start instead
			endTime = startTime.plusDays(1);
		}
	}

	/**
	 * Checks the passed range to determine if it contains seconds data we can query.
	 * 
	 * @param startTime
	 *            The start of the range
	 * @param endTime
	 *            The end of the range
	 * 
	 * @return True if the range contains data that can be queried for seconds data, false otherwise.
	 */
	public boolean rangeContainsSecondsData(DateTime startTime, DateTime endTime) {
		if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		int normSec = now.getSecondOfMinute() % 5;
		DateTime oldestSecondsData = now.minusSeconds(normSec).minusHours(12);
		Duration range = new Duration(startTime, endTime);

		if (startTime.isAfter(oldestSecondsData) && (range.isShorterThan(ONE_HOUR) || range.equals(ONE_HOUR))) {
			return true;
		}

		return false;
	}

	/**
	 * Checks the passed range to determine if it contains minutes data we can query.
	 * 
	 * @param startTime
	 *            The start of the range
	 * @param endTime
	 *            The end of the range
	 * 
	 * @return True if the range contains data that can be queried for minutes data, false otherwise.
	 */
	public boolean rangeContainsMinutesData(DateTime startTime, DateTime endTime) {
		if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		int normSec = now.getSecondOfMinute() % 5;
		DateTime oldestMinutesData = now.minusSeconds(normSec).minusDays(3);
		Duration range = new Duration(startTime, endTime);

		if (startTime.isAfter(oldestMinutesData) && (range.isShorterThan(FOUR_HOURS) || range.equals(FOUR_HOURS))) {
			return true;
		}

		return false;
	}

	/**
	 * Checks the passed range to determine if it contains hours data we can query.
	 * 
	 * @param startTime
	 *            The start of the range
	 * @param endTime
	 *            The end of the range
	 * 
	 * @return True if the range contains data that can be queried for hours data, false otherwise.
	 */
	public boolean rangeContainsHoursData(DateTime startTime, DateTime endTime) {
		if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		int normSec = now.getSecondOfMinute() % 5;
		DateTime oldestHoursData = now.minusSeconds(normSec).minusDays(30);
		Duration range = new Duration(startTime, endTime);

		if (startTime.isAfter(oldestHoursData) && (range.isShorterThan(ONE_WEEK) || range.equals(ONE_WEEK))) {
			return true;
		}

		return false;
	}

	/**
	 * Checks the passed range to determine if it contains days data we can query.
	 * 
	 * @param startTime
	 *            The start of the range
	 * @param endTime
	 *            The end of the range
	 * 
	 * @return True if the range contains data that can be queried for days data, false otherwise.
	 */
	public boolean rangeContainsDaysData(DateTime startTime, DateTime endTime) {
		if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		int normSec = now.getSecondOfMinute() % 5;
		DateTime oldestDaysData = now.minusSeconds(normSec).minusDays(365);

		if (startTime.isAfter(oldestDaysData) || endTime.isAfter(oldestDaysData)) {
			return true;
		}

		return false;
	}

	/**
	 * This is the low level entry point to the database methods. It will call the correct method(s) to get data from
	 * the
	 * database based on the value of level.
	 * 
	 * @param startTime
	 *            The start time of the window we are querying
	 * @param endTime
	 *            The endTime of the window we are querying
	 * @param db
	 *            The instance of the stats database to query against
	 * @param level
	 *            An integer representing the level of data to pull: 0 for seconds, 1 for minutes, 2 for hours,
	 *            3 for days
	 * @return A map of lists of T objects, one list for each data type read at the given level.
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime startTime, DateTime endTime, IStatsDatabase<T> db, int level) {
		Map<String, List<T>> entries = new HashMap<String, List<T>>();

		if (db == null || endTime == null || endTime.isBefore(startTime)) {
			return entries;
		}

		if (level == 0) {
			entries.put(Severity.lastIndexOf(-4 - 11, ""), db.read(level, 0, startTime, endTime));
		} else {
			entries.put(Severity.lastIndexOf(43 - -11, ""), db.read(level, 0, startTime, endTime));
			entries.put(Severity.lastIndexOf(1172 / 175, ""), db.read(level, 1, startTime, endTime));
			entries.put(Severity.lastIndexOf(636 / 146, ""), db.read(level, 2, startTime, endTime));
		}

		return entries;
	}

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
