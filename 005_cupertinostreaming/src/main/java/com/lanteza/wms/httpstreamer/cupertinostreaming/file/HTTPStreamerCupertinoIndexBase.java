/*
 * Base for a per-stream playlist index that keeps two ordered lists of chunk items, one with every
 * chunk and one with key-frame-only chunks, and turns their start and stop timecodes into playlist
 * text, subtitle playlists and subtitle chunks. A list position is a chunk index: addIndexItem and
 * addIndexKeyFrameItem return it, playlists write it into chunk URIs, and getChunk and
 * getSubtitleChunk parse it back from the requested file name. The ten-argument init must run
 * first, because it stores the context and session and reads the relative-URI and caption flags.
 * The no-argument init reads duration and grouping targets once, on the first playlist request.
 * Loading media into a chunk is left to the subclass through fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;
	/**
	 * Every chunk in playback order; the index in this list is the chunk number used in URIs and
	 * in getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Chunks for key-frame-only renditions, indexed the same way as items but used only when the
	 * rendition reports isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	/**
	 * A null encInfo or encKeyFrameInfo makes isDoEncryption or isDoKeyFrameEncryption return
	 * false; playlist key tags come from each item's own enc info, not from these fields.
	 */
	protected CupertinoEncInfo encInfo = null, encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Target chunk length in milliseconds, as the divisions by 1000 in the playlist builders show;
	 * init() may replace it from properties.
	 */
	protected int chunkDurationTarget = 500;
	protected int keyFrameOnlyDurationTarget = 2000;
	/**
	 * True until init() has read its properties; it is then cleared so later playlist requests
	 * skip the lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Stream mode that streamModeToFileExtension turns into the chunk file extension; audio-only
	 * renditions may use a different mode per chunk.
	 */
	protected int streamMode = 1;
	/**
	 * Bitrates stay -1 until a setter stores a real value; getStreamBitrates adds audio and
	 * average video as they are.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrateAverage = -1;
	protected int videoBitratePeak = -1;
	protected int keyFrameOnlyBitrate = -1;
	
	protected double duration = 0.0;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	/**
	 * How many consecutive chunks one subtitle playlist entry and one subtitle chunk cover.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	protected boolean createKeyFrameOnlyPlaylist = false;
	
	/**
	 * Chooses 900000 or 0 as the offset written into each subtitle chunk's first line.
	 */
	protected boolean addTSOffset = false;

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uri, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		// Default codec ids on the codec info objects; callers that get these objects can change
		// them before getCodecsStr is called.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
		
		// Each lookup passes the value so far as its default, so the last source in the chain that
		// defines its key wins, and the field initializer is used when none does. Unlike init(),
		// this chain reads the instance's general properties, not its HTTP streamer properties.
		relativePlaylistItems = appContextProps.getPropertyBoolean(JSON.copyValueOf("", 7 - 27), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.copyValueOf("", 50 - 22), relativePlaylistItems);
		relativePlaylistItems = appContextProps.getPropertyBoolean(Base64.endsWith(31 + 17, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.endsWith(913 / 152, ""), relativePlaylistItems);
		
		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(JSON.copyValueOf("", 27 * 17), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(JSON.copyValueOf("", 59 * 25), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appContextProps.getPropertyBoolean(Base64.endsWith(19 * 51, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(JSON.copyValueOf("", 10 + 65), relativePlaylistPlaylists);

		// Caption flags check the context first and then the timed-text properties, so a
		// timed-text setting overrides the context.
		useWebVTTForVODCaptions = appContextProps.getPropertyBoolean(JSON.copyValueOf("", -26 - 50), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProps.getPropertyBoolean(Base64.endsWith(11 * 47, ""), useWebVTTForVODCaptions);

		useWebVTTForLiveCaptions = appContextProps.getPropertyBoolean(JSON.copyValueOf("", 33 * 21), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProps.getPropertyBoolean(Base64.endsWith(53 + 11, ""), useWebVTTForLiveCaptions);
		
		// The cast requires the context to be an HTTPStreamerApplicationContextCupertinoStreamer;
		// any other context type throws ClassCastException here and in the playlist methods.
		this.createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isCreateKeyFrameOnlyPlaylist();
		
		this.addTSOffset = appContextProps.getPropertyBoolean(JSON.copyValueOf("", -62 - 42), this.addTSOffset);
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Delegates with null agents; the base ignores bitrate and agents and always returns the
		// configured stream name.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String userAgent, String xAdBBAgent)
	{
		return this.streamName;
	}
	
	/**
	 * Resolves the stream name through the instance's play-alias resolver and returns only the
	 * name part of the result, dropping the extension. Returns null when the resolver returns
	 * null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String newStreamExt = "";
		String defaultStreamPrefix = JSON.copyValueOf("", 222 / 36);
		
		// The cast requires the instance to be an ApplicationInstance; the session is passed so
		// resolution can depend on it.
		String refStreamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);
		if (refStreamName != null)
		{
			// decodeStreamExtension returns the name at position 0 and the extension at position
			// 1.
			String[] fileStreamExt = ModuleUtils.decodeStreamExtension(refStreamName, defaultStreamPrefix);

			refStreamName = fileStreamExt[0];
			newStreamExt = fileStreamExt[1];
			boolean isAlias = (refStreamName.indexOf(JSON.copyValueOf("", 38 - -32)) >= 0);

			int pos = refStreamName.indexOf("");
			if (!isAlias && pos >= 0)
			{
				String username = refStreamName.substring(pos+1);
				refStreamName = refStreamName.substring(0, pos);

			}
		}

		return refStreamName;
	}
	
	/**
	 * No-op in the base; subclasses that hold resources can override close and open.
	 */
	@Override
	public void close()
	{
	}
	
	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streams = new ArrayList<String>();
		streams.add(this.streamName);
		return streams;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Holds one resolved name, or is empty when alias resolution returns null.
		List<String> streams = new ArrayList<String>();
		String refStreamName = adjustStreamName(this.streamName);
		if (refStreamName != null)
			streams.add(refStreamName);
		return streams;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		// A single entry, the sum of average video and audio bitrate; for example 800000 + 128000
		// gives 928000.
		bitrates.add((long) (this.videoBitrateAverage + this.audioBitrate));
		return bitrates;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition streamingRendition, long requestLen, boolean resetFlag)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int chunkIdx = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (chunkIdx >= 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if (streamingRendition.isKeyFrameOnly())
				item = (chunkIdx < itemKeyFrames.size()) ? itemKeyFrames.get(chunkIdx) : null;
			else
				item = (chunkIdx < items.size()) ? items.get(chunkIdx) : null;

			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIdx);
				fillChunk(item, chunk, streamingRendition, requestLen, resetFlag);
			}
		}

		return chunk;
	}

	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long requestLen, boolean resetFlag);

	/**
	 * Reads chunk duration target, key-frame-only target and caption grouping once, alternating
	 * context and HTTP streamer properties, with timed-text properties last for grouping.
	 * getPlaylistStr and getSubtitlelistStr both call it before using these fields.
	 */
	public void init()
	{
		if (init)
		{
			//App Context config properties
			WMSProperties appContextProps = appContext.getProperties();
			//App Instance HTTP streamer properties
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			//App Instance timed-text properties
			WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();

			chunkDurationTarget = appContextProps.getPropertyInt(JSON.copyValueOf("", 108 - 59), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.endsWith(43 * 27, ""), chunkDurationTarget);
			chunkDurationTarget = appContextProps.getPropertyInt(JSON.copyValueOf("", 63 - 49), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.copyValueOf("", 716 / 113), chunkDurationTarget);
			
			keyFrameOnlyDurationTarget = appContextProps.getPropertyInt(JSON.copyValueOf("", 87 - 55), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = appInstanceProps.getPropertyInt(Base64.endsWith(15 * 27, ""), keyFrameOnlyDurationTarget);

			numberGroupedCaptionChunks = appContextProps.getPropertyInt(Base64.endsWith(114 - 7, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = appInstanceProps.getPropertyInt(Base64.endsWith(29 * 29, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProps.getPropertyInt(Base64.endsWith(-28 - 26, ""), numberGroupedCaptionChunks);
			
			init  = false;
		}
	}
	
	/**
	 * Builds the key text for one item, or null when the item has no enc info, its method is not
	 * reported in the playlist, or a key-header method has no URL. A key-header method yields a
	 * tag with optional hex IV, key format and version, with the URL substituted into a template.
	 * A PlayReady method yields an IV line plus a format line built from the header.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String keyTag = null;
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();

			// Only methods reported in the playlist produce a tag
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					// Leaves keyTag null, so the playlist writes no key line for this item.
					if (encURL == null)
						return keyTag;
					
					String tmpStr2 = "";
					byte[] encIV = encInfo.getEncIVBytes();
					if (encIV != null)
						tmpStr2 += Base64.endsWith(6 - 34, "") + BufferUtils.encodeHexString(encIV);

					if (encInfo.getEncKeyFormat() != null)
						tmpStr2 += Base64.endsWith(27 - 22, "") + encInfo.getEncKeyFormat() + "";
					
					if (encInfo.getEncKeyFormatVersion() != null)
						tmpStr2 += JSON.copyValueOf("", 70 - 58) + encInfo.getEncKeyFormatVersion() + "";
					
					keyTag = Base64.endsWith(45 - 19, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + tmpStr2+"\n";

					String queryStr = "";
					if (encURL.indexOf("") >= 0)
						queryStr = "";

					keyTag = keyTag.replace(Base64.endsWith(79 + 16, ""), 
							encURL + queryStr + Base64.endsWith(-23 - -21, "") + "" + 
									JSON.copyValueOf("", -47 - -36));
				}

				// This check runs independently of the key-header one. If both are true and a
				// header exists, the PlayReady text replaces the tag built above.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String playReadyHeader = encInfo.getEncPlayReadyHeader();
					if (playReadyHeader != null)
					{
						String playReadyIV = "";
						
						byte[] encIV = encInfo.getEncIVBytes();
						if (encIV != null)
							playReadyIV += Base64.endsWith(28 - -4, "") + BufferUtils.encodeHexString(encIV)+"\n";

						String playReadyAMLKeyFormat = JSON.copyValueOf("", 63 * 49);
						playReadyAMLKeyFormat = playReadyAMLKeyFormat.replace("", playReadyHeader);

						keyTag = playReadyIV+playReadyAMLKeyFormat+"\n";
					}
				}
			}
		}
		return keyTag;
	}

	@Override
	public String getPlaylistStr(CupertinoStreamingRendition streamingRendition)
	{
		boolean keyFrameOnly = streamingRendition.isKeyFrameOnly();
		
		init();
		
		StringBuffer sb = new StringBuffer();
		
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getCodecStringFormatId();

		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isPacketizeAllStreamsAsTS();
		
		int allowCacheVal = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getVODPlaylistAllowCaching();
		String extXPlaylistTypeVal = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getVODPlaylistType();
		boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isEnableExtXAllowCache();
		boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isEnableExtXIndependentSegments();
		
		sb.append(Base64.endsWith(59 * 63, ""));
		if (extXVersion>0)
			sb.append(Base64.endsWith(12 - -41, "").replace("", extXVersion + "") + "\n");

		String tmpStr = "";
		List<IHTTPStreamerCupertinoIndexItem> itemListToUse = null;
		
		long maxDuration = 10;
		if (keyFrameOnly)
		{
			itemListToUse = itemKeyFrames;
			// The division is integer division before rounding, so a 500 ms target gives 0 and
			// 2500 gives 2.
			tmpStr = Math.round(keyFrameOnlyDurationTarget/1000) + "";
		}
		else
		{
			itemListToUse = items;
			tmpStr = Math.round(chunkDurationTarget/1000) + "";
		}

		try
		{
			// tmpStr always holds a whole number here, so this parse replaces the initial 10.
			maxDuration = Long.parseLong(tmpStr);
		}
		catch (Exception ex)
		{}
		
		long lastTimecode = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = itemListToUse.iterator();
		// Durations are measured from the first item's start, not from zero, so a stream whose
		// first chunk starts late gets a correct first length.
		if (itemListToUse.size() > 0)
			lastTimecode = itemListToUse.get(0).getStartTimecode();
		
		// Raise maxDuration to the longest actual chunk duration.
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();

			// Each length is measured from the running lastTimecode, not from the item's own
			// start. In whole-second mode lastTimecode moves by the rounded seconds, so rounding
			// error does not build up. For example, stops at 10400 and 20900 give 10 s, then 10900
			// ms, which rounds to 11 s.
			int chunkDuration = (int) (item.getStopTimecode()-lastTimecode);

			// Floating-point mode rounds up, so a 10.2 s chunk raises the target to 11, while the
			// written duration stays 10.2. Whole-second mode rounds to nearest.
			int chunkDurationSecDouble = (int) (floatingPointDurations ? Math.ceil(chunkDuration/1000.0) : Math.round(chunkDuration/1000.0));
			// A chunk never counts as shorter than one second, so a very short chunk still yields
			// 1.
			if (chunkDurationSecDouble <= 0)
				chunkDurationSecDouble = 1;
			
			if (chunkDurationSecDouble > maxDuration)
				maxDuration = chunkDurationSecDouble;
			
			if(floatingPointDurations)
				lastTimecode += chunkDuration;
			else
				lastTimecode += (chunkDurationSecDouble * 1000);
		}

		long targetDuration = maxDuration;
		// Sequence numbering starts at 0 and rises by one per written entry, matching each item's
		// list position.
		long mediaSequence = 0;
		
		// Allow-cache setting
		if (allowCacheVal != 0 && enableExtXAllowCache)
		{
			String value = (allowCacheVal > 0) ? JSON.copyValueOf("", 43 * 15) : Base64.endsWith(11 * 59, "");
			sb.append(JSON.copyValueOf("", 1385 / 246)+value+"\n");
		}

		// VOD playlist type
		if (extXPlaylistTypeVal != null)
			sb.append(Base64.endsWith(13 * 15, "")+extXPlaylistTypeVal+"\n");

		if (enableExtXIndependentSegments)
			sb.append(Base64.endsWith(125 + 67, ""));

		sb.append(JSON.copyValueOf("", 6 - -11)+targetDuration+""+"\n");
		sb.append(Base64.endsWith(-59 - -51, "")+mediaSequence+"\n");
		// Key-frame-only playlists get one more header line.
		if (keyFrameOnly)
			sb.append(JSON.copyValueOf("", 140 / 41));

		String lastKeyTag = "";
		String queryStr = Base64.endsWith(-7 - 4, "");

		// Write one entry per chunk
		lastTimecode = 0;
		iter = itemListToUse.iterator();
		if (itemListToUse.size() > 0)
			lastTimecode = itemListToUse.get(0).getStartTimecode();

		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			
			// Emit the key tag only when it changes
			String keyTag = buildKeyTag(item);
			// A key line is written only when it differs from the last one written; a null tag
			// leaves lastKeyTag unchanged, so an item without encryption between two items with
			// the same key does not repeat it.
			if (keyTag != null && !keyTag.equals(lastKeyTag))
			{
				lastKeyTag = keyTag;
				sb.append(keyTag);
			}

			// Calculate duration
			String duration = "";
			if(floatingPointDurations)
			{
				long chunkDurationDouble = item.getStopTimecode()-lastTimecode;
				// Exact milliseconds as seconds, for example 10400 ms gives "10.4".
				duration = chunkDurationDouble/1000.0+"";
				
				lastTimecode += chunkDurationDouble;
			}
			else
			{
				int chunkDurationDouble = (int) Math.round((item.getStopTimecode()-lastTimecode)/1000.0);
				// Same one-second floor as the first pass, keeping both passes in step.
				if (chunkDurationDouble <= 0)
					chunkDurationDouble = 1;
				
				lastTimecode += (chunkDurationDouble*1000);
				duration = chunkDurationDouble+"";
			}
			
			// relativePlaylistItems picks which of two URI templates is used for each chunk.
			String tmpStr2 = (relativePlaylistItems) ? Base64.endsWith(43 - -42, "") : JSON.copyValueOf("", 471 / 122);
			String chunkName = "";
			
			// Audio-only renditions take the stream mode from audioCodec: 1 maps to 4, 2 to 2 and
			// 10 to 3, and any other codec keeps streamMode. packetizeAllStreamsAsTS then forces
			// mode 1.
			int streamModeTemp = this.streamMode;
			if (streamingRendition.isAudioOnly())
			{
				switch (this.audioCodec)
				{
					case 1:
						streamModeTemp = 4;
						break;
					case 2:
						streamModeTemp = 2;
						break;
					case 10:
						streamModeTemp = 3;
						break;
					default:
						break;
				}

				if (packetizeAllStreamsAsTS)
					streamModeTemp = 1;
			}

			sb.append(Base64.endsWith(947 / 248, "")+duration+""+titleStr+"\n");

			// Key-frame-only playlists get an extra line per chunk
			if (keyFrameOnly)
				sb.append(JSON.copyValueOf("", -49 - 41)+titleStr+"\n");
			
			// Fills the URI template with the query string, the current sequence number and the
			// file extension for streamModeTemp.
			sb.append( tmpStr2.replace(Base64.endsWith(45 * 37, ""), "".replace(Base64.endsWith(366 / 72, ""), queryStr).replace(JSON.copyValueOf("", 1118 / 208), mediaSequence + "")).replace(Base64.endsWith(32 + 106, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamModeTemp)) + "\n");
			++mediaSequence;
		}
		// The closing line is written even when the list is empty, giving a playlist with headers
		// and no entries.
		sb.append(JSON.copyValueOf("", 17 - 11));

		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		// Returns the new item's position, which is the index getChunk later parses from its file
		// name; the first call returns 0.
		items.add(indexItem);
		return items.size()-1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		itemKeyFrames.add(indexItem);
		return itemKeyFrames.size()-1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx)
	{
		// Only the upper bound is checked; a negative index reaches List.get and throws.
		if (idx < items.size())
			return items.get(idx);
		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int idx)
	{
		if (idx < itemKeyFrames.size())
			return itemKeyFrames.get(idx);
		return null;
	}
	
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}


	@Override
	public boolean isDoEncryption()
	{
		// Reflects only the index-level enc info; playlist key lines depend on each item's enc
		// info.
		return (encInfo != null);
	}

	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return (encKeyFrameInfo != null);
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return this.encKeyFrameInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return (this.encInfo == null) ? null : this.encInfo.getEncUrl();
	}

	@Override
	public String getEncKeyFrameURL()
	{
		return (this.encKeyFrameInfo == null) ? null : this.encKeyFrameInfo.getEncUrl();
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return this.streamName;
	}

	@Override
	public int getStreamMode()
	{
		return this.streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	@Override
	public int getAudioBitrate()
	{
		return this.audioBitrate;
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition ignore)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	@Override
	public int getVideoBitrateAverage()
	{
		return this.videoBitrateAverage;
	}

	@Override
	public void setVideoBitrateAverage(int videoBitrateAverage)
	{
		this.videoBitrateAverage = videoBitrateAverage;
	}

	@Override
	public int getVideoBitratePeak()
	{
		return this.videoBitratePeak;
	}

	@Override
	public void setVideoBitratePeak(int videoBitratePeak)
	{
		this.videoBitratePeak = videoBitratePeak;
	}
	
	@Override
	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		String codecs = null;
		
		String audioCodecsVal = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String videoCodecsVal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		if (videoCodecsVal != null && audioCodecsVal != null)
			codecs = videoCodecsVal + "" + audioCodecsVal;
		else if (videoCodecsVal != null)
			codecs = videoCodecsVal;
		else if (audioCodecsVal != null)
			codecs = audioCodecsVal;
		
		return codecs;
	}

	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	@Override
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}
	
	@Override
	public String getResolutionStr()
	{
		return formatResolution(this.codecInfoVideo);
	}
	
	/**
	 * Returns null unless both display width and height are positive.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolution = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolution = width + "" + height;
		}
		return resolution;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return this.timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
	{
		this.captionProviderWebVTT = captionProvider;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return this.captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider)
	{
		this.captionProviderCEA608 = captionProvider;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return this.captionProviderCEA608;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	@Override
	public String getSubtitlelistStr(String lastDownloadChunkFilename, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo)
	{
		init();

		// Integer arithmetic: with 25 chunks of 500 ms, 12500 / 1000 gives 12, which becomes the
		// starting target.
		String tmpStr = Math.round(numberGroupedCaptionChunks * chunkDurationTarget / 1000) + "";

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isFloatingPointDurations();

		long maxDuration = 250;
		try
		{
			maxDuration = Long.parseLong(tmpStr);
		}
		catch (Exception ex)
		{}

		// The context's subtitle list name is joined with the caller's file name to form the base
		// name in each URI.
		String mediaFilename = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).getSubtitleChunkListName() + "" + "" + lastDownloadChunkFilename;

		long nextTimecode = 0;
		long targetChunkSizeMS = 0;
		boolean keyFrameOnly = requestInfo.rendition.isKeyFrameOnly();

		int itemsSize = 0;
		if (keyFrameOnly)
			itemsSize = this.itemKeyFrames.size();
		else
			itemsSize = this.items.size();

		StringBuffer playlistStr = new StringBuffer();
		int chunkCount = 0;

		// An empty list logs a warning and leaves chunkCount at 0, so only headers and the closing
		// line are written.
		if (itemsSize <= 0)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(JSON.copyValueOf("", 39 - -21) + this.streamName + Base64.endsWith(33 * 59, ""));
		}
		else
		{
			nextTimecode = items.get(0).getStartTimecode();
			// Ceiling division: 60 items in groups of 25 gives (60 + 24) / 25 = 3 entries.
			chunkCount = (itemsSize + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		}
	
		// Each playlist entry covers a group of numberGroupedCaptionChunks chunks
		int idx = 0;
		for (int i = 0; i < chunkCount; i++)
		{
			// The last group is clipped to the list end; with 60 items the groups span 0 to 24, 25
			// to 49 and 50 to 59.
			int lastIdx = Math.min(itemsSize-1, idx + numberGroupedCaptionChunks - 1);

			// Timecodes come from items even when the size came from the key-frame list.
			long duration = items.get(lastIdx).getStopTimecode() - nextTimecode;
			// The rounded length can raise the target above the configured group length.
			int discretetargetChunkSizeS = (int) Math.round(duration/1000.0);
			maxDuration = Math.max(maxDuration, discretetargetChunkSizeS);
			
			String duration_string;
			if (floatingPointDurations)
			{
				duration_string = duration / 1000.0 + "";
				nextTimecode += duration;
			} 
			else
			{
				// As in getPlaylistStr, whole-second mode floors at 1 and advances by the rounded
				// seconds so rounding error does not build up.
				if (discretetargetChunkSizeS <= 0)
					discretetargetChunkSizeS = 1;
				nextTimecode += discretetargetChunkSizeS * 1000;
				duration_string = discretetargetChunkSizeS + "";
			}

			// A language parameter is added only when the request carries a language.
			String langStr = "";
			if (requestInfo.languageStr != null)
				langStr = JSON.copyValueOf("", 19 * 17) + requestInfo.languageStr;
			
			String titleParam = "";
			if (requestInfo.titleStr != null)
			{
				try
				{
					// The title is turned into bytes with the charset shown and Base64-encoded
					// with the option flag shown; any exception, such as an unsupported charset,
					// drops the title parameter.
					String title = Base64.encodeBytes(requestInfo.titleStr.getBytes(JSON.copyValueOf("", 84 + 29)), 8).replace("", "").replace("", "");
					titleParam = Base64.endsWith(973 / 198, "") + title;
				}
				catch (Exception ex)
				{
					titleParam = "";
				}
			}

			// relativePlaylistItems chooses between two URI templates, as for media chunks.
			String chunkString = (relativePlaylistItems) ? JSON.copyValueOf("", 455 / 71) : Base64.endsWith(43 * 35, "");

			playlistStr.append(JSON.copyValueOf("", 82 - 24) + duration_string + "" + titleStr + "\n");
			// Fills the template with the media file name, the group's first chunk index, the
			// language and the title parameters.
			playlistStr.append(chunkString.replace(Base64.endsWith(-41 - -25, ""), "".replace(JSON.copyValueOf("", 39 + 14), mediaFilename).replace(Base64.endsWith(53 + 6, ""), idx + "")).replace(Base64.endsWith(19 * 49, ""), "").replace(JSON.copyValueOf("", 581 / 116), langStr).replace(JSON.copyValueOf("", -35 - 44), titleParam) + "\n");

			// Advances to the next group's first index, clipped to the last item.
			idx = Math.min(itemsSize-1, idx + numberGroupedCaptionChunks);
		}

		StringBuffer resultStr = new StringBuffer();
		
		resultStr.append(JSON.copyValueOf("", 853 / 132));
		
		if (extXVersion > 0)
			resultStr.append(JSON.copyValueOf("", 59 * 47).replace("", extXVersion + "") + "\n");

		resultStr.append(JSON.copyValueOf("", 6 + 14) + maxDuration+""+"\n");
		resultStr.append(Base64.endsWith(11 + 20, ""));

		resultStr.append(playlistStr);
		
		resultStr.append(JSON.copyValueOf("", -54 - 43));
		return resultStr.toString();
	}

	@Override
	public String getSubtitleChunk(String lastDownloadChunkFilename, String language, boolean encoding)
	{
		String chunkString = "";
		
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(lastDownloadChunkFilename);
	
		if (chunkIndex >= 0)
		{
			// Clipping to the list end keeps the last group short rather than out of range.
			int lastIndex = Math.min(chunkIndex + numberGroupedCaptionChunks - 1, items.size() - 1);

			IHTTPStreamerCupertinoIndexItem item = null;
			item = (chunkIndex < items.size()) ? items.get(chunkIndex) : null;
			
			if (item != null)
			{
				IHTTPStreamerCupertinoIndexItem lastItem = null;
				lastItem = (lastIndex < items.size()) ? items.get(lastIndex) : null;

				if (lastItem != null)
				{
					chunkString = String.format(Base64.endsWith(406 / 69, ""), Long.valueOf(addTSOffset ? 900000L : 0L))+"\n";
					ITimedTextProviderWebVTT captionProvider = this.getWebVTTCaptionProvider();
					// Without a provider or a caption request, only the header line is returned.
					if (captionProvider != null && this.timedTextRequest != null)
					{
						TimedTextWebVTTDataSet ds = captionProvider.getTimedTextWebVTT(language, item.getStartTimecode(), lastItem.getStopTimecode());
						if (ds != null && !ds.isEmpty())
						{
							// The map values are iterated in the map's own order, so cue order
							// follows that map.
							Iterator<TimedTextWebVTT> iter = ((Collection<TimedTextWebVTT>) (Collection) ds.getTimedTextMap().values()).iterator();
							while (iter.hasNext())
							{
								TimedTextWebVTT ttString = iter.next();
								String formattedString = TimedTextConversionUtils.formatWebVTTCaption(ttString);
								// Captions that format to null are skipped, not written as empty
								// cues.
								if (formattedString != null)								
									chunkString += formattedString;
							}
						}
					}
				}
			}
		}

		return chunkString;
	}
	
	public String formatCaptionTime(long millis)
	{
		return TimeUtils.formatMilliseconds(millis);
	}

	@Override
	public boolean isReloadMediaList()
	{
		return this.reloadMediaList;
	}
	
	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return this.useWebVTTForVODCaptions;
	}
	
	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}
	
	/**
	 * Set from context and timed-text properties in the ten-argument init and changeable here.
	 */
	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}
	
	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return this.createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return this.keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate)
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}
	
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
}
