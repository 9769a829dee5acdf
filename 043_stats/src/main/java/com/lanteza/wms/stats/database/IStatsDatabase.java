package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A statistics database file holding entries of one kind in levels (five seconds, minute, hour, day),
 * each level in tables (min, max, average).
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public void setFilename(String fileName);

	public boolean create(String fileName, int entryLength);

	public boolean open();

	/**
	 * level and table pick one of the levels and min/max/average tables described above; start and
	 * end bound the times read.
	 */
	public List<T> read(int level, int table, DateTime start, DateTime end);

	public boolean write(int level, StatsEntry[] entrys);

	public boolean delete(int level, DateTime dateTime);

	public void close();

	public void setDebugLogging(boolean debugLogging);

	public int getRefCount();

	public void dumpDebug();
}
