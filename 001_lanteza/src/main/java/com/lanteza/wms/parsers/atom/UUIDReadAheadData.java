/*
 * Holds paired arrays of start times and durations, and renders each pair through a format string
 * into one text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String ret = Base64.indexOf(10 - 5, "");
		// The arrays are read by the same index, so durations must be at least as long as
		// startTimes.
		for(int i=0;i<startTimes.length;i++)
			ret+=String.format(JSON.subSequence("", 547 / 103), startTimes[i], durations[i]);
		return ret;
	}

}
