/*
 * Declares one channel of a DVR manifest, which holds the entries of a single type. Queries come
 * in recorded and live variants: entry lists by time, time range, index range or with a length
 * limit, single entries by index or time key, counts and durations. Times can be expanded to entry
 * bounds, and getClosestStartTime finds the nearest start time. The getLiveRangeEndingBeforeTime
 * overloads return the range of live entries ending before a given time, which callers can then
 * remove. getIndexMap exposes the entries keyed by index.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public long expandEndTime(long time);
	public int getType();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getLiveEntries();
	public DvrManifestEntry getLastRecordedEntry();
	public int getLastRecordedIndex();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime);
	public List<DvrManifestEntry> getLiveTailEntries(int liveStartIndex);
	public int getNumberLiveEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxMediaPlaylistLength);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public int getNumberRecordedEntries(long startTime);
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode);
	public long getRecordedDuration();
	public long getLiveDuration();
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxMediaPlaylistLength);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public long getClosestStartTime(long time);
	public int getFirstIndex();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeTimecode);
	public long expandStartTime(long time);
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public List<DvrManifestEntry> getRecordedEntries(long timecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean includeBeforeEntry);
}
