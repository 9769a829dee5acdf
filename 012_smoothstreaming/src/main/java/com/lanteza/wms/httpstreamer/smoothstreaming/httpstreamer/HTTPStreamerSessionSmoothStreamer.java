/*
 * Manages one Smooth Streaming HTTP session. It keeps a map of index objects by key, builds each
 * index lazily on first request and closes them all at shutdown. It forwards session create and
 * destroy events to the application's module functions. It also builds a transcoder VOD index:
 * under the transcoder session's lock it picks at most one audio destination, then adds each
 * usable video destination, keyed by bitrate strings made unique by counting up.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps a key to its built index. Every access is guarded by synchronized on this map; getIndex
	 * fills it and closeIndexes empties it.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		this.setSessionProtocol(0);
		this.setSessionTimeout(50000);
	}

	/**
	 * Values are copied and the map cleared under the lock, then closed outside it. No close call
	 * holds the map lock, and a concurrent getIndex sees an empty map.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> list = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		Iterator<IHTTPStreamerSmoothStreamerIndex> iter = list.iterator();
		while (iter.hasNext())
		{
			IHTTPStreamerSmoothStreamerIndex index = iter.next();
			index.close();
		}
	}

	/**
	 * Indexes are closed before the base shutdown. The info log line with status 200 and the
	 * session id is written only for validated sessions, between setting and clearing the logging
	 * values.
	 */
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.endsWith(21 * 43, ""), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key)
	{
		boolean result = false;
		synchronized (indexes)
		{
			result = indexes.containsKey(key);
		}
		return result;
	}

	/**
	 * Returns the cached index for the key, or builds one. On an HTTP origin whose cached index
	 * reports isReloadMediaList, the entry is dropped from the map (not closed here) and rebuilt.
	 * The whole lookup-and-build runs under the map lock, so two threads asking for the same key
	 * never both build it.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName, String key, long startTime, long duration, String indexParams)
	{
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(key);

			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(key);
			}

			boolean initIndex = false;
			if (index == null)
			{
				try
				{

					// Content type 2 selects the playlist index; any other value selects the file
					// index.
					if (appInstance.getMediaReaderContentType(streamName) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// The index goes into the map only after init, open, indexFile and any
					// transcoder VOD indexing all succeed.
					index.init(httpSession, httpStreamerAppContext, streamName, key, startTime, duration, indexParams);

					index.open();
					index.indexFile();

					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(httpStreamerAppContext, indexParams);
					}

					indexes.put(key, index);
					initIndex = true;
				}
				catch (Exception e)
				{
					// Any exception is logged with its stack trace and leaves initIndex false.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.startsWith("", 47 * 31) + e.toString());
					e.printStackTrace();
				}

				// A partly built index is closed, ignoring close errors, and null is returned.
				// Callers must handle null, and a later call with the same key tries again.
				if (!initIndex)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(64 + 46, ""), "");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Fragment logging hooks; both bodies are empty here.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId id, PacketFragmentList list)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId id, PacketFragmentList list)
	{
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance httpAppInstance, IHTTPStreamerSession httpSession)
	{
		// The notified session is cast, so it must be a HTTPStreamerSessionSmoothStreamer or a
		// ClassCastException is thrown.
		httpAppInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance httpAppInstance, IHTTPStreamerSession httpSession)
	{
		httpAppInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	/**
	 * Does nothing without a transcoder VOD session. Otherwise it sets a fresh index object on the
	 * session and appends entries to the order list and map returned by the getters.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String extension)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		final List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();

		List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

		int transcoderAudioBitrate = transcoderVODSession.getAudioBitrate();
		int transcoderVideoBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio transcoderCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo transcoderCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();

		synchronized (transcoderVODSession.getLock())
		{
			setTranscoderVODIndex(transcoderVODIndex);

			// Audio Destination
			TranscoderVODDestination audioDestinationAudioOnly = null;
			// Three candidate slots; within each slot the first qualifying destination wins.
			TranscoderVODDestination audioDestinationPassThrough = null;
			TranscoderVODDestination audioDestinationTranscode = null;

			int tempAudioBitrateAudioOnly = 0;
			int tempAudioBitratePassThrough = 0;
			int tempAudioBitrateTranscode = 0;

			Iterator<TranscoderVODDestination> iterAudio = vodDestinations.iterator();
			while (iterAudio.hasNext())
			{
				TranscoderVODDestination vodDestination = iterAudio.next();

				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
				{
					continue;
				}

				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				// Missing or disabled audio is skipped. Pass-through audio needs a positive source
				// bitrate and codec info. It fills the audio-only slot if the destination is
				// audio-only and that slot is free, otherwise the pass-through slot.
				if (audio == null || audio.isDisable())
				{
				}
				else if (audio.isPassThrough())
				{
					int bitrate = transcoderAudioBitrate;
					if (bitrate > 0 && transcoderCodecInfoAudio != null)
					{
						if (vodDestination.isAudioOnly() && audioDestinationAudioOnly == null)
						{
							audioDestinationAudioOnly = vodDestination;
							tempAudioBitrateAudioOnly = bitrate;
						}
						else if (audioDestinationPassThrough == null)
						{
							audioDestinationPassThrough = vodDestination;
							tempAudioBitratePassThrough = bitrate;
						}
					}
				}
				else
				{
					// check for a usable audio transcode
					if (audio.getBitrate() > 0 && audio.getCodec() == 10)
					{
						if (vodDestination.isAudioOnly() && audioDestinationAudioOnly == null)
						{
							audioDestinationAudioOnly = vodDestination;
							tempAudioBitrateAudioOnly = audio.getBitrate();
						}
						else if (audioDestinationTranscode == null)
						{
							audioDestinationTranscode = vodDestination;
							tempAudioBitrateTranscode = audio.getBitrate();
						}
					}
				}
			}

			int audioBitrate = 0;
			TranscoderVODDestination audioDestination = null;

			// Priority is audio-only, then pass-through, then transcode. If none qualifies, a
			// warning naming the stream is logged and no audio entry is added.
			if (audioDestinationAudioOnly != null)
			{
				audioBitrate = tempAudioBitrateAudioOnly;
				audioDestination = audioDestinationAudioOnly;
			}
			else if (audioDestinationPassThrough != null)
			{
				audioBitrate = tempAudioBitratePassThrough;
				audioDestination = audioDestinationPassThrough;
			}
			else if (audioDestinationTranscode != null)
			{
				audioBitrate = tempAudioBitrateTranscode;
				audioDestination = audioDestinationTranscode;
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.startsWith("", 59 * 29) + getStreamName() + Base64.endsWith(53 * 45, ""));
			}

			if (audioBitrate > 0)
			{
				// The decimal bitrate is the map key. If the key is taken, the bitrate is raised
				// by one until it is free; for example, 128000 taken gives 128001. Both the stored
				// bitrate and audioBitrate use the raised value.
				while (true)
				{
					if (!transcoderVODIndexDestinationsMap.containsKey(audioBitrate + ""))
					{
						transcoderVODIndex.audioBitrate = audioBitrate;

						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();

						destinationIndex.setTranscoderVODDestination(audioDestination);
						destinationIndex.setBitrate(audioBitrate);
						destinationIndex.isAudio = true;

						transcoderVODIndexDestinationsOrder.add(audioBitrate + "");
						transcoderVODIndexDestinationsMap.put(audioBitrate + "", destinationIndex);
						break;
					}

					audioBitrate++;
				}
			}

			// Video Destination

			Iterator<TranscoderVODDestination> iterVideo = vodDestinations.iterator();
			while (iterVideo.hasNext())
			{
				TranscoderVODDestination vodDestination = iterVideo.next();

				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();

				if (streamDestination == null)
				{
					continue;
				}

				TranscoderStreamDestinationVideo video = streamDestination.getVideo();

				if (video == null)
				{
					continue;
				}

				if (video.isDisable() || vodDestination.isAudioOnly())
				{
					continue;
				}

				int videoBitrate = 0;
				int videoFrameWidth = 0;
				int videoFrameHeight = 0;
				boolean isVideoTranscode = false;

				if (video != null && !video.isDisable() && !vodDestination.isAudioOnly())
				{
					// Pass-through video needs a positive source bitrate and codec info. Its frame
					// size comes from the display size only when both sides are positive.
					if (video.isPassThrough())
					{
						if (transcoderVideoBitrate <= 0)
						{
							continue;
						}

						if (transcoderCodecInfoVideo == null)
						{
							continue;
						}

						videoBitrate += transcoderVideoBitrate;

						if (transcoderCodecInfoVideo.getDisplayWidth() > 0 && transcoderCodecInfoVideo.getDisplayHeight() > 0)
						{
							videoFrameWidth = transcoderCodecInfoVideo.getDisplayWidth();
							videoFrameHeight = transcoderCodecInfoVideo.getDisplayHeight();
						}
					}
					else
					{
						if (video.getBitrate() <= 0)
						{
							continue;
						}
						// Transcoded video needs a positive bitrate and codec 7. Its size comes
						// from the frame-size holder's actual dimensions, truncated to int.
						if(video.getCodec() != 7) {
							continue;
						}

						videoBitrate += video.getBitrate();
						isVideoTranscode = true;

						TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
						if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
						{
							videoFrameWidth = (int) frameSizeHolder.getActualWidth();
							videoFrameHeight = (int) frameSizeHolder.getActualHeight();
						}
					}
				}

				// Destinations without a known positive frame size are skipped, even when the
				// bitrate is valid.
				if (videoFrameWidth <= 0 || videoFrameHeight <= 0)
				{
					continue;
				}

				// Audio and video share this map, so a video bitrate equal to an already
				// registered audio bitrate moves up: with audio at 128000, video at 128000 is
				// stored as 128001.
				while (true)
				{
					if (!transcoderVODIndexDestinationsMap.containsKey(videoBitrate + ""))
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();

						destinationIndex.setTranscoderVODDestination(vodDestination);
						destinationIndex.setBitrate(videoBitrate);
						destinationIndex.isVideo = true;
						destinationIndex.isVideoTranscode = isVideoTranscode;
						destinationIndex.width = videoFrameWidth;
						destinationIndex.height = videoFrameHeight;

						// Builds codec private data from the AVCC: the SPS and the first PPS, each
						// preceded by the 4-byte start code 00 00 00 01, hex-encoded. For a
						// 20-byte SPS and a 4-byte PPS the array is 32 bytes, with the PPS at
						// offsets 28–31. Missing AVCC bytes or parts leave codecPrivateData unset.
						if (isVideoTranscode)
						{
							byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
							
							if(avccBytes != null) {
								H264CodecConfigParts cfgParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
								if(cfgParts != null && cfgParts.sps != null && cfgParts.ppss != null) {
									byte[] spsBytes = cfgParts.sps;
									byte[] ppsBytes = (byte[]) cfgParts.ppss.get(0);
									byte[] codecPrivateData = new byte[4+spsBytes.length+4+ppsBytes.length];
									int dpos = 0;
									// A new byte array is all zeros, so setting only the fourth
									// byte yields 00 00 00 01.
									codecPrivateData[dpos+3] = 0x01;
									dpos += 4;
									System.arraycopy(spsBytes, 0, codecPrivateData, dpos, spsBytes.length);
									dpos+=spsBytes.length;
									codecPrivateData[dpos+3] = 0x01;
									dpos += 4;
									System.arraycopy(ppsBytes, 0, codecPrivateData, dpos, ppsBytes.length);
									dpos+=ppsBytes.length;
									
									destinationIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateData);
								}
							}
						}

						transcoderVODIndexDestinationsOrder.add(videoBitrate + "");
						transcoderVODIndexDestinationsMap.put(videoBitrate + "", destinationIndex);
						
						// The largest frame is chosen by pixel area, and ties keep the earlier
						// one. For example, 1280x720 (921600 pixels) replaces 960x540 (518400
						// pixels).
						if(videoFrameWidth*videoFrameHeight > transcoderVODIndex.maxWidth*transcoderVODIndex.maxHeight) {
							transcoderVODIndex.maxWidth = videoFrameWidth;
							transcoderVODIndex.maxHeight = videoFrameHeight;							
						}
						break;
					}
					videoBitrate++;
				}
			}
		}
		
	}
}
