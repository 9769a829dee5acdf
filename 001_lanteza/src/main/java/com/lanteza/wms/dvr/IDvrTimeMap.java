/*
 * Converts DVR times to and from packet time and UTC, tests whether a time in a given scale is
 * covered, and finds recorded manifest entries by timecode, by index range or as the last one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.List;

public interface IDvrTimeMap
{
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale);
	public long ptToDvr(long packetTime);
	public long dvrToPt(long dvrTime);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<TimeMapRecord> getTimeMap();
	public long dvrToUtc(long dvrTime);
	public long utcToDvr(long utcTime);
	public long toDvr(long time, IDvrConstants.DvrTimeScale scale);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeTimecode);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
}
