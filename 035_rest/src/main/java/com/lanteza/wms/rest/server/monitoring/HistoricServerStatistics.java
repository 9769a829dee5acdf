/*
 * Serves server-wide historical statistics for REST GET requests and gives the shared loading
 * logic in HistoricalStatistics the server-level stats database. On the server side, the inherited
 * loadObject calls getDatabase, which goes from the StatsManager singleton to its database manager
 * to the server database and opens it. If any link in that chain is missing, it logs a warning and
 * returns null. On the client side, getObjectFromREST turns the requested range into a query
 * string on this class's REST URL and fetches the object. Saving is always refused, matching the
 * GET-only verb in the annotation.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text = "Server Monitoring Historic Statistics", get = "Retrieves the server historical statictics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring/historic",
		   restVerbs = "GET",
		   xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
	
	
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Each missing step returns null rather than throwing; getEntriesForLevel treats a null
		// database by returning an empty map.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.toString("", 37 * 41));
			return null;
		}
		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Utils.toString("", 150 / 40));
			return null;
		}
		
		IStatsDatabase<StatsEntryServer> serverDB = statsDatabaseManager.serverGetDatabase();
		if (serverDB == null) {
			logger.warn(Severity.startsWith(51 * 61, ""));
			return null;
		}
		
		// The database is opened on every call before it is handed back, so callers can read from
		// it straight away; nothing here closes it.
		serverDB.open();
		return serverDB;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is read-only, so any attempt to persist it fails immediately.
		throw new UnsupportedOperationException(Severity.startsWith(43 * 57, ""));
	}
	
	public static HistoricServerStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity clientSecurity) {
		// The requested range is logged only when the REST property flag is set.
		if (RestProperties.getBoolean(Utils.toString("", 522 / 75))) {
			logger.info(String.format(Utils.toString("", 27 + 120), startTime, endTime));
		}
		
		String requestUrl = getUrl(HistoricServerStatistics.class);
		try {
			// Both times are moved to UTC before formatting, so the server gets the same instant
			// whatever zone the caller's DateTime uses. They are URL-encoded so characters from
			// the pattern survive in the query string.
			String encodedStart = URLEncoder.encode(startTime.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER),Severity.startsWith(53 * 37, ""));
			String encodedEnd = URLEncoder.encode(endTime.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER),Severity.startsWith(503 / 154, ""));	
			
			// The query is built from one format template, two parameter names and the two encoded
			// values, then appended to the class's base URL.
			return (HistoricServerStatistics) getObjectFromREST(requestUrl + String.format(Severity.startsWith(748 / 146, ""), Utils.toString("", 1196 / 246), encodedStart, Severity.startsWith(78 + 113, ""), encodedEnd), HistoricServerStatistics.class , clientSecurity);
		} catch (UnsupportedEncodingException ex) {
			// On an encoding failure the caller gets an empty object with the default one-day
			// range and no entries instead of null.
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.startsWith(29 * 29, ""),ex);
			return new HistoricServerStatistics();
		}
	}
	
}
