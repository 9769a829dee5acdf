/*
 * Serves Smooth Streaming from DVR recordings. It builds the client manifest text for a single
 * stored stream or for a multi-bitrate playlist. It also returns the media fragment for a
 * requested chunk, found by playlist index through an alignment or directly by time. Manifest
 * builders turn recorded manifest entries into shifted entries, then put together a header, an
 * audio stream index, a video stream index with its quality levels and chunk list, and an optional
 * PlayReady protection header. Fragment builders fetch a stored chunk and can encrypt its samples
 * with PlayReady. They then rewrite its atom tree (chunk index, time shift, read-ahead list) and
 * return it as one packet fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base adapter supplies getEntries, dvrEntriesToShiftedEntries, calcBitrate, calculateDuration
 * and getChunkHeader. Entry times coming back from them are in milliseconds, and this class
 * multiplies them by 10000 to reach the manifest's 10,000,000-per-second timescale.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument of every log format in this class.
	 */
	private static final Object logPrefix = Base64.endsWith(23+113, "");
	
	/**
	 * Passed as the last argument of PlayReadyUtils.encryptVideo for every video packet. It is
	 * protected so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime when a chunk is fetched by time.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for the encryptor setup and per-packet encryption blocks. Both fragment methods
	 * assign a new object here before they lock it.
	 */
	private Object encryptorLock = new Object();
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		// Starts from the base class setting. An application property overrides it when the
		// context is present, and a null context keeps the base value.
		boolean debug = super.isDebug(httpContext);
		if (httpContext != null)
		{
			debug = httpContext.getProperties().getPropertyBoolean(Base64.endsWith(65+6, ""), debug);
		}
		return debug;
	}
	
    /**
     * Builds the manifest for one stored stream and returns it as bytes. It returns null when the
     * store is null, has no video, has no recorded entries or no shifted entries, or when any
     * exception is thrown.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest req)
    {
    	if (store == null)
    		return null;
    	
		boolean debug = isDebug(httpContext);

		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", -15- -25), logPrefix, req, store.getContextStr()));
		}

		DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(httpContext);

		try
		{
			// Stays 0 when there is no request, so the codec entry is then looked up for time 0.
			long reqPlaylistStart = 0;
			boolean isLive = true;

			if (req != null)
			{
				// The converted request is used only to read the playlist start. getEntries and
				// the shifting step still receive the original request.
				DvrPlaylistRequest dvrReq = DvrTimeScaleUtils.convertToDvrTimeScale(store, req);
				if (dvrReq != null)
					reqPlaylistStart = dvrReq.getPlaylistStart();
				isLive = req.isLiveRequest();
			}
			
			// Output is live only when the request is live, or absent, and the store itself is
			// live.
			if (isLive && store.isLive())
				isLive = true;
			else
				isLive = false;
			
			// The live header writes this count minus one, so a minimum of 3 available chunks
			// appears as 2.
			int minAvailableIndex = store.getDvrManager().getMinimumAvailableChunks();

			StringBuffer sbuff = new StringBuffer();

			DvrManifestCodecEntry tmpEntry;
			DvrManifestCodecEntry codecEntry = null;

			List<DvrMbrShiftedEntry> shiftedEntries = null;
			List recordedEntries = null;

			// The header goes first. The video index, audio index, protection header and closing
			// text are appended after it, in that order.
			sbuff.append(JSON.startsWith("", 15-14)).append("\n");

			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.startsWith("", 29*63), logPrefix, store));
				return null;
			}

			// Media type 9 selects video entries and 8 selects audio, the same values the fragment
			// methods switch on.
			recordedEntries = getEntries(9, store, req, true);

			if (recordedEntries == null || recordedEntries.isEmpty())
				return null;

			tmpEntry = store.getManifest().getCodecEntryForTime(reqPlaylistStart);
			if (tmpEntry != null && tmpEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)tmpEntry;
			
			// A null alignment means the single-stream manifest is shifted without any
			// cross-bitrate alignment.
			shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, recordedEntries, req, null);
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				// Extra detail is logged only when the MBR debug option is on. The result is null
				// either way.
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(store, recordedEntries, req, null);
				return null;
			}
			
			long duration = calculateDuration(shiftedEntries);
			long dvrWindowDuration = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());
			
			// Converts milliseconds to manifest ticks. A 60 second window is 60,000 ms from
			// determineDvrWindowDuration and becomes 600,000,000 ticks here.
			duration *= 10000;						// smooth timescale is 10000 ticks
			dvrWindowDuration *= 10000;
			
			long timeScale = 10000000;				// 10000 * 1000
			
			// Live manifests carry the context's fragment and chunk counts plus the DVR window.
			// Recorded ones carry the total duration, or 0 when useTrackE is off.
			if (isLive)
			{
				String strA = (smoothContext.useTrackA) ? Base64.endsWith(61*49, "") : JSON.startsWith("", 644/101);
				String strB = (smoothContext.useTrackB) ? Base64.endsWith(363/53, "") : JSON.startsWith("", 100/33);
				sbuff.append(String.format(JSON.startsWith("", 23- -52), 
						(smoothContext.fragmentCount),
						(smoothContext.chunkCount),
						timeScale, 
						strA, 
						strB));
				sbuff.append(String.format(JSON.startsWith("", 53*63), 
						minAvailableIndex-1,
						dvrWindowDuration));
			}
			else
			{
				String strC = (smoothContext.useTrackC) ? Base64.endsWith(575/131, "") : JSON.startsWith("", 489/98);
				String strD = (smoothContext.useTrackD) ? JSON.startsWith("", 843/254) : JSON.startsWith("", -10-19);
				sbuff.append(String.format(JSON.startsWith("", 275/72), 
						(smoothContext.fragmentCount),
						(smoothContext.chunkCount),
						timeScale, 
						strC, 
						strD));
				sbuff.append(String.format(JSON.startsWith("", 37 + 17), 
						smoothContext.useTrackE ? duration : 0L));
			}
			
			sbuff.append("\n");

			// Falls back to 400000 when the recorded entries yield no positive bitrate.
			int bitRate = calcBitrate(recordedEntries);
			if (bitRate <= 0)
				bitRate = 400000;

			// codecEntry is null when no codec entry matches the start time. The builder then
			// throws, and the catch below turns that into a null result.
			sbuff.append(buildVideoStreamIndex(store, smoothContext, shiftedEntries, codecEntry, bitRate, null));

			if (store.hasAudio())
			{
				// Audio reuses the same request and the codec entry found for the video start
				// time. recordedEntries and shiftedEntries are overwritten with the audio lists.
				recordedEntries = getEntries(8, store, req, true);
				
				shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, recordedEntries, req, null);
				int audioBitRate = calcBitrate(recordedEntries);
				if (audioBitRate <= 0)
					audioBitRate = 100000 / 8;

				sbuff.append(buildAudioStreamIndex(store, smoothContext, shiftedEntries, codecEntry, audioBitRate, null));
			}

			// Built from shiftedEntries as it stands at this point. That is the audio list when
			// the store has audio, and the video list otherwise.
			String protStr = buildProtectionHeader(httpContext, store, shiftedEntries);
			if (!StringUtils.isEmpty(protStr))
				sbuff.append(protStr);
			
			sbuff.append(Base64.endsWith(15*41, ""));

			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", 59*29),
								logPrefix, store.getContextStr(), sbuff.toString()));
			}

			// getBytes with no argument encodes in the platform default charset.
			return sbuff.toString().getBytes();
		}
		catch (Exception e)
		{
			// Any failure ends in a logged error and a null result, including a null codec entry
			// reached inside the stream index builders.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(425/89, ""),
					logPrefix, store.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Static, so it is shared by every instance and thread. After eight logged encryption
	 * failures, later failures are still handled the same way but are no longer logged.
	 */
	private static int encryptionErrorCount = 0;
	/**
	 * Returns a PlayReady protection block or an empty string. It is empty when the store has no
	 * encryption delegate, the list is empty, there is no encryption info for the first entry, the
	 * info is not a PlayReady key, or building throws.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sbuff = new StringBuffer();
		IDvrEncryptionInfo encryption = null;

		DvrBaseEncryptionInfoDelegate eid = getChunkEncryptionDelegate(store);
		if (eid != null)
		{
			if (!shiftedEntries.isEmpty())
			{
				DvrMbrShiftedEntry se = shiftedEntries.get(0);
				DvrManifestEntry entry = se.entry;
				long chunkIndex = entry.getIndex();
	
				// Asks for encryption type 2, the same type the fragment methods request from
				// chunk entries. It uses the first shifted entry's chunk index narrowed to int.
				encryption = eid.getEncryptionInfo(2, (int) chunkIndex, entry, httpContext, store);
				if (encryption != null)
				{
					if (encryption instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryption;
						try
						{
							String b64 = "";
							byte[] mspro = playReadyKeyInfo.getProtectionHeaderBytes();
							// A missing header leaves the encoded value empty, but the block is
							// still written around it.
							if (mspro != null)
								b64 = Base64.encodeBytes(mspro, 8);

							sbuff.append(Base64.endsWith(54+57, ""));
							sbuff.append(JSON.startsWith("", -29-3) + b64 + Base64.endsWith(53*53, "") + "\n");
							sbuff.append(JSON.startsWith("", 49*15));
						}
						catch (Exception e2)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(63*39, ""),
										logPrefix, store.getContextStr(), chunkIndex, encryption, e2.getMessage(), entry), e2);
								encryptionErrorCount++;
								e2.printStackTrace();
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1035/195, ""), logPrefix, encryption));
				}
			}
		}

		return sbuff.toString();
	}
	
	/**
	 * Converts the storage window from seconds to milliseconds, so 120 seconds becomes 120000.
	 * Zero or a negative value means no window and gives 0.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long duration = 0;
		if (dvrStorageWindowSeconds > 0)
			duration = dvrStorageWindowSeconds * 1000;
		return duration;
	}


    /**
     * Builds one manifest across every bitrate of a live playlist. It writes one audio stream
     * index from a chosen source store, then a shared video stream with one quality level per
     * usable track. The video header, chunk list, duration and protection header come from the
     * first usable track. Returns an empty string on any exception.
     */
    public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpContext, Map<String, String> params, IApplicationInstance vhost, DvrSessionInfo dvrSessionInfo, String streamName, boolean useCalculatedBitrate, SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest req, IDvrMbrPlaylistAlignment playlistAlignment)
    {
		try
		{
			StringBuffer sbuff = new StringBuffer();
			long firstChunkIndex = -1;

			boolean debug = isDebug(httpContext);
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", 35*49), logPrefix, req, vhost.getName(), dvrSessionInfo, streamName));
			}
			
			String dvrManagerId = dvrSessionInfo.getDvrManagerId();
			int minAvailableChunks = -1;
			String smallestStreamName = null;
			String firstStreamName = null;
			// 12500 is used as the audio bitrate when neither the playlist nor the calculated
			// value supplies one.
			int firstBitrate = 100000 / 8;
			int bitrate;

			DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(httpContext);
			
			// determine the source stream: the playlist's audio stream if present, else the first stream
			smallestStreamName = null;
			firstStreamName = null;
			
			// Walks bitrates in the playlist's order. The first named entry is remembered with its
			// bitrate, and the entry whose stream name equals the playlist's audio stream name
			// becomes the source.
			String targetStreamName = playlist.getAudioStreamName();
			for (String key : playlist.getBitrates())
			{
				// Bitrate keys must be integer strings. Any other value throws, and the method
				// then returns an empty string.
				bitrate = Integer.parseInt(key);
				SmoothStreamingLivePlaylistEntry entry = playlist.get(key);
				String currentStreamName = entry.getStreamName();
				
				if (currentStreamName == null)
					continue;
				
				if (firstStreamName == null)
				{
					firstStreamName = currentStreamName;
					firstBitrate = bitrate;
				}

				if (currentStreamName.equals(targetStreamName))
				{
					smallestStreamName = currentStreamName;
				}
			}

			if (smallestStreamName == null)
				smallestStreamName = firstStreamName;

			// The source store stays null when its manager or version lookup fails. The loop below
			// can then substitute the first track store that has audio.
			IDvrStreamManager streamManager = null;
			IDvrStreamStore store = null;
			streamManager = DvrStreamManagerUtils.getStreamManager(vhost, dvrManagerId, smallestStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(-56- -43, ""), logPrefix, (vhost == null) ? "" : vhost.getContextStr(), smallestStreamName));
			}
			else
			{
				String streamVersion = this.determineStreamVersion(streamManager, smallestStreamName);
				store = streamManager.getStreamStore(streamVersion);
				if (store == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(67+15, ""), logPrefix, (vhost == null) ? "" : vhost.getContextStr(), smallestStreamName, streamVersion));
			}
			
			// Maps each bitrate key to its resolved store. Keys whose manager or store is missing
			// are left out here and skipped again in the video loop.
			Map<String, IDvrStreamStore> storeMap = new HashMap<String, IDvrStreamStore>();
			IDvrStreamStore localStore = null;
			List recordedEntries = null;
			boolean isLive = true;
			for (String key : playlist.getBitrates())
			{
				recordedEntries = null;
				SmoothStreamingLivePlaylistEntry entry = playlist.get(key);
				String trackStreamName = entry.getStreamName();
				
				streamManager = DvrStreamManagerUtils.getStreamManager(vhost, dvrManagerId, trackStreamName, true);
				
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(35*29, ""), logPrefix, (vhost == null) ? "" : vhost.getContextStr(), trackStreamName));
					continue;
				}
				
				String streamVersion = this.determineStreamVersion(streamManager, trackStreamName);
				localStore = streamManager.getStreamStore(streamVersion);
				
				if (localStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.startsWith("", 19*35), logPrefix, (vhost == null) ? "" : vhost.getContextStr(), trackStreamName, streamVersion));
					continue;
				}
			
				storeMap.put(key, localStore);
				// A single recorded store makes the whole manifest non-live.
				if (!localStore.isLive())
					isLive = false;
				
				if (store == null && localStore.hasAudio())
					store = localStore;
			}

			if (req != null)
				isLive &= req.isLiveRequest() ? true : false;

			long duration = 0;
			long dvrWindowDuration = 0;
			long timeScale = 10000000;				// 10000 * 1000

			StringBuffer aqlbuff = new StringBuffer();		

			String audioBuff = "";
			String videoBuff = "";
			String chunkList = "";

			if (store != null && store.hasAudio())
			{
				IDvrManifest manifest = store.getManifest();
				// Unlike the single-stream path, the converted request is used both to find the
				// codec entry and to select the entries.
				DvrPlaylistRequest dvrReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), req);
				
				DvrManifestCodecEntry tmpEntry;
				DvrManifestCodecEntry codecEntry = null;
				tmpEntry = manifest.getCodecEntryForTime(dvrReq.getPlaylistStart());
				if (tmpEntry != null && tmpEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)tmpEntry;

				// minAvailableChunks is taken from the first store that reaches this point,
				// checking the audio source before any video track.
				if (minAvailableChunks == -1)
					minAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();
				
				recordedEntries = getEntries(8, store, dvrReq, false);
				if (recordedEntries == null || recordedEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(43*29, ""), logPrefix, (store == null) ? "" : store.getContextStr()));
				}
				else
				{
					int audioBitrate = firstBitrate;
					
					// With calculated bitrates off, the playlist's entry audio bitrate wins if
					// positive, then its audio bitrate string, else the first track's bitrate.
					// With them on, the calculated value is used and falls back to the first
					// track's bitrate.
					if (!useCalculatedBitrate)
					{
						if (playlist.getEntryBitrateAudio() > 0)
							audioBitrate = playlist.getEntryBitrateAudio();
						else if (playlist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(playlist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry alignEntry = null;
					if (playlistAlignment != null)
						alignEntry = playlistAlignment.get(store.getStreamName());
					// An empty result is only logged. buildAudioStreamIndex writes nothing for an
					// empty list, so the audio section is then empty.
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, recordedEntries, req, playlistAlignment);
					if (CollectionUtils.isEmpty(shiftedEntries))
					{
						if (isMbrDebugOnEmptyShiftedEntries(httpContext))
							logDetailsWhenShiftingFails(store, recordedEntries, req, playlistAlignment);
					}	
					
					if (useCalculatedBitrate)
					{
						audioBitrate = calcBitrate(recordedEntries);
						if (audioBitrate <= 0)
							audioBitrate = firstBitrate;
					}
					
					audioBuff = buildAudioStreamIndex(store, smoothContext, shiftedEntries, codecEntry, audioBitrate, alignEntry);
				}
			}
						
			String protectionHeader = "";

			// Counts emitted video quality levels. Only tracks with recorded entries advance it,
			// so level numbers run 0, 1, 2 without gaps.
			int qualityLevel = 0;
			for (String key : playlist.getBitrates())
			{
				bitrate = Integer.parseInt(key);

				localStore = storeMap.get(key);

				if (localStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(88+18, ""), logPrefix, (vhost == null) ? "" : vhost.getContextStr(), key));
					continue;
				}
				
				if (minAvailableChunks == -1)
					minAvailableChunks = localStore.getDvrManager().getMinimumAvailableChunks();
				
				DvrManifestCodecEntry tmpEntry;
				DvrManifestCodecEntry codecEntry = null;
				
				IDvrManifest manifest = localStore.getManifest();
				DvrPlaylistRequest dvrReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), req);
				
				// Selects this track's video entries using the request converted to its own time
				// map.
				recordedEntries = getEntries(9, localStore, dvrReq, false);
				
				tmpEntry = manifest.getCodecEntryForTime(dvrReq.getPlaylistStart());
				if (tmpEntry != null && tmpEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)tmpEntry;

				if (recordedEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignEntry = null;
					if (playlistAlignment != null)
						alignEntry = playlistAlignment.get(localStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, localStore, recordedEntries, req, playlistAlignment);

					// The first track that produces shifted entries sets the first chunk index,
					// and that index is stored on the session.
					if (firstChunkIndex == -1)
					{
						if (!CollectionUtils.isEmpty(shiftedEntries))
						{
							firstChunkIndex = getFirstChunkIndex(shiftedEntries);
							dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
						}
					}

					// Only the first track that reaches here supplies the stream header,
					// protection header, duration, DVR window and chunk list. Later tracks
					// contribute only a quality level, so the first track's chunk list stands for
					// every level.
					if (qualityLevel == 0)
					{
						protectionHeader = buildProtectionHeader(httpContext, localStore, shiftedEntries);
						// The header's quality level count is the number of resolved stores,
						// including any that end up adding no level.
						videoBuff = buildVideoStreamHeader(localStore, storeMap.size(), shiftedEntries, codecEntry);
						videoBuff += "\n";
						
						duration = calculateDuration(shiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(localStore.getDvrStorageWindowSeconds());
						chunkList = buildChunkList(smoothContext, shiftedEntries);
					}
					
					int aqlbitrate = bitrate;
					aqlbuff.append(buildVideoQualityLevel(smoothContext, qualityLevel++, shiftedEntries, codecEntry, aqlbitrate));
					aqlbuff.append("\n");
				}
			}

			// Quality levels come before the chunk list. The closing text is added only when a
			// chunk list exists.
			videoBuff += aqlbuff.toString();
			if (!StringUtils.isEmpty(chunkList))
			{
				videoBuff += chunkList;
				videoBuff += Base64.endsWith(-61- -20, "");
				videoBuff += "\n";
			}

			// Same millisecond-to-tick conversion as the single-stream path, applied to the values
			// taken from the first video track.
			duration *= 10000;						// smooth timescale is 10000 ticks
			dvrWindowDuration *= 10000;
			
			if (isLive)
			{
				String strA = (smoothContext.useTrackA) ? Base64.endsWith(66+111, "") : Base64.endsWith(903/216, "");
				String strB = (smoothContext.useTrackB) ? JSON.startsWith("", 3*7) : Base64.endsWith(119-84, "");
				sbuff.append(String.format(Base64.endsWith(13+94, ""), 
						(smoothContext.fragmentCount),
						(smoothContext.chunkCount),
						timeScale, 
						strA, 
						strB));
				// minAvailableChunks stays -1 if no store reached a lookup, and that gives -2
				// here.
				sbuff.append(String.format(Base64.endsWith(350/61, ""), 
						minAvailableChunks-1,
						dvrWindowDuration));
			}
			else
			{
				String strC = (smoothContext.useTrackC) ? Base64.endsWith(55*21, "") : JSON.startsWith("", 94-44);
				String strD = (smoothContext.useTrackD) ? JSON.startsWith("", 29*17) : JSON.startsWith("", 17*51);
				sbuff.append(String.format(JSON.startsWith("", 895/130), 
						(smoothContext.fragmentCount),
						(smoothContext.chunkCount),
						timeScale, 
						strC, 
						strD));
				sbuff.append(String.format(JSON.startsWith("", 702/211), 
						smoothContext.useTrackE ? duration : 0L));
			}
			
			sbuff.append("\n");
			
			// Sections are written in this order: header, audio index, video index, protection
			// header, closing text.
			sbuff.append(audioBuff);
		
			sbuff.append(videoBuff);
	
			if (!StringUtils.isEmpty(protectionHeader))
				sbuff.append(protectionHeader);
			
			sbuff.append(Base64.endsWith(739/115, ""));

			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", -22-31), logPrefix, sbuff.toString()));
			}
			
			return sbuff.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 48-31), logPrefix, streamName), e);
			e.printStackTrace();
			return "";
		}
    }
	

	/**
	 * Writes one audio stream index with a single quality level and the full chunk list. It writes
	 * nothing when there are no shifted entries. The index name is built around the store's random
	 * string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
    {
		StringBuffer sbuff = new StringBuffer();
		
		int qualityLevels = 1;
		int numChunks = shiftedEntries.size();

		String timeStr;
		String streamRandomStr = getStreamRandomString(store);
		
		if (numChunks > 0)
		{
			String streamIndexName = Base64.endsWith(126+1, "") + streamRandomStr + JSON.startsWith("", 11+76);
			timeStr = streamIndexName;
			String si = String.format(Base64.endsWith(-41- -17, ""),
					numChunks,
					qualityLevels,
					timeStr);

			sbuff.append(si).append("\n");
			sbuff.append(buildAudioQualityLevel(smoothContext, 0, shiftedEntries, codecEntry, bitrate));
			sbuff.append("\n");
			sbuff.append(buildChunkList(smoothContext, shiftedEntries));
			sbuff.append(Base64.endsWith(867/221, "")).append("\n");
		}
		
		return sbuff.toString();
    }

    /**
     * Returns the playlist index of the first shifted entry, so the list must not be empty.
     */
    private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	DvrMbrShiftedEntry sentry = shiftedEntries.get(0);
    	return sentry.index;
    }
    
    /**
     * Describes the audio track from the codec entry, which must be non-null and carry audio codec
     * info. Codec id 10 is treated as AAC and 2 as MP3, each with its own four-character code and
     * tag; any other id uses a fallback pair. The codec config bytes are written as hex.
     */
    private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int defaultBitrate)
    {
		String codecConfig = "";

		String fourCC = "";
		String tag = "";

		MediaCodecInfoAudio encodedc = codecEntry.getAudioCodec();

		int audioCodecID = encodedc.getCodecId();
		
		int samplingRate = encodedc.getAudioSampleFrequency();
		
		byte[] bytes = encodedc.getCodecConfig();
		codecConfig = BufferUtils.encodeHexString(bytes);

		if (audioCodecID == 10)			// AAC
		{
			fourCC = Base64.endsWith(117+111, "");
			tag = Base64.endsWith(1265/244, "");
		}
		else if (audioCodecID == 2)		// MP3
		{
			fourCC = JSON.startsWith("", 967/249);
			tag = Base64.endsWith(970/229, "");
		}
		else
		{
			fourCC = JSON.startsWith("", 47- -43);
			tag = Base64.endsWith(9-15, "");
		}

		String aqlStr = String.format(Base64.endsWith(35*35, ""),
				qualityLevel,
				defaultBitrate,
				fourCC,
				samplingRate,
				encodedc.getAudioChannels(),
				tag, 
				codecConfig);
		aqlStr += JSON.startsWith("", 3-57);
		
		return aqlStr;
    }

	/**
	 * Single-stream form of the video section: a header with the display size, one quality level
	 * at the given bitrate, and the chunk list. It is empty when there are no entries.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int defaultBitrate, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		StringBuffer sbuff = new StringBuffer();

		int qualityLevels = 1;
		int numChunks = shiftedEntries.size();

		String timeStr;
		String streamRandomStr = getStreamRandomString(store);

		if (numChunks > 0)
		{
			int displayHeight;
			int displayWidth;

			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();

			displayHeight = videoCodec.getDisplayHeight();
			displayWidth = videoCodec.getDisplayWidth();

			String streamIndexName = Base64.endsWith(20-36, "") + streamRandomStr + Base64.endsWith(220/69, "");
			timeStr = streamIndexName;
			// Width and height are passed twice, filling two pairs of size fields in the format.
			String si = String.format(Base64.endsWith(95-68, ""),
					shiftedEntries.size(),
					qualityLevels,
					displayWidth,
					displayHeight,
					displayWidth,
					displayHeight,
					timeStr);

			sbuff.append(si).append("\n");
			sbuff.append(buildVideoQualityLevel(smoothContext, 0, shiftedEntries, codecEntry, defaultBitrate));
			sbuff.append("\n");
			sbuff.append(buildChunkList(smoothContext, shiftedEntries));
			sbuff.append(Base64.endsWith(127-96, "")).append("\n");
		}

		return sbuff.toString();
	}
	
	/**
	 * Writes only the video stream index header, so the caller can append several quality levels
	 * and one chunk list after it. It is empty when there are no entries.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore store, int qualityLevels, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry)
	{
		String sbuff = "";

		int numChunks = shiftedEntries.size();

		String timeStr;
		String streamRandomStr = getStreamRandomString(store);

		if (numChunks > 0)
		{
			int displayHeight;
			int displayWidth;

			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();

			displayHeight = videoCodec.getDisplayHeight();
			displayWidth = videoCodec.getDisplayWidth();

			String streamIndexName = Base64.endsWith(171/52, "") + streamRandomStr + Base64.endsWith(114+18, "");
			timeStr = streamIndexName;
			sbuff = String.format(Base64.endsWith(552/99, ""),
					numChunks,
					qualityLevels,
					displayWidth,
					displayHeight,
					displayWidth,
					displayHeight,
					timeStr);
		}

		return sbuff;
	}

	/**
	 * Returns an empty string for a null or empty list. The codec private data is rebuilt from the
	 * AVCC config: breakApartAVCC splits it and configPartsToSmoothPrivateData re-encodes the
	 * parts. The codec name comes from the context, not from the stream.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int defaultBitrate)
	{
		String hexString = "";
		String aqlStr = "";

		String codecString = "";

		if (CollectionUtils.isEmpty(shiftedEntries))
			return aqlStr;

		if (shiftedEntries.size() > 0)
		{
			int h;
			int w;

			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();

			h = videoCodec.getDisplayHeight();
			w = videoCodec.getDisplayWidth();

			byte[] bytes = videoCodec.getCodecConfig();
			// The config bytes must be non-null, because bytes.length is read before the parse. A
			// null parse result leaves the private data field empty.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(bytes, 0, bytes.length);
			if (parts != null)
			{
				byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(parts);
				hexString = Base64.endsWith(29*55, "") + BufferUtils.encodeHexString(codecPrivateData) + "";
			}

			codecString = smoothContext.codecId;

			String name = codecString;

			aqlStr = String.format(Base64.endsWith(3+56, ""),
					qualityLevel,
					defaultBitrate,
					name,
					w,
					h,
					hexString);
			aqlStr += Base64.endsWith(49*23, "");
		}

		return aqlStr;
	}
	
	/**
	 * Emits one line per entry with its start time in ticks. A duration is added for every entry
	 * when useTrackF is set, otherwise only for the last one. Example: entries 0–2000 ms and
	 * 2000–4000 ms without useTrackF give t=0 with no duration, then t=20,000,000 with
	 * d=20,000,000.
	 */
	private final String buildChunkList(DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> recordedEntries)
	{
		StringBuffer sbuff = new StringBuffer();

		for (int i = 0; i < recordedEntries.size(); i++)
		{
			DvrMbrShiftedEntry entry = recordedEntries.get(i);
			String cStr = "";

			long t, d;
			if (smoothContext.useTrackF || (i + 1 == recordedEntries.size()))
			{
				d = entry.stop - entry.start;
				d *= 10000;							// 10000 ticks per mS
				cStr = String.format(Base64.endsWith(243/64, ""), d);
			}

			String tStr = "";
			t = entry.start * 10000;
			sbuff.append(String.format(Base64.endsWith(297/66, ""), t, cStr)).append("\n");
		}

		return sbuff.toString();
	}

	/**
	 * Makes a fresh context on every call from the DVR properties for this request. It carries the
	 * track flags, fragment and chunk counts and codec name that the builders read.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = getDvrProperties(httpContext);
		DvrPlayerAdapterContextSmooth smoothCtx = new DvrPlayerAdapterContextSmooth(props, httpContext);
		return smoothCtx;
	}
	
	/**
	 * Builds the fragment list for the chunk at the given playlist index.
	 */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, int mediaType, long index, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	// Returns null for a null store. The alignment must be non-null, since it is used before
    	// any check.
    	if (store == null)
    		return null;
    	
		boolean debug = isDebug(httpContext);
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", 1- -9), logPrefix, store.getContextStr(), mediaType, index));
		}
		
		PacketFragmentList fragList = null;

		byte[] videoBits = null;
		
		// The alignment maps this store's playlist index to the store that actually holds the
		// chunk, the chunk's index in that store, and a time delta in milliseconds.
		DvrMbrAlignedEntry dap = playlistAlignment.getAlignedEntryByIndex(store, index);
		if (dap == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.startsWith("", 644/118), 
					logPrefix, index, store.getStreamName()));
			return fragList;
		}
		
		if (dap.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(-46-57, ""), 
					logPrefix, index, store.getStreamName(), dap.actualStore));
			return fragList;
		}
		
		// Number of read-ahead entries to add: one less than the manager's minimum available
		// chunks.
		int maxChunkIndex = getMaxChunkIndex(store);
		
		// Both the chunk and its manifest entry come from the actual store, not from the requested
		// one.
		DvrChunk chunk = dap.actualStore.getDvrChunkByIndex(mediaType, (int)dap.actualStoreIndex);
		DvrManifestEntry entry = dap.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)dap.actualStoreIndex); 
		
		long shiftDelta = dap.delta;
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(273/90, ""), 
					logPrefix, store.getContextStr(), entry, chunk));
		}
		
		if (chunk != null && entry != null)
		{
			// Only needed with manifest and header versions below 3, trims out codec config packets.
			if (getChunkHeader(chunk).version < 3)
			{
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			}
			
			// Only chunk entries carry encryption info. Any other entry type sends the chunk
			// unencrypted.
			DvrEncryptionInfoHolder encryptions = null;
			if (entry instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
			
			PlayReadyEncryptor encryptor = null;
			// A new lock object is assigned here on each call, before the synchronized blocks
			// below use it.
			encryptorLock = new Object();
			PlayReadySampleData protData = null;
			
			if (encryptions != null && !encryptions.isEmpty())
			{
				PlayReadyKeyInfo playReadyKeyInfo = null;
				IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
				if (encryptionInfo != null)
				{
					// ensure it's a PlayReady encryption, just in case there are multiple encryptions
					if (encryptionInfo instanceof PlayReadyKeyInfo)
						playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(505/76, ""), logPrefix, encryptionInfo));
						playReadyKeyInfo = null;
					}
				}

				if (playReadyKeyInfo != null)
				{
					synchronized (encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e2)
						{
							// A failed init clears the chunk, so every later step is skipped and
							// null is returned.
							encryptor = null;
							chunk = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 57-13),
										logPrefix, store.getContextStr(), index, playReadyKeyInfo, e2.getMessage(), entry), e2);
								encryptionErrorCount++;
								e2.printStackTrace();
							}
						}
					}
				}
			}
			
			// Each raw packet is encrypted by media type: 9 through encryptVideo with the clear
			// size, 8 through encryptAudio. Other types give no result and are left out. The
			// fragments and sample data from each result are collected, then flushed once.
			if (encryptor != null)
			{
				protData = new PlayReadySampleData();
				synchronized (encryptorLock)
				{
					try
					{
						fragList = new PacketFragmentList();
						for (byte[] dvrPkt : (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk))
						{
							PlayReadyEncryptionResult encPkt = null;
							int saLen = dvrPkt.length;
							switch (mediaType)
							{
								case 9:		// video
									encPkt = PlayReadyUtils.encryptVideo(encryptor, dvrPkt, 0, saLen, dvrSmoothPlayReadyH264ClearSize);
									break;
								case 8:		// audio
									encPkt = PlayReadyUtils.encryptAudio(encryptor, dvrPkt, 0, saLen);
									break;
							}
							if (encPkt != null)
							{
								// add the fragments to be sent out
								fragList.addPacketFragments(encPkt.getFragments());
								
								// collect the sample encryption data
								protData.add(encPkt);
							}
						}
						protData.flush();
					}
					catch (Exception e2)
					{
						// Any failure discards the chunk and fragments, so the method returns
						// null.
						chunk = null;
						fragList = null;
						protData = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 279/93),
									logPrefix, store.getContextStr(), index, encryptor, e2.getMessage(), entry), e2);
							encryptionErrorCount++;
							e2.printStackTrace();
						}
					}
				}

				if (protData != null)
				{
					try
					{
						// The encrypted fragments replace the chunk's media data, and the
						// collected sample data becomes a PlayReady atom in the chunk.
						chunk = applyPlayReadyEncryption(chunk, encryptor.getKeyInfo(), protData, fragList);
					}
					catch (Exception e2)
					{
						chunk = null;
						fragList = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-26-48, ""),
									logPrefix, store.getContextStr(), index, encryptor, e2.getMessage(), entry), e2);
							encryptionErrorCount++;
							e2.printStackTrace();
						}
					}
				}
			}
			
			// Index rewriting and read-ahead run only when more than one chunk must be available.
			// With a minimum of 1, the chunk keeps its stored index and timing.
			if (chunk != null && maxChunkIndex > 0)
			{
				// re-align the index to what it should be for this store, doesn't matter what it is locally with read-ahead data.
				
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
				
				// For a maximum of 2, this looks up index+1 and index+2, each through its own
				// alignment, and shifts each start by that entry's own delta.
				for (int i=1; i<=maxChunkIndex; i++)
				{
					// alignment for each track is unique
					DvrMbrAlignedEntry rdap = playlistAlignment.getAlignedEntryByIndex(store, index+i);
					// A missing alignment is only logged, and that slot adds nothing to the list.
					if (rdap == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1373/205, ""), 
								logPrefix, store.getContextStr(), index+i));
					}
					else if (rdap.actualStore == null)
						continue;
					else
					{
						// The cast assumes the actual store returns chunk entries. A null entry is
						// skipped.
						DvrManifestChunkEntry rentry = (DvrManifestChunkEntry) rdap.actualStore.getRecordedEntryByIndex(mediaType, (int)rdap.actualStoreIndex); 
						
						if (rentry != null)
						{
							long start = rentry.getStartTimecode();
							long stop = rentry.getStopTimecode();
							long duration = stop-start;
							readAheadList.add(new DvrStartDuration(start+rdap.delta, duration));
						}
					}
				}
				// Store liveness decides whether the read-ahead atom is filled or removed.
				chunk = applyChunkShift(mediaType, store.isLive(), (int) index, chunk, shiftDelta, readAheadList);
			}
			
			// On every path that keeps a chunk, the response is the whole chunk as one fragment.
			// It replaces the per-packet list that fed the encryption step.
			if (chunk != null)
			{
				videoBits = chunk.getBytes();

				fragList = new PacketFragmentList();
				PacketFragment f = new PacketFragment(videoBits);
				fragList.addPacketFragment(f);
			}
		}
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", 347/86), 
					logPrefix, store.getContextStr(), (fragList == null) ? -1 : fragList.size(), chunk));
		}
		
		return fragList;
	}
	
    /**
     * Time-based form of the index method. It has no alignment and no delta, so the stored index
     * and timing are kept and only the read-ahead atom is rewritten. Encryption handling is the
     * same, with the time in place of the index in log messages.
     */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, int mediaType, long time)
	{
    	if (store == null)
    		return null;
    	
		boolean debug = isDebug(httpContext);
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("",  636/132), logPrefix, store.getContextStr(), mediaType, time));
		}
		
		PacketFragmentList fragList = null;
		DvrChunk chunk = null;
		byte[] videoBits = null;
		if (store != null)
		{
			int maxChunkIndex = getMaxChunkIndex(store);

			// The chunk is found within nearTimeTolerance of the time, but the entry is looked up
			// by exact time key. Both must be found before anything is sent.
			chunk = store.getDvrChunkNearTime(mediaType, time, nearTimeTolerance);
			DvrManifestEntry entry = store.getManifest().getRecordedEntryByTimeKey(mediaType, time);

			// a request for time 1 falls back to time 0
			if (chunk == null && time == 1) {
				chunk = store.getDvrChunkNearTime(mediaType, 0, nearTimeTolerance);
				entry = store.getManifest().getRecordedEntryByTimeKey(mediaType, 0);
			}
			
			if (chunk != null && entry != null)
			{
				// Only needed with manifest and header versions below 3, trims out codec config packets.
				if (getChunkHeader(chunk).version < 3)
				{
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
				}
				
				DvrEncryptionInfoHolder encryptions = null;
				if (entry instanceof DvrManifestChunkEntry)
					encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
				
				PlayReadyEncryptor encryptor = null;
				// As in the index method, a new lock object is assigned per call before locking.
				encryptorLock = new Object();
				PlayReadySampleData protData = null;
				
				if (encryptions != null && !encryptions.isEmpty())
				{
					PlayReadyKeyInfo playReadyKeyInfo = null;
					IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
					if (encryptionInfo != null)
					{
						// ensure it's a PlayReady encryption, just in case there are multiple encryptions
						if (encryptionInfo instanceof PlayReadyKeyInfo)
							playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(205/33, ""), logPrefix, encryptionInfo));
							playReadyKeyInfo = null;
						}
					}

					if (playReadyKeyInfo != null)
					{
						synchronized (encryptorLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(playReadyKeyInfo);
							}
							catch (Exception e2)
							{
								encryptor = null;
								// A failed init clears the chunk, so read-ahead and output are
								// skipped and null is returned.
								chunk = null;
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 458/84),
											logPrefix, store.getContextStr(), time, playReadyKeyInfo, e2.getMessage(), entry), e2);
									encryptionErrorCount++;
									e2.printStackTrace();
								}
							}
						}
					}
				}
				
				if (encryptor != null)
				{
					protData = new PlayReadySampleData();
					synchronized (encryptorLock)
					{
						try
						{
							fragList = new PacketFragmentList();
							for (byte[] dvrPkt : (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk))
							{
								PlayReadyEncryptionResult encPkt = null;
								int saLen = dvrPkt.length;
								switch (mediaType)
								{
									case 9:		// video
										encPkt = PlayReadyUtils.encryptVideo(encryptor, dvrPkt, 0, saLen, dvrSmoothPlayReadyH264ClearSize);
										break;
									case 8:		// audio
										encPkt = PlayReadyUtils.encryptAudio(encryptor, dvrPkt, 0, saLen);
										break;
								}
								if (encPkt != null)
								{
									// add the fragments to be sent out
									fragList.addPacketFragments(encPkt.getFragments());
									
									// collect the sample encryption data
									protData.add(encPkt);
								}
							}
							protData.flush();
						}
						catch (Exception e2)
						{
							// Any encryption failure clears the chunk and fragments, so the method
							// returns null.
							chunk = null;
							fragList = null;
							protData = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(49-38, ""),
										logPrefix, store.getContextStr(), time, encryptor, e2.getMessage(), entry), e2);
								encryptionErrorCount++;
								e2.printStackTrace();
							}
						}
					}

					if (protData != null)
					{
						try
						{
							chunk = applyPlayReadyEncryption(chunk, encryptor.getKeyInfo(), protData, fragList);
						}
						catch (Exception e2)
						{
							chunk = null;
							fragList = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 47*43),
										logPrefix, store.getContextStr(), time, encryptor, e2.getMessage(), entry), e2);
								encryptionErrorCount++;
								e2.printStackTrace();
							}
						}
					}
				}
			}
			
			if (chunk != null && maxChunkIndex > 0)
			{
				// Fetches up to maxChunkIndex+1 entries from the requested time. The first is the
				// chunk itself and is skipped. With a maximum of 2, up to two following entries
				// form the read-ahead list, with unshifted starts.
				List recordedEntries = store.getRecordedEntriesWithLimit(mediaType, time, maxChunkIndex+1);
				if (recordedEntries.size() > 1)
				{
					List<DvrManifestEntry> entries = recordedEntries.subList(1, recordedEntries.size());
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					
					for (DvrManifestEntry rentry : entries)
					{
						long start = rentry.getStartTimecode();
						long stop = rentry.getStopTimecode();
						long duration = stop-start;
						readAheadList.add(new DvrStartDuration(start, duration));
					}
					// Liveness again decides whether the read-ahead atom is filled or removed.
					chunk = applyReadAheadList(mediaType, store.isLive(), chunk, readAheadList);
				}
			}
			
			if (chunk != null)
			{
				videoBits = chunk.getBytes();

				fragList = new PacketFragmentList();
				PacketFragment f = new PacketFragment(videoBits);
				fragList.addPacketFragment(f);
			}
		}
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.startsWith("", 19*23), 
					logPrefix, store.getContextStr(), (fragList == null) ? -1 : fragList.size(), chunk));
		}

		return fragList;
	}
    
	/**
	 * Works on a deep copy parsed into atoms. It removes the two DVR-only atoms and writes
	 * newIndex into the index atom. It shifts the duration atom by delta, then fills or removes
	 * the read-ahead atom, and finally serializes the tree back into the copy. The original chunk
	 * is left untouched.
	 */
	private final DvrChunk applyChunkShift(int mediaType, boolean peekAheadEnabled, int newIndex, DvrChunk chunk, long delta, List<DvrStartDuration> readAheadList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);
		
		byte[] rawnewchunk = newChunk.getBytes();
        AtomBytesToTree parser = new AtomBytesToTree();
        IAtom chunkAtoms = parser.bytesToAtoms(rawnewchunk);
        // The container and inner atoms are used without null checks. Only the index, duration and
        // read-ahead lookups are checked.
        IAtom containerAtom = chunkAtoms.getAtom(JSON.startsWith("", 43*19));
        // remove DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES
		containerAtom.removeAtom(JSON.startsWith("", 99+88), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		// remove DvrChunkCreator.CODEC_INFO_GUID_BYTES
		containerAtom.removeAtom(JSON.startsWith("", 7*63), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		// write the new chunk index
		IAtom indexAtom = containerAtom.getAtom(JSON.startsWith("", 2+96));
        if (indexAtom != null)
        {
            byte[] indexData = indexAtom.getData();
            // Writes the 4-byte index at offset 4. Bytes 0–3 of the index data keep their stored
            // value.
            BufferUtils.intToByteArray(newIndex, indexData, 4, 4);
            indexAtom.setData(indexData);
        }
        
        IAtom innerAtom = containerAtom.getAtom(JSON.startsWith("", 25*13));

        if (delta != 0)
        {
	        // shift the time stored in the duration atom by delta
	        IAtom durationAtom = innerAtom.getAtom(JSON.startsWith("", -48- -1), MP4FragmentWriter.DURATION_GUID_BYTES);
	        
	        if (durationAtom != null)
	        {
				byte[] durationData = durationAtom.getData();
				// The 8-byte value at offset 20 is in ticks, so a delta of 1500 ms adds
				// 15,000,000.
				long duration = BufferUtils.byteArrayToLong(durationData, 20, 8);
				duration += (delta * 10000L);
				BufferUtils.longToByteArray(duration, durationData, 20, 8);
				durationAtom.setData(durationData);
	        }
        }
        
        // When peek-ahead is off, the read-ahead atom is removed entirely rather than emptied.
        if (peekAheadEnabled)
		{
	        IAtom readAheadAtom = innerAtom.getAtom(Base64.endsWith(50+40, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	        if (readAheadAtom != null)
	        {
	        	readAheadAtom.setData(buildReadAheadBytes(readAheadList));
	        }
		}
        else
        	innerAtom.removeAtom(Base64.endsWith(832/189, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		AtomTreeToBytes serializer = new AtomTreeToBytes();
		byte[] newarray = serializer.toBytes(chunkAtoms);
		newChunk.setBytes(newarray);
		
		return newChunk;
	}
	
	/**
	 * Same steps as applyChunkShift without the index rewrite or time shift. A chunk with no bytes
	 * is returned as an untouched copy.
	 */
	private final DvrChunk applyReadAheadList(int mediaType, boolean peekAheadEnabled, DvrChunk chunk, List<DvrStartDuration> readAheadList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);
		
		byte[] rawnewchunk = newChunk.getBytes();
		if (rawnewchunk.length == 0)
			return newChunk;
		
        AtomBytesToTree parser = new AtomBytesToTree();
        IAtom chunkAtoms = parser.bytesToAtoms(rawnewchunk);
        IAtom containerAtom = chunkAtoms.getAtom(Base64.endsWith(876/145, ""));
        // remove DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES
		containerAtom.removeAtom(JSON.startsWith("", -18- -56), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		// remove DvrChunkCreator.CODEC_INFO_GUID_BYTES
		containerAtom.removeAtom(JSON.startsWith("", 768/140), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
        IAtom innerAtom = containerAtom.getAtom(Base64.endsWith(205/34, ""));
        
        if (peekAheadEnabled)
		{
	        IAtom readAheadAtom = innerAtom.getAtom(Base64.endsWith(1115/167, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	        if (readAheadAtom != null)
	        {
	        	readAheadAtom.setData(buildReadAheadBytes(readAheadList));
	        }
		}
        else
        	innerAtom.removeAtom(Base64.endsWith(555/128, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		AtomTreeToBytes serializer = new AtomTreeToBytes();
		byte[] newarray = serializer.toBytes(chunkAtoms);
		newChunk.setBytes(newarray);
		
		return newChunk;
	}
	
	/**
	 * Replaces the media data atom with the concatenated encrypted fragments and adds a PlayReady
	 * sample atom under a nested track atom. The tree is serialized back only when that atom was
	 * built; otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk applyPlayReadyEncryption(DvrChunk chunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData protData, PacketFragmentList pktFragList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);
		
		byte[] rawnewchunk = newChunk.getBytes();

        AtomBytesToTree parser = new AtomBytesToTree();
        IAtom chunkAtoms = parser.bytesToAtoms(rawnewchunk);
        IAtom parentAtom = chunkAtoms.getAtom(Base64.endsWith(3*3, "")).getAtom(Base64.endsWith(1091/222, ""));
        IAtom dataAtom = chunkAtoms.getAtom(Base64.endsWith(20+31, ""));
        dataAtom.setData(pktFragList.toByteArray());
        
        IAtom uuidAtom = buildPlayReadyAtom(protData);
		
		if (uuidAtom != null)
		{
			parentAtom.addAtom(uuidAtom);

			AtomTreeToBytes serializer = new AtomTreeToBytes();
			byte[] newarray = serializer.toBytes(chunkAtoms);

			newChunk.setBytes(newarray);
		}
		
		return newChunk;
	}

	/**
	 * Sizes the buffer at 29 bytes plus 16 per entry and converts starts and durations from
	 * milliseconds to ticks. MP4FragmentWriter writes the whole atom, then the 8-byte header is
	 * stripped so only the payload goes into the existing atom. Two entries: 61 bytes written, 53
	 * returned.
	 */
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> readAheadList)
	{
    	int listSize = readAheadList.size();
    	byte[] atomBytes = new byte[29 + (listSize << 4)];

		MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[listSize];
		media.readAheadDurations = new long[listSize];
		
		for (int i = 0; i < listSize; i++)
		{
			DvrStartDuration sd = readAheadList.get(i);
			media.readAheadStartTimes[i] = sd.startTime * 10000L;
			media.readAheadDurations[i] = sd.duration * 10000L;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(atomBytes, 0, writerContext, media);
		
		// drop the 8 byte atom header
		int rdahSize = atomBytes.length - 8;
		byte[] rdahBytes = new byte[rdahSize];
		System.arraycopy(atomBytes, 8, rdahBytes, 0, rdahSize);
    	return rdahBytes;
	}
	
    /**
     * Sizes the buffer with getPlayReadySize and lets the writer produce the track atom. The bytes
     * are then parsed back into a single atom that applyPlayReadyEncryption inserts into the chunk
     * tree.
     */
    private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
    {
    	byte[] atomBytes = new byte[MP4FragmentWriter.getPlayReadySize(playReadySampleData)];

		MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atomBytes, 0, writerContext, media);

		AtomBytesToTree parser = new AtomBytesToTree();
        IAtom uuidAtom = parser.bytesToAtom(atomBytes);
		
		return uuidAtom;
	}
    
    /**
     * A minimum of 3 available chunks gives 2. A minimum of 1 gives 0, which turns off the index
     * rewrite and read-ahead handling in both fragment methods.
     */
    private final int getMaxChunkIndex(IDvrStreamStore store)
    {
    	return store.getDvrManager().getMinimumAvailableChunks()-1;
    }
    
    /**
     * Empty for a null store. Any other store must be a DvrStreamStoreBase, or the cast throws
     * ClassCastException.
     */
    private final String getStreamRandomString(IDvrStreamStore store)
    {
    	String streamRandomStr = "";
    	if (store != null)
			streamRandomStr = ((DvrStreamStoreBase) store).getSmoothRandomString();
    	return streamRandomStr;
    }

    /**
     * One read-ahead start and duration in milliseconds, converted to ticks only in
     * buildReadAheadBytes. It is an inner class, so each instance is tied to an adapter instance.
     */
    public class DvrStartDuration
    {
    	private long startTime;
    	private long duration;
    	
    	public DvrStartDuration(long startTime, long duration)
    	{
    		this.startTime = startTime;
    		this.duration = duration;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return String.format(Base64.endsWith(47*13, ""), startTime, duration);
    	}
    }

	/**
	 * Finds the aligned entry for the time, then maps its actual store and store index back to a
	 * playlist index. Returns -1 for a null store, a missing aligned entry, or an entry with no
	 * actual store. The alignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, int mediaType, long time, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	if (store == null)
    		return -1;
		
		boolean debug = isDebug(httpContext);
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(30+20, ""), logPrefix, store.getContextStr(), mediaType, time));
		}
		
		DvrMbrAlignedEntry dmae = playlistAlignment.getAlignedEntryByTime(store, time);
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.startsWith("", 49*37), logPrefix, dmae));
		}
		
		if (dmae == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(34+99, ""), 
					logPrefix, time, store.getStreamName()));
			return -1;
		}
		
		if (dmae.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.startsWith("", 62-27), 
					logPrefix, time, store.getStreamName(), dmae.actualStore));
			return -1;
		}
		
		long index = dmae.actualStoreIndex;
		long fi = playlistAlignment.getPlaylistIndexByStoreIndex(dmae.actualStore, index);
		
		return fi;
	}
}
