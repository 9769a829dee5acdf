/*
 * Wraps the base DVR manifest for a repeater; initialization, entry additions and purges go
 * straight to the base, and refreshes can be skipped with the inherited disableManifestRefresh
 * flag.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(DvrStreamStoreBase streamStore)
	{
		super(streamStore);
	}
	
	@Override
	public void initialize()
	{
		super.initialize();
	}
	
	@Override
	public void refreshManifest()
	{
		// While the flag is set, the base refresh never runs.
		if (this.disableManifestRefresh)
		{
			return;
		}
		super.refreshManifest();	
	}

    @Override
    public void addToManifest(List<DvrManifestEntry> entries)
    {
		super.addToManifest(entries);
    }
	
    @Override
    public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
    {
    	// Returns the base purge's list unchanged.
    	return super.purgeEntries(rangeGroup);
    	
    }
}
