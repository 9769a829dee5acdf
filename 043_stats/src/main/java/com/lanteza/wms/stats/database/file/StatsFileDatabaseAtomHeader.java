package com.lanteza.wms.stats.database.file;

/**
 * Header of an atom of a statistics database file: its four-character id, the size of its body and the
 * file position just after the header.
 */
public class StatsFileDatabaseAtomHeader
{
	/**
	 * Null and zero until a header is filled in.
	 */
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0L;

	@Override
	public String toString()
	{
		return atomId + " size=" + size + " at " + filePointer;
	}
}
