package com.lanteza.wms.webapp.application;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.vhosts.applications.monitoring.HistoricApplicationStatistics;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The recorded figures of one application over a period, for the monitoring page's charts. The
 * period is set before loadData; the entries come back grouped by the server per resolution.
 */
public class HistoricApplicationMetricsModel
{
	private String vhost;
	private String appName;
	private DateTime periodStart = null;
	private DateTime periodEnd = null;
	private Map<String, List<StatsEntryApplication>> entries = null;

	public HistoricApplicationMetricsModel(String vhost, String appName)
	{
		this.vhost = vhost;
		this.appName = appName;
	}

	/**
	 * Reads the entries of the period from the REST interface. With no start the period ends now
	 * and starts one hour earlier.
	 */
	public void loadData(WMSClientSecurity clientSecurity)
	{
		// Without a set end the period ends at the moment of the call, so each load with no period
		// moves the window forward.
		DateTime end = periodEnd != null ? periodEnd : new DateTime();
		// The default start is taken from the end actually used, so setting only an end still
		// gives one hour: an end of 14:00 gives 13:00 to 14:00.
		DateTime start = periodStart != null ? periodStart : end.minusHours(1);

		HistoricApplicationStatistics stats = HistoricApplicationStatistics.getObjectFromREST(vhost, appName, start, end, clientSecurity);
		// A null answer also clears the entries of any earlier load; getEntries then returns null,
		// not an empty map.
		entries = stats == null ? null : stats.getEntries();
	}

	public String getVhost()
	{
		return vhost;
	}

	public String getAppName()
	{
		return appName;
	}

	/**
	 * The start reaches the page as the DateTime's toString text, an ISO 8601 string, or null when
	 * unset.
	 */
	@JsonSerialize(using = ToStringSerializer.class)
	public DateTime getPeriodStart()
	{
		return periodStart;
	}

	public void setPeriodStart(DateTime periodStart)
	{
		this.periodStart = periodStart;
	}

	@JsonSerialize(using = ToStringSerializer.class)
	public DateTime getPeriodEnd()
	{
		return periodEnd;
	}

	public void setPeriodEnd(DateTime periodEnd)
	{
		this.periodEnd = periodEnd;
	}

	public Map<String, List<StatsEntryApplication>> getEntries()
	{
		return entries;
	}
}
