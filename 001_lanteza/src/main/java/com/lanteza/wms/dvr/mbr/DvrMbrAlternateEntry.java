/*
 * Pairs a manifest entry with the stream store it came from; toString prints the entry and the
 * store's stream name, or null when no store is set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)	{this.entry = entry; this.store = store;}
	
	public DvrManifestEntry entry = null;
	public IDvrStreamStore store = null;
	
	public String toString()
	{
		return String.format(Base64.endsWith(120 + 95, ""), entry, store!=null?store.getStreamName():null);
	}
}
