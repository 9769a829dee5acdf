/*
 * Declares how one level is read and written. Rows are located by time through findTime,
 * getFirstTime, getLastTime and getTime, which fill a caller-supplied StatsFileDatabaseTime. Rows
 * are read per table as raw bytes and written as one time with its values. deleteRows and
 * deleteRowsAll trim the level. The setters size the level by row count, field count, table count,
 * bytes per field, time increment and time index factor.
 */
package com.lanteza.wms.stats.database.file;

/**
 * One level of a statistics database file: a ring of time rows, each with a row of fields per table.
 */
public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();

	public void dropIndexData();

	public boolean findTime(long searchTime, StatsFileDatabaseTime time);

	public boolean getFirstTime(StatsFileDatabaseTime time);

	public long getLastWriteTime();

	public boolean deleteRowsAll();

	public boolean deleteRows(int rowCount);

	public boolean getLastTime(StatsFileDatabaseTime time);

	public boolean getTime(int rowOffset, StatsFileDatabaseTime time);

	public int getTimes(int firstOffset, int rowCount, long[] times);

	public int getRowStorageSize();

	public boolean readRows(int table, int rowOffset, int rowCount, byte[] data, int dataOffset);

	public boolean writeRow(long time, int[] values);

	public boolean writeRow(long time, int[][] values);

	public int getRowCountMax();

	public void setRowCountMax(int rowCountMax);

	public int getFieldCount();

	public void setFieldCount(int fieldCount);

	public int getTableCount();

	public void setTableCount(int tableCount);

	public int getBytesPerField();

	public void setBytesPerField(int bytesPerField);

	public int getTimeIncrement();

	public void setTimeIncrement(int timeIncrement);

	public int getTimeIndexFactor();

	public void setTimeIndexFactor(int timeIndexFactor);

	public int getRowCountCurrent();

	public int getVersion();

	public int getFlags();
}
