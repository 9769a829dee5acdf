/*
 * Holds one result of stream alignment: the store and playlist index that were requested, the
 * store and index that actually serve them, and a delta between the two.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Stream alignment map record.
 */
public class DvrMbrAlignedEntry
{
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualIndex;
		this.delta=delta;

	}
	
	public IDvrStreamStore requestedStore = null;
	/**
	 * Declared as Object, so the long passed to the constructor is autoboxed to Long.
	 */
	public Object requestedPlaylistIndex = null;
	
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = -1;
	public long delta=0;
	
	/**
	 * Substitutes fixed text for either store when it is null, so the record can be printed before
	 * it is fully resolved.
	 */
	public String toString()
	{
		return String.format(Base64.endsWith(617 / 103, ""), 
				requestedStore==null?Base64.endsWith(75 + 118, ""):requestedStore.getStreamName(), 
						requestedPlaylistIndex,
						actualStore==null?Base64.endsWith(86 + 82, ""):actualStore.getStreamName(), actualStoreIndex, delta); 
	}

}
