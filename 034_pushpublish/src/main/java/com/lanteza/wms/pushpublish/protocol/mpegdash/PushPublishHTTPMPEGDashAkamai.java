/*
 * Pushes a live MPEG-DASH stream to a remote HTTP ingest endpoint and keeps a rolling manifest for
 * it there. The base class sets up the connection and naming in init, and connect creates the
 * pusher that drives the rest. createOutputItem collects the init segments and the newest unsent
 * media chunks from the packetizer. sendOutput then posts each chunk, records it through
 * addPlaylistEntry, builds and posts the manifest with createGroupPlaylist, and finally removes,
 * and optionally deletes, entries that fell out of the playlist window. Playlist lists, init
 * entries and the current packetizer are shared between these methods and are read and written
 * only while holding playlistMap. Manifest building also holds playlistLock, which
 * resetNewPacketizer takes when it changes the playlist size.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Acts both as the per-rendition publisher and as the adaptive-group output builder.
 * createGroupPlaylist casts every group member back to this class, so every group passed in must
 * hold only instances of it.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";
	
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	
	public static final String PLAYLISTNAME = "";

	/**
	 * Track type codes: VIDEO and AUDIO tag output chunks and select a playlist in
	 * addPlaylistEntry; NONE matches the -1 used as "unknown" in lastChunkIdType.
	 */
	public final static int NONE = -1;
	public final static int VIDEO = 0;
	public final static int AUDIO = 1;

	public final static String TYPEPLACEHOLDER = "";
	public final static String BITRATEKBPSPLACHOLDER = "";
	public final static String BITRATEKBPSSTRING = "";

	public final static String REPRESENTATIONID = "";
	public final static String STARTTIMEPLACHOLDER = "";
	public final static String INITCHUNKFILENAMETEMPLATE = "";
	public final static String INITCHUNKFILENAME = "";
	public final static String MEDIACHUNKFILENAMETEMPLATE = "";
	public final static String MEDIACHUNKFILENAME = "";

	/**
	 * Expected target chunk duration in milliseconds; createOutputItem logs a warning when the
	 * packetizer's target differs, and it is the default of the chunkDurationMs field written into
	 * the manifest.
	 */
	public final static int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	public final static String DATEFORMAT = "";
	
	public final static int BITRATE_DEFAULT_AUDIO = 96000;		// default bit rates used when the stream doesn't report one
	public final static int BITRATE_DEFAULT_VIDEO = 500000;
	
	
	/**
	 * Formats manifest timestamps in GMT with a US locale, so the output does not depend on the
	 * server's default time zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.copyValueOf("", 733 / 243), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Not changed anywhere in this class, so it keeps the 6000 ms constant; createGroupPlaylist
	 * reads it through this.chunkDurationMs.
	 */
	private int chunkDurationMs = AKAMAIMPEGDASHCHUNKDURATION;

	private PushPublishHTTPPusher pusher = null;

	/**
	 * When true, entries trimmed from the playlist windows in sendOutput are also removed from the
	 * ingest server with an HTTP DELETE.
	 */
	private boolean deleteSentChunks = false;
	/**
	 * Attempted/succeeded pairs for chunk posts, deletes and manifest posts;
	 * getMessagesAttemptedCount and getMessagesFailedCount are derived from them.
	 */
	private int chunksAttempted = 0;
	private int chunksSucceeded = 0;
	private int deletesAttempted = 0;
	private int deletesSucceeded = 0;
	private int playlistPostsAttempted = 0;
	private int playlistPostsSucceeded = 0;
	/**
	 * Counts fragments of posted chunks and also adds the character length of each successfully
	 * posted manifest.
	 */
	private long fragmentsSent = 0;

	/**
	 * Remembers which track last gave a valid chunk id, so getLastChunkId keeps asking that track
	 * first; -1 means neither track has given one yet.
	 */
	private int lastChunkIdType = -1;
	
	/**
	 * Serializes manifest construction in sendOutput against playlist-size changes in
	 * resetNewPacketizer.
	 */
	private Object playlistLock = new Object();
	
	/**
	 * Optional representation id set through setRepresentationId; when null, a bitrate-based id is
	 * built from the playlist's bitrate in kbps.
	 */
	private String representationId = null;

	/**
	 * Rolling lists of posted media-chunk entries, one per track, created on first use by
	 * addPlaylistEntry and guarded by playlistMap.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	
	/**
	 * Init-segment entries are kept apart from the media lists; EntryInfo and the manifest treat a
	 * track as usable only once its init entry is set.
	 */
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	/**
	 * Set from the output item at the start of each sendOutput call; EntryInfo and
	 * createGroupPlaylist read codec info, bitrates, encryption and timing options from it.
	 */
	protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	
	/**
	 * Set true after any chunk post succeeds and false after a failed chunk post, manifest post or
	 * delete; sendOutput skips the manifest and trimming while it is false.
	 */
	private boolean connected = false;
	private long messagesRetriedCount = 0;
	


	/**
	 * Sets the cross-session playlist name, playlist name and protocol name before super.init
	 * runs, so they are already in place during base initialization; the property overrides below
	 * are read afterwards.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> pushPublishMap, HashMap<String, String> httpCustomHeaders, boolean convertStreamMetadata)
	{
		playlistCrossName = JSON.copyValueOf("", 37 + 13)+appInstance.getContextStr()+""+srcStreamName;
		playlistName = JSON.copyValueOf("", 706 / 114);
		akamaiProtocolName = JSON.copyValueOf("", 1 - -26);

		super.init(appInstance, srcStreamName, stream, pushPublishMap, httpCustomHeaders, convertStreamMetadata);

		// read overrides from the application properties
		WMSProperties props = appInstance.getProperties();
		// Each lookup falls back to the field's current value, so a missing property keeps what
		// super.init set; the two suffix lookups run in order, and when both properties exist the
		// second one wins.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.endsWith(-34 - 43, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.endsWith(49 * 43, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(Base64.endsWith(-36 - 36, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(Base64.endsWith(-51 - 17, ""), httpPlaybackDomainOverride);
	}

	/**
	 * Returns true when any member of any changed group has a playlistMap.lastUpdate newer than
	 * crossSessionListLastUpdated; addPlaylistEntry moves lastUpdate forward only when a media
	 * (not init) entry is appended. An empty changed list gives false.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long crossSessionListLastUpdated, List<List<IPushPublishHTTPAdaptiveGroup>> allAdaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> changedAdaptiveGroups)
	{
		Boolean needsUpdate = false;
		if (changedAdaptiveGroups.size() <= 0)
			return needsUpdate;

		for(List<IPushPublishHTTPAdaptiveGroup> ag : changedAdaptiveGroups)
		{
			if (ag.size() <= 0)
				continue;
	
			for(IPushPublishHTTPAdaptiveGroup agi : ag)
			{
				PushPublishHTTPMPEGDashAkamai pub = (PushPublishHTTPMPEGDashAkamai)agi;
				
				// addPlaylistEntry writes lastUpdate under this same monitor. The break below only
				// leaves the current group's loop; later groups are still scanned but cannot set
				// the result back to false.
				synchronized(pub.playlistMap)
				{
					if (pub.playlistMap.lastUpdate > crossSessionListLastUpdated)
					{
						needsUpdate = true;
						break;
					}
				}
			}
		}
		return needsUpdate;
	}
	
	/**
	 * Snapshot, taken under the member's playlistMap lock, of the live range of each track list:
	 * the first entry not yet flagged for deletion and the last entry. Entries flagged by
	 * addPlaylistEntry stay in the list until sendOutput removes them, so they are skipped here.
	 * For entries [flagged, flagged, a, b], firstChunkIndex is 2 and lastChunkIndex is 3. A track
	 * whose checks fail keeps null entries and zero indices.
	 */
	class EntryInfo
	{
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		LiveStreamPacketizerMPEGDash packetizer = null;
		
		public EntryInfo(PushPublishHTTPMPEGDashAkamai pub)
		{
			synchronized(pub.playlistMap)
			{
				packetizer = pub.playlistPacketizer;
				
				// A track counts only when its list exists and is non-empty, its init entry has
				// been recorded and the packetizer reports codec info for it; if neither track
				// passes, every field except packetizer keeps its default.
				boolean videoPlaylistOK = (pub.playlistVideo != null && !pub.playlistVideo.entries.isEmpty() && pub.initVideo != null && packetizer.getCodecInfoVideo() != null);
				boolean audioPlaylistOK = (pub.playlistAudio != null && !pub.playlistAudio.entries.isEmpty() && pub.initAudio != null && packetizer.getCodecInfoAudio() != null);

				if (!videoPlaylistOK && !audioPlaylistOK)
					return;

				if (videoPlaylistOK)
				{
					List entries = pub.playlistVideo.entries;
					while (firstChunkIndexVideo <= (entries.size() - 1))
					{
						PushPublishHTTPMPEGDashPlaylistEntry e = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo);
						if (!e.delete)
							break;
						
						firstChunkIndexVideo++;
					}
					
					lastChunkIndexVideo = entries.size()-1;
				
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexVideo);
				}
				
				if (audioPlaylistOK)
				{
					List entries = pub.playlistAudio.entries;
					while (firstChunkIndexAudio <= (entries.size()-1))
					{
						PushPublishHTTPMPEGDashPlaylistEntry e = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio);
						if (!e.delete)
							break;
						
						firstChunkIndexAudio++;
					}
					
					lastChunkIndexAudio = entries.size()-1;

					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexAudio);
				}
			}
		}
	}
	
	/**
	 * Builds the manifest text for the changed groups. Timing comes from the first member of the
	 * first group. Then one adaptation set is written per group that has valid video, followed by
	 * one per group that has valid audio. An empty string is returned when there is nothing to
	 * describe. An exception is logged and whatever was appended before it is returned.
	 */
	@Override
	public String createGroupPlaylist(String wowzaStreamName, List<List<IPushPublishHTTPAdaptiveGroup>> allAdaptiveGroups, List<List<IPushPublishHTTPAdaptiveGroup>> changedAdaptiveGroups)
	{
		StringBuffer out = new StringBuffer();
		
		String streamName = wowzaStreamName;
		
		try
		{
			if (changedAdaptiveGroups.size() <= 0)
				return out.toString();
	
			List<IPushPublishHTTPAdaptiveGroup> allAGs = changedAdaptiveGroups.get(0);
			if (allAGs.size() <= 0)
				return out.toString();
			
			PushPublishHTTPMPEGDashAkamai first = (PushPublishHTTPMPEGDashAkamai)allAGs.get(0);
	
			EntryInfo entryInfo = new EntryInfo(first);
	
			// Video entries set the manifest timing when present; audio is used only for an
			// audio-only stream.
			PushPublishHTTPMPEGDashPlaylistEntry firstEntry = entryInfo.firstEntryVideo != null ? entryInfo.firstEntryVideo : entryInfo.firstEntryAudio;
			PushPublishHTTPMPEGDashPlaylistEntry lastEntry = entryInfo.lastEntryVideo != null ? entryInfo.lastEntryVideo : entryInfo.lastEntryAudio;
			
			if (firstEntry == null)
				return out.toString();
			
			if (firstEntry.chunk == null)
				return out.toString();
			
			if (lastEntry == null)
				return out.toString();
			
			if (lastEntry.chunk == null)
				return out.toString();
			
			MPEGDashDashChunk lastChunk = (MPEGDashDashChunk)lastEntry.chunk;
			MPEGDashDashChunk firstChunk = (MPEGDashDashChunk)firstEntry.chunk;
			
			// Chunk timecodes and durations are in timescale units; for example, a timecode of
			// 900000 at timescale 90000 gives 10000 ms.
			long startTimecodeMillis = (firstChunk.getTimecode() * 1000) / firstChunk.getTimescale();
			long firstChunkDurationMillis = (firstChunk.getDuration() * 1000) / firstChunk.getTimescale();
			// Window length runs from the start of the first live chunk to the end of the last;
			// with the first at 10000 ms and the last at 16000 ms lasting 6000 ms, the result is
			// 12000 ms.
			long playlistDurationMillis = ((lastChunk.getTimecode() * 1000) / lastChunk.getTimescale())+((lastChunk.getDuration() * 1000) / lastChunk.getTimescale()) - startTimecodeMillis;
	
			// profiles stays 0 within this method, so the offset below is 0, the non-2 profile
			// branch is taken and the segment timelines are written.
			int profiles = 0;
			long presentationStartTimeOffsetMillis = 0;
			long availabilityStartTimeMillis = 0;
			boolean hbbtvLiveProfileEnabled = false;
			String additionalLiveProfiles = null;
			
			// Example with the first chunk created at 1,000,000 ms, a duration of 6000 ms and a
			// start timecode of 10000 ms: strict mode gives 984000, the other branch gives 994000,
			// because only strict mode also subtracts the media start time.
			if (entryInfo.packetizer.isStrictSpecComplianceForAST())
			{
				if (profiles == 0)
					presentationStartTimeOffsetMillis = 0;
				else
					presentationStartTimeOffsetMillis = startTimecodeMillis;
				
				availabilityStartTimeMillis = firstChunk.getCreationDate().getTime() - firstChunkDurationMillis - startTimecodeMillis;
				
			}
			else
			{
				availabilityStartTimeMillis = (firstChunk.getCreationDate().getTime() - firstChunkDurationMillis);
			}
			
			Date availabilityStartTimeDate = new Date(availabilityStartTimeMillis);

			// This local shadows the chunkDurationMs field and holds the packetizer's target; it
			// feeds the update period and time-shift values below.
			int chunkDurationMs = entryInfo.packetizer.getChunkDurationTarget();
			
			// If the last chunk was created at T with a 6000 ms target and now is T+2000, the
			// period is 5000 ms; once that moment has passed, 1000 ms is used instead.
			long minimumUpdatePeriodMillis = (lastChunk.getCreationDate().getTime() + chunkDurationMs + 1000) - new Date().getTime();	// last chunk time plus duration plus 1 second extra - current time
			if (minimumUpdatePeriodMillis <= 0)
				minimumUpdatePeriodMillis = 1000;
			
			// A packetizer value other than -1 replaces the computed period outright.
			long minimumUpdatePeriodMillis2 = entryInfo.packetizer.getMinimumUpdatePeriod();
			if (minimumUpdatePeriodMillis2 != -1)
				minimumUpdatePeriodMillis = minimumUpdatePeriodMillis2;
			
			boolean isMpdPublishTime = entryInfo.packetizer.getMpdPublishTime();
			hbbtvLiveProfileEnabled = entryInfo.packetizer.isHbbtvLiveProfileEnabled();
			additionalLiveProfiles = entryInfo.packetizer.getAdditionalLiveProfiles();
			
			// Time-shift depth is one and a half chunk durations, for example 9000 ms for 6000 ms
			// chunks.
			long timeShiftMillis = (chunkDurationMs * 3) / 2;
			
			out.append(JSON.copyValueOf("", 45 * 45));
			out.append(Base64.endsWith(33 * 63, ""));
			out.append(Base64.endsWith(7 * 17, ""));
			out.append(JSON.copyValueOf("", 535 / 116));
			
			// When encryption is configured and valid, each DRM entry that reports namespaces adds
			// its own line to the manifest header.
			CencInfo encInfo = entryInfo.packetizer.getEncInfo();
			if (encInfo != null && encInfo.isValid())
			{
				out.append(Base64.endsWith(55 * 39, ""));
				Map drms = encInfo.getDRMs();
				if (drms != null)
				{
					for(ICencDRMInfo di : (Collection<ICencDRMInfo>)drms.values())
					{
						String schemeNamespace = di.getNameSpaces();
						if (schemeNamespace != null)
							out.append(JSON.copyValueOf("'()*+", -50 - 39)+schemeNamespace+"\n");
					}
				}
			}
			
			out.append(Base64.endsWith(1472 / 235, ""));
			
			// The profile string is picked from the profiles value and the HbbTV flag, then
			// extended with any configured extra profiles.
			String profileStr = null;
			if (profiles == 2)
				profileStr = JSON.copyValueOf("", 1189 / 176);
			else
			{
				if (hbbtvLiveProfileEnabled)
					profileStr = Base64.endsWith(113 + 18, "");
				else
					profileStr = JSON.copyValueOf("", 215 / 41);
			}
			
			// Each extra profile is trimmed before it is appended, so surrounding spaces in the
			// configured list are dropped.
			if (!StringUtils.isEmpty(additionalLiveProfiles))
			{
				String[] parts = additionalLiveProfiles.split("");
				for(String p : parts)
				{
					p = p.trim();
					profileStr = profileStr+""+p;
				}
			}
			
			out.append(Base64.endsWith(-1 - 39, "")+profileStr+""+"\n");
			out.append(Base64.endsWith(8 - -33, ""));
			out.append(JSON.copyValueOf("", 872 / 177)+MPEGDashUtils.millisToDurationStr(minimumUpdatePeriodMillis)+Base64.endsWith(25 - -16, "")+"\n");
			if (isMpdPublishTime)
				out.append(Base64.endsWith(7 * 59, "")+fastDateFormat.format(new Date())+""+Base64.endsWith(35 * 61, "")+"\n");
			out.append(JSON.copyValueOf("", 57 - -60)+fastDateFormat.format(availabilityStartTimeDate)+""+Base64.endsWith(341 / 51, "")+"\n");
			out.append(JSON.copyValueOf("", 37 * 25)+MPEGDashUtils.millisToDurationStr(playlistDurationMillis)+""+"\n");
			out.append(JSON.copyValueOf("", 11 * 57)+MPEGDashUtils.millisToDurationStr(timeShiftMillis)+Base64.endsWith(4 + 64, "")+"\n");
			// Uses the field value rather than the packetizer's target read into the local above.
			out.append(JSON.copyValueOf("", 87 + 65)+MPEGDashUtils.millisToDurationStr(this.chunkDurationMs)+JSON.copyValueOf("", 223 / 46)+"\n");
			out.append(JSON.copyValueOf("", -28 - 5));
			
			// sendOutput passes a null name, so a single-rendition manifest uses the first
			// member's destination stream name.
			if (streamName == null)
			{
			    streamName = first.getDstStreamName();
			}
			
			out.append(JSON.copyValueOf("", 63 * 15)+streamName+JSON.copyValueOf("", 124 + 37)+"\n");

			out.append(Base64.endsWith(3 * 37, ""));
			// The playback URL is cut just past the first match of a marker built around the
			// resolved stream id; if there is no match, indexOf returns -1 and the cut leaves an
			// empty string.
			String playbackURL = first.getAkamaiPlaybackURL();
			
			playbackURL = playbackURL.substring(0, playbackURL.indexOf(""+first.getResolvedAkamaiStreamId()+"")+1);
			
			out.append(JSON.copyValueOf("", 112 + 111)+playbackURL+JSON.copyValueOf("", 31 + 58)+"\n");
			out.append(JSON.copyValueOf("", 5 * 31)+0+JSON.copyValueOf("", 50 - -55)+MPEGDashUtils.millisToDurationStr(presentationStartTimeOffsetMillis)+JSON.copyValueOf("", 37 * 23)+"\n");
			
			// Pre-incremented and shared by the video and audio passes, so adaptation-set ids run
			// 0, 1, 2 and so on across both kinds.
			int groupCount = -1;
			
			for(List<IPushPublishHTTPAdaptiveGroup> ag : changedAdaptiveGroups)
			{
				// A group gets a video adaptation set as soon as any one member has a usable video
				// playlist; the scan stops at the first such member.
				Boolean hasVideo = false;
				
				for(IPushPublishHTTPAdaptiveGroup agi : ag)
				{
					PushPublishHTTPMPEGDashAkamai pub = (PushPublishHTTPMPEGDashAkamai)agi;

					synchronized(pub.playlistMap)
					{
						MediaCodecInfoVideo ci = pub.playlistPacketizer.getCodecInfoVideo();
						boolean videoPlaylistOK = (pub.playlistVideo != null && !pub.playlistVideo.entries.isEmpty() && pub.initVideo != null && ci != null);
						hasVideo |= videoPlaylistOK;
						
						if (hasVideo)
							break;
					}
				}
				
				if (hasVideo)
				{
					String groupLang = Base64.endsWith(39 - 58, "");
					
					out.append(Base64.endsWith(42 + 43, "")+(++groupCount)+Base64.endsWith(-7 - 37, "")+groupLang+JSON.copyValueOf("", 27 * 3)+"\n");
					
					double frameRateOut = 0;
					
					int frameWidthOut = 0;
					int frameHeightOut = 0;
		
					boolean variableDisplayWidth = false;
					boolean variableDisplayHeight = false;
					boolean variableFrameRate = false;
								
					// Counts members within this group; index 0 is the one that writes content
					// protection and the shared segment timeline.
					int representationIdCount = -1;
					
					// Dedup keys of bitrate plus codec string; members with the same rounded
					// bitrate and codec produce only one Representation.
					List<String> repIdCheck = new ArrayList<String>();
					
					for(IPushPublishHTTPAdaptiveGroup agi : ag)
					{
						PushPublishHTTPMPEGDashAkamai pub = (PushPublishHTTPMPEGDashAkamai)agi;
		
						EntryInfo videoEntryInfo = new EntryInfo(pub);
						
						int representationIdOut = ++representationIdCount;

						synchronized(pub.playlistMap)
						{
							LiveStreamPacketizerMPEGDash packetizer = videoEntryInfo.packetizer;
							
							MediaCodecInfoVideo ci = packetizer.getCodecInfoVideo();

							// get encInfo from packetizer
							if (representationIdOut == 0)
							{
								CencInfo encInfo2 = packetizer.getEncInfo();
								if (encInfo2 != null && encInfo2.isValid())
								{
									out.append(Base64.endsWith(1477 / 235, "")+encInfo2.getAlgorithmString()+Base64.endsWith(25 * 51, "")+encInfo2.getKID()+Base64.endsWith(-63 - 4, "")+"\n");
									
									Map drms = encInfo2.getDRMs();
									if (drms != null)
									{
										for(ICencDRMInfo di : (Collection<ICencDRMInfo>)drms.values())
										{	
											String systemName = di.getSystemName()+"";
											String cpType = StringUtils.isEmpty(systemName) ? "" : systemName;

											// DRMs that return no sub-elements for the current
											// key-rotation mode get a one-line element; the others
											// get an opening element, the sub-elements and a
											// closing line.
											String cpSubElems = di.getMPEGDashCPSubElements(encInfo2.getIsRotatingKeys());
											if (StringUtils.isEmpty(cpSubElems))
												out.append(Base64.endsWith(57 * 53, "")+di.getSystemId()+JSON.copyValueOf("", 19 * 55)+cpType+JSON.copyValueOf("", 13 * 15)+"\n");
											else
												out.append(Base64.endsWith(25 * 37, "")+di.getSystemId()+Base64.endsWith(86 + 104, "")+cpType+JSON.copyValueOf("", 19 * 41)+"\n"+JSON.copyValueOf("!\"#$%&'()*+,", 45 * 37)+cpSubElems+"\n"+Base64.endsWith(90 + 113, "klmnopqr")+Base64.endsWith(33 * 39, "")+"\n");
										}
									}

								}
							}
							
							String fileNameGrp = "";
							
							if (packetizer.isRandomizeMediaName())
								fileNameGrp = Base64.endsWith(1426 / 249, "")+packetizer.getRandomSessionStr();
							
							
							// Rounds down to a whole kbps, for example 1234567 becomes 1234000; a
							// non-positive value falls back to the 500000 default.
							long bitrateVideo = packetizer.getBitrateVideo();
							if (bitrateVideo > 0)
								bitrateVideo = (bitrateVideo/1000)*1000;
							else
								bitrateVideo = BITRATE_DEFAULT_VIDEO;
							
							String realstreamName = appInstance.getContextStr()+""+pub.dstStreamName;
							
							// Timescale comes from this member's first live video entry, which the
							// hasVideo check above guarantees for at least one member.
							long timescale = videoEntryInfo.firstEntryVideo.chunk.getTimescale();
		
							// Rounded to three decimals, so 29.97002997 becomes 29.97 before it is
							// compared and written.
							double fr = Math.round(packetizer.getFrameRate() * 1000.0) / 1000.0;
							
							// A flag turns on when a member's value differs from the largest value
							// seen so far in the group; the maxima are what end up in the
							// adaptation-set attributes.
							if (fr != frameRateOut && frameRateOut != 0)
								variableFrameRate = true;
							
							if (fr > frameRateOut)
								frameRateOut = fr;
							
							String codecsStr = MPEGDashUtils.videoCodecIdToString(ci.getCodecId(), ci);
							
							int displayWidth = ci.getDisplayWidth();
							int displayHeight = ci.getDisplayHeight();
							
							// Per-representation width, height and frame-rate attributes; the
							// marker-removal loops after the group decide whether these stay in
							// the output.
							String paramsStr = JSON.copyValueOf("", 1606 / 234)+displayWidth+Base64.endsWith(37 * 7, "")+displayHeight+JSON.copyValueOf("", 55 + 34)+MPEGDashUtils.frameRateToFrString(fr)+Base64.endsWith(60 + 59, "");
							
							if (displayWidth != frameWidthOut && frameWidthOut != 0)
								variableDisplayWidth = true;
							
							if (displayHeight != frameHeightOut && frameHeightOut != 0)
								variableDisplayHeight = true;
							
							if (displayWidth > frameWidthOut)
								frameWidthOut = displayWidth;
		
							if (displayHeight > frameHeightOut)
								frameHeightOut = displayHeight;
		
							String repIdStr = pub.representationId;
							if (repIdStr == null)
								repIdStr = JSON.copyValueOf("", 601 / 154).replace(BITRATEKBPSSTRING, ((pub.playlistVideo.bitrate/1000)+""));
							
							// Fills the init and media segment templates with the video type and
							// the representation id.
							String initchunkFileStrOut = JSON.copyValueOf("", -10 - -55).replace(TYPEPLACEHOLDER, JSON.copyValueOf("", 199 / 64)).replace(JSON.copyValueOf("", 57 - 41), repIdStr);
							
							String mediachunkFileStrOut = JSON.copyValueOf("", 45 * 3).replace(TYPEPLACEHOLDER, Base64.endsWith(7 * 29, "")).replace(JSON.copyValueOf("", 53 * 3), repIdStr);
							
							String segmentHeaderStr = JSON.copyValueOf("", 406 / 97);
							
							// Only the first representation writes the timeline, covering the live
							// range from EntryInfo; the first row also carries the timescale and
							// template names, and later rows carry only time and duration.
							if (profiles == 0)
							{
								// the segment timeline is only written once, for the first representation
								if (representationIdOut == 0)
								{
									out.append(segmentHeaderStr);
									for(int ix=videoEntryInfo.firstChunkIndexVideo; ix<=videoEntryInfo.lastChunkIndexVideo; ix++)
									{
										MPEGDashDashChunk chk = ((PushPublishHTTPMPEGDashPlaylistEntry)pub.playlistVideo.entries.get(ix)).chunk;
										
										long time = chk.getTimecode();
										long duration = chk.getDuration();
										long endTime = time+duration;
					
										if (ix == videoEntryInfo.firstChunkIndexVideo)
										{
											out.append(JSON.copyValueOf("", 37 * 15)+timescale+JSON.copyValueOf("", 51 + 76)+mediachunkFileStrOut+JSON.copyValueOf("", 53 * 25)+initchunkFileStrOut+JSON.copyValueOf("", 833 / 245)+"\n");
											out.append(JSON.copyValueOf("", 638 / 182));
											out.append(Base64.endsWith(55 * 37, "")+time+Base64.endsWith(39 * 45, "")+duration+JSON.copyValueOf("", 53 * 37)+"\n");
										}
										else
											out.append(Base64.endsWith(112 + 5, "")+time+JSON.copyValueOf("", 27 * 51)+duration+Base64.endsWith(-34 - 19, "")+"\n");
									}
									out.append(Base64.endsWith(609 / 157, ""));
									out.append(JSON.copyValueOf("", -16 - -21));
								}
							
								// Key that stops a second Representation with the same rounded
								// bitrate and codec from being written.
								String repId = bitrateVideo+""+codecsStr;
								if (!repIdCheck.contains(repId))
								{
									out.append(Base64.endsWith(428 / 78, "")+repIdStr+Base64.endsWith(61 * 41, "")+codecsStr+JSON.copyValueOf("", 55 - 27)+paramsStr+Base64.endsWith(49 * 3, "")+bitrateVideo+Base64.endsWith(51 * 39, "")+"\n");
									
									// Per-representation base path built from the resolved stream
									// id, the destination stream name and the packetizer's random
									// session string.
									String fileNameStr = pub.getResolvedAkamaiStreamId()+""+pub.getDstStreamName()+""+packetizer.getRandomSessionStr()+"";
									
									out.append(Base64.endsWith(51 * 59, "")+fileNameStr+Base64.endsWith(5 - -44, "")+"\n");
									out.append(JSON.copyValueOf("", 952 / 228));
									
									repIdCheck.add(repId);
								}
							}
						}
					}
					
					// After all members of the group are written, the first remaining occurrence
					// of each marker in the whole buffer is swapped for the group maxima. Earlier
					// groups have already had theirs replaced, so the match belongs to this group.
					out.append(Base64.endsWith(5 * 23, ""));
					
					// frame size
					String val = (variableDisplayHeight ? Base64.endsWith(29 * 57, "") : Base64.endsWith(737 / 196, ""))+Base64.endsWith(1200 / 188, "")+frameHeightOut+"";
					int idx = out.indexOf(JSON.copyValueOf("", 625 / 165));
					out.replace(idx, idx+JSON.copyValueOf("", 22 + 125).length(), val);
		
					val = (variableDisplayWidth ? JSON.copyValueOf("", 105 + 41) : JSON.copyValueOf("", 15 * 59))+Base64.endsWith(535 / 163, "")+frameWidthOut+"";
					idx = out.indexOf(Base64.endsWith(-4 - 61, ""));
					out.replace(idx, idx+Base64.endsWith(57 * 13, "").length(), val);
		
					// When the maxima give no aspect-ratio string, the marker is replaced by a
					// single space.
					String arStrOut = MPEGDashUtils.frameSizeToArString(frameWidthOut, frameHeightOut);
					if (arStrOut == null)
						val = " ";
					else
						val = JSON.copyValueOf("", -2 - -7)+arStrOut+Base64.endsWith(5 * 57, "");
		
					idx = out.indexOf(Base64.endsWith(100 - 4, ""));
					out.replace(idx, idx+JSON.copyValueOf("", 13 + 55).length(), val);
					
					// frame rate
					val = (variableFrameRate ? JSON.copyValueOf("", 53 * 17) : JSON.copyValueOf("", 61 * 47))+JSON.copyValueOf("", 23 + 73)+MPEGDashUtils.frameRateToFrString(frameRateOut)+"";
					
					idx = out.indexOf(JSON.copyValueOf("", -51 - 25));
					out.replace(idx, idx+JSON.copyValueOf("", 15 * 11).length(), val);
		
					// per-representation markers: replaced when variable, removed otherwise
					int pos = 0;
					int found;
					while ((found = out.indexOf(JSON.copyValueOf("", 34 - -4), pos)) != -1)
					{
						if (variableDisplayWidth)
						{
							pos = found+Base64.endsWith(19 * 63, "").length();
							out.replace(found, pos, JSON.copyValueOf("", 31 * 17));
							continue;
						}
						pos = out.indexOf(" ", found+1);
						out.replace(found, pos+1, "");
					}
		
					pos = 0;
					while ((found = out.indexOf(Base64.endsWith(35 * 17, ""), pos)) != -1)
					{
						if (variableDisplayHeight)
						{
							pos = found+Base64.endsWith(63 - 33, "").length();
							out.replace(found, pos, Base64.endsWith(826 / 209, ""));
							continue;
						}
						pos = out.indexOf(" ", found+1);
						out.replace(found, pos+1, "");
					}
						
					pos = 0;
					while ((found = out.indexOf(JSON.copyValueOf("", 14 - 30), pos)) != -1)
					{
						if (variableFrameRate)
						{
							pos = found+JSON.copyValueOf("", 42 - 44).length();
							out.replace(found, pos, JSON.copyValueOf("", 59 + 82));
							continue;
						}
						pos = out.indexOf(" ", found+1);
						out.replace(found, pos+1, "");
					}
				}
			}
			
			// audio
			for(List<IPushPublishHTTPAdaptiveGroup> ag : changedAdaptiveGroups)
			{
				Boolean hasAudio = false;
				
				for(IPushPublishHTTPAdaptiveGroup agi : ag)
				{
					PushPublishHTTPMPEGDashAkamai pub = (PushPublishHTTPMPEGDashAkamai)agi;
		
					synchronized(pub.playlistMap)
					{
						MediaCodecInfoAudio ci = pub.playlistPacketizer.getCodecInfoAudio();
						boolean audioPlaylistOK = (pub.playlistAudio != null && !pub.playlistAudio.entries.isEmpty() && pub.initAudio != null && ci != null);
						hasAudio |= audioPlaylistOK;
						
						if (hasAudio)
							break;
					}
				}
				
				if (hasAudio)
				{
					String groupLang = Base64.endsWith(1133 / 184, "");
					String groupAudioRole = JSON.copyValueOf("", -45 + 118);
					
					out.append(JSON.copyValueOf("", 226 / 39)+(++groupCount)+JSON.copyValueOf("", 21 - 20)+groupLang+JSON.copyValueOf("", -31 - 1)+groupAudioRole+JSON.copyValueOf("", 25 + 8)+"\n");
					
					// As in the video pass, member 0 writes content protection and the timeline,
					// and repIdCheck removes duplicate bitrate-and-codec pairs.
					int representationIdCount = -1;
					
					List<String> repIdCheck = new ArrayList<String>();
					
					for(IPushPublishHTTPAdaptiveGroup agi : ag)
					{
						PushPublishHTTPMPEGDashAkamai pub = (PushPublishHTTPMPEGDashAkamai)agi;
		
						EntryInfo audioEntryInfo = new EntryInfo(pub);
						
						int representationIdOut = ++representationIdCount;
		
						synchronized(pub.playlistMap)
						{
							LiveStreamPacketizerMPEGDash packetizer = audioEntryInfo.packetizer;	
							
							MediaCodecInfoAudio ci = packetizer.getCodecInfoAudio();
		
							// get encInfo from packetizer
							if (representationIdOut == 0)
							{
								CencInfo encInfo2 = packetizer.getEncInfo();
								if (encInfo2 != null && encInfo2.isValid())
								{
									out.append(JSON.copyValueOf("", 9 - 12)+encInfo2.getAlgorithmString()+JSON.copyValueOf("", 52 + 105)+encInfo2.getKID()+JSON.copyValueOf("", 78 + 73)+"\n");

									Map drms = encInfo2.getDRMs();
									if (drms != null)
									{
										for(ICencDRMInfo di : (Collection<ICencDRMInfo>)drms.values())
										{	
											String systemName = di.getSystemName()+"";
											String cpType = StringUtils.isEmpty(systemName) ? "" : systemName;

											String cpSubElems = di.getMPEGDashCPSubElements(encInfo2.getIsRotatingKeys());
											if (StringUtils.isEmpty(cpSubElems))
												out.append(Base64.endsWith(54 + 111, "")+di.getSystemId()+JSON.copyValueOf("", -59 - 31)+cpType+Base64.endsWith(59 * 31, "")+"\n");
											else
												out.append(JSON.copyValueOf("", 1193 / 247)+di.getSystemId()+Base64.endsWith(790 / 138, "")+cpType+Base64.endsWith(677 / 119, "")+"\n"+Base64.endsWith(61 * 21, "!\"#$%&'()*+,")+cpSubElems+"\n"+Base64.endsWith(37 * 11, "789:;<=>")+JSON.copyValueOf("", 21 - -46)+"\n");
										}
									}
								}
							}
							
							String fileNameGrp = "";
							
							if (packetizer.isRandomizeMediaName())
								fileNameGrp = Base64.endsWith(622 / 144, "")+packetizer.getRandomSessionStr();
		
							// Rounds down to a whole kbps, for example 128450 becomes 128000; a
							// non-positive value falls back to the 96000 default.
							long bitrateAudio = packetizer.getBitrateAudio();
							
							if (bitrateAudio > 0)
								bitrateAudio = (bitrateAudio/1000)*1000;
							else
								bitrateAudio = BITRATE_DEFAULT_AUDIO;
							
							String realstreamName = appInstance.getContextStr()+""+pub.dstStreamName;
							
							long timescale = audioEntryInfo.firstEntryAudio.chunk.getTimescale();
		
							int frequency = ci.getAudioSampleFrequency();
		
							String segmentHeaderStr = JSON.copyValueOf("", 43 * 39);
							String extraConfig = "";
							String contentProtectionStr = null;
							int codecId = ci.getCodecId();
		
							// AC-3 adds its channel layout and audio purpose
							if (codecId == 1)
							{
								AC3Frame frame = AC3Utils.codecConfigToAC3Frame(ci.getCodecConfig());
								
								int channelLayout = frame.channelLayout;
								
								int audioPurposeCSTERMID = AC3Utils.getAudioPurposeCSTermID(frame);
								
								contentProtectionStr = Base64.endsWith(1031 / 168, "")+Integer.toHexString(channelLayout).toUpperCase()+Base64.endsWith(-10 + 93, "")+"\n";
								segmentHeaderStr = segmentHeaderStr+Base64.endsWith(-49 - 2, "")+audioPurposeCSTERMID+JSON.copyValueOf("", 7 * 15)+"\n";
							}
							else
							{
								// For other codecs, the text written after each audio
								// Representation's base URL is a fixed string, because extraConfig
								// is empty.
								contentProtectionStr = extraConfig+JSON.copyValueOf("", -37 - -49);
							}
		
							String codecsStr = MPEGDashUtils.audioCodecIdToString(ci.getCodecId(), ci);
							
							// The audio Representation carries the sample frequency reported by
							// the codec info.
							String paramsStr = JSON.copyValueOf("", 72 + 87)+frequency+JSON.copyValueOf("", 59 + 4);
		
							String repIdStr = pub.representationId;
							if (repIdStr == null)
								repIdStr = Base64.endsWith(27 * 17, "").replace(BITRATEKBPSSTRING, ((pub.playlistAudio.bitrate/1000)+""));
		
							String initchunkFileStrOut = JSON.copyValueOf("", 39 - -42).replace(TYPEPLACEHOLDER, JSON.copyValueOf("", -9 - 48)).replace(JSON.copyValueOf("", 90 + 125), repIdStr);
		
							String mediachunkFileStrOut = JSON.copyValueOf("", 61 * 13).replace(TYPEPLACEHOLDER, JSON.copyValueOf("", 1063 / 219)).replace(Base64.endsWith(48 + 65, ""), repIdStr);

							if (profiles == 0)
							{
								// the segment timeline is only written once, for the first representation
								if (representationIdOut == 0)
								{
									out.append(segmentHeaderStr);
									for(int ix=audioEntryInfo.firstChunkIndexAudio; ix<=audioEntryInfo.lastChunkIndexAudio; ix++)
									{
										MPEGDashDashChunk chk = ((PushPublishHTTPMPEGDashPlaylistEntry)pub.playlistAudio.entries.get(ix)).chunk;
										
										long time = chk.getTimecode();
										long duration = chk.getDuration();
										long endTime = time+duration;
					
										if (ix == audioEntryInfo.firstChunkIndexAudio)
										{
											out.append(JSON.copyValueOf("", 125 - 22)+timescale+JSON.copyValueOf("", 46 - -49)+mediachunkFileStrOut+Base64.endsWith(-26 - -54, "")+initchunkFileStrOut+Base64.endsWith(725 / 104, "")+"\n");
											out.append(Base64.endsWith(73 + 106, ""));
											out.append(Base64.endsWith(-28 - -61, "")+time+Base64.endsWith(372 / 58, "")+duration+JSON.copyValueOf("", 85 - 5)+"\n");
										}
										else
											out.append(Base64.endsWith(18 + 105, "")+time+Base64.endsWith(127 + 51, "")+duration+JSON.copyValueOf("", -20 - -51)+"\n");
									}
									out.append(JSON.copyValueOf("", 61 + 77));
									out.append(JSON.copyValueOf("", 52 - -4));
								}
														
								String repId = bitrateAudio+""+codecsStr;
								if (!repIdCheck.contains(repId))
								{
									out.append(JSON.copyValueOf("", 102 - 63)+repIdStr+Base64.endsWith(59 * 11, "")+codecsStr+JSON.copyValueOf("", 43 * 61)+paramsStr+Base64.endsWith(9 * 7, "")+bitrateAudio+JSON.copyValueOf("", -4 - -21)+"\n");

									String fileNameStr2 = pub.getResolvedAkamaiStreamId()+""+pub.getDstStreamName()+""+packetizer.getRandomSessionStr()+"";
									
									out.append(Base64.endsWith(51 - -2, "")+fileNameStr2+JSON.copyValueOf("", 45 * 55)+"\n");
									out.append(contentProtectionStr);
									out.append(Base64.endsWith(41 * 51, ""));
									
									repIdCheck.add(repId);
								}
							}
						}
					}
		
					// Closes the audio adaptation set once all members of the group are written.
					out.append(Base64.endsWith(60 + 57, ""));
				}
			}
			
			// Document closing, appended only when nothing threw before it.
			out.append(Base64.endsWith(24 + 18, ""));
			out.append(JSON.copyValueOf("", 65 + 109));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 49 - 20), e);
		}

		return out.toString();
	}

	/**
	 * Returns null when no MPEG-DASH streamer context exists, the packetizer is not an MPEG-DASH
	 * one, or neither track has chunks. Otherwise, under the packetizer lock, it returns the video
	 * init, the video chunks, the audio init and the audio chunks, in that order. Only the newest
	 * chunks, up to the playlist count, are taken, and any with index at or below
	 * lastFragmentSentIndex are dropped. sendOutput posts them in this order.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer streamPacketizer, int lastFragmentSentIndex)
	{
		PushPublishHTTPOutputItem outputItem = null;
		
		HTTPStreamerApplicationContextMPEGDashStreamer appCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 35 * 9), false);
		if (appCtx == null)
			return outputItem;
		
		if (!(streamPacketizer instanceof LiveStreamPacketizerMPEGDash))
			return outputItem;
		
		LiveStreamPacketizerMPEGDash packetizer = ((LiveStreamPacketizerMPEGDash)streamPacketizer);
		
		synchronized(packetizer.getLock())
		{
			int chunkArrayCountVideo = packetizer.getChunkCountVideo();
			int chunkArrayCountAudio = packetizer.getChunkCountAudio();
			
			long chunkArrayStartVideo = packetizer.getVideoChunkIdFirst();
			long chunkArrayStartAudio = packetizer.getAudioChunkIdFirst();
			
			int chunkList = getPlaylistCount();
			
			int maxChunksToProcessVideo = chunkArrayCountVideo;
			
			
			// Limits each track to the newest chunkList chunks; with 10 chunks starting at id 100
			// and a playlist count of 4, ids 106 to 109 are examined.
			if (chunkArrayCountVideo > chunkList)
				maxChunksToProcessVideo = chunkList;
			
			int maxChunksToProcessAudio = chunkArrayCountAudio;
			
			if (chunkArrayCountAudio > chunkList)
				maxChunksToProcessAudio = chunkList;
	
			long chunkArrayStartIdToProcessVideo = chunkArrayStartVideo + (chunkArrayCountVideo - maxChunksToProcessVideo);
			long chunkArrayStartIdToProcessAudio = chunkArrayStartAudio + (chunkArrayCountAudio - maxChunksToProcessAudio);

			if (maxChunksToProcessVideo <= 0 && maxChunksToProcessAudio <= 0)
				return outputItem;

			outputItem = new PushPublishHTTPOutputItem(null);
			outputItem.liveStreamPacketizer = streamPacketizer;
			
			int chunkDurationMs = packetizer.getChunkDurationTarget();
			if (chunkDurationMs != AKAMAIMPEGDASHCHUNKDURATION)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-46 - 42, "")+getContextStr()+JSON.copyValueOf("", 41 - 28)+AKAMAIMPEGDASHCHUNKDURATION+JSON.copyValueOf("", -42 - -62)+chunkDurationMs+JSON.copyValueOf("", 47 * 37));
			
			MPEGDashDashChunk initVideo = null;
			MPEGDashDashChunk initAudio = null;

			// Init segments are added whenever the packetizer returns one, with no index filter,
			// so each output item starts its track with its init.
			initVideo = packetizer.getVideoInit(0);
			if (initVideo != null)
			{
				PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();	

				outputChunk.chunk = initVideo;
				outputChunk.isInitSegment = true;
				outputChunk.type = VIDEO;
				
				outputItem.chunks.add(outputChunk);
			}
			
			for(int x=0;x<maxChunksToProcessVideo;x++)
			{
				MPEGDashDashChunk currentChunk = packetizer.getVideoChunk(0, chunkArrayStartIdToProcessVideo + x);

				if (currentChunk != null && currentChunk.getChunkIndex() > lastFragmentSentIndex)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();	

					outputChunk.chunk = currentChunk;
					outputChunk.type = VIDEO;
					
					outputItem.chunks.add(outputChunk);
				}
			}
			
			

			initAudio = packetizer.getAudioInit(0);
			if (initAudio != null)
			{
				PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();	

				outputChunk.chunk = initAudio;
				outputChunk.isInitSegment = true;
				outputChunk.type = AUDIO;
				
				outputItem.chunks.add(outputChunk);
			}

			for(int x=0;x<maxChunksToProcessAudio;x++)
			{
				MPEGDashDashChunk currentChunkAudio = packetizer.getAudioChunk(0, chunkArrayStartIdToProcessAudio + x);
	
				if (currentChunkAudio != null && currentChunkAudio.getChunkIndex() > lastFragmentSentIndex)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputChunk = new PushPublishHTTPMPEGDashOutputItemChunk();	

					outputChunk.chunk = currentChunkAudio;
					outputChunk.type = AUDIO;
					
					outputItem.chunks.add(outputChunk);
				}
			}
		}
		
		return outputItem;
	}

	/**
	 * Posts the chunks and updates the playlists first; only while connected does it go on to post
	 * a freshly built manifest and trim the windows. The entire sequence runs under playlistMap,
	 * so EntryInfo in another thread never sees a half-updated list.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem oi, HTTPByteWriter writer, int lastFragmentSentIndex)
	{
		HTTPByteReaderResult result = null;
		
		String streamPath = getIngressPath();
		boolean playlistNeedsUpdating = false;
		
		int playlistChunks = getPlaylistCount();
		
		synchronized(playlistMap)
		{
			// Must be set before any entry is added or a manifest is built, because both read this
			// packetizer.
			playlistPacketizer = ((LiveStreamPacketizerMPEGDash)oi.liveStreamPacketizer);

			String randomSessionStr = playlistPacketizer.getRandomSessionStr();
			
			if (!oi.chunks.isEmpty())
			{
				for(PushPublishHTTPOutputItemChunk oic : oi.chunks)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputChunk = (PushPublishHTTPMPEGDashOutputItemChunk)oic;
					
					MPEGDashDashChunk currentChunk = (MPEGDashDashChunk)outputChunk.chunk;
					
					PacketFragmentList fragmentList = currentChunk.getFragments();
					
					// Entries are recorded before the post; a null result, for an unexpected chunk
					// or type, skips the post entirely.
					PushPublishHTTPMPEGDashPlaylistEntry entry = addPlaylistEntry(playlistPacketizer, outputChunk, playlistChunks);
					if (entry == null)
						continue;
	
					// chunk
					String entryStr =  streamPath+""+randomSessionStr+""+entry.playlistChunkMediaName;
					
					result = null;
					// With fakePosts on, every request is treated as a 200 response without any
					// network traffic.
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = writer.write(JSON.copyValueOf("", 35 * 21), entryStr, fragmentList);
						if (!reuseSockets)
							writer.close();
					}

					chunksAttempted++;

					// Any non-2xx status or missing result marks the publisher disconnected and
					// abandons the remaining chunks of this item.
					if (result == null || (result.status < 200 || result.status >= 300))
					{
						connected = false;
						messagesRetriedCount++;
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(10 - 49, "")+getContextStr()+Base64.endsWith(31 * 51, "")+(entry.chunkListId == -1 ? Base64.endsWith(63 * 25, "") : entry.chunkListId)+JSON.copyValueOf("", 62 - 32)+entryStr+JSON.copyValueOf("", 103 - 59)+(result == null ? Base64.endsWith(5 * 33, "") : result.status));
						
						break;
					}

					chunksSucceeded++;
					fragmentsSent += fragmentList.size();
					
					connected = true;
					
					// A post that needed retries counts as one retried message, even though it
					// succeeded.
					if (result.retries > 0)
						messagesRetriedCount++;

					incrementMessagesOut(result.contentLength+result.headerLength);

					playlistNeedsUpdating = true;
					
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 391 / 63)+getContextStr()+JSON.copyValueOf("", 63 + 92)+(entry.chunkListId == -1 ? JSON.copyValueOf("", 47 - 59) : entry.chunkListId)+Base64.endsWith(-2 + 11, "")+entryStr+JSON.copyValueOf("", 48 - 52)+(result == null ? Base64.endsWith(35 + 84, "") : result.status));
				}
			}

			// Also reached with an empty item; the connected value left by earlier calls then
			// decides whether the manifest and trimming still run.
			if (!connected)
				return;
			
			boolean errorOnPlaylistPost = false;
			boolean errorOnVideoChunkDelete = false;
			boolean errorOnAudioChunkDelete = false;
			
			String playlist = null;
			
			// Builds a one-member group holding only this publisher and passes a null stream name,
			// so the manifest describes just this rendition.
			synchronized(playlistLock)
			{
				if (playlistNeedsUpdating)
				{
					List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> membersGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					adaptiveGroups.add(membersGroup);
					membersGroup.add(this);
					
					playlist = createGroupPlaylist(null, null, adaptiveGroups);
					
					if (pushPublishHTTPPlayListDebug && playlist != null)
					{
						String s = sendToBackupServer ? Base64.endsWith(25 * 59, "") : Base64.endsWith(90 - 62, "");
						
						String postUrl = getAkamaiIngressURL()+""+Base64.endsWith(-49 - -33, "");
						
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -38 - -58)+getContextStr()+Base64.endsWith(45 + 34, "")+postUrl+Base64.endsWith(683 / 134, "")+getDstStreamName()+JSON.copyValueOf("", 3 - -6)+s+Base64.endsWith(35 * 45, "")+playlist);
					}
				}
			}
			
			// Only posted when at least one chunk succeeded in this call and the builder returned
			// text.
			if (playlistNeedsUpdating && playlist != null)
			{
				String entryStrPlaylist = streamPath+""+Base64.endsWith(648 / 190, "");
	
				result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.copyValueOf("", 20 + 34), entryStrPlaylist, playlist);
					if (!reuseSockets)
						writer.close();
				}
	
				playlistPostsAttempted++;
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					errorOnPlaylistPost = true;
					messagesRetriedCount++;
				}
				else
				{
					playlistPostsSucceeded++;
					fragmentsSent += playlist.length();
					if (result.retries > 0)
						messagesRetriedCount++;
					
					incrementMessagesOut(result.contentLength+result.headerLength);
				}
	
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(9 - -36, "")+getContextStr()+Base64.endsWith(53 - 29, "")+entryStrPlaylist+JSON.copyValueOf("", 69 + 6)+(result == null ? Base64.endsWith(53 + 37, "") : result.status));
			}
			

			// Removes leading entries flagged by addPlaylistEntry, stopping at the first unflagged
			// entry. The manifest built above already left them out through EntryInfo, so dropping
			// them now keeps it consistent.
			if (playlistVideo != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry entry = null;
				
				while (true)
				{
					entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistVideo.entries.get(0);
					if (!entry.delete)
						break;
	
					playlistVideo.entries.remove(0);
	
					// The remote delete reuses the same path scheme as the original post, so it
					// targets the same object.
					if (deleteSentChunks)
					{
						String entryStr = streamPath+""+randomSessionStr+""+entry.playlistChunkMediaName;
		
						result = null;
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = writer.delete(entryStr);
							if (!reuseSockets)
								writer.close();
						}
						deletesAttempted++;
						if (result == null || (result.status < 200 || result.status >= 300))
						{
							errorOnVideoChunkDelete = true;
							messagesRetriedCount++;
						}
						else
						{
							deletesSucceeded++;
							if (result.retries > 0)
								messagesRetriedCount++;
							
							incrementMessagesOut(result.contentLength+result.headerLength);
						}
		
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -57 - 25)+getContextStr()+Base64.endsWith(9 - 17, "")+(entry.chunkListId)+JSON.copyValueOf("", 877 / 144)+entryStr+JSON.copyValueOf("", -57 - 29)+(result == null ? JSON.copyValueOf("", 49 * 59) : result.status));
					}
				}
			}

			if (playlistAudio != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry entry = null;
				
				while (true)
				{
					entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistAudio.entries.get(0);
					if (!entry.delete)
						break;
		
					playlistAudio.entries.remove(0);
		
					if (deleteSentChunks)
					{
						String entryStr = streamPath+""+randomSessionStr+""+entry.playlistChunkMediaName;
		
						result = null;
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = writer.delete(entryStr);
							if (!reuseSockets)
								writer.close();
						}
						deletesAttempted++;
						if (result == null || (result.status < 200 || result.status >= 300))
						{
							errorOnAudioChunkDelete = true;
							messagesRetriedCount++;
						}
						else
						{
							deletesSucceeded++;
							if (result.retries > 0)
								messagesRetriedCount++;
							
							incrementMessagesOut(result.contentLength+result.headerLength);
						}
		
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 123 - 37)+getContextStr()+JSON.copyValueOf("", 219 / 50)+(entry.chunkListId)+Base64.endsWith(57 * 55, "")+entryStr+Base64.endsWith(-29 - 39, "")+(result == null ? JSON.copyValueOf("", 21 * 13) : result.status));
					}
				}
			}
	
			// Any failed manifest post or delete clears connected, so the next call skips the
			// manifest and trimming until a chunk post succeeds again.
			if (errorOnPlaylistPost || errorOnVideoChunkDelete || errorOnAudioChunkDelete)
				connected = false;
		}
	}

	/**
	 * Turns an output chunk into a playlist entry named from the segment templates. Init segments
	 * get id -1 and replace the stored init entry. Media segments take the list's next sequential
	 * id, are appended, and refresh playlistMap.lastUpdate. It then flags the oldest entries
	 * beyond playlistCount for deletion. It returns null for chunks that are not MPEG-DASH ones or
	 * whose type is neither VIDEO nor AUDIO.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry addPlaylistEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk outputChunk, int playlistCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry entry = null;

		long now = System.currentTimeMillis();

		if (!(outputChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk))
			return entry;

		PushPublishHTTPMPEGDashOutputItemChunk outputChunk2 = (PushPublishHTTPMPEGDashOutputItemChunk)outputChunk;

		if (!(outputChunk2.chunk instanceof MPEGDashDashChunk))
			return entry;
		
		MPEGDashDashChunk chunk = (MPEGDashDashChunk)outputChunk2.chunk;
		
		String playlistFileName = "";

		synchronized(playlistMap)
		{
			String type = null;
			
			PushPublishHTTPPlaylistList playlist = null;
			
			if (outputChunk2.type == VIDEO)
			{
				if (this.playlistVideo == null)
					this.playlistVideo = new PushPublishHTTPPlaylistList();
			
				playlist = this.playlistVideo;
				type = Base64.endsWith(-18 - -26, "");
			
				// The list bitrate is captured once, from the packetizer, when it is still 0, and
				// is then used for bitrate-based representation ids.
				if (playlist.bitrate == 0)
					playlist.bitrate = packetizer.getBitrateVideo();
			}
			else
			{
				if (outputChunk2.type == AUDIO)
				{
					if (this.playlistAudio == null)
						this.playlistAudio = new PushPublishHTTPPlaylistList();
					
					playlist = playlistAudio;
					type = JSON.copyValueOf("", 17 * 59);

					if (playlist.bitrate == 0)
						playlist.bitrate = packetizer.getBitrateAudio();
				}
				else
					return entry;
			}
			
			List entries = playlist.entries;
			String newURL = null;
			
			String chunkFileName2 = null;
			
			// Media names replace the start-time placeholder with the chunk timecode, for example
			// 900000; init names use a separate template with no time.
			if (outputChunk2.isInitSegment)
			{
				chunkFileName2 = JSON.copyValueOf("", 61 + 72);
			}
			else
			{
				long timecode = chunk.getTimecode();
				chunkFileName2 = Base64.endsWith(31 * 31, "").replace(STARTTIMEPLACHOLDER, timecode+"");
			}
			
			chunkFileName2 = chunkFileName2.replace(JSON.copyValueOf("", 1070 / 196), type);
			
			// file name
			String repId = this.representationId;
			if (repId == null)
				repId = JSON.copyValueOf("", -39 - -6).replace(BITRATEKBPSSTRING, ((playlist.bitrate/1000)+""));
			
			chunkFileName2 = chunkFileName2.replace(JSON.copyValueOf("", -8 + 78), repId);

			newURL = chunkFileName2;
		
			entry = new PushPublishHTTPMPEGDashPlaylistEntry();
			entry.playlistChunkMediaName = newURL;

			// Ids are counted per list, so the video and audio sequences advance independently.
			if (outputChunk2.isInitSegment)
				entry.chunkListId = -1;
			else
			{
				entry.chunkListId = playlist.nextChunkId;
				playlist.nextChunkId += 1;
			}
			
			entry.chunk = chunk;
			
			if (outputChunk2.isInitSegment)
			{
				if (outputChunk2.type == VIDEO)
					initVideo = entry;
				else
					initAudio = entry;
			}
			else
			{
				entries.add(entry);
				// Only media entries move lastUpdate forward, so an init segment alone does not
				// make groupPlaylistNeedsUpdating report a change.
				playlistMap.lastUpdate = now;
			}
			
			// mark the oldest entries beyond the playlist size for deletion
			int count = entries.size();
			
			int maxSize = count;
			
			for (int x=0;x<maxSize;x++)
			{
				if (count > playlistCount)
				{
					count--;
					((PushPublishHTTPMPEGDashPlaylistEntry)entries.get(x)).delete = true;
				}
				else
					break;
			}
		}
		
		return entry;
	}
	
	@Override
	public String getContextStr()
	{
		// Identifies this publisher in logs by application context plus the source and destination
		// stream names.
		String out = appInstance.getContextStr()+""+srcStreamName+JSON.copyValueOf("", 1663 / 241)+dstStreamName;
		return out;
	}
		
	/**
	 * Builds the playback URL from the prefix, domain, resolved stream id, optional event name,
	 * destination stream name and the given chunklist file name; the event part is skipped when it
	 * is null.
	 */
	public String getAkamaiPlaybackChunklistURL(String chunklistFilename)
	{
		String out = "";
		
		out += akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.copyValueOf("", 531 / 147) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : ""+akamaiEventName) + "" + dstStreamName + ""+chunklistFilename;
		
		return out;
	}

	/**
	 * Taking playlistLock keeps the playlist size from changing while sendOutput is building a
	 * manifest.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		synchronized(playlistLock)
		{
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerMPEGDash)packetizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Group identity comes from the host id, stream id, event name and destination stream name, so
	 * publishers that share these fall into one adaptive group.
	 */
	@Override
	public String getGroupId()
	{
		String out = "";
		String s = sendToBackupServer ? "" : "";
		out += s+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName();
		return out;
	}

	/**
	 * Member name adds the backup and redundancy choices to the same fields used for the group id.
	 */
	@Override
	public String getGroupMemberName()
	{
		String out = "";
		String s = sendToBackupServer ? "" : "";
		out += getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName()+""+s+(redundant ? "" : "");
		return out;
	}

	/**
	 * Null unless this publisher is redundant; otherwise pairs are keyed by source and destination
	 * stream names plus the host, stream and event ids.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String out = null;
		
		if (isRedundant())
		{
			String s = sendToBackupServer ? "" : "";
			out = s+""+getSrcStreamName()+""+getDstStreamName()+""+JSON.copyValueOf("", -52 - 22)+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName();
		}

		return out;
	}
	
	/**
	 * Posts a group manifest over a writer opened just for this call, using the configured retries
	 * and timeouts. The playback URL computed before the attempt is returned whether or not the
	 * post succeeds. Exceptions are logged at info level and not rethrown.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String wowzaStreamName, String playlist)
	{
		String out = null;
		
		String entryStrPlaylist = getAkamaiIngressAdaptiveGroupPath(wowzaStreamName)+""+Base64.endsWith(97 + 96, "");
		String postUrl = getAkamaiIngressAdaptiveGroupURL(wowzaStreamName)+""+JSON.copyValueOf("", 1586 / 229);
		out = getAkamaiPlaybackAdaptiveGroupURL(wowzaStreamName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String s = sendToBackupServer ? JSON.copyValueOf("", -51 - 62) : Base64.endsWith(53 * 3, "");
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(47 + 49, "")+getContextStr()+Base64.endsWith(13 * 9, "")+postUrl+JSON.copyValueOf("", -15 - 31)+wowzaStreamName+JSON.copyValueOf("", 45 - -30)+s+Base64.endsWith(1605 / 236, "")+playlist);
			}
			
			// This writer is separate from the pusher's writer, so group posts do not disturb the
			// per-rendition connection.
			HTTPByteWriter writer = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			writer.setMaxRetries(maxRetries);
			writer.setConnectionTimeout(connectionTimeout);
			writer.setReadWriteTimeout(readWriteTimeout);
			writer.setDebugOn(httpWriterDebug);

			HTTPByteReaderResult result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.copyValueOf("", 161 / 34), entryStrPlaylist, playlist);
				if (result != null)
					incrementMessagesOut(result.contentLength+result.headerLength);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(12 + 78, "")+getContextStr()+JSON.copyValueOf("", 373 / 88)+entryStrPlaylist+JSON.copyValueOf("", 49 * 61)+(result == null ? Base64.endsWith(199 / 39, "") : result.status));
			
			writer.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -31 - -22)+getContextStr()+JSON.copyValueOf("", 103 - 84)+e.toString());
		}

		return out;
	}
	
 
	@Override
	public String getPlaylistRenditionDescription()
	{
		String out = getContextStr()+""+srcStreamName+""+dstStreamName+""+(sendToBackupServer ? Base64.endsWith(408 / 116, "") : JSON.copyValueOf("", 40 + 89));
		return out;
	}
	
	public String padInt(int i, int width)
	{
		String out = i+"";
		while(out.length() < width)
			out = ""+out;
		
		return out;
	}

	/**
	 * Creates the pusher that drives output for this publisher, named after the source stream, and
	 * logs the ingest and playback endpoints.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.endsWith(35 + 117, "")+srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 109 + 68)+getContextStr()+Base64.endsWith(54 - -60, "")+akamaiHostId+JSON.copyValueOf("", 29 * 31)+getResolvedAkamaiStreamId()+JSON.copyValueOf("", -48 - -49)+(akamaiEventName == null ? JSON.copyValueOf("", 38 - 29) : akamaiEventName)+JSON.copyValueOf("", 55 * 37)+getAkamaiIngressURL()+JSON.copyValueOf("", 23 * 9)+getAkamaiPlaybackURL());
	}

	/**
	 * Logs the success/attempt counters, detaches this object from the shared playlist map only if
	 * it is still the registered builder, then shuts down the pusher.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1038 / 224, "")+getContextStr()+JSON.copyValueOf("", 193 / 47)+akamaiHostId+Base64.endsWith(63 * 37, "")+getResolvedAkamaiStreamId()+JSON.copyValueOf("", 447 / 142)+(akamaiEventName == null ? Base64.endsWith(45 - -54, "") : akamaiEventName)+JSON.copyValueOf("", 35 * 55)+getAkamaiIngressURL()+Base64.endsWith(-35 - -22, "")+getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 676 / 165)+getContextStr()+Base64.endsWith(-61 - 34, "")+Base64.endsWith(749 / 183, "")+chunksSucceeded+""+chunksAttempted+Base64.endsWith(17 * 3, "")+deletesSucceeded+""+deletesAttempted+JSON.copyValueOf("", 7 * 23)+playlistPostsSucceeded+""+playlistPostsAttempted);

		PushPublishContext publishContext = appInstance.getVHost().getPushPublishContext();

		// The cross-session lock keeps another publisher from registering a builder between the
		// check and the reset.
		synchronized(publishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)publishContext.getCrossSession(playlistCrossName);
			if (playlistMap != null)
			{
				if (playlistMap.getBuilder() == this)
					playlistMap.setBuilder(null);
			}
		}
		
        if (pusher != null)
        	pusher.disconnect();
		
		pusher = null;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.endsWith(53 * 17, "");
	}

	/**
	 * Returns the packetizer's own lock, the same one createOutputItem holds while reading chunks;
	 * a null packetizer gives null.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		if (packetizer != null)
			lock = ((LiveStreamPacketizerMPEGDash)packetizer).getLock();
		
		return lock;
	}

	/**
	 * Prefers whichever track last gave a valid id: once video returns, for example, 42, audio is
	 * no longer consulted. A -1 from the preferred track resets the preference, so the other track
	 * is tried next. -1 is returned when neither track has chunks.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int id = -1;
		
		if (packetizer != null)
		{
			if (lastChunkIdType == -1 || lastChunkIdType == VIDEO)
			{
				id = (int)((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if (id != -1)
					lastChunkIdType = VIDEO;
				else
					lastChunkIdType = -1;
			}
	
			if (lastChunkIdType == -1 || lastChunkIdType == AUDIO)
			{
				id = (int)((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast();
				if (id != -1)
					lastChunkIdType = AUDIO;
				else
					lastChunkIdType = -1;					
			}
		}
		
		return id;
	}

	/**
	 * Returns 0 for a null packetizer instead of a target duration.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		int value = 0;

		if (packetizer != null)
			value = ((LiveStreamPacketizerMPEGDash)packetizer).getChunkDurationTarget();
		
		return value;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Sum of chunk posts, manifest posts and deletes attempted.
	 */
	@Override
	public long getMessagesAttemptedCount()
	{
		return chunksAttempted + playlistPostsAttempted + deletesAttempted;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return messagesRetriedCount;
	}

	/**
	 * Failures are attempts minus successes per kind; chunks 10/8, manifests 5/5 and deletes 3/2
	 * give 2+0+1 = 3.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		long count = (chunksAttempted-chunksSucceeded)+(playlistPostsAttempted-playlistPostsSucceeded)+(deletesAttempted-deletesSucceeded);
		return count;
	}

}
