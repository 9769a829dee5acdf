/*
 * Drops old manifest entries from a DVR stream store using a sliding time window. Each
 * setCurrentDvrTime call moves the purge cutoff to the current time minus the window. If purging
 * is enabled and the time differs from the last purge time, it asks the manifest for entries
 * before the cutoff and passes them to the DVR manager. init must run first, because the store and
 * window come from it.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{

	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	protected int dvrWindowSize = 0;
	protected long currentDvrTime = -1L;
	protected long lastDvrTimePurgeOccurred = -1L;
	protected long nextPurgeTime = -1L;
	protected long lastPurgeTime = -1L;
	protected IDvrStreamStore store;
	
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// Seconds are multiplied by 1000; a 60-second window gives 60000, so a current time of
		// 100000 yields cutoff 40000.
		this.dvrWindowSize = 1000 * store.getDvrManager().getDvrStorageWindowSeconds();
	}
	
	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		
		recalculateNextDvrPurgeTime();

		if (isPurgingEnabled() && shouldPurge()) 
		{
			// Recorded before the manifest is checked, so a time with nothing to purge is not
			// retried.
			setDvrTimePurgeOccurred(currentDvrTime);
			DvrManifestEntryRangeGroup purgeEntriesRanges = determineEntriesToPurge(store.getManifest());
			if (purgeEntriesRanges == null || purgeEntriesRanges.isEmpty())
				return;
			purgeEntries(purgeEntriesRanges);
		}
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}
	
	private final void purgeEntries(DvrManifestEntryRangeGroup purgeEntryGroup)
	{
		if (purgeEntryGroup == null || purgeEntryGroup.isEmpty() || store == null)
			return;

		this.store.getDvrManager().purgeManifestEntries(store.getStreamName(), purgeEntryGroup);
	}
	
	protected DvrManifestEntryRangeGroup determineEntriesToPurge(IDvrManifest dvrManifest)
	{
		if (dvrManifest == null)
			return new DvrManifestEntryRangeGroup();

		this.lastPurgeTime = nextPurgeTime;
		return dvrManifest.getEntriesToPurge(lastPurgeTime);
	}

	public boolean isPurgingEnabled()
	{
		return (dvrWindowSize > 0);
	}

	protected void recalculateNextDvrPurgeTime()
	{
		if (isPurgingEnabled())
			nextPurgeTime = (currentDvrTime - dvrWindowSize);
	}
	
	protected boolean shouldPurge()
	{
		if (!isPurgingEnabled()) 
			return false;
		
		// A cutoff at or below zero means the stream is not yet older than one window.
		if (nextPurgeTime <= 0)
			return false;
		
		// Any change from the last purge time triggers a purge; repeating the same time does not.
		if (lastDvrTimePurgeOccurred == -1 || Math.abs(currentDvrTime - lastDvrTimePurgeOccurred) > 0)
			return true;
		
		return false;
	}
	
	@Override
	public void setDvrTimePurgeOccurred(long dvrTime)
	{
		lastDvrTimePurgeOccurred = dvrTime;
	}
	
	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

}
