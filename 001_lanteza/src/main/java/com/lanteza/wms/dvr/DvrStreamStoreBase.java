/*
 * Abstract base for a per-stream DVR store that turns incoming packet groups into stored chunks
 * and manifest entries, and serves them back on request. init must run first: it merges
 * properties, asks the subclass to set up storage, the purge controller and the manifest, then
 * creates the cache, converter, chunker and the time mapper that the later calls depend on.
 * storeChunks checks each audio/video/data group, maps packet timecodes to DVR time and resets the
 * mapping at discontinuities, writes artifacts through the file system, and passes the resulting
 * entries to the stream manager. Reads find a manifest entry and then try the memory cache, the
 * subclass store, the optional media cache and finally repeater origins. The instance monitor
 * guards the time mapper, expected-packet times and manifest access, while the listener list has
 * its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply storage setup, purge control, manifest creation, raw chunk reads and artifact
 * removal; everything else here drives those abstract methods in a fixed order.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
    private final static Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
    
    /**
     * These three switches default to off and are read from properties in initProperties; they
     * only control extra info and warn logging in logState, retrieveChunk and the chunk lookup
     * methods.
     */
    private boolean logStateChanges = false;
    private boolean logRetrievedChunks = false;
    private boolean logFailedRetrievals = false;
    
    /**
     * Created by initPacketConverter; every chunk factory call checks it for null and treats a
     * missing converter like a failed conversion.
     */
    protected IDvrPacketConverter packetConverter;
    /**
     * Created once at the end of init from the manifest's next DVR time; storeChunks and
     * resetTimeMap depend on it, and resetTimeMap simply returns while it is still null.
     */
    private DvrTimeMapper timeMapper;
    /**
     * Limit in the same units as packet timecodes, used twice in storeChunks: for the gap between
     * audio and video start timecodes and for how much longer the audio duration may be than the
     * video one.
     */
    protected int allowableAVPacketDelta = 2000;
    /**
     * A video or audio duration above this value marks the whole chunk group invalid, in addition
     * to the check that rejects durations of zero or less.
     */
    protected int allowableMaximumChunkDuration = 120000; // 120s
    
    /**
     * The detail dump of invalid chunks is capped by maxInvalidChunksLogged; a cap of 0 means no
     * cap, and reset() sets the counter back to 0.
     */
    protected boolean logInvalidChunkDetails = false;
    protected int maxInvalidChunksLogged = 10;
    protected int numInvalidChunksLogged = 0;
    
    /**
     * Same capped dump as the invalid-chunk logging, but for accepted chunk groups, logged at INFO
     * instead of WARN.
     */
    protected boolean logValidChunkDetails = false;
    protected int maxValidChunksLogged = 10;
    protected int numValidChunksLogged = 0;
    
    /**
     * A gap between the expected and the actual start timecode larger than this forces a new time
     * mapping; only gaps larger than packetDeltaToNotify also tell the manager about the reset.
     */
    protected int packetDeltaToTriggerTimeReset = 200;
    protected int packetDeltaToNotify = 200;

    /**
     * 30 * 60 * 60 = 108000 seconds; read as a long property in initProperties, while
     * stopIfMaximumRecordingReached is a no-op in this class.
     */
    protected long maxRecordingLengthSeconds = 30 * 60 * 60;  // 30 hours
    
    /**
     * Stays null unless a class name property is set; when present it gets the final say on the
     * reference UTC time in determineUtcTimes.
     */
    protected IDvrChunkUtcDelegate utcDelegate = null;
    
    /**
     * Values put here before init survive the merge in initProperties and override the manager's
     * values of the same key.
     */
    protected WMSProperties properties = new WMSProperties();
    protected String streamName;
    
    protected IDvrManifest manifest;
    
    /**
     * Passed to the DvrArtifactChunker constructor in init, so changing it after init has no
     * effect on the chunker already built.
     */
    protected int chunkGroupingSeconds = 600;  // 10 minutes
    /**
     * Default cache class name, replaced by the configured value in initProperties, which init
     * runs before initChunkCaching reads it.
     */
    protected String chunkMemoryCacheClass = JSON.copyValueOf("", 85 - 50);
    protected String purgeControlClass = JSON.copyValueOf("", 47 - -34);
    /**
     * Null-checked in changeCurrentTime, which is the only place this class hands it new DVR
     * times.
     */
    protected IDvrPurgeController purgeController;  // may be null for some store implementations

    protected DvrArtifactChunker chunker;
    protected IDvrFileSystem fileSystem;
    
    protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass;
    
    /**
     * Recording state flags; startRecording, pauseRecording, resumeRecording and stopRecording
     * change them and push a snapshot to the manager through notifyStateChange.
     */
    protected boolean canRecord = true;
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    protected boolean isRecordingPaused = false;
    protected boolean isRecording = false;
    protected boolean isLive = false;
    protected boolean isManifestLoaded = false;
    protected String contextString = "";
    /**
     * Guarded by its own monitor, not by the store's; notifications iterate over a copy made by
     * copyChunkListeners.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
    /**
     * -1 means no earlier packet of that track, which storeChunks treats as a discontinuity that
     * forces a new mapping and a reset notification.
     */
    protected long vNextExpectedPacketTime = -1L;
    protected long aNextExpectedPacketTime = -1L;
    
    protected IDvrChunkMemoryCache chunkCache;
    protected IDvrStreamManager dvrManager;
    
    protected String repeaterChunkOriginUrl;
      
    /**
     * Each flag makes its warning appear only once per store instance; nothing in this class
     * clears them again.
     */
    private boolean repeaterWarningLogged = false;
    private boolean mediaCacheWarningLogged = false;
    /**
     * Decides which track's timecode determineUtcTimes uses as the reference; see the branch there
     * for the exact rule.
     */
    private boolean useVideoTimeBase = true;
    private boolean useAmfUtcTime = false;
    private boolean mediaCacheEnabled = false;
    private String readerType = Base64.endsWith(27 - 18, "");
    
    /**
     * These names get an 8-character random suffix in initProperties when the matching random
     * option is on; otherwise they keep these starting values.
     */
    String cupertinoMediaName = Base64.endsWith(883 / 184, "");
    String smoothRandomString = "";
    String sanJoseRandomString = "";
    
    /**
     * Default PIDs 256, 257, 258 and 512, each overridable by an integer property and exposed only
     * through the getters below.
     */
    private int videoPID = 256;
    private int audioPID = 257;
    private int dataPID = 258;
    private int ecmPID = 512;
    
    /**
     * Starts at 0, then initProperties takes the manager's window and lets a store property
     * override it.
     */
    protected int dvrWindowSeconds = 0;
    
    /**
     * Both are passed to DvrRawChunksHolder.deserialize when reading chunks from a repeater or the
     * media cache; the secondary key stays null unless the application instance has properties.
     */
    private String encryptionSharedSecret = null;
    private String secondaryEncryptionKey = null;
	
    /**
     * Only records the manager and name; nothing usable is set up until init runs.
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
        this.dvrManager = dvrManager;
        this.streamName = streamName;
    }
    
    @Override
    public void init()
    {
        // The whole setup runs under the store lock so no store or read call can see a half-built
        // store.
        synchronized(this)
        {
            // Built before the first logState call, because every log line uses getContextStr as
            // its prefix.
            contextString = dvrManager.getContextStr() + "" + streamName;
            logState(Base64.endsWith(107 + 48, ""));
            
            // Must come first: chunkGroupingSeconds, chunkMemoryCacheClass and the other settings
            // used by the steps below are read here.
            initProperties();
            
            initializeStorageSystem();
            
            this.initChunkCaching();
            
            this.initPacketConverter();
            
            this.initPurgeController();
            
            // setup artifact chunker class
            this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
            
            // initiate the manifest
            this.createManifest();
            
            // set the initial time mapping
            long firstIngestDvrTime = this.getNextDvrTimeFromManifest();
            // The mapper starts at the larger of the manifest's video and audio DVR times, so a
            // store reopened over an existing manifest continues after its last chunk instead of
            // at 0.
            this.timeMapper = new DvrTimeMapper(firstIngestDvrTime);
        }
    }
    
    /**
     * Initializes the underlying storage system.
     */
    protected abstract void initializeStorageSystem();
    
    protected abstract void initPurgeController();
    
    /**
     * Protected so a subclass can plug in its own converter; the default is a DvrPacketConverter.
     */
    protected void initPacketConverter()
    {
        packetConverter = new DvrPacketConverter();
    }
    
    
    /**
     * Uses chunkMemoryCacheClass as read by initProperties; the factory result may be null, and
     * every cache access below checks for that.
     */
    protected void initChunkCaching()
    {
        chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }

    /**
     * Merges the manager properties with this store's properties and reads the configuration.
     */
    protected void initProperties()
    {    	      
        // Resolved first because the repeater origin URL below prefers the application context's
        // value.
        DvrApplicationContext appContext = this.resolveApplicationContext();
        
        // Merge order: copy the store's own values aside, clear, load the manager's values, then
        // put the copy back. For example a manager value of 300 and a store value of 900 for the
        // same key leave 900.
        WMSProperties preInitProperties = new WMSProperties();
        preInitProperties.putAll(this.properties);
        this.properties.clear();
        this.properties.putAll(dvrManager.getProperties());
        this.properties.putAll(preInitProperties);
        
        // Each read below falls back to the field's default when the key is absent, so unset keys
        // keep the values declared on the fields.
        chunkGroupingSeconds = this.properties.getPropertyInt(JSON.copyValueOf("", 80 + 49), 600);
        
        allowableAVPacketDelta = this.properties.getPropertyInt(Base64.endsWith(39 * 3, ""), 2000);
        allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.endsWith(265 / 40, ""), 120000); // limit 120s
        	 	
        packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(JSON.copyValueOf("", 33 * 21), 200);
        packetDeltaToNotify = this.properties.getPropertyInt(JSON.copyValueOf("", 27 * 9), 200);
        
        maxInvalidChunksLogged = this.properties.getPropertyInt(Base64.endsWith(17 - -48, ""), 10);
        logInvalidChunkDetails = this.properties.getPropertyBoolean(JSON.copyValueOf("", 49 * 37), logInvalidChunkDetails);
        
        String logInvalidChunkPattern = this.properties.getPropertyStr(JSON.copyValueOf("", 51 - -46), null);
        // A pattern only narrows logging that is already switched on; with no pattern, logging
        // stays on for every stream.
        if (logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidChunkPattern) )
        {
            logInvalidChunkDetails = this.matchesLogPattern(dvrManager.getStreamBaseName(), logInvalidChunkPattern);
        }
        
        maxValidChunksLogged = this.properties.getPropertyInt(JSON.copyValueOf("", 25 * 37), 10);
        logValidChunkDetails = this.properties.getPropertyBoolean(Base64.endsWith(23 * 13, ""), logValidChunkDetails);
        
        String logValidChunkPattern = this.properties.getPropertyStr(Base64.endsWith(68 + 117, ""), null);
        if (logValidChunkDetails && !StringUtils.isEmpty(logValidChunkPattern) )
        {
            logValidChunkDetails = this.matchesLogPattern(dvrManager.getStreamBaseName(), logValidChunkPattern);
        }
                
        // Falls back to the application instance's repeater origin when the context returns null
        // or an empty string.
        repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl(); 
        if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals("")) {
        	repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        }        
        
        chunkMemoryCacheClass = this.properties.getPropertyStr(JSON.copyValueOf("", 119 - 1), "");
        
        manifestPersisterClass = this.properties.getPropertyStr(Base64.endsWith(22 + 11, ""), "");
        
        this.useVideoTimeBase = this.properties.getPropertyBoolean(Base64.endsWith(35 * 13, ""), useVideoTimeBase);
        this.useAmfUtcTime = this.properties.getPropertyBoolean(JSON.copyValueOf("", 31 - 22), useAmfUtcTime);
                
        // An empty class name leaves utcDelegate null, so determineUtcTimes uses its own reference
        // time unchanged.
        String utcDelegateClass = this.properties.getPropertyStr(JSON.copyValueOf("", 625 / 108), "");
        if (!StringUtils.isEmpty(utcDelegateClass) )
        {
        	this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
        }
        
        this.mediaCacheEnabled = this.properties.getPropertyBoolean(Base64.endsWith(39 - 62, ""), this.mediaCacheEnabled);
        this.readerType  = this.properties.getPropertyStr(JSON.copyValueOf("", 289 / 85), readerType);
        
        this.logStateChanges = this.properties.getPropertyBoolean(JSON.copyValueOf("", 830 / 205), logStateChanges);
        this.logRetrievedChunks = this.properties.getPropertyBoolean(JSON.copyValueOf("", 7 * 17), logRetrievedChunks);
        this.logFailedRetrievals = this.properties.getPropertyBoolean(JSON.copyValueOf("", 85 - 3), logFailedRetrievals);
        
        // The property read next can override the manager's window; without it the manager's value
        // stands.
        this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
        this.dvrWindowSeconds = this.properties.getPropertyInt(Base64.endsWith(1131 / 198, ""), dvrWindowSeconds);
        
        this.maxRecordingLengthSeconds = this.properties.getPropertyLong(Base64.endsWith(126 + 126, ""), maxRecordingLengthSeconds);
        
        // The first property supplies the default for the second, so either key can switch the
        // random name on, and the second wins when both are present.
        boolean cupertinoRandom_default_value = this.properties.getPropertyBoolean(Base64.endsWith(1355 / 214, ""), false);
        boolean cupertinoRandom = this.properties.getPropertyBoolean(Base64.endsWith(26 + 25, ""), cupertinoRandom_default_value);
        
        if (cupertinoRandom)
        {
        	cupertinoMediaName = Base64.endsWith(52 - -48, "");
        	// Appends 8 random characters from HTTPStreamerUtils to the configured prefix, giving
        	// a per-store name that differs from run to run.
        	cupertinoMediaName = cupertinoMediaName + HTTPStreamerUtils.getRandomString(8);
        }
        
        videoPID = this.properties.getPropertyInt(JSON.copyValueOf("", 26 + 95), videoPID);
        audioPID = this.properties.getPropertyInt(Base64.endsWith(412 / 112, ""), audioPID);
        dataPID = this.properties.getPropertyInt(JSON.copyValueOf("", 275 / 47), dataPID);
        ecmPID = this.properties.getPropertyInt(Base64.endsWith(40 - -27, ""), ecmPID);
        
        // Same two-key scheme as the cupertino option: the first key's value is the default for
        // the second.
        boolean smoothRandom_default_value = this.properties.getPropertyBoolean(Base64.endsWith(23 + 74, ""), false);
        boolean smoothRandom = this.properties.getPropertyBoolean(Base64.endsWith(73 + 54, ""), smoothRandom_default_value);
        
        if (smoothRandom)
        {
        	smoothRandomString = JSON.copyValueOf("", -49 - 52);
        	smoothRandomString = smoothRandomString + HTTPStreamerUtils.getRandomString(8);
            smoothRandomString = smoothRandomString + "";
        }
        
        // Same two-key scheme again; the random string is only built when the effective value is
        // true.
        boolean sanJoseRandom_default_value = this.properties.getPropertyBoolean(JSON.copyValueOf("", 165 / 47), false);
        boolean sanJoseRandom = this.properties.getPropertyBoolean(Base64.endsWith(77 - 19, ""), sanJoseRandom_default_value);
        
        if (sanJoseRandom)
        {
        	sanJoseRandomString = Base64.endsWith(566 / 161, "");
        	sanJoseRandomString = sanJoseRandomString + HTTPStreamerUtils.getRandomString(8);
        }
        
        encryptionSharedSecret = this.dvrManager.getEncryptionRepeaterSharedSecret();

        // Both the application instance and its properties are checked for null before reading the
        // secondary key.
        if (dvrManager.getApplicationInstance()!=null && dvrManager.getApplicationInstance().getProperties()!=null){
        	secondaryEncryptionKey = dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.copyValueOf("", 125 - 9),null);
        }
        
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        // The origin URL is logged on its own whenever one is known, independent of the config
        // summary below.
        if (repeaterChunkOriginUrl!=null) {
        	logger.info(
            	String.format(Base64.endsWith(27 * 43, ""), JSON.copyValueOf("", 17 * 29), getContextStr(), repeaterChunkOriginUrl));
        }
        // The summary list is only built when INFO logging is enabled, avoiding the formatting
        // work otherwise.
        if (logger.isInfoEnabled())
        {
            List<String> configStrList = new ArrayList<String>();
            configStrList.add(String.format(JSON.copyValueOf("", 54 - -4), Base64.endsWith(33 * 47, ""), dvrWindowSeconds));
            configStrList.add(String.format(JSON.copyValueOf("", 7 + 32), JSON.copyValueOf("", 57 * 47), chunkGroupingSeconds));
            configStrList.add(String.format(JSON.copyValueOf("", -58 - -3), JSON.copyValueOf("", 29 * 57), allowableAVPacketDelta));
            configStrList.add(String.format(Base64.endsWith(39 - 1, ""), JSON.copyValueOf("", 1671 / 253), packetDeltaToTriggerTimeReset));
            configStrList.add(String.format(JSON.copyValueOf("", 21 * 11), Base64.endsWith(67 + 100, ""), packetDeltaToNotify));
            
            if (cupertinoRandom)
          	{
            	configStrList.add(String.format(Base64.endsWith(124 + 45, ""), cupertinoMediaName));
          	}
            
            if (smoothRandom)
          	{
        	    configStrList.add(String.format(JSON.copyValueOf("", -8 - 60), smoothRandomString));
          	}
            
            if (sanJoseRandom)
          	{
              	configStrList.add(String.format(JSON.copyValueOf("", 504 / 116), sanJoseRandomString));
          	}
            
            logger.info(String.format(Base64.endsWith(327 / 57, ""), JSON.copyValueOf("", 566 / 97), this.getContextStr(), configStrList));
        }
    }
    
    /**
     * Returns true for an empty pattern or an exact string match; otherwise the pattern is applied
     * as a regular expression to the whole name. An invalid pattern or a null name lands in the
     * catch and yields false.
     */
    private final boolean matchesLogPattern(String streamBaseName, String pattern)
    {
        // no pattern means log every stream
        if (StringUtils.isEmpty(pattern) )
            return true;
        
        // exact match ok
        if (pattern.equals(streamBaseName))
            return true;
            
        try
        {
            if (!streamBaseName.matches(pattern))
                return false;
            return true;
        }
        catch (Exception pe)
        {
            return false;
        }
    }
    
    /**
     * With no application instance, an empty DvrApplicationContext stands in so initProperties can
     * call it without a null check.
     */
    private final DvrApplicationContext resolveApplicationContext()
    {
        IApplicationInstance appInstance = this.getAppInstance();
        if (appInstance==null)
            return new DvrApplicationContext(null);
        return appInstance.getDvrApplicationContext();
    }
    
    /**
     * No-op in the base class; subclasses that hold resources override it.
     */
    @Override
    public void shutdown()
    {

    }
    
    /**
     * Takes the larger of the DVR times of channel 8 and channel 9. For example video at 60000 and
     * audio at 60020 give 60020; with no manifest or no channels the result is 0.
     */
    protected long getNextDvrTimeFromManifest()
    {
        long videoDvrTime = 0;
        long audioDvrTime = 0;
        long nextDvrTime = 0;

        if (this.manifest != null)
        {
            DvrChannelManifest videoChannelManifest = manifest.getManifestChannel(8);
            if (videoChannelManifest != null)
                videoDvrTime = videoChannelManifest.getDvrTime();

            DvrChannelManifest audioChannelManifest = manifest.getManifestChannel(9);
            if (audioChannelManifest != null)
                audioDvrTime = audioChannelManifest.getDvrTime();
        }
        
        // assume the larger of audio/video is the next time...
        nextDvrTime = audioDvrTime;
        if (videoDvrTime > nextDvrTime)
            nextDvrTime = videoDvrTime;
        
        return nextDvrTime;
    }
    
    public abstract void createManifest();
    
    /**
     * Removes every match of a fixed regular expression from the name via replaceAll; a null name
     * throws.
     */
    protected String normalizeStreamName(String streamName)
    {
        String normalizedStreamName = streamName.replaceAll(Base64.endsWith(39 + 19, ""), "");
        return normalizedStreamName;
    }
    
    /**
     * The has* methods delegate to the manifest and answer false while there is none.
     */
    @Override
    public boolean hasVideo()
    {
        if (this.manifest != null)
            return this.manifest.hasVideo();
        
        return false;
    }
    
    @Override
    public boolean hasAudio()
    {
        if (this.manifest != null)
            return this.manifest.hasAudio();
        
        return false;
    }
    
    @Override
    public boolean hasData()
    {
        if (this.manifest != null)
            return this.manifest.hasData();
        
        return false;
    }
    
    @Override
    public boolean hasOnMetadata()
    {
        if (this.manifest != null)
            return this.manifest.hasOnMetadata();
        
        return false;
    }
    
    @Override
    public boolean canRecord()
    {
        return this.canRecord;
    }
    
    /**
     * The flag only changes while not recording; a change during recording is rejected with a
     * warning. It dereferences manifest, so it needs a manifest to have been set.
     */
    @Override
    public void setCanRecord(boolean canRecord)
    {
        if (!this.isRecording())
        {
            this.canRecord = canRecord;
            manifest.refreshManifest();
        }
        else
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(JSON.copyValueOf("", 495 / 132), JSON.copyValueOf("", 939 / 246), getContextStr()));
        }
        
        this.logState(Base64.endsWith(-59 - -6, ""));
    }
    
    @Override
    public boolean canPlay()
    {
        return this.canPlay;
    }
    
    /**
     * Unlike setCanRecord this applies in any state; it also dereferences manifest without a null
     * check.
     */
    @Override
    public void setCanPlay(boolean canPlay)
    {
        this.canPlay = canPlay;
        manifest.refreshManifest();
        this.logState(JSON.copyValueOf("", 47 * 59));
    }
    
    @Override
    public boolean hasEncryption()
    {
        return this.hasEncryption;
    }
    
    @Override
    public void setHasEncryption(boolean hasEncryption)
    {
        this.hasEncryption = hasEncryption;
        manifest.refreshManifest();
        this.logState(Base64.endsWith(35 - 29, ""));
    }
    
    @Override
    public boolean isRecordingPaused()
    {
        return this.isRecordingPaused;
    }
    
    @Override
    public boolean isRecording()
    {
        return this.isRecording;
    }
    
    @Override
    public boolean isLive()
    {
        return this.isLive;
    }
    
    @Override
    public boolean isLoaded()
    {
        return this.isManifestLoaded;
    }
  
    /**
     * Succeeds only when recording is allowed and not already running; it then marks the store
     * both recording and live and notifies the manager. The two failure branches log which
     * condition blocked it.
     */
    @Override
    public boolean startRecording()
    {
        boolean result = false;
        if (this.canRecord() && !this.isRecording())
        {
            this.isRecording = true;
            this.isLive = true;
            
            notifyStateChange();
            result = true;
        }
        else if (!this.canRecord())
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(JSON.copyValueOf("", -17 - 38), Base64.endsWith(52 + 66, ""), getContextStr()));
        }
        else
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(Base64.endsWith(-37 - -19, ""), Base64.endsWith(49 * 47, ""), getContextStr()));
        }
        
        this.logState(JSON.copyValueOf("", 9 - -19));
        
        return result;
    }
    
    /**
     * Sends a fresh snapshot of all five state flags to the manager, keyed by stream name.
     */
    private final void notifyStateChange()
    {
        DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
        dvrManager.stateChange(streamName, state);
    }
    
    /**
     * Pausing resets the time map, so the first chunk after resume is mapped starting at the
     * manifest's next DVR time and the paused gap does not show up in DVR time.
     */
    @Override
    public boolean pauseRecording()
    {
        boolean result = false;
        if (!this.isRecordingPaused())
        {
            this.isRecordingPaused = true;
            
            notifyStateChange();
            resetTimeMap();
            result = true;
        }
        else
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(Base64.endsWith(100 - 73, ""), Base64.endsWith(97 + 100, ""), getContextStr()));
        }
        
        this.logState(Base64.endsWith(55 * 13, ""));
        
        return result;
    }
    
    /**
     * Resuming only clears the flag; the time map was already reset when the pause happened.
     */
    @Override
    public boolean resumeRecording()
    {
        boolean result = false;
        if (this.isRecordingPaused())
        {
            this.isRecordingPaused = false;
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(Base64.endsWith(1086 / 236, ""), JSON.copyValueOf("", 251 / 75), getContextStr()));
        }
        
        this.logState(JSON.copyValueOf("", 1 + 122));
        
        return result;
    }
    
    /**
     * Clears paused, recording and live together, so a later startRecording begins from a clean
     * state.
     */
    @Override
    public boolean stopRecording()
    {
        boolean result = false;
        if (this.isRecording())
        {
            this.isRecordingPaused = false;
            this.isRecording = false;
            this.isLive = false;
            
            notifyStateChange();
            result = true;
        }
        else
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(Base64.endsWith(103 - 50, ""), JSON.copyValueOf("", 61 - 57), getContextStr()));
        }
        
        this.logState(Base64.endsWith(63 - 31, ""));
        
        return result;
    }
    
    /**
     * No-op in the base class.
     */
    public void start()
    {
        
    }
        
    /**
     * The log counters are reset outside the lock; only the time-map reset runs under it. The
     * expected-packet times are left as they are.
     */
    @Override
    public void reset()
    {
        numInvalidChunksLogged = 0;
        numValidChunksLogged = 0;
        synchronized(this)
        {
            this.resetTimeMap();
        }
    }
    
    /**
     * Returns index -1 when nothing was stored: recording not active, an invalid group, or a DVR
     * time below 0. Otherwise the index and the per-track times of each stored track are filled
     * in.
     */
    @Override
    public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder,
            int dataDuration, DvrPacketHolder dataPacketHolder)
    {
        boolean doTimeReset = false;
        boolean invalidChunk = false;
        boolean shouldNotifyReset = false;
        
        long oldPacketTime = 0;
        long oldDvrTime = 0;
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        TimeMapRecord timeMapRecord = null;
        
        DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo();
        storageInfo.index = -1L;
                
        // storing chunks is only allowed if canRecord is true and isRecording is true
        if (!canRecord() || !isRecording() || isRecordingPaused())
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.info(String.format(JSON.copyValueOf("", 33 * 43), Base64.endsWith(73 + 60, ""), 
                    getContextStr(), videoPacketHolder != null ? videoPacketHolder.getPacketTimecode() : -1L, videoDuration));
         
            logState(JSON.copyValueOf("", 49 + 70));
            return new DvrChunkStorageInfo(-1L);
        }
        
        long maxAmfTimecode = -1;

        // Everything that reads or moves the time mapper and the expected-packet times runs under
        // the store lock; handing entries to the manager and notifying resets happen after the
        // lock is released.
        synchronized (this)
        {
            long audioPacketTimecode = 0;
            long videoPacketTimecode = 0;
            long dataPacketTimecode = 0;
            
            boolean audioExists = false;
            boolean videoExists = false;
            boolean dataExists = false;
            
            long avPacketDelta = 0;
            long avDurationDelta = 0;
            
            if (audioPacketHolder != null)
            {
                audioExists = true;
                audioPacketTimecode = audioPacketHolder.getPacketTimecode();
            }
            
            if (videoPacketHolder != null)
            {
                videoExists = true;
                videoPacketTimecode = videoPacketHolder.getPacketTimecode();
            }
            
            if (dataPacketHolder != null)
            {
                dataExists = true;
                dataPacketTimecode = dataPacketHolder.getPacketTimecode();
            }
            
            // Computed before validation, so the UTC values are ready for the time-map entry and
            // the stored chunks.
            DvrRelatedTimecodes timecodes = this.determineUtcTimes(audioPacketHolder, videoPacketHolder, dataPacketHolder);

            // check durations and the audio/video delta before storing
            if (videoExists && (videoDuration <= 0))
            {
                invalidChunk = true;
                
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.warn(String.format(Base64.endsWith(51 - -27, ""), Base64.endsWith(908 / 173, ""), getContextStr(), videoDuration) );
            }
            
            if (audioExists && (audioDuration <= 0))
            {
                invalidChunk = true;
                
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.warn(String.format(JSON.copyValueOf("", 777 / 199), JSON.copyValueOf("", 767 / 182), getContextStr(), audioDuration) );
            }
            
            if (videoExists && (videoDuration > allowableMaximumChunkDuration))
            {
                invalidChunk = true;
                
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.warn(String.format(JSON.copyValueOf("", 79 - 72), Base64.endsWith(88 + 113, ""), 
                        getContextStr(), videoDuration, allowableMaximumChunkDuration) );
            }
            
            if (audioExists && (audioDuration > allowableMaximumChunkDuration))
            {
                invalidChunk = true;
                
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.warn(String.format(JSON.copyValueOf("", 18 - -62), Base64.endsWith(61 * 3, ""), 
                        getContextStr(), audioDuration, allowableMaximumChunkDuration) );
            }
            
            // Audio at 1000 and video at 3500 give a delta of 2500, which is over the default 2000
            // and rejects the group. The duration check runs only when the start delta passes.
            if (audioExists && videoExists)
            {
                avPacketDelta = Math.abs(audioPacketTimecode - videoPacketTimecode);
                if (avPacketDelta > allowableAVPacketDelta)
                {
                    invalidChunk = true;
                    
                    // allowable delta between audio and video start timecodes exceeded
                    WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                    loggerVar.warn(String.format(Base64.endsWith(-13 - -7, ""), Base64.endsWith(35 * 59, ""), 
                            getContextStr(), avPacketDelta, allowableAVPacketDelta, audioPacketTimecode, videoPacketTimecode) );
                }
                else
                {
                    // only check this if avPacketDelta is OK
                    avDurationDelta = audioDuration - videoDuration;
                    
                    if (avDurationDelta > allowableAVPacketDelta)
                    {
                        // allowable delta between audio and video packet duration exceeded
                        invalidChunk = true;
                        
                        WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                        loggerVar.warn(String.format(Base64.endsWith(-9 - 20, ""), Base64.endsWith(23 - 34, ""), 
                                getContextStr(), avDurationDelta, allowableAVPacketDelta, audioDuration, videoDuration) );
                    }
                }
            }

            if (invalidChunk)
            {
                // A maximum of 0 means every invalid group is dumped; otherwise dumping stops
                // after maxInvalidChunksLogged groups until reset() runs.
                if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0) )
                {
                    numInvalidChunksLogged++;
                    this.logChunk(Level.WARN, JSON.copyValueOf("", 729 / 217), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder); 
                }
                return new DvrChunkStorageInfo(-1L);
            }
            
            if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0) )
            {
                numValidChunksLogged++;
                this.logChunk(Level.INFO, JSON.copyValueOf("", 5 * 41), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder); 
            }

            // calculate time delta between previous upper limit and current timecode...
            // if delta > some defined limit?  Treat as discontinuity
            if (videoExists)
            {
                if (vNextExpectedPacketTime == -1)
                {   
                    // there is no previous video packet time
                    doTimeReset = true;
                    shouldNotifyReset = true;
                }
                else
                {
                    long delta = Math.abs(vNextExpectedPacketTime - videoPacketTimecode);

                    if (delta > this.packetDeltaToTriggerTimeReset)
                    {
                        doTimeReset = true;
                        
                        if (delta > this.packetDeltaToNotify)
                            shouldNotifyReset = true;
                    }
                }
            }
            
            // Audio runs the same check independently; a discontinuity on either track is enough
            // to reset the mapping.
            if (audioExists)
            {
                if (aNextExpectedPacketTime == -1)
                {
                    // there is no previous audio packet time
                    doTimeReset = true;
                    shouldNotifyReset = true;
                }
                else
                {
                    long delta = Math.abs(aNextExpectedPacketTime - audioPacketTimecode);
                    
                    if (delta > this.packetDeltaToTriggerTimeReset)
                    {
                        doTimeReset = true;
                        
                        if (delta > this.packetDeltaToNotify)
                            shouldNotifyReset = true;
                    }
                }
            }
            
            // One index is taken for the whole group, so video, audio and data entries of this
            // call share it, and the time-map entry refers to it as well.
            int index = manifest.getNextChunkIndex();
            
            // The new mapping ties the manifest's next DVR time to the start timecode of the track
            // chosen below, so DVR time continues without a gap across the discontinuity.
            if (doTimeReset)
            {
                long previousDvrTime = getNextDvrTimeFromManifest();
                
                // use timecode of audio or video that has lower timecode value as the base for the timecode map
                // if only audio exists, audio is used; otherwise video is used.
                boolean useAudioTimeline = false;
                // The earlier of the two start timecodes becomes the mapping base, so neither
                // track maps to a DVR time before the base. When audio and video start at the same
                // time, video is used.
                if (audioExists && videoExists)
                {
                    if (audioPacketTimecode < videoPacketTimecode)
                        useAudioTimeline = true;
                    else
                        useAudioTimeline = false;
                }
                else if (videoExists)
                {
                    useAudioTimeline = false;
                }
                else if (audioExists)
                {
                    useAudioTimeline = true;
                }
                
                // The old mapping is captured before setMapping replaces it; it is logged and
                // later passed to notifyTimeReset.
                oldPacketTime = this.timeMapper.getPacketTime();
                oldDvrTime = this.timeMapper.getDvrTime();
                long packetTime;
                long utcTimeForMapping;
                
                if (useAudioTimeline)
                {
                    packetTime = audioPacketTimecode;
                    utcTimeForMapping = timecodes.a;
                }
                else
                {
                    packetTime = videoPacketTimecode;
                    utcTimeForMapping = timecodes.v;
                }
                
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.info(String.format(Base64.endsWith(175 / 35, ""), Base64.endsWith(1409 / 239, ""), 
                    getContextStr(), oldDvrTime, oldPacketTime, previousDvrTime, packetTime, utcTimeForMapping) );
                
                this.timeMapper.setMapping(previousDvrTime, packetTime);
                    
                // create the manifest time map entry
                timeMapRecord = new TimeMapRecord(previousDvrTime, packetTime, utcTimeForMapping);
                
                // add a manifest entry for resetting the time mapping
                DvrManifestEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), index, 
                        previousDvrTime, packetTime, utcTimeForMapping, timeMapRecord);
                
                entries.add(timeMapEntry);
            }
            
            // get the current DVR time that is mapped to these chunk packet times...
            long vDvrStartTime = -1;
            long aDvrStartTime = -1;
            long dDvrStartTime = -1;
            
            // The expected next time is updated before the range check, so a rejected chunk still
            // moves the discontinuity reference forward.
            if (videoExists)
            {
                vDvrStartTime = this.timeMapper.getDvrTime(videoPacketTimecode);
                
                vNextExpectedPacketTime = videoPacketTimecode + videoDuration;
                
                // A negative DVR time aborts the whole call with index -1, even if a time-map
                // entry was already built; none of the entries are passed to the manager.
                if (vDvrStartTime < 0)
                {
                    WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                    loggerVar.warn(String.format(Base64.endsWith(110 - 46, ""), JSON.copyValueOf("", -19 - -34), getContextStr(), vDvrStartTime) );
                        
                    // this chunk is not valid
                    return new DvrChunkStorageInfo(-1L);
                }
            }
            
            if (audioExists)
            {
                aNextExpectedPacketTime = audioPacketTimecode + audioDuration;
                aDvrStartTime = this.timeMapper.getDvrTime(audioPacketTimecode);
                
                if (aDvrStartTime < 0)
                {
                    WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                    loggerVar.warn(String.format(Base64.endsWith(-34 - 53, ""), Base64.endsWith(409 / 68, ""), getContextStr(), aDvrStartTime) );
                        
                    // this chunk is not valid
                    return new DvrChunkStorageInfo(-1L);
                }
            }
            
            if (dataExists)
            {
                // Data has no expected-time tracking, so it never triggers a mapping reset; it
                // only needs a DVR time of 0 or more.
                dDvrStartTime = this.timeMapper.getDvrTime(dataPacketTimecode);
                
                if (dDvrStartTime < 0)
                {
                    WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                    loggerVar.warn(String.format(JSON.copyValueOf("", 61 - 33), JSON.copyValueOf("", 26 - -58), getContextStr(), dDvrStartTime) );
                    
                    // this chunk is not valid
                    return new DvrChunkStorageInfo(-1L);
                }
            }
            
            boolean codecInfoChanged = false;
            MediaCodecInfoVideo videoCodec = null;
            MediaCodecInfoAudio audioCodec = null;
            DvrManifestEntry entry = null;
            
            // A codec entry is needed when the manifest has none covering this DVR time or when
            // the stored one differs from the packet's codec info; the video check runs before the
            // chunk is stored.
            if (videoExists && videoPacketHolder != null)
            {
                IMediaCodecInfo codecInfo = videoPacketHolder.getCodecInfo();
                if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
                {
                    videoCodec = (MediaCodecInfoVideo) codecInfo;
                    DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(vDvrStartTime);
                    
                    if (manifestEntry == null)
                    {
                        codecInfoChanged = true;
                    }
                    else if (manifestEntry instanceof DvrManifestCodecEntry)
                    {
                        DvrManifestCodecEntry codecManifestEntry = (DvrManifestCodecEntry) manifestEntry;
                        
                        if (!videoCodec.equals(codecManifestEntry.getVideoCodec()))
                            codecInfoChanged = true;
                    }
                }
                
                // store the video chunk...
                entry = this.storeVideoChunk(index, vDvrStartTime, videoPacketTimecode, timecodes.v, videoDuration, videoPacketHolder);
                
                if (entry != null)
                {
                    entries.add(entry);
                    
                    storageInfo.index = index;
                    storageInfo.vDvrStartTime = vDvrStartTime;
                    storageInfo.vPacketTime = videoPacketTimecode;
                    storageInfo.vUtcTime = timecodes.v;
                    
                    maxAmfTimecode = maxStartTimecode(maxAmfTimecode, entry);
                }
            }
            
            entry = null;
            
            // Audio repeats the video steps against its own DVR time; a change on either track is
            // enough to write one combined codec entry.
            if (audioExists && audioPacketHolder != null)
            {
                IMediaCodecInfo codecInfo = audioPacketHolder.getCodecInfo();
                
                if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
                {
                    audioCodec = (MediaCodecInfoAudio) codecInfo;
                    DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(aDvrStartTime);
                    
                    if (manifestEntry == null)
                    {
                        codecInfoChanged = true;
                    }
                    else if (manifestEntry instanceof DvrManifestCodecEntry)
                    {
                        DvrManifestCodecEntry codecManifestEntry = (DvrManifestCodecEntry) manifestEntry;
                        
                        if (!audioCodec.equals(codecManifestEntry.getAudioCodec()))
                            codecInfoChanged = true;
                    }
                }
                
                entry = this.storeAudioChunk(index, aDvrStartTime, audioPacketTimecode, timecodes.a, audioDuration, audioPacketHolder);
                
                if (entry != null)
                {
                    entries.add(entry);
                    
                    storageInfo.index = index;
                    storageInfo.aDvrStartTime = aDvrStartTime;
                    storageInfo.aPacketTime = audioPacketTimecode;
                    storageInfo.aUtcTime = timecodes.a;
                    
                    maxAmfTimecode = maxStartTimecode(maxAmfTimecode, entry);
                }
            }
            
            // if either of the codecs do not have matching codec entry; create a new one
            if (codecInfoChanged)
            {
                // determine appropriate dvrTimeDefaults for this entry
                long startTimecode = vDvrStartTime;
                long packetTimecode = videoPacketTimecode;
                long utcTimecode = timecodes.v;
                
                // override with audio value (if exists) if it would be the minimum value
                if (audioExists && videoExists)
                {
                    startTimecode = Math.min(aDvrStartTime, vDvrStartTime);
                    packetTimecode = Math.min(audioPacketTimecode, videoPacketTimecode);
                    utcTimecode = Math.min(timecodes.a, timecodes.v);
                }
                else if (audioExists)
                {
                    startTimecode = aDvrStartTime;
                    packetTimecode = audioPacketTimecode;
                    utcTimecode = timecodes.a;
                }
                
                DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), startTimecode, packetTimecode, utcTimecode, audioCodec, videoCodec);
                                                
                if (codecEntry != null)
                {
                    entries.add(codecEntry);
                }
            }
            
            entry = null;
            
            if (dataExists)
            {
                int dataChunkDuration = dataDuration;
                
                // TODO: For now assume data payload is always provided in a 1:1 ration with video or audio packets
                // sometimes you can have 3:1 or some other ratio, in which case do not default it to a 1:1 relationship
                if (videoExists && videoDuration > 0)
                    dataChunkDuration = videoDuration;
                else if (audioExists && audioDuration > 0)
                    dataChunkDuration = audioDuration;
                
                entry = this.storeDataChunk(index, dDvrStartTime, dataPacketTimecode, timecodes.d, dataChunkDuration, dataPacketHolder);
                
                if (entry != null)
                {
                    entries.add(entry);
                    
                    storageInfo.index = index;
                    storageInfo.dDvrStartTime = dDvrStartTime;
                    storageInfo.dPacketTime = dataPacketTimecode;
                    storageInfo.dUtcTime = timecodes.d;
                    
                    maxAmfTimecode = maxStartTimecode(maxAmfTimecode, entry);
                }
            }
                    
            // set the max stored timecode
            this.changeCurrentTime(maxAmfTimecode);
        }
        
        // add the chunk...
        this.dvrManager.addManifestEntries(streamName, entries, null);
        
        // Only raised for a first chunk or a gap over packetDeltaToNotify; smaller gaps reset the
        // mapping silently.
        if (shouldNotifyReset)
        {
            this.dvrManager.notifyTimeReset(this, oldDvrTime, oldPacketTime, timeMapRecord);
        }
        
        this.stopIfMaximumRecordingReached();
        
        return storageInfo;
    }
    
    /**
     * No-op here, but called after each accepted group so a subclass can end recording once its
     * length limit is reached.
     */
    protected void stopIfMaximumRecordingReached()
    {

    }
    
    /**
     * Picks one reference UTC time and derives the other tracks from their packet-timecode
     * offsets. Example: reference 5000 from audio, audio packet at 100, video packet at 140 gives
     * video 5040. Data starts at -1 and is set only when a data holder exists.
     */
    protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
    {
        long videoTimecode = -1;
        long audioTimecode = -1;
        
        long videoAmfTime = -1;
        long audioAmfTime = -1;
        
        long videoPacketTimecode = 0;
        long audioPacketTimecode = 0;
        long dataPacketTimecode = 0;
        long dataTimecode = -1;
        
        boolean audioExists = false;
        boolean videoExists = false;
        boolean dataExists = false;
        
        if (audioHolder != null)
        {
            audioExists = true;
            audioPacketTimecode = audioHolder.getPacketTimecode();
            audioTimecode = audioHolder.getUtcTimecode();
            audioAmfTime = this.getFirstPacketUtcTime(audioHolder);
        }
        
        if (videoHolder != null)
        {
            videoExists = true;
            videoPacketTimecode = videoHolder.getPacketTimecode();
            videoTimecode = videoHolder.getUtcTimecode();
            videoAmfTime = this.getFirstPacketUtcTime(videoHolder);
        }
        
        if (dataHolder != null)
        {
            dataExists = true;
            dataPacketTimecode = dataHolder.getPacketTimecode();
        }
        
        DvrRelatedTimecodes result = new DvrRelatedTimecodes(audioTimecode, videoTimecode, dataTimecode);
        
        // When audio exists and useVideoTimeBase is true, audio supplies the reference; in every
        // other case video does. useAmfUtcTime switches between the holder's UTC timecode and the
        // first packet's AMF UTC time.
        long referenceTimecode = audioTimecode;
        
        if (audioExists && this.useVideoTimeBase)
        {
            // audio provides the reference timecode
            referenceTimecode = (this.useAmfUtcTime) ? audioAmfTime : audioTimecode;
        }
        else
        {
            // video provides the reference timecode
            referenceTimecode = (this.useAmfUtcTime) ? videoAmfTime : videoTimecode;            
        }
        
        // The delegate receives every candidate value plus the first packets and returns the
        // reference used below; those first packets may be null.
        if (utcDelegate != null)
        {
        	referenceTimecode = utcDelegate.determineUtcTime(referenceTimecode, audioTimecode, audioAmfTime, DvrPacketHolder.getFirstPacket(audioHolder), 
        			videoTimecode, videoAmfTime, DvrPacketHolder.getFirstPacket(videoHolder));
        }
        
        if (audioExists && this.useVideoTimeBase)
        {
            result.a = referenceTimecode;
            
            if (videoExists)
                result.v = referenceTimecode + (videoPacketTimecode - audioPacketTimecode);
            
            if (dataExists)
                result.d = referenceTimecode + (dataPacketTimecode - audioPacketTimecode);
        }
        else
        {
            // In the video branch an audio-only group has a video UTC of -1 as reference, so the
            // data offset is computed from that value.
            result.v = referenceTimecode;
                
            if (audioExists)
                result.a = referenceTimecode + (audioPacketTimecode - videoPacketTimecode);
            
            if (dataExists)
                result.d = referenceTimecode + (dataPacketTimecode - videoPacketTimecode);
        }
                
        return result;
    }
    
    /**
     * Returns -1 unless the first packet is a DvrAMFPacket, which is the only packet type that
     * carries a UTC time here.
     */
    private final long getFirstPacketUtcTime(DvrPacketHolder holder)
    { 
        AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(holder);
        
        if (firstPacket != null && firstPacket instanceof DvrAMFPacket)
        {
            DvrAMFPacket amfPacket = (DvrAMFPacket) firstPacket;
            return amfPacket.getUtcTime();
        }
        
        return -1;
    }
    
    /**
     * Prefixes the title with the context string and leaves the dump of holders and durations to
     * DvrDebugUtils.
     */
    protected void logChunk(Level level, String title, int videoDuration, DvrPacketHolder videoPacketHolder,
            int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
    {
        DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, String.format(Base64.endsWith(88 - 45, ""), getContextStr(), title), videoDuration, videoPacketHolder, audioDuration,
                audioPacketHolder, dataDuration, dataPacketHolder);
    }

    /**
     * Stores a metadata packet as its own chunk at the current DVR time of channel 9. It returns
     * false for a null packet, inactive recording, a negative DVR time, or a failed conversion.
     */
    @Override
    public boolean storeOnMetadata(long vPTs, long aUTs, AMFPacket onMetaData)
    {  
        // a missing onMetaData packet is an invalid chunk
        if (onMetaData == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(JSON.copyValueOf("", 790 / 212), JSON.copyValueOf("", 109 + 28), getContextStr(), vPTs) );
            
            // this chunk is not valid
            return false;
        }                
        
        // storing chunks is only allowed if canRecord is true and isRecording is true
        if (!canRecord() || !isRecording() || isRecordingPaused())
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            AMFPacket packet = onMetaData;
            
            loggerVar.info(String.format(JSON.copyValueOf("", 18 + 72), Base64.endsWith(338 / 88, ""),
                getContextStr(), packet.getAbsTimecode()) );
            
            logState(Base64.endsWith(1134 / 211, ""));
            
            return false;
        }
        
        // The metadata is placed at the manifest's current DVR time for channel 9, not at a time
        // mapped from vPTs; vPTs is only stored as the packet time.
        long relativeTime = this.manifest.getDvrTime(9);
        
        if (relativeTime < 0)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.error(String.format(JSON.copyValueOf("", -49 - -16), Base64.endsWith(9 + 67, ""), getContextStr(), relativeTime) );
            
            return false;
        }
        
        DvrChunk chunk = null;
        
        // convert the data packets to chunk...
        if (this.packetConverter != null)
        {
            chunk = this.packetConverter.createDvrOnMetadataChunk(relativeTime, vPTs, onMetaData);
        }
        
        if (chunk == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.warn(String.format(Base64.endsWith(978 / 246, ""), Base64.endsWith(749 / 211, ""), getContextStr(), vPTs) );
            
            // this chunk is not valid
            return false;
        }
        else
        {
            // aUTs is passed on as the entry's UTC time.
            this.addOnMetadataChunk(relativeTime, vPTs, aUTs, chunk, onMetaData);
            
            return true;
        }
    }
    
    /**
     * Returns null, with a warning, for a null or empty holder or when the converter yields no
     * chunk; on success the holder's encryptions are copied onto the manifest entry.
     */
    protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder packetHolder)
    {
        DvrChunk chunk = null;
        
        if (packetHolder != null && packetHolder.getPacketCount() > 0 )
        {
            if (this.packetConverter != null)
            {
                chunk = this.packetConverter.createDvrAudioChunk(dvrStartTime, index, duration, packetHolder);
            }
            
            if (chunk == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(354 / 63, ""), 
                        Base64.endsWith(104 + 11, ""), Base64.endsWith(3 * 51, ""), getContextStr(), dvrStartTime, duration) );
            else
            {
                DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), dvrStartTime, packetTime, utcTime, duration, index, chunk);
                chunkEntry.setEncryptions(packetHolder.getEncryptions());
                
                return chunkEntry;
            }
        }
        else
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1113 / 244, ""), 
                    Base64.endsWith(-23 - 31, ""), Base64.endsWith(17 + 18, ""), getContextStr(), duration) );

        return null;
    }
    
    /**
     * Mirrors storeAudioChunk, only calling the converter's video factory.
     */
    protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder packetHolder)
    {
        DvrChunk chunk = null;
        
        if (packetHolder != null && packetHolder.getPacketCount() > 0 )
        {
            if (this.packetConverter != null)
            {
                chunk = this.packetConverter.createDvrVideoChunk(dvrStartTime, index, duration, packetHolder);
            }
            
            if (chunk == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1045 / 254, ""), 
                        Base64.endsWith(-8 - -11, ""), Base64.endsWith(37 * 33, ""), getContextStr(), dvrStartTime, duration) );
            else
            {
                DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), dvrStartTime, packetTime, utcTime, duration, index, chunk);
                chunkEntry.setEncryptions(packetHolder.getEncryptions());
                return chunkEntry;
            }
        }
        else
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 685 / 125), 
                    Base64.endsWith(83 + 37, ""), Base64.endsWith(98 - 92, ""), getContextStr(), duration) );

        return null;
    }
    
    /**
     * Also rejects a negative duration up front; unlike audio and video, no encryptions are copied
     * onto the entry.
     */
    protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder packetHolder)
    {
        DvrChunk chunk = null;
        
        if (packetHolder != null && packetHolder.getPacketCount() > 0 )
        {
            if (duration < 0)
            {
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.error(String.format(Base64.endsWith(5 * 53, ""), JSON.copyValueOf("", 7 * 19),
                        JSON.copyValueOf("", 680 / 156), getContextStr(), duration) );
                
                return null;
            }
            
            if (this.packetConverter != null)
                chunk = this.packetConverter.createDvrDataChunk(dvrStartTime, index, duration, packetHolder);
            
            if (chunk == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(349 / 50, ""), 
                        JSON.copyValueOf("", -53 - -46), JSON.copyValueOf("", 360 / 98), getContextStr(), dvrStartTime, duration) );
            else
                return addChunk(packetHolder.getType(), dvrStartTime, packetTime, utcTime, duration, index, chunk);
        }
        else
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1224 / 227, ""), 
                    Base64.endsWith(15 * 15, ""), Base64.endsWith(91 - 31, ""), getContextStr(), duration) );
            
        return null;
    }
    
    /**
     * Writes the artifact, builds an entry covering dvrStartTime to dvrStartTime + duration (for
     * example 60000 to 62000 for a 2000 chunk), and caches the chunk, all between the pre- and
     * post-added listener calls.
     */
    protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetTime, long utcTime, int duration, int index, DvrChunk chunk)
    {
        notifyPreChunkAdded(this);
        
        // create manifest entry for this chunk
        DvrChunkArtifact chunkArtifacts = createChunkArtifact(type, dvrStartTime, chunk);
        DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(type, index, dvrStartTime, dvrStartTime + duration, packetTime, utcTime, chunkArtifacts);
        
        if (chunkCache != null)
            chunkCache.addToCache(manifestEntry, chunk);
        
        notifyPostChunkAdded(this);
        
        return manifestEntry;
    }
    
    /**
     * Builds its own entry list and hands it to the manager directly, since metadata does not go
     * through storeChunks; the index comes from the manifest's metadata counter.
     */
    protected void addOnMetadataChunk(long relativeStartTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket onMetaDataPacket)
    {
        notifyPreChunkAdded(this);
        
        // create manifest entry for this chunk
        DvrChunkArtifact dvrChunkArtifact = this.createChunkArtifact(0, relativeStartTime, chunk);
        
        int index = this.manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry manifestEntry = new DvrManifestOnMetadataEntry(index, relativeStartTime, packetTime, utcTime, dvrChunkArtifact, onMetaDataPacket.getData());
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        entries.add(manifestEntry);
        this.dvrManager.addManifestEntries(streamName, entries, null);
                
        notifyPostChunkAdded(this);
    }
    
    /**
     * Writes the chunk into the group container picked by the chunker, creating the container when
     * missing, and returns null only when the container cannot be created. A write failure is
     * logged and an artifact is still returned.
     */
    protected DvrChunkArtifact createChunkArtifact(int type, long startTime, DvrChunk chunk)
    {
        DvrChunkArtifact result = null;
        
        // these will be chunk artifact properties so they can be persisted separately
        String groupIdentifier = this.chunker.determineChunkGroupIdentifier(startTime);
        
        // check to see if container is valid...if not exist, create new one...
        if (!fileSystem.exists(groupIdentifier) && !fileSystem.createContainer(groupIdentifier))
        {
            // can't create containers
            String errStr = String.format(JSON.copyValueOf("", 18 + 33), JSON.copyValueOf("", 51 * 47), getContextStr(), groupIdentifier);
            WMSLoggerFactory.getLogger(loggerClass).error(errStr);
            
            return null;
        }
        
        String chunkIdentifier = buildChunkFileName(type, startTime, chunk);
        String chunkName = groupIdentifier + IDvrFileSystem.separator + chunkIdentifier;
        
        // if a file by the same name exists; delete it...
        if (fileSystem.exists(chunkName))
        {
            if (!fileSystem.delete(chunkName))
            {
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.warn(String.format(JSON.copyValueOf("", 367 / 86), Base64.endsWith(59 * 47, ""), getContextStr(), chunkName) );
            }
        }
        
        try
        {
            // write this chunk to disk...
            DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkName, chunk);
        }
        catch (Exception e)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.error(String.format(JSON.copyValueOf("", 466 / 106), Base64.endsWith(70 + 33, ""), getContextStr(), chunkName), e);
            
            chunkName = null;
        }
        
        long sz = fileSystem.getSize(chunkName);
        
        // The size is narrowed to int for the artifact.
        result = new DvrChunkArtifact(groupIdentifier, chunkIdentifier, (int) sz);
        
        return result;
    }
    
    /**
     * Splits a start time in milliseconds into fields for the type's name pattern. 3723456 gives
     * hours 1, remainder 123456, minutes 2, remainder 3456, seconds 3 and milliseconds 456. Types
     * 0, 8, 9 and 18 pick their own pattern; other types keep the initial one.
     */
    private final String buildChunkFileName(int type, long startTime, DvrChunk chunk)
    {
        long hours = startTime / 3600000;
        long restHours = startTime % 3600000;
        long minutes = restHours / 60000;
        long restMinutes = restHours % 60000;
        long seconds = restMinutes / 1000;
        long milisec = restMinutes % 1000;
        
        String chunkName = JSON.copyValueOf("", 175 / 42);
        
        switch (type)
        {
            case 0:
                chunkName = JSON.copyValueOf("", 13 * 17);
                break;
            case 8:
                chunkName = JSON.copyValueOf("", 83 + 14);
                break;
            case 9:
                chunkName = Base64.endsWith(-56 - 45, "");
                break;
            case 18:
                chunkName = Base64.endsWith(210 / 41, "");
                break;
            default:
                break;
        }
        
      return String.format(chunkName, hours, minutes, seconds, milisec );
    }
    
    /**
     * Exact lookup by time key; only chunk entries are retrieved, so other entry kinds found at
     * that time give null.
     */
    @Override
    public DvrChunk getDvrChunkAtTime(int type, long time)
    {
        DvrManifestEntry manifestEntry = null;
        DvrChunk chunk = null;
        
        // manifest not loaded yet
        if (manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(10 - -6, ""), JSON.copyValueOf("", 914 / 151), 
                    getContextStr(), type, time) );
            
            return null;
                    
        }
        
        synchronized(this)
        {
            manifestEntry = manifest.getRecordedEntryByTimeKey(type, time);
            
            if (manifestEntry != null)
            {
                if (manifestEntry instanceof DvrManifestChunkEntry)
                    chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
            }
        
            if (logRetrievedChunks)
            {
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.info(String.format(JSON.copyValueOf("", 43 + 65), Base64.endsWith(3 * 51, ""), 
                        getContextStr(), type, time, manifestEntry, chunk) );
            }
        }
        
        return chunk;
    }
    
    /**
     * Snaps the request to the closest start time and only accepts it within the threshold: time
     * 10000 with closest 9800 and threshold 500 is 200 off and is read, while threshold 100
     * returns null.
     */
    @Override
    public DvrChunk getDvrChunkNearTime(int type, long time, long threshold)
    {
        DvrManifestEntry manifestEntry = null;
        DvrChunk chunk = null;
        long timeKey = 0;

        // manifest not loaded yet
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(JSON.copyValueOf("", 57 * 17), JSON.copyValueOf("", 61 * 9), 
                    getContextStr(), type, time, threshold) );
            
            return null;
                    
        }
        
        synchronized(this)
        {

            timeKey = this.getClosestStartTime(type, time);
            
            long timeDelta = Math.abs(time - timeKey);
            
            if (timeDelta <= threshold)
            {
                manifestEntry = manifest.getRecordedEntryByTimeKey(type, timeKey);
                
                if (manifestEntry != null)
                {
                    if (manifestEntry instanceof DvrManifestChunkEntry)
                        chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
                }
            
                if (logRetrievedChunks)
                {
                    WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                    loggerVar.info(String.format(Base64.endsWith(708 / 129, ""), Base64.endsWith(88 + 16, ""), 
                            getContextStr(), type, time, threshold, timeKey, manifestEntry, chunk) );
                }
            }
            else if (logRetrievedChunks)
            {
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.info(String.format(JSON.copyValueOf("", 35 * 33), Base64.endsWith(-57 - 14, ""), 
                        getContextStr(), type, time, threshold, timeKey) );
            }
        }
        
        return chunk;
    }
    
    /**
     * Index lookup under the store lock, retrieved through the same fallback chain as the time
     * lookups.
     */
    @Override
    public DvrChunk getDvrChunkByIndex(int type, int index)
    {
        DvrManifestEntry manifestEntry = null;
        DvrChunk chunk = null;
        
        // manifest not loaded yet
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(561 / 124, ""), JSON.copyValueOf("", 69 + 91), 
                    getContextStr(), type, index) );
            
            return null;
                    
        }
        
        synchronized(this)
        {
            manifestEntry = manifest.getRecordedEntryByIndex(type, index);
            
            if (manifestEntry != null)
            {
                if (manifestEntry instanceof DvrManifestChunkEntry)
                    chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
            }
        
            if (logRetrievedChunks)
            {
                WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
                loggerVar.info(String.format(Base64.endsWith(25 + 17, ""), Base64.endsWith(-60 - -40, ""), 
                        getContextStr(), type, index, manifestEntry, chunk) );
            }
        }
        
        return chunk;
    }
    
    /**
     * Tries the memory cache, then the subclass store, then the media cache (only when enabled),
     * then the repeaters, stopping at the first hit. Any hit, including one from the cache itself,
     * is written back to the memory cache.
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk chunk = null;
        
        if (manifestEntry != null)
        {
            chunk = this.retrieveChunkFromMemoryCache(manifestEntry);
            if (this.logRetrievedChunks && chunk != null)
            {
                this.logRetrieval(JSON.copyValueOf("", 49 * 35), manifestEntry, chunk);
            }
            
            if (chunk == null)
            {
                chunk = this.retrieveChunkFromDvrStore(manifestEntry);
                if (this.logRetrievedChunks && chunk != null)
                {
                    this.logRetrieval(JSON.copyValueOf("", 19 - 5), manifestEntry, chunk);
                }
            }
            
            if (chunk == null && this.mediaCacheEnabled)
            {
                chunk = this.retrieveChunkFromMediaCache(manifestEntry);
                if (this.logRetrievedChunks && chunk != null)
                {
                    this.logRetrieval(Base64.endsWith(2 + 21, ""), manifestEntry, chunk);
                }
            }
            
            if (chunk == null)
            {
                chunk = this.retrieveChunkFromRepeater(manifestEntry);
                if (this.logRetrievedChunks && chunk != null)
                {
                    this.logRetrieval(Base64.endsWith(-28 - 8, ""), manifestEntry, chunk);
                }
            }
            
            if (chunk != null)
                this.addChunkToMemoryCache(manifestEntry, chunk);
            
            if (this.logFailedRetrievals && chunk == null)
            {
                this.logFailedRetrieval(Base64.endsWith(15 * 51, ""), manifestEntry);
            }
        }
        
        return chunk;
    }
    
    /**
     * Returns null when no cache was created.
     */
    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk chunk = null;
        
        if (manifestEntry == null)
            return null;
        
        if (this.chunkCache != null)
        {
            chunk = chunkCache.retrieveRawChunk(manifestEntry);
        }
        
        return chunk;
    }
    
    protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
    {
        if (manifestEntry == null || chunk == null || chunkCache == null)
            return;

        this.chunkCache.addToCache(manifestEntry, chunk);
    }
    
    /**
     * Subclasses read the chunk from their own storage and return null when it is not there,
     * letting the fallback chain continue.
     */
    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry);
    
    /**
     * Tries each origin URL in order and keeps the first chunk that deserializes. A missing URL
     * list warns once and returns null; a failure on one URL is logged and the next URL is tried.
     */
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk chunk = null;
        String streamName = this.dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
        
    	if (urls==null || urls.length==0){
    		if (!this.repeaterWarningLogged){
    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 22 - 46), JSON.copyValueOf("", 1072 / 243), getContextStr()));
    			this.repeaterWarningLogged=true;
    		}
    		return null;
    	}	
        
    	for(LiveMediaStreamURL url : urls) {
	        String resourceName = String.format(Base64.endsWith(88 - 9, ""), url.getApplication(), url.getAppInstance(), this.streamName, manifestEntry.type, manifestEntry.index);
	        
	        String repeaterHost = String.format(JSON.copyValueOf("", 333 / 81), url.getDomain(), url.getPort());
	        String requestUrl = String.format(JSON.copyValueOf("", 14 + 50), repeaterHost);              
	       
	        HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
	        
	        try
	        {
	            reader.init(requestUrl, resourceName);
	            reader.open();
	
	            chunk = this.deserializeChunk(reader.read());
	        }
	        catch (Exception e)
	        {
	            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
	            loggerVar.error(String.format(Base64.endsWith(1 - -54, ""), Base64.endsWith(358 / 95, ""), 
	                this.getContextStr(), e.getMessage()) );
	        }
	        finally
	        {
	        	try{
	        		reader.close();
	        	} catch (IOException ignore) {	}
	        }
    	
        	if (chunk != null)
        		break;
    	}
    	
    	// The failure warning and the URL list are logged only once per store, sharing the flag
    	// with the no-URL warning above.
    	if (chunk == null && !repeaterWarningLogged){
        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 27 * 57), Base64.endsWith(30 - 6, ""), getContextStr()));
        	for(LiveMediaStreamURL url : urls) {
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(43 * 13, ""), JSON.copyValueOf("", 15 * 47), getContextStr(), url.toString().replace(JSON.copyValueOf("", 1066 / 221), "") ));   
        	}
        	repeaterWarningLogged = true;
        }
    	
        return chunk;
    }
    
    /**
     * Reads the chunk file from local stream storage through a random-access reader of the
     * configured type, trying each origin URL in turn; returns null when disabled or when no URLs
     * exist.
     */
    protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry manifestEntry)
    {
        DvrChunk chunk = null;
        
        if (!this.mediaCacheEnabled)
            return null;
                        
        String streamName = this.dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);
        
        if (urls==null || urls.length==0)
        {
        	if (!this.mediaCacheWarningLogged)
        	{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 54 - 48), JSON.copyValueOf("", 11 + 47), getContextStr()));
        		this.mediaCacheWarningLogged = true;
        	}
        	return null;
        }
        
        for(LiveMediaStreamURL url : urls)
	    {
	        String resourceName = String.format(Base64.endsWith(-9 - 62, ""), url.getApplication(), this.streamName, manifestEntry.type, manifestEntry.index);	        
	        String repeaterHost = String.format(Base64.endsWith(17 * 53, ""), url.getDomain(), url.getPort());
	        String.format(JSON.copyValueOf("", 1021 / 220), repeaterHost);              
	        
	        try
	        {
	        	IApplicationInstance app = this.dvrManager.getApplicationInstance();	        	
	        	String contentDir = app.getStreamStoragePath();
	            MediaStreamMap mediaStreams = app.getStreams();
	            
	            String mediaNamePrefix = Base64.endsWith(64 + 4, "");
	            String mediaName = mediaNamePrefix + "" + repeaterHost + "" + resourceName;
	            String oldName = null;
	            String mediaExtension = Base64.endsWith(-15 - 28, "");
	            String queryStr = "";
	              
	            // A disconnected media stream carries the built name so the reader factory can
	            // resolve the media file without a live stream.
	            IMediaStream stream = new MediaStreamDisconnected(); 
	            stream.init(mediaStreams, 0, new WMSProperties());
	            stream.setName(mediaName, oldName, mediaExtension, queryStr, 0.0, -1.0, 1);

	            IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(app, this.readerType, contentDir, mediaName, mediaExtension, stream);
	            if (reader == null)
	            {
		        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 31 + 89), JSON.copyValueOf("", 101 + 71), 
		        			this.getContextStr(), this.readerType));
		        	// A reader type the factory cannot build skips this URL and tries the next
		        	// one.
		        	continue;
	            }
	            
	            if (reader.exists())
	            {
	            	try
	            	{
	            		reader.open();
	            	} 
	            	catch (IOException e)
	            	{
	    	            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(525 / 83, ""), Base64.endsWith(55 * 11, ""), 
	            			this.getContextStr()), e);
	            	}
	        		// The whole file is read into one buffer sized from reader.length(), narrowed
	        		// to int.
	        		int sz = (int)reader.length();
	            	byte[] b = new byte[sz];
	            	reader.read(b, 0, sz);
	            	
	            	try
	            	{
	            		reader.close();
					}
	            	catch (IOException e) { }
	
	            	chunk = this.deserializeChunk(b);
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
	            loggerVar.error(String.format(JSON.copyValueOf("", 544 / 176), Base64.endsWith(25 * 61, ""), 
	                this.getContextStr(), e.getMessage()), e);
	            chunk = null;
	        }
	        
	        if (chunk != null)
	        	break;
	    }
	    	
	    // Like the repeater path, the failure details are logged once per store, sharing the flag
	    // with the no-URL warning.
	    if (chunk == null && !this.mediaCacheWarningLogged)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1194 / 193, ""), Base64.endsWith(60 - -1, ""), this.getContextStr()));
	    	for(LiveMediaStreamURL url : urls)
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(13 * 21, ""), JSON.copyValueOf("", -14 - 11), this.getContextStr(), url.toString().replace(JSON.copyValueOf("", 26 + 47), "") ));   
	    	
	    	this.mediaCacheWarningLogged = true;
	    }
	        
	    return chunk;
    }
    
    protected void logRetrieval(String pathLabel, DvrManifestChunkEntry entry, DvrChunk chunk)
    {
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(35 * 41, ""),
                  Base64.endsWith(-63 - -58, ""), pathLabel, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk) );
    }
    
    /**
     * Besides the failed entry it logs the first and last recorded entries of that type, showing
     * where the request fell relative to what the manifest holds.
     */
    protected void logFailedRetrieval(String pathLabel, DvrManifestChunkEntry entry)
    {
        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(756 / 157, ""),
                JSON.copyValueOf("", 61 - -46), pathLabel, getContextStr(), entry.getType(), entry.getIndex(), entry) );
        
        IDvrManifest manifest = getManifest();
        if (manifest!=null){
	        String first = "";
	        String last = "";
	        DvrManifestEntry manifestEntry = manifest.getFirstEntry(entry.getType());
	        if (manifestEntry != null)
	        	first = String.format(JSON.copyValueOf("", 111 + 78), manifestEntry.getIndex(), manifestEntry);
	        
	        manifestEntry = manifest.getLastRecordedEntry(entry.getType());
	        if (manifestEntry != null)
	        	last = String.format(JSON.copyValueOf("", 498 / 106), manifestEntry.getIndex(), manifestEntry);
	
	        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", -22 - 43),
	                JSON.copyValueOf("", 72 + 87), pathLabel, getContextStr(), first, last ));
        }
    }
    
    /**
     * Only the first block of the deserialized holder is used; null or empty input and an empty
     * block list give null.
     */
    private final DvrChunk deserializeChunk(byte[] rawChunkData)
    {
        DvrChunk chunk = null;
        
        if (rawChunkData != null && rawChunkData.length > 0)
        {
            DvrRawChunksHolder holder = new DvrRawChunksHolder();
            
            holder.deserialize(rawChunkData,this.encryptionSharedSecret, this.secondaryEncryptionKey);
            List<DvrRawChunkBlock> blocks = holder.getBlockList();
            
            if (!blocks.isEmpty())
                chunk = blocks.get(0).getChunk();
        }
        
        return chunk;
    }
    
    /**
     * Lookups by index and by time log at debug both when there is no manifest and when no entry
     * matches; both cases return null.
     */
    @Override
    public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
    {
        DvrManifestEntry entry = null;
        
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(JSON.copyValueOf("", 923 / 191), JSON.copyValueOf("", 1394 / 210), getContextStr(), type, index) );
            
            return null;
        }
        
        entry = this.manifest.getRecordedEntryByIndex(type, index);
        
        if (entry == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(45 * 23, ""), JSON.copyValueOf("", 85 - 47), 
                    getContextStr(), type, index) );
        }
        
        return entry;
    }
    
    @Override
    public DvrManifestEntry getRecordedEntryByTime(int type, long timecode)
    {
        DvrManifestEntry entry = null;
        
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(JSON.copyValueOf("", 72 - 6), Base64.endsWith(91 + 114, ""), 
                    getContextStr(), type, timecode) );
            
            return null;
        }
        
        entry = this.manifest.getRecordedEntryByTimeKey(type, timecode);
        
        if (entry == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(41 * 29, ""), Base64.endsWith(6 - -51, ""), 
                    getContextStr(), type, timecode) );
        }
        
        return entry;
    }
    
    /**
     * Returns null, not an empty list, while there is no manifest, so callers must check for null.
     */
    public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
    {
    	List<DvrManifestEntry> entries = null;
         
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(-54 - 39, ""), JSON.copyValueOf("", 29 * 17), 
                    getContextStr(), type, startTime) );
            
            return null;
        }
        
        synchronized(this)
        {
	        entries = this.manifest.getLiveEntriesWithLimit(type, startTime, limit);
        }
        
        return entries;
    }

    @Override
    public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
    {
    	List<DvrManifestEntry> entries = null;
        
        if (this.manifest == null)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.debug(String.format(Base64.endsWith(326 / 74, ""), Base64.endsWith(63 * 61, ""), 
                    getContextStr(), type, startTime) );
            
            return null;
        }
        
        synchronized(this)
        {
	        entries = this.manifest.getRecordedEntriesWithLimit(type, startTime, limit);
        }
        
        return entries;
    }
    
    /**
     * Keeps the current mapping but continues DVR time at the manifest's next time; a no-op before
     * init has created the mapper.
     */
    protected void resetTimeMap()
    {
        if (this.timeMapper == null)
            return;
        
        long dvrTime = this.getNextDvrTimeFromManifest();
        
        WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
        loggerVar.info(String.format(JSON.copyValueOf("", 870 / 129), Base64.endsWith(49 * 27, ""), getContextStr(), dvrTime) );
        this.timeMapper.resetNextDvrTime(dvrTime);
    }
    
    /**
     * No null check here, so it needs a manifest; getDvrChunkNearTime calls it only after its own
     * manifest check.
     */
    @Override
    public long getClosestStartTime(int type, long startTimecode)
    {
        return this.manifest.getClosestStartTime(type, startTimecode);
    }
    
    /**
     * Keeps the largest start timecode seen so far; a null entry leaves the tracked value
     * unchanged.
     */
    private final long maxStartTimecode(long trackingTimecode, DvrManifestEntry entry)
    {
        if (entry != null)
        {
            long entryStartTimecode = entry.getStartTimecode();
            
            if (entryStartTimecode > trackingTimecode)
                trackingTimecode = entryStartTimecode;
        }
        
        return trackingTimecode;
    }
    
    /**
     * The purge time never moves backward: a value below the controller's current time is logged
     * and ignored. With no purge controller nothing happens.
     */
    protected void changeCurrentTime(long newTimecode)
    {
        // change the dvr current time used for purging
        if (purgeController != null)
        {
            if (newTimecode < purgeController.getCurrentTime() )
            {
                String errStr = String.format(JSON.copyValueOf("", 60 - 43), JSON.copyValueOf("", 461 / 129), getContextStr(), purgeController.getCurrentTime(), newTimecode);
                
                WMSLoggerFactory.getLogger(loggerClass).warn(errStr);
                
                return;
            }
            
            purgeController.setCurrentDvrTime(newTimecode);
        }
    }
    
    /**
     * Pre- and post-purge listeners run outside the store lock; only the manifest purge and
     * artifact removal run under it. removedEntries stays null when there is no manifest.
     */
    @Override
    public void purgeEntries(DvrManifestEntryRangeGroup entriesToRemove)
    {
        if (entriesToRemove == null || entriesToRemove.isEmpty() )
            return;
        
        notifyPreChunksPurged(this, entriesToRemove);
        
        List<DvrManifestEntry> removedEntries = null;
        
        synchronized(this)
        {
            if (this.manifest != null)
            {
                // remove entries from manifest
                removedEntries = manifest.purgeEntries(entriesToRemove);
                
                // remove chunks from storage...
                removeArtifacts(removedEntries);
            }
        }
        
        notifyPostChunksPurged(this, entriesToRemove, removedEntries);
    }
    
    /**
     * Receives the entries the manifest actually removed, which may differ from the requested
     * range group.
     */
    protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
    
    @Override
    public void addDvrChunkListener(IDvrStoreChunkListener dvrChunkListener)
    {
        synchronized(dvrChunkListeners)
        {
            dvrChunkListeners.add(dvrChunkListener);
        }
    }
    
    @Override
    public void removeDvrChunkListener(IDvrStoreChunkListener dvrChunkListener)
    {
        synchronized(dvrChunkListeners)
        {
            dvrChunkListeners.remove(dvrChunkListener);
        }
    }
    
    /**
     * Each notify method passes this store to the listeners, not its parameter.
     */
    final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
    {
        for (IDvrStoreChunkListener listener : this.copyChunkListeners() )
        {
            listener.preChunkAdded(this);
        }
    }
    
    final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
    {
        for (IDvrStoreChunkListener listener : this.copyChunkListeners() )
        {
            listener.postChunkAdded(this);
        }
    }
    
    final void notifyPreChunksPurged(IDvrStreamStore source, DvrManifestEntryRangeGroup entries)
    {
        for (IDvrStoreChunkListener listener : this.copyChunkListeners() )
        {
            listener.preChunksPurged(this, entries);
        }
    }
    
    final void notifyPostChunksPurged(IDvrStreamStore source, DvrManifestEntryRangeGroup entries, List<DvrManifestEntry> removedEntries)
    {
        for (IDvrStoreChunkListener listener : this.copyChunkListeners() )
        {
            listener.postChunksPurged(this, entries, removedEntries);
        }
    }
    
    /**
     * Copies under the listener lock so listeners are called without holding it and may add or
     * remove listeners while being notified.
     */
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
    {
        ArrayList<IDvrStoreChunkListener> results = null;
        synchronized(dvrChunkListeners)
        {
            results = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        
        return results;
    }
    
    @Override
    public String getStreamName()
    {
        return streamName;
    }
    
    @Override
    public String getContextStr()
    {
        return this.contextString;
    }
    
    @Override
    public DvrTimeMapper getTimeMapper()
    {
        return this.timeMapper;
    }
    
    @Override
    public IDvrPurgeController getPurgeController()
    {
        return purgeController;
    }
    
    @Override
    public int getDvrStorageWindowSeconds()
    {
        return dvrWindowSeconds;
    }
    
    public void setDvrStorageWindowSeconds(int dvrWindowSeconds)
    {
        this.dvrWindowSeconds = dvrWindowSeconds;
    }
    
    @Override
    public IDvrChunker getChunker()
    {
        return this.chunker;
    }
    
    @Override
    public IDvrFileSystem getFileSystem()
    {
        return fileSystem;
    }
    
    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    @Override
    public IApplicationInstance getAppInstance()
    {
        return this.dvrManager.getApplicationInstance();
    }
    
    @Override
    public IDvrManifest getManifest()
    {
        return manifest;
    }
    
    @Override
    public IDvrStreamManager getDvrManager()
    {
        return dvrManager;
    }
    
    /**
     * Needs a manifest to be set; no null check.
     */
    @Override
    public void addManifestEntries(List<DvrManifestEntry> entries)
    {
        manifest.addToManifest(entries);
    }
    
    public String getCupertinoMediaName()
    {
    	return cupertinoMediaName;
    }
    
    public int getVideoPID() { return videoPID; }
    public int getAudioPID() { return audioPID; }
    public int getDataPID() { return dataPID; }
    public int getECMPID() { return ecmPID; }
    
    public String getSmoothRandomString()
    {
    	return smoothRandomString;
    }
    
    public String getSanJoseRandomString()
    {
    	return sanJoseRandomString;
    }

    /**
     * Logs the reason with all five state flags, only when logStateChanges is on.
     */
    private final void logState(String reason)
    {
        if (this.logStateChanges)
        {
            WMSLogger loggerVar = WMSLoggerFactory.getLogger(loggerClass);
            loggerVar.info(String.format(Base64.endsWith(839 / 239, ""),
                    getContextStr(), reason, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay) );
        }
    }
    
    /**
     * Includes the full property map, so the output grows with the configuration.
     */
    @Override
	public String toString()
	{
    	return String.format(Base64.endsWith(407 / 127, ""), Base64.endsWith(27 * 35, ""),
    			streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isLive, isRecording, isRecordingPaused, properties);
    }
}
