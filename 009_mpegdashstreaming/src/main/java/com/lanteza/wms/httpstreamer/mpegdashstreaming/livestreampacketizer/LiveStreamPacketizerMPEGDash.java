/*
 * Turns a live stream into MPEG-DASH chunks by handing nearly all of the work to one
 * MPEGDashWriterHandler. That handler is built when a stream starts or resets, or on the first
 * startChunk call. init reads settings from the packetizer and application properties and looks up
 * content encryption info. When that info is valid, it stores a repeater copy of the key derived
 * from a shared secret and a context of server GUID plus this packetizer's context. Packets, chunk
 * building and every read query go to the current handler, and each query returns 0, -1 or null
 * while no handler exists. The lock object guards handler swaps in resetStream, the current stream
 * and the codec fields, and callers get it through getLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final int MAXCHUNKLOGCOUNT = 10;
	
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	
	public static final int AUDIOGROUPCOUNT = 3;
	
	public static final int WAITFORCODECTIME = 8000;
	
	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	@SuppressWarnings("unused")
	protected static final String CLASSNAME = "";

	protected WMSProperties props;
	protected WMSProperties appProps;
	
	/**
	 * Holds all chunk state. It is null until a stream starts or startChunk runs, which is why
	 * every delegating method checks it first.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * Previous handler, kept after resetStream until repeaterItemsMPEGDashflushed clears it.
	 */
	private MPEGDashWriterHandler oldWriterHandler = null;
	/**
	 * Shared monitor for currentStream, the codec fields and the handler swap in resetStream; it
	 * is also returned by getLock.
	 */
	private Object lock = new Object();

	private IMediaStream currentStream = null;
	private int audioCodec = -1;
	private int videoCodec = -1;
	
	/**
	 * Eight random characters, generated once in init.
	 */
	protected String randomSessionStr = null;
	private boolean randomizeMediaName = false;
	
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	
	private IHTTPStreamerApplicationContext httpStreamerAppContext = null;
	private CencInfo cencInfo = null;

	/**
	 * Stays -1 unless a property supplies a value in init.
	 */
	private long minimumUpdatePeriod = -1;
	private boolean mpdPublishTime = false;
	private boolean strictSpecComplianceForAST = false;
    private boolean hbbtvLiveProfileEnabled = false;
    private String additionalLiveProfiles = null;
	
	public LiveStreamPacketizerMPEGDash()
	{
		super();
	}
	
	/**
	 * Initializes the packetizer and reads its configuration properties.
	 */
	@Override
	public void init(String streamName, String basePath, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, basePath, appInstance, packetizerItem);
		
		// Each setting below passes its current field value as the default, so an absent property
		// keeps the default declared on the field.
		props = this.getProperties();
		appProps = appInstance.getProperties();

		httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(Base64.endsWith(28 - -13, ""), true);
		
		minimumUpdatePeriod = props.getPropertyLong(Base64.endsWith(119 - 1, ""), minimumUpdatePeriod);
		mpdPublishTime = props.getPropertyBoolean(Base64.endsWith(-21 - -30, ""), mpdPublishTime);
		strictSpecComplianceForAST  = props.getPropertyBoolean(Base64.endsWith(425 / 85, ""), strictSpecComplianceForAST);
        hbbtvLiveProfileEnabled = props.getPropertyBoolean(Base64.endsWith(35 * 29, ""), hbbtvLiveProfileEnabled);
        additionalLiveProfiles = props.getPropertyStr(JSON.copyValueOf("", 34 - -37), additionalLiveProfiles);

		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		
		// Resolved in four passes that alternate packetizer and application properties over two
		// keys. Each pass uses the previous result as its default, so the last property present
		// wins. Example: packetizer sets true and only the final application key is present as
		// false, so the result is false.
		randomizeMediaName = props.getPropertyBoolean(JSON.copyValueOf("", 25 * 19), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.endsWith(35 * 31, ""), randomizeMediaName);
		
		randomizeMediaName = props.getPropertyBoolean(JSON.copyValueOf("", 589 / 106), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.copyValueOf("", 25 * 49), randomizeMediaName);

		// The application property is read second, so it overrides the packetizer value when both
		// are set.
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.copyValueOf("", 29 * 33), liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(JSON.copyValueOf("", 49 + 105), liveRepeaterEncryptionSharedSecret);
		
		// This context is combined with the shared secret when deriving the repeater key, so it
		// must be set before the encryption lookup below.
		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();

		// The first lookup passes timecode -1 and no previous info.
		cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, -1, null);
		// Only valid encryption info gets a repeater key and a log line.
		if (cencInfo != null && cencInfo.isValid())
		{
			applyRepeaterEncryption();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(2 - 23, "")+getContextStr()+Base64.endsWith(43 * 41, "")+cencInfo.getKID());
		}		
	}
	
	/**
	 * Derives the repeater form of the current encryption key. It stores that form only when
	 * derivation returns non-null, so a failed derivation leaves any earlier repeater bytes in
	 * place.
	 */
	private final void applyRepeaterEncryption()
    {
    	byte[] encryptionRepeaterKey = null;
        encryptionRepeaterKey = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
        if (encryptionRepeaterKey != null)
        {
        	cencInfo.setEncRepeaterBytes(encryptionRepeaterKey);
        }
    }
	
	/**
	 * Refreshes the encryption info for the given timecode and re-derives the repeater key only
	 * when the key bytes changed. It returns the new info, which may be null or invalid.
	 */
	public CencInfo updateCencInfo(long timecode)
	{
		byte[] oldEncryptionKey = null;
		if (cencInfo != null && cencInfo.isValid())
			oldEncryptionKey = cencInfo.getEncKeyBytes().clone();
		cencInfo = MPEGDashUtils.getCencInfo(super.appInstance, super.streamName, this, timecode, cencInfo);
		if (cencInfo != null && cencInfo.isValid())
		{
			// With no previous valid key, oldEncryptionKey is null, so Arrays.equals is false for
			// any non-null new key and the first valid key always gets a repeater key.
			if (!Arrays.equals(cencInfo.getEncKeyBytes(),oldEncryptionKey))
			{
				applyRepeaterEncryption();
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 45 - 40)+getContextStr()+Base64.endsWith(559 / 160, "")+timecode+JSON.copyValueOf("", 1342 / 250)+cencInfo.getKID());
			}
		}
		
		return cencInfo;
	}
	
	
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity with the current time even when no handler exists; in that case the
		// packet itself is dropped.
		touch(System.currentTimeMillis());
		
    	if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Every stream start replaces the handler, discarding chunks built so far.
		initStream(stream);

		if (writerHandler != null)
			writerHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(93 - 25, "")+stream.getContextStr()+"");
		
		// Rebuilds the handler like internalStartStream, but does not call startStream on it.
		initStream(stream);	
	}
	
	/**
	 * The new handler is given the cencInfo current at this moment.
	 */
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this, super.streamName, cencInfo);
	}
	
	private final void initStream(IMediaStream stream)
	{
		// The handler is replaced outside the lock; only the currentStream assignment is
		// synchronized.
		createWriterHandler();
		
		synchronized (lock)
		{
			currentStream = stream;
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		// This and the count, frame-rate and first/last chunk-id queries below always pass 0 as
		// the handler argument.
		if (writerHandler != null)
			writerHandler.indexStream(indexItem, 0);
	}
	
	public int getChunkCount()
	{
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCount(0);
		return chunkCount;
	}
	
	public int getChunkCountMedia()
	{
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCountMedia(0);
		return chunkCount;
	}
	
	public int getChunkCountVideo()
	{
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCountVideo(0);
		return chunkCount;
	}
	
	public int getChunkCountAudio()
	{
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCountAudio(0);
		return chunkCount;
	}
	
	public double getFrameRate()
	{
		double frameRate = 0;
		if (writerHandler != null)
			frameRate = writerHandler.getFrameRate(0);
		return frameRate;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		synchronized (lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	public void setVideoCodec(int videoCodec)
	{
		synchronized (lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	public MPEGDashDashChunk getAudioChunkByTime(int audioGroup, long timeInMS)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(audioGroup, timeInMS);
		
		return null;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int audioGroup, long timeInMS)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(audioGroup, timeInMS);
		
		return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int audioGroup, long timeInMS)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(audioGroup, timeInMS);
		
		return null;
	}
	
	public MPEGDashDashChunk getAudioChunk(int audioGroup, long chunkIdx)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(audioGroup, chunkIdx);
		
		return null;
	}

	public MPEGDashDashChunk getVideoChunk(int audioGroup, long chunkIdx)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(audioGroup, chunkIdx);
		
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int audioGroup, long chunkIdx)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(audioGroup, chunkIdx);
		
		return null;
	}
	
	public MPEGDashDashChunk getAudioInit(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(audioGroup);
		
		return null;
	}

	public MPEGDashDashChunk getVideoInit(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(audioGroup);
		
		return null;
	}

	public MPEGDashDashChunk getMediaInit(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(audioGroup);
		
		return null;
	}
	
	public String getVideoMimeType(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(audioGroup);
		
		return null;
	}

	public String getAudioMimeType(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(audioGroup);
		
		return null;
	}

	public String getMediaMimeType(int audioGroup)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(audioGroup);
		
		return null;
	}

	public long getBitrateAudio()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrateAudio();
		
		return bitrate;
	}

	public long getBitrateVideo()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrateVideo();
		
		return bitrate;
	}
	
	public long getBitrate()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrate();
		
		return bitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		MediaCodecInfoVideo ret = null;
		
		if (writerHandler != null)
			ret = writerHandler.getCodecInfoVideo();

		return ret;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo video)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(video);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		MediaCodecInfoAudio ret = null;
		
		if (writerHandler != null)
			ret = writerHandler.getCodecInfoAudio();

		return ret;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio audio)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(audio);
	}

	/**
	 * Creates a handler on demand when none exists. It then replaces the stored cencInfo with the
	 * caller's value, even null, before starting the chunk.
	 */
	public void startChunk(int trackIndex, int audioGroup, int chunkIdx, long chunkTS, String chunkName, CencInfo cencInfo)
	{
		if (writerHandler == null)
			createWriterHandler();
		
		if (writerHandler != null)
		{
			this.cencInfo = cencInfo;
			writerHandler.startChunk(trackIndex, audioGroup, chunkIdx, chunkTS, chunkName, this.cencInfo);
		}
	}

	public void endChunk(long chunkTS)
	{
		if (writerHandler != null)
			writerHandler.endChunk(chunkTS);
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder packet)
	{
		if (writerHandler != null)
			writerHandler.addToChunk(packet);
	}
	
	/**
	 * Under the lock, keeps the current handler as oldWriterHandler, resets it and installs a
	 * fresh one. Nothing happens when no handler exists.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			if (writerHandler != null)
			{
				oldWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}
	
	public void repeaterItemsMPEGDashflushed()
	{
		// Releases the handler kept by resetStream.
		if (oldWriterHandler != null)
			oldWriterHandler = null;
	}
	
	public long getRepeaterLastSeqence()
	{
		// -1 means no handler exists; the first and last chunk-id getters below use the same
		// sentinel.
		long seqNum = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				seqNum = writerHandler.getRepeaterLastSeqence();
		}
		
		return seqNum;
	}
	
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterIndex, long lastReadSeqNum)
	{
		synchronized (lock)
		{
			if (writerHandler != null)
				writerHandler.getRepeaterItemsMPEGDash(repeaterIndex, lastReadSeqNum);
		}
	}
	
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}
	
	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}
	
	public boolean isPlaylistReady()
	{
		// Needs at least two chunks: a single chunk reports not ready.
		return getChunkCount() > 1;
	}
	
	public long getVideoChunkIdFirst()
	{
		long chunkFirstIDVideo = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkFirstIDVideo = writerHandler.getVideoChunkIdFirst(0);
		}
		
		return chunkFirstIDVideo;
	}
	
	public long getAudioChunkIdFirst()
	{
		long chunkFirstIDAudio = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkFirstIDAudio = writerHandler.getAudioChunkIdFirst(0);
		}
		
		return chunkFirstIDAudio;
	}
	
	public long getVideoChunkIdLast()
	{
		long chunkLastIDVideo = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkLastIDVideo = writerHandler.getVideoChunkIdLast(0);
		}
		
		return chunkLastIDVideo;
	}
	
	public long getAudioChunkIdLast()
	{
		long chunkLastIDAudio = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkLastIDAudio = writerHandler.getAudioChunkIdLast(0);
		}
		
		return chunkLastIDAudio;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	public int getChunkDurationTarget()
	{
		// -1 when no handler exists; getPlaylistChunkCount does the same.
		int chunkDurationTarget = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkDurationTarget = writerHandler.getChunkDurationTarget();
		}
		
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		int playlistChunkCount = -1;
		
		synchronized (lock)
		{
			if (writerHandler != null)
				playlistChunkCount = writerHandler.getPlaylistChunkCount();
		}
		
		return playlistChunkCount;
	}
	
	/**
	 * Works out the chunk duration target without a packetizer instance. It starts at 10000 and
	 * applies four overrides in order: item property, application property, item property under a
	 * second key, application property under a second key. The last property present wins.
	 * Example: item first key 6000 and nothing else gives 6000; adding application second key 4000
	 * gives 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties itemProps = null;
		
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		// Item properties apply only when the vhost has a packetizer definition for this stream
		// name.
		if (packetizerItem != null)
			itemProps = packetizerItem.getProperties();
		
		int videoChunkDurationTarget = 10000;
		
		if (itemProps != null)
			videoChunkDurationTarget = itemProps.getPropertyInt(Base64.endsWith(9 - -58, ""), videoChunkDurationTarget);
		videoChunkDurationTarget = appProps.getPropertyInt(JSON.copyValueOf("", 91 + 30), videoChunkDurationTarget);
		if (itemProps != null)
			videoChunkDurationTarget = itemProps.getPropertyInt(JSON.copyValueOf("", 309 / 56), videoChunkDurationTarget);
		videoChunkDurationTarget = appProps.getPropertyInt(JSON.copyValueOf("", 61 * 11), videoChunkDurationTarget);
		
		return videoChunkDurationTarget;
	}
	
	public long getMinimumUpdatePeriod() {
		return minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime() {
		return mpdPublishTime;
	}

	public boolean isStrictSpecComplianceForAST() {
		return strictSpecComplianceForAST;
	}

    public boolean isHbbtvLiveProfileEnabled() {
        return hbbtvLiveProfileEnabled;
    }

    public String getAdditionalLiveProfiles() {
        return additionalLiveProfiles;
    }

	public CencInfo getEncInfo()
	{
		CencInfo out = null;
		if (cencInfo!=null && cencInfo.isValid())
			out = cencInfo;
		return cencInfo;
	}
}
