/*
 * Keeps a recording's manifest in step with its stored copy: each override runs the base
 * manifest's work first and then, when a persister is set, writes through it. With a null
 * persister the class acts just like the base manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest of a recording stream store: every entry added is also written to the
 * store's file system through the manifest persister, and a purge rewrites the main manifest.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(DvrStreamStoreBase streamStore, IDvrManifestPersister persister)
	{
		super(streamStore);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Passes false here, where refresh and purge pass true; what the flag does is up to the
		// persister.
		if (this.persister != null)
			this.persister.persistMainManifest(false);
	}

	@Override
	public void refreshManifest()
	{
		// A disabled refresh skips both the base refresh and the write.
		if (this.disableManifestRefresh)
			return;
		super.refreshManifest();
		if (this.persister != null)
			this.persister.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
		if (this.persister != null)
			this.persister.persistManifestRecord(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(rangeGroup);
		// Only a purge that removed something rewrites the main manifest; a null or empty result
		// skips the write.
		if (this.persister != null && removed != null && !removed.isEmpty())
			this.persister.persistMainManifest(true);
		return removed;
	}
}
