/*
 * Keeps the alignment entries for a group of recorded streams at different bitrates, and maps a
 * requested playlist index or time to the store and store index that actually hold data. The
 * constructor orders the stores by bitrate, registers this object as a recording listener on each
 * one, and reads gap sizes, debug flags and the time scale from the application's DVR properties.
 * A lookup first tries the requesting stream's own entry. If that entry has no data, the lookup
 * triggers a recalculation and then searches the lower-bitrate entries, nearest first, and then
 * the higher ones. Subclasses supply recalculateAlignment; the methods here decide when it runs.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> 					loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Both gap sizes are fallbacks that the constructor replaces with configured values when
	 * present; getMinimumGapSize picks one by the current time scale.
	 */
	protected int 																minimumPacketTimeGapSize = 100;
	protected int 																minimumUtcTimeGapSize = 750;
	/**
	 * streamMap and sortedMap are filled only by add and are read under the instance lock;
	 * sortedMap keys by bitrate, so two entries with the same bitrate leave only the later one
	 * there.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> 					streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> 					sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Built once in the constructor by pairing bitrates and stores by position; a repeated bitrate
	 * keeps the later store.
	 */
	protected TreeMap<Long, IDvrStreamStore> 									orderedStores= new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Used as the channel type in every manifest lookup; the constructor sets it to 8 if any store
	 * reports no video.
	 */
	protected int 																alignmentType = 9;	// default to video
	protected IDvrConstants.DvrTimeScale 										timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	protected String 															id;
	protected String 															debugId;
	
	protected boolean 															doDebug = false;
	protected boolean 															doAlignmentResolutionDebug = false;
	protected WMSProperties														properties = new WMSProperties();
	
	/**
	 * stores must have at least as many elements as bitrates, or stores.get throws while the map
	 * is built.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		int pos=0;
		
		for(Long bitrate : bitrates)
			orderedStores.put(bitrate, stores.get(pos++));
		
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		this.debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		for(IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		// Only the first store's application instance supplies the DVR properties.
		IApplicationInstance namespace = null;
		for(IDvrStreamStore store : stores)
		{
			if(namespace == null)
				namespace= store.getAppInstance();
			
			if(!store.hasVideo())
				alignmentType = 8;
		}
		
		if(namespace != null)
		{
			WMSProperties dvrProperties = namespace.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.endsWith(32 - -7, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.endsWith(61 * 17, ""), minimumUtcTimeGapSize);
		// The default here is doDebug, which is still false because doDebug is only read on the
		// next line.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.copyValueOf("", 6 + 6), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.copyValueOf("", 63 * 7), doDebug);
		
		// An explicit setting forces UTC time; otherwise DvrMbrUtils chooses the scale from the
		// stores.
		boolean alignByUTC = properties.getPropertyBoolean(JSON.copyValueOf("", -46 - 37), false);
		if (alignByUTC) {
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else	//  choose time scale based on the stores
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Registers the entry under both keys so name lookups and bitrate-ordered scans see the same
	 * objects.
	 */
	public synchronized void add(DvrPlaylistAlignmentEntry pae)
	{
		streamMap.put(pae.getStreamName(), pae);
		sortedMap.put(pae.getBitRate(), pae);
	}
	
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Walks the entries in ascending bitrate and stops at the store's own stream, so the result
	 * holds the lower-bitrate entries in ascending order; if the stream has no entry, every entry
	 * is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> res = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if(pae.getStreamName().equals(store.getStreamName()))
				break;
			res.add(pae);
		}
		return res;
	}
	
	/**
	 * Returns the entries after the store's own stream in ascending bitrate; the result is empty
	 * if the stream has no entry.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundSelf = false;
		List<DvrPlaylistAlignmentEntry> res = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry pae : sortedMap.values())
		{
			if(pae.getStreamName().equals(store.getStreamName()))
				foundSelf = true;
			else if(foundSelf)
				res.add(pae);
		}
		return res;
	}


	/**
	 * Requires an entry registered under the store's stream name, because the entry returned by
	 * get is used without a null check.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(763 / 216, ""), store.getStreamName(), index));
				for(DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 758 / 171) + pae);
				}
			}
		}
		
		DvrPlaylistAlignmentEntry pae = this.get(store.getStreamName());
		return pae.getPlaylistIndex(index);
	}
	
	/**
	 * Starts from an identity mapping with no store. A missing entry leaves storeIndex equal to
	 * index and altStore null. When nothing usable is found, the result carries a null store,
	 * index -1 and offset 0.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long storeIndex = index;
		long deltaOffset = 0;
		IDvrStreamStore altStore = null;

		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", -38 - 5), debugId, store.getStreamName(), index));
				for(DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(106 - 81, "") + pae);
				}
			}
		}
		// Recalculates first, so entries that end before the requested index are extended before
		// they are consulted.
		recalculateIfIndexOutOfRange(index);
		DvrPlaylistAlignmentEntry pae = this.get(store.getStreamName());

		boolean hasAlt = false;
		if(pae != null)
		{
			hasAlt = pae.hasAlternative(index);
			if(!hasAlt)
			{
				storeIndex = pae.getStoreIndex(index);
				deltaOffset = pae.getStoreDelta(index);
				altStore = store;

				// A negative store index skips the manifest check and is returned as it is, paired
				// with this store.
				if(storeIndex >= 0)
				{
					// check to see that we really have data at this index
					DvrManifestEntry me = altStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if (me == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(1068 / 201, ""), index, store.getStreamName(), storeIndex));
						hasAlt = true;
						// Recalculates before the alternative search below, so that search sees
						// the refreshed entries.
						recalculateAlignment(false);
						storeIndex = -1;
						altStore = null;
						deltaOffset = 0;
					}
				}
			}
			if(hasAlt)
			{
				// Searches lower bitrates from the nearest downward, then higher bitrates upward,
				// and takes the first entry that holds the index.
				DvrPlaylistAlignmentEntry altPae = findAlignmentByIndex(store, index);
				if(altPae != null)
				{
					altStore = altPae.getStore();
					storeIndex = altPae.getStoreIndex(index);
					deltaOffset = altPae.getStoreDelta(index);
					// check to be sure we actually have this index within the store manifest (gaps?)
					DvrManifestEntry me = altStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(35 * 29, ""), index, altStore, storeIndex, deltaOffset, me));
					if(me == null) 
					{
						altStore = null;
						storeIndex = -1;
						deltaOffset = 0;
					}
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(1323 / 247, ""),  store, index));
				}
			}
		}

		DvrMbrAlignedEntry alignEntry = new DvrMbrAlignedEntry(store, index, altStore, storeIndex, deltaOffset);

		if(doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(45 + 5, ""), store.getStreamName(), index, alignEntry));
		return alignEntry;
	}

	/**
	 * The offset in the result is time minus the store-adjusted time. For example, a request at
	 * 10000 that maps to 9800 in the chosen store gives 200. If no entry exists for the stream,
	 * the offset is 0.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		int storeIndex = -1;
		IDvrStreamStore altStore = null;
		long storeTime = time;

		if(doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", -6 - -5), store.getStreamName(), time));
				for(DvrPlaylistAlignmentEntry pae : sortedMap.values())
				{
					logStoreManifest(pae.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(1099 / 245, "") +pae);
				}
			}
		}
		// Unlike the index path, this method runs the full high-water check, which may rebuild the
		// alignment completely.
		recalculateHighwater();

		DvrPlaylistAlignmentEntry pae= get(store.getStreamName());
		if (pae != null) {
			boolean hasAlt = pae.hasAlternativeByTime(time);
			if (!hasAlt)
			{
				// check to see if we really have data at this time 
				storeTime = pae.getStoreAdjustedTime(time);
				DvrManifestEntry me = store.getRecordedEntryByTime(alignmentType, storeTime);
				// When no entry matches the adjusted time exactly, the method retries at the
				// store's closest start time before treating the data as missing.
				if (me == null) {
					long altTime = store.getClosestStartTime(alignmentType, storeTime);
					me = store.getRecordedEntryByTime(alignmentType, altTime); 
				}
				if (me == null) {
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", -54 - 8), time, store.getStreamName(), storeTime));
					hasAlt = true;
					recalculateAlignment(false);
					altStore = null;
				}
				else {
					storeIndex = me.getIndex();
					altStore = store;
				}
			}
			if (hasAlt) {
				DvrPlaylistAlignmentEntry altPae = findAlignmentByTime(store, time);
				if (altPae != null) {
					storeTime = altPae.getStoreAdjustedTime(time);
					altStore = altPae.getStore();
					DvrManifestEntry me = altStore.getRecordedEntryByTime(alignmentType, storeTime);
					if(me == null)
					{
						altStore = null;
						storeIndex = -1;
					}
					else {
						storeIndex = me.getIndex();
					}
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 41 * 53), time, altStore, storeTime, me));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(23 * 53, ""), store, time));
				}
			}
		}
		// If no alternative entry is found, storeTime keeps its last computed value, so the offset
		// still reflects the stream's own adjustment.
		DvrMbrAlignedEntry alignEntry = new DvrMbrAlignedEntry(store, time, altStore, storeIndex, time - storeTime);
		if(doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", -2 - 11), store.getStreamName(), time, alignEntry));
		return alignEntry;
	}

	/**
	 * Always reads channel 9, whatever alignmentType is, and calls methods on the first and last
	 * entries without null checks.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug) {
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry first = manifestChannel.getFirstEntry();
			DvrManifestEntry last = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 662 / 141), store.getStreamName(), first.getIndex(), last.getIndex(), first, last));
		}
	}

	/**
	 * With two or more entries, asks for a partial recalculation if any entry's last playlist
	 * index is below the requested index and that entry does not hold the index; needsFullRebuild
	 * stays false here.
	 */
	private final void recalculateIfIndexOutOfRange(long index)
	{
		boolean inRange = false;
		boolean needsFullRebuild = false;

		DvrPlaylistAlignmentEntry[] playlistAlignmentEntries = null;

		synchronized(this)
		{
			// Copies the entries under the lock so the entry calls below run without holding it.
			playlistAlignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		if(playlistAlignmentEntries.length > 1)
		{

			for(DvrPlaylistAlignmentEntry pae : playlistAlignmentEntries)
			{
				if ((index > pae.getLastPlaylistIndex()) && !pae.hasEntry(index))
				{
					inRange = true;
					break;
				}
			}
		}

		if (inRange)
			recalculateAlignment(needsFullRebuild);
	}

	/**
	 * A full rebuild takes precedence over a partial recalculation; if neither check passes,
	 * nothing runs.
	 */
	public void recalculateHighwater()
	{
		if (needsFullRebuild()) 
			recalculateAlignment(true);
		else if (this.needsRecalculated()) 
			recalculateAlignment(false);
	}

	public abstract void recalculateAlignment(boolean needsFullRebuild);
	
	/**
	 * Returns false with fewer than two entries. Otherwise it returns true once some entry has
	 * ended on a gap and some entry has a delta above 500, with both flags kept across iterations.
	 * It also returns true when any pair of deltas differs by more than 100; for example, 40 and
	 * 180 differ by 140, which gives true.
	 */
	public boolean needsRecalculated()
	{
		boolean hasGap = false;
		boolean hasLargeDelta = false;
		
		DvrPlaylistAlignmentEntry[] playlistAlignmentEntries = null;
		synchronized(this)
		{
			playlistAlignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

			if(playlistAlignmentEntries.length <= 1)
				return false;
		}

		for(int i=0; i<playlistAlignmentEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry pae = playlistAlignmentEntries[i];
			
			if(pae.endedOnGap())
				hasGap = true;
			long delta = pae.getDeltaSinceLastAlignment(this.alignmentType);
			if(Math.abs(delta) > 500) 	// max tolerance for delta
			{
				hasLargeDelta = true;
			}
			if(hasGap && hasLargeDelta)
				return true;
			
			for(int j=i+1; j<playlistAlignmentEntries.length; j++)
			{
				long rdelta = playlistAlignmentEntries[j].getDeltaSinceLastAlignment(this.alignmentType);
				
				if(Math.abs(delta - rdelta)>100)	// max tolerance for two alignment entries to be off from each other
					return true;
			}
		}
		return false;
	}
	
	/**
	 * With no entries, returns false; with one entry, returns true only if it has no store items.
	 * With several entries, returns true once any entry's last aligned store index is no longer
	 * found in its store's manifest. An exception during that lookup counts as found.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] playlistAlignmentEntries = null;
		synchronized(this)
		{
			playlistAlignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

			if(playlistAlignmentEntries.length < 1)
				return false;
			else if(playlistAlignmentEntries.length == 1)
			{
				if(playlistAlignmentEntries[0].getStoreItems().isEmpty())
					return true;
				return false;
			}
		}

		for(int i=0; i<playlistAlignmentEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry pae = playlistAlignmentEntries[i];
			
			long lastStoreIndex = pae.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry mei = pae.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) lastStoreIndex);
				if(mei == null)
					return true;
			}
			catch(Exception err)
			{
			}
		}
		return false;
	}
	
	
	/**
	 * The lower-bitrate list is reversed so the nearest lower bitrate is tried first; higher
	 * bitrates are tried only if none of the lower ones matches.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry res = null;
		
		List<DvrPlaylistAlignmentEntry> aeList = this.getAlignmentsBefore(store);
		if(!aeList.isEmpty())
		{
			Collections.reverse(aeList);
			res = findEntryByIndex(index, aeList);
		}
		
		if(res == null)
		{
			aeList = this.getAlignmentsAfter(store);
			if(!aeList.isEmpty())
				res = findEntryByIndex(index, aeList);
		}
		return res;
	}
	
	/**
	 * Uses the same search order as findAlignmentByIndex, matching by time instead of index.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry res = null;
		List<DvrPlaylistAlignmentEntry> entryList = this.getAlignmentsBefore(store);
		if(!entryList.isEmpty())
		{
			Collections.reverse(entryList);
			res = findEntryByTime(time, entryList);
		}
		
		if(res == null)
		{
			entryList = this.getAlignmentsAfter(store);
			if(!entryList.isEmpty())
				res = findEntryByTime(time, entryList);
		}
		return res;
	}
	
	
	/**
	 * Returns the first entry in list order that holds the time, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> aeList)
	{
		DvrPlaylistAlignmentEntry res = null;
		for(DvrPlaylistAlignmentEntry pae : aeList)
		{
			if(pae.hasEntryByTime(time))
			{
				res = pae;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Returns the first entry in list order that holds the index, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> aeList)
	{
		DvrPlaylistAlignmentEntry res = null;
		for(DvrPlaylistAlignmentEntry pae : aeList)
		{
			if(pae.hasEntry(index))
			{
				res = pae;
				break;
			}
		}
		return res;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getDebugId()
	{
		return debugId;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * TreeMap.keySet is a view backed by the map, so the lock covers only this call.
	 */
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	/**
	 * headMap excludes the given bitrate, and the result is copied into a new set. For example,
	 * with bitrates 300, 800 and 1500, passing 800 returns only 300.
	 */
	public synchronized Set<Long> getLowerBitRates(Long bitrate)
	{
		Set<Long> keys = orderedStores.headMap(bitrate).keySet();
		Set<Long> res = new TreeSet<Long>();
		res.addAll(keys);
		return res;
	}
	/**
	 * tailMap includes the given bitrate, so it is removed after copying; with 300, 800 and 1500,
	 * passing 800 returns only 1500.
	 */
	public synchronized Set<Long> getHigherBitRates(Long bitrate)
	{
		Set<Long> keys = orderedStores.tailMap(bitrate).keySet();
		Set<Long> res = new TreeSet<Long>();
		res.addAll(keys);
		res.remove(bitrate);
		return res;
	}
	
	
	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}


	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate) {
		return sortedMap.get(bitrate);
	}


	public IDvrConstants.DvrTimeScale getTimeScale() {

		return this.timeScale;
	}

	/**
	 *	set the current time scale for this playlist
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		 this.timeScale = scale;
	}

	/**
	 *	return the minimum gap size for current timescale
	 */
	public int getMinimumGapSize() {
		return (this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	/**
	 * Of the listener callbacks, only timeReset acts; the recording state changes are ignored.
	 */
	public void recordingResumed(IDvrStreamStore store) {
		
	}

	public void recordingStarted(IDvrStreamStore store) {
		
	}

	public void recordingStopped(IDvrStreamStore store) {
		
	}

	public void recordingPaused(IDvrStreamStore store) {
		
	}

	public void recordingReset(IDvrStreamStore store) {
		
	}

	/**
	 * A time reset in any store re-runs the high-water check, which may rebuild the whole
	 * alignment.
	 */
	public void timeReset(IDvrStreamStore ownerStore, long systemTime, long diffTime, TimeMapRecord tmRecord) {

		recalculateHighwater();
	}
}
