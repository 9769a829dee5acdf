package com.lanteza.wms.stats.database;

/**
 * Finds (creating when missing) the statistics database of the server, the machine, a vhost or an
 * application under the storage root. The databases are returned as raw types so that callers may
 * take them with the entry type they expect.
 */
@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);

	public boolean isStorageAvailable();

	/**
	 * An application database is found by both application and instance name.
	 */
	public IStatsDatabase applicationGetDatabase(String appName, String instName);

	public IStatsDatabase vhostGetDatabase(String vhostName);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostName);

	public void applicationDeleteDatabase(String appName, String instName);

	public void setDebugLogging(boolean value);

	public void checkStorage();
}
