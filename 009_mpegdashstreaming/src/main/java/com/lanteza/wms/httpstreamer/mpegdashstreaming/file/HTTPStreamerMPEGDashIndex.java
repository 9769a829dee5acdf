/*
 * Indexes the renditions of a stream or media list, writes a manifest text for them and serves
 * their init and media chunks. init either expands a media list into one item per rendition or
 * creates a single item, and appends each item to order. indexFile then indexes every item and
 * files the usable ones into three bitrate-sorted maps: combined, video-only and audio-only.
 * buildManifest reads those maps to write periods, adaptation sets and representations. getChunk
 * maps a representation position back to the item at the same place in the map for the chunk type.
 * order and the maps share the items monitor, and indexFile has to run before the manifest or a
 * multi-item chunk lookup can find anything.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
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

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates in bits per second that the manifest uses when an item's video or audio
	 * bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";

	/**
	 * Shared formatter that getMPDDate uses to stamp the current time in the GMT zone with the US
	 * locale. Its pattern comes from a helper call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(41 - 38, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Minimum buffer time in milliseconds, converted to a duration string in the manifest header.
	 * 1500 means one and a half seconds.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders rendition property maps by bitrate (alias value first, plain value as fallback).
	 * Different maps never compare as equal, so renditions with the same bitrate are all kept.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> id1, Map<String, String> id2)
		{
			// Only maps that are equal by content compare as 0, so put replaces an entry with
			// identical properties. Every other pair is ordered by its bitrate value.
			int ret = id1.equals(id2) ? 0 : 1;
			if(ret != 0)
			{
				String aliasA = id1.get(Base64.endsWith(81 + 64, ""));
				// The alias value is parsed when present, otherwise the fallback key's value. A
				// missing or non-numeric value makes Long.parseLong throw NumberFormatException
				// out of the map operation.
				Long lValueA = aliasA == null ? new Long(Long.parseLong(id1.get(Base64.endsWith(47 * 49, "")))) : new Long(Long.parseLong(aliasA));
				String aliasB = id2.get(Base64.endsWith(33 + 105, ""));
				Long lValueB = aliasB == null ? new Long(Long.parseLong(id2.get(JSON.copyValueOf("", 33 * 43)))) : new Long(Long.parseLong(aliasB));
				// With 400000 against 800000 the lower value sorts first, giving ascending bitrate
				// order. A tie returns 1 rather than 0, so two renditions at 800000 are both
				// stored and the later one is placed after the earlier one.
				ret = lValueA.compareTo(lValueB);
				if(ret == 0)
					ret = 1;
			}
			return ret;
		}
	};

	/**
	 * Indexed renditions keyed by their combined properties, filled only by indexFile. Its monitor
	 * also guards order and every write to itemsAudio and itemsVideo.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio-capable items keyed by maps holding the rounded audio bitrate, channel count, language
	 * and codec string. A position in this map is the audio representation index that
	 * getItemForRepresentationId resolves.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video-capable items keyed by the rounded video bitrate and codec string. A position here is
	 * the video representation index.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Every item created by init or indexPlaylist, in insertion order, whether or not it was
	 * indexed successfully. Callers iterate copies of it taken by getOrderedItems.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ext, String streamName, String param, long playStart, long playLength, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpSession, ext, streamName, param, playStart, playLength, playSeek, timedTextRequest, vodTranscodeNGRP);

		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(mediaStreamMap, 0, new WMSProperties());
		this.stream.setName(param, null, streamName, null, 0.0, -1.0, 1);
		((MediaStreamDisconnected)this.stream).setHTTPStreamerSession(httpSession);

		// Content type 2 is treated as a media list whose renditions each become an item. Any
		// other type yields one item named streamName with param appended, carrying the request's
		// play start, duration, seek and transcode setting.
		if(appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamName+param);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());

			// order is guarded by the items monitor, the same lock that getOrderedItems and
			// getChunk take.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	@Override
	public int getNumStreams()
	{
		// Counts every item that init added, including ones indexFile later skipped. It can
		// therefore exceed the number of representations in the manifest.
		return getOrderedItems().size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
			ret.add(item.getStreamName());
		return ret;
	}

	/**
	 * Returns the adjusted stream names, skipping those that cannot be resolved.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// adjustStreamName may return null, and such items are dropped. This list can
			// therefore be shorter than the one from getStreamNamesRaw.
			String da = adjustStreamName(item.getStreamName());
			if(da!=null)
				ret.add(da);
		}
		return ret;
	}

	/**
	 * Returns all different available bitrates of renditions as long integer values
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> ret = new ArrayList<Long>();
		Long newBitrate = null;
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// The Long is built by way of a string. Duplicates are dropped while first-seen order
			// is kept, so bitrates 800000, 800000 and 400000 give [800000, 400000].
			newBitrate = new Long(item.getBitrate()+"");
			if(!ret.contains(newBitrate))
				ret.add(newBitrate);
		}
		return ret;
	}

	/**
	 *  Returns all different available bitrates as strings
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> ret = new ArrayList<String>();
		String newBitrate = null;

		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Same deduplication as getBitratesLongs, but comparing decimal strings.
			newBitrate = item.getBitrate()+"";
			if(!ret.contains(newBitrate))
				ret.add(newBitrate);
		}
		return ret;
	}

	/**
	 * Returns a list of string representations of audio bitrates.
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> ret = new ArrayList<String>();
		String newBitrate = null;

		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Uses each item's audio bitrate as the item reports it, not the value truncated to
			// thousands that indexFile uses in the map keys.
			newBitrate = item.getBitrateAudio()+"";
			if(!ret.contains(newBitrate))
				ret.add(newBitrate);
		}
		return ret;
	}

	/**
	 * id is a zero-based position in the bitrate-sorted list for the type: 0 combined, 1 video, 2
	 * audio. With video items at 400000, 800000 and 1200000, id 1 picks the 800000 item. A
	 * negative or out-of-range id, or an unknown type, gives null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int id, int type)
	{
		HTTPStreamerMPEGDashIndexItem ret = null;
		List<HTTPStreamerMPEGDashIndexItem> available = getItemsOfType(type);

		if((id >= 0) && id < available.size())
			ret = available.get(id);

		return ret;
	}

	/**
	 * Returns a list of string representations of video bitrates.
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> ret = new ArrayList<String>();
		String newBitrate = null;

		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Unrounded video bitrates, deduplicated as strings in insertion order.
			newBitrate = item.getBitrateVideo()+"";
			if(!ret.contains(newBitrate))
				ret.add(newBitrate);
		}
		return ret;
	}

	/**
	 * Returns the filename of a rendition if exists.
	 * @param bitrateStr Bitrate value
	 * @return found name, else null if no value found
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String ret = null;
		String da = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		// A found item's name still passes through adjustStreamName, which can itself return null.
		if(item != null)
		{
			da = item.getStreamName();
			ret = adjustStreamName(da);
		}
		return ret;
	}

	/**
	 * Returns the filename of a rendition with audio only if exists.
	 * @param bitrateStr Audio bitrate value
	 * @return found name, else null if no value found
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bitrateStr);
		// Null comes back both when no entry matches and when adjustStreamName rejects the name.
		if(item != null)
		{
			String da = item.getStreamName();
			ret = adjustStreamName(da);
		}
		return ret;
	}

	/**
	 * Returns the filename of a rendition with image data only if exists.
	 * @param bitrateStr Video bitrate value
	 * @return found name, else null if no value found
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bitrateStr);
		if(item != null)
		{
			String da = item.getStreamName();
			ret = adjustStreamName(da);
		}
		return ret;
	}

	public void indexPlaylist()
	{
		// Context text for the log lines below, joining the application, instance, extension and
		// stream name.
		String debugStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			// A null list, a list without a first segment, or a segment with no renditions each
			// set reloadMediaList, log a warning and return without adding to order.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-11 - 49, "")+debugStr+JSON.copyValueOf("", -50 - -6));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-1 - 57, "")+debugStr+JSON.copyValueOf("", 107 - 101));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();

			if(renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 821 / 193)
											+ debugStr
											+ JSON.copyValueOf("", 42 - 2)
											);
				return;
			}

			// Cleared only once renditions are present. An exception later in the loop leaves it
			// false, with order holding the renditions added so far.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{

				// Only renditions of type 9 become items; every other rendition is skipped.
				if(rendition.getType() != 9)
					continue;

				String name = rendition.getName();

				long audioBitrate = rendition.getBitrateAudio();
				long videoBitrate = rendition.getBitrateVideo();
				// A positive total bitrate wins; otherwise audio and video are summed. For
				// example, 128000 plus 2000000 gives 2128000.
				long bitrate = rendition.getBitrateTotal() > 0 ? rendition.getBitrateTotal() : audioBitrate+videoBitrate;

				HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
				item.setStreamName(name);
				item.setBitrate(bitrate);
				item.setBitrateAudio(audioBitrate);
				item.setBitrateVideo(videoBitrate);
				item.setResolvePlayAlias(true);

				// request values win, otherwise the rendition's values are used
				item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
				item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
				// Zero counts as unset for all three values, so a request seek of 0 falls back to
				// the rendition's own seek.
				item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());

				item.setVODTranscodeNGRP(item.getVODTranscodeNGRP());

				synchronized(items)
				{
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the list is logged with the context text, and whatever
			// items were already added stay in order.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(49 * 39, "")+debugStr+Base64.endsWith(792 / 153, ""), e);
		}
	}

	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String strType)
	{
		boolean ret = false;
		// Each item is indexed on its own. A skip or an exception on one item is logged and the
		// loop moves on, so the maps can hold only some of the items in order.
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String nameVerbose = appInstance.getContextStr()+""+item.getStreamName();

			try
			{
				item.indexFile(httpSession, strType);
				// An item whose indexing produced no entries is kept out of all three maps. This
				// keeps getIndexItem(0) in buildManifest from running on an empty index.
				if(item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(32 - 13, "")+nameVerbose+Base64.endsWith(42 - 1, ""));
					continue;
				}
				long bitrateVideo = item.getBitrateVideo();
				long bitrateAudio = item.getBitrateAudio();
				long bitrate = item.getBitrate();

				// Bitrates are truncated to whole thousands for the map keys: 1234567 becomes
				// 1234000. Anything under 1000 becomes 0 and then counts as that track being
				// absent.
				bitrateVideo = (bitrateVideo/1000)*1000;
				bitrateAudio = (bitrateAudio/1000)*1000;
				bitrate = (bitrate/1000)*1000;

				boolean hasVideo = bitrateVideo > 0;
				boolean hasAudio = bitrateAudio > 0;

				if(hasVideo)
				{
					// A video bitrate without video codec info drops the whole item, audio
					// included.
					if(item.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(116 - 23, "")+nameVerbose+JSON.copyValueOf("", -38 - 11));
						continue;

					}
				}

				if(hasAudio)
				{
					if(item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(12 + 115, "")+nameVerbose+Base64.endsWith(-7 - 61, ""));
						continue;
					}

					int frequency = item.codecInfoAudio.getAudioSampleFrequency();

					// Audio with codec id 1 is accepted only at 48000 Hz. A 44100 Hz track, for
					// example, logs a warning and skips the item.
					if(frequency != 48000 && item.codecInfoAudio.getCodecId()==1)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 63 * 51)+nameVerbose+Base64.endsWith(57 * 29, "")+frequency+Base64.endsWith(689 / 130, ""));
						continue;
					}

				}

				// ret becomes true once any item has audio or video. An item with neither still
				// reaches the combined map below but leaves ret unchanged.
				if(hasVideo || hasAudio)
					ret = true;


				synchronized(items)
				{
					String audioLang = item.getAudioLang();
					// A language equal to one helper constant is replaced by another value before
					// keying. Any other value, null included, is used as it is.
					String stReendertizon = Base64.endsWith(341 / 81, "").equals(audioLang) ? JSON.copyValueOf("", 161 / 35) : audioLang;

					int channelCount = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;

					if(hasVideo)
					{
						Map<String, String> newMap = new HashMap<String, String>();
						newMap.put(Base64.endsWith(580 / 108, ""), bitrateVideo+"");
						String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						newMap.put(Base64.endsWith(90 + 93, ""), codec);
						// Each put uses a fresh property map, so an item appears once in every map
						// it qualifies for.
						itemsVideo.put(newMap, item);
					}
					if(hasAudio)
					{
						Map<String, String> newMap = new HashMap<String, String>();
						newMap.put(JSON.copyValueOf("", -33 - 43), bitrateAudio+"");
						newMap.put(Base64.endsWith(245 / 40, ""), channelCount+"");
						newMap.put(JSON.copyValueOf("", 59 - 13), stReendertizon);
						String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						newMap.put(JSON.copyValueOf("", 785 / 206),codec);
						itemsAudio.put(newMap, item);
					}


					// combined audio/video rendition
					Map<String, String> newMap = new HashMap<String, String>();
					// The combined key holds the rounded total bitrate plus the same video and
					// audio properties that were written for the separate maps.
					newMap.put(JSON.copyValueOf("", 25 * 39),bitrate+"");

					if(hasVideo)
					{

						newMap.put(Base64.endsWith(-5 - -26, ""), bitrateVideo+"");
						String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						newMap.put(JSON.copyValueOf("", 50 - 10), codec);

					}
					if(hasAudio)
					{
						newMap.put(JSON.copyValueOf("", 22 + 3), bitrateAudio+"");
						newMap.put(Base64.endsWith(282 / 72, ""), channelCount+"");
						newMap.put(Base64.endsWith(672 / 129, ""), stReendertizon);
						String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						newMap.put(Base64.endsWith(1606 / 248, ""), codec);
					}
					items.put(newMap, item);

				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(76 - 66, "")+nameVerbose+Base64.endsWith(-62 - -51, ""), e);
			}
		}
		return ret;
	}

	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		// Copies order while holding the items monitor, so callers loop over a snapshot. Items
		// added concurrently by init neither disturb a running loop nor show up in it.
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			ret.addAll(order);
		}
		return ret;
	}

	/**
	 * Returns list of HTTPStreamerMPEGDashIndexItem's filtered by type.
	 * @param type 0 = muxed
	 * 			   1 = video only
	 * 			   2 = audio only
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int type)
	{
		// Returns a fresh list in the map's bitrate order. Type 0 reads the combined map, 1 the
		// video map and 2 the audio map; any other type gives an empty list.
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

		if(type == 0)
		{
			synchronized(items)
			{
				ret.addAll(items.values());
			}
		}
		else if(type == 1)
		{
			synchronized(itemsVideo)
			{
				ret.addAll(itemsVideo.values());
			}
		}
		else if(type == 2)
		{
			synchronized(itemsAudio)
			{
				ret.addAll(itemsAudio.values());
			}
		}
		return ret;
	}

	@Override
	public void close()
	{
		// Exceptions are caught per item, so one failing close does not stop the remaining items
		// from closing.
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String s  = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 1113 / 192)+s+Base64.endsWith(-47 - -32, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Same per-item error handling as close: a failing open is logged and the next item is
		// still opened.
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String s  = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(1129 / 176, "")+s+Base64.endsWith(-25 - 28, ""), e);
			}
		}
	}

	/**
	 * Retrieve date for mpd file
	 */
	public String getMPDDate()
	{
		// Formats the current time on every call. FastDateFormat instances are thread-safe, so the
		// shared field needs no lock.
		String mediapresentationTime = fastDateFormat.format(new Date());
		return mediapresentationTime;
	}

	/**
	 * Builds the whole manifest in one StringBuffer: a header, optional protection namespaces, a
	 * single period, then a video adaptation set and an audio one as requested, each listing its
	 * items in bitrate order. type chooses the layout per representation. Type 2 lists every chunk
	 * index, type 1 writes one templated block before the first representation, and type 0 writes
	 * per-chunk durations taken from the first representation's timecodes.
	 */
	private final MPEGDashProfileManifest buildManifest(int type, boolean hasAudio, boolean hasVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer mpd = new StringBuffer();

		// This local list shadows the items field. Later uses in this method, such as
		// items.get(0), refer to the bitrate-sorted combined list.
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsOfType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideoList = getItemsOfType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudioList = getItemsOfType(2);

		// Null is returned when there are no combined entries, which happens when indexFile has
		// not run or rejected every item. It is also returned for a video-only request without
		// video entries, or an audio-only request without audio entries.
		if(items.isEmpty())
			return null;

		if(hasVideo && !hasAudio && itemsVideoList.isEmpty())
			return null;

		if(hasAudio && !hasVideo && itemsAudioList.isEmpty())
			return null;

		// The lowest-bitrate combined item supplies the presentation duration and the top-level
		// protection info for the whole manifest.
		HTTPStreamerMPEGDashIndexItem scanItem = items.get(0);
		long duration = scanItem.getTrimmedDuration();
		int presentationOffset = 0;
		int adaptationSetCounter = -1;
		int periodCounter = 0;
		String adaptationSetContentType = null;
		String baseUrl = "";
		int initMode = 0;

		mpd.append(Base64.endsWith(306 / 102, ""));
		mpd.append(Base64.endsWith(51 * 35, ""));
		mpd.append(JSON.copyValueOf("", 855 / 126));
		mpd.append(JSON.copyValueOf("", 37 - 22));

		CencInfo cencInfo = scanItem.getEncInfo();
		// Namespaces are written only when that first item carries valid protection info, one line
		// for each DRM entry whose namespace is not null.
		if(cencInfo != null && cencInfo.isValid())
		{
			mpd.append(JSON.copyValueOf("", 47 - -21));

			Map<String, ICencDRMInfo> drms = cencInfo.getDRMs();
			if(drms!=null)
				for(ICencDRMInfo drm : drms.values())
				{
					String namespace = drm.getNameSpaces();
					if(namespace!=null)
						mpd.append(Base64.endsWith(23 * 45, "+,-./")+namespace+"\n");
				}
		}

		mpd.append(JSON.copyValueOf("", 11 * 37));

		// Type 2 writes one header variant, and every other type writes the other.
		if(type==2)
			mpd.append(Base64.endsWith(6 - 32, ""));
		else
			mpd.append(Base64.endsWith(36 - 26, ""));

		mpd.append(JSON.copyValueOf("", -41 - -4));

		// When the mpdPublishTime flag is set, the header also carries the current GMT time from
		// getMPDDate.
		if(mpdPublishTime)
			mpd.append(JSON.copyValueOf("", -51 - -9)+getMPDDate()+JSON.copyValueOf("", 70 - 4)+"\n");

		// The duration is the first combined item's trimmed duration in milliseconds, turned into
		// a duration string.
		mpd.append(JSON.copyValueOf("", 26 + 65)+MPEGDashUtils.millisToDurationStr(duration)+""+"\n");

		mpd.append(JSON.copyValueOf("", 1581 / 226)+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.copyValueOf("", 78 + 68)+"\n");

		mpd.append(JSON.copyValueOf("", 25 * 35));

		mpd.append(Base64.endsWith(91 - 35, "")+streamName+Base64.endsWith(77 + 9, "")+"\n");

		mpd.append(Base64.endsWith(119 + 121, ""));
		mpd.append(Base64.endsWith(61 * 29, ""));
		periodCounter = 0;
		// periodCounter is reset to 0 and only one period is written, so every representation id
		// begins with 0.
		mpd.append(JSON.copyValueOf("", 25 * 53)+periodCounter+Base64.endsWith(829 / 230, "")+MPEGDashUtils.millisToDurationStr(presentationOffset)+Base64.endsWith(19 * 27, "")+"\n");

		if(hasVideo && !itemsVideoList.isEmpty())
		{
			adaptationSetContentType = JSON.copyValueOf("", 39 + 36);
			// adaptationSetCounter starts at -1. When written, the video set is number 0 and an
			// audio set after it is 1; with no video, the audio set is 0.
			adaptationSetCounter++;

			mpd.append(JSON.copyValueOf("", 73 - 55)+adaptationSetCounter+JSON.copyValueOf("", 100 - 66)+adaptationSetContentType+Base64.endsWith(-41 - 36, "")+"\n");

			// rWidth, rHeight and rFPS collect the maxima over all video representations. The
			// Differ flags record whether any value departed from the running maximum, and the set
			// line is patched with these results after the loop.
			int rWidth = 0;
			int rHeight = 0;
			double rFPS = 0.0d;

			boolean rWidthDiffer = false;
			boolean rHeightDiffer = false;
			boolean rFPSDiffer = false;

			for(int j=0;j<itemsVideoList.size();j++)
			{
				HTTPStreamerMPEGDashIndexItem item = itemsVideoList.get(j);
				// A null entry abandons the whole manifest and returns null, even after text has
				// been written.
				if(item == null)
					return null;

				// content protection is written once per adaptation set
				if(j==0)
				{
					// Protection info is read from the first, lowest-bitrate video item only; the
					// other items' protection info is not read.
					CencInfo cencInfoItem = item.getEncInfo();
					if(cencInfoItem != null && cencInfoItem.isValid())
					{
						// write the EncInfo to the manifest

						mpd.append(JSON.copyValueOf("", 14 + 100)+cencInfoItem.getAlgorithmString()+JSON.copyValueOf("", -33 - 54)+cencInfoItem.getKID()+Base64.endsWith(22 + 66, "")+"\n");

						Map<String, ICencDRMInfo> drms = cencInfoItem.getDRMs();
						if(drms!=null)
						{
							for(ICencDRMInfo drm : drms.values())
							{
								String idSchemeStr = null;
								String CPSubElement = null;

								String systemID = drm.getSystemId() + "";

								String systemName = drm.getSystemName() + "";
								// String concatenation turns a null name into the text "null", so
								// only an empty name is caught here.
								if(StringUtils.isEmpty(systemName))
									systemName = "";

								CPSubElement = drm.getMPEGDashCPSubElements(cencInfoItem.getIsRotatingKeys());
								// With no sub-elements, each DRM gets one line. Otherwise it gets
								// a leading line, then the sub-elements on their own line, then a
								// trailing line.
								if(StringUtils.isEmpty(CPSubElement))
								{
									idSchemeStr = Base64.endsWith(21 * 5, "") + systemID + JSON.copyValueOf("", 13 * 33) + systemName + Base64.endsWith(59 + 22, "") + "\n";

								}
								else
								{
									idSchemeStr = Base64.endsWith(71 + 108, "") + systemID + JSON.copyValueOf("", -30 - 50) + systemName + JSON.copyValueOf("", 366 / 63) + "\n";
									idSchemeStr += JSON.copyValueOf("stuvwxyz{|}~", 41 * 27);

									idSchemeStr += CPSubElement + "\n";

									idSchemeStr += Base64.endsWith(45 * 13, "ijklmnop") + Base64.endsWith(17 * 51, "") + "\n";
								}
								mpd.append(idSchemeStr.toString());
							}
						}
					}
				}

				long bitrateVideo = item.getBitrateVideo();
				// The video bitrate is truncated to thousands, and zero or negative falls back to
				// BITRATE_DEFAULT_VIDEO. So 0 becomes 500000, 1500 becomes 1000, and 500 becomes
				// 0.
				bitrateVideo = bitrateVideo > 0 ? ((bitrateVideo/1000)*1000) : BITRATE_DEFAULT_VIDEO;
				item.getWidth();
				item.getHeight();

				String streamNameVerbose = appInstance.getContextStr()+""+item.getStreamName();

				long timescale = item.getTimescaleVideo();

				// Rounds the frame rate to three decimals: 29.97002997 becomes 29970 and then
				// 29.97.
				double fps = Math.round(item.getFrameRate()*1000);
				fps = fps/1000;

				// The comparison is against the running maximum. With rates 30 then 25, the 25
				// differs from 30 and sets the flag; with 25, 30, 30 the flag is set at the first
				// 30.
				if(fps!=rFPS && rFPS!=0)
					rFPSDiffer = true;
				rFPS = Math.max(rFPS, fps);

				long offset = 0;

				String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
				int displayWidth = item.codecInfoVideo.getDisplayWidth();
				int displayHeight = item.codecInfoVideo.getDisplayHeight();
				// Per-representation text built from the display size and the frame rate string.
				// The display width and height also feed the maxima below.
				String resolution = Base64.endsWith(53 * 27, "") + displayWidth + Base64.endsWith(-9 - -39, "") + displayHeight + Base64.endsWith(51 * 33, "") + MPEGDashUtils.frameRateToFrString(fps) + JSON.copyValueOf("", -11 - -49);

				if(displayWidth!=rWidth && rWidth!=0)
					rWidthDiffer = true;
				if(displayHeight!=rHeight && rHeight!=0)
					rHeightDiffer = true;
				rWidth = Math.max(rWidth, displayWidth);
				rHeight = Math.max(rHeight, displayHeight);

				// Joins the period, set and position as text. Period 0, set 0 and position 2 give
				// "002".
				String representationId = ""+periodCounter+""+adaptationSetCounter+""+j;

				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-41 - -21, "")+streamNameVerbose+Base64.endsWith(196 / 62, "")+adaptationSetCounter+JSON.copyValueOf("", 4 + 48)+representationId+JSON.copyValueOf("", 803 / 157)+adaptationSetContentType+JSON.copyValueOf("", 2 - 6)+codec+Base64.endsWith(333 / 87, "")+bitrateVideo+Base64.endsWith(54 - 3, "")+displayHeight+Base64.endsWith(35 * 3, "")+displayWidth+Base64.endsWith(748 / 213, "")+duration);

				if(type == 2)
				{
					mpd.append(JSON.copyValueOf("", 17 + 83)+representationId+JSON.copyValueOf("", 92 - 5)+codec+Base64.endsWith(4 + 123, "")+resolution+Base64.endsWith(-21 + 95, "")+bitrateVideo+Base64.endsWith(34 + 25, "")+"\n");

					if(initMode != 0)
					{
						mpd.append(JSON.copyValueOf("", -5 - 53));
						mpd.append(JSON.copyValueOf("", 20 - -17)+baseUrl+JSON.copyValueOf("", 78 + 41)+JSON.copyValueOf("", 82 + 28)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 3 + 13)+representationId+JSON.copyValueOf("", 17 + 89)+JSON.copyValueOf("", 717 / 111)+Base64.endsWith(43 + 104, "")+JSON.copyValueOf("", 71 + 118)+Base64.endsWith(57 * 55, "")+"\n");
						mpd.append(Base64.endsWith(61 * 5, ""));
					}

					// The chunk indexes come from the item's first and last index entries.
					// indexFile keeps items with no entries out of the maps, so both entries
					// exist.
					long firstIndex = item.getIndexItem(0).getIndex();
					long lastIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
					// The chunk duration in timescale units uses integer arithmetic: a 2000 ms
					// target at timescale 90000 gives 180000.
					mpd.append(Base64.endsWith(403 / 107, "")+timescale+JSON.copyValueOf("", 61 - -5)+(this.chunkDurationTarget*timescale/1000)+Base64.endsWith(-55 - 62, "")+firstIndex+Base64.endsWith(796 / 144, "")+"\n");

					if(initMode == 0)
					{
						mpd.append(Base64.endsWith(-23 - -35, "")+baseUrl+JSON.copyValueOf("", 47 * 47)+Base64.endsWith(77 - 19, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 143 / 32)+representationId+Base64.endsWith(73 + 112, "")+Base64.endsWith(59 * 19, "")+Base64.endsWith(14 + 115, "")+JSON.copyValueOf("", 21 - 36)+JSON.copyValueOf("", 15 * 25)+"\n");
					}

					// Writes one entry per chunk index from first to last inclusive; indexes 1 to
					// 3 give three entries.
					for(int ii=(int)firstIndex;ii<=(int)lastIndex;ii++)
					{
						mpd.append(Base64.endsWith(30 - 59, "")+baseUrl+Base64.endsWith(116 - 96, "")+JSON.copyValueOf("", 53 - 12)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 4 - 37)+representationId+Base64.endsWith(-22 - 27, "")+ii+JSON.copyValueOf("", 5 + 42)+JSON.copyValueOf("", 118 + 74)+JSON.copyValueOf("", 63 * 31)+JSON.copyValueOf("", 15 * 41)+"\n");
					}
					mpd.append(JSON.copyValueOf("", -1 - 20));
					mpd.append(Base64.endsWith(791 / 139, ""));
				}
				else if(type == 1)
				{
					// The templated block is written once, before the first representation, and
					// serves every representation in the set. Its offset stays 0.
					if(j==0)
					{
						mpd.append(Base64.endsWith(51 - 18, "")+offset+Base64.endsWith(111 - 36, "")+timescale+Base64.endsWith(15 * 13, "")+(this.chunkDurationTarget*timescale/1000)+JSON.copyValueOf("", 465 / 90)
								+Base64.endsWith(577 / 139, "")+baseUrl+Base64.endsWith(723 / 221, "")+Base64.endsWith(54 - -48, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.endsWith(46 + 95, "")
								+Base64.endsWith(123 - 108, "")+JSON.copyValueOf("", 43 * 43)+Base64.endsWith(11 * 51, "")+JSON.copyValueOf("", 66 + 91)+JSON.copyValueOf("", 761 / 148)
								+JSON.copyValueOf("", 15 * 43)+JSON.copyValueOf("", 81 + 63)+Base64.endsWith(-27 - -36, "")+baseUrl+JSON.copyValueOf("", -56 - -9)
								+Base64.endsWith(19 * 51, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 13 * 63)+JSON.copyValueOf("", -20 - 28)
								+JSON.copyValueOf("", 80 + 40)+Base64.endsWith(15 - 49, "")+Base64.endsWith(51 * 37, "")+JSON.copyValueOf("", 49 * 31)
								+Base64.endsWith(57 * 55, "")+"\n");
					}
					mpd.append(JSON.copyValueOf("", 95 + 120)+representationId+Base64.endsWith(15 + 97, "")+codec+JSON.copyValueOf("", 19 * 33)+resolution+Base64.endsWith(678 / 111, "")+bitrateVideo+JSON.copyValueOf("", -57 - 7)+"\n");
				}
				else if(type == 0)
				{
					if(j==0)
					{
						// Segment times come from the first item's index only, so all
						// representations in the set share its chunk boundaries.
						int lastItem = item.getItemCount()-1;
						for(int ii=0;ii<=lastItem;ii++)
						{
							IHTTPStreamerMPEGDashIndexItem da = item.getIndexItem(ii);

							// Converts millisecond timecodes to timescale units with rounding. A
							// start of 2002 and a stop of 4004 at timescale 90000 give from 180180
							// and dur 180180.
							long from = Math.round(da.getStartTimecode()*timescale/1000.0);
							long dur = Math.round(da.getStopTimecode()*timescale/1000.0) - from;

							// Only the first entry carries its start time. Later entries give only
							// their durations, so each start follows from the one before it.
							if(ii==0)
							{
								mpd.append(JSON.copyValueOf("", -4 + 22)+timescale+JSON.copyValueOf("", -39 - 37)+Base64.endsWith(-20 - 8, "")+baseUrl
										+JSON.copyValueOf("", 269 / 47)+Base64.endsWith(796 / 158, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+Base64.endsWith(184 / 39, "")+JSON.copyValueOf("", 31 * 27)+Base64.endsWith(35 - -34, "")
										+JSON.copyValueOf("", 39 - 28)+Base64.endsWith(518 / 82, "")+Base64.endsWith(39 * 35, "")
										+JSON.copyValueOf("", 5 * 25)+Base64.endsWith(-51 - -14, "")+Base64.endsWith(101 + 50, "")+baseUrl
										+JSON.copyValueOf("", 739 / 194)+JSON.copyValueOf("", 52 - 18)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+Base64.endsWith(9 - -18, "")+JSON.copyValueOf("", 260 / 54)+JSON.copyValueOf("", 105 - 92)
										+JSON.copyValueOf("", 90 + 52)+JSON.copyValueOf("", 772 / 146)+JSON.copyValueOf("", -41 - -17)
										+Base64.endsWith(949 / 141, "")+"\n");
								mpd.append(Base64.endsWith(532 / 154, ""));
								mpd.append(Base64.endsWith(3 * 11, "")+from+JSON.copyValueOf("", 69 + 98)+dur+JSON.copyValueOf("", 93 - 66)+"\n");
							}
							else
							{
								mpd.append(JSON.copyValueOf("", 755 / 148)+dur+Base64.endsWith(19 * 21, "")+"\n");
							}
						}
						mpd.append(JSON.copyValueOf("", 11 - -50));
						mpd.append(Base64.endsWith(21 * 11, ""));
					}
					// Each video representation line carries its id, codec, the resolution text
					// and the truncated bitrate.
					mpd.append(JSON.copyValueOf("", 49 + 35)+representationId+Base64.endsWith(35 + 49, "")+codec+JSON.copyValueOf("", 946 / 148)+resolution+Base64.endsWith(59 + 30, "")+bitrateVideo+Base64.endsWith(1273 / 183, "")+"\n");
				}
			}
			// Appends the set's trailing text; the marker patching below then runs over the whole
			// buffer.
			mpd.append(Base64.endsWith(794 / 131, ""));

			// fill in the adaptation set attributes collected over all representations
			String rep = (rHeightDiffer ? Base64.endsWith(55 + 119, "") : Base64.endsWith(61 * 59, "")) + JSON.copyValueOf("", 13 + 37) + rHeight + "";
			// indexOf has to find the marker. If it is missing, replace is called with -1 and
			// StringBuffer throws StringIndexOutOfBoundsException, so the set line written above
			// must contain each marker.
			int pos = mpd.indexOf(JSON.copyValueOf("", 95 - 7));
			mpd.replace(pos, pos + JSON.copyValueOf("", 21 * 27).length(), rep);

			rep = (rWidthDiffer ? Base64.endsWith(100 - 40, "") : Base64.endsWith(53 * 29, "")) + JSON.copyValueOf("", 1 + 93) + rWidth + "";
			pos = mpd.indexOf(Base64.endsWith(605 / 91, ""));
			mpd.replace(pos, pos + Base64.endsWith(21 * 9, "").length(), rep);

			// A null aspect ratio from frameSizeToArString leaves a single space where the marker
			// was.
			String arString = MPEGDashUtils.frameSizeToArString(rWidth, rHeight);
			rep = (arString == null ? " " : (JSON.copyValueOf("", -61 - -21) + arString + Base64.endsWith(57 * 27, "")));
			pos = mpd.indexOf(JSON.copyValueOf("", 520 / 87));
			mpd.replace(pos, pos + JSON.copyValueOf("", 187 / 57).length(), rep);

			rep = (rFPSDiffer ? Base64.endsWith(121 + 16, "") : Base64.endsWith(34 + 121, "")) + Base64.endsWith(117 - 4, "") + MPEGDashUtils.frameRateToFrString(rFPS) + "";
			pos = mpd.indexOf(Base64.endsWith(284 / 66, ""));
			mpd.replace(pos, pos + JSON.copyValueOf("", 578 / 120).length(), rep);

			// per-representation attributes stay only where the values differ
			int index = 0;
			// When widths differ, each marker is swapped for per-representation text and the
			// search resumes after it. Otherwise the marker and everything through the next space
			// is deleted, leaving the width on the set line only.
			while((pos = mpd.indexOf(Base64.endsWith(-8 - 63, ""), index)) != -1)
			{
				if(rWidthDiffer)
				{
					index = pos + Base64.endsWith(-7 - -50, "").length();
					mpd.replace(pos, index, JSON.copyValueOf("", 40 - -22));
				}
				else
				{
					index = mpd.indexOf(" ", pos + 1);
					mpd.replace(pos, index + 1, "");
				}
			}
			index = 0;
			// Same handling as for width, driven by rHeightDiffer.
			while((pos = mpd.indexOf(JSON.copyValueOf("", 9 * 21), index)) != -1)
			{
				if(rHeightDiffer)
				{
					index = pos + JSON.copyValueOf("", -15 - 53).length();
					mpd.replace(pos, index, Base64.endsWith(31 * 23, ""));
				}
				else
				{
					index = mpd.indexOf(" ", pos + 1);
					mpd.replace(pos, index + 1, "");
				}
			}
			index = 0;
			// Same handling again for the frame rate markers, driven by rFPSDiffer.
			while((pos = mpd.indexOf(JSON.copyValueOf("", 758 / 208), index)) != -1)
			{
				if(rFPSDiffer)
				{
					index = pos + JSON.copyValueOf("", 9 + 62).length();
					mpd.replace(pos, index, Base64.endsWith(45 - 16, ""));
				}
				else
				{
					index = mpd.indexOf(" ", pos + 1);
					mpd.replace(pos, index + 1, "");
				}
			}
		}


		if(hasAudio && !itemsAudioList.isEmpty())
		{
			adaptationSetContentType = JSON.copyValueOf("", 7 * 35);

			// The language comes from the first combined item, not from the audio list, and one
			// helper constant value is swapped for another.
			String language = items.get(0).getAudioLang();

			if(Base64.endsWith(14 + 52, "").equals(language))
				language = JSON.copyValueOf("", 15 * 37);

			// The pre-increment gives the audio set the number after the video set, or 0 when no
			// video set was written.
			mpd.append(Base64.endsWith(41 * 17, "")+(++adaptationSetCounter)+Base64.endsWith(51 * 23, "")+adaptationSetContentType+Base64.endsWith(27 - 15, "")+language+Base64.endsWith(20 + 60, "")+"\n");

			for(int j=0;j<itemsAudioList.size();j++)
			{
				HTTPStreamerMPEGDashIndexItem item = itemsAudioList.get(j);
				CencInfo cencInfoItem = null;
				if(j==0)
				{

					cencInfoItem = item.getEncInfo();
					if(cencInfoItem != null && cencInfoItem.isValid())
					{
						// write the EncInfo to the manifest

						mpd.append(JSON.copyValueOf("", 7 * 57)+cencInfoItem.getAlgorithmString()+JSON.copyValueOf("", 17 * 15)+cencInfoItem.getKID()+Base64.endsWith(476 / 107, "")+"\n");

						Map<String, ICencDRMInfo> drms = cencInfoItem.getDRMs();
						if(drms!=null)
						{
							for(ICencDRMInfo drm : drms.values())
							{
								String idSchemeStr = null;
								String CPSubElement = null;

								String systemID = drm.getSystemId() + "";

								String systemName = drm.getSystemName() + "";
								if(StringUtils.isEmpty(systemName))
									systemName = "";


								CPSubElement = drm.getMPEGDashCPSubElements(cencInfoItem.getIsRotatingKeys());
								if(StringUtils.isEmpty(CPSubElement))
								{
									idSchemeStr = Base64.endsWith(53 * 49, "") + systemID + JSON.copyValueOf("", 97 + 55) + systemName + JSON.copyValueOf("", 1011 / 244) + "\n";

								}
								else
								{
									idSchemeStr = JSON.copyValueOf("", 907 / 142) + systemID + JSON.copyValueOf("", 127 + 20) + systemName + Base64.endsWith(35 * 51, "") + "\n";
									idSchemeStr += JSON.copyValueOf("9:;<=>? !\"#$", -54 - 49);

									idSchemeStr += CPSubElement + "\n";

									idSchemeStr += Base64.endsWith(-47 - 17, "`abcdefg") + Base64.endsWith(53 * 19, "") + "\n";
								}
								mpd.append(idSchemeStr.toString());
							}
						}

					}
				}

				StringBuilder channelConfig = new StringBuilder();
				// The text starts from a helper value, is extended only for codec id 1, and is
				// appended ahead of each audio representation.
				String codecsOverride = Base64.endsWith(36 - -57, "");
				if(item.codecInfoAudio.getCodecId()==1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
					// For codec id 1 the channel layout is read from the codec config and written
					// as uppercase hex: layout 15 becomes "F" and 7 becomes "7".
					int channelConfigVal = ac3Frame.channelLayout;
					int bitstreamID = AC3Utils.getAudioPurposeCSTermID(ac3Frame);


					channelConfig.append(JSON.copyValueOf("", 70 + 10)+Integer.toHexString(channelConfigVal).toUpperCase()+JSON.copyValueOf("", 62 + 39)+ "\n");

					codecsOverride += (Base64.endsWith(24 - 22, "") + bitstreamID + JSON.copyValueOf("", 13 + 101) + "\n");
				}
				else
				{
					channelConfig.append(Base64.endsWith(17 * 49, ""));
				}

				mpd.append(codecsOverride);

				long bitrateAudio = item.getBitrateAudio();
				// Same truncation as for video, with BITRATE_DEFAULT_AUDIO as the fallback: 0
				// becomes 96000 and 128500 becomes 128000.
				bitrateAudio = bitrateAudio > 0 ? ((bitrateAudio/1000)*1000) : BITRATE_DEFAULT_AUDIO;

				String streamNameVerbose = appInstance.getContextStr()+""+item.getStreamName();


				long timescale = item.getTimescaleAudio();

				int samplingRate = item.getSampleRate();
				long offset = 0;
				String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				// The resolution text for audio is built from the item's sample rate.
				String resolution = Base64.endsWith(554 / 126, "") + samplingRate + Base64.endsWith(3 * 25, "");

				// Same id scheme as for video. With a video set present, the first audio
				// representation is "010".
				String representationId = ""+periodCounter+""+adaptationSetCounter+""+j;


				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-58 - 21, "")+streamNameVerbose+JSON.copyValueOf("", 356 / 63)+adaptationSetCounter+JSON.copyValueOf("", 346 / 88)+representationId+Base64.endsWith(120 - 92, "")+adaptationSetContentType+Base64.endsWith(60 - -9, "")+codec+Base64.endsWith(57 * 45, "")+bitrateAudio+" "+resolution);

				if(type == 2)
				{
					mpd.append(JSON.copyValueOf("", 11 * 53)+representationId+Base64.endsWith(49 * 41, "")+codec+Base64.endsWith(391 / 128, "")+resolution+Base64.endsWith(-23 - 43, "")+bitrateAudio+JSON.copyValueOf("", 127 + 94)+"\n");
					// The channel configuration follows each audio representation line in every
					// layout.
					mpd.append(channelConfig);

					if(initMode != 0)
					{
						mpd.append(Base64.endsWith(29 - 30, ""));
						mpd.append(JSON.copyValueOf("", 53 - -36)+baseUrl+JSON.copyValueOf("", 4 - -28)+Base64.endsWith(93 - 52, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 96 - 28)+representationId+JSON.copyValueOf("", 27 * 35)+JSON.copyValueOf("", 39 * 37)+JSON.copyValueOf("", -58 - -41)+Base64.endsWith(1642 / 246, "")+JSON.copyValueOf("", 63 * 21)+"\n");
						mpd.append(JSON.copyValueOf("", 86 - 60));
					}

					// As for video, the first and last index entries bound the chunk list.
					// indexFile ensures both exist.
					long firstIndex = item.getIndexItem(0).getIndex();
					long lastIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
					mpd.append(JSON.copyValueOf("", 9 * 7)+timescale+Base64.endsWith(5 * 11, "")+(this.chunkDurationTarget*timescale/1000)+Base64.endsWith(75 + 10, "")+firstIndex+JSON.copyValueOf("", -29 - 54)+"\n");

					if(initMode == 0)
					{
						mpd.append(Base64.endsWith(-65 - 34, "")+baseUrl+Base64.endsWith(13 * 9, "")+Base64.endsWith(125 - 115, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.endsWith(-42 - -59, "")+representationId+Base64.endsWith(15 * 27, "")+Base64.endsWith(730 / 170, "")+JSON.copyValueOf("", 1037 / 154)+Base64.endsWith(89 + 46, "")+Base64.endsWith(58 - -4, "")+"\n");
					}

					// Writes one entry per audio chunk index, inclusive of both ends.
					for(int ii=(int)firstIndex;ii<=(int)lastIndex;ii++)
					{
						mpd.append(JSON.copyValueOf("", 67 + 112)+baseUrl+JSON.copyValueOf("", -35 - 21)+JSON.copyValueOf("", 825 / 236)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 1425 / 217)+representationId+JSON.copyValueOf("", 55 - 26)+ii+Base64.endsWith(-2 - -31, "")+JSON.copyValueOf("", 334 / 65)+Base64.endsWith(-37 - -64, "")+Base64.endsWith(-59 - 29, "")+"\n");
					}
					mpd.append(JSON.copyValueOf("", 63 - -5));
					mpd.append(Base64.endsWith(1600 / 245, ""));
				}
				else if(type == 1)
				{
					// Written once for the set, before the first audio representation.
					if(j==0)
					{
						mpd.append(JSON.copyValueOf("", -23 - 40)+offset+JSON.copyValueOf("", 40 - 13)+timescale+JSON.copyValueOf("", 61 * 23)+(this.chunkDurationTarget*timescale/1000)
								+JSON.copyValueOf("", 120 + 110)+JSON.copyValueOf("", 60 - 53)+baseUrl+Base64.endsWith(-50 - -46, "")+Base64.endsWith(26 - -35, "")
								+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.endsWith(43 * 21, "")+Base64.endsWith(1183 / 206, "")+Base64.endsWith(1053 / 249, "")
								+JSON.copyValueOf("", 26 - -53)+JSON.copyValueOf("", 1229 / 252)+Base64.endsWith(895 / 197, "")+JSON.copyValueOf("", -3 - 8)
								+JSON.copyValueOf("", 554 / 125)+JSON.copyValueOf("", 84 + 116)+baseUrl+JSON.copyValueOf("", 70 + 102)+JSON.copyValueOf("", 101 + 70)
								+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.copyValueOf("", 56 + 106)+Base64.endsWith(1275 / 185, "")+JSON.copyValueOf("", 3 * 31)
								+JSON.copyValueOf("", 679 / 145)+Base64.endsWith(116 - 97, "")+JSON.copyValueOf("", 117 + 117)+Base64.endsWith(14 + 66, "")+"\n");
					}
					mpd.append(Base64.endsWith(9 * 53, "")+representationId+JSON.copyValueOf("", 56 - -13)+codec+JSON.copyValueOf("", 17 * 11)+resolution+Base64.endsWith(49 * 17, "")+bitrateAudio+JSON.copyValueOf("", 81 + 38)+"\n");
					mpd.append(channelConfig);
					mpd.append(JSON.copyValueOf("", 39 * 11));
				}
				else if(type == 0)
				{
					if(j==0)
					{
						// Audio segment times come only from the first audio item's index and its
						// audio timescale.
						int lastItem = item.getItemCount()-1;
						for(int ii=0;ii<=lastItem;ii++)
						{
							IHTTPStreamerMPEGDashIndexItem da = item.getIndexItem(ii);

							// At timescale 48000, a chunk from 0 to 2000 ms gives from 0 and dur
							// 96000.
							long from = Math.round(da.getStartTimecode()*timescale/1000.0);
							long dur = Math.round(da.getStopTimecode()*timescale/1000.0) - from;

							if(ii==0)
							{
								mpd.append(Base64.endsWith(33 * 27, "")+timescale+JSON.copyValueOf("", -61 - -2)+JSON.copyValueOf("", 29 * 31)+baseUrl
										+Base64.endsWith(-32 - -24, "")+JSON.copyValueOf("", 86 + 77)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+JSON.copyValueOf("", 61 * 33)+Base64.endsWith(49 * 23, "")+JSON.copyValueOf("", 17 * 29)
										+JSON.copyValueOf("", 498 / 80)+Base64.endsWith(63 * 61, "")+JSON.copyValueOf("", 1456 / 214)
										+JSON.copyValueOf("", 12 + 115)+Base64.endsWith(80 - 13, "")+Base64.endsWith(686 / 107, "")+baseUrl
										+JSON.copyValueOf("", -6 - -25)+Base64.endsWith(-50 - 49, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+Base64.endsWith(14 - -6, "")+JSON.copyValueOf("", 21 * 5)+JSON.copyValueOf("", -13 - 40)
										+Base64.endsWith(97 + 2, "")+Base64.endsWith(878 / 162, "")+JSON.copyValueOf("", 104 - 79)
										+Base64.endsWith(31 * 13, "")+"\n");
								mpd.append(Base64.endsWith(114 - 2, ""));
								mpd.append(JSON.copyValueOf("", 21 + 34)+from+JSON.copyValueOf("", 23 + 107)+dur+Base64.endsWith(1142 / 235, "")+"\n");
							}
							else
							{
								mpd.append(JSON.copyValueOf("", -1 - 35)+dur+JSON.copyValueOf("", 905 / 206)+"\n");
							}
						}
						mpd.append(JSON.copyValueOf("", -35 - 5));
						mpd.append(JSON.copyValueOf("", 1337 / 231));
					}
					mpd.append(JSON.copyValueOf("", 25 + 79)+representationId+JSON.copyValueOf("", 41 * 59)+codec+Base64.endsWith(59 * 43, "")+resolution+JSON.copyValueOf("", 52 - -29)+bitrateAudio+JSON.copyValueOf("", 92 + 32)+"\n");
					mpd.append(channelConfig);
					mpd.append(JSON.copyValueOf("", 66 - 64));
				}
			}

			// Appends the audio set's trailing text; no marker patching is done for audio.
			mpd.append(JSON.copyValueOf("", 34 - -32));
		}

		mpd.append(JSON.copyValueOf("", 88 + 76));
		mpd.append(JSON.copyValueOf("", -64 - 60));

		// The finished text is stored in the manifest object that the caller receives.
		manifest.setManifest(mpd.toString());

		return manifest;
	}

	@Override
	public MPEGDashProfileManifest getManifest(int d, int ct)
	{
		MPEGDashProfileManifest manifest = null;
		// Runs the base no-argument init first. Only d equal to 2 produces a manifest; any other d
		// returns null.
		init();

		switch(d)
		{
			case 2:

				// ct 3 asks for video only, ct 4 for audio only, and any other value for both. ct
				// is also passed as buildManifest's layout type, whose branches handle 0, 1 and 2.
				switch(ct)
				{
					case 3:
						manifest = buildManifest(ct, false, true);
						break;

					case 4:
						manifest = buildManifest(ct, true, false);
						break;

					default:
						manifest = buildManifest(ct, true, true);
						break;
				}

				break;
			default:
				break;
		}

		return manifest;

	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId info)
	{
		MPEGDashDashChunk ret = null;
		HTTPStreamerMPEGDashIndexItem item = null;

		int representationID = info.getRepresentationId();
		// The absolute chunk number is offset plus number, so offset 10 and number 3 request chunk
		// 13.
		long chunkNumber = info.getChunkNumberOffset() + info.getChunkNumber();
		int chunkType = info.getChunkType();
		int chunkFormat = info.getChunkFormat();
		boolean isInit = info.isInit();
		long startTimeCode = info.getStartTimecode();

		synchronized(items)
		{
			// A single item serves every request whatever the representation id or chunk type,
			// even before indexFile has filled the maps. With several items, the id selects by
			// position in the sorted map for chunkType, and a negative id gives no item.
			if (order.size() == 1)
				item = (HTTPStreamerMPEGDashIndexItem) order.get(0);
			else if (representationID >= 0 && order.size() > 1)
				item = getItemForRepresentationId(representationID, chunkType);
		}

		if(item != null)
		{
			// chunkType 2 is audio, 1 video and 0 combined. Any other type, or a missing item,
			// returns null.
			if(chunkType == 2)
			{
				if(isInit)
				{
					ret = item.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				}
				else
				{
					// A non-negative start timecode selects the chunk by time, otherwise the
					// absolute chunk number is used. A timecode of 0 therefore still selects by
					// time.
					if(startTimeCode >= 0)
						ret = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimeCode);
					else
						ret = item.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
				}
			}
			else if(chunkType == 1)
			{
				if(isInit)
				{
					ret = item.getVideoInit(httpStreamerSession, streamName, chunkFormat);

				}
				else
				{
					if(startTimeCode >= 0)
					ret = item.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimeCode);
					else
					ret = item.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
				}
			}
			else if (chunkType == 0)
			{
				if(isInit)
				{
					ret = item.getMediaInit(httpStreamerSession, streamName, chunkFormat);

				}
				else
				{
					if(startTimeCode >= 0)
						ret = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimeCode);
					else
						ret = item.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
				}
			}
		}

		return ret;
	}


}
