package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>Specify the playlist mapping of media intervals for each bitrate in the playlist.</p>
 * <p> Algorithm
 * <ul>
 * <li>Gather time spans for each MBR playlist component and identify the gaps between spans.</li>
 * <li>Remove from each component the parts of its gaps that all MBR components share.</li>
 * <li>Create a map of component positions using either packet times or utc times. Where a component has a gap, a replacement
 * entry is looked up in another component.</li>
 * </ul>
 * </p>
 * <p>
 * When updating, only the manifest entries that come after the last aligned store index of each component are added
 * to the end of the existing alignment.
 * </p>
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver {
	private boolean logSpanDetails = false;
	private boolean logAlignmentSteps = false;
	private boolean logGapDetails = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;

	private int minimumGapSize;
	
	/**
	 * Maximum distance in ms between the requested time and an alternate entry
	 */
	private int maxAlternateDistance = 1000;
	private boolean skipStartIndex=false;	
	private IDvrMbrPlaylistAlignment playlist;
	

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlist) {
		this.playlist = playlist;
		this.minimumGapSize=playlist.getMinimumGapSize();

		WMSProperties props = playlist.getProperties();
		logSpanDetails = props.getPropertyBoolean(JSON.copyValueOf("", 50-(-41)), logSpanDetails);
		logAlignmentSteps = props.getPropertyBoolean(JSON.copyValueOf("", 43-(-16)), logAlignmentSteps);
		logGapDetails = props.getPropertyBoolean(Base64.endsWith(55*43, ""), logGapDetails);
		logToSystem = props.getPropertyBoolean(JSON.copyValueOf("", 852/189), logToSystem);
		maxAlternateDistance=props.getPropertyInt(Base64.endsWith(860/133, ""), maxAlternateDistance);
		skipStartIndex = props.getPropertyBoolean(JSON.copyValueOf("", 7*21), skipStartIndex);
	}

	public boolean isLogToSystem() {
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logSpanDetails, boolean logAlignmentSteps, boolean logGapDetails) {
		this.logToSystem = logToSystem;
		this.logSpanDetails = logSpanDetails;
		this.logAlignmentSteps = logAlignmentSteps;
		this.logGapDetails = logGapDetails;
	}


	/**
	 * Determines the alignment between each bitrate file.
	 */
	@Override
	public void createAlignment() {
		DvrChunkSpans spans[] = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);		
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}
	
	/**
	 * Updates the alignment at the end of the file
	 */
	@Override
	public void updateAlignment() {
		DvrChunkSpans spans[] = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);		
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}

	
	/**
	 * Build time spans for each playlist component
	 */
	public DvrChunkSpans[] getStoreSpans() {
		Set<Long> bitrates = playlist.getBitRates();
		
		// we reference spans using a sequential index.
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		int spanIndex=0;
		
		// Find tag-availablity intervals in each component.
		for (Long bitrate : bitrates) {
			IDvrStreamStore store = playlist.getStore(bitrate);
			if (store == null)
				continue;
			spans[spanIndex] = buildSpansFromStore(store, playlist.getAlignmentType());
			spans[spanIndex].setBitrate(bitrate);
			if (logSpanDetails)
				logSpans(Base64.endsWith(913/149, "")+store.getContextStr(), spans[spanIndex]);
			spanIndex++;
		}

		if (logSpanDetails) {
			spanIndex=0;
			for (Long bitrate : bitrates) {
				IDvrStreamStore store = playlist.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(Base64.endsWith(110, "")+store.getContextStr(), spans[spanIndex]);
				spanIndex++;
			}
		}

		return spans;
	}

	// Only gathers spans that come after the last aligned store index.
	public DvrChunkSpans[] getStoreSpansUpdate() {
		Set<Long> bitrates = playlist.getBitRates();
		
		// we reference spans using a sequential index.
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		int spanIndex=0;
		
		// Find tag-availablity intervals in each component.
		for (Long bitrate : bitrates) {
			DvrPlaylistAlignmentEntry alignment = playlist.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlist.getStore(bitrate);
			if (store == null)
				continue;
			spans[spanIndex] = buildSpansFromAlignment(alignment,store, playlist.getAlignmentType());
			spans[spanIndex].setBitrate(bitrate);
			if (logSpanDetails)
				logSpans(JSON.copyValueOf("", -42-39)+store.getContextStr(), spans[spanIndex]);
			spanIndex++;
		}
		
		if (logSpanDetails) {
			spanIndex=0;
			for (Long bitrate : bitrates) {
				IDvrStreamStore store = playlist.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(JSON.copyValueOf("", 31-56)+store.getContextStr(), spans[spanIndex]);
				spanIndex++;
			}
		}
				
		return spans;
	}


	private final void logSpans(String region, DvrChunkSpans spans) {
		int n = spans.size();
		for (int i=0; i < n; i++) {
			DvrChunkSpan span=spans.get(i);
			logMessage(String.format(Base64.endsWith(-62-57, ""), region, spans.identifier,  i, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(region+" "+spans.identifier, gaps);
	}



	private final void logGaps(String region, TreeSet<DvrSpanGap> gaps) {
		for (DvrSpanGap gap : gaps)
			logMessage(String.format(JSON.copyValueOf("", 988/151), region, gap));
	}

	/**
	 * Builds the spans of a store that come after the last aligned store index of the alignment entry.
	 * 
	 * <ul>
	 * <li>Find the next manifest entry after those represented in the alignment</li>
	 * <li>Build the spans from that entry up to the last recorded entry</li>
	 * </ul>
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignment, IDvrStreamStore store, int alignmentType) {
		synchronized(store) {
			DvrChunkSpans spans=new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, alignment.getLastAlignmentStoreIndex()+1);
			if (logSpanDetails)
				logWarning(String.format(JSON.copyValueOf("", 33-4),store.getContextStr(), alignment.getBitRate(), alignment.getLastAlignmentStoreIndex(), alignment.getLastPlaylistIndex(), manifestEntry));


			if (manifestEntry == null) {
				manifestEntry = manifest.getFirstEntry(alignmentType);
				if (logSpanDetails)
					logWarning(String.format(Base64.endsWith(333/72, ""), store.getContextStr(), alignment.getBitRate(), manifestEntry));

				// the first entry has already been aligned, so there is nothing new
				if (manifestEntry.getIndex() <= alignment.getLastAlignmentStoreIndex())
					manifestEntry=null;
			}

			DvrManifestEntry firstEntry = manifestEntry;
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if (firstEntry == null || lastEntry == null) {
				if (logSpanDetails)
					logWarning(String.format(JSON.copyValueOf("", 57-11), store.getContextStr(), alignment.getBitRate(), firstEntry, lastEntry));
				return spans;
			}

			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// Get the start index for time map records. In some cases we might start in the middle of a time map record 
			DvrManifestTimeMapEntry timeMapEntry=(DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);			
			int startIndex=timeMapEntry.getIndex();
			
			// get the last time map record for the entire dvr file, not just the indicated range
			DvrManifestTimeMapEntry lastTimeMapEntry=(DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			List records = timeMap.getRecordedEntriesInRange(startIndex, lastTimeMapEntry.getIndex());

			// calculate timeline positions and durations
			int n=records.size();
			long durations[]=new long[n];
			long indices[]= new long[n+1];

			// extend to end of interval.
			long lastTimecode= firstEntry.getStartTimecode();
			indices[0]=firstEntry.getIndex();
			for(int i=1; i < n; i++) {
				DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) records.get(i);
				long dvrTime=record.getTimeMapping().dvrTime;
				indices[i]=record.getChunkIndex();
				durations[i-1]=dvrTime-lastTimecode;
				lastTimecode=dvrTime;
			}
			durations[n-1]=lastEntry.getStopTimecode()-lastTimecode;
			indices[n]=lastEntry.getIndex()+1;

			for(int i=0; i < n; i++) {
				DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) records.get(i);
				DvrChunkSpan span = DvrChunkSpan.create(record.getTimeMapping());
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i+1]-1;

				// adjust start value to match alignment interval.
				if (i == 0) {
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
			return spans;
		}
	}

	/**
	 * Builds the spans of a store from its manifest entries and time map.
	 */
	private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore store, int alignmentType) {
		synchronized(store) {
			String streamName = store == null ? "" : store.getStreamName();
			if (streamName == null)
				streamName = "";
			DvrChunkSpans spans=new DvrChunkSpans(streamName);
			try {
				IDvrManifest manifest = store.getManifest();
				if (manifest == null) {
					logWarning(String.format(JSON.copyValueOf("", 437/99), JSON.copyValueOf("", 23*61),streamName));
					return spans;
				}

				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

				if (firstEntry == null || lastEntry == null) {
					logWarning(String.format(Base64.endsWith(419/94, ""), JSON.copyValueOf("", 54-41),streamName, firstEntry, lastEntry));
					return spans;
				}

				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap != null) {
					// Get the start index for time map records. In some cases we might start in the middle of a time map record 
					DvrManifestTimeMapEntry timeMapEntry=(DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
					if (timeMapEntry == null) {
						logWarning(String.format(JSON.copyValueOf("", 39*3), Base64.endsWith(-63-11, ""),streamName, firstEntry));
						return spans;
					}

					
					// get the last time map record for the entire dvr file, not just the indicated range					
					DvrManifestTimeMapEntry lastTimeMapEntry=(DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
					if (lastTimeMapEntry == null) {
						logWarning(String.format(JSON.copyValueOf("", 17-1), Base64.endsWith(9*19, ""),streamName));
						return spans;
					}					
					
					int startIndex=timeMapEntry.getIndex();
					List records = timeMap.getRecordedEntriesInRange(startIndex, lastTimeMapEntry.getIndex() );
					if (records == null) {
						logWarning(String.format(Base64.endsWith(37*31, "" ), Base64.endsWith(603/139, ""),streamName, startIndex, lastTimeMapEntry.getIndex()));
						return spans;
					}

					// calculate timeline positions and durations
					int n=records.size();
					long durations[]=new long[n];
					long indices[]= new long[n+1];

					// extend to end of interval.
					long lastTimecode= firstEntry.getStartTimecode();					
					indices[0] = firstEntry.getIndex();
					for(int i=1; i < n; i++) {
						DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) records.get(i);
						long dvrTime=record.getTimeMapping().dvrTime;
						indices[i] = record.getChunkIndex();						
						durations[i-1]=dvrTime-lastTimecode;
						lastTimecode=dvrTime;
					}
					durations[n-1]=lastEntry.getStopTimecode()-lastTimecode;
					indices[n]= lastEntry.getIndex()+1;
					

					for(int i=0; i < n; i++) {
						DvrManifestTimeMapEntry record = (DvrManifestTimeMapEntry) records.get(i);
						DvrChunkSpan span = DvrChunkSpan.create(record.getTimeMapping());
						span.duration = durations[i];
						span.startIndex = indices[i];
						span.endIndex = indices[i+1]-1;
						// adjust start value to match alignment interval.
						if (i == 0) {
							span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
							span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
							span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
						}
						spans.addSpan(span);
					}
					return spans;
				}
				logWarning(String.format(JSON.copyValueOf("", 1499/229), JSON.copyValueOf("", 17*61), streamName));				
			}catch(Exception ex) {
				logWarning(String.format(JSON.copyValueOf("", 609/129), JSON.copyValueOf("", 728/197), streamName, ex.getMessage()));
			}
			return spans;
		}
	}


	/**
	 * Look for an entry of another bitrate that matches the requested time.
	 * Lower bitrates are scanned from the highest down, then higher bitrates in playlist order. <br>
	 * 
	 * <ul>
	 * <li>An alternate store must have video if the current store has video.</li>
	 * <li>An alternate store must have audio if the current store has audio.</li>
	 * <li>The first entry closer than the maximum alternate distance is returned.</li>
	 * <li>Otherwise the entry closest to the requested time is returned.</li>
	 * <li>Returns null if no alternate is found.</li>
	 * </ul>
	 * 
	 * @param store the current store.
	 * @param alignmentType
	 * @param time the time to search for.
	 * @param timeScale used to search the list of keys
	 * @param bitrate the bitrate of the current store.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long time, DvrTimeScale timeScale, Long bitrate) {
		
		// when no entry falls within the maximum distance then we return the entry with the smallest distance to the search time.
		long shortestDistance=Long.MAX_VALUE;
		DvrMbrAlternateEntry shortestEntry=null;
		if (logAlignmentSteps)
			logMessage(JSON.copyValueOf("", 25*63)+time+Base64.endsWith(114+78, "")+timeScale+Base64.endsWith(71-52, "")+bitrate);

		boolean storeHasAudio=false;
		if (store.hasAudio())
			storeHasAudio=true;

		boolean storeHasVideo=false;
		if (store.hasVideo())
			storeHasVideo=true;

		// first look at lower bitrate playlist components 
		Set<Long> lowerBitrates = playlist.getLowerBitRates(bitrate);
		if (CollectionUtils.isEmpty(lowerBitrates) == false) {
			String tag=Base64.endsWith(399/107, "");		
			Long[] bitrates = lowerBitrates.toArray(new Long[0]);
			
			for(int i=bitrates.length-1; i >= 0; i--) {
				Long altBitrate=bitrates[i];
				IDvrStreamStore altStore = playlist.getStore(altBitrate);
				if (storeHasAudio && altStore.hasAudio() == false)
					continue;
				if (storeHasVideo && altStore.hasVideo() == false)
					continue;

				DvrManifestEntry entry=findManifestEntry(alignmentType, time, timeScale, altStore);
				if (entry != null) {
					DvrMbrAlternateEntry altEntry = new DvrMbrAlternateEntry(entry, altStore);
					long distance= Long.MAX_VALUE;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						distance = Math.abs(entry.getPacketStartTime()-time);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						distance = Math.abs(entry.getUtcStartTime()-time);
					else
						distance = Math.abs(entry.getStartTimecode()-time);
					
					if (distance < this.maxAlternateDistance) {
						if (logAlignmentSteps)
							logMessage(String.format(JSON.copyValueOf("", 11+79), Base64.endsWith(21*9, ""), tag, bitrate,altStore.getStreamName(), entry ));
						return altEntry;						
					}
					if (distance < shortestDistance) {
						if (logAlignmentSteps)
							logMessage(String.format(JSON.copyValueOf("", 668/182), Base64.endsWith(343/93, ""), tag, bitrate, distance, altStore.getStreamName(), entry ));
						
						shortestDistance=distance;
						shortestEntry=altEntry;
					}
				}
				
			}
		}

		Set<Long> higherBitrates = playlist.getHigherBitRates(bitrate);
		if (CollectionUtils.isEmpty(higherBitrates) == false) {
			String tag=JSON.copyValueOf("", -48-21);

			for(Long altBitrate : higherBitrates) {
				IDvrStreamStore altStore = playlist.getStore(altBitrate);
				if (storeHasAudio && altStore.hasAudio() == false)
					continue;
				if (storeHasVideo && altStore.hasVideo() == false)
					continue;

				DvrManifestEntry entry=findManifestEntry(alignmentType, time, timeScale, altStore);
				if (entry != null) {
					DvrMbrAlternateEntry altEntry = new DvrMbrAlternateEntry(entry, altStore);
					long distance= Long.MAX_VALUE;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						distance = Math.abs(entry.getPacketStartTime()-time);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						distance = Math.abs(entry.getUtcStartTime()-time);
					else
						distance = Math.abs(entry.getStartTimecode()-time);
					
					if (distance < this.maxAlternateDistance) {
						if (logAlignmentSteps)
							logMessage(String.format(Base64.endsWith(-5-59, ""), JSON.copyValueOf("", 564/126), tag, bitrate,altStore.getStreamName(), entry ));
						return altEntry;						
					}
					if (distance < shortestDistance) {
						if (logAlignmentSteps)
							logMessage(String.format(Base64.endsWith(29-15, ""), JSON.copyValueOf("", 1502/239), tag, bitrate, distance, altStore.getStreamName(), entry ));

						shortestDistance=distance;
						shortestEntry=altEntry;
					}
				}
			}						
		}
		
		if (logAlignmentSteps && shortestEntry == null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-53-57, ""), Base64.endsWith(13*55, "")));
		
		return shortestEntry;
	}

	private final DvrManifestEntry findManifestEntry(int alignmentType, long time, DvrTimeScale timeScale, IDvrStreamStore altStore) {
		IDvrManifest altManifest = altStore.getManifest();
		IDvrTimeMap  altTimeMap = altManifest.getTimeMap();

		if (altTimeMap.containsTime(time, timeScale) == false)
			return null;

		long altDvrTime = altTimeMap.toDvr(time, timeScale);
		long mapTime = altManifest.getClosestStartTime(alignmentType, altDvrTime);
		
		long distance=Math.abs(mapTime-altDvrTime);
		if (distance > maxAlternateDistance)
			return null;

		return altManifest.getRecordedEntryByTimeKey(alignmentType, mapTime);			
	}		

	/**
	 * Adds a gap to a track wherever a span starts later than the end of the previous span
	 * by more than the minimum gap size.
	 * 
	 * @param spans an array of dvr-component spans and gaps.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spans) {
		DvrTimeScale timeScale= playlist.getTimeScale();
		int alignSize = playlist.getMinimumGapSize();

		long curUtcTime=0;
		long curPacketTime=0;
		long curDuration=0;

		long nextStartTime=0;

		int spanIndex=0;
		for(DvrChunkSpans track : spans) {
			if (track == null)
				continue;
			int size = track.size();
			if (size == 0)
				continue;
			DvrChunkSpan span=track.get(0);
			curPacketTime=span.packetTimecode;
			curUtcTime = span.utcTimecode;

			// gaps between consecutive spans of the track
			curDuration = span.duration;
			for(int i=1; i < size; i++) {
				DvrChunkSpan nextSpan=track.get(i);

				if (logAlignmentSteps)
					logMessage(String.format(JSON.copyValueOf("", 39*21), JSON.copyValueOf("", 260/57), spanIndex, i, nextSpan, timeScale));

				if (nextSpan == null)
					continue;

				long nextPacketTimecode=nextSpan.packetTimecode;
				long nextUtcTimecode=nextSpan.utcTimecode;

				if(timeScale == DvrTimeScale.PACKET_TIME) {					
					nextStartTime=  curPacketTime+curDuration;
					if (Math.abs(nextStartTime - nextPacketTimecode)> alignSize) {
						if (nextPacketTimecode > nextStartTime ) {
							DvrSpanGap fillerGap = new DvrSpanGap(timeScale, nextStartTime, nextPacketTimecode);
							track.addGap(fillerGap);
							if (logAlignmentSteps)
								logMessage( String.format(Base64.endsWith(23*7, ""), Base64.endsWith(451/93, ""), fillerGap));
						} else if (logAlignmentSteps)
							logMessage(String.format(Base64.endsWith(23*19, ""), JSON.copyValueOf("", 47*17), nextStartTime, nextPacketTimecode));
					}

				} else {
					nextStartTime=curUtcTime+curDuration;

					if (Math.abs(nextStartTime -  nextUtcTimecode) > alignSize ) {
						if (nextUtcTimecode > nextStartTime ) {
							DvrSpanGap fillerGap = new DvrSpanGap(timeScale, nextStartTime , nextUtcTimecode);
							track.addGap(fillerGap);							
							if (logAlignmentSteps)
								logMessage(String.format(Base64.endsWith(9*25, ""), Base64.endsWith(-35-13, ""), fillerGap));

						} else if (logAlignmentSteps)
							logMessage(String.format(JSON.copyValueOf("", 44+123), JSON.copyValueOf("", 799/205), nextStartTime, nextUtcTimecode));
					}
				}

				curPacketTime=nextPacketTimecode;
				curUtcTime=nextUtcTimecode;
				curDuration = nextSpan.duration;
			}
			spanIndex++;
		}
	}
	
	/**
	 * Locate and add gaps at either end of each dvr-component. The end time of the alignment is the max end-time
	 * of all dvr-components.
	 * 
	 * Important: this includes components with no extracted spans.
	 * 
	 * <ul>
	 * <li>A gap starts at the end of the last aligned span of the component, or at the earliest start time of all components if there is none.</li>
	 * <li>In the case where a dvr-component has no spans, a single gap fills the time range up to the end time.</li>
	 * <li>In the case where a dvr-component has spans, gaps are added before the first span and after the last span.</li>
	 * </ul>
	 * 
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spans) {
		DvrTimeScale timeScale= playlist.getTimeScale();
		int alignSize = playlist.getMinimumGapSize();

		boolean hasSpans=false;					// There is 1 or more dvr-components with spans.

		// find the min start time and the max end time accross all spans.
		long firstExaminedTime=-1;
		long lastExaminedTime=-1;
		long curStartTime=0;

		for(DvrChunkSpans track : spans) {
			long curEndTime = 0;

			if (track == null)
				continue;

			if (track.size() == 0) {

				long bitrate=track.getBitrate();
				DvrPlaylistAlignmentEntry alignEntry = playlist.getAlignmentByBitrate(bitrate);			
				if (alignEntry != null) {
					DvrChunkSpan lastAlignSpan = alignEntry.getLastSpan();
					// use the end of the last aligned span
					if (lastAlignSpan != null) {
						long duration = lastAlignSpan.duration;
						if(timeScale == DvrTimeScale.PACKET_TIME)
							curEndTime = lastAlignSpan.getPacketTimecode()+duration;
						else if(timeScale == DvrTimeScale.UTC_TIME)
							curEndTime = lastAlignSpan.getUtcTimecode()+duration;
						else
							curEndTime = lastAlignSpan.getDvrTime()+duration;

						if (lastExaminedTime == -1)
							lastExaminedTime=curEndTime;
						else
							lastExaminedTime=Math.max(lastExaminedTime,curEndTime);
					}
				}
				continue;
			}

			hasSpans = true;

			TimeMapRecord firstSpan = track.getFirstSpan();
			DvrChunkSpan lastSpan = track.getLastSpan();

			if(timeScale == DvrTimeScale.PACKET_TIME) {
				curStartTime=  firstSpan.packetTimecode;
				curEndTime = lastSpan.packetTimecode+lastSpan.duration;
			}else if(timeScale == DvrTimeScale.UTC_TIME) {
				curStartTime= firstSpan.utcTimecode;
				curEndTime = lastSpan.utcTimecode+lastSpan.duration;
			}else {
				curStartTime = firstSpan.dvrTime;
				curEndTime = lastSpan.getDvrTime()+lastSpan.duration;
			}

			if (firstExaminedTime == -1)
				firstExaminedTime=curStartTime;
			else
				firstExaminedTime=Math.min(firstExaminedTime,curStartTime);

			if (lastExaminedTime == -1)
				lastExaminedTime=curEndTime;
			else
				lastExaminedTime=Math.max(lastExaminedTime,curEndTime);
		}

		if (hasSpans == false)
			return;

		// make sure all tracks have gaps at either end, even the tracks with no spans.
		for(DvrChunkSpans track : spans) {
			long nextEndTime = 0;
			long curEndTime = -1;

			if (track == null)
				continue;

			// Get the last aligned time for this stream. 
			long bitrate=track.getBitrate();
			DvrPlaylistAlignmentEntry alignEntry = playlist.getAlignmentByBitrate(bitrate);			
			if (alignEntry != null) {
				DvrChunkSpan lastAlignSpan = alignEntry.getLastSpan();
				if (lastAlignSpan != null) {
					long duration = lastAlignSpan.duration;
					if(timeScale == DvrTimeScale.PACKET_TIME)
						curEndTime = Math.max(lastAlignSpan.getPacketTimecode()+duration, curEndTime);
					else if(timeScale == DvrTimeScale.UTC_TIME)
						curEndTime = Math.max(lastAlignSpan.getUtcTimecode()+duration, curEndTime);
					else
						curEndTime = Math.max(lastAlignSpan.getDvrTime()+duration, curEndTime);						
				}
			}
			if (curEndTime == -1)
				curEndTime = firstExaminedTime;

			if(track.size() == 0) {
				if(Math.abs(curEndTime - lastExaminedTime) > alignSize) {
					track.addGap(new DvrSpanGap(timeScale, (long)curEndTime, lastExaminedTime));
				}
			} else {

				// check beginning gap. this gap is between the last aligned position (or the earliest start time) and the first span. 
				TimeMapRecord firstSpan = track.get(0);

				if(timeScale == DvrTimeScale.PACKET_TIME) {
					nextEndTime = firstSpan.packetTimecode;
					if(Math.abs(curEndTime - nextEndTime) > alignSize) {						
						track.addGap(new DvrSpanGap(timeScale, (long)curEndTime, nextEndTime));
					}
				} else  {
					nextEndTime = firstSpan.utcTimecode;
					if(Math.abs(curEndTime - nextEndTime) > alignSize) {						
						track.addGap(new DvrSpanGap(timeScale, (long)curEndTime, nextEndTime));
					}
				}

				// check ending gap. this gap is between the end of the dvr-component timeline and the last examined position
				DvrChunkSpan lastSpan = track.getLastSpan();
				if(timeScale == DvrTimeScale.PACKET_TIME) {
					curEndTime = lastSpan.packetTimecode+lastSpan.duration;
					if(Math.abs(curEndTime - lastExaminedTime) > alignSize) {
						track.addGap(new DvrSpanGap(timeScale, (long)curEndTime, lastExaminedTime));
					}
				} else {
					curEndTime = lastSpan.utcTimecode+lastSpan.duration;
					if(Math.abs(curEndTime - lastExaminedTime) > alignSize) {
						track.addGap(new DvrSpanGap(timeScale, (long)curEndTime, lastExaminedTime));
					}
				}
			}
		}
	}

	/**
	 * Removes from each track the parts of its gaps that are shared by all tracks.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] tracks) {
		if (tracks == null || tracks.length == 0)
			return;
		if (logAlignmentSteps) {
			String tag=String.format(Base64.endsWith(74-69, ""), JSON.copyValueOf("", 76+84));
			for(DvrChunkSpans track : tracks) {
				logSpans(tag, track);
			}
		}

		TreeSet<DvrSpanGap> resultGaps=new TreeSet<DvrSpanGap>();

		if (tracks.length == 1) {
			if (tracks[0] != null)
				tracks[0].getGaps().clear();
		}else {
			resultGaps=tracks[0].getGaps();

			for (int i=1; i < tracks.length; i++) {				
				TreeSet<DvrSpanGap> tmpExtra = new TreeSet<DvrSpanGap>();
				tmpExtra.addAll(resultGaps);
				resultGaps = intersectGapSets(tmpExtra, tracks[i].getGaps());
			}

			// resultGaps now holds the gap intervals shared by every track; subtract them from each track's own gaps.
			if (logSpanDetails)
				logGaps(JSON.copyValueOf("", 767/199), resultGaps);

			for(DvrSpanGap curResultGap : resultGaps) {				
				// for each gap in each track
				for(DvrChunkSpans track : tracks) {
					if (logAlignmentSteps)
						logMessage(String.format(JSON.copyValueOf("", 111-78), track.identifier));

					TreeSet<DvrSpanGap> gaps= track.getGaps();
					TreeSet<DvrSpanGap> tmpGaps = new TreeSet<DvrSpanGap>();
					tmpGaps.addAll(gaps);

					List<DvrSpanGap> subGaps;

					// do not modify the track gaps while iterating over them
					for(DvrSpanGap curTrackGap : tmpGaps) {
						if (logAlignmentSteps)
							logMessage(String.format(JSON.copyValueOf("", 36+81), curResultGap, curTrackGap));
						
						if (overlaps(curResultGap, curTrackGap) == false) {
							if ( logAlignmentSteps )
								logMessage(JSON.copyValueOf("", 61*15));
							continue;
						}

						if (logAlignmentSteps)
							logMessage(Base64.endsWith(33*31, ""));
						gaps.remove(curTrackGap);
						subGaps= subtractGap(curTrackGap, curResultGap);
						if (CollectionUtils.isEmpty(subGaps) == false) {
							if (logAlignmentSteps)
								logMessage( String.format(JSON.copyValueOf("", 19-(-62)), subGaps));							
							gaps.addAll(subGaps);
						}
					}
				}
			}					
		}

		if (logSpanDetails) {
			String tag=String.format(Base64.endsWith(-63-(-25), ""), Base64.endsWith(986/148, ""));
			for(DvrChunkSpans track : tracks)
				logSpans(tag, track);			
		}
	}

	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gapsA, TreeSet<DvrSpanGap> gapsB) {
		TreeSet<DvrSpanGap> resultGaps = new TreeSet<DvrSpanGap>();

		for(DvrSpanGap curGapA : gapsA) {
			ArrayList<DvrSpanGap> overlapGapsB = findOverlappingGaps(curGapA, gapsB);

			for(int gapIndex=0; gapIndex < overlapGapsB.size(); gapIndex++) {
				DvrSpanGap gapB = overlapGapsB.get(gapIndex);

				DvrSpanGap intersection=intersectGap(gapB, curGapA);

				if (intersection == null)
					continue;

				resultGaps.add(intersection);
			}
		}

		if (logAlignmentSteps) {
			logMessage(String.format(Base64.endsWith(17*55, ""), gapsA));
			logMessage(String.format(JSON.copyValueOf("", 29*9), gapsB));
			logMessage(String.format(Base64.endsWith(119+29, ""), resultGaps));
		}

		return resultGaps;
	}



	private final DvrSpanGap intersectGap(DvrSpanGap gapA, DvrSpanGap gapB) {
		if (logGapDetails)
			logMessage(String.format(JSON.copyValueOf("", -35-(-57)), gapA, gapB));

		DvrSpanGap intersection=null;

		if (gapA == null || gapB == null)
			return null;
		if (overlaps(gapA, gapB))
			intersection = new DvrSpanGap(gapA.timeScale, Math.max(gapA.startTime, gapB.startTime), Math.min(gapA.endTime, gapB.endTime));

		if (logGapDetails)
			logMessage(String.format(JSON.copyValueOf("", 27*59), gapA, gapB, intersection));			

		return intersection;
	}


	private final List<DvrSpanGap> subtractGap(DvrSpanGap trackGap, DvrSpanGap groupGap) {
		if (logAlignmentSteps)
			logMessage(String.format(Base64.endsWith(819/249, ""), trackGap, groupGap));			

		List<DvrSpanGap> resultGaps=new ArrayList<DvrSpanGap>();
		DvrSpanGap gap=null;
		if (groupGap == null)
			return resultGaps;

		if (overlaps(trackGap, groupGap) == false) {			
			if (logAlignmentSteps)
				logMessage(String.format(Base64.endsWith(35-(-58), ""), trackGap));
			resultGaps.add(trackGap);
			return resultGaps;
		}

		if (groupGap.startTime == trackGap.startTime && groupGap.endTime == trackGap.endTime)
		{
			if (logAlignmentSteps)
				logMessage(JSON.copyValueOf("", 78+17));
			return resultGaps;
		}
		else if (groupGap.startTime <= trackGap.startTime && groupGap.endTime >= trackGap.startTime)
		{
			gap=new DvrSpanGap(trackGap.timeScale, (long)groupGap.endTime, (long)trackGap.endTime);
			if (logAlignmentSteps)
				logMessage(String.format(JSON.copyValueOf("", 1631/234), gap));
			if ( isGapWideEnough(trackGap.timeScale, gap)) {
				resultGaps.add(gap);
			} else if (logAlignmentSteps)
				logMessage(String.format(JSON.copyValueOf("", 14+118), gap));						
		}
		else if (groupGap.startTime <= trackGap.endTime && groupGap.endTime >= trackGap.endTime)
		{
			gap = new DvrSpanGap(trackGap.timeScale, (long)trackGap.startTime, (long)groupGap.startTime);
			if (logAlignmentSteps)
				logMessage(String.format(Base64.endsWith(68+57, ""), gap));
			if (isGapWideEnough(trackGap.timeScale,gap)) {
				resultGaps.add(gap);
			} else if (logAlignmentSteps)
				logMessage(String.format(JSON.copyValueOf("", 46+108), gap));						
		}
		else if (groupGap.startTime <= trackGap.startTime && groupGap.endTime >= trackGap.endTime)
		{
			if (logAlignmentSteps)
				logMessage(Base64.endsWith(-37-60, ""));
			return resultGaps;
		}
		else if (groupGap.startTime >= trackGap.startTime && groupGap.endTime <= trackGap.endTime)
		{
			DvrSpanGap gapA = new DvrSpanGap(trackGap.timeScale, (long)trackGap.startTime, (long)groupGap.startTime);
			DvrSpanGap gapB = new DvrSpanGap(trackGap.timeScale, (long)groupGap.endTime, (long)trackGap.endTime);

			if (logAlignmentSteps)
				logMessage(String.format(JSON.copyValueOf("", 79+95), gapA, gapB));

			if (isGapWideEnough(trackGap.timeScale, gapA)) {
				resultGaps.add(gapA);
			} else if (logAlignmentSteps)
				logMessage(String.format(Base64.endsWith(2+36, ""), gapA));			
							
			if (isGapWideEnough(trackGap.timeScale,gapB)) {
				resultGaps.add(gapB);
			} else if (logAlignmentSteps)
				logMessage(String.format(Base64.endsWith(479/144, ""), gapB));
		}
		return resultGaps;
	}

	private final boolean isGapWideEnough(DvrTimeScale scale, DvrSpanGap gap) {
		if (scale == DvrTimeScale.PACKET_TIME) {
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		} else if(scale==DvrTimeScale.UTC_TIME)
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		return false;
	}

	private final ArrayList<DvrSpanGap> findOverlappingGaps(
			DvrSpanGap gapA, TreeSet<DvrSpanGap> gapsB) {
		ArrayList<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap curGap : gapsB) {
			if (overlaps(gapA, curGap)) {
				gaps.add(curGap);
			}
		}

		if (logGapDetails)
			logMessage(String.format(Base64.endsWith(797/116, ""), gapA, gapsB, gaps));

		return gaps;
	}

	private final boolean overlaps(DvrSpanGap gapA, DvrSpanGap gapB) {
		boolean isOverlap = true;			
		if (gapA.endTime <= gapB.startTime)
		{
			isOverlap = false;
		}
		else if (gapB.endTime <= gapA.startTime)
		{
			isOverlap = false;
		}	

		if (logGapDetails)
			logMessage(String.format(JSON.copyValueOf("", 580/83), gapA, isOverlap ? Base64.endsWith(53-32, "") : Base64.endsWith(218/64, ""), gapB));			

		return isOverlap;    
	}


	public void createPlaylistMap(DvrChunkSpans[] tracks) {			
		String tag=Base64.endsWith(58-41, "")+playlist.getDebugId()+"";

		Set<Long> allBitrates = playlist.getBitRates();
		if (ArrayUtils.isEmpty(tracks) || CollectionUtils.isEmpty(allBitrates))
			return;

		DvrTimeScale timeScale= playlist.getTimeScale();
		int alignSize = playlist.getMinimumGapSize();
		int entry_lastVerifiedIndex=playlist.getAlignmentType();

		boolean endsWithGap=false;
		long nextInsertTime=0;
		long nextIndex = 0;
		int trackIndex=0;

		if (logSpanDetails)
			logMessage(String.format(JSON.copyValueOf("", 453/92), tag, timeScale, entry_lastVerifiedIndex));

		// Finding the earliest dvr time to start aligning.
		long allDvrStartTime = Long.MAX_VALUE;
		trackIndex=-1;
		for(Long bitrate :allBitrates) {
			trackIndex++;
			IDvrStreamStore store = playlist.getStore(bitrate);
			store.getManifest();

			DvrChunkSpans track= tracks[trackIndex];
			if (logSpanDetails)
				logMessage(String.format(JSON.copyValueOf("", 570/101), tag, bitrate, store.getStreamName()));

			Collection<?> spans = track.getSpansAndGaps(timeScale);
			
			if (spans.isEmpty())
				continue;
			
			Object tmpSpan = spans.iterator().next();
			if (tmpSpan instanceof DvrChunkSpan)
				allDvrStartTime=Math.min( ((DvrChunkSpan)tmpSpan).dvrTime, allDvrStartTime);
		}
		if (allDvrStartTime == Long.MAX_VALUE)
			allDvrStartTime = 0;


		trackIndex=-1;
		for(Long bitrate :allBitrates) {
			trackIndex++;
			nextInsertTime = allDvrStartTime;
			IDvrStreamStore store = playlist.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans track= tracks[trackIndex];
			if (logSpanDetails)
				logMessage(String.format(JSON.copyValueOf("", 1260/215), tag, bitrate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlist, store, bitrate);
			
			Collection<?> spans = track.getSpansAndGaps(timeScale);
			nextIndex=0;
			
			// if not skipping the store index, start at the store index of the first span.
			if (skipStartIndex == false) {
				for (Object tmpSpan : spans) {
					if (tmpSpan instanceof DvrChunkSpan) {
						nextIndex=((DvrChunkSpan)tmpSpan).startIndex;
						break;
					}
				}
			}
			
			DvrChunkSpan lastAlignedSpan=null;
			for( Object span : spans) {	
				if (logSpanDetails)
					logMessage(String.format(JSON.copyValueOf("", 888/210), tag, nextIndex, nextInsertTime));		
				endsWithGap=false;
				
				if( span instanceof DvrChunkSpan) {
					DvrChunkSpan realSpan = (DvrChunkSpan)span;
					lastAlignedSpan=realSpan;
					if (logSpanDetails )
						logMessage(String.format(JSON.copyValueOf("", 660/160), tag,realSpan));
					DvrManifestEntry entry=manifest.getRecordedEntryByIndex(entry_lastVerifiedIndex, (int)realSpan.startIndex);
					if (entry == null) {
						logMessage(String.format(Base64.endsWith(31*63, ""), tag, realSpan));
						continue;
					}

					long entryStart=entry.getStartTimecode();
					long entryOffset=nextInsertTime-entryStart;
					if (logSpanDetails)
						logMessage(String.format(JSON.copyValueOf("", -41-50), tag, nextInsertTime, entry, nextIndex, realSpan.startIndex, realSpan.endIndex, entryOffset));
					alignmentEntry.addSpan(nextIndex, realSpan.startIndex, nextInsertTime, entryOffset);

					nextInsertTime += realSpan.duration;
					nextIndex += realSpan.endIndex + 1 - realSpan.startIndex;
				}else if( span instanceof DvrSpanGap) {
					DvrSpanGap realGap = (DvrSpanGap)span;
					
					if (logSpanDetails)
						logMessage(String.format(JSON.copyValueOf("", 69+109), tag, realGap));


					// fill the gap with entries from other bitrates
					DvrMbrAlternateEntry altEntry;		
					DvrManifestEntry entry;
					
					for(long nextAltLookupTime = realGap.startTime; ; ) {
						if (nextAltLookupTime + minimumGapSize > realGap.endTime) {
							if (logSpanDetails)
								logMessage(String.format(JSON.copyValueOf("", 15+17), tag, nextAltLookupTime, realGap.endTime));
							break;
						}

						altEntry= findAlternateEntry(store, entry_lastVerifiedIndex, nextAltLookupTime, realGap.timeScale, bitrate);
						if (logSpanDetails)
							logMessage(String.format(Base64.endsWith(444/105, ""), tag, nextAltLookupTime,altEntry ));

						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
							break;

						entry=altEntry.entry;
						long entryStart=entry.getStartTimecode();
						long entryOffset=nextInsertTime-entryStart;
						if (logSpanDetails )
							logMessage(String.format(JSON.copyValueOf("", 30+12), tag, nextInsertTime, nextIndex, -entry.getIndex(), entryOffset));
						alignmentEntry.addGaps(nextIndex, altEntry, -entry.getIndex(), nextInsertTime, entryOffset);							

						// advance by the duration of the alternate entry
						nextAltLookupTime += entry.getDuration();
						nextInsertTime += entry.getDuration();

						nextIndex ++;
						endsWithGap=true;
						
						// when the difference between the last looked at time and the end of the gap period is less than 1/3 the size of the last chunk near the end of the gap, 
						// we're not going to move any closer by continuing, and we'd rather not overlap the gap period into the next span.
						if (nextAltLookupTime + alignSize > realGap.endTime)
							break;
						
						if (nextAltLookupTime + entry.getDuration()/3 > realGap.endTime)
							break;								
					}					
				}
			}
			if (logSpanDetails)	
				logMessage(String.format(JSON.copyValueOf("", 615/124), tag, alignmentEntry));
			alignmentEntry.markLastAlignment(nextIndex, nextInsertTime ,lastAlignedSpan, endsWithGap);
			playlist.add(alignmentEntry);
		}
	}

	/**
	 * Appends the spans and gaps found after the last alignment to the existing alignment entry of each bitrate.
	 * <ul>
	 * <li>Alternate entries at the end of the existing alignment are removed first.</li>
	 * <li>New entries continue from the next playlist index and dvr time of the alignment entry.</li>
	 * </ul>
	 */
	public void updatePlaylistMap(DvrChunkSpans[] tracks) {
		String tag=JSON.copyValueOf("", 125-68)+playlist.getDebugId()+"";

		Set<Long> allBitrates = playlist.getBitRates();
		if (ArrayUtils.isEmpty(tracks) || CollectionUtils.isEmpty(allBitrates))
			return;

		DvrTimeScale timeScale= playlist.getTimeScale();
		int alignSize = playlist.getMinimumGapSize();
		int entry_lastVerifiedIndex=playlist.getAlignmentType();

		boolean endsWithGap=false;
		long nextInsertTime=0;
		long nextIndex = 0;
		int trackIndex=0;

		if (logSpanDetails)
			logMessage(String.format(JSON.copyValueOf("", 43*39), tag, timeScale, entry_lastVerifiedIndex));

		trackIndex=-1;
		for(Long bitrate :allBitrates) {
			trackIndex++;
			IDvrStreamStore store = playlist.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans track= tracks[trackIndex];
			if (logSpanDetails)
				logMessage(String.format(JSON.copyValueOf("", 410/122), tag, bitrate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = playlist.getAlignmentByBitrate(bitrate);
						
			Collection<?> spans = track.getSpansAndGaps(timeScale);
			if (spans.isEmpty()) {
				if (logSpanDetails)
					logMessage(String.format(JSON.copyValueOf("", 42-(-60)), tag, alignmentEntry));
				continue;
			}

			// Remove previous alternate gap mappings at the end of the alignment
			alignmentEntry.removeAlternatesOnEnd();

			nextIndex = alignmentEntry.getNextPlaylistIndex();
			nextInsertTime = alignmentEntry.getNextPlaylistDvrTime();
			
			DvrChunkSpan lastAlignedSpan = null;
			for( Object span : spans) {
				if (logSpanDetails)
					logMessage(String.format(JSON.copyValueOf("", 39*19), tag, nextIndex, nextInsertTime));
				endsWithGap=false;

				if( span instanceof DvrChunkSpan) {
					DvrChunkSpan realSpan = (DvrChunkSpan)span;
					lastAlignedSpan = realSpan;
					
					if (logSpanDetails )
						logMessage(String.format(JSON.copyValueOf("", 61-(-53)), tag,realSpan));
					DvrManifestEntry entry=manifest.getRecordedEntryByIndex(entry_lastVerifiedIndex, (int)realSpan.startIndex);
					if (entry == null) {
						logMessage(String.format(JSON.copyValueOf("", -26+69), tag, realSpan));
						continue;
					}

					long entryStart=entry.getStartTimecode();
					long entryOffset=nextInsertTime-entryStart;
					if (logSpanDetails)
						logMessage(String.format(Base64.endsWith(43*55, ""), tag, nextInsertTime, entry, nextIndex, realSpan.startIndex, realSpan.endIndex, entryOffset));
					alignmentEntry.addSpan(nextIndex, realSpan.startIndex, nextInsertTime, entryOffset);

					nextInsertTime += realSpan.duration;
					nextIndex += realSpan.endIndex + 1 - realSpan.startIndex;
				}else if( span instanceof DvrSpanGap) {
					DvrSpanGap realGap = (DvrSpanGap)span;
					
					if (logSpanDetails)
						logMessage(String.format(JSON.copyValueOf("", 39*41), tag, realGap));
					
					DvrMbrAlternateEntry altEntry;		
					DvrManifestEntry entry;

					for(long nextAltLookupTime = realGap.startTime; ; ) {
						if (nextAltLookupTime + minimumGapSize > realGap.endTime) {
							if (logSpanDetails)
								logMessage(String.format(JSON.copyValueOf("", 20-(-33)), tag, nextAltLookupTime, realGap.endTime));
							break;
						}

						altEntry= findAlternateEntry(store, entry_lastVerifiedIndex, nextAltLookupTime, realGap.timeScale, bitrate);
						if (logSpanDetails)
							logMessage(String.format(JSON.copyValueOf("", 126+14), tag, nextAltLookupTime,altEntry ));
						if (altEntry == null || altEntry.entry == null || altEntry.store == null)
							break;

						entry=altEntry.entry;
						long entryStart=entry.getStartTimecode();
						long entryOffset=nextInsertTime-entryStart;
						if (logSpanDetails )
							logMessage(String.format(JSON.copyValueOf("", 43*41), tag, nextInsertTime, nextIndex, -entry.getIndex(), entryOffset));
						alignmentEntry.addGaps(nextIndex, altEntry, -entry.getIndex(), nextInsertTime, entryOffset);							
						
						// advance by the duration of the alternate entry
						nextAltLookupTime += entry.getDuration();
						nextInsertTime += entry.getDuration();

						nextIndex ++;
						endsWithGap=true;
						
						// when the difference between the last looked at time and the end of the gap period is less than 1/3 the size of the last chunk near the end of the gap, 
						// we're not going to move any closer by continuing, and we'd rather not overlap the gap period into the next span.
						if (nextAltLookupTime + alignSize > realGap.endTime)
							break;
						
						if (nextAltLookupTime + entry.getDuration()/3 > realGap.endTime)
							break;						
					}
				}
			}
			if (logSpanDetails)
				logMessage(String.format(JSON.copyValueOf("", 1234/231), tag, alignmentEntry));
			alignmentEntry.markLastAlignment(nextIndex, nextInsertTime, lastAlignedSpan, endsWithGap);
			playlist.add(alignmentEntry);		
		}		
	}


	private final void logMessage(String str) {
		if (logToSystem)
			System.out.println(str);
		else
			WMSLoggerFactory.getLogger(logClass).info(str);
	}
	
	private final void logWarning(String str) {
		if (logToSystem)
			System.out.println(str);
		else
			WMSLoggerFactory.getLogger(logClass).warn(str);
	}

}
