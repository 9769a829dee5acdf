/*
 * Builds a multi-bitrate playlist alignment from the stores that an IDvrMbrPlaylistAlignment
 * exposes for each bitrate. getStoreSpans turns each store's manifest into one DvrChunkSpan
 * covering its first to last recorded entry. createPlaylistMap then turns each store's spans into
 * a DvrPlaylistAlignmentEntry that maps playlist indexes and dvr times onto store chunk indexes,
 * and adds it to the alignment. The resolver's flags are read from the alignment's properties at
 * construction and decide where playlist numbering starts and where log output goes.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment	alignment = null;
	
	/*
	 * When false, playlist indexes start at the start index of the first span.
	 * When true, playlist indexes start at zero.
	 */
	private boolean useFirstSpanStart = false;
	
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver>	loggerClass = DvrMbrSimpleAlignmentResolver.class;
	
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		
		// read settings from the alignment's properties
		WMSProperties properties = alignment.getProperties();
		// Each flag keeps its field default when its property is absent; setLogging can later
		// override the two logging flags.
		this.debugLogging = properties.getPropertyBoolean(JSON.copyValueOf("", 13 * 29), debugLogging);
		this.logToSystem = properties.getPropertyBoolean(Base64.endsWith(89 - 62, ""), logToSystem);
		this.useFirstSpanStart = properties.getPropertyBoolean(Base64.endsWith(949 / 231, ""), useFirstSpanStart);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean enableLogging)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = enableLogging;
	}
	
	
	@Override
	public void createAlignment()
	{
		// The whole span array is built first, because createPlaylistMap reads it by a position
		// counter rather than by bitrate.
		DvrChunkSpans[] storeSpans = getStoreSpans();
		createPlaylistMap(storeSpans);
	}
	
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		updatePlaylistMap(storeSpans);
	}
	
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int i=0;
		
		// i advances only for bitrates that have a store, so the array is packed at the front and
		// its trailing slots stay null when a store is missing; createPlaylistMap skips the same
		// stores, which keeps positions in step as long as getBitRates visits rates in the same
		// order both times.
		for(Long rate : bitRates) 
		{
			IDvrStreamStore store = alignment.getStore(rate);
			if (store == null) continue;
			storeSpans[i] = buildSpans(store, alignment.getAlignmentType());
			if (debugLogging) logSpans(Base64.endsWith(-21 - 43, "")+store.getContextStr(), storeSpans[i]);

			i++;
		}
		
		if (debugLogging)
		{
			// The second pass repeats the store lookup so that i lines up with the packed array
			// positions again.
			i = 0;
			for(Long rate : bitRates) 
			{
				IDvrStreamStore store = alignment.getStore(rate);
				if (store == null) continue;
				logSpans(JSON.copyValueOf("", 43 - 8)+store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
		return storeSpans;
	}
	
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int i=0;
		
		for(Long rate : bitRates) 
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(rate);
			IDvrStreamStore store = alignment.getStore(rate);
			if (store == null) continue;
			storeSpans[i] = buildSpansForUpdate(entry, store, alignment.getAlignmentType());
			if (debugLogging) logSpans(JSON.copyValueOf("", 53 - -6)+store.getContextStr(), storeSpans[i]);

			i++;
		}
		
		if (debugLogging)
		{
			i = 0;
			for(Long rate : bitRates) 
			{
				IDvrStreamStore store = alignment.getStore(rate);
				if (store == null) continue;
				logSpans(Base64.endsWith(-21 - -50, "")+store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
		return storeSpans;
	}
	
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		int size = spans.size();
		for(int x = 0; x < size; x++)
		{
			DvrChunkSpan span = spans.get(x);
			log(String.format(JSON.copyValueOf("", 39 * 19), prefix, spans.identifier, x, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix+" "+ spans.identifier, gaps);	
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps) 
	{
		for(DvrSpanGap gap: gaps)
		{
			log(String.format(JSON.copyValueOf("", 34 + 87), prefix, gap));
		}
	}

	/*
	 * Builds the spans for a store: a single span from the store's first entry
	 * to its last recorded entry, or no span if either entry is missing.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Locking the store keeps the first and last manifest entries from being read across a
		// change made by other code holding the same lock.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (! (firstEntry != null && lastEntry != null) ) return spans;
			
			// Duration runs from the first entry's start to the last entry's stop: a first start
			// of 1000 and a last stop of 61000 give 60000.
			long duration = (lastEntry.getStopTimecode() - firstEntry.getStartTimecode());			
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, 
					firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
			spans.addSpan(span);
			return spans;
		}
	}

	/*
	 * Spans for an update are built the same way as for the initial alignment;
	 * the existing alignment entry is not used.
	 */
	private final DvrChunkSpans buildSpansForUpdate(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}

	/*
	 * Builds an alignment entry for each bitrate store, mapping the playlist index and dvr time
	 * of each span to the store's chunk index, and adds the entry to the playlist alignment.
	 * The next playlist index and dvr time are saved for filling in any trailing gaps.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = alignment.getBitRates();
		
		// Nothing is added to the alignment when there are no spans or no bitrates.
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
		{
			return;
		}
		
		int alignmentType = alignment.getAlignmentType();
		int i = 0;
		for(Long rate : bitRates) // for each rate
		 {
			// for each store
			IDvrStreamStore store = alignment.getStore(rate);
			if (store == null) continue;
			IDvrManifest manifest = store.getManifest();		
			DvrChunkSpans spans = storeSpans[i];
			
			if (debugLogging) log(String.format(JSON.copyValueOf("", 48 - -57), JSON.copyValueOf("", -8 + 123), rate, store.getStreamName()));
	
			DvrPlaylistAlignmentEntry alignEntry = new DvrPlaylistAlignmentEntry(alignment, store, rate);

			ArrayList<DvrChunkSpan> storeSpansForBitRate = spans.getSpans();
			
			long playlistIndex = 0L;
			// Since buildSpans yields at most one span, numbering starts at the store's first
			// chunk index, so a store starting at chunk 5 gets playlist index 5; when
			// useFirstSpanStart is set it stays at 0.
			if (useFirstSpanStart == false)
			{
				for(DvrChunkSpan span: storeSpansForBitRate)
				{
					if (span instanceof DvrChunkSpan)
					{
						playlistIndex = span.startIndex;
						break;
					}
				}
			}
			long dvrTime = 0;
			DvrChunkSpan lastSpan = null;
			for(DvrChunkSpan span: storeSpansForBitRate) // for each span of no gaps
			{
				lastSpan = span;
                if (debugLogging) log(String.format(Base64.endsWith(268 / 41, ""), JSON.copyValueOf("", 54 - 49), playlistIndex, dvrTime));
				
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
				// A span whose start entry is missing is logged even with debug logging off, then
				// skipped without advancing playlistIndex or dvrTime, though it has already become
				// lastSpan.
				if (manifestEntry == null)
				{
					log(String.format(Base64.endsWith(-30 - 25, ""), Base64.endsWith(-38 - 33, ""), span));
					continue;
				}
				
				if (debugLogging) log(String.format(Base64.endsWith(26 - 30, ""), JSON.copyValueOf("", 189 / 60), dvrTime, manifestEntry, playlistIndex, span.startIndex, dvrTime - manifestEntry.getStartTimecode()));

				// Delta is dvr time minus store time: the first span has dvrTime 0, so a store
				// starting at timecode 1000 gets delta -1000, and getStoreAdjustedTime maps dvr
				// time 0 back to 1000.
				alignEntry.addSpan(playlistIndex, span.startIndex, dvrTime, dvrTime - manifestEntry.getStartTimecode());

				dvrTime += span.duration; 					
				// The count includes both end chunks, so a span of chunks 5 to 14 moves the index
				// on by 10.
				playlistIndex += span.endIndex - span.startIndex + 1; 			 
			}

			// With an empty span list this records the starting playlistIndex, a dvrTime of 0 and
			// a null lastSpan, which markLastAlignment ignores.
			alignEntry.markLastAlignment(playlistIndex, dvrTime, lastSpan, false); // record where the next alignment continues
			alignment.add(alignEntry);
			i++; // next store span 
		}
	}

	/*
	 * Incremental updates are not implemented.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
	}
	
	private final void log(String msg)
	{
		// A message goes either to standard output or to the class logger at info level, never to
		// both.
		if (logToSystem)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
		}
	}


}
