/*
 * Turns live media packets into stored audio, video and data fragments and keeps a cached client
 * manifest that describes them. Packets enter through internalHandlePacket and go to a
 * SmoothStreamingPacketHandler, which drives a per-track fragment lifecycle: start, add media
 * packets, end (which sets the duration), then set header (which finalizes the fragment). Finished
 * fragments go into per-track SmoothStreamingFragments lists and are trimmed, and each change
 * rebuilds the manifest strings, which are swapped in under ismcXMLLock. Each lifecycle step also
 * adds a SmoothStreamingRepeaterHolder to an audio or video repeater list; both lists share
 * reapeaterItemsLock and one sequence counter. init must run before any packet arrives, because it
 * configures the lists, the optional PlayReady encryptors and the packet handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {

	/**
	 * Multiplier from milliseconds to manifest timecode units: 1 ms becomes 10000 units, so 2000
	 * ms becomes 20,000,000. Divide by it to go back to milliseconds.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * One second in the same units, which is 1000 times MILLISTOSILVERLIGHT.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	
	/**
	 * Finished fragments for each track, keyed by start timecode. The numeric codes passed here
	 * match the type codes set on the repeater holders: 9 for video and 8 for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments that have been started but have no header yet, keyed by their start timecode. An
	 * entry is added by startFragment*, found by addFragment*MediaPacket and endFragment*, and
	 * removed only by setFragment*Header or clearFragment*.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>(); 
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Full manifest text from the last successful updateISMCXML call. The xml* fields below are
	 * its cached pieces, and all of them are read through getters that hold ismcXMLLock.
	 */
	protected String xmlISMC = Base64.endsWith(47+34, "");
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards the swap of every cached manifest string. It is also passed to dataTracks and exposed
	 * through getManifestLock, so outside code can read a consistent set of strings.
	 */
	protected Object ismcXMLLock = new Object();
	
	/**
	 * Receives raw packets and calls back into the fragment lifecycle methods below.
	 * internalResetStream replaces it with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Duration settings in milliseconds. For example, smoothManifestTargetDuration 24000 becomes a
	 * 240,000,000-unit manifest window in updateISMCXML.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
    protected int smoothFragmentTargetAudioDuration = 2000;
    protected int smoothFragmentMaximumAudioDuration = 20000;
    
    /**
     * Per-track fragment id counters. They only increase: clearing fragments or resetting the
     * stream does not reset them.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    /**
     * Negative turns off the per-fragment info log, 0 logs every fragment, and a positive value
     * logs fragment ids from 0 up to that value. The default 10 logs 11 fragments.
     */
    protected int maxChunkLogCount = 10;
    protected int packetSortTime = 0;
    protected boolean alignAudioWithVideo = false;
	
    /**
     * Guards both repeater lists, repeaterSeq and the PlayReady key info and encryptors.
     */
    protected Object reapeaterItemsLock = new Object();
    /**
     * Counts every repeater holder added to either list, so it grows by one per audio or video
     * lifecycle event.
     */
    protected long repeaterSeq = 0;
    
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;
    
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
    
    /**
     * Set only through setPlayReadKeyInfo. updateISMCXML writes a protection section into the
     * manifest when this is non-null.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    protected String contextStr = "";
    
    protected IHTTPStreamerApplicationContext appContext = null;
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;  
    protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
    
    /**
     * Stays empty unless a useRandomFourCC property is true. It is inserted into the stream index
     * text of audio, video and data tracks.
     */
    private String randomId = "";
    
    /**
     * Read from properties in milliseconds and written into the manifest header after conversion
     * with MILLISTOSILVERLIGHT.
     */
    private long dvrWindowLength = 0;

    /**
     * Returns the same lock that guards the cached manifest strings, so callers can hold it across
     * several getter calls.
     */
    public Object getManifestLock()
    {
        return ismcXMLLock;
    }
	
    /**
     * Both repeater lists share reapeaterItemsLock, so one lock covers them and repeaterSeq.
     */
    public LiveStreamPacketizerSmoothStreaming()
    {
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
    	repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
    }
    
    @Override
    public void init(String ctxStr, String playlistName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetIndexFile)  
    {
    	// The base class is set up first, so getProperties below returns this packetizer's
    	// properties.
    	super.init(ctxStr, playlistName, appInstance, packetIndexFile);
    	
    	// The context is kept for updateISMCXML, which casts it to
    	// HTTPStreamerApplicationContextSmoothStreamer to look up the H.264 codec id.
    	appContext = appInstance.getHTTPStreamerApplicationContext(JSON.startsWith("", -50-34), true);

    	contextStr = appInstance.getContextStr()+""+ctxStr; 
    	
    	WMSProperties props = this.getProperties();
    	WMSProperties appProps = appInstance.getProperties();
    	
    	// Each setting is read from this packetizer's properties, with the current field value as
    	// the default. A missing key therefore keeps the built-in default.
    	readAheadSize = props.getPropertyInt(JSON.startsWith("", 24+105), readAheadSize);
    	smoothBufferTargetDuration = props.getPropertyInt(Base64.endsWith(64+8, ""), smoothBufferTargetDuration);   
    	smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.startsWith("", 5+118), smoothMinimumVideoFragmentDuration);
    	smoothManifestTargetDuration = props.getPropertyInt(Base64.endsWith(27*51, ""), smoothManifestTargetDuration);   
    	smoothRepeaterTargetDuration = props.getPropertyInt(Base64.endsWith(-16-19, ""), smoothRepeaterTargetDuration);   
    	smoothBufferMinFragmentCount = props.getPropertyInt(JSON.startsWith("", 37*31), smoothBufferMinFragmentCount);
    	smoothManifestMinFragmentCount = props.getPropertyInt(JSON.startsWith("", -31-9), smoothManifestMinFragmentCount);
    	smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.startsWith("", 57*27), smoothRepeaterMinFragmentCount);
    	
    	dvrWindowLength = props.getPropertyLong(Base64.endsWith(13*23, ""), dvrWindowLength);
    	
    	smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.endsWith(51-15, ""), smoothPlayReadyH264ClearSize);
    	
    	smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.endsWith(90+42, ""), smoothFragmentTargetAudioDuration);
    	
    	smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.endsWith(915/199, ""), smoothFragmentMaximumAudioDuration);
    	
    	alignAudioWithVideo = props.getPropertyBoolean(Base64.endsWith(49*43, ""), alignAudioWithVideo);
    	
		// Two keys feed maxChunkLogCount. The second read takes the result of the first as its
		// default, so the second key wins when both are set.
		maxChunkLogCount = props.getPropertyInt(JSON.startsWith("", 25*23), maxChunkLogCount);
		
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith(-61- -21, ""), maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(Base64.endsWith(59*57, ""), packetSortTime);
		
		packetSortTime = props.getPropertyInt(JSON.startsWith("", 71+4), packetSortTime);
    	
    	enableDataEvents = props.getPropertyBoolean(Base64.endsWith(762/239, ""), enableDataEvents);
    	// The application-level read comes second and defaults to the packetizer-level value, so
    	// an application property overrides a packetizer one.
    	enableDataEvents = appProps.getPropertyBoolean(Base64.endsWith(855/189, ""), enableDataEvents);
    	
    	dataEventFrequency = props.getPropertyInt(Base64.endsWith(-30-2, ""), dataEventFrequency);
    	dataEventFrequency = appProps.getPropertyInt(JSON.startsWith("", -28-20), dataEventFrequency);
    	
		// All three fragment lists get the same buffer and manifest limits. This must happen after
		// the properties are read, or the lists keep the built-in defaults.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.startsWith("", 745/173), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.endsWith(43+91, ""), smoothStreamingMediaMinorVersion);
		// The application properties are read last here too, so they take precedence over
		// packetizer properties for the manifest version.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(JSON.startsWith("", 1171/194), smoothStreamingMediaMajorVersion);  
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.endsWith(-5- -21, ""), smoothStreamingMediaMinorVersion);  
        
		// Four reads in turn, each defaulting to the previous result. The last key that is present
		// decides the value.
		boolean useRandomFourCC = props.getPropertyBoolean(JSON.startsWith("", 950/202), false);
		
		useRandomFourCC = appProps.getPropertyBoolean(Base64.endsWith(-45- -53, ""), useRandomFourCC);
		useRandomFourCC = props.getPropertyBoolean(Base64.endsWith(31*33, ""), useRandomFourCC);
        useRandomFourCC = appProps.getPropertyBoolean(JSON.startsWith("", 21*63), useRandomFourCC);
        
        // A fixed prefix plus 8 random characters from HTTPStreamerUtils. The result is embedded
        // in each stream index written to the manifest.
        if (useRandomFourCC)
        	randomId = Base64.endsWith(58-14, "")+HTTPStreamerUtils.getRandomString(8)+"";
        
    	// This is a local variable, not the field. The field changes only through
    	// setPlayReadKeyInfo below, and only when the key info is complete.
    	PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, ctxStr);
    	if (playReadyKeyInfo == null)
    		playReadyKeyInfo = new PlayReadyKeyInfo();
    	
    	// A module hook can fill in or change the key info before the isComplete check. The
    	// default is an empty PlayReadyKeyInfo rather than null, so the hook always gets an
    	// object.
    	appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, ctxStr, playReadyKeyInfo);
    	
    	// Incomplete key info is discarded, so no encryptor is created and the manifest carries no
    	// protection section.
    	if (!playReadyKeyInfo.isComplete())
    		playReadyKeyInfo = null;
    	 	
    	if (playReadyKeyInfo != null)
    	{
    		this.setPlayReadKeyInfo(playReadyKeyInfo);
    	}
    	
		// The handler is set up last, after the fragment lists and encryption are configured,
		// because it calls back into this packetizer.
		packetHandler.init(this);
    }
    
    /**
     * Replaces the key info and creates separate audio and video encryptors from it, all under
     * reapeaterItemsLock. Passing null removes both encryptors. The info log runs after the lock
     * is released and only when key info was set.
     */
    public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)  
    {
    	synchronized(reapeaterItemsLock)
    	{
    		this.playReadyKeyInfo = playReadyKeyInfo;
    		if (playReadyKeyInfo != null)
    		{
    			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
    			this.playReadyEncryptorAudio.init(playReadyKeyInfo);
    	
    			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
    			this.playReadyEncryptorVideo.init(playReadyKeyInfo);
    		}
    		else
    		{
    			this.playReadyEncryptorAudio = null;
    			this.playReadyEncryptorVideo = null;
    		}
    	}
    	if (playReadyKeyInfo != null)
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(58+95, "")+contextStr+JSON.startsWith("", 25*51)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+JSON.startsWith("", 100+125)+playReadyKeyInfo.getKeyIdAsString());
    }
    
    /**
     * Reads under the same lock the setter uses, so the caller sees the latest assignment.
     */
    public PlayReadyKeyInfo getPlayReadKeyInfo()
    {
    	synchronized(reapeaterItemsLock)
    	{
    		return playReadyKeyInfo;
    	}
    }
    
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
    
    /**
     * Discards the current packet handler and all pending and finished audio and video fragments.
     * Each clear rebuilds the manifest and adds a repeater holder with repeater type 5. Data
     * fragments and fragment id counters are left unchanged.
     */
    public void internalResetStream(IMediaStream stream)  
	{
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.startsWith("", -28+81)+stream.getContextStr()+"");
    	packetHandler = new SmoothStreamingPacketHandler();
    	packetHandler.init(this);
    	
    	this.clearFragmentAudio();
    	this.clearFragmentVideo();
	}
    
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
    	// The packetizer is touched with the wall-clock time before the packet is handled, and the
    	// same time value goes to the handler.
    	long curTimer = System.currentTimeMillis();
    	this.touch(curTimer);
    	
		packetHandler.handlePacket(curTimer,stream, packet);
	}
    

    /**
     * Delegates to the audio list. getRepeaterLastSeqence below instead returns the shared counter
     * covering both lists.
     */
    public long getRepeaterAudioLastSeqence()
    {
    	return repeaterListAudio.getRepeaterLastSeqence();
    }
    
    /**
     * Adds to the given list the audio holders that the repeater list selects by
     * minRepeaterSequence. The selection rule is implemented inside SmoothStreamingRepeaterList.
     */
    public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> list, long minRepeaterSequence)
    {
    	repeaterListAudio.getRepeaterItems(list, minRepeaterSequence);
    }
    
    public long getRepeaterVideoLastSeqence()
    {
    	return repeaterListVideo.getRepeaterLastSeqence();
    }
    
    /**
     * Returns repeaterSeq, which counts audio and video holders together. It is read under
     * reapeaterItemsLock so it matches the lists' state at that moment.
     */
    public long getRepeaterLastSeqence()
    {
    	long repeaterLastSeqence = -1;
    	synchronized(reapeaterItemsLock)
    	{
	    	repeaterLastSeqence = repeaterSeq;
    	}
    	
    	return repeaterLastSeqence;
    }
    
    public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> list, long minRepeaterSequence)
    {
    	repeaterListVideo.getRepeaterItems(list, minRepeaterSequence);
    }
    
    /**
     * Adds the holder and increases the shared sequence in one locked step. Only endFragmentAudio
     * passes trim as true, so the list is cut back once per finished fragment.
     */
    private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
    {
    	synchronized(reapeaterItemsLock)
    	{
    		repeaterListAudio.addRepeaterItem(holder);
    		this.repeaterSeq++;
    		
    		// Trimming keeps at least smoothRepeaterMinFragmentCount fragments and about
    		// smoothRepeaterTargetDuration, measured against the earlier of the last audio and
    		// video start times, so neither track loses entries the other still covers.
    		if (trim)
	    	{
    			repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount,this.smoothRepeaterTargetDuration, getLastCommonStartTimecode());
	    	}
    	}
    }
    
    /**
     * Video counterpart of addAudioRepeaterItem. It increases the same repeaterSeq, and only
     * endFragmentVideo asks for a trim.
     */
    private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
    {
    	synchronized(reapeaterItemsLock)
    	{
    		repeaterListVideo.addRepeaterItem(holder);
    		this.repeaterSeq++;
    		
    		if (trim)
	    	{
    			repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount,this.smoothRepeaterTargetDuration, getLastCommonStartTimecode());
	    	}
    	}
    }
    
    
    /**
     * Makes a finished fragment from a pending one: the stop timecode is start plus duration, and
     * the bytes are the header data followed by each frame's packet fragments, in order. The raw
     * cast treats every frame as an IMP4MediaPacket.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private final void appendFragment(SmoothStreamingFragments fragmentList, SmoothStreamingPendingFragment pendingfragment, SmoothStreamingFragmentHeader header, long lastCommonStartTimecode)
	{
    	SmoothStreamingFragment fragment = new SmoothStreamingFragment();
      	fragment.setStartTimecode(pendingfragment.startTime);
      	fragment.setStopTimecode(pendingfragment.startTime+pendingfragment.duration);
      	fragment.setMediaInfoAudio(pendingfragment.mediaInfoAudio);
      	fragment.setMediaInfoVideo(pendingfragment.mediaInfoVideo);
      	fragment.setDuration(pendingfragment.duration);
      	
      	PacketFragmentList fragmentBytes = fragment.getFragmentList();
      	// The header must come first because clients and getDataPacket read the fragment from its
      	// first packet fragment.
      	fragmentBytes.addPacketFragment(header.getHeaderData());
        for(IMP4MediaPacket mp4packet : (List<IMP4MediaPacket>)(List)pendingfragment.frames)
        	fragmentBytes.addPacketFragments(mp4packet.getFragmentList());
      	
      	
      	// The fragment is stored under its start timecode, and the list is then trimmed against
      	// the common timecode computed by the caller before this fragment was added.
      	fragmentList.addFragment(fragment.getStartTimecode(),fragment);
      	fragmentList.trim(lastCommonStartTimecode);
      	
      	// Every appended fragment on any track triggers a full manifest rebuild.
      	updateISMCXML();
	}

    
    // AUDIO
	public void clearFragmentAudio()  
    {
        {
            // Pending and finished audio fragments are both dropped before the rebuild, so the
            // audio section leaves the new manifest. If video and data are empty as well,
            // updateISMCXML builds nothing and the previous cached text remains.
            pendingAudioFragments.clear();
            audioFragments.clear();;
            updateISMCXML();
            
        	// Repeater type 5 marks a clear. The holder carries no fragment id or time, and the
        	// list is not trimmed.
        	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
        	holder.setType(8);
        	holder.setRepeaterType(5);
        	addAudioRepeaterItem(holder, false);
        }
    }

    /**
     * Opens a pending audio fragment keyed by its start timecode and gives it the next audio id. A
     * second start with the same timecode replaces the earlier pending entry, but still uses up a
     * new id.
     */
    public void startFragmentAudio(long timecode)  
    {
        {
        	SmoothStreamingPendingFragment pendingfragment = new SmoothStreamingPendingFragment();
        	pendingfragment.startTime = timecode;
        	pendingfragment.fragmentId = this.nextFragmentIdAudio;
        	this.nextFragmentIdAudio++;
            pendingAudioFragments.put(new Long(timecode), pendingfragment);
            
        	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
        	holder.setFragmentId(pendingfragment.fragmentId);
        	holder.setType(8);
        	// Repeater type 1 marks a fragment start.
        	holder.setRepeaterType(1);
        	holder.setStartTime(timecode);
        	addAudioRepeaterItem(holder, false);
        }
    }

    /**
     * Adds a media packet to the pending audio fragment with the same start timecode and records
     * it as a repeater type 2 holder. A null packet is ignored without a log.
     */
    public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)  
    {
    	{
    		if (mediaPacket != null)
    		{
	            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingAudioFragments.get(new Long(timecode));
	    		if (fragment != null)
	    		{
	                fragment.frames.add(mediaPacket);
	                
	            	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
	            	holder.setFragmentId(fragment.fragmentId);
	            	holder.setType(8);
	            	holder.setRepeaterType(2);
	            	holder.setStartTime(timecode);
	            	holder.setMediaPacket(mediaPacket);
	            	addAudioRepeaterItem(holder, false);
	    		}
	    		else
	    		{
	    			// With no pending fragment for this timecode, the packet is dropped and no
	    			// repeater holder is added.
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 21*5)+this.getContextStr()+Base64.endsWith(477/124, "")+timecode);
	    		}
    		}
    	}
    }

    // smaller of the last audio and video fragment start times, or -1 when neither is known
    private final long getLastCommonStartTimecode()
    {
    	long lastAudioTimecode = audioFragments.getLastStartTimecode();
    	long lastVideoTimecode = videoFragments.getLastStartTimecode();
    	
    	long lastCommonTimecode = -1;
		// Only values greater than 0 count, so a track whose last start timecode is 0 is treated
		// as unknown. For example, audio 50,000,000 and video 48,000,000 give 48,000,000, while
		// audio 0 and video 48,000,000 give 48,000,000.
		if (lastAudioTimecode > 0 && lastVideoTimecode > 0)
		{
			lastCommonTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		}
		else if (lastAudioTimecode > 0)
		{
			lastCommonTimecode = lastAudioTimecode;
		}
		else if	(lastVideoTimecode > 0)
		{
			lastCommonTimecode = lastVideoTimecode;
		}
		
		return lastCommonTimecode;
    }
    
    /**
     * Completes an audio fragment: it removes the pending entry, attaches the media info, appends
     * the fragment and records a repeater type 3 holder with the header. It must be called after
     * endFragmentAudio, because removal means a later end call finds nothing and only logs a
     * warning.
     */
    public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfoAudio)  
    {
        {
            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingAudioFragments.remove(new Long(timecode));
    		if (fragment != null)
    		{
    	    	fragment.mediaInfoAudio = mediaInfoAudio;
    			appendFragment(audioFragments, fragment, header,getLastCommonStartTimecode());
    			
            	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
            	holder.setFragmentId(fragment.fragmentId);
            	holder.setType(8);
            	holder.setRepeaterType(3);
            	holder.setStartTime(timecode);
            	holder.setFragmentHeader(header);
            	holder.setMediaInfoAudio(mediaInfoAudio);
            	addAudioRepeaterItem(holder, false);
            	
            	// Example of the division: a duration of 20,000,000 units is logged as 2000 ms.
            	if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount))
            	{
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(51*63, "")+this.getContextStr()+Base64.endsWith(-20- -22, "")+fragment.fragmentId+Base64.endsWith(58-36, "")+fragment.frames.size()+Base64.endsWith(219/36, "")+fragment.duration/MILLISTOSILVERLIGHT);
            	}
    		}
        }
    }

    /**
     * Rebuilds a duration from frame timecodes. It sums the gaps between consecutive frames, and a
     * negative gap is replaced by the last non-negative gap, which starts at 0. The final gap runs
     * from the last frame to timecode. For frames 0, 100, 80 and timecode 120: 100, then 100 for
     * the negative gap, then 40, giving 240. With no frames the result is 0.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public long recalculateDuration(SmoothStreamingPendingFragment fragment, long timecode)
    {
    	long duration = 0;
    	long ts = -1;
    	long lastDuration = 0;
    	
        for(IMP4MediaPacket mp4packet : (List<IMP4MediaPacket>)(List)fragment.frames)
        {
        	long packetTS = mp4packet.getTimecode();
    		if (ts >= 0)
    		{
    			long packetDuration = packetTS - ts;
        		if (packetDuration < 0)
        			packetDuration = lastDuration;
        		else
        			lastDuration = packetDuration;
    			duration += packetDuration;
    		}
    		ts = packetTS;
        }
       	
        // Only runs when at least one frame was seen. A single frame gives just timecode minus its
        // timecode, or 0 if that is negative.
        if (ts >= 0)
    	{
	   		long packetDuration = timecode - ts;
    		if (packetDuration < 0)
    			packetDuration = lastDuration;
	   		duration += packetDuration;
    	}
        
        return duration;
    }
    
    /**
     * Sets the pending fragment's duration to currentTime minus its start. If that is negative,
     * the duration is rebuilt from the frame timecodes instead. The entry stays pending until
     * setFragmentAudioHeader removes it.
     */
    public void endFragmentAudio(long timecode, long currentTime)  
    {
        {
            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingAudioFragments.get(new Long(timecode));
            if (fragment != null)
            {
        		fragment.duration = (currentTime - timecode);
        		if (fragment.duration < 0)
        			fragment.duration = recalculateDuration(fragment, currentTime);
            	
            	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
            	holder.setFragmentId(fragment.fragmentId);
            	holder.setType(8);
            	holder.setRepeaterType(4);
            	holder.setStartTime(timecode);
            	holder.setEndTime(currentTime);
            	// Repeater type 4 marks a fragment end. It is the only audio event that passes
            	// trim as true.
            	addAudioRepeaterItem(holder, true);
            }
            else
            {
    			// Without a matching pending fragment, no duration is set and no repeater holder
    			// is added.
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 33*7)+this.getContextStr()+JSON.startsWith("", 854/205)+timecode);
            }
        }
    }


    // VIDEO
    public void clearFragmentVideo()  
    {
        {
            // Same as clearFragmentAudio for video: pending and finished video fragments go, the
            // manifest is rebuilt, and a repeater type 5 holder is added without trimming.
            pendingVideoFragments.clear();
            videoFragments.clear();
            updateISMCXML();
            
        	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
        	holder.setType(9);
        	holder.setRepeaterType(5);
        	addVideoRepeaterItem(holder, false);
        }
    }
    /**
     * Opens a pending video fragment under its start timecode with the next video id. A repeated
     * timecode replaces the earlier pending entry.
     */
    public void startFragmentVideo(long timecode)  
    {
        {
        	SmoothStreamingPendingFragment pendingfragment = new SmoothStreamingPendingFragment();
        	pendingfragment.startTime = timecode;
        	pendingfragment.fragmentId = this.nextFragmentIdVideo;
        	this.nextFragmentIdVideo++;
            pendingVideoFragments.put(new Long(timecode), pendingfragment);
            
        	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
        	holder.setFragmentId(pendingfragment.fragmentId);
        	holder.setType(9);
        	holder.setRepeaterType(1);
        	holder.setStartTime(timecode);
        	addVideoRepeaterItem(holder, false);
        }
    }
    /**
     * Appends the packet to the pending video fragment and records a repeater type 2 holder.
     * Packets for an unknown timecode are logged and dropped, and null packets are ignored.
     */
    public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)  
    {
        {
        	if (mediaPacket != null)
        	{
	            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingVideoFragments.get(new Long(timecode));
	    		if (fragment != null)
	    		{
	                fragment.frames.add(mediaPacket);
	                
		        	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		        	holder.setFragmentId(fragment.fragmentId);
		        	holder.setType(9);
		        	holder.setRepeaterType(2);
		        	holder.setStartTime(timecode);
		        	holder.setMediaPacket(mediaPacket);
		        	addVideoRepeaterItem(holder, false);
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(29*21, "")+this.getContextStr()+JSON.startsWith("", 11*31)+timecode);
	    		}
            }
        }
    }

    /**
     * Removes the pending video fragment, attaches its media info, appends it and records a
     * repeater type 3 holder. As with audio, this must follow endFragmentVideo, which sets the
     * duration.
     */
    public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfoVideo)  
    {
        {
            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingVideoFragments.remove(new Long(timecode));
    		if (fragment != null)
    		{
    	    	fragment.mediaInfoVideo = mediaInfoVideo;
    			appendFragment(videoFragments, fragment, header,getLastCommonStartTimecode());
        		
            	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
            	holder.setFragmentId(fragment.fragmentId);
            	holder.setType(9);
            	holder.setRepeaterType(3);
            	holder.setStartTime(timecode);
            	holder.setFragmentHeader(header);
            	holder.setMediaInfoVideo(mediaInfoVideo);
            	addVideoRepeaterItem(holder, false);
            	
            	if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount))
            	{
            		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.startsWith("", 28-44)+this.getContextStr()+JSON.startsWith("", 370/81)+fragment.fragmentId+JSON.startsWith("", 254/65)+fragment.frames.size()+JSON.startsWith("", 42+59)+(long)(fragment.duration)/MILLISTOSILVERLIGHT);
            	}
    		}
        }
    }
    /**
     * Sets the video fragment's duration from currentTime. It falls back to recalculateDuration
     * when the clock went backwards, then records a repeater type 4 holder and trims the video
     * repeater list.
     */
    public void endFragmentVideo(long timecode, long currentTime)  
    {
        {
            SmoothStreamingPendingFragment fragment = (SmoothStreamingPendingFragment)pendingVideoFragments.get(new Long(timecode));
            if (fragment != null)
            {
            	fragment.duration = (currentTime - timecode);
        		if (fragment.duration < 0)
        			fragment.duration = recalculateDuration(fragment, currentTime);
            	
            	SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
            	holder.setFragmentId(fragment.fragmentId);
            	holder.setType(9);
            	holder.setRepeaterType(4);
            	holder.setStartTime(timecode);
            	holder.setEndTime(currentTime);
            	addVideoRepeaterItem(holder, true);
            }
            else
            {
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.startsWith("", 119+20)+this.getContextStr()+Base64.endsWith(33-61, "")+timecode);
            }
        }
    }

    /**
     * Rebuilds the manifest from the current fragment lists. It builds every section in local
     * buffers first, chooses one playlist window shared by all tracks, and then swaps all cached
     * strings at once under ismcXMLLock.
     */
    public void updateISMCXML()  
    {
		try
		{
        	String xmlStreamIndexVideo = "";
        	String xmlQualityLevelVideo = "";
        	StringBuffer xmlSamplesVideo = new StringBuffer();
        	
            String xmlStreamIndexAudio = "";
        	String xmlQualityLevelAudio = "";
        	StringBuffer xmlSamplesAudio = new StringBuffer();
        	
        	String xmlStreamIndexData = "";
        	StringBuffer xmlSamplesData = new StringBuffer();

        	StringBuffer xmlDataData = new StringBuffer();
        	StringBuffer xmlProtectionData = new StringBuffer();

        	// The sizes are read once, so the same values decide both which sections are built and
        	// the xmlIs* flags set later.
        	int videoFragmentSize = this.videoFragments.size();
        	int audioFragmentSize = this.audioFragments.size();
        	int dataFragmentSize = this.dataFragments.size();
        	
        	// With no fragments on any track, nothing is rebuilt and every cached string keeps its
        	// previous value.
        	if (videoFragmentSize > 0 || audioFragmentSize > 0 || dataFragmentSize > 0)
        	{
            	// The code uses each result as follows: index 0 and index 1 are the start and end
            	// of the track's span, and index 2 can widen the window. A null result means the
            	// track has no usable span.
            	long[] audioMinMax		 = this.audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
            	long[] videoMinMax		 = this.videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
            	          	
            	// Base window in timecode units. For example, 24000 ms times 10000 gives
            	// 240,000,000, raised to either track's index 2 value if that is larger.
            	long dvrWindowLengthFinal = this.smoothManifestTargetDuration*MILLISTOSILVERLIGHT;
            	if (audioMinMax != null)
            		dvrWindowLengthFinal = Math.max(dvrWindowLengthFinal, audioMinMax[2]);
            	if (videoMinMax != null)
            		dvrWindowLengthFinal = Math.max(dvrWindowLengthFinal, videoMinMax[2]);
            	
            	long playlistTimecodeStart = -1;
            	long playlistTimecodeEnd = -1;
            	
            	// With both tracks present the window is based on their overlap. Example with a
            	// 240M window: overlap 100M to 500M gives 260M to 500M. Overlap 100M to 200M gives
            	// 100M to 340M, or, when the later track ends at 250M, 10M to 250M. With no
            	// overlap the window ends at the later track end.
            	if (audioMinMax != null && videoMinMax != null)
            	{
            		long commonTimecodeMin = Math.max(audioMinMax[0], videoMinMax[0]);
	            	long commonTimecodeMax = Math.min(audioMinMax[1], videoMinMax[1]);
	            	
	            	long commonDuration = commonTimecodeMax-commonTimecodeMin;
	            	
	        		if (commonDuration >= dvrWindowLengthFinal)
            		{
	            		playlistTimecodeEnd = commonTimecodeMax;
	            		playlistTimecodeStart = playlistTimecodeEnd - dvrWindowLengthFinal;
	            		// The window is moved rather than shortened: a negative start becomes 0
	            		// and the end becomes exactly one window length, such as 0 to 240,000,000.
	            		if (playlistTimecodeStart < 0)
	            		{
	            			playlistTimecodeStart = 0;
	            			playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal;
	            		}
            		}
	            	else if (commonDuration > 0)
	            	{
	            		playlistTimecodeStart = commonTimecodeMin;
	            		playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal;
	            		if (playlistTimecodeEnd > Math.max(audioMinMax[1], videoMinMax[1]))
	            		{
	            			playlistTimecodeEnd = Math.max(audioMinMax[1], videoMinMax[1]);
	            			playlistTimecodeStart = playlistTimecodeEnd - dvrWindowLengthFinal;
		            		if (playlistTimecodeStart < 0)
		            		{
		            			playlistTimecodeStart = 0;
		            			playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal;
		            		}
		            	}
	            	}
	        		else
	        		{
	            		playlistTimecodeEnd = Math.max(audioMinMax[1], videoMinMax[1]);
	            		playlistTimecodeStart = playlistTimecodeEnd - dvrWindowLengthFinal;
	            		if (playlistTimecodeStart < 0)
	            		{
	            			playlistTimecodeStart = 0;
	            			playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal; 
	            		}
	            	}
            	}
            	else if (audioMinMax != null)
            	{
            		// With only one track, the window ends at that track's end, with the same
            		// clamp at 0.
            		playlistTimecodeEnd = audioMinMax[1];
            		playlistTimecodeStart = playlistTimecodeEnd - dvrWindowLengthFinal;
            		if (playlistTimecodeStart < 0)
            		{
            			playlistTimecodeStart = 0;
            			playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal;
            		}
            	}
            	else if (videoMinMax != null)
            	{
            		playlistTimecodeEnd = videoMinMax[1];
            		playlistTimecodeStart = playlistTimecodeEnd - dvrWindowLengthFinal;
            		if (playlistTimecodeStart < 0)
            		{
            			playlistTimecodeStart = 0;
            			playlistTimecodeEnd = playlistTimecodeStart + dvrWindowLengthFinal;
            		}
            	}
            	
	            // If neither audio nor video has a span, for example with data fragments only, the
	            // window stays at -1 to -1 when passed to getTimeInfo.
	            StringBuffer smoothStreamingMedia = new StringBuffer();
	            smoothStreamingMedia.append(Base64.endsWith(47-4, ""));
	            
	            smoothStreamingMedia.append(smoothStreamingMediaMajorVersion);
	            smoothStreamingMedia.append(Base64.endsWith(50- -16, ""));
	            smoothStreamingMedia.append(smoothStreamingMediaMinorVersion);
	            smoothStreamingMedia.append(JSON.startsWith("", 72+52));
	            smoothStreamingMedia.append(this.readAheadSize);
	            smoothStreamingMedia.append(Base64.endsWith(360/106, ""));
	            // This is the configured dvrWindowLength converted from milliseconds, not
	            // dvrWindowLengthFinal. The default 0 stays 0.
	            smoothStreamingMedia.append((this.dvrWindowLength*MILLISTOSILVERLIGHT));
	            smoothStreamingMedia.append(JSON.startsWith("", 19- -7));
	            smoothStreamingMedia.append("\n");
	           
	            if (audioFragmentSize > 0)
	            {
	            	// The audio list's lock is held while its media info and time entries are
	            	// read, so fragments cannot change between the two reads.
	            	synchronized(audioFragments.getLock())
	            	{
		        		SmoothStreamingMediaInfoAudio info = this.audioFragments.getMediaInfoAudio();
	
	            		xmlStreamIndexAudio += JSON.startsWith("", -26-6)+this.randomId+JSON.startsWith("", 948/225)+JSON.startsWith("", 49*25)+JSON.startsWith("", -58-1)+JSON.startsWith("", 19- -36)+JSON.startsWith("", -58-54)+("\n");
	            		
	            		String fourCCAudio = "";
	            		// The hex-encoded wave format data is added to the quality level only when
	            		// the media info has it.
	            		if (info.getAudioWaveFormatEx() != null)
	            			fourCCAudio += Base64.endsWith(1340/207, "")+BufferUtils.encodeHexString(info.getAudioWaveFormatEx())+""; 
	
	            		String audioFourCC = info.getAudioFourCC();
	                	
	            		xmlQualityLevelAudio += JSON.startsWith("", 515/105)+audioFourCC+JSON.startsWith("", 33*7)+info.getAudioSamplingRate()+Base64.endsWith(91-76, "")+info.getAudioChannels()+Base64.endsWith(-39-58, "")+info.getAudioBitsPerSample()+Base64.endsWith(-31-52, "")+info.getAudioPacketSize()+JSON.startsWith("", 44-38)+info.getAudioTag()+""+fourCCAudio+JSON.startsWith("", 26+92)+"\n";
	            		
	            		// Only fragments inside the chosen window are listed, subject to
	            		// smoothManifestMinFragmentCount as applied by the fragment list.
	            		List<long[]> audioTimecodes = this.audioFragments.getTimeInfo(playlistTimecodeStart, playlistTimecodeEnd, smoothManifestMinFragmentCount);
	
	            		int audioTimecodesCount = 0;
	                    for(long[] timecode : audioTimecodes)
	                    {
	                    	audioTimecodesCount++;
	                    	String d = "";
	                    	// Every entry writes its start time, but only the last one also writes
	                    	// its duration. For example, a last entry of 300M to 320M adds a
	                    	// duration of 20,000,000.
	                    	if (audioTimecodesCount == audioTimecodes.size())
	                    		d = Base64.endsWith(-45-50, "")+(timecode[1]-timecode[0])+"";
	                    	xmlSamplesAudio.append(Base64.endsWith(106-73, "")+timecode[0]+""+d+Base64.endsWith(19*27, "")+"\n");
	                    }
	            	}
	            }

	            if (videoFragmentSize > 0)
	            {
	            	// Video is built the same way as audio, under the video list's lock, using the
	            	// same window so both tracks cover the same time range.
	            	synchronized(videoFragments.getLock())
	            	{
	            		SmoothStreamingMediaInfoVideo info = this.videoFragments.getMediaInfoVideo();
	            		
	            		xmlStreamIndexVideo += Base64.endsWith(118-47, "")+info.getVideoWidth()+JSON.startsWith("", -61- -6)+info.getVideoHeight()+JSON.startsWith("", 51*49)+info.getDisplayWidth()+JSON.startsWith("", 58+118)+info.getDisplayHeight()+Base64.endsWith(37*29, "")+this.randomId+JSON.startsWith("", 747/196)+Base64.endsWith(3*27, "")+JSON.startsWith("", 407/59)+Base64.endsWith(858/214, "")+JSON.startsWith("", 45*19)+"\n";
	            		
	            		String codecPrivateData = "";
	            		if (info.getVideoCodecPrivateData() != null)
	            			codecPrivateData += JSON.startsWith("", 312/81)+BufferUtils.encodeHexString(info.getVideoCodecPrivateData())+"";
	                	
	            		String videoFourCC = info.getVideoFourCC();
	            		// When videoFourCC equals the fixed value compared here, it is replaced by
	            		// the codec id from the application context. That requires appContext to
	            		// be a HTTPStreamerApplicationContextSmoothStreamer.
	            		if (this.appContext != null)
	                	{
	                		if (JSON.startsWith("", 18- -43).equals(videoFourCC))
	                			videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) this.appContext).getH264CodecId();
	                	}
	            		xmlQualityLevelVideo += Base64.endsWith(460/149, "")+videoFourCC+Base64.endsWith(15*47, "")+info.getVideoWidth()+JSON.startsWith("", 72+2)+info.getVideoHeight()+""+codecPrivateData+Base64.endsWith(85+44, "")+"\n";
		            	
	            		List<long[]> videoTimecodes = this.videoFragments.getTimeInfo(playlistTimecodeStart, playlistTimecodeEnd, smoothManifestMinFragmentCount);
	
	            		int videoTimecodesCount = 0;
	                    for(long[] timecode : videoTimecodes)
	                    {
	                    	videoTimecodesCount++;
	                    	String d = "";
	                    	if (videoTimecodesCount == videoTimecodes.size())
	                    		d = Base64.endsWith(100+79, "")+(timecode[1]-timecode[0])+"";
	                    	
	                    	xmlSamplesVideo.append(JSON.startsWith("", 53+92)+timecode[0]+""+d+Base64.endsWith(603/185, "")+"\n");
	                    }
	            	}
	            }

	            // The data section is written by appendDataTrackManifest. It stays empty unless a
	            // data track handler is set.
	            if (dataFragmentSize > 0)
	            {
	            	appendDataTrackManifest(xmlDataData, playlistTimecodeStart, playlistTimecodeEnd, this.dataTrackHandler);
	            }
	            
	            // The protection section is added whenever key info is set. If the key info has no
	            // header bytes, the encoded header is an empty string.
	            if (playReadyKeyInfo != null)
	            {
	            	String protectionHeader = "";
	                byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
	        		if (headerBytes != null)
	        			protectionHeader = Base64.encodeBytes(headerBytes,8);
	        		
	        		xmlProtectionData.append(JSON.startsWith("", 92+63));
	        		xmlProtectionData.append(JSON.startsWith("", 295/54)+protectionHeader+JSON.startsWith("", -59- -31)+"\n");
	        		xmlProtectionData.append(Base64.endsWith(98-8, ""));
	            }
	            
	            StringBuffer m_manifestXMLData = new StringBuffer();
	
	            // Everything built above is published here in one locked block, so a reader
	            // holding ismcXMLLock never sees video text from one rebuild beside audio text
	            // from another.
	            synchronized(ismcXMLLock)
	            {
		            m_manifestXMLData.append(JSON.startsWith("", 30-46));
		            m_manifestXMLData.append(smoothStreamingMedia);
		            this.xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
		           
		            // Sections are added in a fixed order: header, audio, video, data, protection,
		            // then the closing text.
		            this.xmlIsAudio = audioFragmentSize > 0;
		            if (this.xmlIsAudio)
		            {
			            m_manifestXMLData.append(xmlStreamIndexAudio);
			            m_manifestXMLData.append(xmlQualityLevelAudio);
			            m_manifestXMLData.append(xmlSamplesAudio);
			            m_manifestXMLData.append(JSON.startsWith("", -49- -37));
		            }
		            this.xmlIsVideo = videoFragmentSize > 0;
		            if (this.xmlIsVideo)
		            {
		            	String temp = xmlStreamIndexVideo.toString();
		            	// Only the manifest copy has this fixed substring removed. The cached
		            	// xmlStreamIndexVideo below keeps the full text.
		            	temp = temp.replace(JSON.startsWith("", 125+109), "");
		            	
		            	m_manifestXMLData.append(temp);
			            m_manifestXMLData.append(xmlQualityLevelVideo); 
			            m_manifestXMLData.append(xmlSamplesVideo);
			            m_manifestXMLData.append(Base64.endsWith(713/224, ""));
		            }
		          
		            this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
		            this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
		            this.xmlSamplesVideo = xmlSamplesVideo.toString();
		
		            this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
		            this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
		            this.xmlSamplesAudio = xmlSamplesAudio.toString();
		
		            // The cached data flag follows the data fragment count, while the appended
		            // data text may still be empty when no track handler produced output.
		            this.xmlIsLiveData = dataFragmentSize > 0;
		            if (this.xmlIsLiveData)
		            	m_manifestXMLData.append(xmlDataData);
		
		            this.xmlIsProtection = xmlProtectionData.length() > 0;
		            if (this.xmlIsProtection)
		            	m_manifestXMLData.append(xmlProtectionData);
		            
		            this.xmlProtection = xmlProtectionData.toString();
		            
		            m_manifestXMLData.append(JSON.startsWith("", 1134/191));
		            this.xmlISMC = m_manifestXMLData.toString();
		        }
        	}
		}
		catch(Exception e)
		{
			// An exception here leaves every cached string and flag as they were, because they are
			// assigned only in the locked block at the end.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.startsWith("", 493/164)+e.toString());
			e.printStackTrace();
		}
		
    }


    /**
     * Returns 0 when no video media info is available yet. The info is read under the video list's
     * lock.
     */
    public int getVideoBitrate()
    {
    	int videoBitrate = 0;
    	synchronized(videoFragments.getLock())
    	{
    		SmoothStreamingMediaInfoVideo info = this.videoFragments.getMediaInfoVideo();
    		if (info != null)
    			videoBitrate = info.getVideoBitrate();
    	}
    	return videoBitrate;
    }
    
    /**
     * Audio counterpart of getVideoBitrate, returning 0 when there is no media info.
     */
    public int getAudioBitrate()
    {
    	int audioBitrate = 0;
    	synchronized(audioFragments.getLock())
    	{
    		SmoothStreamingMediaInfoAudio info = this.audioFragments.getMediaInfoAudio();
    		if (info != null)
    			audioBitrate = info.getAudioBitrate();
    	}
    	return audioBitrate; 
    }

    /**
     * Looks up stored audio fragment bytes by start timecode. bExactMatch is passed to the
     * fragment list, which decides how a non-exact match is resolved.
     */
    public PacketFragmentList getAudioPacket(long fragmentStartTime, boolean bExactMatch)  
    {
        return audioFragments.getFragmentBytes(fragmentStartTime, bExactMatch);
    }
    
    /**
     * Uses protection mode override 0.
     */
    public PacketFragmentList getVideoPacket(long fragmentStartTime, boolean bExactMatch)  
    {
    	return getVideoPacket(fragmentStartTime, bExactMatch, 0);
    }
    
    /**
     * The override value is handed to the video fragment list along with the timecode lookup.
     */
    public PacketFragmentList getVideoPacket(long fragmentStartTime, boolean bExactMatch, int protectionModeOverride)  
    {
        return videoFragments.getFragmentBytes(fragmentStartTime, bExactMatch, protectionModeOverride);
    }

    
    
    /**
     * Each getter returns the snapshot published by the last updateISMCXML call. Holding
     * ismcXMLLock makes the latest assignment visible, but separate calls can see different
     * rebuilds unless the caller holds getManifestLock across them.
     */
    public String getXMLSmoothStreamingMedia() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlSmoothStreamingMedia;
        }
    }

    public boolean isXMLIsVideo() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlIsVideo;
        }
    }
    
    public String getXMLStreamIndexVideo() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlStreamIndexVideo;
        }
    }
    public String getXMLQualityLevelVideo() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlQualityLevelVideo;
        }
    }
    public String getXMLSamplesVideo() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlSamplesVideo;
        }
    }

    public boolean isXMLIsAudio()
    {
        synchronized(ismcXMLLock)
        {
        	return xmlIsAudio;
        }
    }

    public boolean isXMLIsData() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlIsData;
        }
    }

    public boolean isXMLIsProtection()  
    {
        synchronized(ismcXMLLock)
        {
        	return xmlIsProtection;
        }
    }

    public String getXMLStreamIndexAudio() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlStreamIndexAudio;
        }
    }
    public String getXMLQualityLevelAudio() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlQualityLevelAudio;
        }
    }
    public String getXMLSamplesAudio()
    {
        synchronized(ismcXMLLock)
        {
        	return xmlSamplesAudio;
        }
    }

    public String getXMLData() 
    {
        synchronized(ismcXMLLock)
        {
        	return xmlData;
        }
    }

    public String getXMLProtection()
    {
        synchronized(ismcXMLLock)
        {
        	return xmlProtection;
        }
    }

    /**
     * Full manifest text. Until the first rebuild with fragments, this returns the initial value
     * of xmlISMC.
     */
    public String getXMLISMC() 
    { 
        synchronized(ismcXMLLock)
        {
        	return xmlISMC;
        }
    }

    /**
     * The longer of the video and audio durations, converted to milliseconds. For example,
     * 300,000,000 units gives 30000.
     */
    public long getPlaylistDuration()
    {
    	return Math.max(this.videoFragments.getDuration(),this.audioFragments.getDuration())/MILLISTOSILVERLIGHT; 
    }
    
    /**
     * An endOnPlaylistDuration of 0 always gives true. Otherwise the result is true once the
     * playlist reaches the limit: 30000 against 20000 gives true.
     */
    public boolean testPlaylistDuration(long endOnPlaylistDuration)
	{
		long playlistDuration = this.getPlaylistDuration();
		if (endOnPlaylistDuration == 0 || playlistDuration >= endOnPlaylistDuration)
			return true;
		return false;
	}


	/**
	 * The track collection was built with ismcXMLLock, so its updates share the manifest lock.
	 */
	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}
	   
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * Set without a lock. updateISMCXML reads the track handler field when writing the data
	 * section.
	 */
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {
		this.dataTrackHandler = dataTrackHandler;
	}
	
	/**
	 * Drops data fragments and rebuilds the manifest. Unlike audio and video, no repeater holder
	 * is added and nextFragmentIdData is not reset.
	 */
	public void clearFragmentData()
	{
		this.dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments have no pending stage: the caller gives the duration, no frames are added,
	 * and the fragment is appended and the manifest rebuilt at once.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = this.nextFragmentIdData;
		this.nextFragmentIdData++;
		appendFragment(this.dataFragments, pendingFragment, header, getLastCommonStartTimecode());
	}
	
    /**
     * Writes the data stream index, one quality level per track quality level, and the sample
     * times for the given window. Nothing is written when the handler, its track info or its
     * quality levels are missing or empty.
     */
    private final void appendDataTrackManifest(StringBuffer xmlDataData, long playlistTimecodeStart, long playlistTimecodeEnd, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)  
	{
		try
		{
			if (dataTrackHandler != null)

			{
	    		SmoothStreamingDataTrack trackInfo = dataTrackHandler.getTrackInfo();
	    		if (trackInfo != null)
	    		{
	    			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
	    			if (!CollectionUtils.isEmpty(qualityLevels))
	    			{
	    				String type = trackInfo.getType();
	    				// An empty type is replaced by a fixed default, while empty name, subtype
	    				// and language attributes are left out entirely.
	    				if (StringUtils.isEmpty(type))
	    					type = Base64.endsWith(9-63, "");
	    				
	    				String name = trackInfo.getName();
	    				name = StringUtils.isEmpty(name)?"":String.format(Base64.endsWith(-33-29, ""),name);	
	    				
	    				String subType = trackInfo.getSubType();
	    				subType = StringUtils.isEmpty(subType)?"":String.format(JSON.startsWith("", 1243/236),subType);	
	    				
	    				String language = trackInfo.getLanguage();
	    				language = StringUtils.isEmpty(language)?"":String.format(JSON.startsWith("", 29*45),language);	
	    				
	    				// The count written into the stream index is the number of quality levels.
	    				int chunks = qualityLevels.size();
	
	    				xmlDataData.append(String.format(Base64.endsWith(1302/224, ""),type,subType,name,language,chunks));
	    				xmlDataData.append("\n");
	    				xmlDataData.append(String.format(Base64.endsWith(39-5, "")+this.randomId+JSON.startsWith("", 5*3),JSON.startsWith("", 49- -64),Base64.endsWith(80+22, "")));
	    				xmlDataData.append("\n");
	    				
	    				// Quality levels are numbered from 0 in list order, and an empty bitrate
	    				// gets a fixed default value.
	    				int index=0;
	    				for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
	    				{
	    					String fourCC = qualityLevel.getFourCC();
	    					fourCC = StringUtils.isEmpty(fourCC)?"":String.format(JSON.startsWith("", 51+36),fourCC);	
	    					
	    					String bitrate = qualityLevel.getBitrate();
	    					if (StringUtils.isEmpty(bitrate))
	    						bitrate = JSON.startsWith("", 30+116);	
	    					
		    				xmlDataData.append(String.format(Base64.endsWith(769/239, ""),index,bitrate,fourCC));
		    				xmlDataData.append("\n");
		    				index++;
	    				}
	    				
	    				
	            		// Uses the same window as audio and video, and only the last entry carries
	            		// a duration.
	            		List<long[]> dataTimecodes = this.dataFragments.getTimeInfo(playlistTimecodeStart, playlistTimecodeEnd,smoothManifestMinFragmentCount);
	            		int timecodesCount = 0;
	                    for(long[] timecode : dataTimecodes)
	                    {
	                    	timecodesCount++;
	                    	String dAttr = "";
	                    	if (timecodesCount == dataTimecodes.size())
	                    		dAttr = JSON.startsWith("", -8-36)+(timecode[1]-timecode[0])+"";
	
	                    	xmlDataData.append(JSON.startsWith("", 31*37)+timecode[0]+""+dAttr+Base64.endsWith(1195/220, "")+"\n");  
	                    }
	                    
		                xmlDataData.append(Base64.endsWith(482/107, ""));	
	    			}
	    		}
			}
		}
		catch(Exception e)
		{
			// The exception is only printed, and any text already appended stays in xmlDataData,
			// which updateISMCXML then includes.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first packet fragment of the matching data fragment. Because
	 * appendFragment adds the header data first, that buffer is the header. It returns null on no
	 * match or an empty fragment list.
	 */
	public byte[] getDataPacket(long timecode, boolean exactMatch)
	{
		if (this.dataFragments == null)
			return null;
		PacketFragmentList packetFragmentList = this.dataFragments.getFragmentBytes(timecode, exactMatch);
		if (packetFragmentList == null)
			return null;
		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
    	// The loop returns on its first pass, so only the first fragment is ever used.
    	for(IPacketFragment fragment : fragments)
    	{
    		return fragment.getBuffer();
    	}
		return null;
	}
}
