/*
 * Keeps an in-memory manifest of DVR entries for one channel type. Each entry is stored twice,
 * keyed by integer index in one TreeMap and by start timecode in another, and putEntry and
 * removeEntry update both under the instance lock. "Recorded" queries cover every stored entry.
 * "Live" queries start at liveStartIndex or liveStartTime, which purge moves forward, and drop the
 * newest shortenCount entries when playlist shortening is on. Most queries copy the matching
 * sub-map into a new map or list, so callers get a snapshot rather than a view of the shared maps.
 * serialize and deserialize write and read the whole state in one binary layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	
	/**
	 * Gap kept by purge between the new live start index and the last index it removes.
	 */
	private int indexOffset = 10;
	/**
	 * How many of the highest indexes are hidden from live views while supportsPlaylistShorter is
	 * true.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the entry most recently put, not necessarily the largest stop timecode
	 * held.
	 */
	protected long dvrTime = 0;
	/**
	 * Same entries as timecodeMap, keyed by index; the two maps are changed together under the
	 * instance lock.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap;
	private final TreeMap<Long, DvrManifestEntry> timecodeMap;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Lower bounds for live views. They stay zero until purge or deserialize sets them.
	 */
	private long liveStartTime = 0;
	private int liveStartIndex = 0;
	/**
	 * Passed into every error log message so failures can be tied to a stream.
	 */
	protected String contextStr = "";

	/**
	 * Both maps start empty and the live bounds are zero. Until purge runs, live views cover every
	 * entry whose key is not negative.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int indexOffset, int shortenCount) {
		this.type = type;
		timecodeMap = new TreeMap<Long, DvrManifestEntry>();
		indexMap = new TreeMap<Integer, DvrManifestEntry>();
		this.indexOffset = indexOffset;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			shortenCount = 0;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	/**
	 * The entry is keyed by its own index and start timecode.
	 */
	public void addToManifest(DvrManifestEntry entry) {
		long timecode = entry.getStartTimecode();
		putEntry(entry.getIndex(), timecode, entry);
	}

	/**
	 * Reusing an index replaces that index's entry in indexMap. If the new entry has a different
	 * start timecode, the earlier entry stays in timecodeMap. The same applies in reverse for a
	 * reused timecode.
	 */
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry entry) {
		synchronized (this) {
			indexMap.put(index, entry);
			timecodeMap.put(timecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Moves the live start just past purgeIndex, then removes old entries that fall at least
	 * indexOffset below it. It returns the removed entries, or an empty list when nothing
	 * qualifies. Any exception is logged and the list built so far is returned.
	 */
	synchronized public List<DvrManifestEntry> purge(int purgeIndex) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange removeRange = new DvrManifestEntryRange(type);
		try {
			int maxStartIndex = indexMap.firstKey();
			// The key returned for purgeIndex + 1 becomes the new liveStartIndex. A null result
			// leaves every live bound unchanged.
			Integer startDeletionIndex = TreeMapUtils.ceilingKey(indexMap, purgeIndex + 1);
			if (startDeletionIndex == null)
				return entryList;

			liveStartIndex = startDeletionIndex;
			DvrManifestEntry liveEntry = indexMap.get(liveStartIndex);
			if (liveEntry == null)
				return entryList;

			// The live start time is taken from the dvrStart field of the entry at the new live
			// start index.
			liveStartTime = liveEntry.dvrStart;

			// With indexes 0..30, indexOffset 10, and a new live start of 16 after purge(15),
			// endRemoveIndex is min(6, 15) = 6, so indexes 0..6 are removed.
			int endRemoveIndex = Math.min(liveStartIndex - indexOffset, purgeIndex);
			// Nothing is removed when the computed end lies before the first stored index or is
			// negative. liveStartIndex and liveStartTime have already moved even in that case.
			if (endRemoveIndex < maxStartIndex || endRemoveIndex < 0)
				return entryList;

			removeRange = new DvrManifestEntryRange(type, maxStartIndex, endRemoveIndex);

			entryList = remove(removeRange);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(40 - 2, ""), JSON.copyValueOf("", 869 / 161), contextStr, type, purgeIndex, e.getMessage()), e);
		}
		return entryList;
	}

	/**
	 * Both ends of the range are inclusive, because removal goes through getIndexRangeMap. A null
	 * or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
		List<DvrManifestEntry> entryList = new ArrayList<>();

		try {
			if (range == null || range.isEmpty()) {
				return entryList;
			}

			synchronized (this) {
				Map<Integer, DvrManifestEntry> removeMap = getIndexRangeMap(range.getStartIndex(), range.getEndIndex());
				// removeMap is a separate TreeMap, so deleting from indexMap inside this loop does
				// not disturb the iteration.
				for (DvrManifestEntry dvrManifestEntry : removeMap.values()) {
					entryList.add(dvrManifestEntry);
					removeEntry(dvrManifestEntry);
				}

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", -46 - 57), Base64.endsWith(1186 / 196, ""), contextStr, e.getMessage()), e);
		}
		return entryList;
	}

	/**
	 * The entry is removed from timecodeMap by its start timecode. Any other entry stored under
	 * that same timecode disappears from timecodeMap as well.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try {
			if (entry == null)
				return;

			synchronized (this) {
				int index = entry.getIndex();
				long timecode = entry.getStartTimecode();

				indexMap.remove(index);
				timecodeMap.remove(timecode);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(31 - -48, ""), Base64.endsWith(55 * 61, ""), contextStr, entry, e.getMessage()), e);
		}
	}

	@Override
	public boolean isEmpty() {
		return timecodeMap.isEmpty();
	}

	public long getDvrTime() {
		return dvrTime;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}

	/**
	 * Returns 0 both for an empty manifest and when the highest index is 0.
	 */
	@Override
	public int getLastRecordedIndex() {
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries() {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				Map<Integer, DvrManifestEntry> headMap = getRecordedIndexMap();
				entryList.addAll(headMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(6 + 103, ""), JSON.copyValueOf("", 348 / 87), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				Map<Integer, DvrManifestEntry> headMap = getIndexRangeMap(startIndex, endIndex);
				entryList.addAll(headMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 351 / 110), JSON.copyValueOf("", 13 * 3), contextStr, type, startIndex, endIndex,
						e.getMessage()), e);
			}
		}
		return entryList;
	}

	/**
	 * The returned map is a read-only view that reflects later changes. Callers iterate it without
	 * the instance lock.
	 */
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Exact start-timecode match only; returns null when no entry starts at that time.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode) {
		DvrManifestEntry entry = null;

		synchronized (this) {
			return timecodeMap.get(timecode);
		}
	}

	// Use this function to find an entry at a specific time,
	// otherwise it returns the previous entry
	private final DvrManifestEntry findEntryAtTime(long timeStart) {
		// If a specific entry exists, return that entry
		DvrManifestEntry entry = null;
		// With entries starting at 0, 10 and 20, time 14 yields the entry at 10. If no entry
		// starts before the time, lastKey throws on the empty head map, the exception is
		// swallowed, and null is returned.
		synchronized (this) {
			try {
				entry = timecodeMap.get(timeStart);
				if (entry != null)
					return entry;

				SortedMap<Long, DvrManifestEntry> headMap = timecodeMap.headMap(timeStart);
				long headKey = headMap.lastKey();
				entry = timecodeMap.get(headKey);

			} catch (Exception e) {
			}
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry entry = null;

		synchronized (this) {
			try {
				entry = indexMap.get(index);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 2 + 94), Base64.endsWith(53 - -27, ""), contextStr, type, index, e.getMessage()), e);
			}
		}
		return entry;
	}

	// Returns the last entry starting before the given time (or at it, if includeTimecode is set)
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeTimecode) {
		DvrManifestEntry entry = null;

		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> headMap = getTimeHeadMap(timecode, includeTimecode);
				// headMap excludes the timecode itself; getTimeHeadMap adds it back only when
				// includeTimecode is true.
				if (!headMap.isEmpty()) {
					long headKey = headMap.lastKey();
					entry = headMap.get(headKey);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-66 - 50, ""), JSON.copyValueOf("", 51 * 17), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long timecode) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(timecode, true);
				entryList.addAll(tailMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(98 + 67, ""), JSON.copyValueOf("", 586 / 106), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> headMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				entryList.addAll(headMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(33 + 65, ""), JSON.copyValueOf("", 43 * 17), contextStr, type, startTimecode, e.getMessage()), e);
			}
		}
		return entryList;
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean includeStartTime, long endTime, boolean includeEndTime) {

		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				// When startTime is later than endTime, the subMap call is skipped and an empty
				// map is returned without logging.
				if (startTime <= endTime) {
					subMap.putAll(timecodeMap.subMap(startTime, endTime)); // Throws an Exception if 'from' > 'to'

					// The submap returns entries that are >= startKey and < endKey
					if (!includeStartTime && subMap.containsKey(startTime))
						subMap.remove(startTime);

					if (includeEndTime) {
						DvrManifestEntry e = timecodeMap.get(endTime);
						if (e != null)
							subMap.put(endTime, e);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(538 / 122, ""), Base64.endsWith(79 + 80, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return subMap;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxMediaPlaylistLength) {
		List<DvrManifestEntry> subList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> liveEntries = getRecordedEntries(time);
				subList = liveEntries.subList(0, Math.min(liveEntries.size(), maxMediaPlaylistLength));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 13 + 8), Base64.endsWith(27 + 35, ""), contextStr, type, time, maxMediaPlaylistLength,
						e.getMessage()), e);
			}
		}
		return subList;
	}

	@Override
	public long getRecordedDuration() {
		long duration = -1;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if (firstEntry != null && lastEntry != null) {
					duration = (lastEntry.getStopTimecode() - firstEntry.getStartTimecode());
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(169 / 31, ""), JSON.copyValueOf("", -47 - -21), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	@Override
	public long getLiveDuration() {
		long duration = -1;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if (firstEntry != null && lastEntry != null) {
					duration = (lastEntry.getStopTimecode() - firstEntry.getStartTimecode());
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(2 + 22, ""), Base64.endsWith(291 / 91, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	@Override
	public long getClosestStartTime(long time) {
		long foundTime = time;
		synchronized (this) {
			try {
				if (timecodeMap.isEmpty())
					return time;

				long bestTime = timecodeMap.lastKey();

				try {
					// tailMap includes time itself. If nothing starts at or after time, firstKey
					// throws and bestTime keeps the last key.
					SortedMap<Long, DvrManifestEntry> subMap = timecodeMap.tailMap(time);
					bestTime = subMap.firstKey();
				} catch (Exception e) {

				}

				long firstTime = timecodeMap.firstKey();
				try {
					// headMap excludes time. If nothing starts before time, lastKey throws and
					// firstTime keeps the first key.
					SortedMap<Long, DvrManifestEntry> subMap = timecodeMap.headMap(time);
					firstTime = subMap.lastKey();
				} catch (Exception e) {

				}

				long bestTimeDiff = Math.abs(time - bestTime);
				long firstTimeDiff = Math.abs(time - firstTime);

				// Pick whichever neighbouring start time is closer; ties and exact matches take the later one
				if (bestTimeDiff != 0 && bestTimeDiff > firstTimeDiff)
					foundTime = firstTime;
				else
					foundTime = bestTime;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 571 / 181), Base64.endsWith(104 + 95, ""), contextStr, type, time, e.getMessage()), e);
			}
			return foundTime;
		}
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries() {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				Map<Integer, DvrManifestEntry> tailMap = getLiveIndexMap();
				entryList.addAll(tailMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(111 + 83, ""), Base64.endsWith(-29 - -56, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int liveStartIndex) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				Map<Integer, DvrManifestEntry> tailMap = getLiveIndexTail(liveStartIndex);
				entryList.addAll(tailMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 45 * 21), JSON.copyValueOf("", 41 - 17), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public int getNumberLiveEntries(long startTime) {
		SortedMap<Long, DvrManifestEntry> liveEntries;
		synchronized (this) {
			liveEntries = getLiveTimeTail(startTime, true);
		}
		return liveEntries.size();
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime) {
		SortedMap<Long, DvrManifestEntry> liveEntries;
		synchronized (this) {
			liveEntries = getLiveTimeSubMap(startTime, true, endTime, false);
		}
		return liveEntries.size();
	}

	@Override
	public int getNumberRecordedEntries(long startTime) {
		SortedMap<Long, DvrManifestEntry> entries;
		synchronized (this) {
			entries = getRecordedTimeMapTail(startTime, true);
		}
		return entries.size();
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime) {
		SortedMap<Long, DvrManifestEntry> entries;
		synchronized (this) {
			entries = getRecordedTimeSubMap(startTime, true, endTime, false);
		}
		return entries.size();
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime) {
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> tailMap = getLiveTimeTail(startTime, true);
				entryList.addAll(tailMap.values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(25 - -54, ""), Base64.endsWith(63 * 21, ""), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxMediaPlaylistLength) {
		List<DvrManifestEntry> subList = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTime);
				subList = liveEntries.subList(0, Math.min(liveEntries.size(), maxMediaPlaylistLength));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-16 - 62, ""), JSON.copyValueOf("", 417 / 95), contextStr, type, startTime,
						maxMediaPlaylistLength, e.getMessage()), e);
			}
		}
		return subList;
	}

	@Override
	public int getFirstIndex() {
		return Math.max(liveStartIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry() {
		DvrManifestEntry entry = null;
		synchronized (this) {
			if (indexMap.isEmpty())
				return null;

			int firstIndex = getFirstIndex();
			entry = indexMap.get(firstIndex);
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getLastLiveEntry() {
		DvrManifestEntry entry = null;
		synchronized (this) {
			if (indexMap.isEmpty())
				return null;


			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex -= shortenCount;

			entry = indexMap.get(lastIndex);
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry() {
		DvrManifestEntry entry = null;
		synchronized (this) {
			if (indexMap.isEmpty())
				return null;

			int endIndex = indexMap.lastKey();
			entry = indexMap.get(endIndex);
		}
		return entry;
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime) {
		SortedMap<Long, DvrManifestEntry> beforeMap = getLiveTimeMapEndingBefore(beforeTime);
		if (beforeMap.isEmpty())
			return new DvrManifestEntryRange(type);

		int startIndex = beforeMap.get(beforeMap.firstKey()).index;
		int endIndex = beforeMap.get(beforeMap.lastKey()).index;

		DvrManifestEntryRange range = new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean includeBeforeEntry) {
		SortedMap<Long, DvrManifestEntry> beforeMap = getLiveTimeMapEndingBefore(beforeTime);

		if (beforeMap.isEmpty() || (includeBeforeEntry && beforeMap.size() < 2))
			return new DvrManifestEntryRange(type);

		if (includeBeforeEntry) {
			beforeMap.remove(beforeMap.lastKey());
		}

		int startIndex = beforeMap.get(beforeMap.firstKey()).index;
		int endIndex = beforeMap.get(beforeMap.lastKey()).index;

		DvrManifestEntryRange range = new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}

	/**
	 * Entries starting strictly before timecode, plus the entry at exactly timecode when
	 * includeTimecode is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long timecode, boolean includeTimecode) {
		SortedMap<Long, DvrManifestEntry> utcProgramDateTimeMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> headMap = timecodeMap.headMap(timecode);

				utcProgramDateTimeMap.putAll(headMap);

				if (includeTimecode) {
					DvrManifestEntry e = timecodeMap.get(timecode);
					if (e != null)
						utcProgramDateTimeMap.put(timecode, e);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 40 - -61), Base64.endsWith(461 / 139, ""), contextStr, type, timecode, includeTimecode, e.getMessage()), e);
			}
		}
		return utcProgramDateTimeMap;
	}

	/**
	 * tailMap includes time. When inclusive is false, the exact match is removed from the copy
	 * afterwards.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean inclusive) {

		SortedMap<Long, DvrManifestEntry> utcProgramDateTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> headMap = timecodeMap.tailMap(time);

				utcProgramDateTimeMap.putAll(headMap);

				if (!inclusive && utcProgramDateTimeMap.containsKey(time)) {
					utcProgramDateTimeMap.remove(time);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(15 * 27, ""), Base64.endsWith(38 + 54, ""), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}

		return utcProgramDateTimeMap;
	}

	// Both the start and the end index are inclusive
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex) {
		SortedMap<Integer, DvrManifestEntry> utcProgramDateIntegerMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this) {
			try {
				if (startIndex <= endIndex) {
					// subMap excludes endIndex, so the entry at endIndex is added separately. For
					// example, start 0 and end 6 yield indexes 0..6.
					SortedMap<Integer, DvrManifestEntry> subMap = indexMap.subMap(startIndex, endIndex);

					utcProgramDateIntegerMap.putAll(subMap);

					DvrManifestEntry e = indexMap.get(endIndex);
					if (e != null)
						utcProgramDateIntegerMap.put(endIndex, e);

				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-57 - -6, ""), Base64.endsWith(57 * 19, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return utcProgramDateIntegerMap;
	}

	/**
	 * tailMap(0) keeps only indexes of 0 or more.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap() {

		SortedMap<Integer, DvrManifestEntry> utcProgramDateIntegerMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this) {
			try {
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(0);
				utcProgramDateIntegerMap.putAll(tailMap);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(125 + 78, ""), JSON.copyValueOf("", 514 / 153), contextStr, type, e.getMessage()), e);
			}
		}
		return utcProgramDateIntegerMap;
	}

	/**
	 * Only the newest remaining entry's stop timecode is compared with timecode. If it reaches or
	 * passes timecode, that entry is dropped.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapEndingBefore(long timecode) {
		SortedMap<Long, DvrManifestEntry> liveTimeMap;
		synchronized (this) {
			liveTimeMap = getLiveTimeMapUpTo(timecode, false);
			try {
				if (liveTimeMap.isEmpty())
					return liveTimeMap;

				long liveTimeKey = liveTimeMap.lastKey();
				long entryEndTime = liveTimeMap.get(liveTimeKey).getStopTimecode();

				if (entryEndTime >= timecode)
					liveTimeMap.remove(liveTimeKey);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(4 - -49, ""), Base64.endsWith(95 + 117, ""), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return liveTimeMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long time, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				// With liveStartTime 100 and time 50, the tail starts at 100, so a caller cannot
				// reach before the live start.
				long mintime = Math.max(liveStartTime, time);
				SortedMap<Long, DvrManifestEntry> tailMap = timecodeMap.tailMap(mintime);

				submap.putAll(tailMap);

				if (!inclusive && submap.containsKey(mintime)) {
					submap.remove(mintime);
				}

				if (supportsPlaylistShorter)
					removeTrailingEntries(submap);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", -1 + 11), JSON.copyValueOf("", 117 + 78), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return submap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapUpTo(long timecodeEnd, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> liveTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				// subMap excludes timecodeEnd; the entry at timecodeEnd is added only when
				// inclusive is true.
				if (liveStartTime <= timecodeEnd) {
					SortedMap<Long, DvrManifestEntry> submap = timecodeMap.subMap(liveStartTime, timecodeEnd);

					liveTimeMap.putAll(submap);

					if (inclusive) {
						DvrManifestEntry e = timecodeMap.get(timecodeEnd);
						if (e != null)
							liveTimeMap.put(timecodeEnd, e);
					}
				}

				if (supportsPlaylistShorter)
					removeTrailingEntries(liveTimeMap);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(107 + 46, ""), JSON.copyValueOf("", 49 + 22), contextStr, type, timecodeEnd, inclusive,
						e.getMessage()), e);
			}
		}
		return liveTimeMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long timeStart, boolean includeTimeStart, long timeEnd, boolean includeTimeEnd) {

		SortedMap<Long, DvrManifestEntry> liveTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {

				long mintime = Math.max(liveStartTime, timeStart);

				// When the live start lies after timeEnd, nothing is copied. Trailing-entry
				// removal still runs on the empty map.
				if (mintime <= timeEnd) {
					SortedMap<Long, DvrManifestEntry> submap = timecodeMap.subMap(mintime, timeEnd);

					liveTimeMap.putAll(submap);

					// The submap returns entries that are >= startKey and < endKey
					if (!includeTimeStart && liveTimeMap.containsKey(timeStart))
						liveTimeMap.remove(timeStart);

					if (includeTimeEnd) {
						DvrManifestEntry e = timecodeMap.get(timeEnd);
						if (e != null)
							liveTimeMap.put(timeEnd, e);
					}
				}

				if (supportsPlaylistShorter)
					removeTrailingEntries(liveTimeMap);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(120 - 61, ""), Base64.endsWith(31 * 45, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return liveTimeMap;
	}

	/**
	 * Walks down from the highest stored index for shortenCount steps. At each step it removes the
	 * entry whose dvrStart matches the index's entry. A missing index still uses up a step. With
	 * last index 30 and shortenCount 2, only the entries for 30 and 29 can be removed.
	 */
	private final void removeTrailingEntries(SortedMap<Long, DvrManifestEntry> liveTimeMap) {

		if (CollectionUtils.isEmpty(indexMap))
			return;

		// Remove the entries of the last shortenCount indexes
		int key = indexMap.lastKey();
		// The loop stops early once the map is empty.
		for (int i = 0; i < shortenCount && !liveTimeMap.isEmpty(); i++) {

			DvrManifestEntry entry = indexMap.get(key);
			if (entry != null) {
				long timecode = entry.dvrStart;
				if (liveTimeMap.containsKey(timecode)) {
					DvrManifestEntry old = liveTimeMap.remove(timecode);
				}
			}
			key--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
		return getLiveIndexTail(liveStartIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int liveStartIndex) {
		SortedMap<Integer, DvrManifestEntry> liveIndexMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this) {
			try {
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(liveStartIndex);

				liveIndexMap.putAll(tailMap);

				// Unlike removeTrailingEntries, this drops the highest keys of the copied tail
				// itself. A tail of 16..30 with shortenCount 2 becomes 16..28.
				if (supportsPlaylistShorter) {
					// Remove the last few entries
					for (int i = 0; i < shortenCount && !liveIndexMap.isEmpty(); i++) {
						int key = liveIndexMap.lastKey();
						liveIndexMap.remove(key);
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", -33 - 21), JSON.copyValueOf("", 37 * 7), contextStr, type, e.getMessage()), e);
			}
		}
		return liveIndexMap;
	}

	/**
	 * Layout: a byte 1, type, shortenCount and indexOffset as ints, the shortener flag as a byte,
	 * liveStartIndex as an int, liveStartTime as a long, an entry count, then a length-prefixed
	 * byte block for each entry. A failure is logged, and whatever was already written stays in
	 * out.
	 */
	public void serialize(DataOutputStream out, boolean readkeepAliveOnly) {

		try {
			out.writeByte(1);
			out.writeInt(type);
			out.writeInt(shortenCount);
			out.writeInt(indexOffset);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(liveStartIndex);
			out.writeLong(liveStartTime);
			if (readkeepAliveOnly) {
				out.writeInt(0); // No entries if this is a keep alive
				return;
			}

			// Only entries with index 0 or more are written, because this goes through
			// getRecordedIndexMap.
			Collection<DvrManifestEntry> entries = getRecordedEntries();

			if (entries == null || entries.isEmpty()) {
				out.writeInt(0);
				return;
			}

			out.writeInt(entries.size());
			for (DvrManifestEntry entry : entries) {
				byte[] bytes = entry.serialize();
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 21 * 3), e);
		}
	}

	/**
	 * Convenience wrapper that writes into a memory buffer and returns its bytes.
	 */
	public byte[] serialize(boolean readkeepAliveOnly) {
		ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(memoryStream), readkeepAliveOnly);
		return memoryStream.toByteArray();
	}

	public void deserialize(byte[] buffer) {
		deserialize(ByteBuffer.wrap(buffer));
	}

	/**
	 * Reads fields in the same order serialize writes them. ByteBuffer's default big-endian order
	 * matches DataOutputStream. Entries are added to the existing maps without clearing them
	 * first.
	 */
	public void deserialize(ByteBuffer bufferedReader) {
		try {

			// The leading version byte is read only to advance past it.
			int minVersion = bufferedReader.get();
			int typeIn = bufferedReader.getInt();
			int shortenCountIn = bufferedReader.getInt();
			int indexOffsetIn = bufferedReader.getInt();
			byte supportsPlaylistIn = bufferedReader.get();
			int liveStartIndexIn = bufferedReader.getInt();
			long liveStartTimeIn = bufferedReader.getLong();

			int entryCount = bufferedReader.getInt();
			for (int i = 0; i < entryCount; i++) {
				// Deserialize entry
				int l = bufferedReader.getInt();
				byte entryBuffer[] = null;
				// Length prefixes of zero or less are skipped without reading any entry bytes.
				if (l > 0) {
					entryBuffer = new byte[l];
					bufferedReader.get(entryBuffer, 0, l);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBuffer);
					addToManifest(entry);
				}
			}

			// The settings are assigned only after every entry has been read. If reading fails
			// midway, the entries already added remain but the settings are unchanged.
			this.type = typeIn;
			this.liveStartIndex = liveStartIndexIn;
			this.liveStartTime = liveStartTimeIn;
			this.supportsPlaylistShorter = supportsPlaylistIn != 0;
			this.shortenCount = shortenCountIn;
			this.indexOffset = indexOffsetIn;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 5 * 21) + bufferedReader.capacity() + "" + bufferedReader.position() + Base64.endsWith(-60 - 25, ""), e);
		}
	}

	@Override
	public long expandStartTime(long time) {
		long startTime = time;

		synchronized (this) {
			DvrManifestEntry entry = findEntryAtTime(time);
			if (entry == null)
				return startTime;

			startTime = entry.getStartTimecode();
		}

		return startTime;
	}

	@Override
	public long expandEndTime(long time) {
		long endTime = time;

		synchronized (this) {
			DvrManifestEntry entry = findEntryAtTime(time);
			if (entry == null)
				return endTime;

			endTime = entry.getStopTimecode();
		}

		return endTime;
	}

}
