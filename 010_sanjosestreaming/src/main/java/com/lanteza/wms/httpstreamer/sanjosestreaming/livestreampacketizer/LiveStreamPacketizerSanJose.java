/*
 * Turns a live media stream into numbered chunks for HTTP delivery, and publishes a playlist and
 * bootstrap data that describe the newest chunks. Incoming packets go to a SanJosePacketHandler,
 * which has this object set as its chunk writer. The writer methods convert each packet into a
 * block and interleave audio and video by timecode in sortTS. They then pass each block through a
 * one-holder delay in encryptTS and append it to the current chunk. Every chunk event is also
 * added to a list of sequence-numbered repeater holders that other code can read from any sequence
 * onward. When a chunk ends, under the shared lock it is stored in the chunk map, old chunks and
 * repeaters are pruned, and the playlist strings and two bootstrap boxes are rebuilt.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the chunk writer for its own packet handler; the writer methods are not thread-safe
 * among themselves, and only the chunk map, repeater list and published playlist data are guarded
 * by the lock.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode codes; startChunk stores whatever mode it receives on the chunk and its repeater
	 * item without checking it against these values.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	class FlushResults {
		
	}
	
    // config settings
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * Per-chunk info logging happens only for chunk indexes up to this value; 0 logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the bootstrap fragment table; the full bootstrap lists one
	 * more than this.
	 */
	private int abstWindowSize = 4;
	/**
	 * pruneChunks drops repeater items whose chunk id is more than this many chunks behind the
	 * chunk just stored; with current index 20 and window 4, items for chunk ids below 16 are
	 * removed.
	 */
	private int repeaterWindow = 4;
	/**
	 * Passed to the packet handler and returned by getChunkDurationTarget; this class does not use
	 * it to cut chunks itself.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * This setting and the ones below it up to packetSortTime are only copied onto the packet
	 * handler by applyPacketHandlerSettings.
	 */
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	/**
	 * When set, init builds the encryption info from key bytes supplied by the HTTP streamer
	 * context; when null, the info is looked up instead.
	 */
	private String encryptionKeyString = null;
	/**
	 * Used to turn the encryption key into repeater key bytes in init, and repeater bytes back
	 * into a key in startChunkTS.
	 */
	private String repeaterKeyString = null;
	private boolean encryptionEnabled = true;
	/**
	 * Enables the per-chunk log line comparing stored block bytes with the original payload bytes.
	 */
	private boolean logChunkStats = false;
	private String titleStr = null;
	/**
	 * Copied onto every chunk created in startChunkTS.
	 */
	private boolean cacheable = false;
    
    // lock for thread synchronization
	private Object lock = new Object();
    
    // the map of chunks, keyed by chunk index
    private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
    // scratch stuff for the playlist strings
    private int chunkCounter = 0;
    /**
     * Both playlist strings are replaced as a pair under the lock by buildPlaylistStrings and read
     * under the same lock by the getters.
     */
    private String playlistStr = "";
    private String playlistFragmentStr = "";
    /**
     * Replaced with newly built objects on every playlist update; the getters hand out the byte
     * array of whichever object is current.
     */
    private ABSTData abstFullData = new ABSTData();
    private ABSTData abstStartData = new ABSTData();
    /**
     * When true, getABSTStartData returns the full bootstrap instead of the shorter start
     * bootstrap.
     */
    private boolean useFullAbst = true;
    /**
     * Stays -1 until the first playlist update with chunks, then tracks abstSequence.
     */
    private int abstBootstrapVersion = -1;
    
    /**
     * Null when no key is configured or found; the encryption getters then return null and
     * startChunk uses an empty URL.
     */
    private SanJoseEncInfo encInfo = null;
    /**
     * Set by the first forced startChunkTS, so deriving the key from repeater bytes is tried at
     * most once, whether or not it succeeds.
     */
    private boolean encKeyDerived = false;

    // input packet handler
    private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
    
    // the repeaters
    private long repeaterSequence = 0;
    /**
     * Sequences in this list rise by exactly one from item to item, because every add uses
     * repeaterSequence and then increments it, and pruning removes only from the front;
     * getRepeaterItemsSanJose depends on that to index by sequence.
     */
    private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

    // stream track info
    private int streamMode = -1;
    /**
     * Both track ids are set by startChunk; sortTS interleaves audio and video only when neither
     * is -1.
     */
    private int firstTrackId = -1;
    private int secondTrackId = -1;

    // chunk scratch
    private LiveStreamPacketizerSanJoseChunk currentChunk = null;
    /**
     * Holds the block most recently passed to encryptTS; it is written one call later, so the
     * encryptor can be told which block is the last of the chunk.
     */
    private SanJoseTSHolder pendingTSHolder = null;
    
    // encryption scratch
    private SanJoseEncryptor encryptor = null;
    
    // a/v packet holders for reordering
    private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
    /**
     * Audio (type 8) and video (type 9) holders wait in these queues in arrival order until sortTS
     * can compare front timecodes across both tracks.
     */
    private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

    // to build playlist meta data
    private String streamName = null;
    
    // abst bootstrap sequence counter
    private int abstSequence = 0;
    
    /**
     * Largest repeater list size seen after pruning, reported by getDebugRepeaterItemsSize.
     */
    private int peakRepeaterSize = 0;
    /**
     * Bits per second, estimated once from the oldest stored chunk; stays 0 until an estimate
     * succeeds, and is never reset afterwards.
     */
    private int averageBitrate = 0;
    
    /**
     * Empty unless the random playlist parameter is enabled; it is then a fixed prefix followed by
     * 8 random characters. It is put into the playlist templates and returned by
     * getRandomSessionStr.
     */
    private String randomString = "";
    
    /**
     * Reads the configuration, sets up the packet handler and resolves the encryption info. Each
     * property read passes the current value as its default, so a later read changes the setting
     * only when its key is present. The order of the reads therefore decides precedence:
     * packetizer properties first, then application properties.
     */
    @Override
    public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem vhostItem)
    {
    	super.init(streamName, name, appInstance, vhostItem);
    	
    	WMSProperties properties = getProperties();
    	WMSProperties appProperties = appInstance.getProperties();
    	
    	// some stuff
    	this.streamName = streamName;
    	// The title falls back to the stream name when no title property is set.
    	titleStr = properties.getPropertyStr(FileChunk.indexOf(1081 / 242, ""), titleStr);
    	if (titleStr==null)
    		titleStr = streamName;

    	// copy config settings over
    	encryptionEnabled = properties.getPropertyBoolean(Base64.concat("", 419 / 133), encryptionEnabled);
    	encryptionEnabled = properties.getPropertyBoolean(FileChunk.indexOf(37 * 61, ""), encryptionEnabled);
    	encryptionEnabled = appProperties.getPropertyBoolean(FileChunk.indexOf(7 + 95, ""), encryptionEnabled);
    	encryptionEnabled = appProperties.getPropertyBoolean(Base64.concat("", -47 - 30), encryptionEnabled);
    	useFullAbst = appProperties.getPropertyBoolean(Base64.concat("", 268 / 55), useFullAbst);
    	// Most settings below are read under two keys in turn; when both are present, the second
    	// one wins.
    	maxChunkCount = properties.getPropertyInt(Base64.concat("", 13 * 51), maxChunkCount);
    	maxChunkCount = properties.getPropertyInt(FileChunk.indexOf(59 * 27, ""), maxChunkCount);
    	playlistMinChunks = properties.getPropertyInt(FileChunk.indexOf(49 * 5, ""), playlistMinChunks);
    	playlistMinChunks = properties.getPropertyInt(FileChunk.indexOf(25 * 47, ""), playlistMinChunks);
    	logChunkLimit = properties.getPropertyInt(Base64.concat("", 25 * 63), logChunkLimit);
    	logChunkLimit = properties.getPropertyInt(Base64.concat("", 665 / 171), logChunkLimit);
    	abstWindowSize = properties.getPropertyInt(Base64.concat("", 10 - 22), abstWindowSize);
    	abstWindowSize = properties.getPropertyInt(Base64.concat("", -4 - -61), abstWindowSize);
    	repeaterWindow = properties.getPropertyInt(FileChunk.indexOf(20 - 11, ""), repeaterWindow);
    	repeaterWindow = properties.getPropertyInt(Base64.concat("", 57 + 103), repeaterWindow);
    	chunkDurationTarget = properties.getPropertyInt(FileChunk.indexOf(39 - 33, ""), chunkDurationTarget);
    	chunkDurationTarget = properties.getPropertyInt(Base64.concat("", 18 - -20), chunkDurationTarget);
    	chunkDurationTolerance = properties.getPropertyInt(Base64.concat("", 43 * 29), chunkDurationTolerance);
    	chunkDurationTolerance = properties.getPropertyInt(FileChunk.indexOf(11 * 19, ""), chunkDurationTolerance);
    	waitForCodecTime = properties.getPropertyInt(FileChunk.indexOf(46 - 37, ""), waitForCodecTime);
    	waitForCodecTime = properties.getPropertyInt(FileChunk.indexOf(675 / 177, ""), waitForCodecTime);
    	maxSaveHolderSize = properties.getPropertyInt(Base64.concat("", 34 + 13), maxSaveHolderSize);
    	maxSaveHolderSize = properties.getPropertyInt(Base64.concat("", 9 * 39), maxSaveHolderSize);
    	maxChunkKeyCount = properties.getPropertyInt(Base64.concat("", 11 * 35), maxChunkKeyCount);
    	maxChunkKeyCount = properties.getPropertyInt(Base64.concat("", -54 - 9), maxChunkKeyCount);
    	chunkBreakOnPTS = properties.getPropertyBoolean(Base64.concat("", 1034 / 151), chunkBreakOnPTS);
    	chunkBreakOnPTS = properties.getPropertyBoolean(FileChunk.indexOf(59 * 25, ""), chunkBreakOnPTS);
    	packetSortTime = properties.getPropertyInt(FileChunk.indexOf(49 + 37, ""), packetSortTime);
    	packetSortTime = properties.getPropertyInt(FileChunk.indexOf(1456 / 222, ""), packetSortTime);
    	debugLogging = properties.getPropertyBoolean(FileChunk.indexOf(45 * 29, ""), debugLogging);
    	debugLogging = properties.getPropertyBoolean(Base64.concat("", 42 - 12), debugLogging);
    	debugAACTimecodes = properties.getPropertyBoolean(Base64.concat("", 175 / 51), debugAACTimecodes);
    	debugAACTimecodes = properties.getPropertyBoolean(Base64.concat("", 42 + 124), debugAACTimecodes);
    	logChunkStats = properties.getPropertyBoolean(Base64.concat("", 48 + 25), logChunkStats);
    	cacheable = properties.getPropertyBoolean(Base64.concat("", 195 / 35), cacheable);
    	cacheable = properties.getPropertyBoolean(Base64.concat("", 823 / 236), cacheable);
    	
    	// The key strings are read from the packetizer properties first, and the application
    	// properties override them when present.
    	encryptionKeyString = properties.getPropertyStr(Base64.concat("", -4 - 30),  encryptionKeyString);
    	encryptionKeyString = appProperties.getPropertyStr(FileChunk.indexOf(-25 - 54, ""),  encryptionKeyString);

    	repeaterKeyString = properties.getPropertyStr(Base64.concat("", 30 - 49),  repeaterKeyString);
    	repeaterKeyString = appProperties.getPropertyStr(Base64.concat("", 801 / 167),  repeaterKeyString);
    	
		// The application-level property uses the packetizer-level value as its default, so the
		// application setting decides when it is set.
		boolean playlistRandomParam = properties.getPropertyBoolean(Base64.concat("", 191 / 38), false);
		// use random param if enabled for instance
		if (appProperties.getPropertyBoolean(Base64.concat("", 1472 / 218), playlistRandomParam))
		{
			// Eight random characters after a fixed prefix give each packetizer instance its own
			// session string.
			randomString = FileChunk.indexOf(462 / 121, "")+HTTPStreamerUtils.getRandomString(8);
		}
			      
    	// set properties on TS handler
    	applyPacketHandlerSettings();
    	
    	// log some settings
		String infoStr = getContextStr();

    	// Logs the chunk target, tolerance and bootstrap window once per init.
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 487 / 111)+infoStr+FileChunk.indexOf(-65 - 51, "")+chunkDurationTarget);
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.indexOf(-46 - -1, "")+infoStr+FileChunk.indexOf(206 / 62, "")+chunkDurationTolerance);
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 194 / 34)+infoStr+Base64.concat("", 678 / 144)+abstWindowSize);
    	if (debugLogging)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.indexOf(23 * 13, "")+infoStr+Base64.concat("", 43 * 17));
    	
    	// the enc info is built from the stream name when a key string is configured, otherwise it is looked up
    	if (encryptionKeyString != null)
    	{
        	// If the context returns no key bytes, encInfo stays null and the stream is packaged
        	// without a key.
        	byte encKeyBytes[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	if (encKeyBytes != null)
        	{
        		// notify mod event
        		appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
        		
        		// make encryptionkeystring unique per stream
        		String keyName = encryptionKeyString;
        		if (!keyName.endsWith(""))
        			keyName = keyName + "";
        		// Appending the application, instance and stream names makes the key name differ
        		// per stream even when the configured key string is shared.
        		keyName = keyName + appInstance.getApplication().getName() + ""+appInstance.getName()+""+streamName + FileChunk.indexOf(-46 - -51, "");
        		
        		// The hex form of the bytes serves as the key string beside the raw bytes, and the
        		// info is flagged as internal.
        		encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes),  encKeyBytes, keyName);
        		encInfo.setInternal(true);
        	}
    	}
    	else
    	{
    		// May return null, which leaves the stream without encryption info.
    		encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
    	}
    	
    	// if we've a key, fill in the optional repeater key
    	if (encInfo != null)
    	{
    		// Repeater key bytes are set only when a repeater key string is configured and the
    		// conversion returns bytes; otherwise any repeater bytes already on the info stay as
    		// they are.
    		byte[] repKeyBytes = null;
        	if (repeaterKeyString != null)
        		repKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
        	if (repKeyBytes != null)
        		encInfo.setEncRepeaterBytes(repKeyBytes);
    		
    		// Only the part of the key from character 28 onward is logged.
    		if (encInfo.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 71 + 49)+infoStr+FileChunk.indexOf(12 + 66, "")+encInfo.getEncKey().substring(28));
    		if (encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.indexOf(31 * 23, "")+infoStr+Base64.concat("", 9 + 110)+encInfo.getEncUrl());
    	}
    }
    
    /**
     * Copies the configuration onto the current packet handler and registers this object as its
     * chunk writer. It must run after init reads the settings, and again after
     * internalResetStream, because that method replaces the handler with a new, unconfigured one.
     */
    private final void applyPacketHandlerSettings()
    {
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
    	packetHandler.setChunkDurationTarget(chunkDurationTarget);
    	packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
    	packetHandler.setChunkWriter(this);
    	packetHandler.setDebugAACTimecodes(debugAACTimecodes);
    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
    	packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
    	packetHandler.setPacketSortTime(packetSortTime);
    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
    }
    
    /**
     * Returns null when no encryption info was resolved.
     */
    public byte[] getEncryptionKeyBytes()
    {
    	return encInfo == null ? null : encInfo.getEncKeyBytes();
    }

    public String getEncryptionURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }

    public SanJoseEncInfo getEncryptionInfo()
    {
    	return encInfo;
    }

    /**
     * Only delegates; the packet handler keeps the per-stream state.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
    
    /**
     * Discards the handler together with any packets it was holding, configures a new one, and
     * then clears the chunk state through resetStream.
     */
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.concat("", 9 - 6)+stream.getContextStr()+"");
    	packetHandler = new SanJosePacketHandler();
    	applyPacketHandlerSettings();
    	resetStream();
    }
    
    /**
     * Drops the chunk in progress without ending it, so its blocks never reach the chunk map, and
     * clears both interleave queues and the pending block.
     */
    public void resetStream()
    {
    	// clear existing packet holders
    	currentChunk = null;
    	pendingTSHolder = null;
    	audioHolders.clear();
    	videoHolders.clear();
    	// The encryptor is closed and released, so the next chunk starts without one.
    	if (encryptor != null)
    		encryptor.close();
    	encryptor = null;
    	
    	// clear chunk map to force new data
    	synchronized(lock)
    	{
        	// updatePlaylist rebuilds only when chunks exist, so after this clear the strings and
        	// bootstrap data from before the reset stay published until the next chunk ends.
        	chunkMap.clear();
        	updatePlaylist();
    	}
    	
    	// add a reset repeater
    	SanJoseRepeaterHolder repeaterHolder =new SanJoseRepeaterHolder(repeaterSequence);
    	// A reset marker is added only when the newest repeater item is not already of the same
    	// type. Repeated resets with no chunks in between therefore leave a single marker, and
    	// repeaterSequence advances only when a marker is added, which keeps sequences
    	// consecutive.
    	synchronized(lock)
    	{
	    	boolean addRepeater = true;
	    	int c = repeaterHolders.size();
	    	if (c > 0)
	    	{
	    		SanJoseRepeaterHolder holder = repeaterHolders.get(c-1);
	    		if (holder.getRepeaterType() == repeaterHolder.getRepeaterType())
	    			addRepeater = false;
	    	}
	    	if (addRepeater)
	    	{
	    		repeaterSequence++;
		    	repeaterHolders.add(repeaterHolder);
	    	}
    	}
    }
    
    /**
     * Records activity time before handing the packet to the handler, which was given this object
     * as its chunk writer.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	touch(System.currentTimeMillis());
    	packetHandler.handlePacket(stream, packet);
    }

    // ISanJoseChunkWriter implementation
    // set metadata
    public void setMetaData(SanJosePacketHolder holder)
    {
    	// convert holder to an RTMP block
    	byte[] tsBlock = SanJoseUtilities.holderToRTMPBlock(holder);
    	// Metadata that cannot be converted into a block is dropped without a repeater item.
    	if (tsBlock != null)
    	{
    		SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), tsBlock, 0, tsBlock.length, holder.getTimecode());
    		setMetaData(tsHolder);
    	}
    }
    
    /**
     * Attaches the metadata to the chunk in progress, if any, and records it as a type 7 repeater
     * item. Because the item carries chunk id 0, pruning removes it once it reaches the front of
     * the list and the current chunk index exceeds repeaterWindow.
     */
    public void setMetaData(SanJoseTSHolder tsHolder)
    {
    	touch(System.currentTimeMillis());
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setMetaDataHolder(tsHolder);
    	
    	// add metadata repeater item
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
    	repeaterHolder.setRepeaterType(7);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }

    // set codec info
    public void setCodecInfoAudio(MediaCodecInfoAudio info)
    {
    	// Codec info attaches to the chunk in progress only; between chunks it reaches readers
    	// only through the type 6 repeater item added below.
    	touch(System.currentTimeMillis());
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setCodecInfoAudio(info);
    	
    	// add repeater item for new codec
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(6);
    	repeaterHolder.setCodecInfoAudio(info);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }
    
    /**
     * Same as the audio case, but it records a type 5 repeater item carrying the video codec info.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo info)
    {
    	touch(System.currentTimeMillis());
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setCodecInfoVideo(info);
    	
    	// add repeater item for new codec
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(5);
    	repeaterHolder.setCodecInfoVideo(info);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }

    /**
     * Prints one line per run of equal repeater types, so the types 5, 5, 6, 5 print three lines.
     * It reads the list without taking the lock.
     */
    public void debugDumpRepeater()
    {
    	System.out.println(Base64.concat("", 321 / 50));
    	int lastType = -1;
    	for(SanJoseRepeaterHolder repeaterHolder : repeaterHolders)
    	{
    		if (repeaterHolder.getRepeaterType() != lastType)
    		{
    	    	lastType = repeaterHolder.getRepeaterType();
    	    	System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
    		}
    	}
    }
    
    /**
     * Opens the next chunk. chunkCounter is incremented first, so the first chunk index is 1. The
     * mode and track ids stored here control sortTS until the next chunk starts. startChunkTS is
     * called with force false, so no key is derived here.
     */
    public void startChunk(int streamMode, int videoTrackId, int audioTrackId, long timecode)
    {
    	this.chunkCounter++;
    	
    	this.streamMode = streamMode;
    	this.firstTrackId = videoTrackId;
    	this.secondTrackId = audioTrackId;
    	
    	// start a new chunk
    	String encUrl = "";
    	byte[] encRepeaterBytes = null;
    	if (encInfo != null)
    	{
    		encUrl = encInfo.getEncUrl();
    		encRepeaterBytes = encInfo.getEncRepeaterBytes();
    	}
    	
    	startChunkTS(chunkCounter, false, streamMode, videoTrackId, audioTrackId, timecode, encUrl, encRepeaterBytes);

    	// create meta data holder
    	byte mdbStr[] = new byte[8];
    	// An 8-byte block whose last four bytes are a constant text and whose first four are left
    	// zero. It is queued before any media of the chunk, and the pending slot is empty at chunk
    	// start, so it becomes the chunk's first block. endChunk later writes the chunk size into
    	// its first four bytes.
    	System.arraycopy(Base64.concat("", 47 * 55).getBytes(), 0, mdbStr, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, mdbStr, 0, mdbStr.length, timecode);
		sortTS(tsHolder, false);
    }
    
    /**
     * Closes the chunk in progress; startChunk must have run since the last endChunk, because the
     * chunk is used without a null check.
     */
    public void endChunk(long timecode)
    {
    	// flush the ts holders
    	sortTS(null, true);
    	
    	// set size
    	if (currentChunk.getBlockList().size() > 0)
    	{
    		// The flush above has written every queued and pending block, so the size written into
    		// the first block covers the whole chunk.
    		LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
    		BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
    	}
    	
    	// finish the chunk
    	endChunkTS(timecode);
    	
    	// clean up encryptor
    	if (encryptor != null)
    		encryptor.close();
    	// The encryptor never carries over into the next chunk.
    	encryptor = null;
    }

    /**
     * Releases holders to encryptTS in timecode order across audio and video. Audio and video
     * holders are queued only when both track ids are known; every other holder passes straight
     * through. Without a flush, a holder is released only while both queues are non-empty, so each
     * one is compared with the other track's front before it goes out.
     */
    public void sortTS(SanJoseTSHolder tsHolder, boolean flushItems)
    {
    	// sort the TS packets
    	if (firstTrackId == -1 || secondTrackId == -1)
    	{
    		// no sorting on data/non av
    		if (tsHolder != null)
    			encryptTS(tsHolder);
    	}
    	else
    	{
    		// sort the a/v
    		boolean done = false;
    		// Only the new holder is queued or passed on here; releasing queued holders happens
    		// below.
    		if (tsHolder != null)
    		{
    	    	switch(tsHolder.getType())
    	    	{
    	    	case 8:
    	    		audioHolders.add(tsHolder);
    	    		break;
    	    	case 9:
    	    		videoHolders.add(tsHolder);
    	    		break;
    	    	default:
    				encryptTS(tsHolder);
    	    		break;
    	    	}
    		}
    		
    		// when flushing drain any holders, otherwise only while both lists have holders
    		if (flushItems)
    		{
    			if (audioHolders.size() >0 || videoHolders.size() > 0)
    				done = true;
    		}
    		else
    		{
    			if (audioHolders.size() >0 && videoHolders.size() > 0)
    				done = true;
    		}
    		
    		// Worked case without flush: with audio queue [100, 140] and video queue [120], audio
    		// 100 goes first. Video 120 goes next because 120 < 140, and then the empty video
    		// queue stops the loop, so audio 140 waits. On equal timecodes audio goes first.
    		while (done)
    		{
    			// flush out the smaller timecodes
      			long audioTS = Long.MAX_VALUE;
      			long videoTS = Long.MAX_VALUE;
      			if (audioHolders.size() > 0)
      				audioTS = audioHolders.get(0).getTimecode();
     			if (videoHolders.size() > 0)
     				videoTS = videoHolders.get(0).getTimecode();
     			if (videoTS < audioTS)
     				encryptTS(videoHolders.remove(0));
     			else
    				encryptTS(audioHolders.remove(0));
     			
    			if(flushItems)
				{
					// When flushing, the loop continues until both queues are empty, even if only
					// one track has holders left.
					done = audioHolders.size() > 0 || videoHolders.size() > 0;
				}
				else
				{
					done = audioHolders.size() > 0 && videoHolders.size() > 0;
				}
    		}
    	}
    	
    	// Passing null writes out the last pending holder and marks it to the encryptor as the
    	// final block of the chunk.
    	if (flushItems)
    		encryptTS(null);
    }

    /**
     * Works as a one-holder delay: the holder given now is stored, and the one stored before is
     * written to the chunk. Only a null argument, which comes from the flush in sortTS, makes the
     * encryptor treat the pending block as the last one. A null call with nothing pending does
     * nothing.
     */
    public void encryptTS(SanJoseTSHolder nextHolder)
    {
    	// encrypt the stream
    	if (pendingTSHolder != null)
    	{
        	if (encryptor != null)
        	{
        		byte[] block = pendingTSHolder.getBlock();
        		int offset = pendingTSHolder.getOffset();
        		int len = pendingTSHolder.getLen();
        		
        		// The encrypted bytes replace the holder's block at offset 0; a null result leaves
        		// an empty block, so none of the original bytes go out.
        		byte[] encData = encryptor.encryptChunk(block, offset, len, nextHolder == null);
            	// if we did not encrypt, nothing of the block goes out
            	if (encData == null)
            		encData = new byte[0];
            	pendingTSHolder.setBlock(encData);
            	pendingTSHolder.setOffset(0);
            	pendingTSHolder.setLen(encData.length);
        	}
    		// The pending holder is written before the new one is stored, which keeps blocks in
    		// the order sortTS released them.
    		addToChunkTS(pendingTSHolder);
    		pendingTSHolder = null;
    	}
    	
    	// queue up this holder
    	pendingTSHolder = nextHolder;
    }
    
    /**
     * Converts a handler packet into a block holder and passes it to sortTS. Audio and video codec
     * config packets are skipped here, because codec info arrives through the setCodecInfo
     * methods. Packets whose conversion returns null are dropped. The original payload length is
     * kept as the data length for the size statistics and the bitrate estimate.
     */
    public void addToChunk(SanJosePacketHolder holder)
	{
    	// convert holder to an RTMP block (audio and video codec config packets are skipped)
    	SanJoseTSHolder tsHolder = null;
    	if(holder.getType() == 8)
    	{
    		if(!holder.isCodecConfig())
    		{
    	    	byte[] tsBlock = SanJoseUtilities.holderToRTMPBlock(holder);
    	    	if(tsBlock != null)
    	    	{
    	    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), tsBlock, 0, tsBlock.length, holder.getTimecode());
    	        	tsHolder.setDataLen(holder.getDataLen());
    	    		sortTS(tsHolder, false);
    	    	}
    		}
    	}
    	else if(holder.getType() == 9)
    	{
    		if(!holder.isCodecConfig())
    		{
    	    	byte[] tsBlock = SanJoseUtilities.holderToRTMPBlock(holder);
    	    	if(tsBlock != null)
    	    	{
    	    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), tsBlock, 0, tsBlock.length, holder.getTimecode());
    	        	tsHolder.setDataLen(holder.getDataLen());
    	    		// The key flag lets addToChunkTS count key frames per chunk.
    	    		if(holder.getType() == 9)
    	    			tsHolder.setKey(holder.isKey());
    	    		sortTS(tsHolder, false);
    	    	}
    		}
    	}
    	else
    	{
	    	// Non-audio, non-video packets are converted without a codec config check.
	    	byte[] tsBlock = SanJoseUtilities.holderToRTMPBlock(holder);
	    	if(tsBlock != null)
	    	{
	    		tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), tsBlock, 0, tsBlock.length, holder.getTimecode());
	        	tsHolder.setDataLen(holder.getDataLen());
	    		sortTS(tsHolder, false);
	    	}
    	}
		
    }

    // start a new chunk
    public void startChunkTS(int chunkIndex, boolean force, int streamMode, int firstTrackId, int secondTrackId, long timecode, String encUrl, byte[] encRepeaterBytes)
    {
    	// Starts a chunk and records a chunk-start repeater item. With force set, the first call
    	// recovers the encryption key from the repeater bytes using repeaterKeyString and
    	// overwrites the key on encInfo. A chunk already in progress is replaced without being
    	// ended.
    	touch(System.currentTimeMillis());
    	
    	// check for encryption key
    	if (force && !encKeyDerived)
    	{
    		// The derivation needs repeater bytes, a repeater key string and existing encryption
    		// info; if any of them is missing, the attempt still counts as done.
    		if (encRepeaterBytes != null && repeaterKeyString != null && encInfo != null)
    		{
    			byte encKeyBytes[] = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyString);
    			if (encKeyBytes != null)
    			{
    				encInfo.setEncKeyBytes(encKeyBytes);
    				encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
    				encInfo.setEncRepeaterBytes(encRepeaterBytes);
    			}
    			
    		}
    		encKeyDerived = true;
    	}
    	    	
    	// start a new chunk
    	currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
    	currentChunk.setStartTimecode(timecode);
    	currentChunk.setCacheable(cacheable);
    	currentChunk.setEncUrl(encUrl);
    	currentChunk.setEncRepeaterBytes(encRepeaterBytes);
    	currentChunk.setStreamMode(streamMode);
    	
    	// add repeater item for new chunk
    	SanJoseRepeaterHolder repeaterHolder =new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, firstTrackId, secondTrackId, encUrl, timecode, encRepeaterBytes);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }
    
    /**
     * Finishes the chunk in progress. The repeater item, the logging and the storing are in
     * separate try blocks, so a failure in one still lets the later steps run.
     */
    public void endChunkTS(long timecode)
    {
    	touch(System.currentTimeMillis());
    	// add repeater item for end of chunk
    	if (currentChunk != null)
    	{
	    	try
	        {
	        	SanJoseRepeaterHolder repeaterHolder =new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
	        	repeaterSequence++;
	        	synchronized(lock)
	        	{
	        		repeaterHolders.add(repeaterHolder);
	        	}
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", 57 - -60) + getContextStr() + Base64.concat("", 701 / 156) + e.toString());
	        }
    	}
    	
    	// log
    	long duration = 0;
    	if (currentChunk != null)
    	{
	    	try
	        {
	    		// For example, a chunk started at 20000 and ended at 30000 gets duration 10000;
	    		// the bootstrap and the bitrate estimate read this value.
	    		duration = timecode - currentChunk.getStartTimecode();
	    		currentChunk.setDuration(duration);
	
	    		if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
	        	{
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", -56 - 61) + getContextStr() + FileChunk.indexOf(40 - 57, "") + currentChunk.getChunkIndex() + FileChunk.indexOf(22 + 34, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.indexOf(-58 - -14, "")+duration);
	        	}
	        	
	    		// log estimated data size
	    		if (logChunkStats)
	    		{
	    			long TSSize = 0;
	    			long dataSize = currentChunk.getDataSize();
	    			List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
	    			for (LiveStreamingSanJoseBlock block : blockList)
	    				TSSize = TSSize + block.getLen();
	    			
	    			long delta = TSSize - dataSize;
	    			// Gives the overhead as a percentage truncated to two decimals: 1234 block
	    			// bytes over 1000 data bytes gives 234*10000/1000 = 2340, then 23.4.
	    			double delatPercentage = delta*10000L/dataSize/100.0;

	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.indexOf(3 * 29, "")+getContextStr()+FileChunk.indexOf(39 * 21, "")+currentChunk.getChunkIndex()+FileChunk.indexOf(13 * 13, "")+TSSize+""+dataSize+FileChunk.indexOf(-56 - 31, "")+delatPercentage+"");
	    		}
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(-53 - 47, "") + getContextStr() + FileChunk.indexOf(109 + 27, "") + e.toString());
	        }
    	}
    	
    	try
        {
    		// With no chunk in progress, the counter stands in for the current index, so pruning
    		// and playlist rebuilding still run.
    		int chunkIndex = chunkCounter;
    		synchronized(lock)
        	{
        		if (currentChunk != null)
        		{
        			// Storing, pruning and rebuilding happen under one lock hold, so readers that
        			// take the lock see a chunk map and a playlist that match.
        			chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
        			chunkIndex = currentChunk.getChunkIndex();
        		}
            	pruneChunks(chunkIndex);
            	updatePlaylist();
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", 1036 / 159) + getContextStr() + FileChunk.indexOf(35 * 31, "") + e.toString());
        }

    	// Clearing the chunk keeps later metadata and codec callbacks from attaching to a finished
    	// chunk before the next one starts.
    	currentChunk = null;
    }
    
    public void addToChunkTS(SanJoseTSHolder tsHolder)
    {
    	touch(System.currentTimeMillis());

    	// add repeater item
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
    	// Reads currentChunk for the repeater item's chunk index, so this must run while a chunk
    	// is in progress.
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}

    	
    	// queue up for writing
    	if (currentChunk != null)
    	{
    	    // Updates the per-chunk audio, video and key-frame counts shown in the chunk log line.
    	    byte[] block = tsHolder.getBlock();
        	
        	// update stats
        	switch(tsHolder.getType())
        	{
        	case 8:
        		currentChunk.incAudioCount();
        		break;
        	case 9:
        		currentChunk.incVideoCount();
        		if (tsHolder.isKey())
        			currentChunk.incVideoKeyCount();
        		break;
        	}
    		
    		// The stored block length can differ from the original payload length added below;
    		// that difference is the overhead that endChunkTS logs.
    		currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
            currentChunk.incDataSize(tsHolder.getDataLen());
    	}
    }
    
    // to allow callers to access repeater items from sequence
    public long getRepeaterLastSeqence()
    {
    	// Returns -1 when the repeater list is empty.
    	long sequence = -1;
    	synchronized(lock)
    	{
    		int c = repeaterHolders.size();
    		if (c > 0)
    			sequence = repeaterHolders.get(c-1).getSequence();
    	}
    	return sequence;
    }
    
    // to allow callers to access repeater items from sequence
    public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holderList, long fromSequence)
    {
       	// fetch the data within a synchronized block
    	synchronized(lock)
    	{
    		// Appends repeater items from a given sequence onward to the caller's list; the caller
    		// gets references to the same holder objects, not copies. A negative sequence returns
    		// every item.
    		int start;
    		if (fromSequence < 0)
    			holderList.addAll(repeaterHolders);
    		else
    		{
	    		int c = repeaterHolders.size();
	    	    if (c > 0)
	    	    {
	    	    	// Because sequences are consecutive, the list index is the distance from the
	    	    	// first sequence. With first sequence 100, 50 items and fromSequence 130,
	    	    	// items 130 through 149 are added. A sequence already pruned gives a negative
	    	    	// start and adds nothing, and one beyond the last sequence also adds nothing.
	    	    	start = (int)(fromSequence - repeaterHolders.get(0).getSequence());
	    	    	if (start >= 0)
	    	    	{
	        	   	    // add pointers to the list (do not copy)
			    		for(int i=start; i<c; i++)
			    			holderList.add(repeaterHolders.get(i));
	    	    	}
	    	    }
    		}
    	}
    }
    
    // cleanup old chunks
    private final void pruneChunks(int currentChunkIndex)
    {
		// chunks
        while(chunkMap.size() > maxChunkCount)
		{
			// Called under the lock from endChunkTS; it removes the oldest chunks until no more
			// than maxChunkCount remain.
			chunkMap.remove(chunkMap.firstKey());
		}
		// repeaters older than the repeater window
    	int totalCount = repeaterHolders.size();
        // Repeaters are removed from the front only, and the loop stops at the first item still
        // inside the window, so older items behind it stay until it is removed.
        while(totalCount > 0)
		{
        	SanJoseRepeaterHolder holder = repeaterHolders.get(0);
        	if (holder.getChunkId() >= currentChunkIndex-repeaterWindow)
        		break;
    		repeaterHolders.remove(0);
    		totalCount--;
		}
        // The peak is measured after pruning, so it reflects the largest list kept between chunk
        // ends.
        if (repeaterHolders.size() > peakRepeaterSize)
        	peakRepeaterSize  = repeaterHolders.size();
    }
    
    // get a named chunk
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		// Maps a chunk filename to its index; an index below zero, a missing chunk or a parse
		// failure gives null, and failures are logged.
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", -49 - -20) + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest chunk indexes. On an empty map, firstKey throws; the exception
	 * is caught and logged, and both entries are left 0.
	 */
	public long[] getChunkRange() {
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey();
				range[1] = chunkMap.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(83 + 3, "") + e.toString());
		}
		return range;
	}
	
	/**
	 * Negative indexes return null without a lookup; the index is narrowed to int to match the map
	 * keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(29 * 33, "") + e.toString());
		}
		
		return chunk;
	}
	
    /**
     * Returns -1 when no chunks are stored.
     */
    public int getFirstChunkId()
    {
    	synchronized(lock)
    	{
    		return chunkMap.isEmpty() ? -1 : chunkMap.firstKey().intValue();
    	}
    }

    /**
     * Returns -1 when no chunks are stored.
     */
    public int getLastChunkId()
    {
    	synchronized(lock)
    	{
    		return chunkMap.isEmpty() ? -1 : chunkMap.lastKey().intValue();
    	}
    }

    public int getChunkCount()
    {
    	synchronized(lock)
    	{
    		return chunkMap.size();
    	}
    }

    /**
     * Returns the retention limit, not the number of chunks currently stored.
     */
    public int getPlaylistChunkCount()
    {
    	return maxChunkCount;
    }

    public int getChunkDurationTarget()
    {
    	return chunkDurationTarget;
    }

    public String getRandomSessionStr()
    {
    	return randomString;
    }

    public int getCalculatedBitrate()
    {
    	return averageBitrate;
    }

    // get playlist information
    public boolean isPlaylistReady()
    {
    	// Ready once the stored chunk count reaches playlistMinChunks.
    	synchronized(lock)
    	{
    		return chunkMap.size() >= playlistMinChunks;
    	}
    }

    public String getPlaylistStr()
    {
    	String ret = null;
    	synchronized(lock)
    	{
    		ret = playlistStr;
    	}
    	return ret;
    }
    
    public String getPlaylistFragmentStr()
    {
    	String ret = null;
    	synchronized(lock)
    	{
    		ret = playlistFragmentStr;
    	}
    	return ret;
    }
    
    /**
     * Returns the array of the most recent full bootstrap build, or null before the first build.
     */
    public byte[] getABSTFullData()
    {
    	byte ret[] = null;
    	synchronized(lock)
    	{
    		ret = abstFullData.bytes;
    	}
    	return ret;
    }

    /**
     * Returns the full bootstrap instead of the start one when useFullAbst is set.
     */
    public byte[] getABSTStartData()
    {
    	byte ret[] = null;
    	synchronized(lock)
    	{
    		if (useFullAbst)
    			ret = abstFullData.bytes;
    		else
    			ret = abstStartData.bytes;
    	}
    	return ret;
    }

    /**
     * Matches the bootstrap version written into the most recent bootstrap boxes.
     */
    public int getABSTBoostrapVersion()
    {
    	int ret = -1;
    	synchronized(lock)
    	{
    		ret = abstBootstrapVersion;
    	}
    	return ret;
    }

    /**
     * Exposed so other code can read this packetizer's chunk state consistently;
     * getMultibitratePlaylistF4M synchronizes on it.
     */
    public Object getLock()
    {
    	return lock;
    }
    
  	public String getTitleStr()
  	{
  		return titleStr;
  	}
    
  	public void setTitleStr(String titleStr)
  	{
  		this.titleStr = titleStr;
  	}
    
	/**
	 * Rebuilds the playlist strings and both bootstrap boxes. Its callers already hold the lock.
	 * With an empty chunk map it changes nothing.
	 */
	private final void updatePlaylist()
	{
		try
		{
	    	// The bitrate is estimated only while still unknown, so it comes from the first chunk
	    	// that has both data size and duration and is then kept.
	    	if (chunkMap.size() > 0)
	    	{
	    		// estimate the bitrate from the first chunk if not known yet
	    		if (averageBitrate <= 0)
	    		{
	    			LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
	    			// The size is in bytes and the duration is in timecode milliseconds. For
	    			// example, 1,250,000 bytes over 10,000 ms gives 1,250,000*8*1000/10,000 =
	    			// 1,000,000 bits per second.
	    			long totalSize = firstChunk.getDataSize();
	    			long totalTime = firstChunk.getDuration();
		    		
		    		// totalSize is bytes, totalTime is milliseconds
		    		if (totalSize > 0 && totalTime > 0)
		    			averageBitrate = (int)((totalSize*8)*1000/totalTime);
	    		}
	    		
	    		// write the playlist entry
	    		buildPlaylistStrings();
	    		
	    		// abst bootstrap generation and sequence
	    		abstSequence++;
		    	// Both boxes of one update carry the same version, one higher than the previous
		    	// update.
		    	abstBootstrapVersion = abstSequence;
		    	abstFullData = buildABSTData(true, abstSequence);
		    	abstStartData = buildABSTData(false, abstSequence);
	    	}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(13 - -33, "") + e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Returns the string unchanged.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
    // multibitrate playlist
    public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex videoIndex, List<String> fileNameList, Map<String, LiveStreamPacketizerSanJose> streamMap)
    {
    	// Builds a combined playlist for several packetizers. The first pass finds the largest
    	// display size among each stream's newest chunk. The second pass appends each stream's
    	// fragment string with its bandwidth values filled in. Errors are logged, and whatever was
    	// appended so far is returned.
    	String playlistStr = null;
    	StringBuffer sb = new StringBuffer();

    	try
    	{
            int maxWidth = 0, maxHeight = 0;
	    	// find the largest display size across the streams
    		List<Long> bitrateList = videoIndex.getBitrates();
	    	// The width decides which stream supplies the size, and its height is taken from that
	    	// same stream rather than the largest height.
	    	Iterator<String> videoIter = streamMap.keySet().iterator();
	    	while (videoIter.hasNext())
	    	{
	    		String videoStreamName = videoIter.next();
	    		LiveStreamPacketizerSanJose videoPacketizer = streamMap.get(videoStreamName);
	    		int videoEncWidth = 0, videoEncHeight= 0;
	    		int	videoDisplayWidth = 0, videoDisplayHeight = 0;
	    		// Each packetizer's chunk map is read under that packetizer's own lock.
	    		synchronized(videoPacketizer.getLock())
	        	{
	    			SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = videoPacketizer.chunkMap;
	    			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
	    			if (chunk == null)
	    				continue;
	    			MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();
	    			if (mediaCodecInfoVideo == null)
	    				continue;
		    		videoDisplayWidth = mediaCodecInfoVideo.getDisplayWidth();
		    		videoDisplayHeight = mediaCodecInfoVideo.getDisplayHeight();
		    		if (videoDisplayWidth > maxWidth)
		    		{
		    			maxWidth = videoDisplayWidth;
		    			maxHeight = videoDisplayHeight;
		    		}
	    		}
	    		
	    	}
	        sb.append(FileChunk.indexOf(41 - -46, ""));
	        sb.append(Base64.concat("", 386 / 104));
	        if (titleStr != null)
	        	sb.append(FileChunk.indexOf(58 - -46, "") + xmlCleanStr(titleStr) + Base64.concat("", 25 * 35) + "\n");
	    	if (maxWidth > 0 && maxHeight > 0)
	    	{
		        sb.append(Base64.concat("", 73 + 79)+maxWidth+Base64.concat("", 90 + 124) + "\n");
		        sb.append(FileChunk.indexOf(641 / 185, "")+maxHeight+Base64.concat("", 5 * 9) + "\n");
	    	}
        	sb.append(FileChunk.indexOf(60 + 70, ""));

        	sb.append(FileChunk.indexOf(84 - 20, ""));
        	sb.append(FileChunk.indexOf(711 / 148, ""));

	    	int playlistIndex = 0;
	    	// The bitrate list is indexed by position in fileNameList, so both lists must be in
	    	// the same order and the bitrate list at least as long.
	    	Iterator<String> indexIter = fileNameList.iterator();
		    while(indexIter.hasNext())
			{
		    	String videoStreamName = (String)indexIter.next();
		    	LiveStreamPacketizerSanJose videoPacketizer = streamMap.get(videoStreamName);
		    	
		    	long bandwidth = bitrateList.get(playlistIndex);
	            // The bandwidth is divided by 1024 and raised to at least 1: 800,000 gives 781,
	            // and 500 gives 1.
	            long bitrate = bandwidth / 1024;
	            if (bitrate <= 0L)
	                bitrate = 1L;
	            
	            String bandwidthStr = "" + bandwidth;
	            String bitrateStr = "" + bitrate;
	            
	            // playlist entry generation
	            String plStr = videoPacketizer.getPlaylistFragmentStr();
	            // The same bandwidth string fills two placeholders, and the divided bitrate fills
	            // the other.
	            plStr = plStr.replace(Base64.concat("", 423 / 118), bandwidthStr);
	            plStr = plStr.replace(Base64.concat("", 43 * 25), bitrateStr);
	            plStr = plStr.replace(FileChunk.indexOf(59 * 39, ""), bandwidthStr);
	            sb.append(plStr);
			    playlistIndex++;
			}
	        sb.append(FileChunk.indexOf(719 / 138, ""));    	
    	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(50 - 12, "") + e.toString());
        	e.printStackTrace();
        }

    	playlistStr = sb.toString();
    	return playlistStr;
    }

    private final void buildPlaylistStrings()
    {
    	// Builds the stream's own playlist and fragment strings and publishes them together under
    	// the lock. If building fails partway, the error is logged and the partly built strings
    	// are still published.
    	byte dscData[] = null;
    	int dscOffset = 0, dscLen = 0;

    	StringBuffer playlistSB = new StringBuffer();
    	StringBuffer playlistFragmentSB = new StringBuffer();
		try
		{
			int videoDisplayWidth = 0, videoDisplayHeight= 0;
			String thisStr = streamName;
			
			// The metadata comes from the oldest stored chunk, through getMetaDataChunk.
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			// skip the 11 byte tag header and the 4 trailing bytes
			if (tsHolder != null)
			{
				dscData = tsHolder.getBlock();
				dscOffset = tsHolder.getOffset() + 11;
				// With a metadata block of 40 bytes at offset 0, the encoded part starts at byte
				// 11 and is 25 bytes long.
				dscLen = tsHolder.getLen() - 15;
				int numSign = 0;
		    	if (dscData[dscOffset+numSign] == 0)
		    		numSign++;
			}
			
			// get last chunk video codec to apply to whole playlist
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
	    	// The display size comes from the newest chunk and applies to the whole playlist; it
	    	// is left out when either side is 0.
	    	if (chunk != null)
	    	{
	    		MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();
				if (mediaCodecInfoVideo != null)
				{
		    		videoDisplayWidth = mediaCodecInfoVideo.getDisplayWidth();
		    		videoDisplayHeight = mediaCodecInfoVideo.getDisplayHeight();
				}
	    	}
	
			String encryptionStr = null;
			// The extracted metadata is Base64 encoded with option 8 and put into both strings.
			if (dscData != null)
				encryptionStr = Base64.encodeBytes(dscData, dscOffset, dscLen, 8);
			
	    	// playlist entry generation
	    	String bootstrapIDStr = Base64.concat("", 59 - -57);
	    	playlistSB.append(FileChunk.indexOf(101 + 14, ""));
	    	playlistSB.append(FileChunk.indexOf(2 - 22, ""));
	        if (thisStr != null)
	        	playlistSB.append(Base64.concat("", 9 + 108) + xmlCleanStr(thisStr) + Base64.concat("", 14 - -57) + "\n");
	    	
	    	if (videoDisplayWidth > 0 && videoDisplayHeight > 0)
	    	{
	    		playlistSB.append(FileChunk.indexOf(63 + 27, "") + videoDisplayWidth + FileChunk.indexOf(63 - -60, "") + "\n");
	    		playlistSB.append(Base64.concat("", 127 - 106) + videoDisplayHeight + FileChunk.indexOf(88 - 28, "") + "\n");
	    	}
	    	playlistSB.append(Base64.concat("", 43 * 23));
	    	playlistSB.append(FileChunk.indexOf(35 * 31, ""));
	    	playlistSB.append(FileChunk.indexOf(68 + 42, ""));
	    	// 125000 stands in for the bitrate until averageBitrate has been estimated.
	    	int bitrate = 125000;
	    	if (averageBitrate > 0)
	    		bitrate = averageBitrate;
	    	String resolutionStr = "";
	    	if (videoDisplayWidth > 0 && videoDisplayHeight > 0)
	    		resolutionStr = Base64.concat("", 24 - -22) + videoDisplayWidth + FileChunk.indexOf(86 - 25, "") + videoDisplayHeight + Base64.concat("", 51 + 25);
	    	// When an estimate exists, the displayed bitrate is averageBitrate divided by 1024, so
	    	// 1,000,000 shows as 976.
	    	String bitrateStr = "";
	    	if (averageBitrate > 0)
	    		bitrateStr = FileChunk.indexOf(26 + 123, "")+(averageBitrate/1024)+Base64.concat("", -16 - -21);

	    	playlistSB.append(Base64.concat("", 104 + 86) + resolutionStr + bitrateStr + Base64.concat("", 1120 / 218)
	    			+ Base64.concat("", -12 - 36).replace("", randomString).replace(FileChunk.indexOf(15 - -44, ""), bitrate + "")
	    			+ Base64.concat("", 557 / 86) + "\n");
            
            if (encryptionStr != null)
            {
            	playlistSB.append(FileChunk.indexOf(46 - -19, "") + encryptionStr + Base64.concat("", 38 + 69) + "\n");
            }
            playlistSB.append(FileChunk.indexOf(-23 - -25, ""));
            playlistSB.append(Base64.concat("", 32 + 3) + bootstrapIDStr + Base64.concat("", 35 - -10)
            		+ Base64.concat("", -48 - 41).replace("", bitrate + "") + Base64.concat("", 29 * 63) + "\n");
	    	playlistSB.append(Base64.concat("", 13 * 17));
	
	        // fragment generation
	        playlistFragmentSB.append(Base64.concat("", 53 * 13) + bootstrapIDStr + FileChunk.indexOf(36 + 104, "")
	        		+ Base64.concat("", 4 - -21).replace("", "") + FileChunk.indexOf(992 / 146, "") + "\n");
	        StringBuilder fragmentBuilder = new StringBuilder()
	        		.append(Base64.concat("", 39 + 59)).append(resolutionStr).append(FileChunk.indexOf(50 - -5, ""))
	        		.append(FileChunk.indexOf(63 - 1, "")).append(Base64.concat("", -27 - 28));
	        String templateStr = Base64.concat("", 89 + 8).replace("", randomString);
	        String tokenStr = FileChunk.indexOf(106 - 67, "");
	        playlistFragmentSB.append(fragmentBuilder.append(templateStr.replace(tokenStr, tokenStr)).append(Base64.concat("", -40 - 16)).append("\n").toString());
	        if (encryptionStr != null)
	        	playlistFragmentSB.append(FileChunk.indexOf(493 / 126, "") + encryptionStr + Base64.concat("", 567 / 149) + "\n");
	        playlistFragmentSB.append(FileChunk.indexOf(59 * 17, ""));
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", 627 / 170)+e.toString());
        	e.printStackTrace();
        }

        // Both strings are swapped in together, so readers taking the lock never get one new
        // string and one old string.
        synchronized(lock)
    	{
        	this.playlistStr = playlistSB.toString();
        	this.playlistFragmentStr = playlistFragmentSB.toString();
    	}
    }
    
    /**
     * The built box bytes plus the first and last fragment ids it lists, -1 when it lists none.
     */
    class ABSTData
    {
        byte bytes[] = null;
        long firstIndex = -1L;
        long lastIndex = -1L;
    }
    
    /**
     * Writes a bootstrap box for the window of newest chunks. Inner box sizes are patched in after
     * their content is written, then the outer size. It assumes the chunk keys are consecutive
     * from the oldest one, since fragment ids are computed as the first key plus an offset. It
     * returns null when there are no chunks.
     */
    private final ABSTData buildABSTData(boolean includeChunkTracks, int pageId)
    {
    	ABSTData abstData = null;

        long firstIndex = -1L;
        long lastIndex = -1L;
    	SanJoseRandomAccessBuffer boxStream = null;
		try
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int segmentRunCount = 1;
				String movieIdentifier = titleStr;
				String qualityEntryTable = Base64.concat("", 33 - 46);
				String drmData = "";
				String metaDataEntryTable = "";
				String segmentQualityStr = "";
				String fragmentQualityStr = "";
		        
				// first chunk of the window
				int segStart = 0;
				// With 10 chunks and window 4, the full box starts at position 5 and lists 5
				// fragments, and the start box starts at 6 and lists 4; start positions below 0
				// are raised to 0.
				if (includeChunkTracks)
					segStart = chunkCount-(1+abstWindowSize);		// 1 extra as start buffer
				else
					segStart = chunkCount-abstWindowSize;
				if (segStart < 0)
					segStart = 0;
				
		        LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
		        int fragmentCount = chunkCount - segStart;
		        int firstChunkIndex = firstChunk.getChunkIndex();

		        // box header, version and flags, bootstrap version, flags byte, time scale, media time, offset
		        int abstSize = 8 + 4 + 4 + 1 + 4 + 8 + 8;
		        abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
		        // server entry count, server entry, quality entry count
		        abstSize += 3;
		        abstSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaDataEntryTable);
		        // segment table count, box header, version and flags, quality entry count
		        abstSize += 1 + 8 + 4 + 1;
		        abstSize += SanJoseUtilities.getABSTStringLength(segmentQualityStr);
		        // segment entry count and entries
		        abstSize += 4 + (segmentRunCount << 3);
		        // fragment table count, box header, version and flags, time scale, quality entry count
		        abstSize += 1 + 8 + 4 + 4 + 1;
		        abstSize += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
		        // fragment entry count
		        abstSize += 4;

                boxStream = new SanJoseRandomAccessBuffer(abstSize + (fragmentCount << 4));
		        byte fourBytes[] = new byte[4];
		        byte eightBytes[] = new byte[8];
		        
		        // The four zero bytes written next are a size placeholder that writeAtomSize fills
		        // in at the end.
		        long abstHeadPos = boxStream.getFilePointer();
		        
		        // box header (size is written at the end)
		        boxStream.write(fourBytes);
		        boxStream.write(Base64.concat("", 336 / 96).getBytes());
		        
		        // version and flags
		        BufferUtils.longToByteArray(1, fourBytes, 0, 1);
		        boxStream.write(fourBytes, 0, 1);

		        BufferUtils.longToByteArray(0, fourBytes, 0, 3);
		        boxStream.write(fourBytes, 0, 3);

		        // 4: bootstrap version
		        BufferUtils.intToByteArray(pageId, fourBytes, 0, 4);
		        boxStream.write(fourBytes);

		        // 2b: profile, 1b: live, 1b: update
		        int profileIDC = 0;	// 0b00 is live
		        int liveFlag = 1;
		        int updateFlag = 1;
		        // Profile 0 shifted left by 6, plus 32 for live, plus 1 for update, gives the byte
		        // 33.
		        int boxByte = (profileIDC << 6) + (liveFlag != 0x00 ? 32 : 0) + (updateFlag != 0x00 ? 1 : 0);
		        BufferUtils.intToByteArray(boxByte, fourBytes, 0, 1);
		        boxStream.write(fourBytes, 0, 1);

		        // 4: time scale
		        BufferUtils.longToByteArray(1000, eightBytes, 0, 4);
		        boxStream.write(eightBytes, 0, 4);

		        // 8: mediatime
		        // timecode for first frame of first chunk in the window
				long now = 5000;
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkIndex + segStart));
		    	if (chunk != null)
		    		now = chunk.getStartTimecode();
		    	
		        BufferUtils.longToByteArray(now, eightBytes, 0, 8);
		        boxStream.write(eightBytes);

		        // 8: offset
		        BufferUtils.longToByteArray(0L, eightBytes, 0, 8);
		        boxStream.write(eightBytes);

		        // counts
				boxStream.write(movieIdentifier.getBytes());
				boxStream.write(0);
				boxStream.write(1);
				boxStream.write(0);
				boxStream.write(1);
				// qualities
				boxStream.write(qualityEntryTable.getBytes());
				boxStream.write(0);
				// drm
				boxStream.write(drmData.getBytes());
				boxStream.write(0);
				// metadata
				boxStream.write(metaDataEntryTable.getBytes());
				boxStream.write(0);
		        
				// segment table count
				boxStream.write(1);

				// segment table box header
				long boxHeadPos = boxStream.getFilePointer();
		        // Header of the segment table box; its size is patched in by writeAtomSize once
		        // the run entries are written.
		        boxStream.write(fourBytes);
		        boxStream.write(FileChunk.indexOf(-32 - -54, "").getBytes());
						
				// version and flags
				BufferUtils.longToByteArray(1, fourBytes, 0, 1);
				boxStream.write(fourBytes, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0x00 ? 1 : 0, fourBytes, 0, 3);
				boxStream.write(fourBytes, 0, 3);

		        // content
				boxStream.write(1);							//qualityentrycount
				boxStream.write(segmentQualityStr.getBytes());
				boxStream.write(0);
				BufferUtils.longToByteArray(segmentRunCount, fourBytes, 0, 4);
				boxStream.write(fourBytes);
				// Each segment run writes its first segment number, starting at 1, and then -1 as
				// four bytes; with one run, that gives a single entry 1 and -1.
				int firstSegment = 1;
				for(int i=0; i<segmentRunCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, fourBytes, 0, 4);
					boxStream.write(fourBytes);
					BufferUtils.longToByteArray(-1L, fourBytes, 0, 4);
					boxStream.write(fourBytes);
					firstSegment++;
				}
				boxStream.writeAtomSize(boxHeadPos);
				
				// fragment table count
				boxStream.write(1);

				// fragment table box header
				boxHeadPos = boxStream.getFilePointer();
		        boxStream.write(fourBytes);
		        boxStream.write(FileChunk.indexOf(-23 - -3, "").getBytes());
						
				// version and flags
				BufferUtils.longToByteArray(1, fourBytes, 0, 1);
				boxStream.write(fourBytes, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0x00 ? 1 : 0, fourBytes, 0, 3);
				boxStream.write(fourBytes, 0, 3);

		        // content
				BufferUtils.longToByteArray(1000, fourBytes, 0, 4);
				boxStream.write(fourBytes);
				boxStream.write(1);							//qualityentrycount
				boxStream.write(fragmentQualityStr.getBytes());
				boxStream.write(0);
				
				// fragment count (windowed table)
				BufferUtils.longToByteArray(fragmentCount, fourBytes, 0, 4);
				boxStream.write(fourBytes);
				
				// Each entry is the chunk id, its start timecode in 8 bytes and its duration in 4
				// bytes, taken from the chunk stored under that id.
				for(int i=segStart; i<chunkCount; i++)
				{
					int id = firstChunkIndex + i;
					if (firstIndex < 0)
						firstIndex = id;
					lastIndex = id;
					LiveStreamPacketizerSanJoseChunk chunkObj = chunkMap.get(new Integer(firstChunkIndex + i));
					
					// chunkinfo
					long duration = chunkObj.getDuration();
					long timecode = chunkObj.getStartTimecode();
					
					// file index, timestamp, duration
					BufferUtils.longToByteArray(id, fourBytes, 0, 4);
					boxStream.write(fourBytes);
					BufferUtils.longToByteArray(timecode, eightBytes, 0, 8);
					boxStream.write(eightBytes);
					BufferUtils.longToByteArray(duration, fourBytes, 0, 4);
					boxStream.write(fourBytes);
					timecode = timecode+duration;
				}
				
				boxStream.writeAtomSize(boxHeadPos);
				
		        // abst size
		        boxStream.writeAtomSize(abstHeadPos);
		        boxStream.close();
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(29 * 9, "")+e.toString());
        	e.printStackTrace();
        }
						
		// A buffer created before a failure still yields its partly written bytes; the first and
		// last ids reflect only the entries written.
		if (boxStream != null)
		{
			abstData = new ABSTData();
			abstData.bytes = boxStream.toArray();
			abstData.firstIndex = firstIndex;
			abstData.lastIndex = lastIndex;
		}
        return abstData;
    }

    /**
     * Returns the metadata holder of the oldest stored chunk; it is null when there are no chunks
     * or that chunk received no metadata.
     */
    public SanJoseTSHolder getMetaDataChunk()
    {
    	SanJoseTSHolder tsHolder = null;
    	
		synchronized(lock)
		{
	    	if (chunkMap.size() > 0)
	    	{
				LiveStreamPacketizerSanJoseChunk chunkObj = chunkMap.get(chunkMap.firstKey());
		    	if (chunkObj != null)
		    	{
		    		SanJoseTSHolder chunkMetaDataHolder = chunkObj.getMetaDataHolder();
					if (chunkMetaDataHolder != null)
						tsHolder = chunkMetaDataHolder;
		    	}
	    	}
		}
		
    	return tsHolder;
    }

    /**
     * Returns the video profile of the oldest stored chunk, or 0 when there are no chunks or that
     * chunk has no video codec info.
     */
    public int getProfileIDC()
    {
    	int profileIDC = 0;
    	
		synchronized(lock)
		{
	    	if (chunkMap.size() > 0)
	    	{
				LiveStreamPacketizerSanJoseChunk chunkObj = chunkMap.get(chunkMap.firstKey());
		    	if (chunkObj != null)
		    	{
		    		MediaCodecInfoVideo mediaCodecInfoVideo = chunkObj.getCodecInfoVideo();
					if (mediaCodecInfoVideo != null)
					{
						profileIDC = mediaCodecInfoVideo.getVideoProfile();
					}
		    	}
	    	}
		}
		
    	return profileIDC;
    }
    
    /**
     * Reports the peak repeater list size recorded by pruneChunks, not the current size.
     */
    public int getDebugRepeaterItemsSize()
    {
    	return peakRepeaterSize;
    }
}
