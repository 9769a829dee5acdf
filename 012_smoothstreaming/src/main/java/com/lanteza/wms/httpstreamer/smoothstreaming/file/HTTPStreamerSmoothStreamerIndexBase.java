/*
 * Builds a per-stream index of audio and video entries keyed by bitrate strings, renders it as
 * playlist text, and serves media fragments from it. init stores the session, context and play
 * range, reads the major and minor version numbers from context and then instance properties, and
 * sets up key info plus one encryptor per media type when that info is complete. Subclasses
 * register entries through addVideoEntry and addAudioEntry, and indexFile then opens them, prunes
 * and rekeys them, and picks the primary tracks. getPlaylistStr reads those primary entries, while
 * getFragment looks up an entry by track id under fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	
	/**
	 * Returned and replaced only through getTitleStr and setTitleStr; getPlaylistStr does not read
	 * it.
	 */
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream=null;
	
	
	/**
	 * Keyed by bitrate string. indexFile replaces this map with a rebuilt one whose keys may
	 * differ from the ones callers passed to addVideoEntry.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Insertion order of video keys. It decides primaryVideo and the track order of the playlist
	 * when there is no transcoder VOD session. A key can appear twice, because addVideoEntry
	 * appends without checking.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * First key of videoOrder that is still in videoEntries. It is null only while no video entry
	 * is kept.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	
	/**
	 * Defaults of 2 and 1 hold unless a context or instance property overrides them. A major
	 * version of 2 or more selects the longer header and track formats in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Stays null unless init found complete key info. The two encryptors are created only when
	 * this is non-null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Copied from init. The playlist reads the play range from each entry, not from these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Holds -1 until setIndexVideoStartTimecode is called; this class only stores it.
	 */
	protected long indexVideoStartTimecode = -1;
	/**
	 * Serializes the lookup and fetch inside getFragment, so concurrent fragment requests on one
	 * index run one at a time.
	 */
	protected Object fragLock = new Object();
	
	protected boolean reloadMediaList = false;
	
	/**
	 * Returns a new single-element list on each call, so callers can modify it without affecting
	 * the index.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	/**
	 * Fields are assigned before anything else because later steps depend on them: appInstance for
	 * properties, and contextStr for the log line written by setPlayReadyKeyInfo.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();
		
		// The context value is read first and is passed as the default for the instance lookup, so
		// an instance property overrides a context property. For example, context major 1 with no
		// instance value gives 1; an instance value of 2 gives 2.
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(JSON.startsWith("", 19 * 43), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(Base64.endsWith(39 - -60, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(JSON.startsWith("", 18 - 38), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(Base64.endsWith(31 - 56, ""), smoothStreamingMediaMinorVersion);
		
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// This local shadows the field. A null result is replaced with an empty key info object so
		// that the mod-function hook below always receives an object it can fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		// The cast means the session must be a HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		
		// Key info that the lookup or the hook left incomplete is dropped. setPlayReadyKeyInfo
		// then creates no encryptors, and getPlaylistStr adds no key-based protection block.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}
	
	/**
	 * When passed non-null key info, this creates two separate encryptors, one for audio and one
	 * for video, each initialized from the same key info, and logs the key id and algorithm. A
	 * null argument only clears the key info field.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;

		if (playReadyKeyInfo != null)
		{
			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
			this.playReadyEncryptorAudio.init(this.playReadyKeyInfo);

			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
			this.playReadyEncryptorVideo.init(this.playReadyKeyInfo);

			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.endsWith(10 - -14, "")+contextStr+JSON.startsWith("", 498 / 86)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.endsWith(1067 / 230, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * The first bitrate ever added becomes primaryVideo. Adding the same bitrate again replaces
	 * the map value but appends a second copy of the key to videoOrder.
	 */
	protected void addVideoEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(bitrateStr, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(bitrateStr);
		
		if (primaryVideo == null)
			primaryVideo = bitrateStr;
	}
	
	/**
	 * Audio keeps no order list. The first bitrate added becomes primaryAudio, and only that entry
	 * survives indexFile.
	 */
	protected void addAudioEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(bitrateStr, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = bitrateStr;
	}
	
	/**
	 * Does nothing when no entries were added. Otherwise it opens the entries, drops video entries
	 * that do not report isVideo, and rebuilds both maps under final keys. It then recomputes
	 * primaryVideo and primaryAudio and numbers the tracks.
	 */
	public void indexFile()
	{
		int numAudioEntries = audioEntries.size();
		int numVideoEntries = videoEntries.size();
		
		if (numAudioEntries != 0 || numVideoEntries != 0)
		{
			HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
			
			// The primary audio entry is captured before the maps are rebuilt. It is the only
			// audio entry that is opened and kept; every other audio entry is discarded.
			if (primaryAudio != null)
				audioEntry = audioEntries.get(primaryAudio);
			
			if (true)
			{
				List<String> bitrateToRemove = new ArrayList<String>();				
				// Every video entry is opened through indexEntry. Keys are removed afterwards from
				// a separate list because removing them from the key set during this iteration
				// would throw ConcurrentModificationException.
				Iterator<String> itr = videoEntries.keySet().iterator();
				while(itr.hasNext())
				{
					String bitrate = itr.next();
					
					HTTPStreamerSmoothStreamerIndexEntry videoEntryEnt = videoEntries.get(bitrate);
					
					indexEntry(videoEntryEnt);
					
					if (videoEntryEnt.isVideo() == false)
						bitrateToRemove.add(bitrate);	
				}
				if (bitrateToRemove.size() > 0)
				{
					Iterator<String> itrBitrateToRemove = bitrateToRemove.iterator();
					while(itrBitrateToRemove.hasNext())
					{
						videoEntries.remove(itrBitrateToRemove.next());
					}
					
					// After removals, primaryVideo becomes the first key in videoOrder that is
					// still present. It stays null if every entry was removed.
					primaryVideo = null;
					
					itr = videoOrder.iterator();
					while(itr.hasNext())
					{
						String bitrate = itr.next();
						if (videoEntries.containsKey(bitrate))
						{
							primaryVideo = bitrate;
							break;
						}
					}
					
				}				
			}
			

			// Decides whether configured bitrates replace measured ones as map keys. The cast
			// requires a HTTPStreamerApplicationContextSmoothStreamer context.
			boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

			if (audioEntry != null)
			{
				// The rebuilt audio map holds at most the one primary entry. It ends up empty,
				// with primaryAudio null, when the entry is not audio after opening or reports a
				// bitrate of 0 or less.
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

				primaryAudio = null;
				
		    	indexEntry(audioEntry);
		    	
		    	if (audioEntry.isAudio())
		    	{
		    		int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
			    	if (audioBitrate > 0)
					{
			    		// The key defaults to the measured bitrate. With the SMIL flag set, it
			    		// uses the entry bitrate if that is positive, and otherwise the playlist
			    		// bitrate. Example: measured 128000, entry bitrate 0, playlist "96000" and
			    		// the flag set gives the key "96000".
			    		String audioKey = audioBitrate+"";
			    		
						String audioBitrateStr = null;
						if (audioEntry.getEntryBitrateAudio() > 0)
							audioBitrateStr = audioEntry.getEntryBitrateAudio()+"";
						else if (audioEntry.getPlaylistBitrate() != null)
							audioBitrateStr = audioEntry.getPlaylistBitrate();
						
						if (useSMILBitrates && audioBitrateStr != null)
							audioKey = audioBitrateStr;
							
						audioEntriesTmp.put(audioKey, audioEntry);

						if (primaryAudio == null)
							primaryAudio = audioKey;
					}
		    	}
		    	
		    	audioEntries = audioEntriesTmp;
			}
			
			
			// The video map is rebuilt by walking videoOrder. Keys removed above return null and
			// are skipped, and entries with a video bitrate of 0 or less are dropped. The key
			// follows the same rule as audio. Two entries that resolve to the same key leave the
			// later one in the map and the key twice in the order list.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			List<String> videoOrderTmp = new ArrayList<String>();
			
			primaryVideo = null;

			Iterator<String> itr = videoOrder.iterator();
			while(itr.hasNext())
			{
				String bitrate = itr.next();
				
				HTTPStreamerSmoothStreamerIndexEntry videoEntryEnt = videoEntries.get(bitrate);
				if (videoEntryEnt != null)
				{
			    	int videoBitrate = videoEntryEnt.getMediaInfoVideo().getVideoBitrate();
			    	if (videoBitrate > 0)
					{
			    		String videoKey = videoBitrate+"";
			    		
						String videoBitrateStr = null;
						if (videoEntryEnt.getEntryBitrateVideo() > 0)
							videoBitrateStr = videoEntryEnt.getEntryBitrateVideo()+"";
						else if (videoEntryEnt.getPlaylistBitrate() != null)
							videoBitrateStr = videoEntryEnt.getPlaylistBitrate();
						
						if (useSMILBitrates && videoBitrateStr != null)
							videoKey = videoBitrateStr;
						
						videoEntriesTmp.put(videoKey, videoEntryEnt);
						videoOrderTmp.add(videoKey);
						
						if (primaryVideo == null)
							primaryVideo = videoKey;
					}
				}
			}
			videoEntries = videoEntriesTmp;
			videoOrder = videoOrderTmp;

			// Must run after both maps are replaced, because the indexes follow the final maps.
			assignEntryIndexes();
		}
	}
	
	// Numbers the video and audio entries in the iteration order of their maps
	private final void assignEntryIndexes()
	{
		Iterator<String> itr = null;
		int i=0;
		
		// Each media type counts from 0, in HashMap iteration order. Video indexes therefore need
		// not match videoOrder or the index attribute that getPlaylistStr writes.
		itr = videoEntries.keySet().iterator();
		i=0;
		while(itr.hasNext())
		{
			String bitrate = itr.next();
			videoEntries.get(bitrate).setIndex(i++);
		}
		
		itr = audioEntries.keySet().iterator();
		i=0;
		while(itr.hasNext())
		{
			String bitrate = itr.next();
			audioEntries.get(bitrate).setIndex(i++);
		}
	}
	
	/**
	 * Opens the entry with the session, the instance and the configured version numbers. indexFile
	 * ignores the returned isOpen flag and checks isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry videoEntryEnt)
	{
		videoEntryEnt.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return videoEntryEnt.isOpen();
	}
	
	/**
	 * Builds a new HashSet on each call, so an entry present in both maps is listed once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * Exceptions from one entry are swallowed so that the remaining entries are still closed.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = allEntries.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntery = (HTTPStreamerSmoothStreamerIndexEntry)itr.next();
			try
			{
				videoEntery.close();
			}
			catch(Exception e) {}
		}
		
		allEntries.clear();
	}
	
	public void open()
	{
	}
	
	
	/**
	 * Needs indexFile to have run, so that primaryVideo and primaryAudio name keys in the maps.
	 * Text is emitted in a fixed order: header, audio block, video block, optional protection
	 * block, closing text. Audio and video blocks appear only when the matching map is non-empty.
	 */
	public String getPlaylistStr()
	{
		StringBuffer playlist = new StringBuffer();
		
		playlist.append(Base64.endsWith(-56 - -19, ""));

		HTTPStreamerSmoothStreamerIndexEntry firstVideoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry firstAudioEntry = null;
		
		SmoothStreamingMediaInfoVideo firstMediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio firstMediaInfoAudio = null;
		
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		// When a transcoder VOD session exists, the video track list comes from the session's
		// destination index instead of from videoEntries.
		TranscoderVODSession vodTranscodeSession = this.httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex streamerSmoothStreamerTranscoderVODIndex = null;
		
		if (vodTranscodeSession != null)
			streamerSmoothStreamerTranscoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)this.httpStreamerSession.getTranscoderVODIndex();
				
		// Ends up as the larger of the primary video and primary audio durations and is written
		// into the header.
		long videoDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			firstVideoEntry = (HTTPStreamerSmoothStreamerIndexEntry)videoEntries.get(primaryVideo);
			
			// Media protection info from an entry is used unless that entry decrypts. The audio
			// block below runs later, so audio info wins when both entries carry some.
			if (firstVideoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = firstVideoEntry.getPlayReadyMediaInfo();
				if (firstVideoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			firstMediaInfoVideo = firstVideoEntry.getMediaInfoVideo();
			
			long duration = firstMediaInfoVideo.getVideoTrackDuration();
			
			// When the entry has a play range, the duration becomes the span of its fragments: the
			// end of the last fragment, or the track duration if that end is negative, minus the
			// first timecode. Example: fragments at 2000 and 8000 with a last end of 10000 give
			// 8000; with end -1 and track duration 12000 they give 10000.
			if (firstVideoEntry.getPlayStart() > 0 || firstVideoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> smil_tmpEntries = firstVideoEntry.getVideoFrags();
				if (smil_tmpEntries.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstEntry = (SmoothStreamerIndexBaseFrag)smil_tmpEntries.get(smil_tmpEntries.firstKey());
					SmoothStreamerIndexBaseFrag lastEntry = (SmoothStreamerIndexBaseFrag)smil_tmpEntries.get(smil_tmpEntries.lastKey());
					
					long endTimecode = (lastEntry.endTimecode < 0)?duration:lastEntry.endTimecode;
				
					duration = endTimecode-firstEntry.timecode;
				}
			}
			
			if (duration > videoDuration)
				videoDuration = duration;
		}
				
		if (audioEntries.size() > 0)
		{
			firstAudioEntry = (HTTPStreamerSmoothStreamerIndexEntry)audioEntries.get(primaryAudio);
			
			if (firstAudioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = firstAudioEntry.getPlayReadyMediaInfo();
				if (firstAudioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			firstMediaInfoAudio = firstAudioEntry.getMediaInfoAudio();
			
			long duration = firstMediaInfoAudio.getAudioTrackDuration();
			
			if (firstAudioEntry.getPlayStart() > 0 || firstAudioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> smil_tmpEntries = firstAudioEntry.getAudioFrags();
				if (smil_tmpEntries.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstEntry = (SmoothStreamerIndexBaseFrag)smil_tmpEntries.get(smil_tmpEntries.firstKey());
					SmoothStreamerIndexBaseFrag lastEntry = (SmoothStreamerIndexBaseFrag)smil_tmpEntries.get(smil_tmpEntries.lastKey());

					long endTimecode = (lastEntry.endTimecode < 0)?duration:lastEntry.endTimecode;
				
					duration = endTimecode-firstEntry.timecode;
				}
			}
			
			if (duration > videoDuration)
				videoDuration = duration;			
		}
		
		// The header carries the major and minor version numbers and the longest track duration
		// computed above.
		playlist.append(JSON.startsWith("", -46 - 33) + smoothStreamingMediaMajorVersion + Base64.endsWith(33 * 19, "") + smoothStreamingMediaMinorVersion + Base64.endsWith(-38 - -52, "") + videoDuration + Base64.endsWith(101 - 99, "") + "\n");
		
		if (firstAudioEntry != null)
		{
			// Built from up to three pieces, added only when present: play start above 0, play
			// duration above 0, and a non-null NGRP. A separator goes between pieces, and a prefix
			// is added when any piece exists; otherwise fixed fallback text is used.
			String drmInfo = "";
			
			long playStart = firstAudioEntry.getPlayStart();
			long playDuration = firstAudioEntry.getPlayDuration();
			String ngrp = firstAudioEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (drmInfo.length() > 0)
					drmInfo += JSON.startsWith("", 35 - 12);
				
				drmInfo += Base64.endsWith(126 - 104, "")+playStart;
			}
			if (playDuration > 0)
			{
				if (drmInfo.length() > 0)
					drmInfo += JSON.startsWith("", -10 - -7);
				
				drmInfo += JSON.startsWith("", -40 - -14)+playDuration;
			}
			if (ngrp !=null)
			{
				if (drmInfo.length() > 0)
					drmInfo += JSON.startsWith("", 825 / 244);
				
				drmInfo += JSON.startsWith("", 49 + 114)+ngrp;
			}
			
			if (drmInfo.length() > 0)
				drmInfo = JSON.startsWith("", 11 * 57) + drmInfo;
			else
				drmInfo = Base64.endsWith(5 + 93, "");
			
			// Version 2 and above writes a header that includes the primary entry's fragment count
			// and the number of audio entries; older versions write only the fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				playlist.append(JSON.startsWith("", 2 + 3) + firstAudioEntry.getAudioFrags().size() + Base64.endsWith(59 * 57, "") + audioEntries.size() + Base64.endsWith(9 - 54, "") + Base64.endsWith(26 - 35, "") + Base64.endsWith(-2 + 101, "") + drmInfo + JSON.startsWith("", 23 * 7) + "\n");
			}
			else
			{
				playlist.append(Base64.endsWith(18 - -2, "") + firstAudioEntry.getAudioFrags().size() + Base64.endsWith(62 - 10, "") + JSON.startsWith("", 729 / 203) + JSON.startsWith("", -14 - -47) + drmInfo + Base64.endsWith(182 / 50, "") + "\n");
			}
			
			// Writes one track line per audio entry, using the map key as the bitrate text. The
			// wave format bytes are hex-encoded into an attribute whose name depends on the major
			// version.
			Iterator<String> itr = audioEntries.keySet().iterator();
			while(itr.hasNext())
			{
				String bitrate = (String)itr.next();
				HTTPStreamerSmoothStreamerIndexEntry audioEntery = audioEntries.get(bitrate);
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntery.getMediaInfoAudio();
				
				String optionalStr = bitrate;
				String mediaWaveTag = "";
				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String nameStr = ((smoothStreamingMediaMajorVersion >= 2)?Base64.endsWith(110 + 116, ""):JSON.startsWith("", -5 - 44));
					
					mediaWaveTag = " "+ nameStr + JSON.startsWith("", -28 - -61) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
				}
								
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = mediaInfoAudio.getAudioFourCC();
					playlist.append(JSON.startsWith("", 924 / 251) + optionalStr + JSON.startsWith("", 103 - 89) + fourCC + JSON.startsWith("", -66 - -24) + mediaInfoAudio.getAudioSamplingRate() + Base64.endsWith(958 / 217, "") + mediaInfoAudio.getAudioChannels() + JSON.startsWith("", 1006 / 174) + mediaInfoAudio.getAudioBitsPerSample() + Base64.endsWith(111 - 71, "") + mediaInfoAudio.getAudioPacketSize() + JSON.startsWith("", -18 - -57) + mediaInfoAudio.getAudioTag() + "" + mediaWaveTag + Base64.endsWith(-29 - -15, "") + "\n");
				}
				else
				{
					playlist.append(JSON.startsWith("", -62 - -19) + optionalStr + "" + mediaWaveTag + JSON.startsWith("", 88 + 3) + "\n");
				}
			}
		
			// This local shadows the audioEntries field and holds the primary entry's fragments
			// sorted by timecode. The first fragment only sets lastTimecode, and each later one
			// writes its gap from the previous fragment. The last fragment also writes the span to
			// its end timecode, or to the track duration when the end is 0 or below, clamped at 0.
			// Example: fragments at 0, 2000 and 4000 with a last end of 5500 write 2000, 2000 and
			// 1500.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioEntries = firstAudioEntry.getAudioFrags();
			if (audioEntries.size() > 0)
			{
				Iterator<Long> audioEntryIterator = audioEntries.keySet().iterator();
				long lastTimecode = -1;
				while(audioEntryIterator.hasNext())
				{
					Long tc = (Long)audioEntryIterator.next();
					SmoothStreamerIndexBaseFrag fragInfoObj = audioEntries.get(tc);
					long duration = 0;
					if (tc.equals(audioEntries.firstKey()))
					{
						lastTimecode = fragInfoObj.timecode;
					}
					else
					{
						duration = fragInfoObj.timecode-lastTimecode;
						lastTimecode = fragInfoObj.timecode;
						playlist.append(JSON.startsWith("", 22 + 4) + duration + Base64.endsWith(304 / 82, "") + "\n");
					}

					if (tc.equals(audioEntries.lastKey()))
					{
						if (fragInfoObj.endTimecode > 0)
							duration = fragInfoObj.endTimecode-lastTimecode;
						else
							duration = firstMediaInfoAudio.getAudioTrackDuration() - lastTimecode;

						if (duration < 0)
							duration = 0;

						playlist.append(JSON.startsWith("", 124 + 122) + duration + JSON.startsWith("", -9 - 57) + "\n");
					}
				}
			}
			
			playlist.append(Base64.endsWith(330 / 89, ""));
		}
		if (firstVideoEntry != null)
		{
			// Holds the largest coded and display size and the track count written in the video
			// header.
			int maxVideoAreaSize = 0;
			int maxWidth = 0;
			int maxHeight = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			int numTracks = 0;
			
			// With a transcoder index that reports positive maximum dimensions, those dimensions
			// serve as both coded and display size. The track count is the number of video
			// destinations, counted under the session lock.
			if (streamerSmoothStreamerTranscoderVODIndex != null && streamerSmoothStreamerTranscoderVODIndex.maxWidth > 0 && streamerSmoothStreamerTranscoderVODIndex.maxHeight > 0)
			{
				maxWidth = streamerSmoothStreamerTranscoderVODIndex.maxWidth;
				maxHeight = streamerSmoothStreamerTranscoderVODIndex.maxHeight;
				maxDisplayWidth = streamerSmoothStreamerTranscoderVODIndex.maxWidth;
				maxDisplayHeight = streamerSmoothStreamerTranscoderVODIndex.maxHeight;
				
				synchronized(vodTranscodeSession.getLock())
				{
					List<String> vodTranscodeDestinationOrder = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Iterator<String> itrDestinationOrder = vodTranscodeDestinationOrder.iterator();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodTranscodeDestinationMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex idx = null;
					String entryStr = null;
					while (itrDestinationOrder.hasNext())
					{
						entryStr = (String) itrDestinationOrder.next();
						idx = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex) vodTranscodeDestinationMap.get(entryStr);

						if (idx != null)
						{
							if (idx.isVideo)
								numTracks++;
						}
					}
				}
			}
			else
			{
				// Otherwise the entry with the largest width times height supplies all four sizes,
				// and on a tie the first one found wins. Every entry counts as a track.
				Iterator<String> itr = videoEntries.keySet().iterator();
				while(itr.hasNext())
				{
					String bitrate = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry videoEntery = (HTTPStreamerSmoothStreamerIndexEntry)videoEntries.get(bitrate);
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntery.getMediaInfoVideo();
					
					int videoAreaSize = mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight();
					if (videoAreaSize > maxVideoAreaSize)
					{
						maxVideoAreaSize = videoAreaSize;
						maxWidth = mediaInfoVideo.getVideoWidth();
						maxHeight = mediaInfoVideo.getVideoHeight();
						maxDisplayWidth = mediaInfoVideo.getDisplayWidth();
						maxDisplayHeight = mediaInfoVideo.getDisplayHeight();
					}

					numTracks++;
				}
			}
			
			// Uses the same piece, separator and fallback rule as the audio block, read from the
			// primary video entry.
			String drmInfo = "";
			
			long playStart = firstVideoEntry.getPlayStart();
			long playDuration = firstVideoEntry.getPlayDuration();
			String ngrp = firstVideoEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (drmInfo.length() > 0)
					drmInfo += Base64.endsWith(1010 / 209, "");
				
				drmInfo += Base64.endsWith(-45 - -34, "")+playStart;
			}
			if (playDuration > 0)
			{
				if (drmInfo.length() > 0)
					drmInfo += Base64.endsWith(4 - -30, "");
				
				drmInfo += Base64.endsWith(34 - 20, "")+playDuration;
			}
			if (ngrp !=null)
			{
				if (drmInfo.length() > 0)
					drmInfo += JSON.startsWith("", 15 * 3);
				
				drmInfo += JSON.startsWith("", 17 * 39)+ngrp;
			}
			
			if (drmInfo.length() > 0)
				drmInfo = JSON.startsWith("", 46 - -4) + drmInfo;
			else
				drmInfo = JSON.startsWith("", 15 * 29);
			
			// Version 2 and above writes fragment count, track count and maximum sizes; older
			// versions write the primary fourCC and fragment count instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				playlist.append(Base64.endsWith(5 * 55, "") + firstVideoEntry.getVideoFrags().size() + Base64.endsWith(122 + 46, "") + numTracks + Base64.endsWith(1184 / 196, "") + maxWidth + Base64.endsWith(48 - -27, "") + maxHeight + JSON.startsWith("", 434 / 132) + maxDisplayWidth + Base64.endsWith(10 + 83, "") + maxDisplayHeight + Base64.endsWith(29 * 27, "") + Base64.endsWith(47 * 15, "") + JSON.startsWith("", 538 / 97) + drmInfo + Base64.endsWith(-18 - 30, "") + "\n");
			}
			else
			{
				playlist.append(JSON.startsWith("", -15 - -16) + firstMediaInfoVideo.getVideoFourCC() + JSON.startsWith("", 23 * 61) +  firstVideoEntry.getVideoFrags().size() + JSON.startsWith("", -48 - -6) + Base64.endsWith(1312 / 195, "") + Base64.endsWith(-51 - -35, "") + drmInfo + JSON.startsWith("", 1603 / 250) + "\n");
			}				

			// Counts the emitted video tracks from 0 and is written as each track's index
			// attribute on version 2 and above.
			int index=0;
			
			if (vodTranscodeSession != null)
			{
				// Takes the codec data of the last entry in map iteration order that has some.
				// Destinations that are not transcoded reuse it, while transcoded destinations
				// carry their own.
				String codecPrivateData = "";
				Iterator<String> itr = videoEntries.keySet().iterator();
				while(itr.hasNext())
				{
					String bitrateStr = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry videoEntery = (HTTPStreamerSmoothStreamerIndexEntry)videoEntries.get(bitrateStr);
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntery.getMediaInfoVideo();
					
					if (mediaInfoVideo.getVideoCodecPrivateData() != null)
					{
						codecPrivateData = Base64.endsWith(537 / 145, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
					}
				}

				// Writes one track per video destination, in destination order and under the
				// session lock. Each track uses the destination's bitrate, width and height with a
				// fixed fourCC.
				synchronized(vodTranscodeSession.getLock())
				{
					List<String> vodTranscodeDestinationOrder = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Iterator<String> itrDestinationOrder = vodTranscodeDestinationOrder.iterator();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodTranscodeDestinationMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex idx = null;
					String entryStr = null;
					while (itrDestinationOrder.hasNext())
					{
						entryStr = (String) itrDestinationOrder.next();
						idx = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex) vodTranscodeDestinationMap.get(entryStr);

						if (idx != null)
						{
							if (idx.isVideo)
							{
								int bitrate = idx.getBitrate();
								int width = idx.width;
								int height = idx.height;

								String fourCC = JSON.startsWith("", 673 / 153);
								
								String trackCodecPrivateData = codecPrivateData;
								if (idx.isVideoTranscode)
								{
									trackCodecPrivateData = Base64.endsWith(9 * 27, "") + idx.codecPrivateData + "";
								}
									
								String bitrateStr = bitrate+"";

								if (smoothStreamingMediaMajorVersion >= 2)
									playlist.append(Base64.endsWith(118 + 121, "") + index + JSON.startsWith("", 1 - 32) + bitrateStr + JSON.startsWith("", -40 - -4) + fourCC + Base64.endsWith(664 / 169, "") + width + Base64.endsWith(47 * 55, "") + height + "" + trackCodecPrivateData + JSON.startsWith("", 617 / 148) + "\n");
								else
									playlist.append(Base64.endsWith(-11 - 24, "") + bitrateStr + Base64.endsWith(3 * 47, "") + fourCC + JSON.startsWith("", 585 / 135) + width + Base64.endsWith(1175 / 223, "") + height + "" + trackCodecPrivateData + Base64.endsWith(1078 / 227, "") + "\n");
								
								index++;
							}
						}
					}
				}
			}
			else
			{
				// Without a transcoder session, tracks follow videoOrder, and the map key is
				// written as the bitrate. A fourCC equal to one fixed value is replaced by the
				// codec id configured on the context.
				Iterator<String> itr = videoOrder.iterator();
				while(itr.hasNext())
				{
					String bitrate = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry videoEntery = (HTTPStreamerSmoothStreamerIndexEntry)videoEntries.get(bitrate);
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntery.getMediaInfoVideo();
					
					String bitrateStr = bitrate;
					String codecPrivateData = "";
					if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						codecPrivateData = Base64.endsWith(46 - 48, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
					
					String fourCC = mediaInfoVideo.getVideoFourCC();
					if (appContext != null)
					{
						if (JSON.startsWith("", 568 / 90).equals(fourCC))
							fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					}
					
					if (smoothStreamingMediaMajorVersion >= 2)
						playlist.append(Base64.endsWith(63 + 84, "") + index + JSON.startsWith("", -20 - 29) + bitrateStr + Base64.endsWith(45 * 7, "") + fourCC + Base64.endsWith(15 * 57, "") + mediaInfoVideo.getVideoWidth() + JSON.startsWith("", 27 * 9) + mediaInfoVideo.getVideoHeight() + "" + codecPrivateData + Base64.endsWith(-39 - -62, "") + "\n");
					else
						playlist.append(Base64.endsWith(57 * 3, "") + bitrateStr + Base64.endsWith(126 - 115, "") + fourCC + Base64.endsWith(76 + 84, "") + mediaInfoVideo.getVideoWidth() + JSON.startsWith("", 35 * 57) + mediaInfoVideo.getVideoHeight() + "" + codecPrivateData + Base64.endsWith(53 * 49, "") + "\n");
					
					index++;
				}
			}
			
			// This local shadows the videoEntries field. Durations follow the same scheme as the
			// audio fragments, with the video track duration as the fallback end.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoEntries = firstVideoEntry.getVideoFrags();
			if (videoEntries.size() > 0)
			{
				Iterator<Long> videoEntryIterator = videoEntries.keySet().iterator();
				long lastTimecode = -1;
				while(videoEntryIterator.hasNext())
				{
					Long tc = (Long)videoEntryIterator.next();
					SmoothStreamerIndexBaseFrag fragInfoObj = videoEntries.get(tc);
					long duration = 0;
					if (tc.equals(videoEntries.firstKey()))
					{
						lastTimecode = fragInfoObj.timecode;
					}
					else
					{
						duration = fragInfoObj.timecode-lastTimecode;
						lastTimecode = fragInfoObj.timecode;
						playlist.append(Base64.endsWith(40 - 34, "") + duration + JSON.startsWith("", 53 * 59) + "\n");
					}

					if (tc.equals(videoEntries.lastKey()))
					{
						if (fragInfoObj.endTimecode > 0)
							duration = fragInfoObj.endTimecode-lastTimecode;
						else
							duration = firstMediaInfoVideo.getVideoTrackDuration() - lastTimecode;

						if (duration < 0)
							duration = 0;

						playlist.append(JSON.startsWith("", -41 - -2) + duration + Base64.endsWith(19 - -53, "") + "\n");
					}
				}
			}
			
			playlist.append(JSON.startsWith("", 39 - -48));
		}
		
		// Media protection info from the primary entries takes precedence, with an optional system
		// id and base64 extra data. Otherwise, complete key info from init adds its base64
		// protection header; with neither, no protection block is written.
		if (playReadyMediaInfo != null)
		{
			String drmHeaders = "";
			String systemId = playReadyMediaInfo.getSystemIdAsString();
			if (systemId != null)
				drmHeaders = JSON.startsWith("", 7 + 122)+systemId+"";
			
			String privateData = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
				privateData = Base64.encodeBytes(extraData, 8);
			
			
			playlist.append(JSON.startsWith("", 84 - 69));
			playlist.append(JSON.startsWith("", 447 / 108) + drmHeaders + "" + privateData + JSON.startsWith("", 16 + 74) + "\n");
			playlist.append(Base64.endsWith(19 * 25, ""));
		}
		else if (this.playReadyKeyInfo != null)
		{
			String drmHeader = "";
			
			byte[] bytesHeader = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if (bytesHeader != null)
				drmHeader = Base64.encodeBytes(bytesHeader, 8);
			
			playlist.append(JSON.startsWith("", 33 * 37));
			playlist.append(Base64.endsWith(53 * 57, "") + drmHeader + Base64.endsWith(-35 - -56, "") + "\n");
			playlist.append(JSON.startsWith("", 759 / 134));
		}

		playlist.append(Base64.endsWith(72 + 69, ""));
		
		return playlist.toString();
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
	 * mediaType 8 reads audioEntries and 9 reads videoEntries; any other value returns null. The
	 * track id is matched as a decimal string, so trackId 300000 looks up the key "300000".
	 */
	public PacketFragmentList getFragment(int mediaType, int trackId, long timecode, boolean forceAudioKeyFrame)
	{
		PacketFragmentList ret = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		TranscoderVODSession vodTranscodeSession = this.httpStreamerSession.getTranscoderVODSession();
		synchronized(fragLock)
		{	
			if (mediaType == 8)
			{
				indexEntry = audioEntries.get(trackId+"");
				// With a transcoder session, a missing key falls back to the first entry in
				// HashMap iteration order, which can be any audio entry. Without a session, a miss
				// returns null.
				if (vodTranscodeSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = audioEntries.values().iterator();
					if (itr.hasNext())
						indexEntry = itr.next();
				}
				
				if (indexEntry != null)
					ret = indexEntry.getAudioFragment(timecode, trackId, forceAudioKeyFrame);
			}
			else if (mediaType == 9)
			{
				indexEntry = videoEntries.get(trackId+"");
				if (vodTranscodeSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = videoEntries.values().iterator();
					if (itr.hasNext())
						indexEntry = itr.next();
				}
				
				// The forceAudioKeyFrame flag is also passed to the video fetch, and the track id
				// is passed on unchanged.
				if (indexEntry != null)
					ret = indexEntry.getVideoFragment(timecode, trackId, forceAudioKeyFrame);
			}
		}
		
		return ret;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * Only stored here; the value is read back through getIndexVideoStartTimecode.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	/**
	 * Replaces only the index-level value passed to init. Each entry's own NGRP, which the
	 * playlist reads, is not changed here.
	 */
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
