package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

/**
 * Collects server, machine, vhost and application statistics every few seconds into the stats
 * databases and rolls them up to minute, hour and day levels.
 */
public interface IStatsManager
{
	/**
	 * Starts collecting for the given server; stopManager ends the collection.
	 */
	public void startManager(IServer server);

	public void stopManager();

	public void setStatsDatabaseManager(IStatsDatabaseManager value);

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void setDebugLogging(boolean debugLogging);

	public void rollup(IStatsDatabase<?> database);

	public boolean isEnabled();
}
