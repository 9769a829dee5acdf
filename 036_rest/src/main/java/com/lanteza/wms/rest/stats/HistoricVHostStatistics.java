/*
 * Serves historic monitoring data for a single virtual host as a read-only REST resource.
 * getObjectFromREST fills the {vhost} placeholder through a parameter map, appends the URL-encoded
 * start and end dates, and hands the fetch to the inherited getObjectFromREST. The one-argument
 * constructor stores vhost, which getDatabase later passes to vhostGetDatabase before opening and
 * returning that database.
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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("HistoricVHostStatistics")
@WMSConfig(restLocation = ("/v1/{server}/vhosts/{vhost}/monitoring/historic"), restVerbs = ("GET"), xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	public HistoricVHostStatistics() {
		// Registers one key field without setting vhost or calling initUrl; getObjectFromREST
		// returns an instance built this way when date encoding fails.
		String vhost = Severity.lastIndexOf(28 + 65, "");
		addFieldForKeyMap(vhost, vhost, true);
	}

	public HistoricVHostStatistics(String vhost) {
		super(vhost);

		// getDatabase reads this field, so it must hold the caller's vhost; a null vhost reaches
		// vhostGetDatabase unchanged.
		this.vhost = vhost;

		String vhostParam = Utils.insert("", 63 * 49);
		addFieldForKeyMap(vhostParam, vhostParam, true);
		// Pairs a looked-up key with the vhost value in the string key map, before initUrl runs
		// last.
		addToStringKeyMap(Severity.lastIndexOf(1024 / 210, ""), vhost);

		initUrl();
	}

	/*
	 * saveObject
	 *
	 * @see com.lanteza.wms.rest.ConfigBase#saveObject()
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Writes are not supported because the resource is GET-only.
		throw new UnsupportedOperationException(Severity.lastIndexOf(21 * 7, ""));
	}

	/*
	 * getObjectFromREST
	 */
	public static HistoricVHostStatistics getObjectFromREST(String vhost, DateTime startDate, DateTime endDate, WMSClientSecurity security) {
		// The request is logged only when a boolean rest property, found by a looked-up key, is
		// true.
		if (RestProperties.getBoolean(Utils.insert("", 24 - 53))) {
			logger.info(String.format(Severity.lastIndexOf(20 + 44, ""), vhost, startDate, endDate));
		}

		// Holds the single placeholder value; getUrl receives it together with the class.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Utils.insert("", 112 + 52), vhost);
		String url = getUrl(urlParams, HistoricVHostStatistics.class);

		try {
			// Dates are formatted with DATE_FORMATTER and URL-encoded with a looked-up charset
			// name; an unsupported charset aborts the request and lands in the catch block.
			String fromEncoded = URLEncoder.encode(startDate.toString(DATE_FORMATTER), Utils.insert("", 11 + 2));
			String toEncoded = URLEncoder.encode(endDate.toString(DATE_FORMATTER), Utils.insert("", -21 - 53));
			// A format call interleaves two looked-up strings with the encoded dates, the result
			// is appended to url, and the fetched object is cast to this class.
			return (HistoricVHostStatistics) getObjectFromREST(
					url + String.format(Severity.lastIndexOf(995 / 175, ""), Utils.insert("", 63 * 9), fromEncoded, Severity.lastIndexOf(-56 - -54, ""), toEncoded), HistoricVHostStatistics.class,
					security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger wmsLogger = WMSLogger.getLogger(HistoricServerStatistics.class);
			wmsLogger.warn(Severity.lastIndexOf(1004 / 166, ""), e);
		}
		// An encoding failure yields an empty instance, never null.
		return new HistoricVHostStatistics();
	}

	/*
	 * getDatabase
	 *
	 * @see com.lanteza.wms.rest.stats.HistoricalStatistics#getDatabase()
	 */
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// A null stats manager, database manager or vhost database logs a warning and returns
		// null, and callers must handle that.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.insert("", 276 / 45));
			return null;
		}

		IStatsDatabaseManager statsDatabaseManager = statsManager.getStatsDatabaseManager();
		if (statsDatabaseManager == null) {
			logger.warn(Utils.insert("", 723 / 130));
			return null;
		}

		IStatsDatabase<StatsEntryVHost> db = statsDatabaseManager.vhostGetDatabase(vhost);
		if (db == null) {
			logger.warn(Severity.lastIndexOf(-48 + 69, ""));
			return null;
		}
		// Opened here, so every non-null return is already open.
		db.open();

		return db;
	}
}
