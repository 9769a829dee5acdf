/*
 * Builds the live MPEG-DASH index for one HTTP session, writes its MPD manifest text and hands out
 * its init and media chunks. init sets up a disconnected stream for the session and fills the
 * order list with one index item per rendition. It takes that rendition either from a single live
 * packetizer or, when the prefix's media reader content type is 2, from the first segment of a
 * parsed media list. indexFile then indexes each item and files the usable ones into three
 * bitrate-sorted maps: combined, video-only and audio-only. buildManifest and getChunk read those
 * maps, so they find nothing until indexFile has run. The order list and the combined map are both
 * guarded by the monitor of items.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class handle passed to WMSLoggerFactory for every warning and error logged here.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";
	/**
	 * Audio bandwidth written into a manifest representation when the rendition reports no
	 * positive audio bitrate.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Video bandwidth written into a manifest representation when the rendition reports no
	 * positive video bitrate.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Shared formatter used by getDateString for manifest timestamps, fixed to the GMT zone and US
	 * locale. Commons-lang FastDateFormat instances are thread-safe, so concurrent manifest builds
	 * can share this one.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(62 - 40, ""),SystemUtils.gmtTimeZone,Locale.US);

	/**
	 * Fixed 6000 ms value that buildManifest passes through millisToDurationStr into the manifest
	 * header; nothing shown here changes it.
	 */
	private int defaultDurationMs = 6000;

	// Orders renditions by bitrate; distinct keys with equal bitrates are never treated as equal
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			// Maps with identical content compare as 0, so putting an equal key map replaces the
			// stored item instead of adding a second entry. Only maps that differ fall through to
			// the bitrate comparison.
			int ret = o1.equals(o2) ? 0 : 1;
			if (ret != 0)
			{
				String valueA = o1.get(Base64.endsWith(11 + 52, ""));
				// When the first key is absent, o1's bitrate is read from a fallback key instead.
				// If neither holds a decimal number, Long.valueOf throws NumberFormatException,
				// which escapes from the TreeMap put or get that called the comparator.
				Long bitsA = Long.valueOf(valueA == null ? o1.get(JSON.copyValueOf("", 696 / 124)) : valueA);
				String valueB = o2.get(JSON.copyValueOf("", 28 + 97));
				Long bitsB = Long.valueOf(valueB == null ? o2.get(JSON.copyValueOf("", -3 - -7)) : valueB);
				// Ascending by bitrate: keys holding 500000 and 800000 compare as -1, so the
				// 500000 rendition comes first in values().
				ret = bitsA.compareTo(bitsB);
				// A tie is turned into 1. A new key with the same bitrate therefore sorts after
				// the existing one, so renditions of equal bitrate keep their insertion order in
				// the map.
				ret = ret == 0 ? 1 : ret;
			}
			return ret;
		}
	};

	/**
	 * Combined map whose keys hold the rounded total bitrate plus the video and audio attributes
	 * of each indexed item. getItemsByChunkType(0) reads its values in ascending bitrate order.
	 * Its monitor also guards the order list.
	 */
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Audio-only map keyed by rounded audio bitrate, channel count, language and codec string. It
	 * is filled by indexFile only for items that have audio.
	 */
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Video-only map keyed by rounded video bitrate and codec string. It is filled by indexFile
	 * only for items that have video.
	 */
	protected SortedMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String,String>,HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Renditions in the order init or indexPlaylist created them, including ones that indexFile
	 * later rejects. Reads go through getOrderedItems; every add is made while holding the items
	 * monitor.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String pathToSmil, String prefix, String streamName, long seekStart,
			long seekEnd, long seekHash, TimedTextRequest timedTextRequest, String timedTextFormat)
	{
		// The base init runs first because the lines below read appInstance, which this class
		// never assigns itself.
		super.init(appCtx, session, pathToSmil, prefix, streamName, seekStart, seekEnd, seekHash, timedTextRequest, timedTextFormat);

		MediaStreamMap streams = this.appInstance.getStreams();
		// The session gets its own disconnected stream, initialised against the application's
		// stream map with empty properties, named after the requested prefix and stream, and bound
		// to this session.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());

		this.stream.setName(streamName, null, prefix, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(session);

		// Content type 2 selects the media-list path, which can create several renditions. Any
		// other type looks up exactly one live packetizer.
		if(this.appInstance.getMediaReaderContentType(prefix) == 2)
			indexPlaylist();
		else
		{
			// The packetizer lookup key is built from the prefix and the stream name. A leading
			// live prefix is stripped so that the bare source name is looked up.
			String sourceName = prefix + "" + streamName;
			String livePrefix = Base64.endsWith(1216 / 252, "");
			if (sourceName.startsWith(livePrefix))
				sourceName = sourceName.substring(livePrefix.length());

			// When no packetizer is found, only a warning is logged. The order list stays empty,
			// so indexFile has nothing to index and returns false.
			LiveStreamPacketizerMPEGDash lsp = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(sourceName, session.getLiveStreamingPacketizer(),false);
			if (lsp == null)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(112 + 120, "") + appInstance.getApplication().getName() + "" +
						appInstance.getName() + "" + prefix + "" + streamName + JSON.copyValueOf("", 5 * 17) + sourceName + Base64.endsWith(43 + 123, ""));
			else
			{
				// Unlike the media-list path, no bitrates or language are set on this item; only
				// its name and packetizer are.
				HTTPStreamerMPEGDashLiveIndexItem lsItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				lsItem.setStreamName(sourceName);
				lsItem.setLivePacketizer(lsp);
				synchronized(items)
				{
					order.add(lsItem);
				}
			}
		}
	}

	/**
	 * Builds one index item per rendition of the first segment of the parsed media list. A missing
	 * list, a missing first segment or an empty rendition list each set reloadMediaList to true
	 * and log a warning without adding anything. Any exception is logged and not rethrown, and
	 * items added before it stay in the order list.
	 */
	public void indexPlaylist()
	{
		MediaList mediaList = null;
		// Application, instance, extension and stream name joined into a single tag that is used
		// only in log messages.
		String streamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		String bindStr = this.httpStreamerSession.getLiveStreamingPacketizer();
		// A packetizer is looked up per rendition only when the session is validated and names a
		// packetizer; otherwise every item is created with a null packetizer.
		boolean hasBindStr = this.httpStreamerSession.isValidated();
		MediaStreamMap streamsDir = appInstance.getStreams();

		try
		{
			mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -18 - -62) + streamInfo + JSON.copyValueOf("", 323 / 59));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();

				if (mediaListSegment == null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 57 - 13) + streamInfo + Base64.endsWith(29 * 23, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if ((renditions.size() <= 0))
					{
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 30 - 32) + streamInfo + JSON.copyValueOf("", 55 * 51));
					}
					else
					{
						// Cleared before the loop, so the flag stays false even if every rendition
						// is then skipped.
						this.reloadMediaList = false;

						for (MediaListRendition mediaRendition : renditions)
						{
							// Only renditions of type 9 become index items; all others are
							// ignored.
							if (mediaRendition.getType() != 9)
								continue;

							String renditionName = mediaRendition.getName();
							// A leading media prefix is stripped from the rendition name before it
							// is used as a packetizer name and stream name.
							String mediaPrefix = JSON.copyValueOf("", 955 / 209);
							if (renditionName.startsWith(mediaPrefix))
								renditionName = renditionName.substring(mediaPrefix.length());

							long bitratea = mediaRendition.getBitrateAudio();
							long bitratev = mediaRendition.getBitrateVideo();
							long bitratet = mediaRendition.getBitrateTotal();
							// A positive total bitrate wins; otherwise audio and video are summed.
							// For example, total 0, audio 128000 and video 2000000 give 2128000.
							long bitrate = bitratet > 0 ? bitratet : bitratea + bitratev;

							String audioLang = mediaRendition.getLanguage();

							LiveStreamPacketizerMPEGDash stream = null;
							if (hasBindStr && bindStr!=null)
							{
								stream = (LiveStreamPacketizerMPEGDash) streamsDir.getLiveStreamPacketizer(renditionName, bindStr,false);
								if (stream == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(27 + 14, "") + streamInfo + JSON.copyValueOf("", 1061 / 223) + renditionName + JSON.copyValueOf("", 3 * 21));
									// A rendition whose packetizer is missing is skipped, and the
									// loop goes on to the remaining renditions.
									continue;
								}
							}

							HTTPStreamerMPEGDashLiveIndexItem lsItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
							lsItem.setStreamName(renditionName);
							lsItem.setBitrate(bitrate);
							lsItem.setBitrateAudio(bitratea);
							lsItem.setBitrateVideo(bitratev);
							lsItem.setAudioLang(audioLang);
							lsItem.setLivePacketizer(stream);

							synchronized(items)
							{
								order.add(lsItem);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures while parsing or building items are logged with the stream tag;
			// indexPlaylist itself returns normally.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(7 - 5, "") + streamInfo + Base64.endsWith(-37 - -10, ""), e);
		}
	}

	/**
	 * Indexes every rendition, checks that it is usable and files it into the three lookup maps.
	 * It returns true if at least one item with audio or video got past the checks. Each item is
	 * processed in its own try block, so one failure does not stop the rest.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession,String urlPath)
	{
		boolean hasBindStr = httpSession.isValidated();
		appInstance.getStreams();
		// Context-qualified path used only in the log messages below.
		String fullUrlPath = appInstance.getContextStr() + "" + urlPath;
		boolean isIndexed = false;

		// Iterates a snapshot, so indexStream runs without holding the items monitor while init
		// can still add to order.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			try
			{
				item.indexStream(httpSession, item.getStreamName());
				// An item with no chunks is skipped when the session is validated or the
				// extension's content type is not 2. For an unvalidated media-list session it
				// continues with zero chunks.
				if (item.getItemCount() < 1)
				{
					if(hasBindStr || httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 113 + 75) + fullUrlPath + JSON.copyValueOf("", 758 / 168));
						continue;
					}
				}
				// Bitrates are truncated to whole thousands before they are used as keys: 2128500
				// becomes 2128000. A video bitrate below 1000 therefore rounds to 0 and counts as
				// no video.
				long videoBitrate = (item.getBitrateVideo()/1000)*1000;
				long audioBitrate = (item.getBitrateAudio()/1000)*1000;
				long bitrate = (item.getBitrate()/1000)*1000;
				boolean hasVideo = videoBitrate > 0 ? true : false;
				boolean hasAudio = audioBitrate > 0 ? true : false;

				// Video without codec information is skipped entirely, audio included.
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(41 * 19, "") + fullUrlPath + JSON.copyValueOf("", 34 - -8));
					continue;
				}
				if (hasAudio)
				{
					if(item.codecInfoAudio == null)
					{
						// The same applies to audio: the whole item is dropped when its audio
						// codec information is missing.
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 386 / 65) + fullUrlPath + Base64.endsWith(442 / 75, ""));
						continue;
					}
					int sampleRateA = item.codecInfoAudio.getAudioSampleFrequency();
					// AC3 is only accepted at 48000 Hz
					if((item.codecInfoAudio.getCodecId() == 1) && sampleRateA != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(62 + 33, "") + fullUrlPath + Base64.endsWith(486 / 81, "") + sampleRateA +
								Base64.endsWith(761 / 175, ""));
						continue;
					}
				}
				// Only items with audio or video make the method return true. An item with neither
				// is still put into the combined map below, keyed by its total bitrate alone.
				if (hasVideo || hasAudio)
					isIndexed = true;

				// All three maps are written while holding the one items monitor, so a reader
				// holding that lock sees them updated together.
				synchronized(items)
				{
					String lang = item.getAudioLang();
					MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
					MediaCodecInfoAudio audioInfo = item.getCodecInfoAudio();
					int audioChannels = 2;
					if(hasAudio)
						audioChannels = item.codecInfoAudio.getAudioChannels();
					if(hasVideo)
					{
						// A fresh key map is built on each call. Re-indexing with unchanged values
						// yields an equal map, which replaces the earlier entry instead of
						// duplicating it; a changed bitrate adds a second entry.
						Map<String,String> keysv = new HashMap<String,String>();
						keysv.put(Base64.endsWith(33 * 25, ""), videoBitrate+"");
						String codecStrV = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
						keysv.put(Base64.endsWith(1240 / 227, ""), codecStrV);
						itemsVideo.put(keysv, item);
					}
					if(hasAudio)
					{
						// The language can be null; HashMap accepts a null value, and the
						// comparator only reads the bitrate keys.
						Map<String,String> keysa = new HashMap<String,String>();
						keysa.put(JSON.copyValueOf("", 82 + 58), audioBitrate+"");
						keysa.put(Base64.endsWith(9 * 27, ""), audioChannels+"");
						keysa.put(Base64.endsWith(63 * 15, ""), lang);
						String codecStrA = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
						keysa.put(JSON.copyValueOf("", 59 + 19), codecStrA);
						itemsAudio.put(keysa, item);
					}

					// The combined key always carries the total bitrate and adds the video or
					// audio attributes only for the tracks that are present.
					Map<String,String> keys = new HashMap<String,String>();
					keys.put(JSON.copyValueOf("", 55 * 37), bitrate+"");
					if(hasVideo)
					{
						keys.put(Base64.endsWith(53 * 27, ""), videoBitrate+"");
						String codecStrV = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
						keys.put(Base64.endsWith(31 - -27, ""), codecStrV);
					}
					if(hasAudio)
					{
						keys.put(Base64.endsWith(39 + 34, ""), audioBitrate+"");
						keys.put(JSON.copyValueOf("", 739 / 147), audioChannels+"");
						keys.put(Base64.endsWith(-22 - -1, ""), lang);
						String codecStrA = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
						keys.put(JSON.copyValueOf("", 70 + 20), codecStrA);
					}
					items.put(keys, item);
				}
			}
			catch(Exception e)
			{
				// An exception from one item is logged with the URL and the loop moves on to the
				// next item.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 63 * 61) + fullUrlPath + JSON.copyValueOf("", -37 - 56), e);
			}
		}

		return isIndexed;
	}

	@Override
	public int getNumStreams()
	{
		// Counts every created rendition, whether or not indexFile accepted it.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		return orderedItems.size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names come back exactly as stored, in creation order and without adjustStreamName.
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			ret.add(item.getStreamName());
		}

		return ret;
	}

	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
	{
		// Copies the list while holding the items monitor, so callers iterate without the lock and
		// are not disturbed by concurrent adds.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

		synchronized(items)
		{
			orderedItems.addAll(order);
		}

		return orderedItems;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			// Names that adjustStreamName turns into null are left out, so the result can be
			// shorter than getNumStreams.
			String renditionStreamName = adjustStreamName(item.getStreamName());
			if(renditionStreamName != null)
				ret.add(renditionStreamName);
		}

		return ret;
	}

	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> ret = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			// Duplicates are dropped while first-seen order is kept. Two renditions at 500000 give
			// one entry. These values are not rounded, unlike the map keys built in indexFile.
			Long bps = new Long(item.getBitrate()+"");
			if(!ret.contains(bps))
				ret.add(bps);
		}

		return ret;
	}

	@Override
	public List<String> getBitratesStrings()
	{
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			// Same de-duplication as getBitratesLongs, returned as decimal strings.
			String bps = item.getBitrate()+"";
			if(!ret.contains(bps))
				ret.add(bps);
		}

		return ret;
	}

	@Override
	public List<String> getBitratesAudio()
	{
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			// Raw audio bitrates, de-duplicated in creation order, including 0 for renditions
			// without audio.
			String bps = item.getBitrateAudio()+"";
			if(!ret.contains(bps))
				ret.add(bps);
		}

		return ret;
	}

	@Override
	public List<String> getBitratesVideo()
	{
		List<String> ret = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			// Raw video bitrates, de-duplicated in creation order, including 0 for renditions
			// without video.
			String bps = item.getBitrateVideo()+"";
			if(!ret.contains(bps))
				ret.add(bps);
		}

		return ret;
	}

	/**
	 * The representation id is a position in the bitrate-sorted list for the chunk type. With
	 * video items at 500000, 1000000 and 2000000, id 1 picks the 1000000 item. An out-of-range id
	 * or an unknown chunk type returns null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId,int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getItemsByChunkType(chunkType);
		if(representationId >= 0 && representationId < orderedItems.size())
		{
			item = orderedItems.get(representationId);
		}
		return item;
	}

	// Maps a bitrate string to the adjusted stream name
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;

		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			ret = adjustStreamName(item.getStreamName());

		return ret;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;

		synchronized(items)
		{
			item = itemsAudio.get(bitrateStr);
		}
		if (item != null)
			ret = adjustStreamName(item.getStreamName());

		return ret;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;

		synchronized(items)
		{
			item = itemsVideo.get(bitrateStr);
		}
		if (item != null)
			ret = adjustStreamName(item.getStreamName());

		return ret;
	}

	// chunkType: 0 = muxed media, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByChunkType(int chunkType)
	{
		// Any chunk type other than 0, 1 or 2 yields an empty list. The lists are copies, returned
		// in ascending bitrate order.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

		if(chunkType == 0)
		{
			synchronized(items)
			{
				orderedItems.addAll(items.values());
			}
		}
		else if(chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				orderedItems.addAll(itemsVideo.values());
			}
		}
		else if(chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				orderedItems.addAll(itemsAudio.values());
			}
		}

		return orderedItems;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	public MPEGDashDashChunk getChunk(int representationId,long segmentNumber)
	{
		return null;
	}

	/**
	 * isUTC is unboxed, so passing null throws NullPointerException; buildManifest passes a
	 * property read with a default of true.
	 */
	public String getDateString(Date date,Boolean isUTC)
	{
		String ret = this.fastDateFormat.format(date);

		if (isUTC)
			ret += "";
		else
			ret += "";

		return ret;
	}

	private final MPEGDashProfileManifest getUnavailableManifest(int chunkType, boolean video, boolean audio)
	{
		MPEGDashProfileManifest mpdManifest = null;

		WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 7 * 21) + this.appInstance.getContextStr() + Base64.endsWith(33 - -35, ""));

		return mpdManifest;
	}

	/**
	 * Writes the complete MPD into a StringBuffer for the requested chunk type and track
	 * selection. It returns null when there is nothing to describe or a needed item is missing.
	 * The first, lowest-bitrate combined item supplies all period timing and the packetizer
	 * settings. Video and audio adaptation sets are appended in that order, each with one
	 * representation per item in its sorted map.
	 */
	private final MPEGDashProfileManifest buildManifest(int chunkType,boolean audio,boolean video)
	{
		MPEGDashProfileManifest mpdManifest = new MPEGDashProfileManifest();

		StringBuffer str = new StringBuffer();

		// Three snapshots are taken up front, so maps that change while the text is being written
		// do not affect it.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsMedia = getItemsByChunkType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsMediaVideo = getItemsByChunkType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsMediaAudio = getItemsByChunkType(2);

		// Returns null when there are no combined items, or when only one track is requested and
		// that track has no items. For example, audio=true and video=false with no audio items
		// gives null.
		if(itemsMedia.isEmpty() || (video && !audio && itemsMediaVideo.isEmpty()) || (audio && !video && itemsMediaAudio.isEmpty()))
			return null;

		// The lowest-bitrate combined item is the timing reference for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem item = itemsMedia.get(0);
		if(item == null)
			return null;

		LiveStreamPacketizerMPEGDash lsp = item.getLivePacketizer();
		if(lsp == null)
			return null;

		item.getDuration();
		// The UTC property defaults to true and only affects how the availability start time is
		// formatted.
		Boolean manifestUseUTC = lsp.getProperties().getPropertyBoolean(JSON.copyValueOf("", 32 - -34), true);
		Boolean hasAudio = item.getCodecInfoAudio() != null ? true : false;
		Boolean hasVideo = item.getCodecInfoVideo() != null ? true : false;

		// The first and last chunks bound the live window; if either is missing, no manifest is
		// produced.
		IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem indexItemLast = item.getIndexItem(item.getItemCount()-1);
		if(indexItem == null || indexItemLast == null)
			return null;

		// Period duration spans the whole window: a first start of 10000 ms and a last stop of
		// 70000 ms give 60000 ms.
		long periodDuration = indexItemLast.getStopTimecode()-indexItem.getStartTimecode();
		long itemStartTC = indexItem.getStartTimecode();
		long firstDuration = indexItem.getStopTimecode()-itemStartTC;
		long availabilityStartMs = 0;
		long pst = 0;
		// In strict mode the availability start also subtracts the first chunk's start timecode,
		// and non-combined chunk types use that timecode as the period start. With creation time
		// 1000000, start 10000 and stop 16000, strict mode gives 984000 and the other mode 994000.
		if(lsp.isStrictSpecComplianceForAST())
		{
			pst = chunkType == 0 ? 0 : itemStartTC;
			availabilityStartMs = indexItem.getCreationDate().getTime()-firstDuration-itemStartTC;
		}
		else
			availabilityStartMs = indexItem.getCreationDate().getTime()-firstDuration;
		Date availabilityStartTime = new Date(availabilityStartMs);
		int maxFragmentDuration = lsp.getChunkDurationTarget();
		// The next refresh is due one target chunk duration plus one second after the last chunk
		// was created. A chunk created 2000 ms ago with a 6000 ms target gives 5000 ms; results of
		// 0 or less become 1000.
		long mpdRegenerationInterval = (indexItemLast.getCreationDate().getTime()+maxFragmentDuration+1000)-new Date().getTime();
		if(mpdRegenerationInterval <= 0)
			mpdRegenerationInterval = 1000;
		long minimumUpdatePeriod = lsp.getMinimumUpdatePeriod();
		// A configured minimum update period other than -1 replaces the computed interval
		// outright.
		if(minimumUpdatePeriod != -1)
			mpdRegenerationInterval = minimumUpdatePeriod;

		boolean mpdPublishTime = lsp.getMpdPublishTime();
		boolean hbbtvLiveProfileEnabled = lsp.isHbbtvLiveProfileEnabled();
		String additionalLiveProfiles = lsp.getAdditionalLiveProfiles();

		// Integer arithmetic giving 1.5 times the target chunk duration: 6000 becomes 9000, and
		// 6001 becomes 9001.
		int minimumFragmentDuration = maxFragmentDuration*3/2;
		String profileStr = null;

		str.append(Base64.endsWith(37 * 37, ""));
		str.append(Base64.endsWith(117 + 20, ""));
		str.append(Base64.endsWith(5 * 5, ""));
		str.append(Base64.endsWith(7 * 19, ""));

		// Namespaces come only from the first combined item's encryption info, one line for each
		// DRM entry that has a non-null namespace.
		CencInfo encInfo = item.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{
			str.append(Base64.endsWith(3 * 19, ""));
			Map<String,ICencDRMInfo> drmInfoTable = encInfo.getDRMs();
			if (drmInfoTable != null)
			{
				for(ICencDRMInfo drmInfo : drmInfoTable.values())
				{
					String nameSpace = drmInfo.getNameSpaces();
					if (nameSpace != null)
						str.append(Base64.endsWith(71 - 4, "cdefg") + nameSpace + "\n");
				}
			}
		}

		str.append(JSON.copyValueOf("", 109 - 48));

		// Chunk type 2 gets its own profile, otherwise the HbbTV flag decides. Each configured
		// additional profile is then trimmed and appended.
		if(chunkType == 2)
			profileStr = JSON.copyValueOf("", 710 / 197);
		else if(hbbtvLiveProfileEnabled)
			profileStr = JSON.copyValueOf("", -46 - 14);
		else
			profileStr = Base64.endsWith(75 - 56, "");

		if(!StringUtils.isEmpty(additionalLiveProfiles))
		{
			String[] profiles = additionalLiveProfiles.split("");
			for(String p : profiles)
			{
				profileStr += "" + p.trim();
			}
		}

		str.append(JSON.copyValueOf("", 853 / 147) + profileStr + "" + "\n");

		str.append(Base64.endsWith(125 - 70, ""));
		str.append(JSON.copyValueOf("", 800 / 126) + MPEGDashUtils.millisToDurationStr(mpdRegenerationInterval) + JSON.copyValueOf("", 213 / 46) + "\n");

		// The publish time is the current time, always written as UTC and only when the packetizer
		// enables it.
		if (mpdPublishTime)
		{
			str.append(JSON.copyValueOf("", 45 + 13) + getDateString(new Date(),true) + JSON.copyValueOf("", 18 - 23) + "\n");
		}
		str.append(JSON.copyValueOf("", -14 - -50) + getDateString(availabilityStartTime,manifestUseUTC) + Base64.endsWith(686 / 116, "") + "\n");
		str.append(Base64.endsWith(11 + 60, "") + MPEGDashUtils.millisToDurationStr(periodDuration) + "" + "\n");
		str.append(JSON.copyValueOf("", 39 * 41) + MPEGDashUtils.millisToDurationStr(minimumFragmentDuration) + JSON.copyValueOf("", 105 + 52) + "\n");
		str.append(Base64.endsWith(13 * 63, "") + MPEGDashUtils.millisToDurationStr(defaultDurationMs) + Base64.endsWith(317 / 47, "") + "\n");

		str.append(JSON.copyValueOf("", 90 - 12));

		str.append(Base64.endsWith(40 - -25, "") + streamName + JSON.copyValueOf("", 853 / 165) + "\n");

		str.append(JSON.copyValueOf("", 31 * 49));
		str.append(Base64.endsWith(605 / 89, ""));

		// A single period with id 0 starts at pst, which is non-zero only in strict mode for
		// non-combined chunk types.
		int periodId = 0;
		str.append(JSON.copyValueOf("", 220 / 70) + periodId + JSON.copyValueOf("", 51 * 51) + MPEGDashUtils.millisToDurationStr(pst) + JSON.copyValueOf("", 759 / 133) + "\n");

		// Pre-incremented before each adaptation set is written, so video gets id 0 and audio gets
		// 0 or 1, depending on whether a video set came first.
		int adaptationSetId = -1;
		boolean initFirst = false;

		// The video set is written only when video is requested and at least one video item
		// exists.
		if(video && !itemsMediaVideo.isEmpty())
		{
			String mimeType = JSON.copyValueOf("", -54 - -40);
			str.append(JSON.copyValueOf("", 83 + 109) + (++adaptationSetId) + JSON.copyValueOf("", 58 - -33) + mimeType + Base64.endsWith(1237 / 243, "") + "\n");

			// These track the largest encoded size and frame rate, and whether any representation
			// differs, so that the set-level attributes can be filled in after the loop.
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;
			boolean widthChangeDetected = false;
			boolean heightChangeDetected = false;
			boolean frameRateChangeDetected = false;
			for(int itemIdx=0;itemIdx<itemsMediaVideo.size();itemIdx++)
			{
				HTTPStreamerMPEGDashLiveIndexItem videoItem = itemsMediaVideo.get(itemIdx);
				// A single null entry abandons the whole manifest.
				if(videoItem == null)
					return null;

				// Content protection for the video set is taken from the first video
				// representation only.
				if(itemIdx == 0)
				{
					CencInfo encInfoVideo = videoItem.getEncInfo();
					if (encInfoVideo != null && encInfoVideo.isValid())
					{
						str.append(JSON.copyValueOf("", 41 - 6) + encInfoVideo.getAlgorithmString() + Base64.endsWith(7 + 26, "") + encInfoVideo.getKID() + JSON.copyValueOf("", -61 - 58) + "\n");
						Map<String,ICencDRMInfo> drmInfoTable = encInfoVideo.getDRMs();
						if (drmInfoTable != null)
						{
							for(ICencDRMInfo drmInfo : drmInfoTable.values())
							{
								String emeStr = null;
								String schemeName = drmInfo.getSystemName()+"";
								if (StringUtils.isEmpty(schemeName))
									schemeName = "";
								String subElements = drmInfo.getMPEGDashCPSubElements(encInfoVideo.getIsRotatingKeys());
								// DRMs without sub-elements get a single line; otherwise the
								// sub-elements are wrapped inside the element.
								if (StringUtils.isEmpty(subElements))
									emeStr = JSON.copyValueOf("", 17 * 21) + drmInfo.getSystemId() + Base64.endsWith(1145 / 197, "") + schemeName + Base64.endsWith(702 / 171, "") + "\n";
								else
									emeStr = Base64.endsWith(-66 - 3, "") + drmInfo.getSystemId() + Base64.endsWith(34 - 47, "") + schemeName + Base64.endsWith(53 - -47, "") + "\n"
											+ JSON.copyValueOf("789:;<=>? !\"", 118 - 95) + subElements + "\n"
											+ Base64.endsWith(853 / 220, "#$%&'()*") + JSON.copyValueOf("", 17 * 61) + "\n";
								str.append(emeStr);
							}
						}
					}
				}
				String mediaName = "";
				// When the packetizer asks for it, each representation gets its own prefix plus 8
				// random characters in its media names.
				if(videoItem.getLivePacketizer().isRandomizeMediaName())
					mediaName = Base64.endsWith(5 * 15, "")+HTTPStreamerUtils.getRandomString(8);
				// Truncated to whole thousands like the index keys; a bitrate of 0 falls back to
				// 500000.
				long bitrate = videoItem.getBitrateVideo();
				if (bitrate > 0)
					bitrate = (bitrate/1000)*1000;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;
				int width = videoItem.getWidth();
				int height = videoItem.getHeight();
				String rendition = appInstance.getContextStr() + "" + videoItem.getStreamName();
				long timeScale = videoItem.getTimescaleVideo();

				double frameRate = videoItem.getFrameRate();
				// Rounded to three decimals before comparison: 29.97002997 becomes 29.97.
				frameRate = (Math.round(frameRate*1000.0))/1000.0;
				// A max of 0 means no earlier representation, so the first one only sets the
				// baseline. Rates of 30, 30 and 25 set the flag, which then stays set, and leave
				// the max at 30.
				frameRateChangeDetected = (frameRate != maxFrameRate) && maxFrameRate != 0 ? true : frameRateChangeDetected;
				maxFrameRate = Math.max(maxFrameRate,frameRate);

				String codecStr = MPEGDashUtils.videoCodecIdToString(videoItem.codecInfoVideo.getCodecId(),videoItem.codecInfoVideo);
				// The encoded size comes from the codec's display dimensions, and these feed both
				// the representation attributes and the set maxima.
				int encodedWidth = videoItem.codecInfoVideo.getDisplayWidth();
				int encodedHeight = videoItem.codecInfoVideo.getDisplayHeight();
				String frameRateStr = Base64.endsWith(886 / 144, "") + encodedWidth + Base64.endsWith(58 - 21, "") + encodedHeight + Base64.endsWith(308 / 100, "") + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.endsWith(-12 - 36, "");
				widthChangeDetected = encodedWidth != maxWidth && maxWidth != 0 ? true : widthChangeDetected;
				heightChangeDetected = encodedHeight != maxHeight && maxHeight != 0 ? true : heightChangeDetected;
				maxWidth = Math.max(maxWidth, encodedWidth);
				maxHeight = Math.max(maxHeight, encodedHeight);

				String representationId = "" + periodId + "" + adaptationSetId + "" + itemIdx;
				// A representation whose target chunk duration differs from the first item's is
				// only logged as an error; the manifest keeps using the first item's duration.
				int chunkDuration = videoItem.getLivePacketizer().getChunkDurationTarget();
				if(chunkDuration != maxFragmentDuration)
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(82 - 57, "") + rendition + JSON.copyValueOf("", 872 / 184) + adaptationSetId + JSON.copyValueOf("", -22 - 50) + representationId + JSON.copyValueOf("", 4 - 54) + maxFragmentDuration + "" + chunkDuration);

				// The chunk index range of this representation, from its first to its last index
				// item.
				long indexMin = videoItem.getIndexItem(0).getIndex();
				long indexMax = videoItem.getIndexItem(videoItem.getItemCount()-1).getIndex();

				// Chunk type 2 writes a template per representation and then one explicit entry
				// for every chunk index. indexMin 40 and indexMax 49 give 10 entries. The template
				// duration is in timescale units: 6000 ms at timescale 90000 gives 540000.
				if(chunkType == 2)
				{
					str.append(Base64.endsWith(27 - -61, "") + representationId + JSON.copyValueOf("", 24 - -31) + codecStr + JSON.copyValueOf("", -56 + 80) + frameRateStr + Base64.endsWith(-8 - -52, "") + bitrate + JSON.copyValueOf("", 773 / 193) + "\n");
					if (initFirst)
					{
						str.append(Base64.endsWith(-42 - 18, ""));
						str.append(JSON.copyValueOf("", 251 / 41) + mediaName + JSON.copyValueOf("", 41 + 126)
								+ Base64.endsWith(53 * 23, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 7 * 61)
								+ representationId + JSON.copyValueOf("", 18 - 58)
								+ Base64.endsWith(660 / 118, "")
								+ JSON.copyValueOf("", 598 / 185)
								+ Base64.endsWith(108 - 71, "")
								+ JSON.copyValueOf("", 43 * 29)
								+ JSON.copyValueOf("", 14 - 41)
								+ JSON.copyValueOf("", 7 * 11)
								+ Base64.endsWith(-32 - -53, "")
								+ JSON.copyValueOf("", 15 * 43) + "\n");
						str.append(Base64.endsWith(-69 + 106, ""));
					}
					str.append(JSON.copyValueOf("", 908 / 215) + timeScale + Base64.endsWith(56 + 29, "")
							+ maxFragmentDuration * timeScale / 1000L
							+ Base64.endsWith(27 * 35, "") + indexMin + Base64.endsWith(111 / 35, "") + "\n");
					if (!initFirst)
					{
						str.append(JSON.copyValueOf("", -2 - 2) + mediaName + JSON.copyValueOf("", 364 / 108)
								+ JSON.copyValueOf("", 14 - -45)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", -23 - 11) + representationId
								+ JSON.copyValueOf("", 547 / 156)
								+ Base64.endsWith(572 / 127, "")
								+ Base64.endsWith(-26 - 58, "")
								+ Base64.endsWith(27 * 35, "")
								+ JSON.copyValueOf("", 106 + 45)
								+ JSON.copyValueOf("", -55 - -23)
								+ JSON.copyValueOf("", -43 - 2)
								+ JSON.copyValueOf("", 29 * 43)
								+ JSON.copyValueOf("", 166 / 45) + "\n");
					}
					for(int chunkIndex = (int) indexMin; chunkIndex <= (int) indexMax; chunkIndex++)
					{
						str.append(JSON.copyValueOf("", 48 - 28) + mediaName + JSON.copyValueOf("", 72 + 78)
								+ Base64.endsWith(45 * 31, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 39 * 31) + representationId + Base64.endsWith(-51 - 58, "")
								+ chunkIndex + Base64.endsWith(10 - 7, "")
								+ JSON.copyValueOf("", 45 * 61)
								+ Base64.endsWith(-12 - 27, "")
								+ Base64.endsWith(841 / 146, "")
								+ Base64.endsWith(425 / 71, "")
								+ JSON.copyValueOf("", 777 / 140)
								+ JSON.copyValueOf("", 1090 / 186)
								+ JSON.copyValueOf("", 43 * 55) + "\n");
					}
					str.append(Base64.endsWith(11 * 35, ""));
					str.append(JSON.copyValueOf("", 37 * 55));
				}
				else if(chunkType == 1)
				{
					// Chunk type 1 writes a single shared template with start time 0, using the
					// first representation's timescale, start index and media name, followed by
					// one line per representation.
					long startTime = 0L;
					if (itemIdx == 0)
					{
						str.append(JSON.copyValueOf("", -7 - -43) + startTime + JSON.copyValueOf("", 67 + 95) + timeScale
								+ Base64.endsWith(95 - 19, "")
								+ maxFragmentDuration * timeScale / 1000L
								+ JSON.copyValueOf("", 1073 / 154) + indexMin
								+ JSON.copyValueOf("", 25 * 41) + Base64.endsWith(55 * 21, "")
								+ mediaName + Base64.endsWith(735 / 153, "") + Base64.endsWith(53 * 5, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(3 * 5, "")
								+ JSON.copyValueOf("", 49 - 43)
								+ JSON.copyValueOf("", 17 * 3) + JSON.copyValueOf("", 1683 / 246)
								+ JSON.copyValueOf("", 59 - 26)
								+ Base64.endsWith(499 / 102, "")
								+ Base64.endsWith(91 + 55, "")
								+ JSON.copyValueOf("", 7 - -28)
								+ JSON.copyValueOf("", 36 - 29)
								+ JSON.copyValueOf("", 14 - 9)
								+ JSON.copyValueOf("", 993 / 250)
								+ Base64.endsWith(39 - -43, "")
								+ Base64.endsWith(523 / 88, "") + mediaName
								+ JSON.copyValueOf("", 319 / 74) + JSON.copyValueOf("", -24 - -13)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(5 * 3, "")
								+ JSON.copyValueOf("", -17 + 93)
								+ Base64.endsWith(25 * 33, "")
								+ JSON.copyValueOf("", 935 / 183)
								+ JSON.copyValueOf("", 40 - -18)
								+ Base64.endsWith(13 * 57, "")
								+ Base64.endsWith(73 + 99, "")
								+ Base64.endsWith(19 + 93, "")
								+ JSON.copyValueOf("", 63 * 63)
								+ Base64.endsWith(-11 - -4, "")
								+ Base64.endsWith(695 / 119, "") + "\n");
					}
					str.append(JSON.copyValueOf("", 959 / 244) + representationId
							+ JSON.copyValueOf("", 403 / 124) + codecStr + JSON.copyValueOf("", 6 + 26)
							+ frameRateStr + Base64.endsWith(744 / 224, "") + bitrate
							+ JSON.copyValueOf("", -11 - -17) + "\n");
				}
				else if(chunkType == 0)
				{
					// Chunk type 0 builds a timeline from the first representation's chunks only,
					// and the later representations reuse it.
					if (itemIdx == 0)
					{
						int lastItemIndex = videoItem.getItemCount() - 1;
						for(int chunkIdx = 0; chunkIdx <= lastItemIndex; chunkIdx++)
						{
							IHTTPStreamerMPEGDashIndexItem chunkItem = videoItem.getIndexItem(chunkIdx);
							// Start and stop are scaled separately and then subtracted, so
							// truncation does not build up across chunks. At timescale 90000,
							// 12000 ms and 18000 ms give 1080000 and a duration of 540000.
							long startTime = chunkItem.getStartTimecode() * timeScale / 1000L;
							long duration = chunkItem.getStopTimecode() * timeScale / 1000L - startTime;
							if (chunkIdx == 0)
							{
								str.append(Base64.endsWith(1 - -8, "") + timeScale
										+ JSON.copyValueOf("", 59 * 11)
										+ Base64.endsWith(31 * 19, "") + mediaName
										+ Base64.endsWith(63 + 115, "")
										+ JSON.copyValueOf("", 864 / 214)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 120 - 90)
										+ JSON.copyValueOf("", 118 + 116)
										+ Base64.endsWith(87 + 65, "")
										+ Base64.endsWith(13 + 88, "")
										+ Base64.endsWith(-66 - -16, "")
										+ Base64.endsWith(57 - 50, "")
										+ Base64.endsWith(91 + 12, "")
										+ JSON.copyValueOf("", 39 - -64)
										+ Base64.endsWith(350 / 89, "")
										+ JSON.copyValueOf("", 108 - 5)
										+ Base64.endsWith(49 * 21, "")
										+ Base64.endsWith(572 / 121, "")
										+ Base64.endsWith(63 - 48, "") + mediaName
										+ JSON.copyValueOf("", 35 * 13)
										+ JSON.copyValueOf("", -74 + 126)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 47 - 17)
										+ JSON.copyValueOf("", -38 - -7)
										+ Base64.endsWith(-33 - -57, "")
										+ JSON.copyValueOf("", 1093 / 171)
										+ Base64.endsWith(1064 / 202, "")
										+ JSON.copyValueOf("", 254 / 78)
										+ JSON.copyValueOf("", 15 * 35)
										+ Base64.endsWith(47 + 75, "")
										+ Base64.endsWith(1353 / 216, "")
										+ Base64.endsWith(33 * 39, "")
										+ JSON.copyValueOf("", 22 + 16) + "\n");
								str.append(Base64.endsWith(98 - 82, ""));
								// Only the first timeline entry carries an explicit start time;
								// later entries carry just their duration.
								str.append(JSON.copyValueOf("", 9 * 29) + startTime
										+ Base64.endsWith(711 / 127, "") + duration
										+ JSON.copyValueOf("", 1130 / 234) + "\n");
							}
							else
							{
								str.append(JSON.copyValueOf("", 61 + 27) + duration + JSON.copyValueOf("", 1088 / 249) + "\n");
							}
						}
						str.append(Base64.endsWith(9 + 106, ""));
						str.append(Base64.endsWith(26 + 41, ""));
					}
					str.append(Base64.endsWith(-4 - -52, "") + representationId
							+ Base64.endsWith(-31 - -33, "") + codecStr + JSON.copyValueOf("", 287 / 50)
							+ frameRateStr + JSON.copyValueOf("", -21 - -13) + bitrate
							+ JSON.copyValueOf("", 49 * 15) + "\n");
				}
			}
			// After the set is closed, the placeholders written into its opening element are
			// replaced with the maxima collected above.
			str.append(Base64.endsWith(63 * 11, ""));

			// Fill in the adaptation set attributes once all representations are known
			String heightStr = (heightChangeDetected ? Base64.endsWith(-25 - 62, "") : JSON.copyValueOf("", 647 / 108)) + JSON.copyValueOf("", 3 * 13) + maxHeight + "";
			// The placeholder must be present in the text; if indexOf returns -1,
			// StringBuffer.replace throws StringIndexOutOfBoundsException.
			int heightPos = str.indexOf(JSON.copyValueOf("", 84 + 7));
			str.replace(heightPos, heightPos + JSON.copyValueOf("", 21 + 49).length(), heightStr);

			String widthStr = (widthChangeDetected ? JSON.copyValueOf("", 48 - -24) : Base64.endsWith(107 - 50, "")) + JSON.copyValueOf("", 35 - 1) + maxWidth + "";
			int widthPos = str.indexOf(JSON.copyValueOf("", 17 * 39));
			str.replace(widthPos, widthPos + JSON.copyValueOf("", 59 * 63).length(), widthStr);

			// When no aspect ratio can be derived from the maximum size, a single space replaces
			// the placeholder.
			String arSize = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			String arStr = arSize == null ? " " : JSON.copyValueOf("", 392 / 114) + arSize + JSON.copyValueOf("", 292 / 52);
			int arPos = str.indexOf(JSON.copyValueOf("", 106 + 44));
			str.replace(arPos, arPos + JSON.copyValueOf("", 19 * 21).length(), arStr);

			String frameRateAttr = (frameRateChangeDetected ? Base64.endsWith(17 + 80, "") : JSON.copyValueOf("", 77 + 10)) + Base64.endsWith(35 * 29, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			int frameRatePos = str.indexOf(JSON.copyValueOf("", 112 - 3));
			str.replace(frameRatePos, frameRatePos + JSON.copyValueOf("", -48 - -8).length(), frameRateAttr);

			// Per-representation attributes are kept only when they differ between representations
			int searchFrom = 0;
			int pos;
			// With a detected change, each per-representation token is swapped in place and the
			// search continues after it. Otherwise the token is deleted up to and including the
			// next space, which must exist.
			while ((pos = str.indexOf(Base64.endsWith(8 + 33, ""), searchFrom)) != -1)
			{
				if (widthChangeDetected)
				{
					searchFrom = pos + Base64.endsWith(-18 - -35, "").length();
					str.replace(pos, searchFrom, JSON.copyValueOf("", 919 / 246));
					continue;
				}
				searchFrom = str.indexOf(" ", pos + 1);
				str.replace(pos, searchFrom + 1, "");
			}
			searchFrom = 0;
			while ((pos = str.indexOf(Base64.endsWith(27 * 19, ""), searchFrom)) != -1)
			{
				if (heightChangeDetected)
				{
					searchFrom = pos + Base64.endsWith(21 * 7, "").length();
					str.replace(pos, searchFrom, JSON.copyValueOf("", 34 - 33));
					continue;
				}
				searchFrom = str.indexOf(" ", pos + 1);
				str.replace(pos, searchFrom + 1, "");
			}
			searchFrom = 0;
			while ((pos = str.indexOf(Base64.endsWith(1 - 38, ""), searchFrom)) != -1)
			{
				if (frameRateChangeDetected)
				{
					searchFrom = pos + JSON.copyValueOf("", 19 * 45).length();
					str.replace(pos, searchFrom, Base64.endsWith(97 + 125, ""));
					continue;
				}
				searchFrom = str.indexOf(" ", pos + 1);
				str.replace(pos, searchFrom + 1, "");
			}
		}

		// The audio set is written only when audio is requested and at least one audio item
		// exists.
		if(audio && !itemsMediaAudio.isEmpty())
		{
			String mimeType = JSON.copyValueOf("", 51 - -21);
			// The set language comes from the first combined item, not from the audio items, and
			// one specific value is swapped for another before it is written.
			String langCode = item.getAudioLang();
			if (Base64.endsWith(-10 - 33, "").equals(langCode))
				langCode = Base64.endsWith(406 / 96, "");

			str.append(Base64.endsWith(117 + 72, "") + (++adaptationSetId) + Base64.endsWith(43 * 15, "") + mimeType + Base64.endsWith(62 - 2, "") + langCode + JSON.copyValueOf("", 49 - 28) + "\n");

			for (int itemIdx=0; itemIdx<itemsMediaAudio.size(); itemIdx++)
			{
				HTTPStreamerMPEGDashLiveIndexItem audioItem = itemsMediaAudio.get(itemIdx);
				// Content protection for the audio set is taken from the first audio
				// representation only.
				if (itemIdx == 0)
				{
					CencInfo encInfoAudio = audioItem.getEncInfo();
					if (encInfoAudio != null && encInfoAudio.isValid())
					{
						str.append(Base64.endsWith(17 * 9, "") + encInfoAudio.getAlgorithmString() + Base64.endsWith(-65 - -59, "") + encInfoAudio.getKID() + Base64.endsWith(953 / 148, "") + "\n");

						Map<String,ICencDRMInfo> drmInfoTable = encInfoAudio.getDRMs();
						if (drmInfoTable != null)
						{
							for(ICencDRMInfo drmInfo : drmInfoTable.values())
							{
								String schemeName = drmInfo.getSystemName()+"";
								if (StringUtils.isEmpty(schemeName))
									schemeName = "";
								String subElements = drmInfo.getMPEGDashCPSubElements(encInfoAudio.getIsRotatingKeys());
								String contentProtection;
								if (StringUtils.isEmpty(subElements))
									contentProtection = JSON.copyValueOf("", -24 + 52) + drmInfo.getSystemId() + JSON.copyValueOf("", 11 - -31) + schemeName + JSON.copyValueOf("", 47 - 33) + "\n";
								else
								{
									contentProtection = Base64.endsWith(104 + 115, "") + drmInfo.getSystemId() + JSON.copyValueOf("", 13 * 43) + schemeName + JSON.copyValueOf("", 55 - -10) + "\n"
											+ Base64.endsWith(27 * 63, "%&'()*+,-./0") + subElements + "\n"
											+ Base64.endsWith(-39 - 12, "mnopqrst") + Base64.endsWith(63 * 25, "") + "\n";
								}
								str.append(contentProtection);
							}
						}
					}
				}
				String mediaName = "";
				if(audioItem.getLivePacketizer().isRandomizeMediaName())
					mediaName = Base64.endsWith(681 / 148, "")+HTTPStreamerUtils.getRandomString(8);
				// Truncated to whole thousands; a bitrate of 0 falls back to 96000.
				long bitrate = audioItem.getBitrateAudio();
				if (bitrate > 0)
					bitrate = (bitrate/1000)*1000;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;
				String rendition = appInstance.getContextStr() + "" + audioItem.getStreamName();
				long timeScale = audioItem.getTimescaleAudio();

				int sampleRate = audioItem.getSampleRate();
				// The purpose line is appended before every audio representation, not once per
				// set.
				String audioPurposeStr = JSON.copyValueOf("", 57 + 79);
				String channelConfigPrefix = "";
				String channelConfig;
				if (audioItem.codecInfoAudio.getCodecId() == 1) // AC3
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(audioItem.codecInfoAudio.getCodecConfig());
					int channelLayout = ac3Frame.channelLayout;
					int audioPurpose = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					// The AC3 channel layout is written as upper-case hex, so a layout of 15
					// becomes F. The purpose term comes from the same parsed AC3 frame.
					channelConfig = JSON.copyValueOf("", 606 / 124) + Integer.toHexString(channelLayout).toUpperCase() + Base64.endsWith(110 + 5, "") + "\n";
					audioPurposeStr += JSON.copyValueOf("", 542 / 94) + audioPurpose + JSON.copyValueOf("", 17 * 19) + "\n";
				}
				else
					channelConfig = channelConfigPrefix + JSON.copyValueOf("", 1013 / 197);

				str.append(audioPurposeStr);

				String codecStr = MPEGDashUtils.audioCodecIdToString(audioItem.codecInfoAudio.getCodecId(),audioItem.codecInfoAudio);

				String sampleRateStr = JSON.copyValueOf("", 13 * 35) + sampleRate + JSON.copyValueOf("", 39 - 44);

				String representationId = "" + periodId + "" + adaptationSetId + "" + itemIdx;
				int chunkDuration = audioItem.getLivePacketizer().getChunkDurationTarget();
				// As with video, a mismatched target chunk duration is only logged and does not
				// stop the manifest.
				if(chunkDuration != maxFragmentDuration)
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(12 - 4, "") + rendition + JSON.copyValueOf("", 50 - 45) + adaptationSetId + JSON.copyValueOf("", 1 - 19) + representationId + Base64.endsWith(-29 - 41, "") + maxFragmentDuration + "" + chunkDuration);

				long indexMin = audioItem.getIndexItem(0).getIndex();
				long indexMax = audioItem.getIndexItem(audioItem.getItemCount()-1).getIndex();

				// This mirrors the video chunk type 2 layout, with the channel configuration
				// placed right after the representation line.
				if(chunkType == 2)
				{
					str.append(JSON.copyValueOf("", 1227 / 224) + representationId
							+ Base64.endsWith(489 / 162, "") + codecStr + JSON.copyValueOf("", 336 / 75)
							+ sampleRateStr + JSON.copyValueOf("", 344 / 95) + bitrate
							+ JSON.copyValueOf("", 47 - -21) + "\n");
					str.append(channelConfig);
					if (initFirst)
					{
						str.append(JSON.copyValueOf("", 51 * 63));
						str.append(JSON.copyValueOf("", 25 * 23) + mediaName + JSON.copyValueOf("", 591 / 105)
								+ JSON.copyValueOf("", 44 + 30)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(105 + 49, "")
								+ representationId + Base64.endsWith(698 / 232, "")
								+ Base64.endsWith(105 - 71, "")
								+ JSON.copyValueOf("", 21 * 35)
								+ JSON.copyValueOf("", 834 / 218)
								+ JSON.copyValueOf("", 61 * 61)
								+ JSON.copyValueOf("", 41 * 55)
								+ JSON.copyValueOf("", 105 - 32)
								+ JSON.copyValueOf("", 734 / 131)
								+ Base64.endsWith(61 * 35, "") + "\n");
						str.append(Base64.endsWith(34 + 86, ""));
					}
					str.append(JSON.copyValueOf("", 31 * 59) + timeScale + Base64.endsWith(-3 - -25, "")
							+ maxFragmentDuration * timeScale / 1000L
							+ JSON.copyValueOf("", -47 - -42) + indexMin
							+ JSON.copyValueOf("", 37 * 57) + "\n");
					if (!initFirst)
					{
						str.append(JSON.copyValueOf("", 1146 / 208) + mediaName + Base64.endsWith(68 - 33, "")
								+ Base64.endsWith(11 * 13, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.endsWith(19 * 9, "") + representationId + Base64.endsWith(314 / 77, "")
								+ Base64.endsWith(-1 - -40, "")
								+ Base64.endsWith(2 - 58, "")
								+ Base64.endsWith(1357 / 196, "")
								+ Base64.endsWith(56 - -28, "")
								+ JSON.copyValueOf("", -22 - 18)
								+ Base64.endsWith(1289 / 189, "")
								+ JSON.copyValueOf("", 73 + 104)
								+ JSON.copyValueOf("", 869 / 231) + "\n");
					}
					for(int chunkIndex = (int) indexMin; chunkIndex <= (int) indexMax; chunkIndex++)
					{
						str.append(JSON.copyValueOf("", 983 / 203)
								+ mediaName + Base64.endsWith(1280 / 231, "") + Base64.endsWith(50 - 11, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 25 * 33)
								+ representationId + Base64.endsWith(34 - -56, "") + chunkIndex
								+ Base64.endsWith(-61 - 27, "")
								+ Base64.endsWith(105 - 14, "")
								+ Base64.endsWith(13 * 39, "")
								+ Base64.endsWith(536 / 170, "")
								+ JSON.copyValueOf("", 716 / 218)
								+ Base64.endsWith(34 + 68, "")
								+ JSON.copyValueOf("", -6 - -53)
								+ Base64.endsWith(1101 / 177, "") + "\n");
					}
					str.append(Base64.endsWith(16 - -6, ""));
					str.append(JSON.copyValueOf("", 10 + 71));
				}
				else if(chunkType == 1)
				{
					// A single shared template is written with the first audio representation,
					// then each representation line is followed by its channel configuration.
					long startTime = 0L;
					if (itemIdx == 0)
					{
						str.append(Base64.endsWith(74 + 7, "") + startTime
								+ Base64.endsWith(398 / 68, "") + timeScale
								+ JSON.copyValueOf("", 979 / 222)
								+ maxFragmentDuration * timeScale / 1000L
								+ Base64.endsWith(-16 - 18, "") + indexMin
								+ JSON.copyValueOf("", 29 * 57)
								+ Base64.endsWith(3 - -64, "") + mediaName
								+ JSON.copyValueOf("", 441 / 77) + Base64.endsWith(18 + 9, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.copyValueOf("", 17 + 19)
								+ Base64.endsWith(28 - 8, "")
								+ Base64.endsWith(27 * 55, "") + Base64.endsWith(35 + 31, "")
								+ Base64.endsWith(23 * 19, "")
								+ Base64.endsWith(10 - 5, "")
								+ Base64.endsWith(5 + 50, "")
								+ JSON.copyValueOf("", 22 - -50)
								+ JSON.copyValueOf("", 53 - -35)
								+ Base64.endsWith(41 - -5, "")
								+ Base64.endsWith(39 * 47, "")
								+ Base64.endsWith(114 + 30, "")
								+ JSON.copyValueOf("", 51 * 45) + mediaName
								+ Base64.endsWith(14 - 48, "") + JSON.copyValueOf("", 884 / 137)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.copyValueOf("", 1120 / 191)
								+ JSON.copyValueOf("", 55 * 35)
								+ JSON.copyValueOf("", 54 - -3)
								+ Base64.endsWith(2 + 16, "")
								+ Base64.endsWith(-4 - -1, "")
								+ JSON.copyValueOf("", 17 * 51)
								+ JSON.copyValueOf("", 576 / 108)
								+ Base64.endsWith(1744 / 251, "")
								+ JSON.copyValueOf("", -23 - 8)
								+ Base64.endsWith(11 * 63, "")
								+ Base64.endsWith(117 + 44, "") + "\n");
					}
					str.append(Base64.endsWith(47 * 17, "") + representationId
							+ Base64.endsWith(111 - 93, "") + codecStr + JSON.copyValueOf("", -30 - 28)
							+ sampleRateStr + JSON.copyValueOf("", 51 * 37) + bitrate
							+ Base64.endsWith(40 + 68, "") + "\n");
					str.append(channelConfig);
					str.append(Base64.endsWith(47 - -51, ""));
				}
				else if(chunkType == 0)
				{
					// The timeline is taken from the first audio representation, with start and
					// duration scaled the same way as for video.
					if (itemIdx == 0)
					{
						int lastItemIndex = audioItem.getItemCount() - 1;
						for(int chunkIdx = 0; chunkIdx <= lastItemIndex; chunkIdx++)
						{
							IHTTPStreamerMPEGDashIndexItem chunkItem = audioItem.getIndexItem(chunkIdx);
							long startTime = chunkItem.getStartTimecode() * timeScale / 1000L;
							long duration = chunkItem.getStopTimecode() * timeScale / 1000L - startTime;
							if (chunkIdx == 0)
							{
								str.append(Base64.endsWith(27 + 117, "") + timeScale
										+ JSON.copyValueOf("", 47 * 17)
										+ Base64.endsWith(57 * 37, "") + mediaName
										+ JSON.copyValueOf("", 43 * 57)
										+ Base64.endsWith(-9 - -33, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 63 - -8)
										+ JSON.copyValueOf("", 1 + 80)
										+ JSON.copyValueOf("", -70 + 78)
										+ JSON.copyValueOf("", 266 / 57)
										+ Base64.endsWith(102 + 76, "")
										+ JSON.copyValueOf("", 105 + 125)
										+ JSON.copyValueOf("", 376 / 96)
										+ JSON.copyValueOf("", -48 - 14)
										+ JSON.copyValueOf("", 33 * 61)
										+ Base64.endsWith(11 * 19, "")
										+ JSON.copyValueOf("", 106 + 93)
										+ Base64.endsWith(74 - 72, "")
										+ Base64.endsWith(352 / 53, "") + mediaName
										+ Base64.endsWith(9 + 15, "")
										+ JSON.copyValueOf("", 301 / 46)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.copyValueOf("", 83 + 52)
										+ JSON.copyValueOf("", 1332 / 198)
										+ JSON.copyValueOf("", 121 - 17)
										+ Base64.endsWith(27 * 37, "")
										+ Base64.endsWith(489 / 70, "")
										+ JSON.copyValueOf("", 4 + 119)
										+ JSON.copyValueOf("", 1100 / 187)
										+ Base64.endsWith(-19 - -51, "")
										+ JSON.copyValueOf("", 37 - -3)
										+ JSON.copyValueOf("", 366 / 108)
										+ JSON.copyValueOf("", 58 - -10) + "\n");
								str.append(Base64.endsWith(30 - 6, ""));
								str.append(JSON.copyValueOf("", 104 + 32) + startTime
										+ Base64.endsWith(124 - 120, "") + duration
										+ Base64.endsWith(33 * 59, "") + "\n");
							}
							else
							{
								str.append(Base64.endsWith(30 - 13, "") + duration + JSON.copyValueOf("", 435 / 99) + "\n");
							}
						}
						str.append(JSON.copyValueOf("", 30 - 59));
						str.append(Base64.endsWith(117 - 6, ""));
					}
					str.append(JSON.copyValueOf("", 1335 / 207) + representationId
							+ Base64.endsWith(113 / 33, "") + codecStr + Base64.endsWith(26 + 33, "") + sampleRateStr
							+ JSON.copyValueOf("", 509 / 149) + bitrate + JSON.copyValueOf("", -22 - -5) + "\n");
					str.append(channelConfig);
					str.append(JSON.copyValueOf("", 1101 / 218));
				}
			}
			str.append(JSON.copyValueOf("", 15 - 24));
		}

		str.append(JSON.copyValueOf("", 41 * 21));
		str.append(Base64.endsWith(15 * 25, ""));

		// The finished text is stored in a fresh manifest object, so a new manifest is built on
		// every call.
		mpdManifest.setManifest(str.toString());

		return mpdManifest;
	}

	@Override
	public MPEGDashProfileManifest getManifest(int manifestType, int chunkType)
	{
		MPEGDashProfileManifest ret = null;

		// The no-argument init runs before every manifest request.
		init();

		switch(manifestType)
		{
			case 2:
				// Chunk type 3 asks for video only and 4 for audio only; any other value asks for
				// both.
				ret = buildManifest(chunkType, chunkType != 3, chunkType != 4);
				break;
			case 3:
				ret = getUnavailableManifest(chunkType, true, true);
				break;
			default:
				// Any other manifest type returns null.
				break;
		}

		return ret;
	}

	public byte[] getABSTData(String url)
	{
		return null;
	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId mpegdashChunkId)
	{
		MPEGDashDashChunk chunk = null;

		int chunkRenditionId = mpegdashChunkId.getRepresentationId();
		// The segment number is the offset plus the chunk number: offset 100 and chunk 5 give
		// segment 105.
		long segmentNumber = mpegdashChunkId.getChunkNumberOffset() + mpegdashChunkId.getChunkNumber();
		int audioOrVideo = mpegdashChunkId.getChunkType();
		int chunkStyle = mpegdashChunkId.getChunkFormat();
		boolean init = mpegdashChunkId.isInit();
		long timecode = mpegdashChunkId.getStartTimecode();

		HTTPStreamerMPEGDashLiveIndexItem item = null;

		synchronized(items)
		{
			// With exactly one rendition, that item serves every request whatever the
			// representation id. With more, the id is resolved against the bitrate-sorted list for
			// the chunk type, with the per-type lock taken inside the items lock.
			if(order.size() == 1)
				item = order.get(0);
			else if(chunkRenditionId >= 0 && order.size() > 1)
			{
				item = getItemForRepresentationId(chunkRenditionId, audioOrVideo);
			}
		}
		if(item != null)
		{
			// Requests are dispatched by type: an init request returns the init chunk, a
			// non-negative start timecode selects by time, and anything else selects by segment
			// number. Unknown types, or no matching item, return null.
			if (audioOrVideo == 2)
			{
				if (init)
					chunk = item.getAudioInit(chunkStyle);
				else if (timecode >= 0)
					chunk = item.getAudioChunkByTime(chunkStyle, timecode);
				else
					chunk = item.getAudioChunk(chunkStyle, segmentNumber);
			}
			else if (audioOrVideo == 1)
			{
				if (init)
					chunk = item.getVideoInit(chunkStyle);
				else if (timecode >= 0)
					chunk = item.getVideoChunkByTime(chunkStyle, timecode);
				else
					chunk = item.getVideoChunk(chunkStyle, segmentNumber);
			}
			else if (audioOrVideo == 0)
			{
				if (init)
					chunk = item.getMediaInit(chunkStyle);
				else if (timecode >= 0)
					chunk = item.getMediaChunkByTime(chunkStyle, timecode);
				else
					chunk = item.getMediaChunk(chunkStyle, segmentNumber);
			}
		}

		return chunk;
	}
}
