/*
 * Statistics database for server entries; it differs from its base class only in the className it
 * sets.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Severity.startsWith(1247 / 219, "");
	}
}
