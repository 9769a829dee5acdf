package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.List;
import java.util.SortedSet;

/**
 * Saves a store's manifests: the main manifest and lists of manifest entries. It also purges
 * individual manifest files by name.
 */
public interface IDvrManifestPersister
{
	public void purgeIndividualManifests(SortedSet<String> purgeList);
	public void persistMainManifest(boolean force);
	public void persistManifestRecord(List<DvrManifestEntry> recs);
	public void init(IApplicationInstance appInstance, IDvrFileSystem fs, IDvrStreamStore store);
}
