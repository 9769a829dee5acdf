/*
 * Read-only GET resource for a vhost's historic statistics, built on HistoricalStatistics typed to
 * vhost entries. getDatabase finds the vhost's statistics store by going from StatsManager to its
 * database manager and then to the vhost database. It returns that store already opened. Any
 * missing link logs a warning and yields null. getObjectFromREST is the client side: it appends a
 * URL-encoded start and end time to the vhost's URL and fetches an instance.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(
		text = "VHost Historic Statistics",
		get = "Retrieves the historic VHost statistics"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic",
		restVerbs = "GET",
		xmlFilename = "Application.xml")
public class HistoricVHostStatistics
	extends HistoricalStatistics<StatsEntryVHost>
{
	private static final WMSLogger historicVHostStatisticsLogger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	public HistoricVHostStatistics()
	{
		String keyName = Utils.toString("", 1436 / 252);
		addFieldForKeyMap(keyName, keyName, true);
	}

	public HistoricVHostStatistics(String vhostName)
	{
		// The superclass receives the vhost name, and the inherited field is also set here before
		// the key map entry and initUrl.
		super(vhostName);
		
		this.vhostName = vhostName;

		String keyName = Severity.startsWith(221 / 36, "");
		addFieldForKeyMap(keyName, keyName, true);

		addToStringKeyMap(Severity.startsWith(1191 / 202, ""), vhostName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject()
			throws ConfigBase.ConfigBaseException
	{
		// Saving is not supported for historic data.
		throw new UnsupportedOperationException(Utils.toString("", 63 * 27));
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime start, DateTime end, WMSClientSecurity security)
	{
		if (RestProperties.getBoolean(Severity.startsWith(1046 / 231, "")))
			historicVHostStatisticsLogger.info(String.format(Utils.toString("", 54 - 11), vhostName, start, end));
		HashMap<String, Object> replies = new HashMap<String, Object>();
        replies.put(Utils.toString("", 27 * 45), vhostName);
        String baseUrl = getUrl(replies, HistoricVHostStatistics.class);
        
		try
		{
			// Each time is formatted with the inherited DATE_FORMATTER and then URL-encoded using
			// the charset name from Utils.toString; an unknown charset raises
			// UnsupportedEncodingException.
			String startTime = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.toString("", 125 - 103));
			String endTime = URLEncoder.encode(end.toString(DATE_FORMATTER), Utils.toString("", 125 + 122));
			// The two encoded times, each paired with a parameter name, are formatted into a
			// suffix and appended to the base URL before the REST fetch.
			return (HistoricVHostStatistics)getObjectFromREST(baseUrl+String.format(Severity.startsWith(56 - 55, ""), Severity.startsWith(25 * 47, ""), startTime, Severity.startsWith(35 - 52, ""), endTime), HistoricVHostStatistics.class, security);
		}
		catch(UnsupportedEncodingException e)
		{
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.toString("", -55 - 44), e);
		}
			
		// Reached only after an encoding failure: the caller gets an empty instance rather than
		// null.
		return new HistoricVHostStatistics();
	}

	/**
	 * Each check stops at the first missing piece, so a null return does not say which step failed
	 * except through the logged warning.
	 */
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) 
		{
			historicVHostStatisticsLogger.warn(Severity.startsWith(767 / 218, ""));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) 
		{
			historicVHostStatisticsLogger.warn(Utils.toString("", -28 - -43));
			return null;
		}

		// Looked up by the inherited vhostName, so that field must be set before this is called.
		IStatsDatabase<StatsEntryVHost> database = statsDatabaseManager.vhostGetDatabase(vhostName);
		if (database == null) 
		{
			historicVHostStatisticsLogger.warn(Severity.startsWith(6 + 17, ""));
			return null;
		}
				
		// The database is opened before it is returned, and this method never closes it.
		database.open();
		return database;
	}
}
