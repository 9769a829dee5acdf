/*
 * Turns a DVR stream store's manifest into the inputs a player adapter needs to build playlists.
 * It picks which stored version to play, clamps start times to the storage window, checks whether
 * a store has entries, fetches live or recorded entries and estimates bitrate from recent chunks.
 * Its main path converts manifest entries into DvrMbrShiftedEntry objects. Without an aligner each
 * entry keeps its own index and timecodes; with a multi-bitrate aligner, the aligner items for the
 * store decide whether each playlist slot comes from another store or from the local store, with a
 * time delta and an index offset applied. Debug switches are resolved on each call from
 * application properties and then DVR properties. All logging goes through one helper that writes
 * either to standard output or to the logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can set the protected debug fields; each is only the fallback used when neither
 * property source defines the matching key.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {

	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class ;
	/**
	 * Used as the first format argument of the warning logged when a store has no DVR manager.
	 */
	private static final Object warnFormat = Base64.endsWith(35 * 49 , "") ;
	/**
	 * Default value given to getPropertyStr when both getDvrPlaylistRequest overloads read the
	 * delegate class name from the DVR properties.
	 */
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "" ;

	protected boolean debug = false ;
	protected boolean debugDvrShifted = false ;
	protected boolean debugOnEmptyDvrShifted = false ;
	protected boolean debugDvrDetailsOnRecordDNE = false ;

	/**
	 * The value is layered: it starts from the field and is then read from the application
	 * properties and then from the app instance's DVR properties. Each lookup passes the previous
	 * value as its default, so a later source wins only when it defines its key. A null context
	 * returns the field unchanged.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext props) {
		boolean debugVal = debug ;
		if ( props!=null ) {
			WMSProperties wp = props.getProperties() ;
			debugVal = wp.getPropertyBoolean(JSON.copyValueOf("" , 739/164 ) , debugVal) ;
			if ( props.getAppInstance()!=null ) {
                wp = props.getAppInstance().getDvrProperties() ;
                debugVal = wp.getPropertyBoolean(Base64.endsWith(85 + 47 , "") , debugVal) ;
			}
		}
		return debugVal ;
	}

    /**
     * Same layered lookup as isDebug, starting from debugDvrShifted; the result drives the
     * detailed logging inside dvrEntriesToShiftedEntries.
     */
    protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext props) {
        boolean debugVal = debugDvrShifted ;
        if ( props!=null ) {
            WMSProperties wp = props.getProperties() ;
            debugVal = wp.getPropertyBoolean(Base64.endsWith(1322 / 216 , "") , debugVal) ;
            if ( props.getAppInstance()!=null ) {
                wp = props.getAppInstance().getDvrProperties() ;
                debugVal = wp.getPropertyBoolean(Base64.endsWith(9 * 23 , "") , debugVal) ;
            }
        }
        return debugVal ;
    }

	/**
	 * Same layered lookup as isDebug, starting from debugOnEmptyDvrShifted and using its own pair
	 * of property keys.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext props) {
		boolean debugVal = debugOnEmptyDvrShifted ;
		if ( props!=null ) {
			WMSProperties wp = props.getProperties() ;
			debugVal = wp.getPropertyBoolean(Base64.endsWith(7 * 43 , "") , debugVal) ;
            if ( props.getAppInstance()!=null ) {
                wp = props.getAppInstance().getDvrProperties() ;
                debugVal = wp.getPropertyBoolean(JSON.copyValueOf("" , 36-51 ) , debugVal) ;
            }
		}
		return debugVal ;
	}

    /**
     * Same layered lookup, starting from debugDvrDetailsOnRecordDNE; when true, the shifting code
     * logs extra context whenever an alternate store lacks the referenced record.
     */
    protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext props) {
        boolean debugVal = debugDvrDetailsOnRecordDNE ;
        if ( props!=null ) {
            WMSProperties wp = props.getProperties() ;
            debugVal = wp.getPropertyBoolean(JSON.copyValueOf("" , -51-(-34) ) , debugVal) ;
            if ( props.getAppInstance()!=null ) {
                wp = props.getAppInstance().getDvrProperties() ;
                debugVal = wp.getPropertyBoolean(Base64.endsWith(84-35 , "") , debugVal) ;
            }
        }
        return debugVal ;
    }

	/**
	 * Assigns a stream name for playback based on the specified stream and/or the highest versioned store in the stream manager.
	 * 
	 * @param sm the stream manager
	 * @param streamName the stream name requested
	 * @return a string representing the correct stream name to be played
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager sm, String streamName) {

		// The result stays null when there is no manager or when none of the three store lookups
		// below finds a store.
		String dvrVersionStreamName = null ;
		IDvrStreamStore ss = null ;
		if ( sm!=null ) {

			// If a versioned stream name was used, derive the stream store from it
			int playlistVersionRequested = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) ;

			// Otherwise fall back to the default streaming store, then to the highest versioned store
			if ( playlistVersionRequested>-1 )
				ss = sm.getStreamStore(streamName) ;		
			if ( ss==null )
				ss = sm.getDefaultStreamingStore() ;
			if ( ss==null )
				ss = sm.getHighestVersionedStore() ;

			if ( ss!=null )
				dvrVersionStreamName = ss.getStreamName() ;
		}
		return dvrVersionStreamName ;
	}

    /**
     * Convenience method that doesn't pass media type, assumes video unless there is only audio.
     * 
     * @param requestedStartTime the start time
     * @param ss the store where entries are to be found
     * @return the actual startTime
     */
    protected long determineDvrStartTime(long requestedStartTime, IDvrStreamStore ss) {
    	if ( ss==null )
    		return requestedStartTime ;
    	// Video is the default, and audio is chosen only for an audio-only store, so a store
    	// reporting neither track still queries with 9.
    	int mediaType = 9 ; // video
    	if ( !ss.hasVideo() && ss.hasAudio() )
    		mediaType = 8 ; // audio
    	return determineDvrStartTime(mediaType, requestedStartTime, ss) ;
    }
    
    /**
     * Convenience method that doesn't pass media type, assumes video unless there is only audio.
     * 
     * @param requestedEndTime the end time
     * @param ss the store where entries are to be found
     * @return the actual endTime
     */
    protected long determineDvrEndTime(long requestedEndTime, IDvrStreamStore ss) {
    	if ( ss==null )
    		return requestedEndTime ;
    	int mediaType = 9 ; // video
    	if ( !ss.hasVideo() && ss.hasAudio() )
    		mediaType = 8 ; // audio
    	// Unlike the start time, the end time is not clamped to the storage window; it is only
    	// snapped with getClosestStartTime.
    	return ss.getClosestStartTime(mediaType, requestedEndTime) ;
    }
    
    /**
     * Assigns a starting DVR recording chunk timestamp based on the requested time code and available DVR entries.
     * 
     * Not only must the requested time code exist in the DVR, but any specified storage window must be taken into account
     * so that a starting time code is valid in the play list.  
     * 
     * @param bt the audio or video chunk base type
     * @param requestedStartTime the proposed start time based on request
     * @param ss the stream store where entries are to be found
     * 
     * @return the timecode of the first entry to be included in the playlist
     */
    protected long determineDvrStartTime(int bt, long requestedStartTime, IDvrStreamStore ss) {

    	//the storage window is defined in seconds but we're concerned with milliseconds
    	if ( ss==null )
    		return requestedStartTime ;
    	// Example: purge controller time 600000 ms with a 300 s window gives an earliest start of
    	// 300000. A request for 100000 becomes 300000, while a request for 400000 is kept.
    	long validStartTime = requestedStartTime ;
    	int storageWindowDuration = ss.getDvrStorageWindowSeconds() ;
    	// A window of zero or less means no limit, and the requested time passes straight to the
    	// snapping step.
    	if ( storageWindowDuration>0 ) {
    		long earliestSupportedStartTime = ss.getPurgeController().getCurrentTime() - storageWindowDuration * 1000 ;
    		// A window longer than the elapsed time would make the bound negative, so it is
    		// floored at zero.
    		if( earliestSupportedStartTime<0 )
    			earliestSupportedStartTime = 0 ;	
    		if ( requestedStartTime<earliestSupportedStartTime )
    			validStartTime = earliestSupportedStartTime ;
    	}

    	// The clamped time is then snapped to a real entry boundary of the chosen media type in
    	// the store.
    	long dvrStartTime = ss.getClosestStartTime(bt, validStartTime) ;
    	return dvrStartTime ;
    }
    
	@Override
	public boolean isPlaylistReady(IDvrStreamStore ss, DvrPlaylistRequest playlistRequest) 
	{
		// A store that is absent or not yet loaded is never reported as ready.
		if ( ss==null || !ss.isLoaded() )
			return false ;

		IDvrStreamManager sm = ss.getDvrManager() ;
    	// Without a manager the store cannot be used, so a warning is logged and readiness is
    	// false.
    	if ( sm==null ) {
    		WMSLoggerFactory.getLogger(logClass).warn( String.format(JSON.copyValueOf("" , 59*3) , warnFormat , ss)) ;
    		return false ;
    	}

	    IDvrManifest m = ss.getManifest() ;
	    if ( m==null )
	        return false ;
	    
		int numEntries = 0 ;
		
		// A null request is replaced with a default one so the time-scale conversion always
		// receives an object. A null conversion result is likewise replaced with a default.
		if ( playlistRequest==null )
			playlistRequest = new DvrPlaylistRequest();			
		DvrPlaylistRequest adjustedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(m.getTimeMap(), playlistRequest) ;
		if (adjustedRequest == null)
			adjustedRequest = new DvrPlaylistRequest();

		long requestedStartTime = adjustedRequest.getPlaylistStart() ;
		long requestedStopTime  = adjustedRequest.getPlaylistEnd() ;

		// Here audio is the default and video wins whenever present; this differs from the
		// convenience helpers, which default to video.
		int bt = 8 ; // audio
		if ( ss.hasVideo() )
			bt = 9 ; // video

		// The live flag is read from the caller's request, while the times come from the converted
		// request.
		if ( playlistRequest.isLiveRequest() )
		{
			// Live requests count entries from the start time onward; recorded requests count only
			// entries between start and stop.
			numEntries = m.getNumberLiveEntries(bt, requestedStartTime) ;
		} 
		else
		{
			numEntries += m.getNumberRecordedEntries(bt, requestedStartTime, requestedStopTime) ;
		}
		// A single matching entry is enough for the playlist to count as ready.
		if ( numEntries>0 )
			return true ;
		return false ;
	}

    @Override
    public boolean isPlaylistReady(List<IDvrStreamStore> storesList,DvrPlaylistRequest playlistRequest){
        // A null or empty list counts as not ready.
        if(CollectionUtils.isEmpty(storesList)){
            return false;
        }
        
        for (IDvrStreamStore dvrStreamStore : storesList) {
            // Every store must be ready, and the first store that is not ready ends the check with
            // false.
            if (!isPlaylistReady(dvrStreamStore, playlistRequest)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Duration runs from the first entry's start to the last entry's stop, so the list is assumed
     * to be in time order. Example: first start 1000 and last stop 7000 give 6000. Null lists and
     * lists with fewer than two entries yield 0, even when a single entry has a length.
     */
    protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries) {
    	long duration = 0 ;
    	if ( shiftedEntries!=null ) {
    		int entriesSize = shiftedEntries.size() ;
    		if ( entriesSize>1 ) {
    			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entriesSize-1) ;
    			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0) ;
    			duration = lastEntry.stop - firstEntry.start ;
    		}
    	}
    	return duration ;
    }
    
    /**
     * Calculate the current bitrate by reading the last few entries of the manifest.
     *  
     * @param ss the DVR stream store from which to get entries
     * @param bt the AUDIO/VIDEO base type
     * @param now the reference time
     * @return the calculated bit rate
     */
    @Override
    public int calcBitrate(IDvrStreamStore ss, int bt, long now) {

    	// use at most the last 5 recorded chunks
    	IDvrManifest m = ss.getManifest() ;
    	
    	// The manifest supplies at most five recorded entries up to the reference time, and the
    	// bitrate is derived from those alone.
    	List<DvrManifestEntry> entries = m.getRecordedEntriesWithLimit(bt, now, 5) ;
    	int calculatedBitrate = calcBitrate(entries) ;
    	
    	return calculatedBitrate ;
    }

    public int calcBitrate(List<DvrManifestEntry> entries) {
    	
    	// the DVR entries contain only audio or video entries, so start/end times take that
    	// into consideration. but the manifestChunkEntry object has the total packet time
    	// contained in it, rather than having to look at actual packet start times
    	
    	long entriesSize = 0 ;
    	long durationMS  = 0 ;
    	
    	if ( entries!=null && !entries.isEmpty() ) {
    		// Only DvrManifestChunkEntry instances contribute size and duration; other entry kinds
    		// are skipped.
    		for ( Object o : entries ) {
    			if ( o instanceof DvrManifestChunkEntry ) {
    				DvrManifestChunkEntry mce = (DvrManifestChunkEntry)o ;
    				entriesSize += mce.getDvrArtifact().size ;
    				durationMS  += mce.getDuration() ;
    			}
    		}
    	}
    	
    	int bitRate = 0 ;
    	
    	// throughput = data transferred / time taken
    	if ( durationMS>0 )
    		bitRate = (int) (8 * entriesSize * 1000 / durationMS) ;
    	
    	return bitRate ;
    }

    /**
	 * Retrieves the recorded entry list for the manifest of the passed in store.  In
	 * addition, seeks to the entry indicated by the playlist request (if not null) for
	 * the entry list. 
	 * 
	 * @param ss the stream store
	 * @param playlistRequest guides the request for entries. may be null.
	 * @param isInternal if true, the requested start and end times are expanded by the manifest
	 * @return a list of DVR entries ordered by their index
	 * 
	 * This is a convenience method to determine the proper bit type to use.
	 */
    protected List<DvrManifestEntry> getEntries(IDvrStreamStore ss,DvrPlaylistRequest playlistRequest,boolean isInternal)
    {
    	if (ss==null) {
    		return null ;
    	}
    	
    	// Video entries are preferred; audio is used only when there is no video, and a store with
    	// neither yields null.
    	if (ss.hasVideo())	
    		return getEntries(9,ss,playlistRequest,isInternal) ;
    	
    	if (ss.hasAudio())
    		return getEntries(8,ss,playlistRequest,isInternal) ;

    	return null ;
    }

    /**
	 * Retrieves the recorded entry list for the manifest of the passed in store.  In
	 * addition, seeks to the entry indicated by the playlist request (if not null) for
	 * the entry list. 
	 *  
	 * @param bt the audio/video base type
	 * @param ss the stream store
	 * @param playlistRequest guides the request for entries. may be null.
	 * @param isInternal if true, the requested start and end times are expanded by the manifest
	 * @return a list of DVR entries ordered by their index
	 */
    protected List<DvrManifestEntry> getEntries(int bt,IDvrStreamStore ss,DvrPlaylistRequest playlistRequest,boolean isInternal)
    {
    	if ( ss==null )
    		return null ;
    	IDvrManifest manifest = ss.getManifest() ;

    	// With no request, every live entry from time zero is returned.
    	if ( playlistRequest==null )
    		return manifest.getLiveEntries(bt,0) ;

    	boolean isLiveRequested = false ;
    	// Live entries are used only when the request asks for live and the store is still live; a
    	// live request on a finished store falls through to recorded entries.
    	if ( playlistRequest.isLiveRequest() && ss.isLive() )
    		isLiveRequested = true ; 

    	// Request times are converted to the manifest's DVR time scale before any manifest query.
    	DvrPlaylistRequest adjustedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(ss.getManifest().getTimeMap(), playlistRequest) ;

    	long requestedStartTime = adjustedRequest.getPlaylistStart() ;

    	// For internal requests the manifest may move the start outward, and the end is widened
    	// the same way below.
    	if (isInternal)
    		requestedStartTime = manifest.expandStartTime(bt, requestedStartTime) ;

    	if ( isLiveRequested==true )
    	{
    		return manifest.getLiveEntries(bt, requestedStartTime) ;
    	}
    	else 
    	{
    		// A request with an explicit end gets a bounded range; otherwise all recorded entries
    		// from the start onward are returned.
    		if ( adjustedRequest.hasSpecifiedEnd() ) 
    		{			
    			long requestedEndTime  = adjustedRequest.getPlaylistEnd() ;

    			if ( isInternal )
    				requestedEndTime  = manifest.expandEndTime(bt, requestedEndTime) ;

    			return manifest.getRecordedEntries(bt, requestedStartTime, requestedEndTime) ;
    		}
    		else
    			return manifest.getRecordedEntries(bt, requestedStartTime) ;
    	}
    }

    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpCtx) {
        	
        // Never returns null. A fresh, empty WMSProperties is returned when the context, the app
        // instance or its DVR properties are missing, so lookups on it simply yield their
        // defaults.
        WMSProperties dvrProps = new WMSProperties() ;
        
        if ( httpCtx==null )
        	return dvrProps ;
        
        IApplicationInstance ai = httpCtx.getAppInstance() ;
        if ( ai==null )
        	return dvrProps ;
        
        WMSProperties adp = ai.getDvrProperties() ;
        if ( adp==null )
        	return dvrProps ;
        
        return adp ;
    }

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx,IDvrStreamStore dvrStore,Map<String,String> httpHeaders) {
    	// The initial delegate is always replaced by the factory result; the default request is
    	// returned only when the factory yields null.
    	DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(httpCtx);
		String className = dvrProperties.getPropertyStr(Base64.endsWith(37 * 41, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		// An empty configured class name falls back to a built-in class name so that a delegate is
		// still created.
		if(StringUtils.isEmpty(className)){
			className = Base64.endsWith(43 * 29, "");
		}
		// The delegate class is created by name through the factory, and the request it builds for
		// this single store is returned.
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(className);
		if(delegate!=null){
			request = delegate.getDvrPlaylistRequest(httpCtx, dvrStore, httpHeaders);
		}
		return request;
    }
    
    /**
     * Multi-store variant of the method above, with its own property key and fallback class name;
     * the delegate builds one request covering the whole store list.
     */
    @Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> stores, Map<String, String> httpHeaders) {
        DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
        DvrPlaylistRequest request = new DvrPlaylistRequest();
        WMSProperties dvrProperties = getDvrProperties(httpCtx);
        String className = dvrProperties.getPropertyStr(Base64.endsWith(78 + 93, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
        if (StringUtils.isEmpty(className)) {
            className = JSON.copyValueOf("", 500 / 156);
        }

        delegate = DvrPlaylistRequestDelegateFactory.createInstance(className);
        if (delegate != null) {
            request = delegate.getDvrPlaylistRequest(httpCtx, stores, httpHeaders);
        }

        return request;
    }
    
    /**
     * Returns null when the store or its manager is missing; otherwise returns whatever delegate
     * the manager holds.
     */
    protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store) {

    	DvrBaseEncryptionInfoDelegate  encryptionDelegate = null ;
    	if (store != null) {
    		IDvrStreamManager manager = store.getDvrManager() ;
    		if(manager != null){
    			encryptionDelegate = manager.getEncryptionDelegate() ;
    		}
    	}
    	return encryptionDelegate;
    }

    protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpCtx,
            IDvrStreamStore store,
            List<DvrManifestEntry> entries,
            DvrPlaylistRequest playlistRequest,
            IDvrMbrPlaylistAlignment alignment) {
        // Debug switches come from the context, and console output is always off on this path.
        return dvrEntriesToShiftedEntries(isMbrShiftDebug(httpCtx),
                isDebugDetailsOnRecordDNE(httpCtx),
                false,
                store,
                entries,
                playlistRequest,
                alignment);
    }

    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug,
            boolean debugDvrDetailsOnRecordDNE,
            boolean logToConsole,
            IDvrStreamStore store,
            List<DvrManifestEntry> entries,
            DvrPlaylistRequest playlistRequest,
            IDvrMbrPlaylistAlignment dvrPlaylistAligner) {

    	List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
    	String ctx = store==null ? JSON.copyValueOf("" , -35 - 4 ) : store.getContextStr() ;
    	// The entry list must not be null, and it is assumed to be ordered by store index.
    	int entriesSize = entries.size() ;
    	
    	if(entriesSize > 0) {
    		
    		// The first entry fixes the media type and first store index, and the last entry
    		// supplies the last store index.
    		DvrManifestEntry lastRecordEntry = entries.get(0) ;
    		DvrManifestEntry lastGoodRecordEntry = lastRecordEntry ;
    		
    		int baseType = lastGoodRecordEntry.type ;
    		
    		int firstEntryStoreIndex = lastGoodRecordEntry.getIndex() ;
    		int lastEntryStoreIndex = entries.get(entriesSize-1).getIndex() ;
    		
    		// With no request the scale is packet time and the start is 0, so the recency filter
    		// drops only entries whose packet time is below -100.
    		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME ;
    		long startTime = 0 ;
            if(playlistRequest != null){
            	timeScale = playlistRequest.getTimeScale() ;
                startTime = playlistRequest.getPlaylistStart();	
            }
    		
    		// Without an aligner, each non-null entry that passes both recency checks is kept with
    		// its own index and timecodes.
    		if ( dvrPlaylistAligner==null ) {
    			for(int i = 0; i < entriesSize; i++) {
    				DvrManifestEntry manifestEntry = entries.get(i) ;
    				if (manifestEntry == null) {
    					continue ;
    				}

    				long entryStartTime = manifestEntry.getStartTimecode() ; 
    				if ( isEntryRecent(timeScale, startTime, manifestEntry) &&
    					 isTimeRecent(timeScale, startTime, entryStartTime)) { 
	    				long entryStopTime = manifestEntry.getStopTimecode() ;
	    				long entryIndex = manifestEntry.getIndex() ;
	    				DvrMbrShiftedEntry dvrMbrShiftedEntry = new DvrMbrShiftedEntry(store,manifestEntry,entryIndex,entryStartTime,entryStopTime);
	    				shiftedEntries.add(dvrMbrShiftedEntry);
    				}
    			}
    		} else {
    			
                // The aligner's high-water state is recalculated before its items for this store
                // are read.
                dvrPlaylistAligner.recalculateHighwater() ;

                DvrPlaylistAlignmentEntry plae = dvrPlaylistAligner.get(store.getStreamName()) ;
                // A store unknown to the aligner yields an empty list.
                if(plae == null) {
                    return shiftedEntries;
                }
                List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems = plae.getStoreItems() ;
                String ctxDvr = ctx + ctx + ""  + dvrPlaylistAligner.getDebugId()  ;
                
                return dvrEntriesToShiftedEntries(debug,
                		debugDvrDetailsOnRecordDNE,
                		logToConsole,
                		store,
                		playlistRequest,
                		ctxDvr,
                		baseType,
                		firstEntryStoreIndex,
                		lastEntryStoreIndex,
                		timeScale,
                		startTime,
                		storeItems) ;
    		}
    	}
    	
    	return shiftedEntries;
    }
    
    /**
     * Builds shifted entries by walking the aligner items for one store between the first and last
     * requested store indices; a missing local record is skipped, never substituted.
     */
    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug,
            boolean debugDvrDetailsOnRecordDNE,
            boolean logToConsole,
            IDvrStreamStore store,
            DvrPlaylistRequest playlistRequest,
            String ctx,
            int baseType,
            int firstEntryStoreIndex,
            int lastEntryStoreIndex,
            IDvrConstants.DvrTimeScale timeScale,
            long startTime,
            List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems) {
    	
    	List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
    	
    	int firstStoreIndex = firstEntryStoreIndex ;
    	int lastStoreIndex  = lastEntryStoreIndex ;
      
        if(debug) {
            String ctxDvr = Base64.endsWith(-11 - 18 , "") + ctx + ""  ;
            String startMsgFormat = JSON.copyValueOf("" , 30 + 23 ) ;
            logMessage(logToConsole, String.format(startMsgFormat,ctxDvr,startTime,timeScale,playlistRequest)) ;

        	String recordIndicesMsgFormat = JSON.copyValueOf("" , 11 * 15 ) ;
            logMessage(logToConsole, String.format(recordIndicesMsgFormat,ctxDvr,firstStoreIndex ,lastStoreIndex )) ;
            
            logAlignerItems(logToConsole, ctxDvr, storeItems) ;
        }

        // An aligner entry with no items produces an empty list.
        int storeItemsSize = storeItems.size() ;
        if(storeItemsSize > 0) {

            int beginAlignerEntry = 0 ;

            // When the request starts past the first item, the scan runs backward for the latest
            // item whose store index is non-negative and below the first requested index. Example:
            // item store indices 0, 10, 20, 30 and first index 25 start the walk at item 2. Item 0
            // is never tested and remains the default.
            if(firstStoreIndex > storeItems.get(0).storeIndex) {

                // start from the last aligner item whose store index precedes the first requested index
                for (int i = storeItemsSize-1; i > 0;i--) {
                    long id = storeItems.get(i).storeIndex ;
                    if (id >= 0 && id < firstStoreIndex) {
                        beginAlignerEntry = i ;
                        break ;
                    }
                }
            }

            if(debug) {
                String shiftMsg = String.format(Base64.endsWith(-26 - 49, "") , ctx , beginAlignerEntry, storeItemsSize);
                logMessage(logToConsole,shiftMsg);
            }
        	
            // Set once a batch passes the last requested index, which ends the outer loop as well.
            boolean hasMoreDvrTimeOut = false ;
           
            for(int i = beginAlignerEntry; (i < storeItemsSize && !hasMoreDvrTimeOut); i++) 
            {
            	DvrPlaylistAlignmentEntry.AlignerItem ai = storeItems.get(i) ;
            	
                if(ai.altEntry != null) {
                    // SCENARIO #1: ALTERNATE ENTRY (THE CHUNK FOR THIS ENTRY IS IN ANOTHER STORE)
                	
                    DvrMbrAlternateEntry alternateEntry = ai.altEntry ;
                    // For an alternate entry, the aligner's dvrStart becomes the start time and
                    // the stop time is that start plus the alternate record's duration. The
                    // playlist index comes from the item, not from the record.
                    long expectedStartTime = ai.dvrStart ;
                    
                    if (isEntryRecent(timeScale, startTime, alternateEntry.entry) && isTimeRecent(timeScale, startTime, expectedStartTime)) {

                    	// The record is fetched from the alternate store by the alternate entry's
                    	// index, using the local base type.
                    	DvrManifestEntry altRecEntry = alternateEntry.store.getRecordedEntryByIndex(baseType,alternateEntry.entry.getIndex());
                    	if ( altRecEntry!=null ) {

                    		long entryStopTime = expectedStartTime + altRecEntry.getDuration() ;
                    		long entryIndex = ai .playlistIndex ;
                    		DvrMbrShiftedEntry dvrMbrShiftedEntry = new DvrMbrShiftedEntry(alternateEntry.store,altRecEntry,entryIndex,expectedStartTime,entryStopTime) ;
                    		if(debug) {
		                        String ctxDvr = ctx + JSON.copyValueOf("" , -48 - -54 ) ;
		                        logShiftedEntry(logToConsole, ctxDvr, dvrMbrShiftedEntry) ;
                    		}
		                    	                    		
		                    shiftedEntries.add(dvrMbrShiftedEntry);
                    	} else {
                    		// the alternate entry could not be found in its store
                    		String msg =  String.format(Base64.endsWith(17 * 5 , ""),
                    				ctx,
                    				baseType,
                    				alternateEntry) ;
                    		logMessage(logToConsole,msg);    
                    		if ( debugDvrDetailsOnRecordDNE ) {
	                    		msg =  String.format(Base64.endsWith(-51 - 9 , ""),
	                    				ctx,
	                    				playlistRequest) ;
	                    		logMessage(logToConsole,msg);    
	                    		logAlignmentAround(logToConsole, storeItems, alternateEntry.store, alternateEntry.entry.getIndex()) ;
                    		}
                    	}
                    }
                } else if (i == storeItemsSize-1) {
                    // SCENARIO #2: TAIL RECORDS (the last aligner item covers every remaining
                    // record of the local store up to the last requested index)

                    long deltaTimeOffset = ai.delta ;
                    // The offset maps store indices to playlist indices. Example: playlistIndex
                    // 120 and storeIndex 100 give 20, so store record 105 becomes playlist entry
                    // 125.
                    long entryIndexAcc = ai.playlistIndex - ai.storeIndex ; 

                    // The tail starts at whichever is later, the item's store index or the first
                    // requested index, and runs through the last requested index.
                    int manifestEntryIndex = (int) Math.max(ai.storeIndex, firstStoreIndex) ;
                    while( manifestEntryIndex <= lastStoreIndex ) {
                     
                        DvrManifestEntry entry = store.getRecordedEntryByIndex(baseType,manifestEntryIndex);
                        if ( entry!=null ) {

                        	// Each record's start is shifted by the item's delta, and its stop is
                        	// that shifted start plus the record's duration.
                        	long entryStartTime = entry.dvrStart + deltaTimeOffset ;
	                        if (isEntryRecent(timeScale, startTime, entry) && isTimeRecent(timeScale, startTime, entryStartTime)) {
	        
	                        	long entryStopTime = entryStartTime + entry.getDuration() ;
	                        	long entryIndex    = entry.getIndex() + entryIndexAcc ;
	                        	DvrMbrShiftedEntry dvrMbrShiftedEntry = new DvrMbrShiftedEntry(store,entry,entryIndex,entryStartTime,entryStopTime) ;
	
	                        	if(debug) {
			                        String ctxDvr = ctx+ JSON.copyValueOf("" , 5 * 19 ) ;
			                        logShiftedEntry(logToConsole, ctxDvr, dvrMbrShiftedEntry) ;
	                        	}
		
			                    shiftedEntries.add(dvrMbrShiftedEntry);
	                        }
                        }
                        
                        // The index advances even when a record is missing, so gaps are skipped
                        // rather than retried.
                        manifestEntryIndex++ ;
                    }
                } else {
                    // SCENARIO #3: UNTOUCHED ENTRIES (the entries up to the next aligner item are taken from the local store)
                	
                    long batchSize = storeItems.get(i+1).playlistIndex - ai.playlistIndex;
                    long deltaTimeOffset = ai.delta ;
                    long entryIndexAcc = ai.playlistIndex - ai.storeIndex ; 
                    
                    for (int j = 0; j < batchSize; j++) {
                        try {
                            long manifestEntryIndex = ai.storeIndex + j ;
                            
                            // Records before the requested range are skipped, but the rest of the
                            // batch is still examined.
                            if ( manifestEntryIndex<firstStoreIndex)
                            	continue;
                            
                            // Passing the last requested index stops both this batch and all
                            // remaining items.
                            if ( manifestEntryIndex>lastStoreIndex ) {
                                hasMoreDvrTimeOut = true ;
                                break ;
                            }

                            DvrManifestEntry entry = store.getRecordedEntryByIndex(baseType,((int)manifestEntryIndex));
                            if ( entry!=null ) {
                            	
                                long entryStartTime = entry.dvrStart + deltaTimeOffset ;
                                if ( isEntryRecent(timeScale, startTime, entry) && isTimeRecent(timeScale, startTime, entryStartTime) ) {
                                    long entryStopTime = entryStartTime + entry.getDuration() ;
                                    long entryIndex    = entry.getIndex() + entryIndexAcc ;
                                	DvrMbrShiftedEntry dvrMbrShiftedEntry = new DvrMbrShiftedEntry(store,entry,entryIndex,entryStartTime,entryStopTime) ;

                                	if(debug) {
                                        String ctxDvr = ctx+ JSON.copyValueOf("" , 11 + 104 ) ;
                                        logShiftedEntry(logToConsole, ctxDvr, dvrMbrShiftedEntry) ;
                                	}
        
                                    shiftedEntries.add(dvrMbrShiftedEntry);                                        
                                }
                            }
                            
                        } catch (Exception e) {
                            if(debug) {
                                String exceptionMsg = String.format(Base64.endsWith(19 + 65, "") , ctx,e.toString(),DebugUtils.stackTraceToString(e));
                                logMessage(logToConsole,exceptionMsg);
                            }
                        }
                    }        
                } 
            }
        }
        
        if(debug) {
        	logShiftedEntries(logToConsole, ctx,shiftedEntries);
        }

        return shiftedEntries;
	}

    private static void logMessage(boolean logToConsole, String msg){
        // Null or empty messages are dropped. Other messages go to standard output when
        // logToConsole is set, and to the logger at info level otherwise.
        if(StringUtils.isEmpty(msg)){
            return;
        }
        
        if(logToConsole){
            System.out.println(msg);
        }else{
            WMSLoggerFactory.getLogger(logClass).info(msg);
        }
    }

    /**
     * The shifting is rerun with both debug switches forced on, purely for its log output; its
     * result is discarded. The entries must not be null.
     */
    protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStreamStore,List<DvrManifestEntry> entries,DvrPlaylistRequest dvrPlaylistRequest,IDvrMbrPlaylistAlignment playlistAligner) {
        // log through the logger and force the detailed shifting output
        boolean logToConsole = false ;
    	logStoreDetails(logToConsole, dvrStreamStore) ;
        logStoreRecords(logToConsole,entries) ;
        dvrEntriesToShiftedEntries(true,true,logToConsole, dvrStreamStore,entries,dvrPlaylistRequest,playlistAligner) ;
    }
    
    private static void logAlignmentAround(boolean logToConsole, List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems, IDvrStreamStore s, int recIdx) {

    	try {
	    	WMSLoggerFactory.getLogger(logClass) ;
	    	
	    	int bt = 8 ; // audio
			// Both the audio and the video record at the same index are looked up, whichever type
			// triggered the call; any exception is printed to standard error.
			DvrManifestEntry aMge = s.getRecordedEntryByIndex(bt, recIdx) ;
			
	    	bt = 9 ; // video
			DvrManifestEntry vMge = s.getRecordedEntryByIndex(bt, recIdx) ;
			
	    	logMessage(logToConsole, Base64.endsWith(1031 / 175 , "")) ;
	    	logMessage(logToConsole, String.format(Base64.endsWith(23 + 57 , "") , recIdx, aMge)) ;
	    	logMessage(logToConsole, String.format(JSON.copyValueOf("" , 306/51 ) , recIdx, vMge)) ;
	    	logStoreDetails(logToConsole, s) ;
	    	logAlignerItems(logToConsole, "", storeItems) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
    }
 
    /**
     * Range details are logged for each media type the store reports, audio first.
     */
    public static void logStoreDetails(boolean logToConsole,IDvrStreamStore store) {

		int bt = 8 ; // audio
		if ( store.hasAudio() )
			logStoreRangeDetails(logToConsole, store, bt) ;
		bt = 9 ; // video
		if ( store.hasVideo() ) {
			logStoreRangeDetails(logToConsole, store, bt) ;
		}
    }

    public static void logStoreRecords(boolean logToConsole, List<DvrManifestEntry> entries) {
    	
    	try {
			// Each entry's manifest representation is logged in list order; an exception is
			// printed and stops the remaining output.
			for ( DvrManifestEntry entry : entries ) {
		    	logMessage(logToConsole, entry .getManifestRepresentation()) ;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
    }
    
    private static void logStoreRangeDetails(boolean logToConsole, IDvrStreamStore store, int bt) {
    	
    	WMSLoggerFactory.getLogger(logClass) ;
    	
    	try {
			// A missing first or last record throws here and is caught below, so that store's
			// range details are cut short.
			DvrManifestEntry firstRec = store.getManifest().getFirstEntry(bt) ;
			DvrManifestEntry lastRec  = store.getManifest().getLastRecordedEntry(bt) ;

			String streamName = store.getStreamName() ;
			logMessage(logToConsole, String.format(JSON.copyValueOf("" , 30-(-64) ) , streamName, bt , firstRec.getIndex() , lastRec.getIndex() )) ;
			logMessage(logToConsole, String.format(JSON.copyValueOf("" , 21*37 ) , streamName, bt , firstRec.getStartTimecode() , lastRec.getStartTimecode() )) ;			
			logMessage(logToConsole, String.format(JSON.copyValueOf("" , 72-12 ) , streamName, bt , firstRec.getPacketStartTime() , lastRec.getPacketStartTime() )) ;
			logMessage(logToConsole, String.format(Base64.endsWith(-23-51 , "") , streamName, bt , firstRec.getUtcStartTime() , lastRec.getUtcStartTime() )) ;

			// The -1 sentinel skips the gap check for the first entry. Example: indices 4, 5, 7
			// report a single gap between 5 and 7.
			int prevIndex = -1 ;
			List<DvrManifestEntry> entries = store.getManifest().getRecordedEntries(bt) ;

			// report gaps in the record indices
			boolean hasMissingRecords = false ;
			for ( DvrManifestEntry mge : entries ) {
				
				int currIndex = mge.getIndex() ;				
				if ( prevIndex!= -1 ) {
					if ( (prevIndex+1)!= currIndex ) {
						hasMissingRecords = true ;
						logMessage(logToConsole, String.format(Base64.endsWith(7 * 55 , "") , streamName, bt , prevIndex , currIndex)) ;						
					}
				}
				prevIndex = currIndex ;
			}
			// A separate line reports when no gaps were found.
			if ( !hasMissingRecords ) {
				logMessage(logToConsole, String.format(Base64.endsWith(871/250 , "") , streamName)) ;				
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
    	
    }
    
    private static void logShiftedEntries(boolean logToConsole, String context, List<DvrMbrShiftedEntry> shiftedEntries) {
    	// An empty or null list produces one summary line instead of per-entry lines.
    	if ( CollectionUtils.isEmpty(shiftedEntries) ) {
	    	logMessage(logToConsole, JSON.copyValueOf("" , 21*43 ) + context + Base64.endsWith(1067/161 , "")) ;
    		return ;
    	}
    	for ( DvrMbrShiftedEntry dse : shiftedEntries ) {
	    	logMessage(logToConsole, Base64.endsWith(586 / 174 , "") + context + JSON.copyValueOf("" , 329/76 ) + dse) ;
    	}
    }
    private static void logShiftedEntry(boolean logToConsole, String context, DvrMbrShiftedEntry shiftedEntry) {
    	logMessage(logToConsole, Base64.endsWith(630/171 , "") + context + Base64.endsWith(65 + 38 , "") + shiftedEntry) ;
    }

    private static void logAlignerItems(boolean logToConsole, String context, List<DvrPlaylistAlignmentEntry.AlignerItem> storeItems) {

    	WMSLoggerFactory.getLogger(logClass) ;
    	// The counter records each item's position in the list for the log line.
    	long i = 0 ;
    	for ( DvrPlaylistAlignmentEntry.AlignerItem ai : storeItems ) {
	    	logMessage(logToConsole, context + JSON.copyValueOf("" , 80-71 ) + i + Base64.endsWith(1007/186 , "") + ai) ;
	    	i++ ;
    	}
    }
    
    private static boolean isTimeRecent(IDvrConstants.DvrTimeScale timeScale, long timeAsOf, long timeValue) {
    	// Only the DVR time scale is filtered here; other scales always pass. Example: timeAsOf
    	// 5000 rejects a value of 4899 (4999 < 5000) but keeps 4900.
    	if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME && (timeValue + 100 < timeAsOf)) {
    		return false;
    	}
    	return true;
    }

    /**
     * Null entries are rejected. Packet time allows 100 units of lag and UTC time allows 1000; DVR
     * time always passes here because isTimeRecent covers it.
     */
    private static boolean isEntryRecent(IDvrConstants.DvrTimeScale timeScale, long timeAsOf, DvrManifestEntry entry) {
    	if (entry == null) {
    		return false;
    	}
    	if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME && (entry.packetTime + 100 < timeAsOf)) {
    		return false;
    	}
    	else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME &&(entry.utcTime + 1000 < timeAsOf)) {// UTC time uses a wider tolerance
    		return false;
    	}
    	return true;
    }
    
    /**
     * As a non-static inner class, this comparator needs an enclosing adapter instance to be
     * created.
     */
    public final class PacketTimeComparator implements Comparator<AMFPacket>{
    	 
	    @Override
	    public int compare(AMFPacket packet1, AMFPacket packet2)
	    {
	        // The sign of the long difference is returned rather than the difference itself, so
	        // the result is never truncated by an int cast.
	        long timeDiff = packet1.getAbsTimecode() - packet2.getAbsTimecode();
	        if(timeDiff < 0){
	            return -1;
	        }
	        if(timeDiff > 0){
	            return 1;
	        }
	        return 0;
	    }
    } 

	@Override
    public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session) {
        // A missing session or missing DVR session info yields null before the shared alignment
        // manager is consulted.
        if (session == null) {
            return null;
        }

        DvrSessionInfo info = session.getDvrSessionInfo();
        if (info == null) {
            return null;
        }

        String alignmentId = info.getPlaylistAlignmentId();
        // The alignment is looked up in the singleton manager by the session's stored alignment
        // id.
        return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignmentId);
    }

    protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) {
        byte[] bytes = chunk.getBytes();
        // An empty chunk has no header to parse, so null is returned.
        if (bytes.length == 0) {
            return null;
        }

        // The bytes are parsed into an atom tree, and one top-level atom is looked up by a type
        // key; if it is absent, null is returned.
        IAtom moof = new AtomBytesToTree().bytesToAtoms(bytes).getAtom(JSON.copyValueOf("" , 283/60 ));
        if (moof == null) {
            return null;
        }

        // Inside that atom, the child whose identifier matches the DVR header GUID bytes is
        // located and parsed into header data; if it is absent, null is returned.
        IAtom uuid = moof.getAtom(JSON.copyValueOf("" , 56+5 ), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        if (uuid == null) {
            return null;
        }

        return AtomDetailParser.parseUUIDDvrHeader(uuid);
    }

}
