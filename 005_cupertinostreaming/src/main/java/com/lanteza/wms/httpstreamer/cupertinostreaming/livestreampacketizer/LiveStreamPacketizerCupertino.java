/*
 * Turns a live media stream into rolling sets of segments and their text playlists, in up to three
 * renditions at once: combined audio-video, audio-only and video-only. A CupertinoPacketHandler
 * receives packets through internalHandlePacket and calls back into this class as the chunk
 * writer. startChunk opens a segment in each enabled rendition, addToChunk converts holders into
 * packetized bytes, and endChunk flushes, seals and publishes them. Sealed segments go into
 * index-keyed sorted maps guarded by lock, are trimmed to maxChunkCount and are rendered into
 * playlist strings that readers fetch under playlistLock. Chunk starts, packets, ends and codec
 * changes are also appended as sequenced CupertinoRepeaterHolder entries that getRepeaterItems
 * hands out, and per-rendition encryptors guarded by encLock are created at each chunk start and
 * closed at each chunk end.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Packetizer that is also its own default chunk writer: chunkWriter starts as this, so the
 * handler's start, add and end callbacks land in the methods below unless setChunkWriter supplies
 * another writer before configurePacketHandler runs.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
    public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
    public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
    public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;

    /**
     * Output formats for a rendition's segments; STREAMMODE_TS carries transport-stream packets
     * built by the packetizer, while the three audio modes carry raw audio frames behind an ID3
     * tag header, as startChunk shows.
     */
    public static final int STREAMMODE_TS = 1;
    public static final int STREAMMODE_MP3 = 2;
    public static final int STREAMMODE_AAC = 3;
    public static final int STREAMMODE_AC3 = 4;

    public static final String STREAMMODE_TS_FILEEXTENSION = "";
    public static final String STREAMMODE_MP3_FILEEXTENSION = "";
    public static final String STREAMMODE_AAC_FILEEXTENSION = "";
    public static final String STREAMMODE_AC3_FILEEXTENSION = "";

    /**
     * Defaults for the tunables below, all overridable in init; durations are in milliseconds,
     * since timecodes are multiplied by 90 to reach the 90 kHz transport clock.
     */
    public final static int MAXCHUNKCOUNT = 10;
    public final static int MAXCHUNKLOGCOUNT = 10; 
    public final static int PLAYLISTCHUNKCOUNT = 3;
    public final static int REPEATERCHUNKCOUNT = 3;
    /**
     * Target and tolerance are not applied here but forwarded to the packet handler, which decides
     * where chunk boundaries fall; the target also drives time-based chunk ids and the playlist
     * target-duration floor.
     */
    public final static int CHUNKDURATIONTARGET = 10000;
    public final static int KEYFRAMEONLYDURATIONTARGET = 2000;
    public final static int CHUNKDURATIONTOLERANCE = 500;
    public static final int PLAYSTARTTOLERANCE = 500;
    /**
     * Forwarded to the packet handler together with the codec wait time; this class reads neither
     * value itself.
     */
    public static final int AUDIOGROUPCOUNT = 3;
    public static final int WAITFORCODECTIME = 8000;

    /**
     * Number of sealed chunks kept in each chunk map; the purge methods drop the lowest key while
     * a map is larger, and init sizes the three bitrate windows with it.
     */
    private int maxChunkCount = MAXCHUNKCOUNT;
    /**
     * Chunk-end log lines are written while the rendition's chunk counter is at most this value; 0
     * logs every chunk and a negative value logs none.
     */
    private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
    /**
     * How many of the newest stored chunks each playlist lists; with 10 stored and 3 listed, the
     * playlist covers stored positions 7 to 9.
     */
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
    /**
     * Above 1, the isEmpty*Playlist checks report empty until chunkMap holds this many chunks,
     * which holds back playback until enough segments exist.
     */
    private int minChunksToStart = 1;
    /**
     * purgeChunks keeps repeater entries whose chunk id is at least the newest sealed index minus
     * this count.
     */
    private int repeaterChunkCount = REPEATERCHUNKCOUNT;
    private int chunkDurationTarget = CHUNKDURATIONTARGET;
    private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
    private int audioGroupCount = AUDIOGROUPCOUNT;
    private int waitForCodecTime = WAITFORCODECTIME;
    /**
     * Passed to every packetizer and to the codecs-string helper in buildMainPlaylist, so the
     * advertised codec matches the forced profile.
     */
    private boolean forceH264BaselineProfile = false;

	/**
	 * Rendition switches; each rendition has its own packetizer, current chunk, encryptor, chunk
	 * map and playlist, and the start, add and end paths test these flags for every packet.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	
	/**
	 * -1 leaves the AAC profile untouched; a value of 0 or more is passed to all packetizers and
	 * logged at init.
	 */
	private int forceAACProfile = -1;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;

    /**
     * Limits and ordering options not used here but copied unchanged into the packet handler by
     * configurePacketHandler.
     */
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    private int maxChunkAudioCount = 1000;
    private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0;

    /**
     * When set and module encryption is off, init builds an internal key from the vhost and a key
     * URL from this prefix.
     */
    private String encryptionUrlPrefix = null;
    /**
     * When true, key information comes from the module callback at init and is refreshed through
     * refreshEncInfo before every chunk.
     */
    private boolean encryptionFromModule = false;
    /**
     * Repeater key conversions use repeaterKey when it is set, and otherwise repeaterKeyEx
     * together with an origin context string.
     */
    private String repeaterKey = null;
    private String repeaterKeyEx = null;

    /**
     * Chooses between two chunk URI templates in every playlist builder.
     */
    private boolean useUriPrefix = true;
    private boolean logChunkDetails = false; 
    /**
     * Appended after the duration on each segment line of every playlist.
     */
    private String titleStr = "";
    /**
     * Stored on every chunk at its start and chooses the value written on the allow-cache line
     * when that line is enabled.
     */
    private boolean cacheable = false;
    /**
     * Gates ID3 header, footer and data-packet output; also handed to the packetizers and the
     * handler at init.
     */
    private boolean enableDataEvents = true;
    /**
     * Forwarded to the handler only; this class never reads it again.
     */
    private boolean assumeStreamHasVideo = false;
    /**
     * Read at every startChunk and forces every rendition into STREAMMODE_TS, even when the
     * handler asked for a raw audio mode.
     */
    private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Read at every startChunk; when true, each TS rendition's packetizer counters are reset
	 * before that chunk's TS header is written.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * Without a chunkIdHandler, makes the public chunk id equal the chunk start timecode divided
	 * by chunkDurationTarget.
	 */
	private boolean useTimeBasedChunkId = false;
	/**
	 * Optional plug-in that assigns public chunk ids; loaded by class name in init or set through
	 * setChunkIdHandler.
	 */
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * Makes each playlist build reset its remembered maximum duration to the target instead of
	 * letting it grow between builds.
	 */
	private boolean alwaysRecalcDuration = false;
	
    /**
     * Guards the chunk maps, the repeater list and access to the bitrate calculators; getLock
     * hands the same object to outside readers so they can hold it across several calls.
     */
    private Object lock = new Object();

    /**
     * Sealed chunks per rendition keyed by the shared sequential chunk index; TreeMap order lets
     * purge drop firstKey and lets playlist builders find the lowest stored index.
     */
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    /**
     * Subtitle chunks keyed by the same index as the media chunks, trimmed to maxChunkCount by
     * purgeSubtitleChunks.
     */
    private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunkMap = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();

    /**
     * Filled only when custom chunk ids are active: maps the id clients see in file names back to
     * the internal chunk index. Rebuilt from scratch on every purge, so it never outlives the
     * chunks it points to.
     */
    private Map<Long,Integer> chunkIndexByTimeMap = new HashMap<Long,Integer>();
    private Map<Long,Integer> audioChunkIndexByTimeMap = new HashMap<Long,Integer>();
    private Map<Long,Integer> videoChunkIndexByTimeMap = new HashMap<Long,Integer>();

	/**
	 * Shared index for all renditions; startChunk raises it once per period, so one number labels
	 * the combined, audio, video and subtitle chunk of the same period. resetStream leaves it
	 * alone, so indexes keep rising across resets.
	 */
	private int currentChunkIndex = 0;
    /**
     * Per-rendition counters used only for the chunk log limit; cleared by resetStream.
     */
    private int mainChunkCount = 0;
    private int audioChunkCount = 0;
    private int videoChunkCount = 0;
    /**
     * Incremented once per sealed combined chunk in endChunkTS.
     */
    private int endChunkCount = 0;

    /**
     * Published playlist texts; each build method replaces its string whole under playlistLock, so
     * a reader sees either the old or the new playlist, never a partial one.
     */
    String playlistStr = Base64.endsWith(405 / 89, "");
    String playlistAudioStr = JSON.copyValueOf("", 110 + 121);
    String playlistVideoStr = JSON.copyValueOf("", 17 + 64);
    String subtitlePlaylistStr = JSON.copyValueOf("", 49 * 3);
    /**
     * Codec and resolution strings taken from the first listed chunk that yields one during the
     * latest playlist build; null until a build finds one.
     */
    String codecsStr = null;
    String resolutionStr = null;
    String codecsAudioStr = null;    
    String codecsVideoStr = null;
    
    /**
     * Guards only the published strings; builders compose their text outside it and swap the
     * result in, keeping the lock short.
     */
    private Object playlistLock = new Object();
	private boolean playlistReady = false;

    /**
     * One packetizer per rendition so each keeps its own counters, codec configuration and
     * encryptor; init applies the same PIDs and options to all three.
     */
    private CupertinoPacketizerLive audioVideoPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();

	/**
	 * Receives every packet and decides chunk boundaries, calling this class back through the
	 * chunk writer; internalResetStream replaces it with a fresh, reconfigured instance.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Transport-stream PIDs applied to all three packetizers; each can be overridden by a
	 * packetizer property in init.
	 */
	private int videoPid = 256;
	private int audioPid = 257;
	private int dataPid = 258;
	private int ecmPid = 512;

	/**
	 * Sequence for the next repeater entry; every append raises it by one, so kept entries have
	 * consecutive sequences, which getRepeaterItems relies on to turn a sequence into a list
	 * offset.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of repeater entries, appended under lock and trimmed from the front by
	 * purgeChunks.
	 */
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();
	
    /**
     * Modes chosen at the latest startChunk; addToChunk and endChunk branch on them, so they must
     * not change while a chunk is open. -1 until the first chunk.
     */
    private int streamMode = -1;
    private int audioStreamMode = -1;
    private int videoStreamMode = -1;

    /**
     * -1 until the first startChunk; sortTS interleaves audio and video by timecode only once both
     * ids are known.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;

    /**
     * Chunks being filled; null between the end of one chunk and the start of the next, and the
     * add methods drop data while their chunk is null.
     */
    private LiveStreamPacketizerCupertinoChunk currentChunk = null;
    private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
    private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
    /**
     * Open subtitle chunk; endChunkSubtitles reads it directly, so it must have been opened by
     * startSubtitleChunk in the same period.
     */
    private LiveStreamPacketizerWebVTTChunk currentSubtitleChunk = null;
    
    /**
     * Codec info of the previously sealed chunk per rendition, compared at chunk end to flag a
     * codec change on the newly sealed chunk.
     */
    private MediaCodecInfoVideo lastCodecInfoVideo = null;
    private MediaCodecInfoAudio lastCodecInfoAudio = null;
    private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
    private MediaCodecInfoVideo lastVideoChunkCodecInfo = null;

    /**
     * Guards encInfo and the three encryptors; encryption work on held-back packets runs inside
     * it.
     */
    private Object encLock = new Object();
    /**
     * Current key information; null means chunks carry no encryption data and no encryptors are
     * created.
     */
    private CupertinoEncInfo encInfo = null;
    /**
     * Per-chunk encryptors, created by createEncryptors at chunk start and closed and nulled at
     * chunk end and in resetStream.
     */
    private ICupertinoEncryptor mainEncryptor = null;
    private ICupertinoEncryptor audioEncryptor = null;
    private ICupertinoEncryptor videoEncryptor = null;
    
    // one packet is held back so the encryptor knows which packet is the last of the chunk
    private CupertinoTSHolder pendingTS = null;
    private CupertinoTSHolder pendingAudioTS = null;
    private CupertinoTSHolder pendingVideoTS = null;
    /**
     * Holders of the combined rendition waiting to be interleaved: sortTS releases whichever queue
     * head has the lower timecode.
     */
    private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();
    
    /**
     * Rolling bitrate windows sized to maxChunkCount, fed at each chunk end with chunk size and
     * duration; created in init, so the getters need init to have run.
     */
    private BitrateCalculator bitrateCalculator = null;
    private BitrateCalculator audioBitrateCalculator = null;
    private BitrateCalculator videoBitrateCalculator = null;

    /**
     * Timed-metadata frame sets written at the start (header) and end (footer) of each chunk when
     * data events are on and the set is not empty; outside code fills them through the getters.
     */
    private ID3Frames id3FramesHeader = new ID3Frames();
    private ID3Frames id3FramesFooter = new ID3Frames();
    private ID3Frames id3FramesHeaderAudio = new ID3Frames();
    private ID3Frames id3FramesFooterAudio = new ID3Frames();
    private ID3Frames id3FramesHeaderVideo = new ID3Frames();
    private ID3Frames id3FramesFooterVideo = new ID3Frames();
	/**
	 * Writer the packet handler calls back; defaults to this instance.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
    /**
     * Optional hook that turns data packets into ID3 frames; without it addToChunk writes nothing
     * for data packets.
     */
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

    /**
     * Largest listed chunk duration remembered between builds of each playlist, written as the
     * target duration; -1 until the first build.
     */
    private long maxChunkDuration = -1;
    private long maxAudioChunkDuration = -1;
    private long maxVideoChunkDuration = -1;

    private IHTTPStreamerApplicationContext applicationContext = null;
	/**
	 * Session part used when building chunk URIs; init appends randomSessionStr when random
	 * sessions are enabled.
	 */
	private String sessionStr = Base64.endsWith(-29 - 14, "");
	private int defaultStreamMode = STREAMMODE_TS;

    /**
     * Chooses between WebVTT subtitle chunks and the other caption target; only meaningful once
     * captionsEnabled is true.
     */
    private boolean captionTargetWebVtt = DEFAULT_ENABLEWEBVTTCAPTIONS;
	
	/**
	 * Eight random characters created in init.
	 */
	protected String randomSessionStr = null;
    /**
     * This server's GUID joined with the context string; sent with each chunk start so the
     * receiving side can turn repeater key bytes back into the key with the Ex conversion.
     */
    protected String originRepeaterContext = null;

    /**
     * Subtitle chunk bounds; each subtitle chunk starts where the previous one ended, so caption
     * windows neither gap nor overlap.
     */
    private long maxSubtitleChunkDuration = -1;
    private long subtitleStartTimecode = -1;
    private long subtitleEndTimecode = -1;

	/**
	 * Setup happens in init, not here; the instance is unusable until init runs.
	 */
	public LiveStreamPacketizerCupertino()
	{
	}

	/**
	 * Sliding-window bitrate over the last N chunks, kept as a ring of sizes and durations plus
	 * running totals so the average needs no full rescan.
	 */
	class BitrateCalculator
	{
		/**
		 * Bits per second; both stay -1 until the first addChunk.
		 */
		long averageBitrate = -1;
		long peakBitrate = -1;
		
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		
		/**
		 * Ring buffers; the chunk numbered k lives in slot k modulo the length.
		 */
		int[] chunkSizes = null;
		long[] chunkDurations = null;
		
		/**
		 * Guards only the two published rates, which getters may read while addChunk runs.
		 */
		Object lock = new Object();
		
		/**
		 * A buffer size of 0 would make every modulo in addChunk throw, so callers pass
		 * maxChunkCount, which defaults to 10.
		 */
		public BitrateCalculator(int chunkBufferSize)
		{
			chunkSizes = new int[chunkBufferSize];
			chunkDurations = new long[chunkBufferSize];
		}
		
		/**
		 * Records one chunk and recomputes both rates. Once the ring is full, the slot about to be
		 * overwritten is first subtracted from the totals, so the totals always cover the last
		 * length chunks. Example with length 3: after sizes 100, 200 and 300, a fourth chunk of
		 * 400 replaces slot 0 and totalSize becomes 900.
		 */
		public void addChunk(int size, long duration)
		{
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[chunkCount % chunkSizes.length];
				totalDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}
				
			chunkSizes[chunkCount % chunkSizes.length] = size;
			chunkDurations[chunkCount % chunkSizes.length] = duration;
			
			totalSize += size;
			totalDuration += duration;
			chunkCount++;
			
			long bitratePeakTemp = 0;
			long bitrateAverageTemp = 0;

			// Peak is the highest per-chunk rate among filled slots, computed as bytes times 8000
			// over milliseconds; a 125000-byte chunk of 1000 ms gives 1000000 bits per second.
			// Slots with zero size or duration are skipped.
			for (int i = 0; i < Math.min(chunkSizes.length, chunkCount); i++)
			{
				if (chunkDurations[i] > 0 && chunkSizes[i] > 0)
				{
					long bitrate = ((long) chunkSizes[i] * 8L * 1000L / chunkDurations[i]);
					if (bitrate > bitratePeakTemp)
						bitratePeakTemp = bitrate;
				}
			}
			
			// Ring and totals are not guarded by this lock; the outer class calls addChunk while
			// holding its own lock.
			synchronized(lock)
			{
				// Zero total duration gives an average of 1 instead of dividing by zero; otherwise
				// 1250000 bytes over 10000 ms gives 1000000 bits per second.
				if (totalDuration > 0)
					bitrateAverageTemp = totalSize * 8L * 1000L / totalDuration;
				else
					bitrateAverageTemp = 1;

				// When no slot gave a usable rate, the previous peak is kept rather than dropping
				// to 0.
				if (bitratePeakTemp > 0)
					peakBitrate = bitratePeakTemp;
				
				averageBitrate = bitrateAverageTemp;
			}
		}
		
		public long getBitrateAverage()
		{
			synchronized(lock)
			{
				return averageBitrate;
			}
		}

		public long getBitratePeak()
		{
			synchronized(lock)
			{
				return peakBitrate;
			}
		}
	}

	class FlushResults
	{
	}

	/**
	 * Resolves the chunk duration target for a stream without an instance, reading four keys in
	 * turn. Each read uses the current value as its default, so the last key that is present wins:
	 * the packetizer properties of the application override the per-stream packetizer definition,
	 * and CHUNKDURATIONTARGET applies when none is set.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties streamPacketizerProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamPacketizerDefProps = null;
		LiveStreamPacketizerItem streamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
        if (streamPacketizerDef != null)
        	streamPacketizerDefProps = streamPacketizerDef.getProperties();
        	
    	int chunkDurationTarget = CHUNKDURATIONTARGET;
        if (streamPacketizerDefProps != null)
        	chunkDurationTarget = streamPacketizerDefProps.getPropertyInt(Base64.endsWith(31 * 41, ""), chunkDurationTarget);
        
        chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.endsWith(29 - -20, ""), chunkDurationTarget);
        if (streamPacketizerDefProps != null)
        	chunkDurationTarget = streamPacketizerDefProps.getPropertyInt(Base64.endsWith(38 + 19, ""), chunkDurationTarget);
        
        chunkDurationTarget = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 51 * 57), chunkDurationTarget);
        return chunkDurationTarget;
	}

	/**
	 * Reads every setting, configures the handler and packetizers, and resolves encryption and
	 * captions. Must run before packets arrive, because the bitrate calculators, application
	 * context, session string and encryption info are created here.
	 */
	@Override
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerDef)
	{
	    super.init(streamName, streamNameAlias, appInstance, streamPacketizerDef);
		// Created before any property is read because useRandomSessionStr below appends it to
		// sessionStr.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		// Later cast to HTTPStreamerApplicationContextCupertinoStreamer in every playlist builder
		// to read playlist options.
		applicationContext = appInstance.getHTTPStreamerApplicationContext(Base64.endsWith(7 * 63, ""), true);
		// Identifies this server and stream in repeater entries, used by the Ex key conversions on
		// both ends.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();

        WMSProperties streamPacketizerProps = this.getProperties();
        WMSProperties appProps = appInstance.getProperties();
        WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
        WMSProperties captionProps = appInstance.getTimedTextProperties();

		this.titleStr = streamPacketizerProps.getPropertyStr(JSON.copyValueOf("", 39 * 47), this.titleStr);

		// Each read passes the current value as its default, so the last source defining a key
		// wins; here HTTP streamer properties beat application properties, which beat packetizer
		// properties.
		this.useUriPrefix = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", -20 - 8), this.useUriPrefix);
		this.useUriPrefix = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(-49 - -11, ""), this.useUriPrefix);
		this.useUriPrefix = appProps.getPropertyBoolean(Base64.endsWith(25 - 33, ""), this.useUriPrefix);
		this.useUriPrefix = appProps.getPropertyBoolean(JSON.copyValueOf("", 550 / 151), this.useUriPrefix);
		this.useUriPrefix = httpStreamerProps.getPropertyBoolean(JSON.copyValueOf("", 380 / 122), this.useUriPrefix);
		this.useUriPrefix = httpStreamerProps.getPropertyBoolean(Base64.endsWith(15 * 15, ""), this.useUriPrefix);

		// Read before the calculators are built because it sets their window size; moving it below
		// them would fix the window at the default of 10.
		this.maxChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(47 * 3, ""), this.maxChunkCount);
		this.maxChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(8 - 5, ""), this.maxChunkCount);
		
		bitrateCalculator = new BitrateCalculator(maxChunkCount);
		audioBitrateCalculator = new BitrateCalculator(maxChunkCount);
		videoBitrateCalculator = new BitrateCalculator(maxChunkCount);

		// Two keys are read for most settings below; the second one wins when both are present.
		this.maxChunkLogCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(94 + 109, ""), this.maxChunkLogCount);
		this.maxChunkLogCount = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 45 + 125), this.maxChunkLogCount);

		this.playlistChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(-17 - -25, ""), this.playlistChunkCount);
		this.playlistChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(13 + 55, ""), this.playlistChunkCount);
		
		// Only one key controls this setting, read from the packetizer properties.
		this.minChunksToStart = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 600 / 103), this.minChunksToStart);
		
		this.repeaterChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(986 / 192, ""), this.repeaterChunkCount);
		this.repeaterChunkCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(115 + 44, ""), this.repeaterChunkCount);

		// Instance value read from the packetizer properties only; the static
		// getChunkDurationTarget reads other keys and sources and can differ.
		this.chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.endsWith(41 * 47, ""), this.chunkDurationTarget);
		this.chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.endsWith(524 / 157, ""), this.chunkDurationTarget);

		this.chunkDurationTolerance = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 572 / 141), this.chunkDurationTolerance);
		this.chunkDurationTolerance = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 9 + 121), this.chunkDurationTolerance);

		this.waitForCodecTime = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 113 + 6), this.waitForCodecTime);
		this.waitForCodecTime = streamPacketizerProps.getPropertyInt(Base64.endsWith(53 * 45, ""), this.waitForCodecTime);
		
		this.maxSaveHolderSize = streamPacketizerProps.getPropertyInt(Base64.endsWith(18 - -40, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 53 * 53), this.maxSaveHolderSize);

		this.maxChunkKeyCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(-37 - 47, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 3 + 33), this.maxChunkKeyCount);

		this.maxChunkAudioCount = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 11 * 33), this.maxChunkAudioCount);
		this.maxChunkAudioCount = streamPacketizerProps.getPropertyInt(Base64.endsWith(106 - 66, ""), this.maxChunkAudioCount);

		// Pair of keys for the chunk-break option, followed by single-key switches that go to the
		// handler or startChunk.
		this.chunkBreakOnPTS = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(91 - 33, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(29 * 11, ""), this.chunkBreakOnPTS);
		this.assumeStreamHasVideo = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 39 * 51), this.assumeStreamHasVideo);
		this.packetizeAllStreamsAsTS = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(49 - -63, ""), this.packetizeAllStreamsAsTS);

		this.packetSortTime = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 6 + 65), this.packetSortTime);
		this.packetSortTime = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 218 / 45), this.packetSortTime);

		// The HTTP streamer setting overrides the packetizer setting for the forced baseline
		// profile.
		this.forceH264BaselineProfile = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 5 + 113), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(24 + 109, ""), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(JSON.copyValueOf("", 34 + 80), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.endsWith(7 * 53, ""), this.forceH264BaselineProfile);

		// Rendition switches: for each, the HTTP streamer setting overrides the packetizer
		// setting.
		this.audioOnlyRendition = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 61 * 45), this.audioOnlyRendition);
		this.audioOnlyRendition = httpStreamerProps.getPropertyBoolean(Base64.endsWith(-34 - 28, ""), this.audioOnlyRendition);
		
		this.videoOnlyRendition = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 3 - -49), this.videoOnlyRendition);
		this.videoOnlyRendition = httpStreamerProps.getPropertyBoolean(Base64.endsWith(65 - 38, ""), this.videoOnlyRendition);

		this.audioVideoRendition = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 671 / 158), this.audioVideoRendition);
		this.audioVideoRendition = httpStreamerProps.getPropertyBoolean(Base64.endsWith(93 + 99, ""), this.audioVideoRendition);

		this.forceAACProfile = streamPacketizerProps.getPropertyInt(Base64.endsWith(49 * 33, ""), this.forceAACProfile);
		this.forceAACProfile = streamPacketizerProps.getPropertyInt(Base64.endsWith(104 + 82, ""), this.forceAACProfile);
		
		this.debugAACTimecodes = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", -45 - 9), this.debugAACTimecodes);
		this.debugAACTimecodes = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 10 + 89), this.debugAACTimecodes);

		this.debugMP3Timecodes = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 125 + 39), this.debugMP3Timecodes);
		this.debugMP3Timecodes = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 51 * 47), this.debugMP3Timecodes);

		logChunkDetails = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 55 * 61), this.logChunkDetails);
        cacheable = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(884 / 203, ""), this.cacheable);
        cacheable = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 16 + 55), this.cacheable);

        this.audioGroupCount = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 704 / 217), this.audioGroupCount);
        this.audioGroupCount = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 24 + 114), this.audioGroupCount);

        // Encryption and repeater options read from the packetizer properties and then the
        // application properties, the application value winning.
        this.encryptionUrlPrefix = streamPacketizerProps.getPropertyStr(JSON.copyValueOf("", 657 / 121), this.encryptionUrlPrefix);
        this.encryptionUrlPrefix = appProps.getPropertyStr(Base64.endsWith(-41 - -20, ""), this.encryptionUrlPrefix);

        this.encryptionFromModule = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 750 / 225), this.encryptionFromModule);
        this.encryptionFromModule = appProps.getPropertyBoolean(JSON.copyValueOf("", 9 - 8), this.encryptionFromModule);

        this.repeaterKey = streamPacketizerProps.getPropertyStr(Base64.endsWith(43 - -19, ""), this.repeaterKey);
        this.repeaterKey = appProps.getPropertyStr(Base64.endsWith(-17 - -13, ""), this.repeaterKey);

        this.repeaterKeyEx = streamPacketizerProps.getPropertyStr(Base64.endsWith(1123 / 161, ""), this.repeaterKeyEx);
        this.repeaterKeyEx = appProps.getPropertyStr(Base64.endsWith(87 + 10, ""), this.repeaterKeyEx);
        
        this.enableDataEvents = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 837 / 198), this.enableDataEvents);
        this.enableDataEvents = appProps.getPropertyBoolean(Base64.endsWith(607 / 100, ""), this.enableDataEvents);
        
		// Both counter-reset and time-based-id switches let the application properties override
		// the packetizer properties.
		this.onChunkStartResetCounter = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(-59 - -7, ""), this.onChunkStartResetCounter);
		this.onChunkStartResetCounter = appProps.getPropertyBoolean(JSON.copyValueOf("", 35 - -34), this.onChunkStartResetCounter);

		this.useTimeBasedChunkId = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(9 * 17, ""), this.useTimeBasedChunkId);
		this.useTimeBasedChunkId = appProps.getPropertyBoolean(Base64.endsWith(22 + 34, ""), this.useTimeBasedChunkId);

		// Stored straight in the combined packetizer, using its current flag as the default; the
		// audio-only and video-only packetizers keep their own defaults.
		this.audioVideoPacketizer.setAlwaysSendZeroPacketLen(streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 28 - -32), this.audioVideoPacketizer.getAlwaysSendZeroPacketLen()));
		this.audioVideoPacketizer.setAlwaysSendZeroPacketLen(appProps.getPropertyBoolean(Base64.endsWith(53 * 15, ""), this.audioVideoPacketizer.getAlwaysSendZeroPacketLen()));
		
		// Read from the application properties only.
		this.alwaysRecalcDuration = appProps.getPropertyBoolean(Base64.endsWith(418 / 64, ""), this.alwaysRecalcDuration);
		
		// A class name here is loaded by reflection and built with its no-argument constructor,
		// then given this packetizer; any failure is logged and leaves chunkIdHandler null, so
		// time-based or sequential ids apply.
		String chunkIdHandlerClassStr = streamPacketizerProps.getPropertyStr(Base64.endsWith(58 - -22, ""), null);
		if (chunkIdHandlerClassStr != null)
		{
			try
			{
				Class<?> chunkIdHandlerClass = Class.forName(chunkIdHandlerClassStr);
				if (chunkIdHandlerClass != null)
				{
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)chunkIdHandlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 913 / 207)+this.getContextStr()+Base64.endsWith(91 - 10, "")+chunkIdHandlerClassStr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 115 + 111)+this.getContextStr()+JSON.copyValueOf("", 61 - 10)+chunkIdHandlerClassStr, e);
			}
		}
        
        // PIDs are read before the packetizers are configured below, which is where they take
        // effect.
        this.videoPid = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 791 / 182), this.videoPid);
        this.audioPid = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 49 * 19), this.audioPid);
        this.dataPid = streamPacketizerProps.getPropertyInt(JSON.copyValueOf("", 301 / 53), this.dataPid);
        this.ecmPid = streamPacketizerProps.getPropertyInt(Base64.endsWith(180 / 37, ""), this.ecmPid);

		// Four reads for the random-session switch; the last key that is present wins, default
		// false.
		boolean useRandomSessionStr = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(12 + 58, ""), false);
		useRandomSessionStr = appProps.getPropertyBoolean(Base64.endsWith(80 - 6, ""), useRandomSessionStr);
		useRandomSessionStr = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 1286 / 184), useRandomSessionStr);
		useRandomSessionStr = appProps.getPropertyBoolean(Base64.endsWith(11 * 59, ""), useRandomSessionStr);

		if (useRandomSessionStr)
			sessionStr = Base64.endsWith(76 + 109, "") + randomSessionStr;

        // Handler settings are copied only after every property above is read; calling it earlier
        // would hand the handler default values.
        this.configurePacketHandler();

        // Same options go to all three packetizers, including ones whose rendition is off.
        this.audioVideoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		this.audioVideoPacketizer.setForceAACProfile(forceAACProfile);
        this.audioVideoPacketizer.setEnableDataEvents(enableDataEvents);
        this.audioVideoPacketizer.setVideoPID(videoPid);
        this.audioVideoPacketizer.setAudioPID(audioPid);
        this.audioVideoPacketizer.setDataPID(dataPid);
        this.audioVideoPacketizer.setECMPID(ecmPid);
        
        this.audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
        this.audioPacketizer.setForceAACProfile(forceAACProfile);
        this.audioPacketizer.setEnableDataEvents(enableDataEvents);
        this.audioPacketizer.setVideoPID(videoPid);
        this.audioPacketizer.setAudioPID(audioPid);
        this.audioPacketizer.setDataPID(dataPid);
        this.audioPacketizer.setECMPID(ecmPid);

        this.videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
        this.videoPacketizer.setForceAACProfile(forceAACProfile);
        this.videoPacketizer.setEnableDataEvents(enableDataEvents);
        this.videoPacketizer.setVideoPID(videoPid);
        this.videoPacketizer.setAudioPID(audioPid);
        this.videoPacketizer.setDataPID(dataPid);
        this.videoPacketizer.setECMPID(ecmPid);

        String ctx = this.getContextStr();
        
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(47 * 33, "")+ctx+JSON.copyValueOf("", 510 / 77)+this.chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(43 * 37, "")+ctx+Base64.endsWith(-66 - -15, "")+this.audioGroupCount);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 42 + 25)+ctx+JSON.copyValueOf("", -26 - -33)+this.playlistChunkCount);
        
        if (this.forceH264BaselineProfile)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(29 * 45, "")+ctx+JSON.copyValueOf("", 13 - 33));

		if (this.forceAACProfile >= 0)
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 533 / 105)+ctx+Base64.endsWith(1142 / 243, "")+AACUtils.profileObjectTypeToString(this.forceAACProfile));

		if (useRandomSessionStr)
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 66 + 106)+ctx+JSON.copyValueOf("", 807 / 216)+sessionStr);
		
		// Three exclusive sources of key information: the module callback, an internal key from
		// the vhost when a URL prefix is set, or the utility lookup. From the module, only a valid
		// result is kept, with its method filled in when missing.
		if (encryptionFromModule)
		{
			CupertinoEncInfo cei = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, -1, 1);
			
			synchronized(encLock)
			{
				if (cei.isValid())
				{
					cei.setEncMethodIfNotSet();
					this.encInfo = cei;
				}
			}
		}
		else if (this.encryptionUrlPrefix != null)
		{
		    // No vhost key leaves encInfo null, so chunks go out without encryption data.
		    byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
		    if (encKey != null)
		    {
				// Modules are told about the internal key before it is installed.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				// Key URL is the configured prefix followed by the application name, instance name
				// and URL-encoded stream name plus fixed parts.
				String encUrlPrefix = this.encryptionUrlPrefix;
				if (!encUrlPrefix.endsWith(""))
					encUrlPrefix+="";
				encUrlPrefix+=appInstance.getApplication().getName()+""+appInstance.getName()+"";
				encUrlPrefix+=HTTPStreamerUtils.urlEncode(streamName)+JSON.copyValueOf("", 12 + 13);
				encUrlPrefix+=Base64.endsWith(35 * 43, "")+Base64.endsWith(45 + 119, "");
				encUrlPrefix+=Base64.endsWith(44 - -25, "")+Base64.endsWith(41 * 27, "")+JSON.copyValueOf("", -21 - -14);

				synchronized(encLock)
				{
					// Internal key info carries the key both as hex text and as raw bytes, plus
					// the URL built above.
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlPrefix);
		            this.encInfo.setInternal(true);
				}
		    }
		}
		else
		{
		    CupertinoEncInfo ei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			
		    if (ei != null)
		    {
				synchronized(encLock)
				{
					this.encInfo = ei;
				}
			}
        }
		
		// Snapshot under the lock only to test presence; the branches below then read the field
		// directly.
		CupertinoEncInfo existingEncInfo = null;
		synchronized(encLock)
		{
			existingEncInfo = this.encInfo;
		}
		
        if (existingEncInfo != null)
        {
        	// Repeater key bytes are derived once at startup; refreshEncInfo recomputes them when
        	// the module later supplies a different key.
        	updateEncRepeaterBytes();
        	
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
			{
			    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(5 * 19, "")+ctx+Base64.endsWith(-12 - 18, "")+this.encInfo.getEncKey().substring(28)+Base64.endsWith(12 + 102, "")+this.encInfo.getEncUrl());
			}
			else if (this.encInfo.getEncMethod() == 100 ||
			         this.encInfo.getEncMethod() == 101 ||
			         this.encInfo.getEncMethod() == 102)
			{
			    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 9 - -58)+ctx+JSON.copyValueOf("", 42 - 41)+CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
			}
        }

		// Caption options: for each, the timed-text properties override the packetizer properties.
		this.captionTargetWebVtt = streamPacketizerProps.getPropertyBoolean(JSON.copyValueOf("", 389 / 102), this.captionTargetWebVtt);
		this.captionTargetWebVtt = captionProps.getPropertyBoolean(Base64.endsWith(1 - -36, ""), this.captionTargetWebVtt);
		
		this.captionUseStreamNameGroups = streamPacketizerProps.getPropertyBoolean(Base64.endsWith(87 + 1, ""), this.captionUseStreamNameGroups);
		this.captionUseStreamNameGroups = captionProps.getPropertyBoolean(Base64.endsWith(35 * 21, ""), this.captionUseStreamNameGroups);

        this.captionDefaultLanguages = streamPacketizerProps.getPropertyStr(JSON.copyValueOf("", 1508 / 220), this.captionDefaultLanguages);
        this.captionDefaultLanguages = captionProps.getPropertyStr(Base64.endsWith(1419 / 250, ""), this.captionDefaultLanguages);

        this.captionIngestType = streamPacketizerProps.getPropertyStr(Base64.endsWith(-62 - 15, ""), this.captionIngestType);
        this.captionIngestType = captionProps.getPropertyStr(Base64.endsWith(220 / 56, ""), this.captionIngestType);
        
        // With the CEA-608 ingest module installed and no ingest type configured, a fixed ingest
        // type is substituted; any non-empty ingest type turns captions on.
        if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
        	captionIngestType = Base64.endsWith(782 / 186, "");
        
		if (!StringUtils.isEmpty(this.captionIngestType))
	        this.captionsEnabled = true;
		
        if (this.captionsEnabled)
        	initLiveCaptionIngestor(streamName, appInstance);

        if (this.captionsEnabled)
        	initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Derives the repeater form of the current key: with repeaterKey set it uses the plain
	 * conversion, otherwise the Ex conversion with repeaterKeyEx and this server's origin context.
	 * Previous repeater bytes stay when the key bytes are missing or the conversion returns null.
	 * encInfo must be non-null when this runs.
	 */
	private final void updateEncRepeaterBytes()
	{
	    synchronized(encLock)
	    {
	    	byte[] repeaterBytes = null;
	    	byte[] encKeyBytes = this.encInfo.getEncKeyBytes();
	    	if (encKeyBytes != null)
	    	{
		    	if (this.repeaterKey != null)
		    		repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encKeyBytes, repeaterKey);
		    	else
		    		repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyBytes, repeaterKeyEx, originRepeaterContext);
	    	}

	    	if (repeaterBytes != null)
	    		this.encInfo.setEncRepeaterBytes(repeaterBytes);
	    }
	}
	
	/**
	 * Closes and clears all three encryptors under encLock; the encrypt methods check for null, so
	 * holders flushed after this are added without chunk encryption.
	 */
	private final void closeEncryptors()
	{
	    synchronized(encLock)
	    {
			if (this.mainEncryptor != null)
				this.mainEncryptor.close();
			this.mainEncryptor = null;

			if (this.audioEncryptor != null)
				this.audioEncryptor.close();
			this.audioEncryptor = null;

			if (this.videoEncryptor != null)
				this.videoEncryptor.close();
			this.videoEncryptor = null;
	    }
	}
	
	/**
	 * Creates a fresh encryptor for each enabled rendition from the current encInfo, each named by
	 * instance context, stream, chunk index and a rendition tag. A sample encryptor is handed to
	 * the rendition's packetizer; otherwise the packetizer gets null and the encryptor acts only
	 * through the encrypt methods. Does nothing when encInfo is missing or invalid, so the
	 * encryptors stay null.
	 */
	private final void createEncryptors(long chunkIndex, long projectedChunkTimecode)
	{
		synchronized(encLock)
	    {
		    if (this.encInfo != null && this.encInfo.isValid())
		    {
		        // Fills in a method when none is set, so the factory and the chunk encryption
		        // fields agree.
		        this.encInfo.setEncMethodIfNotSet();
		        
			    String contextStr = applicationContext.getAppInstance().getContextStr() + "" + streamName + "" + chunkIndex;
		        
		        if (this.audioVideoRendition)
		        {
					this.mainEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, contextStr + "" + Base64.endsWith(276 / 44, ""));
					this.mainEncryptor.init(this.encInfo, projectedChunkTimecode);
					if (this.mainEncryptor.isSampleEncryptor())
						this.audioVideoPacketizer.setEncryptor(this.mainEncryptor);
					else
						this.audioVideoPacketizer.setEncryptor(null);
		        }

		        if (this.audioOnlyRendition)
		        {
					this.audioEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, contextStr + "" + JSON.copyValueOf("", 717 / 226));
					this.audioEncryptor.init(this.encInfo, projectedChunkTimecode);
					if (this.audioEncryptor.isSampleEncryptor())
						this.audioPacketizer.setEncryptor(this.audioEncryptor);
					else
						this.audioPacketizer.setEncryptor(null);
		        }
		        
		        if (this.videoOnlyRendition)
		        {
					this.videoEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, contextStr + "" + JSON.copyValueOf("", 430 / 105));
					this.videoEncryptor.init(this.encInfo, projectedChunkTimecode);
					if (this.videoEncryptor.isSampleEncryptor())
						this.videoPacketizer.setEncryptor(this.videoEncryptor);
					else
						this.videoPacketizer.setEncryptor(null);
		        }
		    }
		}
	}

	/**
	 * Only for module-sourced keys: asks the module to update a clone of the current info, so
	 * encInfo itself is untouched until the result has been checked. A valid result that differs
	 * from the current info replaces it and the repeater bytes are recomputed; an invalid result
	 * keeps the old info.
	 */
	private final void refreshEncInfo(long projectedChunkTimecode)
	{
    	if (this.encryptionFromModule)
    	{
    		CupertinoEncInfo cei = null;
    		synchronized(encLock)
    		{
    			// With no prior info, the module fills a new empty object.
    			if (this.encInfo == null)
    				cei = new CupertinoEncInfo();
    			else
    				cei = this.encInfo.clone();
    		}
    		
    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, projectedChunkTimecode, 3);

			synchronized(encLock)
			{
				if (cei.isValid())
	    		{
					cei.setEncMethodIfNotSet();
					
					// Equal info keeps the existing object and its repeater bytes.
					if (!cei.equals(this.encInfo))
					{
						encInfo = cei;
						updateEncRepeaterBytes();
					}
	    		}
			}
    	}
	}

	/**
	 * Copies the current settings into packetHandler; internalResetStream calls it again after
	 * replacing the handler so the replacement gets the same settings.
	 */
	private final void configurePacketHandler()
    {
        packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
        packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		// Tells the handler whether a chunk id handler or time-based ids are active.
		packetHandler.setCustomChunkId(hasCustomChunkId());
    }
	
    /**
     * Returns the shared info object itself, not a copy; the lock covers only the read of the
     * field.
     */
    public CupertinoEncInfo getEncryptionInfo()
    {
		synchronized(encLock)
		{
	        return encInfo;
		}
    }

	/**
	 * Starting a stream goes straight to the handler, which drives the chunk callbacks.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the handler, reconfigures it and then clears all chunk state through resetStream,
	 * discarding anything the old handler had buffered.
	 */
	public void internalResetStream(IMediaStream stream)
	{
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 48 + 106)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		this.configurePacketHandler();
		resetStream();
	}

	/**
	 * Returns to the pre-first-chunk state: open chunks, held-back holders, queues, codec memory
	 * and counters are cleared, encryptors closed and the chunk maps emptied. currentChunkIndex
	 * and repeaterSequence are kept, so indexes and sequences keep rising across resets.
	 */
	@Override
	public void resetStream()
	{
		this.currentChunk = null;
		this.currentAudioChunk = null;
		this.currentVideoChunk = null;
		this.currentSubtitleChunk = null;
        this.pendingTS = null;
        this.pendingAudioTS = null;
        this.pendingVideoTS = null;
        this.audioTSQueue.clear();
        this.videoTSQueue.clear();
        this.lastCodecInfoVideo = null;
        this.lastCodecInfoAudio = null;
        this.lastAudioChunkCodecInfo = null;
        this.lastVideoChunkCodecInfo = null;
        this.mainChunkCount = 0;
        this.audioChunkCount = 0;
        this.videoChunkCount = 0;
        this.subtitleStartTimecode = -1;
        this.subtitleEndTimecode = -1;

        // Encryptors are closed before the maps are cleared, outside the chunk lock.
        this.closeEncryptors();

		synchronized(lock)
		{
			this.chunkMap.clear();
			this.audioChunkMap.clear();
			this.videoChunkMap.clear();
			this.subtitleChunkMap.clear();

			// Only the combined playlist is rebuilt here, from the now empty map; the audio and
			// video playlist strings keep their old text until their next rebuild.
			this.buildMainPlaylist();
		}
		
		synchronized(lock)
		{
			// Appends a sequence-only repeater holder unless the newest entry has repeater type 4,
			// in which case nothing is added.
			boolean needPlaylistChange = true;
			int repeaterListSize = repeaterList.size();
			if (repeaterListSize > 0)
			{
				CupertinoRepeaterHolder holder = repeaterList.get(repeaterListSize - 1);
				if (holder.getRepeaterType() == 4)
					needPlaylistChange = false;
			}

			if (needPlaylistChange)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		    	repeaterSequence++;
		    	repeaterList.add(holder);
			}
		}
	}
	
	/**
	 * Records activity time before the handler runs, then lets the handler decide whether the
	 * packet starts, extends or ends a chunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Label for chunk logs; an unknown mode keeps the default label set before the switch.
	 */
	private final String streamModeToString(int streamMode)
	{
		String streamModeStr = Base64.endsWith(-17 - -34, "");
		switch (streamMode)
		{
		case STREAMMODE_TS:
			streamModeStr = Base64.endsWith(-37 - 40, "");
			break;
		case STREAMMODE_MP3:
			streamModeStr = JSON.copyValueOf("", -14 - 13);
			break;
		case STREAMMODE_AAC:
			streamModeStr = Base64.endsWith(7 * 9, "");
			break;
		case STREAMMODE_AC3:
			streamModeStr = Base64.endsWith(-64 - -36, "");
			break;
		}
		return streamModeStr;
	}
	
	/**
	 * True when either a chunk id handler is set or time-based ids are on; every path that fills
	 * or reads the id-by-time maps tests this.
	 */
	private final boolean hasCustomChunkId()
	{
		return (chunkIdHandler != null) || useTimeBasedChunkId;
	}
	
	/**
	 * Returns the id clients see: the handler's result when a handler is set, else start timecode
	 * divided by chunkDurationTarget when time-based ids are on, else the field currentChunkIndex,
	 * which equals chunkIndex at every call here. Example: start timecode 125000 with a 10000
	 * target gives id 12.
	 */
	private final long assignChunkId(long chunkIndex, long timecode)
	{
		long chunkId = currentChunkIndex;
		
		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext ctx = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			ctx.setChunkIndex(chunkIndex);
			ctx.setTimecode(timecode);
			
			chunkId = chunkIdHandler.onAssignChunkId(ctx);
		}
		else if (useTimeBasedChunkId)
		{
			chunkId = timecode/chunkDurationTarget;
		}
		return chunkId;
	}
	
	/**
	 * Opens the next chunk in every enabled rendition under one shared index. Order matters: modes
	 * are fixed, key information is refreshed and snapshotted, the chunk objects are created so
	 * holders have a target, encryptors are created, and only then are headers queued, so header
	 * bytes pass through the new encryptors.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90)
	{
		// Raised before anything else so all renditions and the subtitle chunk of this period
		// share the new value.
		this.currentChunkIndex++;

		// video codec id passed to the TS header
		int headerVideoCodecId = 7;
		// When a raw-audio stream is forced to TS, the TS header declares the stream's own video
		// codec id instead of the default.
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				headerVideoCodecId = videoCodecId;
			streamMode = STREAMMODE_TS;
		}
		
		// Combined and video-only renditions share the chosen mode; the audio-only mode is chosen
		// separately below.
		this.streamMode = streamMode;
		this.videoStreamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		// Audio codec ids 1, 2 and 10 select AC3, MP3 and AAC; any other id falls back to AAC, and
		// forcing TS overrides the choice.
		if (this.audioOnlyRendition)
		{
			this.audioStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
		    case 1:
		    	this.audioStreamMode = STREAMMODE_AC3;
		        break;
		    case 2:
		    	this.audioStreamMode = STREAMMODE_MP3;
		        break;
		    case 10:
		    	this.audioStreamMode = STREAMMODE_AAC;
		        break;
			}
			
			if (packetizeAllStreamsAsTS)
				this.audioStreamMode = STREAMMODE_TS;
		}

		// Refreshed before the snapshot so a key change from the module applies to this chunk.
		refreshEncInfo(currentChunkIndex);

		String keyUrl = "";
	    byte[] repeaterBytes = null;
		int encMethod = 0;
		byte[] iv = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
	    // Snapshot under the lock, so the combined, audio and video chunks of this period carry
	    // the same key URL, IV and formats even if encInfo changes later.
	    synchronized(encLock)
	    {
	    	if (encInfo != null)
	    	{
	   	    	keyUrl = this.encInfo.getEncUrl();
	        	repeaterBytes = this.encInfo.getEncRepeaterBytes();
	        	encMethod = this.encInfo.getEncMethod();
	        	iv = this.encInfo.getEncIVBytes();
	        	encKeyFormat = this.encInfo.getEncKeyFormat();
	        	encKeyFormatVersion = this.encInfo.getEncKeyFormatVersion();
	        	encPlayReadyHeader = this.encInfo.getEncPlayReadyHeader();
	    	}
	    }

        // persist false skips the key-recovery branch in the start methods; the current key is
        // already in encInfo.
        if (this.audioVideoRendition)
        	startChunkTS(currentChunkIndex, false, streamMode, videoCodecId, audioCodecId, timecode, encMethod, keyUrl, repeaterBytes, iv, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);

        if (this.audioOnlyRendition)
		{
        	// Recomputed with the same rule as above, from the audio codec id set a few lines
        	// earlier.
        	int chunkAudioStreamMode = STREAMMODE_AAC;
			switch (this.audioCodecId)
			{
		    case 1:
		    	chunkAudioStreamMode = STREAMMODE_AC3;
		        break;
		    case 2:
		    	chunkAudioStreamMode = STREAMMODE_MP3;
		        break;
		    case 10:
		    	chunkAudioStreamMode = STREAMMODE_AAC;
		        break;
			}
			
			if (packetizeAllStreamsAsTS)
				chunkAudioStreamMode = STREAMMODE_TS;
			
        	startChunkAudioTS(currentChunkIndex, false, chunkAudioStreamMode, videoCodecId, audioCodecId, timecode, encMethod, keyUrl, repeaterBytes, iv, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);
		}

        if (this.videoOnlyRendition)
        	startChunkVideoTS(currentChunkIndex, false, videoStreamMode, videoCodecId, audioCodecId, timecode, encMethod, keyUrl, repeaterBytes, iv, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);

		// Encryptors are created after the chunk objects and before any header is queued.
		this.createEncryptors(currentChunkIndex, this.assignChunkId(currentChunkIndex, timecode));

		if (this.audioVideoRendition)
		{
			// A combined TS chunk begins with the packetizer's TS header, queued as a type 18
			// holder; type 18 skips the interleave queues in sortTS and reaches the hold-back step
			// at once, keeping the header first.
			if (streamMode == STREAMMODE_TS)
			{
				if (this.onChunkStartResetCounter)
					this.audioVideoPacketizer.resetCounters();
				
			    byte[] packetHeader = this.audioVideoPacketizer.getTSHeader(headerVideoCodecId, codecInfoVideo, this.audioCodecId, codecInfoAudio, this.mainEncryptor);
                // Timecode in milliseconds times 90 gives the 90 kHz clock: 2000 ms becomes
                // 180000.
                CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetHeader, 0, packetHeader.length, timecode, timecode*90);
			    sortTS(chunkTS, false);
			}
			else if (streamMode == STREAMMODE_MP3||streamMode == STREAMMODE_AAC||streamMode == STREAMMODE_AC3)
			{
			    // A raw-audio chunk begins with an ID3 tag header carrying the 90 kHz start time.
			    byte[] id3TagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodecId, codecInfoAudio, this.mainEncryptor);
                CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode*90);
                sortTS(chunkTS, false);
			}

			// ID3 header frames are formatted to match the chunk's mode; a null result writes
			// nothing.
			if (this.enableDataEvents && !id3FramesHeader.isEmpty())
			{
				byte[] headerBytes = null;
				if (streamMode == STREAMMODE_TS)
					headerBytes = this.audioVideoPacketizer.dataPacketsToTS(id3FramesHeader, timecode*90);
				else if (streamMode == STREAMMODE_MP3)
					headerBytes = this.audioVideoPacketizer.dataPacketsToMP3(id3FramesHeader);
				else if (streamMode == STREAMMODE_AAC)
					headerBytes = this.audioVideoPacketizer.dataPacketsToAAC(id3FramesHeader);
				else if (streamMode == STREAMMODE_AC3)
					headerBytes = this.audioVideoPacketizer.dataPacketsToAC3(id3FramesHeader);

	        	if (headerBytes != null)
	        	{
	        		CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, headerBytes, 0, headerBytes.length, timecode, timecode*90);
				    sortTS(chunkTS, false);
	            }
			}
		}
		
        // Audio-only TS header declares no video (-1 and null), so the header lists audio only.
        if (this.audioOnlyRendition)
		{
	        if (audioStreamMode == STREAMMODE_TS)
	        {
				if (this.onChunkStartResetCounter)
					this.audioPacketizer.resetCounters();

                byte[] packetHeader = this.audioPacketizer.getTSHeader(-1, null, audioCodecId, codecInfoAudio, this.audioEncryptor);
                CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetHeader, 0, packetHeader.length, timecode, timecode*90);
			    sortAudioTS(chunkTS, false);
            }
	        else
	        {
			    // Any non-TS audio-only mode begins with an ID3 tag header instead of a TS header.
			    byte[] id3TagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode*90, audioCodecId, codecInfoAudio, this.audioEncryptor);
                CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode*90);
                sortAudioTS(chunkTS, false);
            }
	        
			if (this.enableDataEvents && !this.id3FramesHeaderAudio.isEmpty())
			{
				byte[] headerBytes = null;
		        if (audioStreamMode == STREAMMODE_TS)
					headerBytes = this.audioPacketizer.dataPacketsToTS(id3FramesHeaderAudio, timecode*90);
				else if (audioStreamMode == STREAMMODE_MP3)
					headerBytes = this.audioPacketizer.dataPacketsToMP3(id3FramesHeaderAudio);
				else if (audioStreamMode == STREAMMODE_AAC)
					headerBytes = this.audioPacketizer.dataPacketsToAAC(id3FramesHeaderAudio);
				else if (audioStreamMode == STREAMMODE_AC3)
					headerBytes = this.audioPacketizer.dataPacketsToAC3(id3FramesHeaderAudio);

	        	if (headerBytes != null)
	        	{
	        		CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, headerBytes, 0, headerBytes.length, timecode, timecode*90);
				    sortAudioTS(chunkTS, false);
	            }
			}
		}
		
		// Video-only gets a TS header only in TS mode; other modes start with no header.
		if (this.videoOnlyRendition)
		{
	        if (videoStreamMode == STREAMMODE_TS)
	        {
				if (this.onChunkStartResetCounter)
					this.videoPacketizer.resetCounters();

                byte[] packetHeader = this.videoPacketizer.getTSHeader(headerVideoCodecId, codecInfoVideo, -1, null, this.videoEncryptor);
                CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetHeader, 0, packetHeader.length, timecode, timecode*90);
			    sortVideoTS(chunkTS, false);
            }

			if (this.enableDataEvents && !this.id3FramesHeaderVideo.isEmpty())
			{
				byte[] headerBytes = null;
		        if (videoStreamMode == STREAMMODE_TS)
					headerBytes = this.videoPacketizer.dataPacketsToTS(id3FramesHeaderVideo, timecode*90);
				else if (videoStreamMode == STREAMMODE_MP3)
					headerBytes = this.videoPacketizer.dataPacketsToMP3(id3FramesHeaderVideo);
				else if (videoStreamMode == STREAMMODE_AAC)
					headerBytes = this.videoPacketizer.dataPacketsToAAC(id3FramesHeaderVideo);
				else if (videoStreamMode == STREAMMODE_AC3)
					headerBytes = this.videoPacketizer.dataPacketsToAC3(id3FramesHeaderVideo);
		
	        	if (headerBytes != null)
	        	{
	        		CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, headerBytes, 0, headerBytes.length, timecode, timecode*90);
				    sortVideoTS(chunkTS, false);
	            }
			}
		}

		// Subtitle chunks follow the same index as the media chunks.
		if (this.isCaptionTargetWebVTT())
			startSubtitleChunk(currentChunkIndex, timecode);
	}
	
	/**
	 * Records ECM packets as a repeater entry, then inserts them into the current combined chunk
	 * at block positions 2, 3, 4 and so on, one per packet, instead of appending them. endChunk
	 * calls it after the last holder is flushed and before the chunk is sealed.
	 */
	public void sendECMBytesTS(List<CupertinoTSHolder> tsList)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (this.currentChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, this.currentChunk.getChunkIndex(), tsList);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 3 * 55)+this.getContextStr()+JSON.copyValueOf("", 62 - 40), e);
		}
		
		// Insertion happens even if recording the repeater entry failed; nothing is inserted when
		// no chunk is open.
		if (this.currentChunk != null)
		{
			int index = 1;
			for (CupertinoTSHolder block : tsList)
				this.currentChunk.insertBlock(++index, block.getBlock(), block.getOffset(), block.getLen());
		}
	}
	
	/**
	 * Audio-only variant: same insertion at positions from 2, with the repeater entry tagged type
	 * 22.
	 */
	public void sendECMBytesAudioTS(List<CupertinoTSHolder> tsList)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (this.currentAudioChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, this.currentAudioChunk.getChunkIndex(), tsList);
				holder.setRepeaterType(22);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 23 + 65)+this.getContextStr()+Base64.endsWith(33 * 25, ""), e);
		}

		if (this.currentAudioChunk != null)
		{
			int index = 1;
			for (CupertinoTSHolder block : tsList)
				this.currentAudioChunk.insertBlock(++index, block.getBlock(), block.getOffset(), block.getLen());
		}
	}

	/**
	 * Video-only variant: same insertion at positions from 2, with the repeater entry tagged type
	 * 23.
	 */
	public void sendECMBytesVideoTS(List<CupertinoTSHolder> tsList)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (this.currentVideoChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, this.currentVideoChunk.getChunkIndex(), tsList);
				holder.setRepeaterType(23);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 55 * 41)+this.getContextStr()+JSON.copyValueOf("", 108 - 55), e);
		}
		
		if (this.currentVideoChunk != null)
		{
			int index = 1;
			for (CupertinoTSHolder block : tsList)
				this.currentVideoChunk.insertBlock(++index, block.getBlock(), block.getOffset(), block.getLen());
		}
	}
	
	/**
	 * Wraps fragments as type 18 holders with zero timecodes; the ECM senders read only block,
	 * offset and length from them.
	 */
	private final List<CupertinoTSHolder> fragmentsToTSHolders(List<PacketFragment> fragments)
	{
		List<CupertinoTSHolder> tsHolders = new ArrayList<CupertinoTSHolder>();
		for (PacketFragment pf : fragments)
			tsHolders.add(new CupertinoTSHolder(18, (byte)-1, pf.getBuffer(), pf.getOffset(), pf.getLen(), 0, 0));
		return tsHolders;
	}

	/**
	 * Closes the period in a fixed order: footers are queued, each rendition's queues and
	 * held-back holder are flushed with bLastPacket, ECM packets are inserted, chunks are sealed
	 * and published, subtitles are closed, and encryptors are closed last. Closing encryptors
	 * earlier would leave the final holder unencrypted.
	 */
	@Override
	public void endChunk(long timecode)
	{
        if (this.enableDataEvents)
        {
	        // Footer frames go in before the flush so they are the last data in the chunk.
	        if (this.audioVideoRendition && !this.id3FramesFooter.isEmpty())
	        {
	        	byte[] packetFooter = null;
	            if (streamMode == STREAMMODE_TS)
	                packetFooter = this.audioVideoPacketizer.dataPacketsToTS(id3FramesFooter, timecode*90);
	            else if (streamMode == STREAMMODE_MP3)
					packetFooter = this.audioVideoPacketizer.dataPacketsToMP3(id3FramesFooter);
	            else if (streamMode == STREAMMODE_AAC)
					packetFooter = this.audioVideoPacketizer.dataPacketsToAAC(id3FramesFooter);
	            else if (streamMode == STREAMMODE_AC3)
					packetFooter = this.audioVideoPacketizer.dataPacketsToAC3(id3FramesFooter);
	
                if (packetFooter != null)
                {
                	CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetFooter, 0, packetFooter.length, timecode, timecode*90);
    			    sortTS(chunkTS, false);
                }
			}

	        if (this.audioOnlyRendition && !this.id3FramesFooterAudio.isEmpty())
	        {
	        	byte[] packetFooter = null;
	            if (audioStreamMode == STREAMMODE_TS)
	                packetFooter = this.audioPacketizer.dataPacketsToTS(id3FramesFooterAudio, timecode*90);
	            else if (audioStreamMode == STREAMMODE_MP3)
					packetFooter = this.audioPacketizer.dataPacketsToMP3(id3FramesFooterAudio);
	            else if (audioStreamMode == STREAMMODE_AAC)
					packetFooter = this.audioPacketizer.dataPacketsToAAC(id3FramesFooterAudio);
	            else if (audioStreamMode == STREAMMODE_AC3)
					packetFooter = this.audioPacketizer.dataPacketsToAC3(id3FramesFooterAudio);
	
                if (packetFooter != null)
                {
                	CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetFooter, 0, packetFooter.length, timecode, timecode*90);
    			    sortAudioTS(chunkTS, false);
                }
			}
	        
	        if (this.videoOnlyRendition && !this.id3FramesFooterVideo.isEmpty())
	        {
	        	byte[] packetFooter = null;
	            if (videoStreamMode == STREAMMODE_TS)
	                packetFooter = this.videoPacketizer.dataPacketsToTS(id3FramesFooterVideo, timecode*90);
	            else if (videoStreamMode == STREAMMODE_MP3)
					packetFooter = this.videoPacketizer.dataPacketsToMP3(id3FramesFooterVideo);
	            else if (videoStreamMode == STREAMMODE_AAC)
					packetFooter = this.videoPacketizer.dataPacketsToAAC(id3FramesFooterVideo);
	            else if (videoStreamMode == STREAMMODE_AC3)
					packetFooter = this.videoPacketizer.dataPacketsToAC3(id3FramesFooterVideo);
	
                if (packetFooter != null)
                {
                	CupertinoTSHolder chunkTS = new CupertinoTSHolder(18, (byte)-1, packetFooter, 0, packetFooter.length, timecode, timecode*90);
    			    sortVideoTS(chunkTS, false);
                }
			}
		}

        // bLastPacket drains the interleave queues and releases the held-back holder of each
        // rendition.
        if (this.audioVideoRendition)
        	sortTS(null, true);
        if (this.audioOnlyRendition)
			sortAudioTS(null, true);
        if (this.videoOnlyRendition)
			sortVideoTS(null, true);
        
        // ECM packets are produced only for TS renditions that have an encryptor this chunk.
        if (this.audioVideoRendition && streamMode == STREAMMODE_TS && this.mainEncryptor != null)
		{
			List<PacketFragment> ecmFrags = this.audioVideoPacketizer.getECMPESBytes(this.mainEncryptor);
			if (ecmFrags != null)
			    sendECMBytesTS(fragmentsToTSHolders(ecmFrags));
		}
        if (this.audioOnlyRendition && audioStreamMode == STREAMMODE_TS && this.audioEncryptor != null)
		{
			List<PacketFragment> ecmFrags = this.audioPacketizer.getECMPESBytes(this.audioEncryptor);
			if (ecmFrags != null)
			    sendECMBytesAudioTS(fragmentsToTSHolders(ecmFrags));
		}
        if (this.videoOnlyRendition && videoStreamMode == STREAMMODE_TS && this.videoEncryptor != null)
		{
			List<PacketFragment> ecmFrags = this.videoPacketizer.getECMPESBytes(this.videoEncryptor);
			if (ecmFrags != null)
			    sendECMBytesVideoTS(fragmentsToTSHolders(ecmFrags));
		}
        
        // Sealing uses the same timecode as the footers, so chunk durations run from start
        // timecode to this end timecode.
        if (this.audioVideoRendition)
        	endChunkTS(timecode);
        if (this.audioOnlyRendition)
        	endChunkAudioTS(timecode);
        if (this.videoOnlyRendition)
        	endChunkVideoTS(timecode);
        
        if (this.isCaptionTargetWebVTT())
        	endChunkSubtitles(timecode);

        // Closed after sealing, so the next startChunk creates fresh encryptors for the next key
        // period.
        this.closeEncryptors();
	}
	
	/**
	 * Single-source renditions need no interleaving, so each holder goes straight to the hold-back
	 * step.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean bLastPacket)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		// flush the held back packet
		if (bLastPacket)
			encryptAudioTS(null);
	}

	/**
	 * Same as sortAudioTS for the video-only rendition.
	 */
	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean bLastPacket)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		
		// flush the held back packet
		if (bLastPacket)
			encryptVideoTS(null);
	}

    /**
     * Interleaves audio and video holders of the combined rendition by timecode. Audio (8) and
     * video (9) are queued and released while both queues are non-empty, taking the lower head
     * timecode, with ties going to audio; other types go straight on. Example: audio 1000 and 1023
     * and video 1010 release 1000, then 1010, and 1023 waits for the next video holder.
     */
    public void sortTS(CupertinoTSHolder tsHolder, boolean bLastPacket)
    {
    	// cannot sort if there are codecs not present
    	if (videoCodecId == -1 || audioCodecId == -1)
    	{
    		if (tsHolder != null)
    			encryptTS(tsHolder);
    	}
    	else
    	{
	    	// get it queued
	    	if (tsHolder != null)
	    	{
	        	// Only types 8 and 9 carry comparable timecodes; headers, footers and data bypass
	        	// the queues, so they can go ahead of queued media.
	        	switch(tsHolder.getType())
	        	{
	        	case 8:
		    		audioTSQueue.add(tsHolder);
		    		break;
	        	case 9:
		    		videoTSQueue.add(tsHolder);
		    		break;
		    	default:
		    		// no timecode, send it now
		    		encryptTS(tsHolder);
	        	}
	    	}
	    	
	    	// While data is still arriving, a holder is released only when the other queue has a
	    	// head to compare with; at the end, any non-empty queue is drained.
	    	boolean bEvalPackets = false;
	    	
	    	// check queue for packets that are less than the timecode
	    	if (bLastPacket)
	    		bEvalPackets = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
	    	else
	    		bEvalPackets = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
	
			while(bEvalPackets)
			{
				// An empty queue reads as Long.MAX_VALUE, so the other side wins once only one
				// side remains.
				long thisAudioTime = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					thisAudioTime = audioTSQueue.get(0).getTimecode();
				
				long videoTime = Long.MAX_VALUE;
				if (videoTSQueue.size() > 0)
					videoTime = videoTSQueue.get(0).getTimecode();
				
				CupertinoTSHolder sendTsHolder = null;
				
				// Strictly lower video goes first; equal timecodes release audio.
				if (videoTime < thisAudioTime)
				{
					// video is lower
					sendTsHolder = videoTSQueue.remove(0);
				}
				else
				{
					// audio is lower
					sendTsHolder = audioTSQueue.remove(0);
				}
				
				encryptTS(sendTsHolder);
	
				if (bLastPacket)
					bEvalPackets = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					bEvalPackets = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
    	}
    	
    	// flush the held back packet
    	if (bLastPacket)
    		encryptTS(null);
    }

    /**
     * Hold-back step for the combined rendition: the previously held holder is encrypted if needed
     * and added to the chunk, then the new one is held. A null argument tells encryptChunk that
     * the held block is the final one of the chunk and leaves nothing held.
     */
    public void encryptTS(CupertinoTSHolder tsHolder)
    {
    	if (this.pendingTS != null)
    	{
    	    synchronized(encLock)
    	    {
    	    	// Only chunk encryptors act here; with a sample encryptor the packetizer has
    	    	// already produced encrypted bytes.
    	    	if (this.mainEncryptor != null && this.mainEncryptor.isChunkEncryptor())
    	    	{
    		    	byte[] enc = this.mainEncryptor.encryptChunk(this.pendingTS.getBlock(), this.pendingTS.getOffset(), this.pendingTS.getLen(), tsHolder == null);
    		    	// A null result becomes an empty block, so the holder is still added and
    		    	// recorded.
    		    	if (enc == null)
    		    		enc = new byte[0];
    		    	this.pendingTS.setBlock(enc);
    		    	this.pendingTS.setOffset(0);
    		    	this.pendingTS.setLen(enc.length);
    	    	}
    	    }

	    	// Addition happens outside encLock.
	    	addToChunkTS(this.pendingTS);
	    	this.pendingTS = null;
    	}
    	this.pendingTS = tsHolder;
    }

    /**
     * Hold-back step for the audio-only rendition, with the same final-block signal and
     * empty-block rule as encryptTS.
     */
    public void encryptAudioTS(CupertinoTSHolder tsHolder)
    {
    	if (this.pendingAudioTS != null)
    	{
    	    synchronized(encLock)
    	    {
    	    	if (this.audioEncryptor != null && this.audioEncryptor.isChunkEncryptor())
    	    	{
    		    	byte[] enc = this.audioEncryptor.encryptChunk(this.pendingAudioTS.getBlock(), this.pendingAudioTS.getOffset(), this.pendingAudioTS.getLen(), tsHolder == null);
    		    	if (enc == null)
    		    		enc = new byte[0];
    		    	this.pendingAudioTS.setBlock(enc);
    		    	this.pendingAudioTS.setOffset(0);
    		    	this.pendingAudioTS.setLen(enc.length);
    	    	}
    	    }

	    	addToChunkAudioTS(this.pendingAudioTS);
	    	this.pendingAudioTS = null;
    	}
    	this.pendingAudioTS = tsHolder;
    }

    /**
     * Hold-back step for the video-only rendition, with the same final-block signal and
     * empty-block rule as encryptTS.
     */
    public void encryptVideoTS(CupertinoTSHolder tsHolder)
    {
    	if (this.pendingVideoTS != null)
    	{
    	    synchronized(encLock)
    	    {
    	    	if (this.videoEncryptor != null && this.videoEncryptor.isChunkEncryptor())
    	    	{
    		    	byte[] enc = this.videoEncryptor.encryptChunk(this.pendingVideoTS.getBlock(), this.pendingVideoTS.getOffset(), this.pendingVideoTS.getLen(), tsHolder == null);
    		    	if (enc == null)
    		    		enc = new byte[0];
    		    	this.pendingVideoTS.setBlock(enc);
    		    	this.pendingVideoTS.setOffset(0);
    		    	this.pendingVideoTS.setLen(enc.length);
    	    	}
    	    }

	    	addToChunkVideoTS(this.pendingVideoTS);
	    	this.pendingVideoTS = null;
    	}
    	this.pendingVideoTS = tsHolder;
    }
    
	/**
	 * Converts one handler holder into bytes for each enabled rendition using that rendition's
	 * packetizer. Type 8 is audio, 9 video, and 18 or 15 data. Conversions run first and sorting
	 * runs after, combined rendition first, so each rendition receives at most one holder per
	 * call.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder holder)
	{
        CupertinoTSHolder chunkTS = null;
        CupertinoTSHolder chunkAudioTS = null;
        CupertinoTSHolder chunkVideoTS = null;

		if (holder.getType() == 8)
		{
			if (this.audioVideoRendition)
			{
				byte[] tsPacket = null;
				// Any mode other than MP3, AAC or AC3, including TS, gets TS packets.
				if (streamMode == STREAMMODE_MP3)
			        tsPacket = this.audioVideoPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (streamMode == STREAMMODE_AAC)
			        tsPacket = this.audioVideoPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (streamMode == STREAMMODE_AC3)
			        tsPacket = this.audioVideoPacketizer.audioPacketsToAC3(holder.getHolders());
				else
		            tsPacket = this.audioVideoPacketizer.audioPacketsToTS(holder.getHolders());
				if (tsPacket != null)
				{
		        	// dataLen keeps the source payload size, which chunk dataSize adds up
		        	// separately from the packetized length.
		        	chunkTS = new CupertinoTSHolder(8, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
		        	chunkTS.setDataLen(holder.getDataLen());
			    }
			}

			if (this.audioOnlyRendition)
			{
				byte[] tsPacket = null;
				if (audioStreamMode == STREAMMODE_MP3)
			        tsPacket = this.audioPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
			        tsPacket = this.audioPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
			        tsPacket = this.audioPacketizer.audioPacketsToAC3(holder.getHolders());
				else
		            tsPacket = this.audioPacketizer.audioPacketsToTS(holder.getHolders());
				if (tsPacket != null)
				{
		        	chunkAudioTS = new CupertinoTSHolder(8, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
		        	chunkAudioTS.setDataLen(holder.getDataLen());
			    }
			}
			
			// Audio packets also reach the timed-text provider, whichever renditions are enabled.
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
			
		}
		else if (holder.getType() == 9)
		{
			if (this.audioVideoRendition)
			{
		        // Codec configuration updates the packetizer and produces no output.
		        if (holder.isCodecConfig())
		        {
		        	this.audioVideoPacketizer.videoCodecConfigIngest(holder.getPacket());
		        }
		        else
		        {
			        byte[] tsPacket = this.audioVideoPacketizer.videoPacketToTS(holder);
			        if (tsPacket != null)
			        {
			        	chunkTS = new CupertinoTSHolder(9, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
			        	chunkTS.setDataLen(holder.getDataLen());
			        	// Key-frame flag is carried so the chunk can count key frames.
			        	chunkTS.setKey(holder.isKey());
				    }
		        }
			}

			if (this.videoOnlyRendition)
			{
		        if (holder.isCodecConfig())
		        {
		        	this.videoPacketizer.videoCodecConfigIngest(holder.getPacket());
		        }
		        else
		        {
			        byte[] tsPacket = this.videoPacketizer.videoPacketToTS(holder);
			        if (tsPacket != null)
			        {
			        	chunkVideoTS = new CupertinoTSHolder(9, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
			        	chunkVideoTS.setDataLen(holder.getDataLen());
			        	chunkVideoTS.setKey(holder.isKey());
				    }
		        }
			}

			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
		}
		else if (holder.getType() == 18 ||
			 	 holder.getType() == 15)
		{
            // Data packets produce output only when data events are on and a data handler fills at
            // least one ID3 frame; the frames are then formatted for each rendition's mode.
            if (this.enableDataEvents)
            {
    			ID3Frames id3Frames = null;

    			// Read once into a local, so a concurrent setDataHandler cannot swap the handler
    			// mid-packet.
    			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
    			if (dataHandler != null)
    			{
    				id3Frames = new ID3Frames();
    				dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
    				if (id3Frames.getSize() <= 0)
    					id3Frames = null;
    			}

    			if (id3Frames != null)
    			{
    				if (this.audioVideoRendition)
    				{
    					byte[] tsPacket = null;
		                if (streamMode == STREAMMODE_MP3)
		                	tsPacket = this.audioVideoPacketizer.dataPacketsToMP3(id3Frames);
		                else if (streamMode == STREAMMODE_AAC)
		                	tsPacket = this.audioVideoPacketizer.dataPacketsToAAC(id3Frames);
		                else if (streamMode == STREAMMODE_AC3)
		                	tsPacket = this.audioVideoPacketizer.dataPacketsToAC3(id3Frames);
		                else
		                    tsPacket = this.audioVideoPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());

	                    if (tsPacket != null)
	                    {
	                    	chunkTS = new CupertinoTSHolder(18, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
	                    	chunkTS.setDataLen(holder.getDataLen());
	                    }
		            }

		            if (this.audioOnlyRendition)
    				{
		            	byte[] tsPacket = null;
		                if (audioStreamMode == STREAMMODE_MP3)
		                	tsPacket = this.audioPacketizer.dataPacketsToMP3(id3Frames);
		                else if (audioStreamMode == STREAMMODE_AAC)
		                	tsPacket = this.audioPacketizer.dataPacketsToAAC(id3Frames);
		                else if (audioStreamMode == STREAMMODE_AC3)
		                	tsPacket = this.audioPacketizer.dataPacketsToAC3(id3Frames);
		                else
		                    tsPacket = this.audioPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());

	                    if (tsPacket != null)
	                    {
	                    	chunkAudioTS = new CupertinoTSHolder(18, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
	                    	chunkAudioTS.setDataLen(holder.getDataLen());
	                    }
		            }

		            // Video-only formats data as TS whatever its mode.
		            if (this.videoOnlyRendition)
    				{
	                	byte[] tsPacket = this.videoPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());

	                    if (tsPacket != null)
	                    {
	                    	chunkVideoTS = new CupertinoTSHolder(18, holder.getCodec(), tsPacket, 0, tsPacket.length, holder.getTimecode(), holder.getTimecode90());
	                    	chunkVideoTS.setDataLen(holder.getDataLen());
	                    }
		            }
    			}
            }
            
  			// Data packets reach the timed-text provider even when data events are off.
  			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}

        // Sorting after all conversions keeps the combined rendition ahead of the single-source
        // ones for the same packet.
        if (chunkTS != null)
        	sortTS(chunkTS, false);
        if (chunkAudioTS != null)
        	sortAudioTS(chunkAudioTS, false);
        if (chunkVideoTS != null)
        	sortVideoTS(chunkVideoTS, false);
	}

	/**
	 * Stamps new audio codec info on every open chunk and logs a type 6 repeater entry; chunk end
	 * compares the stamped info with the previous chunk's to flag a change.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterList.add(holder);
    	}
	}
	
	/**
	 * Video counterpart of setCodecInfoAudio, logging a type 5 repeater entry.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterList.add(holder);
    	}
	}
	
	/**
	 * Opens the audio-only chunk and logs a type 11 repeater entry holding everything needed to
	 * open the same chunk elsewhere. With persist true and repeater bytes present, it first turns
	 * the repeater bytes back into the key and installs it in encInfo, using repeaterKey or, when
	 * that is unset, repeaterKeyEx with the given origin context.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean persist, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] repeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		touch(System.currentTimeMillis());
		
		if (persist)
		{
		    synchronized(encLock)
		    {
		    	if (repeaterBytes != null && this.encInfo != null)
		    	{
		    		byte[] keyBytes = null;
		    		
		    		if (this.repeaterKey != null)
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(repeaterBytes, this.repeaterKey);
		    		else
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes, this.repeaterKeyEx, originContext);
		    		
			    	// A failed conversion leaves encInfo unchanged.
			    	if (keyBytes != null)
			    	{
			    		this.encInfo.setEncKeyBytes(keyBytes);
			    		this.encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
			    		this.encInfo.setEncRepeaterBytes(repeaterBytes);
			    	}
		    	}
		    }
		}

		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(cacheable);
        currentAudioChunk.setEncMethod(encMethod);
        currentAudioChunk.setEncIVBytes(encIV);
        currentAudioChunk.setEncKeyFormat(encKeyFormat);
        currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
        currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
        currentAudioChunk.setEncUrl(encUrl);
        currentAudioChunk.setEncRepeaterBytes(repeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		// Custom ids are fixed at chunk start from the start timecode, then used by purge to fill
		// the id-by-time map.
		if (hasCustomChunkId())
			currentAudioChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));

		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, repeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
		holder.setRepeaterType(11);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterList.add(holder);
    	}
	}
	
	/**
	 * Video-only counterpart of startChunkAudioTS; its repeater entry is type 14.
	 */
	public void startChunkVideoTS(int chunkIndex, boolean persist, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] repeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		touch(System.currentTimeMillis());
		
		if (persist)
		{
		    synchronized(encLock)
		    {
		    	if (repeaterBytes != null && this.encInfo != null)
		    	{
		    		byte[] keyBytes = null;
		    		
		    		if (this.repeaterKey != null)
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(repeaterBytes, this.repeaterKey);
		    		else
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes, this.repeaterKeyEx, originContext);
		    		
			    	if (keyBytes != null)
			    	{
			    		this.encInfo.setEncKeyBytes(keyBytes);
			    		this.encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
			    		this.encInfo.setEncRepeaterBytes(repeaterBytes);
			    	}
		    	}
		    }
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(cacheable);
        currentVideoChunk.setEncMethod(encMethod);
        currentVideoChunk.setEncIVBytes(encIV);
        currentVideoChunk.setEncKeyFormat(encKeyFormat);
        currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
        currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
        currentVideoChunk.setEncUrl(encUrl);
        currentVideoChunk.setEncRepeaterBytes(repeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		if (hasCustomChunkId())
			currentVideoChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, repeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
		holder.setRepeaterType(14);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterList.add(holder);
    	}
	}
	
	/**
	 * Combined counterpart of startChunkAudioTS; its repeater entry keeps the type the holder
	 * constructor gives it.
	 */
	public void startChunkTS(int chunkIndex, boolean persist, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] repeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		touch(System.currentTimeMillis());
		
		if (persist)
		{
		    synchronized(encLock)
		    {
		    	if (repeaterBytes != null && this.encInfo != null)
		    	{
		    		byte[] keyBytes = null;
		    		
		    		if (this.repeaterKey != null)
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(repeaterBytes, this.repeaterKey);
		    		else
		    			keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes, this.repeaterKeyEx, originContext);
		    		
			    	if (keyBytes != null)
			    	{
			    		this.encInfo.setEncKeyBytes(keyBytes);
			    		this.encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
			    		this.encInfo.setEncRepeaterBytes(repeaterBytes);
			    	}
		    	}
		    }
		}

		currentChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
        currentChunk.setEncMethod(encMethod);
        currentChunk.setEncIVBytes(encIV);
        currentChunk.setEncKeyFormat(encKeyFormat);
        currentChunk.setEncKeyFormatVersion(encKeyFormatVersion);
        currentChunk.setEncPlayReadyHeader(encPlayReadyHeader);
        currentChunk.setEncUrl(encUrl);
        currentChunk.setEncRepeaterBytes(repeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		if (hasCustomChunkId())
			currentChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));

		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, repeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
    	repeaterSequence++;
    	synchronized(lock)
    	{
    		repeaterList.add(holder);
    	}
	}

    /**
     * The first subtitle chunk starts at the given timecode; later ones start where the previous
     * subtitle chunk ended, which endChunkSubtitles may set before the media chunk end. Example:
     * media end 30000 but subtitle end 27001 makes the next subtitle chunk start at 27001.
     */
    private final void startSubtitleChunk(int chunkIndex, long timecode)
    {
		touch(System.currentTimeMillis());

		if (subtitleEndTimecode == -1)
			subtitleStartTimecode = timecode;
		else
			subtitleStartTimecode = subtitleEndTimecode;
			
		currentSubtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		currentSubtitleChunk.setStartTimecode(subtitleStartTimecode);
    }
	
	/**
	 * Seals the audio-only chunk in three separately guarded stages, so a failure in one does not
	 * block the next: the repeater end entry, duration and codec-change bookkeeping, then storage,
	 * bitrate update, purge and playlist rebuild under lock. The open chunk is cleared last.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				holder.setRepeaterType(12);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", -10 - 19)+this.getContextStr()+Base64.endsWith(22 + 37, ""), e);
		}
		
		// Duration is end timecode minus chunk start: start 20000 and end 30000 give 10000 ms.
		long chunkDuration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
		        chunkDuration = timecode - currentAudioChunk.getStartTimecode();
		        boolean codecInfoChanged = false;
		        // A change is flagged only when both the previous and current info exist and
		        // differ, so the first chunk and chunks without info never count as changed.
		        if (lastAudioChunkCodecInfo != null)
		        {
		        	if (currentAudioChunk.getCodecInfoAudio() != null)
		        	{
			        	if (!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
			        		codecInfoChanged = true;
		        	}
		        }
		        
		        // Remembered even when null, so a chunk after one without info is not flagged.
		        lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
		        
		        currentAudioChunk.setNewCodecInfo(codecInfoChanged);
		        currentAudioChunk.setDuration(chunkDuration);
		        
		        if (this.maxChunkLogCount >= 0 && (this.maxChunkLogCount == 0 || this.audioChunkCount <= this.maxChunkLogCount))
		        {
		            String desc = this.streamModeToString(this.audioStreamMode);
		            if (audioStreamMode == STREAMMODE_TS)
		                desc+=""+(this.audioCodecId == -1?JSON.copyValueOf("", 29 * 11):FLVUtils.audioCodecToString(this.audioCodecId))+"";
		            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(47 * 55, "")+this.getContextStr()+
		                Base64.endsWith(14 + 33, "")+Base64.endsWith(506 / 120, "")+currentAudioChunk.getChunkIndex()+
		                (hasCustomChunkId()?"" + currentAudioChunk.getChunkIndexForPlaylist() + "":"")+
		                Base64.endsWith(7 + 108, "")+desc+Base64.endsWith(21 * 13, "")+
		                currentAudioChunk.getAudioCount()+JSON.copyValueOf("", 25 * 11)+chunkDuration);
		        }
		        // Counter rises after the log test, so with a limit of 10 the counts 0 to 10
		        // produce eleven log lines.
		        this.audioChunkCount++;

				if (logChunkDetails)
				{
					long blockDataSize = 0;
					
					long dataSize = this.currentAudioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.currentAudioChunk.getBlockList())
					{
						blockDataSize += block.getLen();
					}
					
					// Percentage by which packetized block bytes exceed payload bytes, to two
					// decimals: 1100 block bytes over 1000 payload bytes gives (100 * 10000 /
					// 1000) / 100.0 = 10.0.
					double variance = ((blockDataSize - dataSize) * 10000 / dataSize)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", -54 - 9)+this.getContextStr()+JSON.copyValueOf("", 115 - 19)+this.currentAudioChunk.getChunkIndex()+(hasCustomChunkId()?"" + currentAudioChunk.getChunkIndexForPlaylist() + "":"")+JSON.copyValueOf("", 825 / 224)+blockDataSize+""+dataSize+Base64.endsWith(17 * 25, "")+variance+"");
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 166 / 53)+this.getContextStr()+Base64.endsWith(124 - 101, ""), e);
		}
			
		try
		{
			// With no open chunk, the purge and rebuild still run, using the shared index.
			int endChunkIndex = this.currentChunkIndex;
			synchronized(lock)
			{
				if (currentAudioChunk != null)
				{
					// Zero-duration chunks add size to the window but cannot raise the peak.
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
							
					audioChunkMap.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					endChunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				// Purge runs before the rebuild so the playlist never lists a dropped chunk.
				this.purgeAudioChunks(endChunkIndex);
				this.buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 19 - -21)+this.getContextStr()+JSON.copyValueOf("", 96 - 70), e);
		}
		
        this.currentAudioChunk = null;
	}
	
	/**
	 * Video-only counterpart of endChunkAudioTS, logging a type 15 end entry and comparing video
	 * codec info.
	 */
	public void endChunkVideoTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), timecode);
				holder.setRepeaterType(15);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 127 + 55)+this.getContextStr()+JSON.copyValueOf("", 38 - 30), e);
		}
		
		long chunkDuration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
		        chunkDuration = timecode - currentVideoChunk.getStartTimecode();
		        boolean codecInfoChanged = false;
		        if (lastVideoChunkCodecInfo != null)
		        {
		        	if (currentVideoChunk.getCodecInfoVideo() != null)
		        	{
			        	if (!lastVideoChunkCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
			        		codecInfoChanged = true;
		        	}
		        }
		        
		        lastVideoChunkCodecInfo = currentVideoChunk.getCodecInfoVideo();
		        
		        currentVideoChunk.setNewCodecInfo(codecInfoChanged);
		        currentVideoChunk.setDuration(chunkDuration);

		        if (this.maxChunkLogCount >= 0 && (this.maxChunkLogCount == 0 || this.videoChunkCount <= this.maxChunkLogCount))
		        {
		            String desc = this.streamModeToString(this.videoStreamMode);
		            if (streamMode == STREAMMODE_TS)
		                desc += "" + (this.videoCodecId == -1?Base64.endsWith(207 / 31, ""):FLVUtils.videoCodecToString(this.videoCodecId)) + "";
		            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 1033 / 207)+this.getContextStr()+
		                JSON.copyValueOf("", 193 / 64)+Base64.endsWith(1177 / 207, "")+currentVideoChunk.getChunkIndex()+
		                (hasCustomChunkId()?"" + currentVideoChunk.getChunkIndexForPlaylist() + "":"")+
		                Base64.endsWith(-32 - 29, "")+desc+Base64.endsWith(42 - -42, "")+
		                currentVideoChunk.getVideoCount()+""+
		                currentVideoChunk.getVideoKeyCount()+Base64.endsWith(34 + 59, "")+chunkDuration);
		        }
		        this.videoChunkCount++;

				if (logChunkDetails)
				{
					long blockDataSize = 0;
					
					long dataSize = this.currentVideoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.currentVideoChunk.getBlockList())
					{
						blockDataSize += block.getLen();
					}
					
					double variance = ((blockDataSize - dataSize) * 10000 / dataSize)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 41 * 3)+this.getContextStr()+JSON.copyValueOf("", 21 * 61)+this.currentVideoChunk.getChunkIndex()+(hasCustomChunkId()?"" + currentVideoChunk.getChunkIndexForPlaylist() + "":"")+JSON.copyValueOf("", 15 * 7)+blockDataSize+""+dataSize+Base64.endsWith(19 * 43, "")+variance+"");
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(932 / 156, "")+this.getContextStr()+Base64.endsWith(6 - -30, ""), e);
		}
			
		try
		{
			int endChunkIndex = this.currentChunkIndex;
			synchronized(lock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkDuration);
					
					videoChunkMap.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					endChunkIndex = currentVideoChunk.getChunkIndex();
				}
				
				this.purgeVideoChunks(endChunkIndex);
				this.buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 1598 / 244)+this.getContextStr()+Base64.endsWith(27 * 59, ""), e);
		}

        this.currentVideoChunk = null;
	}
	
	/**
	 * Combined counterpart of endChunkAudioTS: compares both audio and video codec info, seals
	 * into chunkMap, purges repeater entries and captions through purgeChunks, and raises
	 * endChunkCount.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterList.add(holder);
				}
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", -66 - -3)+this.getContextStr()+Base64.endsWith(200 / 44, ""), e);
		}
		
		long chunkDuration = 0;
		try
		{
			if (currentChunk != null)
			{
		        chunkDuration = timecode - currentChunk.getStartTimecode();
		        boolean codecInfoChanged = false;
		        // A change in either audio or video info flags the chunk; buildMainPlaylist writes
		        // an extra marker line before flagged chunks.
		        if (lastCodecInfoAudio != null)
		        {
		        	if (currentChunk.getCodecInfoAudio() != null)
		        	{
			        	if (!lastCodecInfoAudio.equals(currentChunk.getCodecInfoAudio()))
			        		codecInfoChanged = true;
		        	}
		        }
		        if (lastCodecInfoVideo != null)
		        {
		        	if (currentChunk.getCodecInfoVideo() != null)
		        	{
			        	if (!lastCodecInfoVideo.equals(currentChunk.getCodecInfoVideo()))
			        		codecInfoChanged = true;
		        	}
		        }
		        
		        lastCodecInfoAudio = currentChunk.getCodecInfoAudio();
		        lastCodecInfoVideo = currentChunk.getCodecInfoVideo();
		        
		        currentChunk.setNewCodecInfo(codecInfoChanged);
		        currentChunk.setDuration(chunkDuration);
		        if (this.maxChunkLogCount >= 0 && (this.maxChunkLogCount == 0 || this.mainChunkCount <= this.maxChunkLogCount))
		        {
		            String desc = this.streamModeToString(this.streamMode);
		            if (streamMode == STREAMMODE_TS)
		                desc+=""+(this.videoCodecId == -1?Base64.endsWith(26 + 74, ""):FLVUtils.videoCodecToString(this.videoCodecId))+""+(this.audioCodecId == -1?Base64.endsWith(61 * 3, ""):FLVUtils.audioCodecToString(this.audioCodecId))+"";
		            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 645 / 123)+this.getContextStr()+
		                JSON.copyValueOf("", 111 + 88)+Base64.endsWith(27 - -31, "")+currentChunk.getChunkIndex()+
		                (hasCustomChunkId()?"" + currentChunk.getChunkIndexForPlaylist() + "":"")+
		                Base64.endsWith(25 - 46, "")+desc+Base64.endsWith(64 + 71, "")+
		                currentChunk.getAudioCount()+""+
		                currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+
		                JSON.copyValueOf("", 1482 / 219)+chunkDuration);
		        }
		        this.mainChunkCount++;

				if (logChunkDetails)
				{
					long blockDataSize = 0;
					
					long dataSize = this.currentChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.currentChunk.getBlockList())
					{
						blockDataSize += block.getLen();
					}
					
					double variance = ((blockDataSize - dataSize) * 10000 / dataSize)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 388 / 70)+this.getContextStr()+JSON.copyValueOf("", 154 / 41)+this.currentChunk.getChunkIndex()+(hasCustomChunkId()?"" + currentChunk.getChunkIndexForPlaylist() + "":"")+Base64.endsWith(-45 - -21, "")+blockDataSize+""+dataSize+Base64.endsWith(285 / 80, "")+variance+"");
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(346 / 74, "")+this.getContextStr()+Base64.endsWith(405 / 62, ""), e);
		}
			
		try
		{
			int endChunkIndex = this.currentChunkIndex;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					// Bitrate window, map insertion and purge share one hold of the lock, so
					// readers never see the new chunk without the purge.
					bitrateCalculator.addChunk(currentChunk.getSize(), chunkDuration);
	
				    chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					endChunkIndex = currentChunk.getChunkIndex();
				}
				
				this.purgeChunks(endChunkIndex);
				this.buildMainPlaylist();
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 98 - 62)+this.getContextStr()+Base64.endsWith(3 - 1, ""), e);
		}
		
        this.endChunkCount++;
        this.currentChunk = null;
	}

	/**
	 * Collects, for each caption language, the captions between the subtitle start and the given
	 * end from a WebVTT-capable provider, then decides where this subtitle chunk ends. Without
	 * captions it ends at the media chunk end; with captions it ends at the later of one past the
	 * latest caption start and five seconds before the media end.
	 */
	public void endChunkSubtitles(long timecode)
	{
		touch(System.currentTimeMillis());
		long lastCaptionEnd = -1;
		long lastCaptionStart = -1;
		try
		{
			ILiveTimedTextProvider captionProvider = this.getCaptionProvider();
			if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT webVTTCaptionProvider = (ITimedTextProviderWebVTT)captionProvider;
				long startTimecode = this.subtitleStartTimecode;
				long endTimecode = timecode;
				// Raw casts are needed because the provider returns untyped collections.
				for(String languageKey : (List<String>)(List)webVTTCaptionProvider.getTimedTextRepresentation().getLanguageKeys())
				{
			        TimedTextWebVTTDataSet dataSet = webVTTCaptionProvider.getTimedTextWebVTT(languageKey, startTimecode, endTimecode);
			        currentSubtitleChunk.addRendition(languageKey, dataSet);
			        for (TimedTextEntry entry : (Collection<TimedTextWebVTT>)(Collection)dataSet.getTimedTextMap().values())
			        {
			        	// Latest end and latest start are tracked separately across all languages.
			        	if (entry.getEndTime() > lastCaptionEnd)
			        		lastCaptionEnd = entry.getEndTime();
			        	if (entry.getStartTime() > lastCaptionStart)
			        		lastCaptionStart = entry.getStartTime();
			        }
				}
			}

			if (lastCaptionEnd == -1)
				subtitleEndTimecode = timecode;
			else
			{
				// Example: latest caption start 27000 and media end 30000 give max(27001, 25000) =
				// 27001, so that caption sits in this chunk and the next chunk starts just after
				// it.
				subtitleEndTimecode = Math.max(lastCaptionStart+1, timecode - 5000);
			}
			
			// Duration runs from the subtitle start chosen in startSubtitleChunk to the end chosen
			// here.
			currentSubtitleChunk.setDuration(subtitleEndTimecode - subtitleStartTimecode);
			
			endChunkSubtitlesRepeater(currentSubtitleChunk);
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(-45 - 57, "")+this.getContextStr()+Base64.endsWith(102 - 66, ""), e);
		}
	}

	/**
	 * Logs the subtitle chunk as a type 20 repeater entry, stores it under its chunk index and
	 * trims the subtitle map to maxChunkCount; a null chunk skips the entry and storage but still
	 * trims.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk subtitleChunk)
	{
		if (subtitleChunk != null)
		{
			CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, subtitleChunk);
			holder.setRepeaterType(20);
			repeaterSequence++;

			synchronized(lock)
			{
				repeaterList.add(holder);
			}
		}
		
		try
		{
			int endChunkIndex = this.currentChunkIndex;
			synchronized(lock)
			{
				if (subtitleChunk != null)
				{
				    subtitleChunkMap.put(subtitleChunk.getChunkIndex(), subtitleChunk);
					endChunkIndex = subtitleChunk.getChunkIndex();
				}
				
				this.purgeSubtitleChunks(endChunkIndex);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(31 - -12, "")+this.getContextStr()+Base64.endsWith(40 + 46, ""), e);
		}
		
        this.currentAudioChunk = null;
	}
	
	/**
	 * Final step for an audio-only holder: logs it as a type 13 repeater entry, updates the counts
	 * and appends its bytes. Nothing is recorded while no audio chunk is open.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
		{
			CupertinoRepeaterHolder repHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), holder);
			repHolder.setRepeaterType(13);
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
	    		repeaterList.add(repHolder);
	    	}
	    	byte[] data = holder.getBlock();
			// Type 8 raises the audio count and type 9 the video and key counts; other types add
			// bytes only.
			switch(holder.getType())
			{
			case 8:
				currentAudioChunk.incAudioCount();
				break;
			case 9:
				currentAudioChunk.incVideoCount();
				if (holder.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			}
			
	        currentAudioChunk.addBlock(data, holder.getOffset(), holder.getLen());
	        // Payload size, not packetized length, feeds dataSize.
	        currentAudioChunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Video-only counterpart of addToChunkAudioTS, logging each holder as a type 16 repeater
	 * entry.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentVideoChunk != null)
		{
			CupertinoRepeaterHolder repHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), holder);
			repHolder.setRepeaterType(16);
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
	    		repeaterList.add(repHolder);
	    	}
	    	byte[] data = holder.getBlock();
			switch(holder.getType())
			{
			case 8:
				currentVideoChunk.incAudioCount();
				break;
			case 9:
				currentVideoChunk.incVideoCount();
				if (holder.isKey())
					currentVideoChunk.incVideoKeyCount();
				break;
			}

	        currentVideoChunk.addBlock(data, holder.getOffset(), holder.getLen());
	        currentVideoChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Appends a combined holder to the open chunk, counting audio, video and key frames and
	 * tracking their timecodes. Timecodes from the combined stream also go to the open audio-only
	 * and video-only chunks, whose own holders do not update their timecodes.
	 */
	public void addToChunkTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			CupertinoRepeaterHolder repHolder = new CupertinoRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
	    		repeaterList.add(repHolder);
	    	}
	    	byte[] data = holder.getBlock();
			switch(holder.getType())
			{
			case 8:
				currentChunk.incAudioCount();
				currentChunk.newAudioTimecode(holder.getTimecode());
				break;
			case 9:
				currentChunk.incVideoCount();
				if (holder.isKey())
					currentChunk.incVideoKeyCount();
				currentChunk.newVideoTimecode(holder.getTimecode());
				break;
			}

	        currentChunk.addBlock(data, holder.getOffset(), holder.getLen());
	        currentChunk.incDataSize(holder.getDataLen());
		}
		// Timecode tracking for the single-source chunks happens even when no combined chunk is
		// open.
		if (currentAudioChunk != null)
		{
			switch(holder.getType())
			{
			case 8:
				currentAudioChunk.newAudioTimecode(holder.getTimecode());
				break;
			case 9:
				currentAudioChunk.newVideoTimecode(holder.getTimecode());
				break;
			}
		}
		if (currentVideoChunk != null)
		{
			switch(holder.getType())
			{
			case 8:
				currentVideoChunk.newAudioTimecode(holder.getTimecode());
				break;
			case 9:
				currentVideoChunk.newVideoTimecode(holder.getTimecode());
				break;
			}
		}
	}

	/**
	 * Sequence of the newest repeater entry, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
    	synchronized(lock)
    	{
    		int repeaterListSize = repeaterList.size();
    		if (repeaterListSize > 0)
    			seq = repeaterList.get(repeaterListSize - 1).getSequence();
    	}
    	return seq;
	}

	/**
	 * Copies entries from sequence seq onward into the caller's list under lock; a negative seq
	 * copies all. Because sequences are consecutive, the offset is seq minus the first kept
	 * sequence: with entries 40 to 49 and seq 45, copying starts at index 5. A seq older than the
	 * first kept entry, or past the newest, copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> tempRepeaterList, long seq)
	{
    	synchronized(lock)
    	{
			if (seq < 0)
				tempRepeaterList.addAll(repeaterList);
			else
			{
	    		int repeaterListSize = repeaterList.size();
	    		if (repeaterListSize > 0)
	    		{
	    			long startSeq = repeaterList.get(0).getSequence();
	    			int startIdx = (int)(seq - startSeq);
	    			if (startIdx >= 0)
	    			{
		    			for(int i = startIdx; i < repeaterListSize; i++)
		    				tempRepeaterList.add(repeaterList.get(i));
	    			}
	    		}
			}
    	}
	}
	
    /**
     * Drops the oldest audio chunks beyond maxChunkCount and, with custom ids, rebuilds the
     * id-to-index map from the remaining chunks; chunks with a negative id are left out of the
     * map.
     */
    private final void purgeAudioChunks(int endChunkIndex)
    {
        while (this.audioChunkMap.size() > this.maxChunkCount)
        	audioChunkMap.remove(audioChunkMap.firstKey());
        
        if (hasCustomChunkId())
        {
        	audioChunkIndexByTimeMap.clear();
        	for (LiveStreamPacketizerCupertinoChunk chunk : this.audioChunkMap.values())
        	{
        		long chunkTime = chunk.getChunkIndexByTime();
        		if (chunkTime >= 0)
        			audioChunkIndexByTimeMap.put(new Long(chunkTime), new Integer(chunk.getChunkIndex()));
        	}
        }
    }

    /**
     * Video counterpart of purgeAudioChunks.
     */
    private final void purgeVideoChunks(int endChunkIndex)
    {
        while (this.videoChunkMap.size() > this.maxChunkCount)
        	videoChunkMap.remove(videoChunkMap.firstKey());
        
        if (hasCustomChunkId())
        {
        	videoChunkIndexByTimeMap.clear();
        	for (LiveStreamPacketizerCupertinoChunk chunk : this.videoChunkMap.values())
        	{
        		long chunkTime = chunk.getChunkIndexByTime();
        		if (chunkTime >= 0)
        			videoChunkIndexByTimeMap.put(new Long(chunkTime), new Integer(chunk.getChunkIndex()));
        	}
        }
    }
    
    /**
     * Subtitle maps keep the same count as media maps.
     */
    private final void purgeSubtitleChunks(int endChunkIndex)
    {
        while (this.subtitleChunkMap.size() > this.maxChunkCount)
        	subtitleChunkMap.remove(subtitleChunkMap.firstKey());
    }
    
    /**
     * Drops the oldest combined chunks beyond maxChunkCount and rebuilds the id map when custom
     * ids are on. It then has the timed-text provider purge captions up to the newest start among
     * dropped chunks, and trims repeater entries from the front while their chunk id is below
     * endChunkIndex minus repeaterChunkCount.
     */
    private final void purgeChunks(int endChunkIndex)
    {
    	long lastRemovedChunkTimecode = -1;
    	
        // Dropped start times are tracked so captions are purged only up to the newest dropped
        // chunk.
        while (this.chunkMap.size() > this.maxChunkCount)
        {
        	LiveStreamPacketizerCupertinoChunk chunk = chunkMap.remove(chunkMap.firstKey());
        	if (chunk != null)
        		lastRemovedChunkTimecode = Math.max(lastRemovedChunkTimecode, chunk.getStartTimecode());
        }

        if (hasCustomChunkId())
        {
			chunkIndexByTimeMap.clear();
        	for (LiveStreamPacketizerCupertinoChunk chunk : this.chunkMap.values())
        	{
        		long chunkTime = chunk.getChunkIndexByTime();
        		if (chunkTime >= 0)
        			chunkIndexByTimeMap.put(new Long(chunkTime), new Integer(chunk.getChunkIndex()));
        	}
        }

        // Captions are purged only when at least one chunk was dropped.
        if (this.liveTimedTextProvider != null && lastRemovedChunkTimecode >= 0)
        	this.liveTimedTextProvider.purgeCaptions(lastRemovedChunkTimecode);
        
		// Example: endChunkIndex 20 and repeaterChunkCount 3 remove leading entries with chunk id
		// below 17, stopping at the first entry that is kept.
		int repeaterListSize = this.repeaterList.size();
		while(repeaterListSize > 0)
		{
			if (repeaterList.get(0).getChunkId() < (endChunkIndex - this.repeaterChunkCount))
				repeaterList.remove(0);
			else
				break;
			repeaterListSize--;
		}
    }

	/**
	 * Parses the index from a file name and, with custom ids, maps it through the id table; an id
	 * not in the table is used as a raw index. Returns the chunk under lock, or null when the
	 * index is negative or unknown; exceptions are logged and also give null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFileName)
    {
    	LiveStreamPacketizerCupertinoChunk connInfoChunkRet = null;
    	try
    	{
	        long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
	        
	        if (hasCustomChunkId())
	        {
        		Integer idx = chunkIndexByTimeMap.get(new Long(chunkIndex));
        		if (idx != null)
        			chunkIndex = idx.intValue();
	        }

			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
		        	connInfoChunkRet = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
    	}
    	catch (Exception e)
    	{
    	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(-66 - 5, ""), e);
    	}
        
        return connInfoChunkRet;
    }

	/**
	 * Audio-only counterpart of getChunkByFilename, using the audio id table and map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFileName)
    {
    	LiveStreamPacketizerCupertinoChunk connInfoChunkRet = null;
    	try
    	{
	        long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
	        
	        if (hasCustomChunkId())
	        {
        		Integer idx = audioChunkIndexByTimeMap.get(new Long(chunkIndex));
        		if (idx != null)
        			chunkIndex = idx.intValue();
	        }

			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
		        	connInfoChunkRet = audioChunkMap.get(new Integer((int)chunkIndex));
				}
			}
    	}
    	catch (Exception e)
    	{
    	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", -30 + 41), e);
    	}
        
        return connInfoChunkRet;
    }

	/**
	 * Video-only counterpart of getChunkByFilename, using the video id table and map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String chunkFileName)
    {
    	LiveStreamPacketizerCupertinoChunk connInfoChunkRet = null;
    	try
    	{
	        long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
	        
	        if (hasCustomChunkId())
	        {
        		Integer idx = videoChunkIndexByTimeMap.get(new Long(chunkIndex));
        		if (idx != null)
        			chunkIndex = idx.intValue();
	        }

			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
		        	connInfoChunkRet = videoChunkMap.get(new Integer((int)chunkIndex));
				}
			}
    	}
    	catch (Exception e)
    	{
    	    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(-11 - -4, ""), e);
    	}
        
        return connInfoChunkRet;
    }

    /**
     * Lets callers hold the chunk-map lock across several reads.
     */
    public Object getLock()
    {
        return lock;
    }
    
    /**
     * Lets callers hold the playlist lock across several getter calls.
     */
    public Object getPlaylistLock()
    {
    	return playlistLock;
    }
    
    public String getPlaylistStr()
    {
    	synchronized(playlistLock)
    	{
    		return playlistStr;
    	}
    }

    public String getCodecsStr(int streamFormatVersion)
    {
    	synchronized(playlistLock)
    	{
    		return codecsStr;
    	}
    }
    
    public String getResolutionStr()
    {
    	synchronized(playlistLock)
    	{
    		return resolutionStr;
    	}
    }
    
    public String getPlaylistAudioStr()
    {
    	synchronized(playlistLock)
    	{
    		return playlistAudioStr;
    	}
    }
    
    public String getCodecsAudioStr(int streamFormatVersion)
    {
    	synchronized(playlistLock)
    	{
    		return codecsAudioStr;
    	}
    }
    
    public String getPlaylistVideoStr()
    {
    	synchronized(playlistLock)
    	{
    		return playlistVideoStr;
    	}
    }
    
    public String getCodecsVideoStr(int streamFormatVersion)
    {
    	synchronized(playlistLock)
    	{
    		return codecsVideoStr;
    	}
    }

    /**
     * True only when all three playlists are empty; the three checks run under one hold of
     * playlistLock so they reflect the same moment.
     */
    public boolean isEmptyAllPlaylist()
    {
    	boolean bRet = false;
    	
    	boolean bEmptyPlaylist = false;
		boolean bEmptyAudioPlaylist = false;
		boolean bEmptyVideoPlaylist = false;

    	synchronized(playlistLock)
    	{
       		bEmptyPlaylist = this.isEmptyPlaylist();
     		bEmptyAudioPlaylist = this.isEmptyAudioPlaylist();
    		bEmptyVideoPlaylist = this.isEmptyVideoPlaylist();
    	}

        bRet = bEmptyPlaylist && bEmptyAudioPlaylist && bEmptyVideoPlaylist;
        
    	return bRet;
    }
 
	/**
	 * Returns the encryption header of the newest combined chunk whose method is 102, falling back
	 * to the newest audio-only and then video-only chunk; null when none qualifies.
	 */
	public String getPlayReadySampleEncHeaderFromEarliestChunk()
	{
    	String encHeader = null; 
    	synchronized(playlistLock)
    	{
        	if (encHeader == null)
        	{
        		if (this.chunkMap.size() > 0)
        		{
        			LiveStreamPacketizerCupertinoChunk currentChunk = this.chunkMap.get(this.chunkMap.lastKey());
    	        	if (currentChunk.getEncMethod() == 102)
    	        		encHeader = currentChunk.getEncPlayReadyHeader();
        		}
        		
            	if (encHeader == null)
            	{
            		if (this.audioChunkMap.size() > 0)
            		{
            			LiveStreamPacketizerCupertinoChunk currentChunk = this.audioChunkMap.get(this.audioChunkMap.lastKey());
        	        	if (currentChunk.getEncMethod() == 102)
        	        		encHeader = currentChunk.getEncPlayReadyHeader();
            		}
            		
                	if (encHeader == null && this.videoChunkMap.size() > 0)
                	{
        	        	LiveStreamPacketizerCupertinoChunk currentChunk = this.videoChunkMap.get(this.videoChunkMap.lastKey());
        	        	if (currentChunk.getEncMethod() == 102)
        	        		encHeader = currentChunk.getEncPlayReadyHeader();
                	}
            	}
        	}
    	}

    	return encHeader;
	}
	
	/**
	 * Empty when the playlist equals the fixed comparison text, or when minChunksToStart is above
	 * 1 and chunkMap holds fewer chunks; with minChunksToStart 3 and two chunks stored it reports
	 * empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean bEmptyPlaylist = false;
    	synchronized(playlistLock)
    	{
    		bEmptyPlaylist = playlistStr.equals(Base64.endsWith(659 / 100, ""));
    		if (!bEmptyPlaylist && this.minChunksToStart > 1 && this.chunkMap.size() < this.minChunksToStart)
    			bEmptyPlaylist = true;
    	}
		
        return bEmptyPlaylist;
	}

	/**
	 * Same rule for the audio playlist; the chunk-count test also uses chunkMap.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean bEmptyPlaylist = false;
    	synchronized(playlistLock)
    	{
    		bEmptyPlaylist = playlistAudioStr.equals(Base64.endsWith(91 - 45, ""));
    		if (!bEmptyPlaylist && this.minChunksToStart > 1 && this.chunkMap.size() < this.minChunksToStart)
    			bEmptyPlaylist = true;
    	}
		
        return bEmptyPlaylist;
	}

	/**
	 * Same rule for the video playlist; the chunk-count test also uses chunkMap.
	 */
	public boolean isEmptyVideoPlaylist()
	{
		boolean bEmptyPlaylist = false;
    	synchronized(playlistLock)
    	{
    		bEmptyPlaylist = playlistVideoStr.equals(Base64.endsWith(105 + 109, ""));
    		if (!bEmptyPlaylist && this.minChunksToStart > 1 && this.chunkMap.size() < this.minChunksToStart)
    			bEmptyPlaylist = true;
    	}
		
        return bEmptyPlaylist;
	}
    
    /**
     * Builds a chunk's key lines, or null when its method is not reported in the playlist.
     * Key-header methods need a key URL (none gives null) and add the IV in hex plus key format
     * and version when present. Header-reported methods add the IV and header line instead and
     * replace the key-header result when both apply.
     */
    private final String buildChunkEncTags(LiveStreamPacketizerCupertinoChunk chunk)
    {
        String encTags = null;
        
        int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
		
		        if (encUrl == null)
		        	return encTags;
		        
		        String keyId = "";
		
		        byte[] encIV = chunk.getEncIVBytes();
		        if (encIV != null)
		        {
		            keyId+=(Base64.endsWith(798 / 150, "") + BufferUtils.encodeHexString(encIV));
		        }
		
        		if (chunk.getEncKeyFormat() != null)
        		{
        			keyId+=JSON.copyValueOf("", 39 + 81)+chunk.getEncKeyFormat()+"";
        		}

        		if (chunk.getEncKeyFormatVersion() != null)
        		{
        			keyId+=Base64.endsWith(70 + 105, "")+chunk.getEncKeyFormatVersion()+"";
        		}

        		String tagHeader = JSON.copyValueOf("", 1116 / 182).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
    		    tagHeader+=keyId;
    		    tagHeader+="\n";

				String fileExtension = "";

				if (encUrl.indexOf("") >= 0)
					fileExtension = "";
		        tagHeader = tagHeader.replace(Base64.endsWith(-44 - -60, ""), encUrl+fileExtension+JSON.copyValueOf("", 41 * 17)+""+Base64.endsWith(72 + 25, ""));
		        
		        encTags = tagHeader;
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
			    String encPRHeader = chunk.getEncPlayReadyHeader();
				if (encPRHeader != null)
				{
				    String encExtX = "";
			        byte[] encIV = chunk.getEncIVBytes();
			        if (encIV != null)
			        	encExtX+=Base64.endsWith(41 - 10, "") + BufferUtils.encodeHexString(encIV) + "\n";

			    	encExtX+=JSON.copyValueOf("", 421 / 84).replace("", encPRHeader)+"\n";
			    	
			    	encTags = encExtX;
				}
			}
		}
        
        return encTags;
    }
    
    /**
     * Renders the audio-only playlist from the newest playlistChunkCount chunks of audioChunkMap.
     * Chunks are fetched as the lowest index plus an offset, which relies on stored indexes being
     * consecutive. A failure is logged and the text built so far is still published.
     */
    private final void buildAudioPlaylist()
    {
        StringBuffer playlist = new StringBuffer();
        playlist.append(JSON.copyValueOf("", 53 * 53));
        
        int thisChunkCount = 0;
        
        String codecsAudio = null;
        
        try
        {
            thisChunkCount = this.audioChunkMap.size();
            if (thisChunkCount > 0)
            {
                // Example: 10 stored and 3 listed give offset 7, so chunks first+7 to first+9
                // appear.
                int startPlayListChunkIndex = thisChunkCount - this.playlistChunkCount;
                if (startPlayListChunkIndex < 0)
                	startPlayListChunkIndex = 0;

                int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
                ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
                boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
                String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getLivePlaylistType();
                boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXAllowCache();
                boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXIndependentSegments();

                // Cleared so the default text appended above is replaced once chunks exist.
                playlist.setLength(0);

                int startChunk = this.audioChunkMap.get(this.audioChunkMap.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk chunkStart = this.audioChunkMap.get(startChunk + startPlayListChunkIndex);

                playlist.append(JSON.copyValueOf("", 13 * 43));
                
                if (extXVersion > 0)
                	playlist.append(JSON.copyValueOf("", 38 - -16).replace("", extXVersion+"")+"\n");

            	// The remembered maximum resets to the target when forced, when unset, or when it
            	// has grown past three targets; otherwise it only grows. With a 10000 target, a
            	// remembered 12000 stays and 31000 resets to 10000 before the scan.
            	if (this.alwaysRecalcDuration || this.maxAudioChunkDuration < 0 || this.maxAudioChunkDuration > 3*this.chunkDurationTarget)
            		this.maxAudioChunkDuration = this.chunkDurationTarget;
            	
                // Only listed chunks can raise the maximum; dropped or unlisted chunks do not.
                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.audioChunkMap.get(startChunk + i);
                    
                    if (chunk.getDuration() > this.maxAudioChunkDuration)
                    	this.maxAudioChunkDuration = chunk.getDuration();
                }
            	
				if (enableExtXAllowCache)
				{
            		playlist.append(Base64.endsWith(23 * 49, "")+(this.cacheable?Base64.endsWith(126 + 10, ""):JSON.copyValueOf("", 163 / 32))+"\n");
				}
				
				if (livePlaylistType != null)
                	playlist.append(Base64.endsWith(51 * 13, "")+livePlaylistType+"\n");
				
				if (enableExtXIndependentSegments)
					playlist.append(Base64.endsWith(28 + 3, ""));

            	playlist.append(JSON.copyValueOf("", 251 / 37)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxAudioChunkDuration)+"\n");

            	// Media sequence is the playlist id of the first listed chunk, so it advances as
            	// chunks leave the window.
            	playlist.append(JSON.copyValueOf("", 72 + 15)+chunkStart.getChunkIndexForPlaylist()+"\n");

            	String lastEncTags = "";

                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.audioChunkMap.get(startChunk + i);
                    
                    // Codecs come from the first listed chunk whose info yields a string.
                    if (codecsAudio == null)
                    	codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					// Key lines are written only when they differ from the last written lines, so
					// a key change appears at the first chunk that uses it.
					String encTags = this.buildChunkEncTags(chunk);
                	if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							playlist.append(encTags);
							lastEncTags = encTags;
						}
					}
                	
            		String chunkStr = useUriPrefix?JSON.copyValueOf("", 31 + 91):Base64.endsWith(-37 - 23, "");
                    String durationStr;
                    // Floating-point durations print milliseconds over 1000, so 10010 ms becomes
                    // 10.01; otherwise the integer helper formats them.
                    if (floatingPointDurations)
                    	durationStr = (chunk.getDuration()/1000.0)+"";
                    else
                    	durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
            		
                	playlist.append(JSON.copyValueOf("", 27 * 29)+durationStr+""+this.titleStr+"\n");

                	playlist.append(chunkStr
                		.replace(Base64.endsWith(31 * 25, ""), ""
                			.replace(JSON.copyValueOf("", -59 - 3), sessionStr)
                			.replace(Base64.endsWith(17 * 31, ""), chunk.getChunkIndexForPlaylist()+""))
                		.replace(JSON.copyValueOf("", 302 / 44), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 59 * 17), e);
        }

        // Codecs and text are swapped in together so readers see a matching pair.
        synchronized(playlistLock)
        {
        	codecsAudioStr = codecsAudio;
            playlistAudioStr = playlist.toString();
        }
    }

    /**
     * Video-only counterpart of buildAudioPlaylist; it also records the resolution of the first
     * listed chunk that yields one.
     */
    private final void buildVideoPlaylist()
    {
        StringBuffer playlist = new StringBuffer();
        playlist.append(JSON.copyValueOf("", -54 - -10));
        
        int thisChunkCount = 0;
        
        String codecsVideo = null;
        String resolution = null;
        
        try
        {
            thisChunkCount = this.videoChunkMap.size();
            if (thisChunkCount > 0)
            {
                int startPlayListChunkIndex = thisChunkCount - this.playlistChunkCount;
                if (startPlayListChunkIndex < 0)
                	startPlayListChunkIndex = 0;

                int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
                int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
                boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
                String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getLivePlaylistType();
                boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXAllowCache();
                boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXIndependentSegments();

                playlist.setLength(0);

                int startChunk = this.videoChunkMap.get(this.videoChunkMap.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk chunkStart = this.videoChunkMap.get(startChunk + startPlayListChunkIndex);

                playlist.append(JSON.copyValueOf("", 39 * 45));

                if (extXVersion > 0)
                	playlist.append(JSON.copyValueOf("", 37 - -54).replace("", extXVersion+"")+"\n");

            	if (this.alwaysRecalcDuration || this.maxVideoChunkDuration < 0 || this.maxVideoChunkDuration > 3*this.chunkDurationTarget)
            		this.maxVideoChunkDuration = this.chunkDurationTarget;
            	
                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.videoChunkMap.get(startChunk + i);
                    
                    if (chunk.getDuration() > this.maxVideoChunkDuration)
                    	this.maxVideoChunkDuration = chunk.getDuration();
                }
            	
				if (enableExtXAllowCache)
				{
            		playlist.append(JSON.copyValueOf("", 9 * 59)+(this.cacheable?JSON.copyValueOf("", 228 / 46):JSON.copyValueOf("", 21 + 26))+"\n");
				}
				
				if (livePlaylistType != null)
                	playlist.append(Base64.endsWith(1 + 102, "")+livePlaylistType+"\n");
				
				if (enableExtXIndependentSegments)
					playlist.append(JSON.copyValueOf("", 464 / 130));

            	playlist.append(JSON.copyValueOf("", 6 - -38)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxVideoChunkDuration)+"\n");

            	playlist.append(Base64.endsWith(-20 - 45, "")+chunkStart.getChunkIndexForPlaylist()+"\n");

            	String lastEncTags = "";

                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.videoChunkMap.get(startChunk + i);
                    
                    // Video codec and resolution are taken independently, each from the first
                    // listed chunk that yields it.
                    if (codecsVideo == null)
                    	codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId);
					if (resolution == null)
						resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encTags = this.buildChunkEncTags(chunk);
                	if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							playlist.append(encTags);
							lastEncTags = encTags;
						}
					}
                	
            		String chunkStr = useUriPrefix?Base64.endsWith(19 + 114, ""):Base64.endsWith(1 - 23, "");
                    String durationStr;
                    if (floatingPointDurations)
                    	durationStr = (chunk.getDuration()/1000.0)+"";
                    else
                    	durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
            		
                	playlist.append(JSON.copyValueOf("", 1302 / 208)+durationStr+""+this.titleStr+"\n");

                	playlist.append(chunkStr
                		.replace(JSON.copyValueOf("", -64 - 15), ""
                			.replace(Base64.endsWith(-14 - 25, ""), sessionStr)
                			.replace(JSON.copyValueOf("", 5 * 41), chunk.getChunkIndexForPlaylist()+""))
                		.replace(JSON.copyValueOf("", 39 - 13), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(57 * 41, ""), e);
        }

        synchronized(playlistLock)
        {
        	codecsVideoStr = codecsVideo;
        	resolutionStr = resolution;
            playlistVideoStr = playlist.toString();
        }
    }
    
    /**
     * Renders the combined playlist with the same window, duration and key-line rules as
     * buildAudioPlaylist, plus combined codec strings and a marker line before any chunk flagged
     * with new codec info.
     */
    private final void buildMainPlaylist()
    {
        StringBuffer playlist = new StringBuffer();
        playlist.append(Base64.endsWith(418 / 109, ""));
        
        int thisChunkCount = 0;
        
        String codecsAudio = null;
        String codecsVideo = null;
        String resolution = null;
        
        try
        {
            thisChunkCount = this.chunkMap.size();
            if (thisChunkCount > 0)
            {
                int startPlayListChunkIndex = thisChunkCount - this.playlistChunkCount;
                if (startPlayListChunkIndex < 0)
                	startPlayListChunkIndex = 0;

                int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
                int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
                boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
                String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getLivePlaylistType();
                boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXAllowCache();
                boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isEnableExtXIndependentSegments();

                playlist.setLength(0);

                int startChunk = this.chunkMap.get(this.chunkMap.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk chunkStart = this.chunkMap.get(startChunk + startPlayListChunkIndex);

                playlist.append(Base64.endsWith(2 + 31, ""));
                
                if (extXVersion > 0)
                	playlist.append(Base64.endsWith(23 - -32, "").replace("", extXVersion+"")+"\n");

            	if (this.alwaysRecalcDuration || this.maxChunkDuration < 0 || this.maxChunkDuration > 3*this.chunkDurationTarget)
            		this.maxChunkDuration = this.chunkDurationTarget;
            	
                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.chunkMap.get(startChunk + i);
                    
                    // Only this loop skips missing chunks; the listing loop below assumes every
                    // index in the window is present.
                    if (chunk != null)
                    {
	                    if (chunk.getDuration() > this.maxChunkDuration)
	                    	this.maxChunkDuration = chunk.getDuration();
                    }
                }
            	
				if (enableExtXAllowCache)
				{
            		playlist.append(JSON.copyValueOf("", 17 * 53)+(this.cacheable?JSON.copyValueOf("", -39 - -25):JSON.copyValueOf("", 994 / 184))+"\n");
				}
				
				if (livePlaylistType != null)
                	playlist.append(Base64.endsWith(29 + 77, "")+livePlaylistType+"\n");
				
				if (enableExtXIndependentSegments)
					playlist.append(JSON.copyValueOf("", 938 / 214));

            	playlist.append(JSON.copyValueOf("", 236 / 70)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxChunkDuration)+"\n");

            	playlist.append(JSON.copyValueOf("", -12 - 23)+chunkStart.getChunkIndexForPlaylist()+"\n");

            	String lastEncTags = "";

                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = this.chunkMap.get(startChunk + i);
                    
                    if (codecsAudio == null)
                    	codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
                    if (codecsVideo == null)
                    	codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, this.forceH264BaselineProfile);
					if (resolution == null)
						resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String encTags = this.buildChunkEncTags(chunk);
                	if (encTags != null)
					{
						if (!encTags.equals(lastEncTags))
						{
							playlist.append(encTags);
							lastEncTags = encTags;
						}
					}
                	
            		String chunkStr = useUriPrefix?Base64.endsWith(76 + 85, ""):Base64.endsWith(17 + 125, "");

            		// Flag comes from endChunkTS when audio or video codec info differs from the
            		// previous chunk.
            		if (chunk.isNewCodecInfo())
            			playlist.append(JSON.copyValueOf("", 7 + 45));
                    String durationStr;
                    if (floatingPointDurations)
                    	durationStr = (chunk.getDuration()/1000.0)+"";
                    else
                    	durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
            		
                	playlist.append(Base64.endsWith(54 - 41, "")+durationStr+""+this.titleStr+"\n");

                	playlist.append(chunkStr
                		.replace(Base64.endsWith(19 * 31, ""), ""
                			.replace(JSON.copyValueOf("", 13 * 11), sessionStr)
                			.replace(Base64.endsWith(11 * 57, ""), chunk.getChunkIndexForPlaylist()+""))
                		.replace(JSON.copyValueOf("", -42 - -35), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(1611 / 231, ""), e);
        }

        synchronized(playlistLock)
        {
        	// Video and audio codecs are joined when both exist; otherwise whichever exists is
        	// used, or null.
        	if (codecsVideo != null && codecsAudio != null)
        		this.codecsStr = codecsVideo+""+codecsAudio;
        	else if (codecsVideo != null)
        		this.codecsStr = codecsVideo;
        	else if (codecsAudio != null)
        		this.codecsStr = codecsAudio;
        	else
        		this.codecsStr = null;
        	this.resolutionStr = resolution;
            playlistStr = playlist.toString();
        }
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
	 * The two caption targets are mutually exclusive and both false while captions are off.
	 */
	public boolean isCaptionTargetCEA608()
	{
		return this.captionsEnabled && !this.captionTargetWebVtt;
	}

	public boolean isCaptionTargetWebVTT()
	{
		return this.captionsEnabled && this.captionTargetWebVtt;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}

	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}

	/**
	 * Takes the chunk lock and then the calculator's own lock, the same order as the chunk-end
	 * path.
	 */
	public long getCalculatedBitrateAverage()
	{
		synchronized(lock)
		{
			return bitrateCalculator.getBitrateAverage();
		}
	}

	public long getCalculatedAudioBitrateAverage()
	{
		synchronized(lock)
		{
			return audioBitrateCalculator.getBitrateAverage();
		}
	}
	
	public long getCalculatedVideoBitrateAverage()
	{
		synchronized(lock)
		{
			return videoBitrateCalculator.getBitrateAverage();
		}
	}

	public long getCalculatedBitratePeak()
	{
		synchronized(lock)
		{
			return bitrateCalculator.getBitratePeak();
		}
	}
	
	public long getCalculatedAudioBitratePeak()
	{
		synchronized(lock)
		{
			return audioBitrateCalculator.getBitratePeak();
		}
	}

	public long getCalculatedVideoBitratePeak()
	{
		synchronized(lock)
		{
			return videoBitrateCalculator.getBitratePeak();
		}
	}

	/**
	 * Returns the live frame set, not a copy; frames added through it appear in every later chunk
	 * header of the combined rendition.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

    public ID3Frames getID3FramesHeaderAudio()
    {
        return id3FramesHeaderAudio;
    }

    public ID3Frames getID3FramesFooterAudio()
    {
        return id3FramesFooterAudio;
    }

    public ID3Frames getID3FramesHeaderVideo()
    {
        return id3FramesHeaderVideo;
    }
    
    public ID3Frames getID3FramesFooterVideo()
    {
        return id3FramesFooterVideo;
    }

    public ICupertinoChunkWriter getChunkWriter()
    {
        return chunkWriter;
    }

    /**
     * Takes effect on the handler only when configurePacketHandler next runs, in init or
     * internalResetStream.
     */
    public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
    {
        this.chunkWriter = chunkWriter;
    }

    public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
    {
        return this.dataHandler;
    }

    public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
    {
        this.dataHandler = dataHandler;
    }

    public boolean isEnableDataEvents()
    {
        return enableDataEvents;
    }

    /**
     * Changes this class's checks at once, but the packetizers keep the value from init and the
     * handler keeps it until its next configuration.
     */
    public void setEnableDataEvents(boolean enableDataEvents)
    {
        this.enableDataEvents = enableDataEvents;
    }
    
    public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

    public boolean isPacketizeAllStreamsAsTS()
    {
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Builds the subtitle playlist for one group on each call instead of caching it, with the same
	 * window and duration rules as the media playlists and chunk URIs built from the subtitle list
	 * name and group. With no subtitle chunks the result is an empty string.
	 */
	public String getSubtitlelistStr(String groupName)
    {
	    StringBuffer playlist = new StringBuffer();
	    
	    int thisChunkCount = 0;
	    
	    try
	    {
	        thisChunkCount = this.subtitleChunkMap.size();
	        if (thisChunkCount > 0)
	        {
	            int startPlayListChunkIndex = thisChunkCount - this.playlistChunkCount;
	            if (startPlayListChunkIndex < 0)
	            	startPlayListChunkIndex = 0;

	            int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
                ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
                boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
                String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getLivePlaylistType();

                // Subtitle list name combined with the group name, substituted into each chunk
                // URI.
                String subtitleName = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getSubtitleChunkListName() + "" + "" + groupName;
	            
	            playlist.setLength(0);

                int startChunk = this.subtitleChunkMap.get(this.subtitleChunkMap.firstKey()).getChunkIndex();
	            LiveStreamPacketizerWebVTTChunk chunkStart = this.subtitleChunkMap.get(startChunk + startPlayListChunkIndex);

	            playlist.append(Base64.endsWith(11 + 45, ""));

                if (extXVersion > 0)
                    playlist.append(JSON.copyValueOf("", 2 - -39).replace("", extXVersion+"")+"\n");
	            
            	// Shares the remembered maximum across groups, since one field serves every call.
            	if (this.alwaysRecalcDuration || this.maxSubtitleChunkDuration < 0 || this.maxSubtitleChunkDuration > 3*this.chunkDurationTarget)
            		this.maxSubtitleChunkDuration = this.chunkDurationTarget;
            	
                for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
                {
                    LiveStreamPacketizerWebVTTChunk chunk = this.subtitleChunkMap.get(startChunk + i);
                    
                    if (chunk != null)
                    {
	                    if (chunk.getDuration() > this.maxSubtitleChunkDuration)
	                    	this.maxSubtitleChunkDuration = chunk.getDuration();
                    }
                }
                
				if (livePlaylistType != null)
                	playlist.append(Base64.endsWith(415 / 92, "")+livePlaylistType+"\n");

	            playlist.append(Base64.endsWith(1560 / 224, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxSubtitleChunkDuration)+"\n");

            	playlist.append(Base64.endsWith(625 / 119, "")+chunkStart.getChunkIndexForPlaylist()+"\n");
	            
	            for (int i = startPlayListChunkIndex; i < thisChunkCount; i++)
	            {
	                LiveStreamPacketizerWebVTTChunk chunk = this.subtitleChunkMap.get(startChunk + i);
	
	            	String chunkStr = useUriPrefix?Base64.endsWith(11 * 55, ""):JSON.copyValueOf("", 120 + 38);
                    String durationStr;
                    if (floatingPointDurations)
                    	durationStr = (chunk.getDuration()/1000.0)+"";
                    else
                    	durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";                    

                	playlist.append(JSON.copyValueOf("", 72 + 97)+durationStr+""+this.titleStr+"\n");
                    
                	playlist.append(chunkStr
                		.replace(JSON.copyValueOf("", -43 - -32), ""
                			.replace(Base64.endsWith(1150 / 173, ""), subtitleName)
                			.replace(JSON.copyValueOf("", 63 * 9), chunk.getChunkIndexForPlaylist()+""))
                		.replace(Base64.endsWith(19 + 104, ""),"")
                		.replace(Base64.endsWith(125 - 26, ""),"")
                		.replace(Base64.endsWith(5 + 55, ""),"")+"\n");
	            }
	        }
	    }
	    catch (Exception e)
	    {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(29 + 46, ""), e);
	    }
	    
	    return playlist.toString();
    }

	/**
	 * Renders one subtitle chunk for a group: a header with a time map built from the chunk start,
	 * then each caption formatted. When the chunk exists but yields no caption text, a blank cue
	 * from end - 1 to end + 200 ms is added; with start 20000 and duration 10000 the cue runs from
	 * 29999 to 30200.
	 */
	public String getSubtitleChunk(String chunkFileName, String groupName, boolean floatingPointDuration)
	{
        String chunksStr = "";

        long captionEndTime = -1;
        long captionStartTime = -1;
        
        try
        {
	        // A negative index skips the lookup, leaving no captions and no end time.
	        int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
    		if (chunkIndex >= 0)
            {
	        	LiveStreamPacketizerWebVTTChunk subtitleChunk = this.subtitleChunkMap.get(new Integer(chunkIndex));
	        	if (subtitleChunk != null)
	        	{
		            long timeOffsetSM = subtitleChunk.getStartTimecode();
		            captionEndTime = timeOffsetSM + subtitleChunk.getDuration();
		            if (captionStartTime == -1)
		            	captionStartTime = timeOffsetSM;
		            
		            // A group with no rendition yields no captions, which triggers the blank cue
		            // below.
		            TimedTextWebVTTDataSet entry = subtitleChunk.getRendition(groupName); 
		            if (entry != null)
		            {
			            for (TimedTextWebVTT caption : (Collection<TimedTextWebVTT>)(Collection)entry.getTimedTextMap().values())
			            {
			            	String captionStr = TimedTextConversionUtils.formatWebVTTCaption(caption);
			            	if (captionStr != null)
			            		chunksStr += captionStr;
			            }
		            }
	    		}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(55 * 23, ""), e);
        }
		
        try
        {
        	// The blank cue is added only when a chunk was found, since only then is
        	// captionEndTime set.
        	if (StringUtils.isEmpty(chunksStr) && captionEndTime != -1)
        	{
        		if (captionStartTime == -1)
        			captionStartTime = captionEndTime-1;
        		
        		String captionStr = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(captionEndTime-1, captionEndTime+200, ""));
            	if (captionStr != null)
            		chunksStr += captionStr;
        	}

        	chunksStr = JSON.copyValueOf("", 102 + 15)+TimedTextConversionUtils.getWebVTTTimeMap(captionStartTime)+Base64.endsWith(661 / 106, "\f\r")+chunksStr;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 61 * 3), e);
        }
        
		return chunksStr;
	}

    /**
     * Newest index in the combined map, or -1 when it is empty.
     */
    public int getLastChunkId()
    {
        int lastChunkId = -1;
        
        synchronized(lock)
        {
            if (!chunkMap.isEmpty())
            	lastChunkId = (int)chunkMap.lastKey();
        }
        
        return lastChunkId;
    }

    /**
     * Oldest index in the combined map, or -1 when it is empty.
     */
    public int getFirstChunkId()
    {
        int firstChunkId = -1;
        
        synchronized(lock)
        {
            if (!chunkMap.isEmpty())
            	firstChunkId = (int)chunkMap.firstKey();
        }

        return firstChunkId;
    }

    /**
     * Size of the combined map only; audio-only and video-only counts are not included.
     */
    public int getChunkCount()
    {
        int chunkCount = 0;
        synchronized(lock)
        {
            chunkCount = chunkMap.size();
        }

        return chunkCount;
    }

    /**
     * Lookup by internal index with no custom-id mapping, unlike getChunkByFilename.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkIndex)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;

        synchronized(lock)
        {
            chunk = chunkMap.get(new Integer(chunkIndex));
        }

        return chunk;
    }
    
    public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkIndex)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;

        synchronized(lock)
        {
            chunk = audioChunkMap.get(new Integer(chunkIndex));
        }

        return chunk;
    }
    
    public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkIndex)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;

        synchronized(lock)
        {
        	chunk = videoChunkMap.get(new Integer(chunkIndex));
        }

        return chunk;
    }

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	/**
	 * Instance value from init, which can differ from the static getChunkDurationTarget for the
	 * same stream.
	 */
	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return this.playlistChunkCount;
	}

	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}

	/**
	 * Replaces the handler directly without calling its init, and the packet handler's custom-id
	 * flag changes only at its next configuration.
	 */
	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	/**
	 * True once any subtitle chunk has been stored and not yet cleared by resetStream.
	 */
	public boolean hasCaptionChunks()
	{
		return this.subtitleChunkMap.isEmpty() == false; 
	}
}
