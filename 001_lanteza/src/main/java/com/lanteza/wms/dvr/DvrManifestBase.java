/*
 * Keeps a DVR store's manifest as a TreeMap of six per-type channels, built in the constructor and
 * rebuilt by initialize(); the time-map slot holds a DvrTimeMap that is also kept in timeMap. Most
 * queries look up the channel for a type under the channels lock and delegate to it. When no
 * channel exists they return a neutral default instead: 0, -1, the given time, null or an empty
 * list. New entries are routed by their own type. Purging takes two calls: getEntriesToPurge
 * collects ranges and purgeEntries removes them. serialize writes a version byte, a channel count
 * and length-prefixed channel blobs, and deserialize routes each blob back to its channel by the
 * type stored inside it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base DVR manifest: keeps one channel manifest per entry type and hands every
 * request on to the channel of the requested type.
 */
public class DvrManifestBase implements IDvrManifest
{
	/**
	 * Logger key for every error and warning logged here.
	 */
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Channel keys; an entry lands in the channel whose key equals its getType(), so these must
	 * match the types entries report.
	 */
	public static final int TYPE_ONMETADATA = 0;
	public static final int TYPE_VIDEO = 8;
	public static final int TYPE_AUDIO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	/**
	 * importManifest and getEntriesToPurge walk channels in this order; serialize instead follows
	 * the TreeMap's ascending keys 0, 8, 9, 18, 998, 999.
	 */
	private static final int[] CHANNEL_TYPES = {TYPE_ONMETADATA, TYPE_VIDEO, TYPE_AUDIO, TYPE_DATA, TYPE_TIMEMAP, TYPE_CODEC};
	/**
	 * Written as the first serialized byte; deserialize steps over it without checking its value.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	/**
	 * Null with the no-arg constructor; then channels get no context string and refreshManifest
	 * does nothing.
	 */
	protected DvrStreamStoreBase streamStore = null;
	protected boolean disableManifestRefresh = false;
	/**
	 * Every direct access to this map is inside synchronized(channels); the sorted keys fix the
	 * serialized channel order.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Replaced by createChannels each time, so a reference from an earlier getTimeMap() keeps
	 * pointing at the discarded map.
	 */
	protected DvrTimeMap timeMap = null;

	public DvrManifestBase()
	{
		this(null);
	}

	public DvrManifestBase(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
		// Channels exist from construction on, so lookups for the six types are non-null unless a
		// subclass alters the map.
		createChannels();
	}

	private void createChannels()
	{
		synchronized (channels)
		{
			// Clearing discards every entry held so far; initialize() therefore empties the whole
			// manifest.
			channels.clear();
			timeMap = new DvrTimeMap();
			for (int type : CHANNEL_TYPES)
			{
				// The time-map slot reuses the DvrTimeMap object, so getTimeMap() and
				// getManifestChannel(TYPE_TIMEMAP) return the same instance.
				DvrChannelManifest channel = (type == TYPE_TIMEMAP) ? timeMap : new DvrChannelManifest(type, false, 10, 2);
				if (streamStore != null)
					channel.setContextStr(streamStore.getContextStr());
				channels.put(type, channel);
			}
		}
	}

	/**
	 * Only stores the flag; refreshManifest in this class does not read it, so any effect comes
	 * from subclasses.
	 */
	public void disableManifestRefresh(boolean disable)
	{
		this.disableManifestRefresh = disable;
	}

	@Override
	public void initialize()
	{
		createChannels();
	}

