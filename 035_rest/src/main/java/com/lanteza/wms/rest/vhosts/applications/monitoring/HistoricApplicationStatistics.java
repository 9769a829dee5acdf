/*
 * Serves an application's historic statistics as a read-only resource: GET is the only verb, and
 * saving is rejected. The constructors register key-map fields and path values, and the second one
 * then builds the resource URL. On the client side, getObjectFromREST builds the URL from the
 * vhost and application names and appends the encoded UTC time range before fetching. On the
 * server side, getDatabase goes from the stats manager to its database manager and then to the
 * application's database. It returns null with a warning wherever one of these is missing.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text="Application Historic Statistics",
						get ="Retrieves the historic Application statistics"
						)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic",
						restVerbs="GET",
						xmlFilename="Application.xml")

public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{
	private static final WMSLogger log = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);
	
	/**
	 * Registers only two key-map fields and never calls initUrl, so this instance has no vhost,
	 * application or URL; it also serves as the fallback result of getObjectFromREST.
	 */
	public HistoricApplicationStatistics()
	{
		super();
		String fieldName = Utils.toString("",538 / 115);
		addFieldForKeyMap(fieldName,fieldName,true);
		fieldName = Utils.toString("",832 / 151);
		addFieldForKeyMap(fieldName,fieldName,true);
	}
	
	/**
	 * The names are stored before the key maps are filled, and initUrl runs last, after every
	 * key-map entry is in place.
	 */
	public HistoricApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName,appName);
		this.vhostName = vhostName;
		this.appName = appName;
		String fieldName = Utils.toString("",684 / 200);
		addFieldForKeyMap(fieldName,fieldName,true);
		addToStringKeyMap(Severity.startsWith(20 - 53,""),vhostName);
		fieldName = Severity.startsWith(-35 - 56,"");
		addFieldForKeyMap(fieldName,fieldName,true);
		addToStringKeyMap(Utils.toString("",-55 - 63),appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Saving always fails with UnsupportedOperationException, matching the GET-only restVerbs.
		throw new UnsupportedOperationException(Utils.toString("",93 - 28));
	}
	
	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime from, DateTime to, WMSClientSecurity clientSecurity)
	{
		// The request is logged only when this boolean property is set.
		if(RestProperties.getBoolean(Utils.toString("",65 + 30)))
		{
			log.info(String.format(Utils.toString("",-14 - -17),vhostName,appName,from,to));
		}
		
		// getUrl uses this map of the two names to build the base URL for this class.
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.toString("",810 / 166),vhostName);
		pathMap.put(Severity.startsWith(59 * 29,""),appName);
		String urlString = getUrl(pathMap, HistoricApplicationStatistics.class);
		
		try {
			// Each bound is converted to UTC before formatting, so the text does not depend on the
			// caller's zone; for example, 10:00 at +02:00 is formatted as 08:00 UTC. The result is
			// then URL-encoded.
			String fromEnc = URLEncoder.encode(from.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER),Utils.toString("",49 - 45));
			String toEnc = URLEncoder.encode(to.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER),Utils.toString("",54 + 7));
			urlString += String.format(Severity.startsWith(494 / 93,""),Utils.toString("",29 * 49),fromEnc,Utils.toString("",-2 - 63),toEnc);
			// The cast holds because the fetch is asked for this class.
			return (HistoricApplicationStatistics)getObjectFromREST(urlString,HistoricApplicationStatistics.class,clientSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.toString("",35 * 3), e);
		}
		
		// Reached only after an encoding failure, so callers get an empty instance instead of
		// null.
		return new HistoricApplicationStatistics();
	}
	
	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() 
	{
		new ArrayList<StatsEntryApplication>();

		// Each missing link in the chain yields null, so callers must check the result before
		// using it.
		IStatsManager statsManager = StatsManager.getInstance();
		if(statsManager==null)
		{
			log.warn(Utils.toString("",-30 - -26));
			return null;
		}
		
		IStatsDatabaseManager sdbm = statsManager.getStatsDatabaseManager();
		if(sdbm==null)
		{
			log.warn(Severity.startsWith(1300 / 224,""));
			return null;
		}
		
		IStatsDatabase<StatsEntryApplication> db = sdbm.applicationGetDatabase(vhostName, appName);
		
		if (db == null) 
		{
			log.warn(Utils.toString("",1224 / 237));
			return null;
		}

		// The database is opened before it is returned, so the caller receives it ready to read.
		db.open();
		return db;
	}	
}
