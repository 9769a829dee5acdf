package com.lanteza.wms.webapp.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.vhosts.applications.monitoring.CurrentApplicationStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The current figures of one application, as the monitoring page and its JSON feed show them:
 * uptime, bytes and rates in and out, and the connection counts per protocol.
 */
public class CurrentApplicationMetricsModel
{
	private String vhost;
	private String appName;
	private CurrentApplicationStatistics appStats = null;
	private List<String> genericMessages = new ArrayList<String>();

	public CurrentApplicationMetricsModel(String vhost, String appName)
	{
		this.vhost = vhost;
		this.appName = appName;
	}

	/**
	 * Reads the application's current statistics from the REST interface. A failed call throws
	 * the ResourceException of the REST client; a call that returns nothing leaves the figures
	 * empty.
	 */
	public void loadData(WMSClientSecurity clientSecurity)
	{
		// This replaces any earlier statistics; a null result makes every figure null again.
		appStats = CurrentApplicationStatistics.getObjectFromREST(vhost, appName, clientSecurity);
	}

	public void addGenericMessage(String message)
	{
		genericMessages.add(message);
	}

	public List<String> getGenericMessages()
	{
		return genericMessages;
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
	 * The statistics object itself, for the page; the JSON feed carries the figures below.
	 */
	@JsonIgnore
	public CurrentApplicationStatistics getAppStats()
	{
		return appStats;
	}

	public Long getUptime()
	{
		// Every figure is null until loadData has returned statistics, so the JSON feed shows null
		// rather than 0.
		return appStats == null ? null : appStats.getUptime();
	}

	public Long getBytesIn()
	{
		return appStats == null ? null : appStats.getBytesIn();
	}

	public Long getBytesOut()
	{
		return appStats == null ? null : appStats.getBytesOut();
	}

	public Long getBytesInRate()
	{
		return appStats == null ? null : Long.valueOf(appStats.getBytesInRate());
	}

	public Long getBytesOutRate()
	{
		return appStats == null ? null : Long.valueOf(appStats.getBytesOutRate());
	}

	public Long getTotalConnections()
	{
		return appStats == null ? null : appStats.getTotalConnections();
	}

	public Map<String, Long> getConnectionCount()
	{
		// The map is passed on as the statistics return it, keyed by protocol.
		return appStats == null ? null : appStats.getConnectionCount();
	}
}
