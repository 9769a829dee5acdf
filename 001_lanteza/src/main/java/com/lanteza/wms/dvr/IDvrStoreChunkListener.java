package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Told before and after a DVR store adds a chunk or purges chunks.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup entries);
	/**
	 * removedEntries holds the manifest entries the purge took out of the store.
	 */
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup entries, List<DvrManifestEntry> removedEntries);
}