	@Override
	public void refreshManifest()
	{
		// Without a store there is no context string to re-read.
		if (streamStore == null)
			return;
		synchronized (channels)
		{
			// Re-applies the store's current context string to each channel; entries are left
			// untouched.
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(streamStore.getContextStr());
		}
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// A null list is ignored, and null entries in the list are skipped one by one.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			// An entry with no matching channel is logged and dropped; the remaining entries are
			// still added.
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("" + entry);
				continue;
			}
			channel.addToManifest(entry);
		}
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;
		// Collects the other manifest's recorded entries of all types first, then adds them in one
		// pass.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel != null)
				entries.addAll(channel.getRecordedEntries());
		}
		// With persist, the overridable addToManifest path is taken; otherwise entries go straight
		// into this object's channels.
		if (persist)
			addToManifest(entries);
		else
			DvrManifestBase.this.addEntries(entries);
	}

	/** Adds entries to the channels without going through a subclass' addToManifest (no persisting). */
	protected final void addEntries(List<DvrManifestEntry> entries)
	{
		// Entries whose type has no channel are dropped without logging, unlike in addToManifest.
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		// The group gets at most one range per channel type, and only ranges that are non-empty.
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			// A missing or empty channel contributes nothing.
			if (channel == null || channel.isEmpty())
				continue;
			DvrManifestEntryRange range;
			// codec and time map entries still apply to the chunks after the purge time: keep the last one before it
			if (type == TYPE_CODEC || type == TYPE_TIMEMAP)
				range = channel.getLiveRangeEndingBeforeTime(purgeTime, true);
			else
				range = channel.getLiveRangeEndingBeforeTime(purgeTime);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}
		// Nothing is removed here; the group must then be passed to purgeEntries.
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// Returns an empty list, never null, when there is nothing to purge.
		if (rangeGroup == null || rangeGroup.isEmpty())
			return removed;
		List<DvrManifestEntryRange> ranges;
		// Copying under the group's lock lets the removal loop below run without holding it.
		synchronized (rangeGroup)
		{
			ranges = new ArrayList<DvrManifestEntryRange>(rangeGroup.ranges);
		}
		for (DvrManifestEntryRange range : ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			// Removed entries from all channels are gathered in range order and returned together.
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		// Shares its lock with createChannels, so a lookup made during initialize() waits until
		// the rebuild finishes.
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// Reads the field without the channels lock.
		return timeMap;
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// True only when the channel exists and holds at least one entry.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_ONMETADATA);
	}

	private int nextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return 0;
		// Example: last recorded index 41 gives 42; a missing or empty channel gives 0.
		return channel.getLastRecordedIndex() + 1;
	}

	@Override
	public synchronized int getNextChunkIndex()
	{
		// Video, audio and data share one chunk index sequence, so the highest next index is
		// taken; next indexes of 42, 40 and 0 give 42.
		return Math.max(nextIndex(TYPE_VIDEO), Math.max(nextIndex(TYPE_AUDIO), nextIndex(TYPE_DATA)));
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextIndex(TYPE_CODEC);
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextIndex(TYPE_ONMETADATA);
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextIndex(TYPE_TIMEMAP);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Missing channel gives 0 here but -1 for getRecordedDuration below.
		return channel == null ? 0 : channel.getDvrTime();
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel the requested time is returned as is; the expand methods below do the
		// same.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	@Override
	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	private DvrManifestEntry getEntryForTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		// Takes the entry starting at or before the time; a time earlier than every entry falls
		// back to the first entry, so an early lookup still finds one.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(TYPE_CODEC, time);
		// The instanceof check also maps a null entry to null.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(TYPE_ONMETADATA, time);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Callers always get a list, a new empty one when the type has no channel.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public byte[] serialize(boolean keepAliveOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try
		{
			out.writeByte(SERIALIZE_VERSION);
			synchronized (channels)
			{
				// Layout after the version byte: a 4-byte count, then per channel a 4-byte length
				// and its bytes; blobs of 30 and 12 bytes give 1+4+4+30+4+12 = 55 bytes.
				out.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					// keepAliveOnly is passed unchanged to every channel.
					byte[] bytes = channel.serialize(keepAliveOnly);
					out.writeInt(bytes.length);
					out.write(bytes);
				}
			}
			out.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("", e);
		}
		// After a logged failure, the bytes written before it are still returned.
		return bos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		// Null or empty input leaves the channels unchanged.
		if (data == null || data.length == 0)
			return;
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.get(); // version
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				// Each blob is read by its length prefix.
				int len = buffer.getInt();
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, len);
				// the type follows the channel's version byte
				int type = ByteBuffer.wrap(bytes, 1, 4).getInt();
				// A blob whose type has no channel is skipped, and reading moves on to the next
				// blob.
				DvrChannelManifest channel = getManifestChannel(type);
				if (channel != null)
					channel.deserialize(bytes);
			}
		}
		catch (Exception e)
		{
			// On malformed data the error is logged; channels filled before the failure keep what
			// they read.
			WMSLoggerFactory.getLogger(logClass).error("", e);
		}
	}
}
