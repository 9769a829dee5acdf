/*
 * Declares access to a statistics file as a whole: its levels by index, its epoch, version and
 * flags, its storage context, a check on a seconds time, writing an empty file, and closing.
 */
package com.lanteza.wms.stats.database.file;

/**
 * A statistics database file: a header and its levels.
 */
public interface IStatsFileDatabase
{
	public IStatsFileDatabaseLevel getLevel(int levelIndex);

	public void putLevel(int index, StatsFileDatabaseLevel level);

	public boolean writeEmptyDatabase(String filepath);

	public boolean isValidSecondsTime(long secondsTime);

	public StatsFileDatabaseStorageContext getStorageContext();

	public long getEpoch();

	public int getVersion();

	public int getFlags();

	public void close();
}
