/*
 * Serves machine-level historic statistics as a read-only REST resource over the generic
 * historical statistics base. The static getObjectFromREST is the client side. It turns a start
 * and end date into UTC, formats and URL-encodes them, appends them to the class's URL, and lets
 * the inherited fetch build the object. getDatabase is the server side. It walks from the
 * StatsManager singleton through its database manager to the machine statistics database, and it
 * opens that database before handing it back.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * All Jackson auto-detection is switched off, so only members that are explicitly annotated, here
 * or in the parent class, are serialized.
 */
@JsonAutoDetect(setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(text="Machine Level Historic Statistics", get="Retrieves historic statictics for the machine")
@WMSConfig(restLocation="/v2/machine/monitoring/historic", restVerbs="GET", xmlFilename="Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	/**
	 * Always throws, because the resource accepts only GET and has nothing to save.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.toString("", 1033 / 173));
	}

	public static HistoricMachineStatistics getObjectFromREST(DateTime startDate, DateTime endDate,
			WMSClientSecurity security)
	{
		// Logging of the requested range happens only when the boolean REST property is true, so
		// by default nothing is logged.
		if (RestProperties.getBoolean(Utils.toString("", 25 * 45)))
			logger.info(String.format(Severity.startsWith(886 / 224, ""), startDate, endDate));

		String url = getUrl(HistoricMachineStatistics.class);
		try
		{
			// Both dates are converted to UTC before formatting, so callers in different zones who
			// ask for the same instant send the same text. Encoding keeps any reserved characters
			// in the formatted date intact as query values.
			String encodedStart = URLEncoder.encode(
					startDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Severity.startsWith(3 * 19, ""));

			String encodedEnd = URLEncoder.encode(endDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER),
					Severity.startsWith(558 / 93, ""));

			// The format takes four values in fixed order: a constant, the encoded start, another
			// constant, and the encoded end.
			return (HistoricMachineStatistics) getObjectFromREST(url + String.format(Severity.startsWith(62 - -9, ""),
					Severity.startsWith(17 - 7, ""), encodedStart,
					Utils.toString("", 7 * 47), encodedEnd), HistoricMachineStatistics.class, security);
		}
		catch (UnsupportedEncodingException e)
		{
			// The failure is logged under the server statistics logger, not this class's logger,
			// and then execution falls through to the empty result.
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(
					Severity.startsWith(37 * 21, ""), e);
		}

		// Reached only when encoding fails, and it returns an empty instance rather than null.
		return new HistoricMachineStatistics();
	}

	/**
	 * Returns null, with a warning, if the stats manager, its database manager or the machine
	 * database is missing. Callers must handle null.
	 */
	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase()
	{
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Utils.toString("", 294 / 46));
			return null;
		}

		IStatsDatabaseManager databaseManager = statsManager.getStatsDatabaseManager();
		if (databaseManager == null)
		{
			logger.warn(Severity.startsWith(547 / 111, ""));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> statistics = databaseManager.machineGetDatabase();
		if (statistics == null)
		{
			logger.warn(Utils.toString("", 560 / 117));
			return null;
		}

		// The database is opened here, so callers receive it ready for queries.
		statistics.open();
		return statistics;
	}
}
