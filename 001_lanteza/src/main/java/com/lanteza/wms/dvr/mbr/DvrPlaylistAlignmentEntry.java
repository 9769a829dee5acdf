package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Alignment items for a single bitrate store, keyed by playlist index,
 * with lookups by dvr start time and by store index.
 */
public class DvrPlaylistAlignmentEntry 
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	
	public class AlignerItem
	{
		public long playlistIndex; // starting playlist index for the block
		public long storeIndex; // starting chunk index for the block
		public long dvrStart; // dvrStart time, used as key below
		public long delta; // offset between dvr time and store time
		public DvrMbrAlternateEntry altEntry; // set when this item is an alternate entry
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex; 
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		@Override
		public String toString() {
			if(altEntry==null)
				return String.format(JSON.copyValueOf("", 58 + 48),playlistIndex,storeIndex,dvrStart,delta);
			else 
				return String.format(Base64.endsWith(11 * 21, ""),playlistIndex,dvrStart,delta,altEntry);
		}
	}
	
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment alignment;
	
	private long lastAlignmentTime = 0L; // stop time of the last recorded store entry
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0L; // starting index to use for filling in any trailing gaps
	private long nextPlaylistDvrTime = 0L; // starting dvrTime to use for filling in any trailing gaps
	
	private DvrChunkSpan lastSpan;
	private boolean endedOnGap = false;
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}  
	
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> entriesCopy = new ArrayList<AlignerItem>();
		entriesCopy.addAll(itemsByPlaylistIndex.values());
		return entriesCopy;
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrMbrPlaylistAlignment getAlignment()
	{
		return alignment;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta) {
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry,long storeIndex, long dvrStart, long delta) {
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}
	public synchronized void removeItem(AlignerItem item) {
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		itemsByPlaylistIndex.remove(playlistIndex);
		playlistIndexByDvrStart.remove(dvrStart);
		if (storeIndex>=0L )playlistIndexByStoreIndex.remove(storeIndex);
	}
	public synchronized void removeAlternatesOnEnd()
	{
		while(!itemsByPlaylistIndex.isEmpty()) { 
			Long pIndexForLastRun = itemsByPlaylistIndex.lastKey(); // remove trailing alternate entries
			AlignerItem item = itemsByPlaylistIndex.get(pIndexForLastRun);
			if(item!=null && item.altEntry!=null) {
				nextPlaylistDvrTime = item.dvrStart;
				nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			} else {
				return;
			}
		}
	}
	
	/**
	 * Whether the item at or before the playlist index is a real store entry rather than an alternate.
	 */
	public synchronized boolean hasEntry(long playlistIndex) {
		AlignerItem previous = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if(previous==null)
			return false;
		return previous.altEntry==null;
	}
	public synchronized boolean hasAlternative(long playlistIndex) {
		AlignerItem previous = itemsByPlaylistIndex.get(playlistIndex);
		if(previous==null)
			return false;
		return previous.altEntry!=null;
	}
	
	public synchronized boolean hasEntryByTime(long dvrTime) {
		Long dvrTimeStart = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if(dvrTimeStart==null) return false;
		Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeStart);
		if(playlistIndex==null) return false;
		AlignerItem alignItem = itemsByPlaylistIndex.get(playlistIndex);
		if(alignItem!=null)
			return alignItem.altEntry==null;
		return false;
	}
	
	public synchronized boolean hasAlternativeByTime(long dvrTime) {
		Long dvrTimeStart = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if(dvrTimeStart==null) return false;
		Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeStart);
		if(playlistIndex==null) return false;
		AlignerItem alignItem = itemsByPlaylistIndex.get(playlistIndex);
		if(alignItem!=null)
			return alignItem.altEntry!=null;
		return false;
	}
	
	/*
	 *  Returns the stream store index for the input playlist index, based on the floor item.
	 */
	public synchronized long getStoreIndex(long indexLookup) 
	{
		Long playlistIndex = CollectionUtils.floorKey(itemsByPlaylistIndex, indexLookup);
		if (playlistIndex == null) 
		{
			return indexLookup;
		}

		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		long delta = playlistIndex - item.storeIndex;
		long storeIndex = indexLookup - delta;
		return storeIndex;
	}

	/**
	 * Get the alignment's playlist index for the given store index,
	 * or -1 if no item starts at or before it.
	 */
	public synchronized long getPlaylistIndex(long storeLookup) 
	{
		Long storeIndexKey = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeLookup);
		if (storeIndexKey == null) 
		{
			// Return an invalid entryIndex to indicate the entry doesn't exist.
			return -1L;
		}
		Long playlistIndex = playlistIndexByStoreIndex.get(storeIndexKey);
		if (playlistIndex == null) 
		{
			return -1L;
		}

		long delta = storeLookup - storeIndexKey;
		long entryItem = playlistIndex.longValue() + delta;
		return entryItem; 
	}

	/*
	 *  Converts a dvr time into the store's time using the delta of the item at or before it.
	 */
	public synchronized long getStoreAdjustedTime(long lookupDvrTime) 
	{
		Long dvrStart = CollectionUtils.floorKey(playlistIndexByDvrStart, lookupDvrTime);
		if (dvrStart == null) 
		{
			return lookupDvrTime;
		}

		Long playlistIndex = playlistIndexByDvrStart.get(dvrStart);
		if (playlistIndex == null) 
		{
			return lookupDvrTime;
		}

		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		long storeTimecode = lookupDvrTime - item.delta;
		return storeTimecode;
	}

	public synchronized long getStoreDelta(long index) {
		AlignerItem floorItem = CollectionUtils.floorValue(itemsByPlaylistIndex, index);
		if(floorItem==null)
			return 0L;
		return floorItem.delta;
	}	
	
	public long getDeltaSinceLastAlignment(int entryIndex)	{
		return store.getManifest().getDvrTime(entryIndex) - lastAlignmentTime;
	}

	/**
	 * Records where the next alignment continues and the store's last recorded entry.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan span, boolean endedOnGap)
	{
		
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			this.lastAlignmentTime = lastEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		
		if (span != null) this.lastSpan = span;
	}

	/**
	 * @return the endedOnGap
	 */
	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	public synchronized long getLastPlaylistIndex()
	{
		if (itemsByPlaylistIndex.isEmpty())
		{
			return -1;
		}
		else
		{
			return itemsByPlaylistIndex.lastKey();
		}
	}

	/**
	 * @return the lastAlignmentStoreIndex
	 */
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	/**
	 * @return the nextPlaylistIndex
	 */
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	/**
	 * @return the nextPlaylistDvrTime
	 */
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public synchronized String toString()
	{
		String str = JSON.copyValueOf("", 11 * 29) + bitRate + Base64.endsWith(104 + 31, "") + streamName + Base64.endsWith(494 / 138, "");
		
		if (itemsByPlaylistIndex != null && !itemsByPlaylistIndex.isEmpty())
		{
			for(Long key: itemsByPlaylistIndex.keySet())
			{
				str += String.format(Base64.endsWith(1140 / 235, ""), key, itemsByPlaylistIndex.get(key));
			}
		}

		return str;
	}

}
