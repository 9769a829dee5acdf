/*
 * Keeps repeater holders sorted by sequence, plus a map from chunk index to the repeater sequence
 * added with it, so items can be purged by chunk. addItem fills both maps. purgeItems removes
 * everything up to the repeater tied to the last chunk below a given index. getRepeaterItems
 * copies all items, or a tail of them, into the caller's list. These methods reach the maps under
 * one private lock; the two static helpers find the lowest audio or video index in manifest data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private final static Class<DvrRepeaterItemsHolder> loggingClass = DvrRepeaterItemsHolder.class;

	public long repeaterSeq = 0L;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();

	private Object lock = new Object();
	private String loggingContext = "";
	private boolean debug = false;

	private boolean logToSysout = false;

	/**
	 * Returns -1 when empty, otherwise the highest sequence held.
	 */
	public long getRepeaterLastSequence()
	{
		long last = -1L;

		synchronized (lock)
		{
			if (!repeaterItems.isEmpty())
			{
				last = repeaterItems.lastKey();
			}
		}

		return last;
	}

	public void addItem(long chunkIndex, DvrRepeaterHolder holder)
	{
		synchronized (lock)
		{
			long sequence = holder.getSequence();
			repeaterItems.put(sequence, holder);
			// With a negative chunk index the item is stored without a chunk mapping, so
			// purgeItems removes it only through a later mapped item with a higher sequence.
			if (chunkIndex >= 0)
				chunkToRepeaterMap.put(chunkIndex, sequence);
		}
	}

	public void purgeItems(long chunkIndex)
	{
		if (chunkIndex >= 0)
		{
			synchronized (lock)
			{
				// Example: chunks 1→10, 2→15, 3→20 with chunkIndex 3 select chunks 1 and 2. The
				// last of these maps to repeater 15, so repeaters up to and including 15 and
				// chunks 1 and 2 are removed, leaving chunk 3 and repeater 20.
				TreeMap<Long, Long> chunkToRepeaterSubMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, chunkIndex, false);
				if (!chunkToRepeaterSubMap.isEmpty())
				{
					Long lastChunkId = chunkToRepeaterSubMap.lastKey();
					Long lastRepeaterId = chunkToRepeaterMap.get(lastChunkId);

					TreeMap<Long, DvrRepeaterHolder> repeaterSubMapCopy = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, lastRepeaterId, true);

					for (Long repeaterId : repeaterSubMapCopy.keySet())
						repeaterItems.remove(repeaterId);

					Set<Long> chunkIndexList = chunkToRepeaterSubMap.keySet();
					for (Long chunk : chunkIndexList)
						chunkToRepeaterMap.remove(chunk);
				}
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> list, long startingSequence)
	{
		synchronized (lock)
		{
			// A negative start returns every item; otherwise tailMap includes the start sequence
			// itself.
			if (startingSequence < 0)
			{
				if (debug)
				{
					Collection<DvrRepeaterHolder> items = repeaterItems.values();
					for (DvrRepeaterHolder r : items)
						log(String.format(Base64.endsWith(33 + 21, ""), loggingContext, r));
				}

				list.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size() > 0)
				{
					SortedMap<Long, DvrRepeaterHolder> repeateItemsSubMap = repeaterItems.tailMap(startingSequence);
					Collection<Long> keyList = repeateItemsSubMap.keySet();
					for (Long seq : keyList)
					{
						DvrRepeaterHolder r = repeaterItems.get(seq);
						if (debug)
							log(String.format(JSON.copyValueOf("", -55 - -33), loggingContext, seq, r));

						list.add(r);
					}
				}
			}
		}
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean value)
	{
		this.logToSysout = value;
	}

	public long getNextRepeaterSequence()
	{
		// Returns the current counter and then increments it under the lock, so the first call
		// gives 0 and no two calls get the same value.
		synchronized (lock)
		{
			long tv = this.repeaterSeq;
			this.repeaterSeq++;
			return tv;
		}
	}

	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeGroup)
	{
		// Returns -1 for null or empty input, or when no range is of type 8 or 9; otherwise the
		// smallest start index among those ranges.
		if (rangeGroup == null || rangeGroup.isEmpty())
			return -1L;
		long lowestIndex = Long.MAX_VALUE;

		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			// only audio (8) and video (9) ranges count
			if (range.getType() == 8 || range.getType() == 9)
				lowestIndex = Math.min(lowestIndex, range.getStartIndex());
		}

		if (lowestIndex == Long.MAX_VALUE)
			return -1L;

		return lowestIndex;
	}

	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return -1L;
		long lowestIndex = Long.MAX_VALUE;

		for (DvrManifestEntry entry : entries)
		{
			// Null entries are skipped, and the same -1 rules as the range version apply.
			if (entry != null)
				if (entry.getType() == 8 || entry.getType() == 9)
					lowestIndex = Math.min(lowestIndex, entry.index);
		}

		if (lowestIndex == Long.MAX_VALUE)
			return -1L;

		return lowestIndex;
	}

	private final void log(String message)
	{
		// Messages go to standard output when setLogToSysout(true) was called, otherwise to the
		// info log.
		if (logToSysout)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggingClass).info(message);
	}
}
