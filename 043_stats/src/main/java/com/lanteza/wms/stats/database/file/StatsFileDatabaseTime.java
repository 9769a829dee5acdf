package com.lanteza.wms.stats.database.file;

/**
 * A row of a level and its time (epoch seconds), filled in by the level's find/get methods.
 */
public class StatsFileDatabaseTime
{
	/**
	 * -1 in both fields marks a time not yet filled in.
	 */
	public int row = -1;
	public long time = -1L;

	@Override
	public String toString()
	{
		return "row=" + row + " time=" + time;
	}
}
