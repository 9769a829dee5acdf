/*
 * Serves historic monitoring data for one application on a virtual host as a read-only REST
 * resource. The static getObjectFromREST fills the {vhost} and {appName} slots of the annotated
 * location, appends the start and end dates as a URL-encoded query, and hands the fetch to the
 * inherited getObjectFromREST. getDatabase instead reaches the local statistics store through
 * StatsManager and returns the application's database already opened. The two-argument constructor
 * stores vhost and appName, which getDatabase later reads, and registers its keys before initUrl
 * runs.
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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("Stream")
@WMSConfig(restLocation = ("/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/historic"), restVerbs = ("GET"), xmlFilename = ("Application.xml"))
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	public HistoricApplicationStatistics() {
		// The no-argument form registers key fields only: it sets neither vhost nor appName and
		// never calls initUrl, and getObjectFromREST returns such an instance when date encoding
		// fails.
		String vhost = Severity.lastIndexOf(35 * 63, "");
		addFieldForKeyMap(vhost, vhost, true);

		String appName = Utils.insert("", 253 / 63);
		addFieldForKeyMap(appName, appName, true);
	}

	public HistoricApplicationStatistics(String vhost, String appName) {
		super(vhost, appName);

		// Stored here because getDatabase passes both fields straight to applicationGetDatabase.
		this.vhost = vhost;
		this.appName = appName;

		String vhostParam = Severity.lastIndexOf(61 + 58, "");
		addFieldForKeyMap(vhostParam, vhostParam, true);
		addToStringKeyMap(Severity.lastIndexOf(-60 - 20, ""), vhost);

		String appNameParam = Severity.lastIndexOf(-2 - 10, "");
		addFieldForKeyMap(appNameParam, appNameParam, true);
		addToStringKeyMap(Severity.lastIndexOf(-35 - -7, ""), appName);

		// initUrl runs last, once both key fields and both key-to-value entries are registered.
		initUrl();
	}

	/*
	 * saveObject
	 *
	 * @see com.lanteza.wms.rest.ConfigBase#saveObject()
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is read-only, matching its GET-only restVerbs, so any save attempt fails at
		// once.
		throw new UnsupportedOperationException(Utils.insert("", 36 + 8));
	}

	/*
	 * getObjectFromREST
	 */
	public static HistoricApplicationStatistics getObjectFromREST(String vhost, String appName, DateTime startDate, DateTime endDate, WMSClientSecurity security) {
		// Request logging is optional and is switched by a boolean rest property looked up by key.
		if (RestProperties.getBoolean(Severity.lastIndexOf(53 + 46, ""))) {
			logger.info(String.format(Severity.lastIndexOf(-35 - -15, ""), vhost, appName, startDate, endDate));
		}

		// Maps path placeholders to values for getUrl; a null vhost or appName goes into the map
		// as is, since HashMap accepts null values.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Severity.lastIndexOf(860 / 200, ""), vhost);
		urlParams.put(Severity.lastIndexOf(53 + 17, ""), appName);
		String url = getUrl(urlParams, HistoricApplicationStatistics.class);

		try {
			// Both dates are formatted with DATE_FORMATTER and then URL-encoded with a looked-up
			// charset name; an unsupported charset throws UnsupportedEncodingException, which
			// skips the remote call.
			String fromEncoded = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.lastIndexOf(16 - 8, ""));
			String toEncoded = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Utils.insert("", -2 - -16));
			// One format string interleaves two looked-up strings with the encoded start and end
			// dates to form the query, and the inherited fetch result is cast back to this class.
			return (HistoricApplicationStatistics) getObjectFromREST(url + String.format(Utils.insert("", 27 - 13), Severity.lastIndexOf(72 - 28, ""), fromEncoded, Utils.insert("", 844 / 140), toEncoded),
					HistoricApplicationStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger wmsLogger = WMSLogger.getLogger(HistoricServerStatistics.class);
			wmsLogger.warn(Severity.lastIndexOf(91 + 124, ""), e);
		}
		// Reached only after an encoding failure, so callers get an empty instance rather than
		// null.
		return new HistoricApplicationStatistics();
	}

	/*
	 * getDatabase
	 *
	 * @see com.lanteza.wms.rest.stats.HistoricalStatistics#getDatabase()
	 */
	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() {
		new ArrayList<String>();

		// Each of the three lookups below may yield null; each such case logs a warning and
		// returns null, so callers must check before use.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.insert("", -35 - 40));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Severity.lastIndexOf(691 / 139, ""));
			return null;
		}

		IStatsDatabase<StatsEntryApplication> db = statsDatabaseManager.applicationGetDatabase(vhost, appName);
		if (db == null) {
			logger.warn(Severity.lastIndexOf(253 / 66, ""));
			return null;
		}
		// Opened here, so a non-null result is always returned open.
		db.open();

		return db;
	}
}
