package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * Lock object shared by all users of one database file: counts the users and holds the open file.
 * The reference count is changed under the lock map's monitor (see StatsDatabase).
 */
public class StatsDatabaseLock
{
	private int refCount = 0;
	private IStatsFileDatabase db = null;

	public int getRefCount()
	{
		return refCount;
	}

	public void incrementRefcount()
	{
		refCount++;
	}

	public int decrementRefCount()
	{
		// Returns the count after the decrement, so 0 tells the caller it was the last user.
		return --refCount;
	}

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
}
