/*
 * A chunk cache, bound to a store by init, keyed by chunk manifest entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStreamStore);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk newChunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
