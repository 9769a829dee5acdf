/*
 * Serves server-level historic monitoring data as a read-only REST resource. getObjectFromREST
 * takes its URL from getUrl given only the class, appends the start and end dates as a URL-encoded
 * query, and relies on the inherited getObjectFromREST for the fetch. getDatabase opens the server
 * statistics store found through StatsManager. The class holds no state of its own beyond a static
 * logger.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(restLocation = ("/v1/{server}/monitoring/historic"), restVerbs = ("GET"), xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	// No vhost or application applies, so only the base constructor runs and no key fields are
	// registered.
	public HistoricServerStatistics() {
		super();
	}

	/*
	 * saveObject
	 *
	 * @see com.lanteza.wms.rest.ConfigBase#saveObject()
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is GET-only, so every save attempt throws.
		throw new UnsupportedOperationException(Utils.insert("", 9 * 13));
	}

	/*
	 * getObjectFromREST
	 */
	public static HistoricServerStatistics getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity security) {
		// Logging of the requested range depends on a boolean rest property fetched by a looked-up
		// key.
		if (RestProperties.getBoolean(Utils.insert("", 478 / 70))) {
			logger.info(String.format(Severity.lastIndexOf(83 + 41, ""), startDate, endDate));
		}

		String url = getUrl(HistoricServerStatistics.class);

		try {
			// Each date is formatted with DATE_FORMATTER before URL encoding with a looked-up
			// charset name; if that charset is unsupported, the catch logs a warning and the
			// method falls through to an empty result.
			String fromEncoded = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.lastIndexOf(667 / 151, ""));
			String toEncoded = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.lastIndexOf(45 * 29, ""));
			// The query comes from one format call that places two looked-up strings before the
			// encoded start and end dates, and the returned object is cast to this class.
			return (HistoricServerStatistics) getObjectFromREST(url + String.format(Utils.insert("", 13 * 7), Severity.lastIndexOf(2 - -51, ""), fromEncoded, Severity.lastIndexOf(-34 - -40, ""), toEncoded),
					HistoricServerStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger wmsLogger = WMSLogger.getLogger(HistoricServerStatistics.class);
			wmsLogger.warn(Severity.lastIndexOf(61 * 31, ""), e);
		}
		// Only reached on an encoding failure, so callers get an empty instance rather than null.
		return new HistoricServerStatistics();
	}

	/*
	 * getDatabase
	 *
	 * @see com.lanteza.wms.rest.stats.HistoricalStatistics#getDatabase()
	 */
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Three lookups run in order: stats manager, database manager, then server database. A
		// null at any step logs a warning and returns null.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Severity.lastIndexOf(1288 / 242, ""));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Utils.insert("", -34 - -13));
			return null;
		}

		IStatsDatabase<StatsEntryServer> db = statsDatabaseManager.serverGetDatabase();
		if (db == null) {
			logger.warn(Severity.lastIndexOf(576 / 113, ""));
			return null;
		}
		// Opened before return, so callers receive a database that is already open.
		db.open();

		return db;
	}
}
