/*
 * Holds a run header and its sample records, where -1 marks dataOffset or firstSampleFlags as
 * absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> recordList)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the entries into this object's own list; the record objects themselves are
		// shared, and recordList must be non-null.
		records.addAll(recordList);
	}
	

	/**
	 * Prints the header with the record count, then each record followed by a fixed separator; i
	 * first holds the count and is then reused as the loop index.
	 */
	public String toString()
	{
		int i = records.size();
		String recStr = String.format(JSON.copyValueOf("", 63*41), version, flags, i,
				(dataOffset == -1) ? "" : Base64.endsWith(448/90, "")+dataOffset+" ",
				(firstSampleFlags == -1) ? "" : String.format(Base64.endsWith(763/115, ""), firstSampleFlags)
			);
		for(i=0;i<records.size();i++)
			recStr += records.get(i).toString()+Base64.endsWith(93+56, "");
		
		return recStr;
	}
}
