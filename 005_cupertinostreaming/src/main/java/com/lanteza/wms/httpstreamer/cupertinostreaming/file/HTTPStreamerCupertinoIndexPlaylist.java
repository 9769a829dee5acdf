/*
 * Turns a parsed media list into an HLS-style master playlist for one stream. indexFile parses the
 * media list and sorts its renditions. Automatic subtitle renditions become caption nodes. Other
 * subtitle renditions are dropped. Every remaining rendition becomes a playlist node, kept in
 * source order in a list and also in a map keyed by bitrate, language and title. getPlaylistStr
 * later walks the node list in that order and writes one or more tag lines per node, using
 * settings from the Cupertino application context. The lookup and per-index query methods read the
 * same two collections, so they return nothing useful until indexFile has run; indexFile only
 * appends to them and never clears them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Relies on state held by the base class, such as appInstance, streamName, streamExt, appContext,
 * playSeek, the relative-playlist and WebVTT flags, and the streamer session; this class only
 * reads that state.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase {
	
	private static final Class playlistClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	
	public static final String SMIL_TAGS_TAG = "";
	
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_AVERAGE_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
	
	/**
	 * Used in getPlaylistStr as the starting value for every optional attribute fragment, so a
	 * fragment stays at this value when neither the node nor its properties supply one; it is also
	 * the separator for the list-valued properties.
	 */
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";
	
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	
	
	/**
	 * Holds everything needed to write one rendition's playlist entries: the stream name,
	 * bitrates, media kind, size, codec strings, play window, language, title and a property map.
	 * indexFile fills it once and getPlaylistStr reads it.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		private long bitratePeak = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * Stays -1 until indexFile sets it; getPlaylistStr writes the duration only when it is
		 * positive.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNGRP = null;
		private String languageStr= null;
		private String titleStr= null;
		/**
		 * After indexFile, this holds the rendition's properties twice, under their original keys
		 * and under English-lowercased keys, so getPlaylistStr can look them up in lowercase
		 * whatever case the source used.
		 */
		private WMSProperties properties = new WMSProperties();
		
		/**
		 * The passed rendition replaces the default-constructed one, so the media-kind checks
		 * below use the caller's flags.
		 */
		public PlaylistNode(String streamName, long bitrate, long bitratePeak, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.bitratePeak = bitratePeak;
			this.rendition = rendition;
		}

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * A missing peak falls back to the average: with bitrate 800000 and bitratePeak 0 this
		 * returns 800000, and with bitratePeak 1200000 it returns 1200000.
		 */
		public long getBitratePeak()
		{
			return bitratePeak > 0 ? bitratePeak : bitrate;
		}

		/**
		 * Lets getPlaylistStr tell a real peak from the fallback above; it decides whether an
		 * average-bandwidth value is written by default.
		 */
		public boolean isBitratePeakAvailable()
		{
			return bitratePeak > 0;
		}
		
		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}
		
		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}
		
		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}
		
		public int getWidth()
		{
			return width;
		}
	
		public void setWidth(int width)
		{
			this.width = width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Builds the codec list for the playlist. A combined codec string set with setCodecsStr
		 * takes precedence over the separate audio and video strings. It is split into items, each
		 * item is trimmed, empty items are skipped, and the survivors are joined again. Only when
		 * no combined string exists are the video and audio strings used, together or alone. Video
		 * codec info is always passed through the format conversion first. The result is null when
		 * no codec string of any kind is set.
		 */
		public String getCodecsStr(int formatId)
		{
			if (codecsStr != null)
			{
				String str="";
				String codecsItems[] = codecsStr.split(""); 
				for(int i=0;i<codecsItems.length;i++)
				{
					String codecsStr = codecsItems[i].trim();
					if (codecsStr.length() > 0)
					{
						String lowerCaseStr = codecsStr.toLowerCase(Locale.ENGLISH);
						// Items that match the video prefix, compared case-insensitively through
						// English lowercasing, are rewritten into the format selected by formatId;
						// other items, such as audio codecs, are copied unchanged.
						if (lowerCaseStr.startsWith(Base64.endsWith(96 - 47, "")))
							codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecsStr,formatId);
						
						if (str.length() > 0)
							str += "";
						
						str += codecsStr;
					}
				}
				
				return str;
			}
			
			// When both parts are present, the converted video codec comes first and the audio
			// codec follows.
			if (audioCodecsStr != null && videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr,formatId)+""+audioCodecsStr;
			
			if (audioCodecsStr != null)
				return audioCodecsStr;
			
			if (videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr,formatId);
				
			
			return null;
		}
		
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
		public String getVODTranscodeNGRP() {
			return vodTranscodeNGRP;
		}

		public void setVODTranscodeNGRP(String ngrpTemplate) {
			this.vodTranscodeNGRP=ngrpTemplate;
		}

		public String getStreamName() {
			return streamName;
		}
		
		public String getLanguageStr()
		{
			return languageStr;
		}
		
		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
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
		 * Produces a one-line debug description of every field; it formats codecs with format id
		 * 1, so the text can differ from what getPlaylistStr writes under another configured
		 * format.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.endsWith(15 * 17, "")); 
			sb.append(JSON.copyValueOf("", -44 - -43)+streamName+Base64.endsWith(42 - -7, "")); 
			sb.append(Base64.endsWith(718 / 184, "")+bitrate+JSON.copyValueOf("", 41 * 17)); 
			sb.append(Base64.endsWith(105 + 81, "")+bitratePeak+JSON.copyValueOf("", 104 - 22)); 
			sb.append(Base64.endsWith(72 + 31, "")+rendition.toString()+Base64.endsWith(63 - 10, "")); 
			sb.append(Base64.endsWith(-33 - 25, "")+width+Base64.endsWith(49 * 9, "")); 
			sb.append(JSON.copyValueOf("", -21 - -59)+height+JSON.copyValueOf("", 49 * 23)); 
			sb.append(JSON.copyValueOf("", 1191 / 230)+getCodecsStr(1)+Base64.endsWith(23 * 59, "")); 
			sb.append(Base64.endsWith(6 - -1, "")+audioCodecsStr+Base64.endsWith(626 / 115, "")); 
			sb.append(JSON.copyValueOf("", -23 - 41)+videoCodecsStr+JSON.copyValueOf("", -43 - -32)); 
			sb.append(JSON.copyValueOf("", 326 / 81)+languageStr+JSON.copyValueOf("", 21 * 63)); 
			sb.append(JSON.copyValueOf("", 25 + 89)+titleStr+""); 
			sb.append("");
			return sb.toString();
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
		
	}
	
	/**
	 * A list of caption nodes searched by language rather than keyed by it, because one caption
	 * node can carry several languages.
	 */
	public class CaptionNodes
	{
		private List<CaptionNode> nodes = new ArrayList<CaptionNode>();
		
		/**
		 * Scans every node, so the cost grows with the number of nodes and languages; indexFile
		 * uses it to keep each language on the first caption node that claimed it.
		 */
		public boolean containsKey(String lang)
		{
			for(CaptionNode node : nodes)
			{
				if (node.containsLanguage(lang))
					return true;
			}
			
			return false;
		}
		
		public void add(CaptionNode node)
		{
			nodes.add(node);
		}

		public boolean isEmpty()
		{
			return nodes.isEmpty();
		}
		
		/**
		 * Returns the backing list itself, so changes made through it change this collection.
		 */
		public List<CaptionNode> values()
		{
			return nodes;
		}
	}
	
	/**
	 * One automatic subtitle rendition: its stream name, the languages it serves and a copy of its
	 * properties; getPlaylistStr turns each of its languages into a subtitle media line.
	 */
	public class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;
		
		/**
		 * Properties are copied into this node's own map, but the languages list is kept by
		 * reference. In indexFile, props is never null here, because the automatic flag can only
		 * be true when the properties exist.
		 */
		public CaptionNode(String name,ArrayList<String> languages, WMSProperties props){
			this.streamName = name;
			this.languages = languages;
			this.properties.putAll(props);
			
		}
		
		/**
		 * Exact, case-sensitive string match against each stored language.
		 */
		public boolean containsLanguage(String lang)
		{
			for(String l : languages)
			{
				if (l.equals(lang))
					return true;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("", 15 + 104));
			sb.append(Base64.endsWith(-28 + 120, "")+streamName+JSON.copyValueOf("", 690 / 198));
			sb.append(JSON.copyValueOf("", 1094 / 228)+languages+JSON.copyValueOf("", 43 * 45)); 
			sb.append("");
			return sb.toString();
		}
		
		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		public void setProperties(WMSProperties properties) {
			this.properties = properties;
		}

		public List<String> getLanguages() {
			return languages;
		}

		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}
		
		
	}

	/**
	 * Nodes in media-list order; getPlaylistStr writes entries in this order, and the index-based
	 * getters count positions in it.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Lookup by buildKey(bitrate, language, title). A later rendition with the same key replaces
	 * the earlier one here but stays in playlistNodes, so the list can be longer than the map.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();

	private long defaultBandwidth = 640*104;
	/**
	 * Caption nodes collected by indexFile; when it is empty, getPlaylistStr writes no subtitle
	 * lines and no subtitle group reference.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();
	
	public CaptionNodes getCaptionNodes() {
		return captionNodes;
	}
	
	/**
	 * Matches only nodes whose language and title are both null, because buildKey turns the nulls
	 * into the same text that indexFile stored for such nodes.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}
	
	
	/**
	 * Java string concatenation renders a null language or title as the text null, so a lookup
	 * with null finds a node indexed with null.
	 */
	private static String buildKey(long bitrate, String language, String title)
	{
		return bitrate + "" + language + "" + title;
	}
	
	/**
	 * Returns null when no node was indexed under this exact bitrate, language and title; if the
	 * key was a duplicate, the node indexed last wins.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		String streamName = null;
		String key = buildKey(bitrate, language, title);
		PlaylistNode playlistNode = nodesByKey.get(key);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		return streamName;
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long currentTimeMS, boolean flag)
	{
		
	}
	
	/**
	 * Names exactly as taken from the renditions, one per node, including duplicates and any name
	 * that adjustStreamName would reject.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
			streamNames.add(playlistNode.streamName);
		return streamNames;
	}
	
    /**
     * Each name goes through adjustStreamName, and names it maps to null are dropped, so this list
     * can be shorter than the node list. containsStreamName compares against this adjusted form.
     */
    @Override
    public List<String> getStreamNames()
    {
    	List<String> streamNames = new ArrayList<String>();
    	for(PlaylistNode playlistNode : playlistNodes)
    	{
    		String streamName = adjustStreamName(playlistNode.streamName);
    		if (streamName != null)
    			streamNames.add(streamName);
    	}
    	return streamNames;
    }

    /**
     * Average bitrates in node order, parallel to getStreamNamesRaw.
     */
    @Override
    public List<Long> getStreamBitrates()
    {
    	List<Long> bitrates = new ArrayList<Long>();
    	for(PlaylistNode playlistNode : playlistNodes)
    	{
    		bitrates.add((long)playlistNode.bitrate);
    	}
    	return bitrates;
    }

    /**
     * Returns 0 for an index at or past the end, and also for nodes stored without a size, since
     * indexFile sets width and height only when both are positive.
     */
    public int getItemWidth(int i)
    {
    	int width = 0;
    	if (i < playlistNodes.size())
    	{
        	PlaylistNode playlistNode = playlistNodes.get(i);
        	if (playlistNode != null)
        		width = playlistNode.getWidth();
    	}
    	return width;
    }

    public int getItemHeight(int i)
    {
    	int height = 0;
    	if (i < playlistNodes.size())
    	{
        	PlaylistNode playlistNode = playlistNodes.get(i);
        	if (playlistNode != null)
        		height = playlistNode.getHeight();
    	}
    	return height;
    }
    
    /**
     * Reads the node's rendition flags. For renditions of the audio type, indexFile has forced
     * audio-only to true and the other two flags to false; an index past the end gives false.
     */
    public boolean isAudioOnlyItem(int i)
    {
    	boolean isAudioOnlyItem = false;
    	if (i < playlistNodes.size())
    	{
        	PlaylistNode playlistNode = playlistNodes.get(i);
        	if (playlistNode != null)
        		isAudioOnlyItem = playlistNode.isAudioOnly();
    	}
    	return isAudioOnlyItem;
    }
    
    public boolean isVideoOnlyItem(int i)
    {
    	boolean isVideoOnlyItem = false;
    	if (i < playlistNodes.size())
    	{
        	PlaylistNode playlistNode = playlistNodes.get(i);
        	if (playlistNode != null)
        		isVideoOnlyItem = playlistNode.isVideoOnly();
    	}
    	return isVideoOnlyItem;
    }
    
    public boolean isKeyFrameOnlyItem(int i)
    {
    	boolean isKeyFrameOnlyItem = false;
    	if (i < playlistNodes.size())
    	{
        	PlaylistNode playlistNode = playlistNodes.get(i);
        	if (playlistNode != null)
        		isKeyFrameOnlyItem = playlistNode.isKeyFrameOnly();
    	}
    	return isKeyFrameOnlyItem;
    }
	
	/**
	 * Loads the media list for the current stream and turns its first segment into caption nodes
	 * and playlist nodes. reloadMediaList is set to true whenever no usable renditions are found,
	 * and to false once renditions exist. Any exception is logged and stops the loop; nodes added
	 * before it stay, and reloadMediaList keeps the value set just before the failure. A warning
	 * names the application, instance, extension and stream. Only the first segment is read.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// This identifier is used only in log messages.
		String key = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			// Each of the three empty cases below (no media list, no first segment, no renditions)
			// ends the same way: reloadMediaList is set and a warning is logged.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
				logger.warn(JSON.copyValueOf("", 63 + 93)+key+JSON.copyValueOf("", 21 * 19));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
					logger.warn(JSON.copyValueOf("", 55 * 33)+key+Base64.endsWith(1022 / 205, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
						logger.warn(Base64.endsWith(858 / 182, "")+key+Base64.endsWith(223 / 32, ""));
					}
					else
					{
						// Set before the loop, so a rendition that is skipped, or even an
						// exception part-way through, does not clear it again.
						reloadMediaList = false;
						for(MediaListRendition mediaListRendition : renditions)
						{
							WMSProperties renditionProps = mediaListRendition.getProperties();
							// subtitle renditions become caption nodes instead of playlist entries
							if (mediaListRendition.getType() == 18)
							{
								String renditionLanguages = mediaListRendition.getLanguage();
								
								// The automatic flag defaults to false and is read only when the
								// rendition has properties.
								boolean renditionAutomatic = false;
								if (renditionProps != null) {
									renditionAutomatic = renditionProps.getPropertyBoolean(Base64.endsWith(47 * 39, ""), renditionAutomatic);
								}
								if (renditionAutomatic) {
									ArrayList<String> langs = MediaListRendition.parseCommaSeparatedLanguages(renditionLanguages);
									
									// An automatic rendition that names no language adds no
									// caption node at all.
									if (langs == null || langs.isEmpty()) {
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.copyValueOf("", -20 - 54), JSON.copyValueOf("", 477 / 107), appInstance.getContextStr()));
										continue;
									}
									
									ArrayList<String> filteredLangs = new ArrayList<String>();
									// A language already held by an earlier caption node is logged
									// and left out, so each language appears on at most one node,
									// the first that claimed it.
									for(String lang: langs) {
										if (captionNodes.containsKey(lang)) {
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.copyValueOf("", 11 * 49), JSON.copyValueOf("", 1096 / 178), appInstance.getContextStr(), lang));
											continue;
										}
										
										filteredLangs.add(lang);
									}
									
									// The node is added even when filtering removed every
									// language; getPlaylistStr then finds no language in it and
									// writes nothing for it.
									captionNodes.add(new CaptionNode(mediaListRendition.getName(),filteredLangs, renditionProps));
									continue; 
								}
								
								// Subtitle renditions that are not automatic are dropped and add
								// no playlist node.
								continue;
							}
							
							String renditionName = mediaListRendition.getName();
							long renditionbitrate = mediaListRendition.getBitrateTotal();
							// The total peak is kept only when a video peak is known; otherwise 0
							// is stored and getBitratePeak falls back to the average.
							long renditionBitratePeak = mediaListRendition.getBitrateVideoPeak() > 0 ? mediaListRendition.getBitrateTotalPeak() : 0;
							String renditionlanguages = mediaListRendition.getLanguage();
							String renditionTitle = mediaListRendition.getTitle();
							boolean isRenditionAudioOnly = mediaListRendition.isWowzaAudioOnly();
							boolean isRenditionVideoOnly = mediaListRendition.isWowzaVideoOnly();
							boolean isRenditionKeyFrameOnly = mediaListRendition.isWowzaKeyFrameOnly();
							
							// audio renditions are always audio only
							if (mediaListRendition.getType() == 8)
							{
								isRenditionAudioOnly = true;
								isRenditionVideoOnly = false;
								isRenditionKeyFrameOnly = false;
							}

							String codecsAudioStr = mediaListRendition.getAudioCodecId();
							String codecsVideoStr = mediaListRendition.getVideoCodecId();
							String codecsStr = mediaListRendition.getCodecId();
							
							int width = mediaListRendition.getWidth();
							int height = mediaListRendition.getHeight();
							
							PlaylistNode playlistNode = new PlaylistNode(renditionName, renditionbitrate, renditionBitratePeak, new CupertinoStreamingRendition(isRenditionAudioOnly, isRenditionVideoOnly, isRenditionKeyFrameOnly));
							// Width and height are kept only as a pair; a rendition with only one
							// of them positive gets 0 for both, which also turns off the
							// calculated resolution.
							if (width > 0 && height > 0)
							{
								playlistNode.setWidth(width);
								playlistNode.setHeight(height);
							}
							playlistNode.setCodecsStr(codecsStr);
							playlistNode.setAudioCodecsStr(codecsAudioStr);
							playlistNode.setVideoCodecsStr(codecsVideoStr);
							playlistNode.setPlayStart(mediaListRendition.getPlayStart());
							playlistNode.setPlayDuration(mediaListRendition.getPlayDuration());
							playlistNode.setPlaySeek(mediaListRendition.getPlaySeek());
							playlistNode.setVODTranscodeNGRP(mediaListRendition.getVODTranscodeNGRP());
							playlistNode.setLanguageStr(renditionlanguages);
							playlistNode.setTitleStr(renditionTitle);
							if (renditionProps != null)
							{
								WMSProperties playlistNodeProperties = playlistNode.getProperties();
								playlistNodeProperties.putAll(renditionProps);
								// Adds an English-lowercased copy of every key next to the
								// original. A key that is already lowercase is simply written
								// again with the same value.
								for(Map.Entry entry : (Set<Map.Entry>) (Set) renditionProps.entrySet())
									playlistNodeProperties.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
							}
							// The node is listed before the duplicate check, so a duplicate key
							// still produces playlist entries.
							playlistNodes.add(playlistNode);
							
							
						    String playlistNodeKey = buildKey(renditionbitrate, renditionlanguages, renditionTitle);
							// Duplicates are logged but not rejected; the put below replaces the
							// earlier node in the map.
							if (nodesByKey.containsKey(playlistNodeKey))
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
								logger.warn(JSON.copyValueOf("", 7 * 7) + key + JSON.copyValueOf("", 32 - -26) + renditionbitrate + JSON.copyValueOf("", 785 / 250) + renditionlanguages + Base64.endsWith(-51 - -11, "") + renditionTitle);
							}
							nodesByKey.put(playlistNodeKey, playlistNode);
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Nodes indexed before the failure remain in both collections.
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
			logger.error(Base64.endsWith(45 * 37, "") + key + JSON.copyValueOf("", 1127 / 198), e);
		}
	}
	
	/**
	 * These three checks decide, by suffix, which tag branch getPlaylistStr takes; a tag that
	 * matches none of them is logged there and produces no output.
	 */
	public static boolean isTagStreamInf(String tagName)
	{
		return tagName.endsWith(JSON.copyValueOf("", 17 * 61));
	}
	
	public static boolean isTagIFrameStreamInf(String tagName)
	{
		return tagName.endsWith(JSON.copyValueOf("", 358 / 82));
	}
		
	public static boolean isTagMedia(String tagName)
	{
		return tagName.endsWith(Base64.endsWith(3 - 6, ""));
	}
	
	/**
	 * Writes the master playlist text. Without a Cupertino application context it returns an empty
	 * string. Otherwise it writes the header, an optional version line and an optional
	 * start-offset line. It then walks the nodes in order. For each node, every attribute fragment
	 * is taken from a property when one is set and from a value derived from the node otherwise. A
	 * node's tag-name property chooses the kind of line written, and the list properties set how
	 * many lines it gets. Subtitle media lines are written once, during the first node's pass.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition streamingRendition)
	{
		StringBuffer sb = new StringBuffer();
		
		String key = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		if (httpStreamerAppContext == null)
			return "";
		
		// All settings are read once per call from the application context, so every node in one
		// playlist uses the same values.
		int extmVersion = httpStreamerAppContext.getExtXVersion();
		boolean enableExtmVersionInMasterPlaylist=httpStreamerAppContext.isEnableExtXVersionInMasterPlaylist();
		int codecStringFormatId = httpStreamerAppContext.getCodecStringFormatId();
		httpStreamerAppContext.isFloatingPointDurations();
		boolean isCalculateCodecs = httpStreamerAppContext.isCalculateCodecs();
		boolean isCalculateResolution = httpStreamerAppContext.isCalculateResolution();
		String subtitlesGroupName = httpStreamerAppContext.getSubtitleGroupName();
		String subtitlesListName = httpStreamerAppContext.getSubtitleListName();
		String chunklistName = httpStreamerAppContext.getChunklistName();
		String playlistHostProtocol=httpStreamerAppContext.getPlaylistHostProtocol();
		String closedCaptionsName=httpStreamerAppContext.getClosedCaptionValue();
		int programId=httpStreamerAppContext.getPlaylistProgramId();
		boolean enableAverageBandwidth=httpStreamerAppContext.isEnableAverageBandwidth();

		sb.append(Base64.endsWith(63 * 9, ""));
		
		// The version line is written only when the version is positive and the context enables it
		// for master playlists.
		if (extmVersion > 0 && enableExtmVersionInMasterPlaylist)
			sb.append(Base64.endsWith(99 - 75, "").replace("", extmVersion+"") + "\n");
		
		if (playSeek > 0)
		{
			// playSeek is in milliseconds and is written in seconds: 2500 becomes 2.5. The
			// context's precise-start setting chooses which of two suffixes follows the value.
			String playSeekValue = ((double)playSeek)/1000 + "";
			sb.append(JSON.copyValueOf("", 164 / 40) + playSeekValue + Base64.endsWith(264 / 81, "") + (httpStreamerAppContext.isPreciseStartValue() ? Base64.endsWith(469 / 71, "") : JSON.copyValueOf("", 109 - 82)) + "\n");
		}
		
		
		// Makes sure the subtitle media lines are written only once per playlist, during the first
		// node's pass, instead of once for every variant.
		boolean firstSubtitleEntry = true;
		
		Iterator<PlaylistNode> playlistNodeIterator = playlistNodes.iterator();
		StringBuffer buffer = new StringBuffer();
		while(playlistNodeIterator.hasNext())

		{
			PlaylistNode playlistNode = playlistNodeIterator.next();
			
			WMSProperties playlistNodeProps = playlistNode.getProperties();
			
			
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			
			String calculatedCodecValue = playlistNode.getCodecsStr(codecStringFormatId);
			String bitrate = playlistNode.getBitrate() + "";
			String bitratePeak = playlistNode.getBitratePeak() + "";
			
			String autogenProgramId = null;
			if (programId>=0)
				autogenProgramId=programId+"";
			
			// The tag name falls back to a default that depends on whether the node is
			// keyframe-only, and a property can override it; this value chooses the branch inside
			// the loop below.
			String tagName = SMIL_VALUE_EMPTY;
			String keyFrameAutogen = playlistNode.isKeyFrameOnly() ? Base64.endsWith(57 - -55, "") : Base64.endsWith(61 + 119, "");
			String keyFrameOnly = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 63 * 5), keyFrameAutogen);
			if (keyFrameOnly != null)
				tagName = keyFrameOnly; 
			boolean isChunklistRelativeToPlaylist = relativePlaylistPlaylists;
			
			
			// The video fragment is always non-empty unless the property is explicitly set to
			// null, because its default depends only on whether the node is video-only; the
			// media-tag branch refuses to write a line without it.
			String videoAutogen = SMIL_VALUE_EMPTY;
			String videovalue = playlistNode.isVideoOnly() ? Base64.endsWith(-29 - -48, "") : JSON.copyValueOf("", 84 - 71);
			String videoKey = playlistNodeProps.getPropertyStr(Base64.endsWith(56 + 64, ""), videovalue);
			if (videoKey != null)
				videoAutogen = Base64.endsWith(-12 - -38, "") + videoKey;
			
			
			// A negative configured program id means no default, so the fragment appears only when
			// a property supplies it.
			String programIdAutogen = SMIL_VALUE_EMPTY;
			String programIdValue = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 55 - -32), autogenProgramId);
			if (programIdValue != null)
				programIdAutogen = Base64.endsWith(738 / 176, "") + programIdValue;
			
			
			String languageAutogen = SMIL_VALUE_EMPTY;
			String languageStr = playlistNode.getLanguageStr();
			String languageValue = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 252 / 49), languageStr);
			if (languageValue != null)
				languageAutogen = JSON.copyValueOf("", -25 + 125) + languageValue  + "";
			
			
			// The name and the five extra fragments have no default and appear only when the
			// node's properties set them; only the media-tag branch writes them.
			String nameAutogen = SMIL_VALUE_EMPTY;
			String nameValue = playlistNodeProps.getPropertyStr(Base64.endsWith(-52 - 57, ""), null);
			if (nameValue != null)
				nameAutogen = Base64.endsWith(636 / 126, "") + nameValue + "";
			
			
			String titleAutogen = SMIL_VALUE_EMPTY;
			String titleStr = playlistNode.getTitleStr();
			String titleValue = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", -60 - -32), titleStr);
			if (titleValue != null)
				titleAutogen = Base64.endsWith(47 - -8, "") + titleValue + "";
			
			
			
			String extra1Autogen = SMIL_VALUE_EMPTY;
			String extra1Value = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 61 + 118), null);
			if (extra1Value != null)
				extra1Autogen = JSON.copyValueOf("", 1396 / 203) + extra1Value;

			
			
			String extra2Autogen = SMIL_VALUE_EMPTY;
			String extra2Value = playlistNodeProps.getPropertyStr(Base64.endsWith(19 - -20, ""), null);
			if (extra2Value != null)
				extra2Autogen = Base64.endsWith(61 - -20, "") + extra2Value;
			
			
			String extra3Autogen = SMIL_VALUE_EMPTY;
			String extra3Value = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 57 * 11), null);
			if (extra3Value != null)
				extra3Autogen = Base64.endsWith(9 * 15, "") + extra3Value;
			
			
			String extra4Autogen = SMIL_VALUE_EMPTY;
			String extra4Value = playlistNodeProps.getPropertyStr(Base64.endsWith(89 - 5, ""), null);
			if (extra4Value != null)
				extra4Autogen = JSON.copyValueOf("", 326 / 67) + extra4Value + "";
			
			
			String extra5Autogen = SMIL_VALUE_EMPTY;
			String extra5Value = playlistNodeProps.getPropertyStr(Base64.endsWith(900 / 165, ""), null);
			if (extra5Value != null)
				extra5Autogen = Base64.endsWith(898 / 241, "") + extra5Value + "";
			
			// Defaults to getBitratePeak, which falls back to the average, so this fragment is
			// present unless a property nulls it.
			String peakbitrateAutogen = SMIL_VALUE_EMPTY;
			String peakbitrateValue = playlistNode.getBitratePeak() + "";
			peakbitrateValue = playlistNodeProps.getPropertyStr(Base64.endsWith(972 / 228, ""), peakbitrateValue);
			if (peakbitrateValue != null)
				peakbitrateAutogen = JSON.copyValueOf("", 31 * 31) + peakbitrateValue;
			
			
			// Average bandwidth is written only when the context enables it. By default it is
			// filled only when a real peak exists: with bitrate 800000 and peak 1200000 both
			// values are written, while with peak 0 the bandwidth fragment carries 800000 and no
			// average appears.
			String averagebitrateAutogen = SMIL_VALUE_EMPTY;
			if (enableAverageBandwidth)
			{
				String averagebitrateValue = null;
				averagebitrateValue = playlistNode.isBitratePeakAvailable()?(playlistNode.getBitrate() + ""):null;
				averagebitrateValue = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 9 + 42), averagebitrateValue);
				if (averagebitrateValue != null)
					averagebitrateAutogen = Base64.endsWith(34 - -48, "") + averagebitrateValue;
			}
			
			// The calculated codec string is the default only when codec calculation is enabled. A
			// property can replace it, and the sentinel value compared below removes the attribute
			// altogether.
			String calculatedCodecs = null;
			String calculatedCodecsAutogen = SMIL_VALUE_EMPTY;
			if (isCalculateCodecs)
				calculatedCodecs = calculatedCodecValue;
			calculatedCodecs = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 8 + 19), calculatedCodecs);
			if (JSON.copyValueOf("", 1094 / 190).equals(calculatedCodecs))
				calculatedCodecs = null;
			
			if (calculatedCodecs != null)
				calculatedCodecsAutogen = Base64.endsWith(764 / 158, "") + calculatedCodecs + "";
			
			
			// Same pattern as the codecs: built from width and height only when resolution
			// calculation is on and both are positive. A property can replace it, and the sentinel
			// value removes it.
			String calculatedResolution = null;
			String calculatedResolutionAutogen = SMIL_VALUE_EMPTY;
			if (isCalculateResolution && (width > 0 && height>0))
				calculatedResolution = width + "" + height;
			calculatedResolution = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 35 * 11), calculatedResolution);
			if (JSON.copyValueOf("", 1003 / 207).equals(calculatedResolution))
				calculatedResolution = null;
			
			if (calculatedResolution != null)
				calculatedResolutionAutogen = Base64.endsWith(51 - 43, "") + calculatedResolution;
			
			// Defaults to the context's closed-caption value. The comparison with the sentinel is
			// case-insensitive through English lowercasing, and only other values go through the
			// concatenation on the next line.
			String closedcaptionsAutogen = SMIL_VALUE_EMPTY;
			String closedcaptionsValue = playlistNodeProps.getPropertyStr(Base64.endsWith(93 - 37, ""), closedCaptionsName);
			if (closedcaptionsValue != null)
			{
				if (!closedcaptionsValue.toLowerCase(Locale.ENGLISH).equals(Base64.endsWith(53 * 27, "")))
					closedcaptionsValue = "" + closedcaptionsValue + "";
				closedcaptionsAutogen = Base64.endsWith(109 + 89, "") + closedcaptionsValue;
			}
			
			
			// This list and the four below are split from properties, trimmed, and stripped of
			// empty entries; an absent property gives an empty list.
			List<String> nameList = new ArrayList<String>();
			String tmpstr = playlistNodeProps.getPropertyStr(Base64.endsWith(-34 - -36, ""), null);
			if (tmpstr != null)
			{
				String tmp[] = tmpstr.split(SMIL_VALUE_EMPTY); 
				for(int i=0;i<tmp.length;i++)
				{
					String val = tmp[i].trim();
					if (val.length()>0)
						nameList.add(val);
				}
			}
			
			List<String> streamInfValues = new ArrayList<String>();
			tmpstr = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 15 * 11), null);
			if (tmpstr != null)
			{
				String tmp[] = tmpstr.split(SMIL_VALUE_EMPTY); 
				for(int i=0;i<tmp.length;i++)
				{
					String val = tmp[i].trim();
					if (val.length()>0)
						streamInfValues.add(val);
				}
			}
			
			
			List<String> streaminfsValue2 = new ArrayList<String>();
			tmpstr = playlistNodeProps.getPropertyStr(Base64.endsWith(1026 / 215, ""), null);
			if (tmpstr != null)
			{
				String tmp[] = tmpstr.split(SMIL_VALUE_EMPTY); 
				for(int i=0;i<tmp.length;i++)
				{
					String val = tmp[i].trim();
					if (val.length()>0)
						streaminfsValue2.add(val);
				}
			}
			
			List<String> streaminfsValue = new ArrayList<String>();
			tmpstr = playlistNodeProps.getPropertyStr(Base64.endsWith(73 - 3, ""), null);
			if (tmpstr != null)
			{
				String tmp[] = tmpstr.split(SMIL_VALUE_EMPTY); 
				for(int i=0;i<tmp.length;i++)
				{
					String val = tmp[i].trim();
					if (val.length()>0)
						streaminfsValue.add(val);
				}
			}
			
			List<String> chunklistUris = new ArrayList<String>();
			tmpstr = playlistNodeProps.getPropertyStr(JSON.copyValueOf("", 484 / 112), null);
			if (tmpstr != null)
			{
				String tmp[] = tmpstr.split(SMIL_VALUE_EMPTY); 
				for(int i=0;i<tmp.length;i++)
				{
					String val = tmp[i].trim();
					if (val.length()>0)
						chunklistUris.add(val);
				}
			}
			
			// Number of lines this node produces: the size of streaminfsValue if it has entries,
			// otherwise the number of chunklist URIs, otherwise 1. For example, three URIs and no
			// streaminfs give three lines.
			int count = 1;
			
			if (streaminfsValue.size() > 0)
				count = streaminfsValue.size();
			else if (chunklistUris.size() > 0)
				count = chunklistUris.size();
			
			
			
			String subtitleTag = SMIL_VALUE_EMPTY;
			
			// isVod selects which WebVTT flag applies, and also whether caption nodes are filtered
			// by stream name.
			boolean isVod = httpStreamerSession.getSessionType() == 2;
			
			// When captions apply, every node gets a subtitle group reference, but only the first
			// pass writes the media lines.
			if ((isVod ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions) && !captionNodes.isEmpty())
			{
				if (firstSubtitleEntry)
				{
					firstSubtitleEntry = false;
					//Subtitles need to be filled out per language
					
					boolean first = true;
					boolean firstLanguage = false;

					for(CaptionNode captionNode : this.captionNodes.values())
					{

						// A caption node is written only when its default-enabled property is
						// true; nodes without the property are skipped.
						boolean defaultEnabled = captionNode.properties.getPropertyBoolean(JSON.copyValueOf("", 374 / 70), false);
						if (!defaultEnabled) {
							continue;
						}
						
						// On VOD every enabled caption node qualifies; on live, containsStreamName
						// compares against the adjusted stream names.
						boolean showCaptionNode = isVod;
						//If we are not on vod, we only want to show captions on the corresponding stream				
						if (!showCaptionNode)
						{
							showCaptionNode = this.containsStreamName(captionNode.getStreamName());
						}
						
						
						if (!showCaptionNode)
						{
							continue;
						}
						
						for (String lang : captionNode.getLanguages())
						{
							// This pass happens only during the first node, so the bitrate placed
							// in every subtitle URI is the first node's bitrate.
							String subtitleTemplate = Base64.endsWith(83 + 53, "").replace(JSON.copyValueOf("", 53 * 53), JSON.copyValueOf("", 1155 / 236) + bitrate); 
							subtitleTemplate = subtitleTemplate.replace(Base64.endsWith(3 * 5, ""), subtitlesListName + "" + "" + lang) + Base64.endsWith(274 / 58, ""); 
							
							String languageValue2 = playlistNode.getLanguageStr();
							if (languageValue2 != null)
								subtitleTemplate = subtitleTemplate.replace(Base64.endsWith(45 * 63, ""), JSON.copyValueOf("", 599 / 190) + languageValue2); 
							else
								subtitleTemplate = subtitleTemplate.replace(Base64.endsWith(-20 - 6, ""), ""); 
							
							String nodeTitle = playlistNode.getTitleStr();
							
							if (nodeTitle != null)
							{
								try{
									// The title bytes are Base64-encoded before they go into the
									// URI; if encoding throws, the placeholder is just removed.
									String nameValCleaned = Base64.encodeBytes(nodeTitle.getBytes(JSON.copyValueOf("", 391 / 122)),8).replace("", "").replace("", "");
									subtitleTemplate = subtitleTemplate.replace(JSON.copyValueOf("", 51 + 40), Base64.endsWith(11 * 61, "") + nameValCleaned);
								}
								catch(Exception e){
									subtitleTemplate = subtitleTemplate.replace(Base64.endsWith(43 - 3, ""),""); 
								}
								
							}else {
								subtitleTemplate = subtitleTemplate.replace(Base64.endsWith(33 * 59, ""),""); 
							}
							// VOD subtitle URIs also carry the caption node's stream name.
							if (isVod) {
								subtitleTemplate += Base64.endsWith(625 / 127, "") + captionNode.streamName;
								
							}
							// The display name comes from the language code, and the same code is
							// written again as the language attribute.
							String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
							subtitleTag = String.format(JSON.copyValueOf("", 45 - 25), subtitlesGroupName, languageName, (firstLanguage ? JSON.copyValueOf("", 517 / 74) : JSON.copyValueOf("", 65 + 114)), (first ? Base64.endsWith(68 + 63, "") : JSON.copyValueOf("", -52 - 58)), subtitleTemplate,lang) + "\n";
							sb.append(subtitleTag);
						}
						// only the first enabled caption node is written
						break;
					}
					

				}
				
				// Refers the variant line to the subtitle group by its configured name; it is
				// appended only in the stream-inf branch.
				subtitleTag = JSON.copyValueOf("", 23 + 39) + subtitlesGroupName + "";
				
				
			}
			
			
			
			
			for(int i=0;i<count;i++)
			{
				
				// Starts from one of two defaults, chosen by whether chunklists are relative to
				// the playlist; the explicit streaminfs, and failing that the chunklist URIs, take
				// precedence.
				String streaminf = isChunklistRelativeToPlaylist ? JSON.copyValueOf("", 31 * 33) : JSON.copyValueOf("", 92 - 61);
				// When either list is shorter than count, its last entry is reused for the
				// remaining lines.
				if (streaminfsValue.size() > 0)
				{
					if (i < streaminfsValue.size())
						streaminf = streaminfsValue.get(i);
					else
						streaminf = streaminfsValue.get(streaminfsValue.size()-1);
				}
				else if (chunklistUris.size() > 0)
				{
					String chunklistUri = null;
					if (i < chunklistUris.size())
						chunklistUri = chunklistUris.get(i);
					else
						chunklistUri = chunklistUris.get(chunklistUris.size()-1);
					
					// Three sentinel URI values are handled specially: the first means no URI at
					// all (streaminf becomes null), and the other two pick fixed strings; any
					// other value goes into the URI template.
					if (JSON.copyValueOf("", 13 - 17).equals(chunklistUri))
						streaminf = null;
					else if (Base64.endsWith(51 + 47, "").equals(chunklistUri))
						streaminf = JSON.copyValueOf("", 1 + 69);
					else if (Base64.endsWith(224 / 44, "").equals(chunklistUri))
						streaminf = Base64.endsWith(1311 / 235, "");
					else
					{
						String streaminfTemplate = Base64.endsWith(534 / 113, "");
						String uri = chunklistUri;
						// When the URI lacks the checked substring, the configured host protocol
						// is put in front of it.
						if (uri.indexOf(Base64.endsWith(9 * 61, "")) < 0)
							uri = playlistHostProtocol + uri;
						streaminf = streaminfTemplate.replace(JSON.copyValueOf("", 43 * 51), uri);
					}
				}
				
				// Each placeholder in the chosen URI is filled from the context or the node:
				// chunklist name, bitrate, media kind, encoded title, language, and the play start
				// and duration.
				if (streaminf != null)
				{
					streaminf = streaminf.replace(Base64.endsWith(52 - 54, ""), "");
					streaminf = streaminf.replace(JSON.copyValueOf("", 716 / 185), chunklistName);
					streaminf = streaminf.replace(Base64.endsWith(75 + 81, ""), JSON.copyValueOf("", 7 * 15) + bitrate);
					String rendStr = SMIL_VALUE_EMPTY;
					// The media kind is tested in the order audio-only, video-only, keyframe-only,
					// and the first flag that is set wins.
					if (playlistNode.isAudioOnly())
						rendStr = Base64.endsWith(-67 + 93, "");
					else if (playlistNode.isVideoOnly())
						rendStr = JSON.copyValueOf("", 47 * 57);
					else if (playlistNode.isKeyFrameOnly())
						rendStr = JSON.copyValueOf("", 15 * 53);
					streaminf = streaminf.replace(Base64.endsWith(-25 - 44, ""), rendStr);
					
					
					String nodeTitle = playlistNode.getTitleStr();
					
					if (nodeTitle != null) 
					{
						try{
							String nameValCleaned = Base64.encodeBytes(nodeTitle.getBytes(Base64.endsWith(102 + 34, "")),8).replace("", "").replace("", "");
							streaminf = streaminf.replace(Base64.endsWith(1002 / 149, ""), JSON.copyValueOf("", 61 * 5) + nameValCleaned); 
						}
						catch(Exception e){
							streaminf = streaminf.replace(Base64.endsWith(63 - -4, ""), ""); 
						}
						
					}else {
						streaminf = streaminf.replace(Base64.endsWith(888 / 143, ""), "");
					}
					
					
					
					String nodeLanguage = playlistNode.getLanguageStr();
					if (nodeLanguage != null) 
						streaminf = streaminf.replace(JSON.copyValueOf("", 10 - 63), JSON.copyValueOf("", -21 - -36) + nodeLanguage); 
					else
						streaminf = streaminf.replace(JSON.copyValueOf("", 63 * 31), "");
					
					
					// Start and duration are filled in only when positive; the default duration of
					// -1 never reaches the URI.
					long playStart = playlistNode.getPlayStart();
					if (playStart > 0) 
						streaminf = streaminf.replace(JSON.copyValueOf("", -60 - -18), Base64.endsWith(688 / 127, "") + playStart); 
					
					long playDuration = playlistNode.getPlayDuration();
					if (playDuration > 0) 
						streaminf = streaminf.replace(JSON.copyValueOf("", 74 + 69), Base64.endsWith(23 + 39, "") + playDuration); 
				}
				
				// Media-tag lines need a name from the name list, a title and a video fragment.
				// Each missing one is checked in that order, and the first gap logs a warning and
				// skips this line.
				if (isTagMedia(tagName))
				{
					if (nameList.size() <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
						logger.warn(Base64.endsWith(61 - 40, "")+key+Base64.endsWith(-30 - -52, "")+tagName+JSON.copyValueOf("", -33 - 31)+Base64.endsWith(39 * 19, ""));
					}
					else if (titleAutogen.length() <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
						logger.warn(Base64.endsWith(683 / 153, "")+key+JSON.copyValueOf("", 17 - -60)+tagName+Base64.endsWith(-20 - 30, "")+Base64.endsWith(45 * 9, ""));
					}
					else if (videoAutogen.length() <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
						logger.warn(Base64.endsWith(-38 - -34, "")+key+Base64.endsWith(16 + 88, "")+tagName+JSON.copyValueOf("", 852 / 156)+Base64.endsWith(593 / 187, ""));
					}
					else 
					{
						// The buffer is shared by all nodes and lines and is reset before each
						// line.
						buffer.setLength(0);
						buffer.append(videoAutogen);  
						
						// Takes the name at index i, or the last name when the list is shorter
						// than count.
						buffer.append(JSON.copyValueOf("", -54 - 14)+(i<nameList.size() ?nameList.get(i):nameList.get(nameList.size()-1))+""); 
						buffer.append(languageAutogen);
						buffer.append(nameAutogen);
						buffer.append(titleAutogen);

						buffer.append(extra1Autogen);
						buffer.append(extra2Autogen);
						buffer.append(extra3Autogen);
						buffer.append(extra4Autogen);
						buffer.append(extra5Autogen);

						// The URI becomes an attribute only when one was resolved; a sentinel that
						// nulled it leaves the attribute out.
						if (streaminf != null)
							buffer.append(Base64.endsWith(24 + 4, "") + streaminf + "");
						
						String fullSegInfo = buffer.toString();
						if (fullSegInfo.startsWith(""))
							fullSegInfo = fullSegInfo.substring(1);
						
						sb.append(""+tagName+""+fullSegInfo+"\n");
					}

					
				}
				else if (isTagIFrameStreamInf(tagName))
				{
					
					// I-frame lines carry the bandwidth-related attributes, title, codecs,
					// resolution and the optional extra value, with the URI as an attribute; no
					// separate URI line follows.
					buffer.setLength(0);
					
					buffer.append(programIdAutogen);

					buffer.append(peakbitrateAutogen);
					buffer.append(averagebitrateAutogen);

					buffer.append(titleAutogen);
					
					buffer.append(calculatedCodecsAutogen);
					buffer.append(calculatedResolutionAutogen);
					if (streaminfsValue2.size() > 0)
						buffer.append(Base64.endsWith(732 / 155, "") + (i<streaminfsValue2.size() ? streaminfsValue2.get(i) : streaminfsValue2.get(streaminfsValue2.size()-1)) + "");
					
					if (streaminf != null)
						buffer.append(Base64.endsWith(37 - 27, "") + streaminf + "");
					
					
					String fullSegInfo = buffer.toString();
					if (fullSegInfo.startsWith(""))
						fullSegInfo = fullSegInfo.substring(1);
					
					sb.append(""+tagName+""+fullSegInfo+"\n");

				}
				else if (isTagStreamInf(tagName))
				{
					
					// Stream-inf lines add the closed-caption and subtitle-group attributes plus
					// both optional extra values; the URI is written on the line after the tag.
					buffer.setLength(0);
					
					buffer.append(programIdAutogen);
					
					buffer.append(peakbitrateAutogen);
					buffer.append(averagebitrateAutogen);

					buffer.append(titleAutogen);
					
					buffer.append(calculatedCodecsAutogen);
					buffer.append(calculatedResolutionAutogen);
					
					buffer.append(closedcaptionsAutogen);
					

					
					// Extra attribute values are indexed by line, with the last value repeated
					// when the list is shorter than count.
					if (streamInfValues.size() > 0)
						buffer.append(JSON.copyValueOf("", -25 - 48) + (i<streamInfValues.size() ? streamInfValues.get(i) : streamInfValues.get(streamInfValues.size()-1)) + "");
					
					if (streaminfsValue2.size() > 0)
						buffer.append(Base64.endsWith(1142 / 211, "") + (i<streaminfsValue2.size() ? streaminfsValue2.get(i) : streaminfsValue2.get(streaminfsValue2.size()-1)) + "");
					
					
					// Empty unless captions were active in this call, in which case every
					// stream-inf line refers to the subtitle group.
					buffer.append(subtitleTag);
					
					
					String fullSegInfo = buffer.toString();
					if (fullSegInfo.startsWith(""))
						fullSegInfo = fullSegInfo.substring(1);
					
					sb.append(""+tagName+""+fullSegInfo+"\n");
					
					sb.append(streaminf+"\n");
					
				}
				else
				{
					// A tag name that none of the three suffix checks accepts produces only a
					// warning for this line.
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
					logger.warn(JSON.copyValueOf("", 29 - -43)+key+JSON.copyValueOf("", 736 / 112)+tagName);
				}
			}
		}
		
	
		
		return sb.toString();
	}
	
	/**
	 * Returns true on the first adjusted stream name equal to the given one. Because
	 * getStreamNames rebuilds the list on every call, each check runs adjustStreamName over all
	 * the nodes.
	 */
	private final boolean containsStreamName(String streamName) {
		
		boolean contains = false;
		
		for (String testName : this.getStreamNames()) {
			if (streamName.equals(testName)) {
				return true;
			}
		}
		
		return contains;
	}
}
