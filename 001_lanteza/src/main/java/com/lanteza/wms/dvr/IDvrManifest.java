/*
 * DvrManifestBase implements this interface. There, initialize builds empty channels and
 * addToManifest routes entries by type. Old entries are trimmed in two steps: getEntriesToPurge
 * computes the ranges and purgeEntries removes them. serialize and deserialize save and restore
 * the channels as bytes. Methods that take a type pick the channel for that code. In
 * DvrManifestBase a missing channel yields 0, -1, the given time, null or an empty list rather
 * than an error.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * A DVR stream store's manifest: one channel manifest per entry type
 * (8 video chunks, 9 audio chunks, 18 data chunks, 0 onMetadata, 999 codec, 998 time map).
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean persist);
	/**
	 * Only computes ranges; nothing is removed until purgeEntries gets them.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	/**
	 * In DvrManifestBase, video, audio and data chunks share one index sequence, and this is the
	 * highest next index among them.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public long getDvrTime(int type);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public byte[] serialize(boolean keepAliveOnly);
	public void deserialize(byte[] data);
}
