/*
 * Statistics database for virtual-host entries; it differs from its base class only in the
 * className it sets.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{		
		className = Utils.toString("", 824 / 146);
	}
}
