/*
 * Holder that pairs a store and one of its manifest entries with an index and start and stop
 * values; all fields are public and set only by the constructor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;

	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	/**
	 * Requires non-null store and entry, since both are dereferenced.
	 */
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 826 / 168), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
