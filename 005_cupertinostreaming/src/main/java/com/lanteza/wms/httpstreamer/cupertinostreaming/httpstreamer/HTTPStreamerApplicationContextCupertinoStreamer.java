/*
 * Holds the HLS playlist and chunk settings for one application instance and passes VOD lifecycle
 * events on to registered listeners. init copies each setting from the application's properties
 * into a field. When a key is absent, the field keeps the default it was given at construction.
 * init then derives calculatePlaylistBitrates from the two calculated-bitrate flags. Callers read
 * the settings through the getters. getCodecStringFormatId and isFloatingPointDurations combine an
 * explicit override with extXVersion, so their answers depend on both. Listeners live in a
 * synchronized set, and every notify method walks a snapshot copy, catching and logging each
 * listener's exception so that one failing listener does not stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds on the shared application-context base. Besides its own fields, it writes several
 * inherited ones during init: the per-TCP-session limit, the 4xx cache-control value, the
 * incomplete-chunk response and the user HTTP headers.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * These DEFAULT_ values seed the instance fields below. An instance that has not yet run init
	 * already reports them, and init keeps each one unless the matching property key is present.
	 */
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 100;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	/**
	 * This value is only the fallback for the property read when the floating-point key exists.
	 * With no key, isFloatingPointDurations decides from extXVersion instead. At the default
	 * version 3 that gives true, so this false is not the effective default.
	 */
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	/**
	 * This value is only the fallback passed to getPropertyInt when the codec-format key is
	 * present. Without that key the field stays 0 and getCodecStringFormatId derives the id from
	 * extXVersion.
	 */
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	public static final boolean DEFAULT_SETPLAYLISTNAMETOSTREAMNAME = true;
	public static final boolean DEFAULT_ONCHUNKSTARTRESETCOUNTER = true;
	public static final boolean DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST = true;
	public static final boolean DEFAULT_ENABLEEXTXALLOWCACHE = true;
	public static final boolean DEFAULT_ENABLEAVERAGEBANDWIDTH = false;
	public static final boolean DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS = false;
	public static final boolean DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND = false;
	/**
	 * This is the status code used when a stream is not found, unless init or
	 * setHttpStreamNotFoundReturnCode replaces it.
	 */
	public static final int DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE	 = 404;	
	
	/**
	 * These are the EXT-X-VERSION numbers compared against extXVersion. Version 3 is the default.
	 * Version 4 is the threshold at which the derived codec string format id moves from 1 to 2.
	 */
	public final static int EXTXVERSION3=3;
	public final static int EXTXVERSION4=4;
	public final static int EXTXVERSION5=5;
	public final static int EXTXVERSION6=6;
	public final static int EXTXVERSION7=7;
	public final static int EXTXVERSIONDEFAULT=EXTXVERSION3;	
		
	private boolean autoCreateMultibitratePlaylist=DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate=DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate=DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates=DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs=DEFAULT_CALCULATECODECS;
	private boolean calculateResolution=DEFAULT_CALCULATERESOLUTION;
	private boolean relativePlaylistPlaylists=DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems=DEFAULT_RELATIVEPLAYLISTITEMS;
	/**
	 * The derived results of getCodecStringFormatId and isFloatingPointDurations depend on this
	 * field. Changing it later through setExtXVersion changes those answers too, unless their own
	 * overrides are set.
	 */
	private int extXVersion=EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	private boolean onChunkStartResetCounter = DEFAULT_ONCHUNKSTARTRESETCOUNTER;
	private int defaultVideoBitrate=DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate=DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate=DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate=DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor=DEFAULT_BITRATEADJUSTMENTFACTOR;
	
	/**
	 * This stays null unless the property is configured or the setter is called, because init
	 * reads it with the current null value as the fallback.
	 */
	private String playlistHostDomain = null;
	/**
	 * These strings start from helper calls and are replaced in init only when the matching
	 * property is present. Otherwise the getters return the initial values.
	 */
	private String playlistHostProtocol = JSON.copyValueOf("", 53 * 25);
	private String cacheControlPlaylist = JSON.copyValueOf("", 27 - -8); 
	private String cacheControlEncKey = Base64.endsWith(19 * 3, "");
	private String cacheControlMediaChunk = JSON.copyValueOf("", 15 * 51); 
	private String chunklistName = JSON.copyValueOf("", 197 / 33);
	private String subtitleListName = Base64.endsWith(1397 / 237, "");
	private String subtitleChunkListName = JSON.copyValueOf("", 34 + 81);
	private String subtitleGroupName = JSON.copyValueOf("", -10 - -48);
	/**
	 * These four stay null unless configured, so their getters can return null and users of those
	 * getters must allow for it.
	 */
	private String closedCaptionValue=null;
	private String dvrPlaylistType=null;
	private String livePlaylistType=null;
	private String vodPlaylistType=null;
	
	/**
	 * Off by default. It is read in init and exposed through isEnableOnEncKey.
	 */
	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	
	// 0 = not set, -1 = override false, 1 = override true
	private int floatingPointDurationsOverride = 0;
	// 0 = derive from the EXT-X-VERSION
	private int codecStringFormatId = 0;
	/**
	 * In this class only init assigns this field; there is no setter, so its value is fixed once
	 * init has run.
	 */
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS; 

	// overrides for VOD playlist values
	// 0 = not set, -1 = override false, 1 = override true
	private int vodPlaylistAllowCaching = 0;
	private boolean setPlaylistNameToStreamName = DEFAULT_SETPLAYLISTNAMETOSTREAMNAME;
        
	/**
	 * The value is -1 when no program-id property is configured; getPlaylistProgramId returns it
	 * unchanged.
	 */
	private int playlistProgramId = -1;

	private boolean enableExtXVersionInMasterPlaylist = DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST;
	private boolean enableExtXAllowCache = DEFAULT_ENABLEEXTXALLOWCACHE;
	private boolean enableAverageBandwidth = DEFAULT_ENABLEAVERAGEBANDWIDTH;
	private boolean enableExtXIndependentSegments = DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS;
	
	/**
	 * The default is 404. init can replace it from properties with no range check, so any int is
	 * kept as given.
	 */
	private int httpStreamNotFoundReturnCode = DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE;	

	/**
	 * If true, returns an empty playlist instead of the not found response code.
	 */
	private boolean returnEmptyPlaylistOnStreamNotFound = DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND;
	
	/**
	 * Holds the registered listeners. Because it is a HashSet, adding the same listener twice
	 * keeps only one entry, and the order of notification is not defined. Every access to it,
	 * including taking a snapshot, synchronizes on this set's own monitor.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * Must run before the getters report configured values. super.init comes first because
	 * getProperties and the inherited fields depend on state set up there. Each read passes the
	 * field's current value as the fallback, so an absent key leaves the default. For example,
	 * with no video-bitrate key, defaultVideoBitrate stays 250000.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamer) 
	{
		super.init(appInstance, httpStreamer);
		
		WMSProperties props = getProperties();
		
		// The inherited per-TCP-session limit is replaced only when its key is set; the inherited
		// value serves as the fallback.
		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.copyValueOf("", 1208 / 206), super.maxHTTPSessionsPerTCPSession);		
		
		defaultVideoBitrate = props.getPropertyInt(JSON.copyValueOf("", 9 * 61), defaultVideoBitrate);

		maxCalculatedVideoBitrate = props.getPropertyInt(JSON.copyValueOf("", 17 * 61), maxCalculatedVideoBitrate);
		
		defaultAudioBitrate = props.getPropertyInt(JSON.copyValueOf("", 37 * 21), defaultAudioBitrate);

		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.endsWith(-8 - 2, ""), maxCalculatedAudioBitrate);
		
		bitrateAdjustmentFactor = props.getPropertyInt(JSON.copyValueOf("", 37 - 43), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist=props.getPropertyBoolean(JSON.copyValueOf("", 49 * 17), autoCreateMultibitratePlaylist);

		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(Base64.endsWith(-61 - -56, ""), createKeyFrameOnlyPlaylist);
		
		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.copyValueOf("", 1084 / 156), useCalculatedVideoBitrate);

		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.copyValueOf("", 13 - 23), useCalculatedAudioBitrate);
		
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.endsWith(110 - 57, ""), relativePlaylistPlaylists);
		
		relativePlaylistItems = props.getPropertyBoolean(Base64.endsWith(444 / 127, ""), relativePlaylistItems);

		setPlaylistNameToStreamName = props.getPropertyBoolean(Base64.endsWith(7 * 35, ""), setPlaylistNameToStreamName);
 
		enableOnEncKey = props.getPropertyBoolean(Base64.endsWith(88 - 15, ""), enableOnEncKey);

		enableDataEvents = props.getPropertyBoolean(Base64.endsWith(-17 - -39, ""), enableDataEvents);
	
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.endsWith(49 - -40, ""), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(JSON.copyValueOf("", 13 - -28), calculateCodecs);

		calculateResolution = props.getPropertyBoolean(JSON.copyValueOf("", 77 + 89), calculateResolution);

		preciseStartValue = props.getPropertyBoolean(JSON.copyValueOf("", 21 + 38), preciseStartValue);

		playlistHostDomain = props.getPropertyStr(Base64.endsWith(76 + 102, ""), playlistHostDomain);

		playlistHostProtocol = props.getPropertyStr(Base64.endsWith(19 * 11, ""), playlistHostProtocol);

		playlistProgramId = props.getPropertyInt(JSON.copyValueOf("", 849 / 156), playlistProgramId);

		dvrPlaylistType=props.getPropertyStr(JSON.copyValueOf("", 29 * 27),dvrPlaylistType);
		
		livePlaylistType=props.getPropertyStr(Base64.endsWith(123 - 27, ""),livePlaylistType);
 
		vodPlaylistType=props.getPropertyStr(JSON.copyValueOf("", 23 * 53),vodPlaylistType);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.endsWith(-29 - -63, ""), cacheControlPlaylist);
		
		cacheControlEncKey = props.getPropertyStr(Base64.endsWith(55 - 34, ""), cacheControlEncKey);

		cacheControlMediaChunk = props.getPropertyStr(JSON.copyValueOf("", -22 - -16), cacheControlMediaChunk);

		super.cacheControlStatus4xx = props.getPropertyStr(JSON.copyValueOf("", -29 - -61), super.cacheControlStatus4xx);
		
		// The inherited incomplete-chunk response is read the same way, with its inherited value
		// as the fallback.
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.endsWith(-41 - -6, ""), super.responseOnIncompleteChunk);

		chunklistName = props.getPropertyStr(Base64.endsWith(-46 - -36, ""), chunklistName);
		
		subtitleListName = props.getPropertyStr(JSON.copyValueOf("", -13 - 19), subtitleListName);

		subtitleChunkListName = props.getPropertyStr(JSON.copyValueOf("", 555 / 169), subtitleChunkListName);

		subtitleGroupName = props.getPropertyStr(JSON.copyValueOf("", 51 * 57), subtitleGroupName);

		closedCaptionValue=props.getPropertyStr(JSON.copyValueOf("", -38 - -20), closedCaptionValue);
	
		// No range check is made here, so a version outside 3 to 7 is kept as given and flows into
		// the derived getters.
		extXVersion = props.getPropertyInt(JSON.copyValueOf("", -36 - -23), extXVersion);
		
		enableExtXVersionInMasterPlaylist = props.getPropertyBoolean(Base64.endsWith(-34 - -32, ""), enableExtXVersionInMasterPlaylist);
		
		enableExtXAllowCache = props.getPropertyBoolean(Base64.endsWith(573 / 95, ""), enableExtXAllowCache);
		
		enableAverageBandwidth = props.getPropertyBoolean(Base64.endsWith(61 - -57, ""), enableAverageBandwidth);
		
		enableExtXIndependentSegments = props.getPropertyBoolean(Base64.endsWith(-12 - 30, ""), enableExtXIndependentSegments);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.endsWith(-62 - 32, ""), packetizeAllStreamsAsTS);
		
		// This is computed after both flags are read, so it replaces the field's initial value. It
		// is true if either calculated bitrate is used, and false only when both are off.
		// setCalculatePlaylistBitrates can still change it afterwards.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// The overrides below are tri-state. While the checked key is absent the field stays 0,
		// meaning not set. When the key is present, the boolean read becomes 1 for true or -1 for
		// false.
		if (props.containsKey(Base64.endsWith(-27 - 7, "")))
			vodPlaylistAllowCaching = props.getPropertyBoolean(JSON.copyValueOf("", 47 + 58), false)?1:-1;
		
		// isFloatingPointDurations consults this override first. Once the key is present,
		// extXVersion no longer affects that answer.
		if (props.containsKey(JSON.copyValueOf("", 51 + 43)))
			floatingPointDurationsOverride = props.getPropertyBoolean(Base64.endsWith(49 + 45, ""), DEFAULT_FLOATINGPOINTDURATIONS)?1:-1;

		// The id is stored as read. A configured 0 therefore behaves like not set, and
		// getCodecStringFormatId falls back to deriving it from extXVersion.
		if (props.containsKey(Base64.endsWith(9 * 41, "")))
			codecStringFormatId = props.getPropertyInt(JSON.copyValueOf("", 23 * 21), DEFAULT_CUPERTINOCODECSTRINGFORMATID);

		// This header string is optional. When present it is expanded into a map and merged into
		// the inherited headers with putAll, which replaces any entries that have the same names.
		String userHTTPHeadersStr = props.getPropertyStr(Base64.endsWith(21 + 81, ""), null);
		if (userHTTPHeadersStr!=null)
		{
			Map<String, String> userHTTPHeadersMap = expandHTTPHeadersStr(userHTTPHeadersStr);
			super.userHTTPHeaders.putAll(userHTTPHeadersMap);
		}
		
		// This step is optional. The configured string is handed to the inherited query-string
		// removal helper only when the property exists.
		String qsUserRemoveStr = props.getPropertyStr(JSON.copyValueOf("", 21 * 57), null);
		if (qsUserRemoveStr!=null)
			addQueryStrRemoveStr(qsUserRemoveStr);
		
		httpStreamNotFoundReturnCode = props.getPropertyInt(JSON.copyValueOf("", 34 - 30), httpStreamNotFoundReturnCode);	
		
		// When true, callers can send an empty playlist instead of the status code held in
		// httpStreamNotFoundReturnCode.
		returnEmptyPlaylistOnStreamNotFound = props.getPropertyBoolean(Base64.endsWith(42 + 76, ""), returnEmptyPlaylistOnStreamNotFound);
	}

	/**
	 * Synchronizes on the set so that registration can run at the same time as a notify call that
	 * is taking a snapshot.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}
	
	/**
	 * Returns true only if the listener was registered. Removal affects the next notification, not
	 * one already iterating its snapshot.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Copies the set under its lock. It returns null rather than an empty list when nothing is
	 * registered, so notify methods skip all work. Callers iterate the copy outside the lock. A
	 * listener can therefore add or remove listeners during a callback without a
	 * ConcurrentModificationException, though such changes only take effect on the next
	 * notification.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> ret=null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				ret = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return ret;
	}
	
	
	/**
	 * Each listener in the snapshot receives the same arguments. An exception from one listener is
	 * logged and the loop continues with the others.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppStreamCtx, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onCreate(httpCupertinoIndex, httpStreamerAppStreamCtx, httpStreamerSession, swfUrl, pageUrl, filePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.copyValueOf("", 33 - 6), e);
				}
			}
		}
	}
	/**
	 * Uses the same snapshot-and-isolate pattern as notifyVODListenerOnCreate, but calls onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppStreamCtx, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{					
					listener.onInit(httpCupertinoIndex, httpStreamerAppStreamCtx, httpStreamerSession, swfUrl, pageUrl, filePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(52 + 24, ""), e);
				}
			}
		}
	}
	/**
	 * Uses the same snapshot-and-isolate pattern, but calls onOpen; one failing listener does not
	 * stop the rest.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppStreamCtx, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onOpen(httpCupertinoIndex, httpStreamerAppStreamCtx, httpStreamerSession, swfUrl, pageUrl, filePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(56 - 5, ""), e);
				}
			}
		}
	}
	/**
	 * Uses the same snapshot-and-isolate pattern, but calls onIndex with unchanged arguments.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext httpStreamerAppStreamCtx, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onIndex(httpCupertinoIndex, httpStreamerAppStreamCtx, httpStreamerSession, swfUrl, pageUrl, filePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.copyValueOf("", 427 / 77), e);
				}
			}
		}
	}
	/**
	 * The base onFillChunkStart runs only for audio-only or audio-video renditions, and the
	 * boolean says which of the two applies. A listener that is an
	 * IHTTPStreamerCupertinoVODActionNotify3 also gets the rendition-aware call for every
	 * rendition. On an audio-video rendition it therefore receives both calls, the base call
	 * first. rendition is dereferenced for each listener, so it must not be null whenever any
	 * listener is registered.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk,CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener : list)
			{	
				if(rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						vodActionListener.onFillChunkStart(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(29 * 21, ""), e);
					}
				}
				// A separate try block means that an exception in the base callback does not skip
				// this rendition-aware call for the same listener.
				if(vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)vodActionListener).onFillChunkStart(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(3 + 13, ""), e);
					}
				}
			}
		}
	}
	/**
	 * Follows the same dispatch rules as notifyVODListenerOnFillChunkStart: the base call only for
	 * audio-only or audio-video renditions, and the rendition-aware call for
	 * IHTTPStreamerCupertinoVODActionNotify3 listeners on every rendition.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk,CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				if(rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					
					try
					{
						listener.onFillChunkEnd(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.copyValueOf("", 783 / 145), e);
					}
				}
				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkEnd(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.copyValueOf("", 378 / 104), e);
					}
				}
			}
		}
	}
	/**
	 * The base interface has no data-packet callback. The boolean-flag form goes only to
	 * IHTTPStreamerCupertinoVODActionNotify2 listeners, and only for audio-only or audio-video
	 * renditions. The rendition form goes to IHTTPStreamerCupertinoVODActionNotify3 listeners for
	 * all renditions.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk,CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				if(rendition.isAudioOnly() || rendition.isAudioVideo())
				{	
					try
					{
						if(listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						{
							((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition.isAudioOnly(), dataPacket, id3Frames);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(1561 / 231, ""), e);
					}
				}
				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkDataPacket(httpCupertinoIndex, cupertinoIndexItem, liveStreamPacketizerCupertinoChunk, rendition, dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.copyValueOf("", 53 * 53), e);
					}
				}
			}
		}
	}
	/**
	 * Only the index is passed, and each listener's exception is logged without ending the loop.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onDestroy(httpCupertinoIndex);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith(624 / 112, ""), e);
				}
			}
		}
	}
	
	/**
	 * @return the autoCreateMultibitratePlaylist
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	/**
	 * @param autoCreateMultibitratePlaylist the autoCreateMultibitratePlaylist to set
	 */
	public void setAutoCreateMultibitratePlaylist(
			boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	/**
	 * @return the useCalculatedVideoBitrate
	 */
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * @param useVideoBitrateFromCodecInfo the useCalculatedVideoBitrate to set
	 */
	public void setUseCalculatedVideoBitrate(boolean useVideoBitrateFromCodecInfo)
	{
		// Changing this after init does not recompute calculatePlaylistBitrates, because only init
		// derives that flag from the two calculated-bitrate settings.
		this.useCalculatedVideoBitrate = useVideoBitrateFromCodecInfo;
	}
	
	/**
	 * @return the useCalculatedAudioBitrate
	 */
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * @param useAudioBitrateFromCodecInfo the useCalculatedAudioBitrate to set
	 */
	public void setUseCalculatedAudioBitrate(boolean useAudioBitrateFromCodecInfo)
	{
		// As with the video flag, this change leaves calculatePlaylistBitrates as it was.
		this.useCalculatedAudioBitrate = useAudioBitrateFromCodecInfo;
	}

	/**
	 * @return the calculatePlaylistBitrates
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * @param calculatePlaylistBitrates the calculatePlaylistBitrates to set
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		// Set directly, this can contradict the two calculated-bitrate flags. Until init runs
		// again, nothing brings them back into line.
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	/**
	 * @return the defaultVideoBitrate
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * @param defaultVideoBitrate the defaultVideoBitrate to set
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	/**
	 * @return the defaultAudioBitrate
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	/**
	 * @param defaultAudioBitrate the defaultAudioBitrate to set
	 */
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Same as getMaxCalculatedAudioBitrate.
	 * @return the maxCalculatedAudioBitrate
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		// Reads the same field as getMaxCalculatedAudioBitrate, so the two spellings always agree.
		return maxCalculatedAudioBitrate;
	}

	/**
	 * Same as setMaxCalculatedAudioBitrate.
	 * @param maxCalculatedAudioBitrate the maxCalculatedAudioBitrate to set
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		// Writes the same field as setMaxCalculatedAudioBitrate, so a value set through either
		// name is visible through both getters.
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	/**
	 * Maximum playlist audio bitrate when using calculated bitrates. Default = 0
	 * @return the maxCalculatedAudioBitrate
	 */
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	/**
	 * Shares its field with setMaxCalulatedAudioBitrate. The default is 0.
	 */
	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * Same as getMaxCalculatedVideoBitrate.
	 * @return the maxCalculatedVideoBitrate
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		// Reads the same field as getMaxCalculatedVideoBitrate.
		return maxCalculatedVideoBitrate;
	}
	
	/**
	 * Same as setMaxCalculatedVideoBitrate.
	 * @param maxCalculatedVideoBitrate the maxCalculatedVideoBitrate to set
	 */
	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		// Writes the same field as setMaxCalculatedVideoBitrate, so the two setters are
		// interchangeable.
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}
	
	/**
	 * Maximum playlist video bitrate when using calculated bitrates. Default = 0
	 * @return the maxCalculatedVideoBitrate
	 */
	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	/**
	 * Maximum playlist video bitrate when using calculated bitrates. Default = 0
	 * @param maxCalculatedVideoBitrate the maxCalculatedVideoBitrate to set
	 */
	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	/**
	 * @return the bitrateAdjustmentFactor
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * @param bitrateAdjustmentFactor the bitrateAdjustmentFactor to set
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	/**
	 * @return the playlistHostDomain
	 */
	public String getPlaylistHostDomain()
	{
		// Returns null unless the domain was configured or set.
		return playlistHostDomain;
	}

	/**
	 * @param playlistHostDomain the playlistHostDomain to set
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	/**
	 * @return the calculateCodecs
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	/**
	 * @param calculateCodecs the calculateCodecs to set
	 */
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	/**
	 * @return the calculateResolution
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	/**
	 * @param calculateResolution the calculateResolution to set
	 */
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	/**
	 * @return the relativePlaylistPlaylists
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	/**
	 * @param relativePlaylistPlaylists the relativePlaylistPlaylists to set
	 */
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * @return the relativePlaylistItems
	 */
	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	/**
	 * @param relativePlaylistItems the relativePlaylistItems to set
	 */
	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	/**
	 * @return the playlistHostProtocol
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * @param playlistHostProtocol the playlistHostProtocol to set
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * The HLS version to support.
	 * Default = 3
	 * @return the extXVersion
	 */
	public int getExtXVersion()
	{
		// The value is not validated. It feeds getCodecStringFormatId and isFloatingPointDurations
		// whenever their overrides are not set.
		return extXVersion;
	}

	/**
	 * The HLS version to support.
	 * Default = 3
	 * @param extXVersion the extXVersion to set
	 */
	public void setExtXVersion(int extXVersion)
	{
		// If no explicit codec id is configured, setting a version of 4 or more here moves
		// getCodecStringFormatId from 1 to 2.
		this.extXVersion = extXVersion;
	}

	/**
	 * Whether data events are enabled.
	 * Default is true
	 * @return the enableDataEvents
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * @param enableDataEvents the enableDataEvents to set
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * @return the cacheControlPlaylist
	 */
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	/**
	 * @param cacheControlPlaylist the cacheControlPlaylist to set
	 */
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	/**
	 * @return the cacheControlEncKey
	 */
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	/**
	 * @param cacheControlEncKey the cacheControlEncKey to set
	 */
	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	/**
	 * @return the cacheControlMediaChunk
	 */
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	/**
	 * @param cacheControlMediaChunk the cacheControlMediaChunk to set
	 */
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	/**
	 * @return the subtitleListName
	 */
	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	/**
	 * @param subtitleListName the subtitleListName to set
	 */
	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}
	
	
	/**
	 * @return the subtitleChunkListName
	 */
	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	/**
	 * @param subtitleChunkListName the subtitleChunkListName to set
	 */
	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	/**
	 * @return the subtitleGroupName
	 */
	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	/**
	 * @param subtitleGroupName the subtitleGroupName to set
	 */
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	/**
	 * @return enableOnEncKey
	 */
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	/**
	 * @param enableOnEncKey the enableOnEncKey to set
	 */
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * @return the onChunkStartResetCounter
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * @param onChunkStartResetCounter the onChunkStartResetCounter to set
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Example: with no configured id and the default extXVersion 3, the test 3 >= 4 fails and 1 is
	 * returned; with extXVersion 5 it returns 2. A configured non-zero id, such as 1, is returned
	 * as is whatever the version.
	 */
	public int getCodecStringFormatId()
	{
		if (this.codecStringFormatId == 0)
			return this.extXVersion >= EXTXVERSION4 ? 2 : 1;
		else
			return this.codecStringFormatId;
	}
	
	/**
	 * Example: the default extXVersion 3 with no override gives true, and extXVersion 2 gives
	 * false. An override of -1 gives false even at version 7, and any positive override gives
	 * true.
	 */
	public boolean isFloatingPointDurations()
	{
		if (this.floatingPointDurationsOverride == 0) //default to true for version >= 3, else false
			return this.extXVersion >= EXTXVERSION3 ? true : false;
		else
			return this.floatingPointDurationsOverride > 0 ? true : false;
	}
	
	/**
	 * Fixed once init has run, since no setter exists in this class.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * 0 = not set, -1 = override false, 1 = override true
	 * @return the vodPlaylistAllowCaching
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	/**
	 * @param vodPlaylistAllowCaching the vodPlaylistAllowCaching to set
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		// No check keeps the value within 0, 1 and -1; getVODPlaylistAllowCaching returns whatever
		// was stored.
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	
	/**
	 * Returns null unless configured or set; the same holds for the live and VOD playlist types.
	 */
	public String getDVRPlaylistType() {
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType) {
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType() {
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType) {
		this.livePlaylistType = livePlaylistType;
	}

	/**
	 * @return the vodPlaylistType
	 */
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	/**
	 * @param vodPlaylistType the vodPlaylistType to set
	 */
	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName() {
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName) {
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue() 
	{
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue) 
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist() {
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist) {
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Returns -1 when neither the property nor the setter supplied a program id.
	 */
	public int getPlaylistProgramId() {
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId) {
		this.playlistProgramId = playlistProgramId;
	}
	
	/**
	 * Returns null unless the closed-caption property was set or the setter was called.
	 */
	public String getClosedCaptionValue() {
		return closedCaptionValue;
	}

	public void setClosedCaptionValue(String closedCaptionValue) 
	{
		this.closedCaptionValue = closedCaptionValue;
	}

	/**
	 * Whether or not to add EXT-X-VERSION to the master playlist.
	 * Default = true
	 * @return the enableExtXVersionInMasterPlaylist
	 */
	public boolean isEnableExtXVersionInMasterPlaylist()
	{
		return enableExtXVersionInMasterPlaylist;
	}

	/**
	 * Whether or not to add EXT-X-VERSION to the master playlist.
	 * Default = true
	 * @param enableExtXVersionInMasterPlaylist the enableExtXVersionInMasterPlaylist to set
	 */
	public void setEnableExtXVersionInMasterPlaylist(boolean enableExtXVersionInMasterPlaylist)
	{
		this.enableExtXVersionInMasterPlaylist = enableExtXVersionInMasterPlaylist;
	}

	/**
	 * @return enableExtXAllowCache
	 */
	public boolean isEnableExtXAllowCache()
	{
		return enableExtXAllowCache;
	}

	/**
	 * @param enableExtXAllowCache the enableExtXAllowCache to set
	 */
	public void setEnableExtXAllowCache(boolean enableExtXAllowCache)
	{
		this.enableExtXAllowCache = enableExtXAllowCache;
	}
	
	
	/**
	 * Whether the AVERAGE-BANDWIDTH value is included.
	 * Default is false
	 * @return the enableAverageBandwidth
	 */
	public boolean isEnableAverageBandwidth()
	{
		return enableAverageBandwidth;
	}

	/**
	 * Whether the AVERAGE-BANDWIDTH value is included.
	 * Default is false
	 * @param enableAverageBandwidth the enableAverageBandwidth to set
	 */
	public void setEnableAverageBandwidth(boolean enableAverageBandwidth)
	{
		this.enableAverageBandwidth = enableAverageBandwidth;
	}

	/**
	 * @return the enableExtXIndependentSegments
	 */
	public boolean isEnableExtXIndependentSegments()
	{
		return enableExtXIndependentSegments;
	}

	/**
	 * @param enableExtXIndependentSegments the enableExtXIndependentSegments to set
	 */
	public void setEnableExtXIndependentSegments(boolean enableExtXIndependentSegments)
	{
		this.enableExtXIndependentSegments = enableExtXIndependentSegments;
	}

	/**
	 *	When set to true if stream not found returns empty playlist instead of error code. 
	 *  When false the code from "getHttpStreamNotFoundReturnCode" is used.
	 * @return returnEmptyPlaylistOnStreamNotFound
	 */
	public boolean isReturnEmptyPlaylistOnStreamNotFound()
	{
		return returnEmptyPlaylistOnStreamNotFound;
	}

	
	/**
	 * When set to true if stream not found returns empty playlist instead of error code. 
	 * When false the code from "getHttpStreamNotFoundReturnCode" is used.
	 * @param returnEmptyPlaylistOnStreamNotFound the returnEmptyPlaylistOnStreamNotFound to set
	 */
	public void setReturnEmptyPlaylistOnStreamNotFound(boolean returnEmptyPlaylistOnStreamNotFound)
	{
		this.returnEmptyPlaylistOnStreamNotFound = returnEmptyPlaylistOnStreamNotFound;
	}

	/**
	 * Error code returned when stream not found.
	 * Default = 404
	 * @return the httpStreamNotFoundReturnCode
	 */
	public int getHttpStreamNotFoundReturnCode()
	{
		return httpStreamNotFoundReturnCode;
	}

	/**
	 * Error code returned when stream not found.
	 * Default = 404
	 * @param httpStreamNotFoundReturnCode the httpStreamNotFoundReturnCode to set
	 */
	public void setHttpStreamNotFoundReturnCode(int httpStreamNotFoundReturnCode)
	{
		// No range check is made; any int is stored and later returned as the not-found code.
		this.httpStreamNotFoundReturnCode = httpStreamNotFoundReturnCode;
	}
	
	
}
