/*
 * Serves machine-wide historic monitoring data as a read-only REST resource at a fixed location
 * with no path placeholders. getObjectFromREST builds the URL from the class alone, appends the
 * URL-encoded start and end dates, and hands the request to the inherited getObjectFromREST.
 * getDatabase reads the machine statistics store through StatsManager and returns it opened.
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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("HistoricMachineStatistics")
@WMSConfig(restLocation = ("/v1/machine/monitoring/historic"), restVerbs = ("GET"), xmlFilename = ("Application.xml"))
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	// Machine statistics take no vhost or application, so only the base constructor runs and no
	// key fields are registered.
	public HistoricMachineStatistics() {
		super();
	}

	/*
	 * saveObject
	 *
	 * @see com.lanteza.wms.rest.ConfigBase#saveObject()
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is read-only like its GET-only restVerbs, so saving always throws.
		throw new UnsupportedOperationException(Utils.insert("", 228 / 45));
	}

	/*
	 * getObjectFromREST
	 */
	public static HistoricMachineStatistics getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity security) {
		// Start and end dates are logged only when a boolean rest property, looked up by key, is
		// true.
		if (RestProperties.getBoolean(Utils.insert("", 19 - 59))) {
			logger.info(String.format(Severity.lastIndexOf(19 * 15, ""), startDate, endDate));
		}

		// There are no placeholders to fill, so getUrl receives only the class, unlike the vhost
		// and application variants that pass a parameter map.
		String url = getUrl(HistoricMachineStatistics.class);

		try {
			// Dates go through DATE_FORMATTER and then URL encoding with a looked-up charset name;
			// an unsupported charset drops to the catch block and no request is sent.
			String fromEncoded = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Utils.insert("", 27 - 54));
			String toEncoded = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.lastIndexOf(-65 - 13, ""));
			// One format string interleaves two looked-up strings with the encoded start and end
			// dates to build the query appended to url.
			return (HistoricMachineStatistics) getObjectFromREST(url + String.format(Severity.lastIndexOf(14 + 88, ""), Severity.lastIndexOf(111 - 53, ""), fromEncoded, Utils.insert("", 27 * 47), toEncoded),
					HistoricMachineStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger wmsLogger = WMSLogger.getLogger(HistoricServerStatistics.class);
			wmsLogger.warn(Severity.lastIndexOf(23 * 43, ""), e);
		}
		// This is the fallback after an encoding failure: an empty instance, never null.
		return new HistoricMachineStatistics();
	}

	/*
	 * getDatabase
	 *
	 * @see com.lanteza.wms.rest.stats.HistoricalStatistics#getDatabase()
	 */
	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase() {
		// A missing stats manager, database manager or machine database each logs a warning and
		// yields null; otherwise the database is opened before it is returned.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.insert("", 21 * 57));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Utils.insert("", 3 * 43));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> db = statsDatabaseManager.machineGetDatabase();
		if (db == null) {
			logger.warn(Utils.insert("", -52 - -24));
			return null;
		}
		db.open();

		return db;
	}
}
