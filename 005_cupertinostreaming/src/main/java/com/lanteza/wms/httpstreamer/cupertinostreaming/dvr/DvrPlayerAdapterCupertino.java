/*
 * Turns stored DVR manifest entries into text playlists, and stored DVR media chunks into
 * transport-stream chunks for HTTP playback. For playlists, getAbsolutePlaylist or
 * getMultibitrateAbsolutePlaylist looks up the manifest entries and passes them to the list-based
 * getAbsolutePlaylist. That method writes the header lines, and buildPlaylistBody adds one
 * duration line and one URL per shifted entry, plus key tags from buildKeyTag. For chunks,
 * convertDvrChunks merges parsed audio and video packets by time, retimes audio on a 90 kHz clock
 * and groups it into holders for a DvrCupertinoTSPacketizer. The only shared mutable state is a
 * lock and a static error counter, both used while building encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Class handle passed to WMSLoggerFactory.getLogger by every log call here.
	 */
	private static final Class<DvrPlayerAdapterCupertino> selfClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private final static Object logPrefix = Base64.endsWith(-64-(-14), "");

	/**
	 * Per-instance monitor held while an encryptor is created and initialised in convertDvrChunks.
	 */
	private Object lock = new Object();
	/**
	 * Static, so the cap on logged encryptor failures applies across all adapter instances, not
	 * per request.
	 */
	private static int errorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		// Debug is resolved in layers, and each later source overrides the earlier one. The base
		// class value comes first, then a boolean from the HTTP context properties, then one from
		// the application instance's DVR properties. A null context keeps the base value.
		boolean isDebug = super.isDebug(httpContext);
		if (httpContext != null)
		{
			isDebug = (httpContext.getProperties().getPropertyBoolean(Base64.endsWith(359/69, ""), isDebug));
			if (httpContext.getAppInstance() != null)
				isDebug = (httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 3-5), isDebug));
		}
		return isDebug;
	}

	/**
	 * Single-bitrate entry point. A null store logs a warning and returns null. A null request
	 * returns null only after the debug log, which prints it.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore storeContext, boolean interleaved, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		if (storeContext ==null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 115+114), logPrefix, storeContext));
			return null;
		}
		
		if (isDebug(httpContext))  
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(9*47, ""), logPrefix, storeContext.getContextStr(), playlistRequest));

		if (playlistRequest == null)
			return null;

		// Entry lookup needs the request in the manifest's own time scale. The original,
		// unconverted request is still the one passed on to the builder.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeContext.getManifest().getTimeMap(), playlistRequest);

		try
		{
			List<DvrManifestEntry> entries = this.getEntries(storeContext, dvrPlaylistRequest, true);
			
			// An empty lookup yields null rather than a playlist with no segments.
			if (entries == null || entries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(httpContext, storeContext, interleaved, entries, playlistRequest, alignment);
		}
		catch (Exception e)
		{
			// Any failure during lookup or building is logged with the store context and turned
			// into a null result.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 45*9), logPrefix, storeContext.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Multibitrate entry point. Unlike the single-bitrate path, it looks entries up with the last
	 * getEntries flag set to false. The interleaved case uses the getEntries overload whose first
	 * argument is 8.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore storeContext, boolean interleaved, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		if (storeContext ==null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 33*53), logPrefix, storeContext));
			return null;
		}
		
		if (isDebug(httpContext))  
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 9*43), logPrefix, storeContext.getContextStr(), playlistRequest));
		
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeContext.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> entries = null;
			if (interleaved)
			{
				// Interleaved playlists are looked up through the overload taking 8 as its first
				// argument. Both branches then build the playlist in the same way.
				entries = getEntries(8, storeContext, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(httpContext, storeContext, interleaved, entries, playlistRequest, alignment);
			}

			entries = getEntries(storeContext, dvrPlaylistRequest, false);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpContext, storeContext, interleaved, entries, playlistRequest, alignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", -(-(-27)-61)), logPrefix, storeContext.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Builds a playlist from the given manifest entries
	 * @param httpContext
	 * @param storeContext
	 * @param interleaved
	 * @param manifestEntires
	 * @param playlistRequest
	 * @param alignment
	 * @return
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore storeContext, boolean interleaved, List<DvrManifestEntry> manifestEntires, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			if (manifestEntires == null || manifestEntires.isEmpty())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(84+36, ""), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;
	
			// A playlist counts as live only when the request is live and, if a store is present,
			// the store is live too.
			boolean isLive = playlistRequest.isLiveRequest();
			if (storeContext != null)
				isLive = isLive && storeContext.isLive();

			// Alignment for this stream is looked up by stream name. It is null when either the
			// store or the alignment is missing.
			DvrPlaylistAlignmentEntry alignmentEntry = (storeContext != null && alignment != null) ? alignment.get(storeContext.getStreamName()) : null;
			
			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(httpContext);
			// Forced flags override the computed value. forceLivePlaylist is tested first, so it
			// wins when both flags are set.
			if (adapterContext.forceLivePlaylist)
				isLive = true;
			else if (adapterContext.forceNonLivePlaylist)
				isLive = false; 

			// Manifest entries are converted to shifted entries carrying their own index, start
			// and stop. If that list is empty, no playlist is produced and only the optional
			// diagnostic logging runs.
			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(httpContext, storeContext, manifestEntires, playlistRequest, alignment);

			if (!CollectionUtils.isEmpty(entries))
			{

				int firstIndex = 0;
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				// The first shifted entry's index is written into the header at 211, so the header
				// numbering follows the shift rather than the raw manifest index.
				if(firstEntry != null)
					firstIndex = (int)firstEntry.index;
	
				int targetDuration = getTargetDuration(entries);
				
				// These casts require a HTTPStreamerApplicationContextCupertinoStreamer. Any other
				// context type throws, which the catch below logs, and the method then returns
				// null.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				boolean isPacketizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
				boolean isEnableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isEnableExtXAllowCache();
				boolean isEnableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isEnableExtXIndependentSegments();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getDVRPlaylistType();
				
				StringBuffer sb = new StringBuffer();
				sb.append(JSON.copyValueOf("", 1463/241));
				// The version line is written only for a positive version, with the number
				// substituted into the tag string.
				if(extXVersion > 0)
					sb.append(Base64.endsWith(613/101, "").replace("", extXVersion + "") + "\n");
				
				// The caching line is emitted only when enabled. One of two values is appended,
				// depending on the adapter context's allowCaching flag.
				if(isEnableExtXAllowCache)
					sb.append(Base64.endsWith(775/219, "") + (adapterContext.allowCaching?Base64.endsWith(391 / 79, ""):JSON.copyValueOf("", 487/94)) + "\n");
				
				if(playlistType != null)
					sb.append(Base64.endsWith(17*3, "") + playlistType + "\n");
								
				if(isEnableExtXIndependentSegments)
					sb.append(JSON.copyValueOf("", 60-3));
				
				// Target duration comes from the longest shifted entry, rounded upward as traced
				// in getTargetDuration.
				sb.append(JSON.copyValueOf("", 18-16) + targetDuration + "\n");
				sb.append(Base64.endsWith(55*31, "") + firstIndex + "\n");
				// The end tag goes either here, before the segment lines, or after them at 245, as
				// chosen by putEndTagBeforeChunks. In both places it is written only for non-live
				// playlists.
				if (adapterContext.putEndTagBeforeChunks)
				{
					if (!isLive)
						sb.append(Base64.endsWith(84+80, ""));
				}
				
				String chunkUrlKeyPrefix = Base64.endsWith(24+5, "");
				// A different URL prefix is used only for interleaved output when not all streams
				// are packetized as TS.
				if (interleaved && isPacketizeAllStreamsAsTS == false)
				{
					String chunkUrlFormat4 = Base64.endsWith(422/75, "");
					if(storeContext != null)
					{
						IDvrManifest manifest = storeContext.getManifest();
						if(manifest != null)
						{
							// The prefix depends on the audio codec of the codec entry at the
							// playlist start. Codec id 2, which extractAudioInfoFromPacket treats
							// as MP3, selects the alternative prefix.
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							
							if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							{
								MediaCodecInfoAudio audioCodec = ((DvrManifestCodecEntry)codecEntry).getAudioCodec();
								if(audioCodec.getCodecId() == 2)
									chunkUrlFormat4 = JSON.copyValueOf("", 537/79);
							}
						}
					}
					
					sb.append(buildPlaylistBody(chunkUrlFormat4, httpContext, storeContext, entries, alignmentEntry));
				}
				else
				{
					sb.append(buildPlaylistBody(chunkUrlKeyPrefix, httpContext, storeContext, entries, alignmentEntry));
				}

				if (!adapterContext.putEndTagBeforeChunks)
				{
					if (!isLive)
						sb.append(JSON.copyValueOf("", 105-9));
				}
				
				if (isDebug(httpContext))
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(53*33, ""), logPrefix, (storeContext==null ? Base64.endsWith(53*21, "") : storeContext.getContextStr()), sb.toString()));
				
				// The playlist is encoded with String.getBytes(), which uses the platform default
				// charset.
				return sb.toString().getBytes();
			}
			else if (isMbrDebugOnEmptyShiftedEntries(httpContext))
				logDetailsWhenShiftingFails(storeContext, manifestEntires, playlistRequest, alignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 29+24), logPrefix, (storeContext==null ? JSON.copyValueOf("", 57*29) : storeContext.getContextStr())), e);
		}

		return null;
	}

	/**
	 * Returns the longest shifted-entry duration in whole seconds, rounded up. For example, 4200
	 * ms gives round(4.2 + 0.5) = 5, while exactly 4000 ms gives round(4.5) = 5. A null or empty
	 * list gives 2.
	 */
	private final int getTargetDuration(List<DvrMbrShiftedEntry> entries)
	{
		if (entries != null && !entries.isEmpty())
		{
			long duration = 0;
			for(DvrMbrShiftedEntry entry : entries)
			{
				long entryDuration = entry.stop - entry.start;
				if (entryDuration > duration)
					duration = entryDuration;
			}
			
			return (int)Math.round((duration/1000.0)+.5);
		}

		return 2;
	}
	
	private final String buildPlaylistBody(String chunkUrlPrefix, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore storeContext, List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		// Builds the segment section. Each shifted entry adds an optional recording marker, an
		// optional key tag, a duration line and a URL line. Null or empty entries inside the list
		// are skipped.
		StringBuffer sb = new StringBuffer();
		if (entries == null)
			return "";

		// Holds the last key tag written, so that an identical tag on consecutive entries is
		// emitted only once.
		String lastEncStart = "";
		boolean isFloatDurations = true;
		if (httpContext != null)
			isFloatDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
		boolean isRelativedURL = true;
		if (httpContext != null)
			isRelativedURL = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isRelativePlaylistItems();
		int count = entries.size();
		String mediaName = this.getMediaName(storeContext);
		
		int alignmentOffset = 0;
		
		DvrBaseEncryptionInfoDelegate infoGenerator = getChunkEncryptionDelegate(storeContext);
		// The caller has already rejected an empty list. An empty list reaching this method
		// directly would throw here.
		long firstEntryTimecode = entries.get(alignmentOffset).start;
		
		List<DvrManifestEntry> recordedEntries = null;
		try
		{
			// Any failure while reading recorded entries is treated as having none, so the
			// playlist is still built without recording markers.
			recordedEntries = storeContext.getManifest().getManifestChannel(999).getRecordedEntries(alignmentOffset);
		}
		catch(Exception e)
		{
			recordedEntries = new ArrayList<DvrManifestEntry>();
		}
		
		if (!recordedEntries.isEmpty())
		{
			// the first recorded entry is skipped
			recordedEntries.remove(0);
		}
		
		if (count > 0)
		{
			for (int i=alignmentOffset; i<count; i++)
			{
				DvrMbrShiftedEntry entry = entries.get(i);
				if (entry == null || entry.entry == null)
					continue;

				DvrManifestEntry manifestEntry = entry.entry;
				long duration = (entry.stop - entry.start);
				
				boolean entryIsRecording = false;
				// Only the head of the recorded list is compared, and it is removed once matched.
				// The recorded entries must therefore be in the same order as the playlist
				// entries. A start within 250 timecode units counts as a match, so 10000 against a
				// recorded 10200 matches, but against 10300 it does not.
				if (!recordedEntries.isEmpty())
				{
					long recordedTS = recordedEntries.get(0).getStartTimecode();
					if (Math.abs(entry.entry.getStartTimecode() - recordedTS) < 250)
					{
						entryIsRecording = true;
						recordedEntries.remove(0);
					}
				}
				
				if (entryIsRecording)
				{
					sb.append(Base64.endsWith(-28-(-62), ""));
					
				}
				
				CupertinoEncInfo encryptionInfo = null;
				// Encryption lookups use the manifest index cast to int. The URL line at 383 uses
				// the shifted entry.index instead.
				long entryPlaylistIndex = manifestEntry.getIndex(); // index is not shifted
				if (infoGenerator != null && manifestEntry instanceof DvrManifestChunkEntry)
				{

					IDvrEncryptionInfo encInfo = infoGenerator.getEncryptionInfo(1, (int)entryPlaylistIndex, manifestEntry, httpContext, storeContext);
					if (encInfo != null)
					{
						// Encryption info of any other class is logged and ignored, so that entry
						// gets no key tag.
						if (encInfo instanceof CupertinoEncInfo)
							encryptionInfo = (CupertinoEncInfo)encInfo;
						else
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith(3*17, ""), logPrefix, encInfo));
					}
				}

				// A tag is written only for valid info, and only when it differs from the previous
				// tag. Entries sharing one key therefore produce a single key line before the
				// first of them.
				if (encryptionInfo != null && encryptionInfo.isValid())
				{
					String encTag = this.buildKeyTag(encryptionInfo);
					if (encTag != null && !encTag.equals(lastEncStart))
					{
						sb.append(encTag);
						lastEncStart = encTag;
					}
				}

				String durationStr = "";
				
				// With floating durations the milliseconds are divided by 1000, so 4200 becomes
				// "4.2". Otherwise the packetizer utility converts the value.
				if (isFloatDurations)
					durationStr = (duration/1000.0) + "";
				else
					durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "";

				sb.append(Base64.endsWith(287/54, "") + durationStr + "" + "\n");
				// The chunk URL is filled from a template using three substitutions: the media
				// name, the shifted entry index and the chosen URL prefix.
				String chunkUrl = JSON.copyValueOf("", 99-17).replace("", mediaName).replace(Base64.endsWith(45*55, ""), entry.index + "").replace(Base64.endsWith(-66-26, ""), chunkUrlPrefix);
				// The URL line is wrapped in either the relative or the absolute item template, as
				// the context's relative-items setting selects.
				sb.append((isRelativedURL ? Base64.endsWith(49*35, "") : JSON.copyValueOf("", 32-(-58))).replace(JSON.copyValueOf("", 19*23), chunkUrl)).append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null when the method is not reported in playlists, or when a key-header method has
	 * no URL. In that case the caller writes no tag.
	 */
	private final String buildKeyTag(CupertinoEncInfo encryptionInfo)
	{
		String encTag = null;
		int encMethod = encryptionInfo.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encURL = encryptionInfo.getEncUrl();
				// A key-header method without a key URL returns immediately, so the PlayReady
				// branch below is not reached either.
				if (encURL == null)
					return encTag;

				String encIVStr = null;
				byte[] encIVBytes = encryptionInfo.getEncIVBytes();
				// When IV bytes are present they are appended as a hex string. The key format and
				// version attributes follow only when they are non-null.
				if (encIVBytes != null)
					encIVStr = JSON.copyValueOf("", 804/159) + BufferUtils.encodeHexString(encIVBytes);
				if (encIVStr == null)
					encIVStr = "";

				if (encryptionInfo.getEncKeyFormat() != null)
					encIVStr += (Base64.endsWith(41*53, "") + encryptionInfo.getEncKeyFormat() + "");
				
				if (encryptionInfo.getEncKeyFormatVersion() != null)
					encIVStr += (JSON.copyValueOf("", 25-21) + encryptionInfo.getEncKeyFormatVersion() + "");
				
				// The method name is substituted into the tag template, and the key URL with its
				// suffix is placed in the URL slot at 421.
				encTag = Base64.endsWith(15-(-34), "").replace("", CupertinoEncInfo.encMethodToString(encryptionInfo.getEncMethod())) + encIVStr + "\n";
				
				String keySeparator = "";
				if (encURL.indexOf("") >= 0)
					keySeparator = "";
				encTag = encTag.replace(JSON.copyValueOf("", 458/136), encURL + keySeparator + JSON.copyValueOf("", 476/119)+ ""+Base64.endsWith(61*43, ""));
			}

			// When a method qualifies for both branches, the PlayReady result replaces the
			// key-header tag built above.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = encryptionInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String encIVStr = null;
					byte[] encIVBytes = encryptionInfo.getEncIVBytes();
					if (encIVBytes != null)
						encIVStr = JSON.copyValueOf("", 55*61) + BufferUtils.encodeHexString(encIVBytes) + "\n";
					if (encIVStr == null)
						encIVStr = "";

					// In this form the IV line, if any, comes before the PlayReady header line.
					encTag = encIVStr + Base64.endsWith(-15-34, "").replace("",encPlayReadyHeader) + "\n";
				}
			}
		}
		
		return encTag;
	}

	/**
	 * Without a store, a fixed default name is used. A store is assumed to be a
	 * DvrStreamStoreBase.
	 */
	private final String getMediaName(IDvrStreamStore storeContext)
	{
		String prefix = Base64.endsWith(-35-54, "");
		if(storeContext != null)
			prefix = (((DvrStreamStoreBase)storeContext).getCupertinoMediaName());
		return prefix;
	}
	
	/**
	 * The four PID helpers return fixed defaults when the store is null: 256 video, 257 audio, 258
	 * data and 512 ECM. Otherwise they read the store's values.
	 */
	private final int getVideoPID2(IDvrStreamStore storeContext)
	{
		int pid = 256;
		if(storeContext != null)
			pid = (((DvrStreamStoreBase)storeContext).getVideoPID());
		return pid;
	}
	
	private final int getAudioPID2(IDvrStreamStore storeContext)
	{
		int pid = 257;
		if(storeContext != null)
			pid = (((DvrStreamStoreBase)storeContext).getAudioPID());
		return pid;
	}
	
	private final int getDataPID2(IDvrStreamStore storeContext)
	{
		int pid = 258;
		if(storeContext != null)
			pid = (((DvrStreamStoreBase)storeContext).getDataPID());
		return pid;
	}
	
	private final int getECMPID2(IDvrStreamStore storeContext)
	{
		int pid = 512;
		if(storeContext != null)
			pid = (((DvrStreamStoreBase)storeContext).getECMPID());
		return pid;
	}
	
	/**
	 * Builds one chunk from the video and/or audio DVR chunks. Any exception, or a failed
	 * encryptor setup, gives null.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore storeContext, int streamMode, long startTimecodeOffset, DvrManifestEntry mediaManifestEntry, DvrChunk mediaChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long startOffset)
	{
		try
		{
			if (storeContext == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 57*51), logPrefix));
				return null;
			}
				
			boolean isDebug = isDebug(httpContext);
			if (isDebug) 
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(43*35, ""), logPrefix, storeContext.getContextStr(), streamMode, mediaManifestEntry, audioManifestEntry, startOffset));
			
			// A side counts as present only when both its manifest entry and its chunk are
			// non-null. With neither side present, the method warns and returns null.
			boolean hasVideo = mediaManifestEntry != null && mediaChunk != null;
			boolean hasAudio = audioManifestEntry != null && audioChunk != null;
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 44-38), logPrefix, storeContext.getContextStr(), audioManifestEntry, mediaManifestEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino adapterContext = this.getDvrAdapterContext(httpContext);
			// Audio packets are grouped into holders of this size, default 3. With a value of zero
			// or less the size check never matches, so all audio goes into one holder flushed
			// after the loop.
			int packetHolderSize = storeContext.getProperties().getPropertyInt(Base64.endsWith(47*15, ""), 3);
			long startTimecode = 0;
			long endTimecode = 0;
			int entryIndex = 0;
			// Timing and index come from the video entry when there is video, otherwise from the
			// audio entry.
			if (hasVideo)
			{
				if (mediaManifestEntry != null)
				{
					startTimecode = mediaManifestEntry.getStartTimecode();
					endTimecode = mediaManifestEntry.getStopTimecode();
					entryIndex = mediaManifestEntry.getIndex();
				}
			}
			else
			{
				if (audioManifestEntry != null)
				{
					startTimecode = audioManifestEntry.getStartTimecode();
					endTimecode = audioManifestEntry.getStopTimecode();
					entryIndex = audioManifestEntry.getIndex();
				}
			}
			
			// Only the start is shifted by startOffset, so the duration shrinks. For example,
			// start 10000, stop 14000 and offset 500 give start 10500 and duration 3500.
			startTimecode = (startTimecode + startOffset);
					
			MediaCodecInfoAudio mediaAudioCodecInfo = null;
			MediaCodecInfoVideo mediaVideoCodecInfo = null;

			int audioCodecId = -1;
			int videoCodecId = -1;

			int samplesInFrame = -1;
			int audioSampleFreq = -1;
			
			if (hasAudio)
			{
				// Default codec ids are used when a chunk carries no codec info. Frequency and
				// frame size then stay at -1 until 661 tries to read them from the first audio
				// packet.
				audioCodecId = 10;
				mediaAudioCodecInfo = audioChunk.getMediaInfoAudio();
				if (mediaAudioCodecInfo != null)
				{
					audioCodecId = mediaAudioCodecInfo.getCodecId();
					audioSampleFreq = mediaAudioCodecInfo.getAudioSampleFrequency();
					samplesInFrame = mediaAudioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				videoCodecId = 7;
				mediaVideoCodecInfo = mediaChunk.getMediaInfoVideo();
				if (mediaVideoCodecInfo != null)
					videoCodecId = mediaVideoCodecInfo.getCodecId();
			}
				
			// Timecodes are multiplied by 90 to move from milliseconds to 90 kHz ticks.
			long startPacketTimecode90 = (startTimecode*90);
			
			DvrCupertinoTSPacketizer tsPacket = new DvrCupertinoTSPacketizer();
			tsPacket.setVideoPID(this.getVideoPID2(storeContext));
			tsPacket.setAudioPID(this.getAudioPID2(storeContext));
			tsPacket.setDataPID(this.getDataPID2(storeContext));
			tsPacket.setECMPID(this.getECMPID2(storeContext));
			
			// The zero-packet-length setting defaults to the packetizer's current value unless the
			// live packetizer properties override it.
			boolean sendZeroPacketLen = httpContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.copyValueOf("", 29*61), tsPacket.getCupertinoAlwaysSendZeroPacketLen());
			tsPacket.setCupertinoAlwaysSendZeroPacketLen(sendZeroPacketLen);
			
			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate infoGenerator = getChunkEncryptionDelegate(storeContext);
			if (infoGenerator != null)
			{
				IDvrEncryptionInfo tmpEncInfo = null;
				// Encryption info is requested with the video entry when there is video, otherwise
				// with the audio entry, and in either case only for chunk entries.
				if (hasVideo && mediaManifestEntry instanceof DvrManifestChunkEntry)
					tmpEncInfo = infoGenerator.getEncryptionInfo(1, entryIndex, mediaManifestEntry, httpContext, storeContext); 
				else if (hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					tmpEncInfo = infoGenerator.getEncryptionInfo(1, entryIndex, audioManifestEntry, httpContext, storeContext); 

				if (tmpEncInfo != null && !(tmpEncInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 534/85), logPrefix, tmpEncInfo));
					tmpEncInfo = null;
				}
				
				if (tmpEncInfo != null && tmpEncInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)tmpEncInfo;
					if (encInfo.isValid())
					{
						// The method is set and the encryptor is created under the instance lock.
						// The encryptor is keyed by application context, stream name and entry
						// index.
						synchronized(lock) 
						{
							encInfo.setEncMethodIfNotSet();
							try 
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, httpContext.getAppInstance().getContextStr()+""+storeContext.getStreamName()+""+entryIndex);
								encryptor.init(encInfo, startTimecodeOffset);
								tsPacket.setEncryptor(encryptor);
							}
							catch(Exception e)
							{
								// Failures are logged only while the shared counter is below 8,
								// but each one still aborts the chunk with null.
								if (errorCount<8)
								{
									WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 61*15), logPrefix, storeContext.getContextStr(), entryIndex, encInfo, e.getMessage(), mediaManifestEntry, audioManifestEntry),e);
									errorCount++;
								}
								return null;
							}
						}
					}
					else
						encInfo = null;
				}
			}
			
			// create chunk
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(entryIndex);
			chunk.setStartTimecode(startTimecode);
			// Chunks built here are marked non-cacheable.
			chunk.setCacheable(false);
			chunk.setStreamMode(streamMode);
			chunk.setDuration(endTimecode-startTimecode);
			if(encInfo != null)
			{
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
			if (hasAudio)
				chunk.setCodecInfoAudio(mediaAudioCodecInfo);
			if (hasVideo)
				chunk.setCodecInfoVideo(mediaVideoCodecInfo);
			
			// The packetizer is initialised before any packets are queued. addToChunk below
			// depends on this ordering.
			tsPacket.init(chunk, adapterContext, streamMode, videoCodecId, mediaVideoCodecInfo, audioCodecId, mediaAudioCodecInfo, startTimecode);
			
			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoChunkItems = null;
			if (hasVideo)
				videoChunkItems = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(mediaChunk, startOffset);

			long audioPTSOffset = 0;
			List<AMFPacket> audioChunkItems = null;
			if (hasAudio)
			{
				audioChunkItems = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, startOffset);
				UUIDDvrHeaderData audioHeaderData = parser.extractHeaderInfo(audioChunk);
				if (audioHeaderData != null)
				{
					// The audio PTS offset is the gap between the header's 90 kHz start and its
					// start times 90. A gap beyond ±180 ticks is discarded as zero.
					audioPTSOffset = (audioHeaderData.packetStart90 - (((long)audioHeaderData.packetStart*(long)90)));
					if (Math.abs(audioPTSOffset) > 180)
						audioPTSOffset = 0;
				}
			}
			
			// Missing frequency or frame size is read from the first audio packet. This must
			// happen before 676 can remove that packet.
			if (hasAudio && audioChunkItems != null && (audioSampleFreq == -1 || samplesInFrame == -1))
			{
				MediaCodecInfoAudio infoAudio = extractAudioInfoFromPacket(audioCodecId, audioChunkItems.get(0));
				if (infoAudio != null)
				{
					audioSampleFreq = infoAudio.getAudioSampleFrequency();;
					samplesInFrame = infoAudio.getAudioSamplesPerFrame();;
				}
			}
			
			List<AMFPacket> chunkItems = new ArrayList<AMFPacket>();
			if (audioChunkItems != null && !audioChunkItems.isEmpty())
			{
				// For audio codec 2, the first audio packet is dropped before merging with video.
				if(audioCodecId == 2)
				{
					AMFPacket firstPacket = audioChunkItems.remove(0);
				}
				chunkItems.addAll(audioChunkItems);
			}
			
			if (videoChunkItems != null && !videoChunkItems.isEmpty())
				chunkItems.addAll(videoChunkItems);

			// sort packets
			Collections.sort(chunkItems, new DvrPlayerAdapterBase.PacketTimeComparator());
			
			// queue packets
			CupertinoPacketHolder audioHolder = null;
			int itemCount = 0;
			
			int lastSampleFreq = -1;
			long lastAudioEndPts = 0;
			for(AMFPacket packet : chunkItems)
			{
				int type = packet.getType();
				CupertinoPacketHolder itemHolder = packetToHolder(packet);
				// The packet's absolute timecode is rewritten with the holder's timecode, which
				// packetToHolder took from that same packet.
				packet.setAbsTimecode(itemHolder.getTimecode());
				
				// Audio is queued only when both sample rate and frame size are known. Otherwise
				// type 8 packets match neither branch and are not queued.
				if (type == 8 && (audioSampleFreq > 0 && samplesInFrame>0)) // audio
				{
					
					long timecode = itemHolder.getTimecode();
					long timecode90 = (timecode * 90) + audioPTSOffset;

					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// The first audio packet only seeds lastSampleFreq and lastAudioEndPts,
						// keeping its own 90 kHz time. Later packets are placed sample-exactly
						// when their timecode is within 1 ms of the predicted one.
						if (lastSampleFreq != -1 && lastSampleFreq == audioSampleFreq )
						{
							long pts = lastAudioEndPts + samplesInFrame;
							// Take 44100 Hz and 1024 samples, with the first packet at 1000 ms,
							// which seeds the count at 44100. A next packet at 1023 ms predicts
							// 45124 samples, or about 1023.2 ms, so the delta is 0. Its time then
							// becomes round(45124*90000/44100) = 92090 instead of 92070.
							int delta = (int)(Math.abs(Math.round((double)(pts * 1000) / (double)lastSampleFreq) - timecode));
							
							if (delta <= 1)
							{
								timecode90 = Math.round(((double)(pts * 90000) / (double)lastSampleFreq));
								lastAudioEndPts = pts;
							}
							else
							{
								// When the gap is larger than 1 ms, the sample count is
								// resynchronised from this packet's own timecode, and its plain 90
								// kHz time is used.
								lastAudioEndPts = Math.round((((timecode * 90) + audioPTSOffset) * (double)lastSampleFreq)/90000);
								timecode90 = (timecode * 90) + audioPTSOffset;
							}
						}
						else
						{
							lastSampleFreq = audioSampleFreq;
							lastAudioEndPts = Math.round((((timecode * 90) + audioPTSOffset) * (double)lastSampleFreq)/90000);
						}
					}
					itemHolder.setTimecode90(timecode90);

					// A new group takes its type, codec info and both timecodes from its first
					// audio packet.
					if (audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(mediaAudioCodecInfo);
						audioHolder.setTimecode(timecode);
						audioHolder.setTimecode90(timecode90);
					}
					
					
					audioHolder.addHolder(itemHolder);
					// A full group is sent to the packetizer and counted. The count becomes the
					// chunk's audio count.
					if (audioHolder.getHolders().size() == packetHolderSize)
					{
						tsPacket.addToChunk(audioHolder, streamMode);
						itemCount++;
						audioHolder = null;
					}
				}
				else if (type == 9) // video
				{
					// Video packets are tagged with the chunk's video codec info and queued one by
					// one, not grouped.
					itemHolder.setCodecInfo(mediaVideoCodecInfo);
					tsPacket.addToChunk(itemHolder, streamMode);
				}
			}
			// A partial last audio group is flushed and counted here.
			if (audioHolder != null)
			{
				tsPacket.addToChunk(audioHolder, streamMode);
				itemCount++;
			}
			chunk.setAudioCount(itemCount);
			// Runs after every holder has been queued.
			tsPacket.replaceHolder(null, true);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.endsWith(692/101, ""), logPrefix, (storeContext==null ? JSON.copyValueOf("", 47*53) : storeContext.getContextStr()), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
			
			
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 21*41), logPrefix, (storeContext==null ? Base64.endsWith(110-69, "") : storeContext.getContextStr())), e);
			return null;
		}
	}
		
	/**
	 * Builds audio codec info from a packet's own bytes for codec 10 (AAC) or 2 (MP3). Any other
	 * id, a packet that is too short or a header that cannot be parsed gives null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioAMFPacket)
	{
		MediaCodecInfoAudio result = null;
		
		if (audioCodecId == 10)
		{
			AACFrame aacFrame = null;
			// The AAC config is decoded from offset 2, and at least 4 bytes are required. The
			// whole rest of the packet from offset 2 is kept as the codec config.
			if ( audioAMFPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(audioAMFPacket.getData(), 2);

			if (aacFrame != null)
			{
				int codecConfigLen = audioAMFPacket.getSize()-2;
				byte[] codecConfigBytes = new byte[codecConfigLen];
				System.arraycopy(audioAMFPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
				result =  new MediaCodecInfoAudio();
				result.setCodecId(10);
				result.setAudioObjectType(aacFrame.getProfileObjectType());
				result.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				result.setAudioChannels(aacFrame.getChannels());
				result.setAudioSampleFrequency(aacFrame.getSampleRate());
				result.setCodecConfig(codecConfigBytes);
			}
		}
		else if (audioCodecId == 2)
		{
			if (audioAMFPacket.getSize() >= 5)
			{
				byte[] mp3Data = new byte[4];
				MP3HeaderData header = new MP3HeaderData();
				
				// Four MP3 header bytes are copied from offset 1. A size of at least 5 is
				// required, and a sync result of 0 means no header was found.
				System.arraycopy(audioAMFPacket.getData(), 1, mp3Data, 0, 4);
				int headerMode = MP3BufferedDecoder.syncHeader((byte)0, mp3Data, header);
				if (headerMode != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerMode, 0, header);
					int audioChannels = 2;
					// Channel mode 3 gives one channel. Every other mode, including unknown ones,
					// gives two.
					switch(header.h_mode)
					{
						case 0: // stereo
						case 1: // joint stereo
						case 2: // dual
							audioChannels = 2;
							break;
						case 3: // mono
							audioChannels = 1;
							break;
					}
					result =  new MediaCodecInfoAudio();
					result.setCodecId(2);
					result.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					result.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					result.setAudioChannels(audioChannels);
					result.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
				}
			}
		}
		
		return result;
	}

	/**
	 * Wraps a packet with its type, its codec id (for audio and video only), a codec-config flag
	 * and its timecode in both milliseconds and 90 kHz units. Only video holders get the key-frame
	 * flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet));
		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8) // audio
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9) // video
			codecId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, isCodecConfig, timecode, timecode*90); 
		if (packetType == 9) 
			holder.setKey(FLVUtils.isVideoKeyFrame(packet)); 
		
		return holder;
	}
	
	/**
	 * A new context is built from the DVR properties on every call. Settings are therefore read
	 * fresh for each request, and nothing is cached between calls.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties properties = getDvrProperties(httpContext);
		DvrPlayerAdapterContextCupertino result = new DvrPlayerAdapterContextCupertino(properties, httpContext);
		return result;
	}

}
