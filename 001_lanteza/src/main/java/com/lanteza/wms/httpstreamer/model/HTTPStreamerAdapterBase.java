/*
 * Base class for HTTP streaming adapters. It decides which request paths an adapter claims, finds
 * or creates per-client sessions, admits them through the application's connection counter,
 * resolves stream names, and writes whole or byte-ranged response bodies. A typical request passes
 * through canHandle, getHTTPStreamerAppContext, getOrCreateSession, resolveStreamName,
 * markSessionValid and then setResponseBody. init must run after setHTTPStreamerItem and setVHost,
 * because it reads both and caches the vhost's session-map lock in httpSessionLock, which
 * getOrCreateSession and markSessionValid synchronize on. Connection-counter calls run under the
 * vhost application write lock and exchange key arrays that the private verify methods check,
 * ending the process on a mismatch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private final static Class<HTTPStreamerAdapterBase> ownClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";

	public static final String DATEFORMAT = "";
	
	/**
	 * Starts empty. setProperties merges into this object instead of replacing it, so earlier keys
	 * survive, and init reads the timeouts and stream types from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled once by init from the item's request filter string. canHandle returns true if any
	 * entry matches, so an empty list means the adapter claims no request.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Copied from httpStreamerItem in init. These are used for non-DVR sessions and by
	 * startLiveStreamRepeat, while the DVR pair below is used by isDvr, isRepeater, startDvrRepeat
	 * and DVR sessions in markSessionValid.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = JSON.copyValueOf("", 980 / 211);
	protected String dvrRepeater = JSON.copyValueOf("", 63 * 43);

	/**
	 * A newly created session gets newSessionTimeout in getOrCreateSession, and markSessionValid
	 * raises it to validSessionTimeout once the connection is accepted. Both can be overridden by
	 * properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;

	protected String ID = "";	

	/**
	 * Fixed to the GMT zone and the US locale, so getHTTPDate output does not depend on the
	 * server's default locale or time zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(-2 - 58, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Not assigned in this class. determineDvrStreamVersion calls it inside a try, so any
	 * exception from the lookup is logged and turns into a null version.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	/**
	 * Stays -1 until setSessionProtocol is called. getOrCreateSession turns it into a protocol
	 * name inside the HTTP-origin session key.
	 */
	protected int sessionProtocol = -1;

	protected long lastHTTPOriginLicenseCheck = -1L;
	
	/**
	 * Null until init runs. Synchronizing on null throws, so getOrCreateSession and
	 * markSessionValid depend on init having been called.
	 */
	protected Object httpSessionLock = null;

	/**
	 * markSessionValid passes one of these two to createStream, picking the repeater one when
	 * isRepeater is true for the application instance.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * Classifies one filter pattern at construction, so matches is only a switch and a string test
	 * per request. The kind is picked from the marker the pattern starts or ends with, and the
	 * token is the pattern with those marker characters removed.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1; 
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;  
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;    	
		
		private String pattern = null;
		private String token = null;
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			// A pattern equal to the match-all value accepts every request path and keeps a null
			// token.
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("") && pattern.endsWith(""))   // contains
			{
				filterType = FILTER_CONTAINS;
				token = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith("")) // ends with
			{
				filterType = FILTER_ENDSWITH;
				token = this.pattern.substring(1);    			
			}
			else if (pattern.endsWith("")) // starts with
			{
				filterType = FILTER_STARTSWITH;
				token = this.pattern.substring(0, this.pattern.length() - 1);    			
			}
			else
			{
				// Unrecognised patterns are logged and keep FILTER_UNKNOWN with a null token, so
				// matches always returns false for them.
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(448 / 122, "") + pattern);
				// TODO support regex?
			}
		}
		
		/**
		 * Tests a request path against the token prepared in the constructor. Kinds with no
		 * assigned case, including FILTER_UNKNOWN, leave isMatch false.
		 */
		final boolean matches(String pattern)
		{
			boolean isMatch = false;
			
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					isMatch = pattern.startsWith(this.token);
					break;
					
				case FILTER_ENDSWITH:
					isMatch = pattern.endsWith(this.token);
					break;
					
				case FILTER_CONTAINS:
					isMatch = pattern.indexOf(this.token) >= 0;
					break;

				case FILTER_REGEX:
					break;
					
				case FILTER_MATCHALL:
					isMatch = true;
					break;
			}
			
			return isMatch;
		}
			
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges the given entries into the existing properties, so a key set earlier and absent
		// from the argument keeps its value.
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Preconditions: httpStreamerItem and vhost are non-null. Only the filter step tolerates a
	 * null item, and every later statement reads the item or the vhost directly.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String filterStr = httpStreamerItem.getRequestFilter();
			if (filterStr != null)
			{
				// Splits the filter string on a separator, then trims each entry and skips blank
				// ones, so three entries with a blank middle one produce two filters.
				String filterList[] = filterStr.split(Base64.endsWith(57 * 41, ""));
				for(int i=0;i<filterList.length;i++)
				{
					String filter = filterList[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		httpStreamerAdapterName  = httpStreamerItem.getName();
		
		// Caches the same session-map lock object that getHTTPSessionLock fetches on every call.
		// Session lookup and validation in this class share it.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties properties = getProperties();
		
		// Each property lookup falls back to the current field value, so a missing key keeps the
		// default set at the declaration.
		newSessionTimeout = properties.getPropertyInt(JSON.copyValueOf("", 859 / 202), newSessionTimeout);
		validSessionTimeout = properties.getPropertyInt(Base64.endsWith(9 + 55, ""), validSessionTimeout);
		streamTypeBaseStr = properties.getPropertyStr(JSON.copyValueOf("", -32 - -22), streamTypeBaseStr);
		streamTypeRepeaterStr = properties.getPropertyStr(Base64.endsWith(-47 - 19, ""), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	/**
	 * Returns the DVR packetizer name when isDvr is true and null otherwise. isServerMode is
	 * ignored.
	 */
	protected String determineDvrId(boolean isDvr, boolean isServerMode)
	{
		String dvrId = null;
		
		if (isDvr)
			dvrId = dvrPacketizer;
	
		return dvrId;
	}
	
	/**
	 * Server mode wins over the DVR flag. For example, (true, true) gives 3, (true, false) gives 1
	 * and (false, false) gives 2.
	 */
	protected int determineSessionType(boolean isDvr, boolean isServerMode)
	{
		int sessionType;
		
		if (isServerMode)
			sessionType = 3;
		else 
			sessionType = isDvr?1:2;
		
		return sessionType;
	}

	/**
	 * True only when the query has a parameter whose upper-cased name equals the DVR key and the
	 * application has either the DVR packetizer or the DVR repeater. A null appInstance returns
	 * false before queryMap is touched, but otherwise queryMap must be non-null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;
		
		boolean isDvr = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isVideo = false;
		Iterator<String> iter = queryMap.keySet().iterator();
		while(iter.hasNext())
		{
			String parameterName = iter.next();
			
			// Only the parameter name is compared, after upper-casing. The parameter value is
			// ignored, and the loop stops at the first hit.
			if (parameterName.toUpperCase().equals(JSON.copyValueOf("", -51 - 32)))
			{
				isVideo = true;
				break;
			}
		}
	
		return isVideo && (isDvr || isDvrRepeater);
	}
	
	/**
	 * Builds a new map, so the caller's map is left unchanged. Every parameter whose upper-cased
	 * name differs from the DVR key is copied with its original name and value.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		
		Iterator<String> iter = queryMap.keySet().iterator();
		while(iter.hasNext())
		{
			String parameterName = iter.next();

			if (!parameterName.toUpperCase().equals(Base64.endsWith(-11 - -47, "")))
			{
				String parameterVal = (String)queryMap.get(parameterName);
				
				queryMapNoDvr.put(parameterName, parameterVal);
			}
		}		
		
		return queryMapNoDvr;
	}

	/**
	 * Uses the session's DvrSessionInfo as a cache keyed by stream name. On a miss it computes the
	 * version and stores it only when both the version and the session info are non-null, so a
	 * failed lookup is retried on the next call. A null session means the version is computed
	 * every time.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String dvrStreamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;

		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
			dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		
		if (dvrStreamVersion == null)
		{
			dvrStreamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (dvrStreamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, dvrStreamVersion);
		}
		return dvrStreamVersion;
	}

	/**
	 * Asks dvrPlayerAdapter for the version. When a map is given and both the name and the version
	 * are non-null, it also records the pair in that map. Any failure is logged and yields null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> dvrMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String dvrStreamVersion = null;
		
		try
		{
			dvrStreamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && dvrStreamVersion != null && dvrMap != null)
				dvrMap.put(streamName, dvrStreamVersion);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(762 / 157, ""), Base64.endsWith(728 / 240, ""), dvrStreamManager.getContextStr(), streamName), ex);
		}
		
		return dvrStreamVersion;
	}	
	
	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.isLive();
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		// True when the application instance has either the live repeater or the DVR repeater
		// packetizer configured.
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	/**
	 * Returns at the first filter that matches, in the order the filters were parsed. An empty
	 * filter list returns false.
	 */
	public boolean canHandle(String pattern)
	{
		Iterator<QuickFilter> iter = filters.iterator();
		
		while(iter.hasNext())
		{
			if (iter.next().matches(pattern))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Starts the live repeater stream only when the context defines a repeater media caster. It
	 * uses the live packetizer and repeater pair, and failures are logged rather than thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem!=null)
			{
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
			}
		}
		catch(Exception e)
		{		
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(33 * 23, ""), e);
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem!=null)
			{
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, this.dvrPacketizer, this.dvrRepeater, mediaCasterItem);
			}
		}
		catch(Exception e)
		{		
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(-12 - -16, ""), e);
		}
	}	
	
	/**
	 * Takes the next free index from the instance's stream map and asks for a clientless stream
	 * there. markSessionValid passes a configured stream-type string as the name.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		
		return streams.getStreamClientless(streamId, streamName);
	}

	/**
	 * Splits off the extension, then cuts the name at extPos unless fullFileNameSpecified is true.
	 * It then marks the stream open and playing. With repeat set and a player present, playback is
	 * reset, interrupted and started again so the player picks up the new name.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamNameWithExt, String rawStreamName, boolean repeat)
	{
		String streamExt = null;
		
		String parts[] = ModuleUtils.decodeStreamExtension(streamNameWithExt, Base64.endsWith(45 - -6, ""));
		String streamName = parts[0];
		streamExt = parts[1];
		
		boolean fullFileNameSpecified = streamName.indexOf(Base64.endsWith(17 * 7, "")) >= 0;
		int extPos = streamName.indexOf("");
		
		if (fullFileNameSpecified == false && extPos >= 0)
			streamName = streamName.substring(0, extPos);
		
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, null, streamExt, rawStreamName, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay streamPlay = stream.getPlayer();
		if (repeat && streamPlay != null)
		{
			streamPlay.reset(true);
			streamPlay.interruptPlay();
			streamPlay.startPlay();
		}
	}

	/**
	 * Writes every request header name and value to standard output, one line per header.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		Iterator<String>  iter = req.getHeaderNames().iterator();
		while(iter.hasNext())
		{
			String name = iter.next();
			String val = req.getHeader(name);
			System.out.println(name+""+val);
		}
	}

	/**
	 * Splits the query string into tokens. The first trimmed token that has the session prefix and
	 * contains the separator gives everything after that separator; for example, with the
	 * separator at index 9 the id starts at index 10. A null or empty query, or no such token,
	 * returns null.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			
			String tokens[] = queryStr.split(JSON.copyValueOf("", 27 - 21));
			for(int i=0;i<tokens.length;i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0)
				{		
					if (token.startsWith(JSON.copyValueOf("", 4 - -33)))
					{
						int sep = token.indexOf("");
						if (sep >= 0)
						{
							sessionId = token.substring(sep+1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}
	
	/**
	 * Copies ModuleConnect.keyBytes and XORs each byte with ab[(i + 11) % ab.length]; with a
	 * 4-byte ab, byte 0 uses ab[3] and byte 1 uses ab[0]. BigInteger.toByteArray always returns at
	 * least one byte, so the modulo never divides by zero. The key is returned even if the counter
	 * call throws.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] mkey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
		byte[] ab = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 505 / 124))).toByteArray();
		for(int i=0;i<mkey.length;i++)
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 11) % ab.length]);

		// The vhost application write lock is held only around the counter call and is released in
		// finally, so an exception from the counter still unlocks it.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), mkey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(71 + 107, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mkey;
	}
	
	/**
	 * Same key derivation and locking as acceptNewConnection, but it passes the reject reason code
	 * to the counter.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		byte[] mkey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
		byte[] ab = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(125 + 42, ""))).toByteArray();
		for(int i=0;i<mkey.length;i++)
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 11) % ab.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, mkey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.copyValueOf("", 563 / 91), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mkey;
	}

	/**
	 * Same key derivation and locking as acceptNewConnection, but it asks the counter to
	 * disconnect the session's connection holder.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] mkey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
		byte[] ab = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 206 / 50))).toByteArray();
		for(int i=0;i<mkey.length;i++)
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 11) % ab.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), mkey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.copyValueOf("", 5 - -33), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mkey;
	}

	/**
	 * Passes an unaltered copy of keyBytes to the counter and returns that array only when the
	 * counter accepts. A null return, including after an exception, is what markSessionValid
	 * treats as a denial.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean accepted = false;
		byte[] mkeyRet = null;
		
		byte[] mkey = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			accepted = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), mkey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(39 * 57, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (accepted)
			mkeyRet = mkey;
		return mkeyRet;
	}	

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}


	/**
	 * Maps the stream name to its media caster name, passing null as the second argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	/**
	 * Parses resolvedName as a media caster id. If the parsed name contains the URL marker it is
	 * decoded back to a stream name, and a null decode keeps the input. A parse failure is logged
	 * and returns the input unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String resolvedName)
	{
		String streamNameWithParams = resolvedName;
		try
		{
			MediaCasterStreamId mci = MediaCasterItem.parseIdString(resolvedName);
			String streamName = mci.getName();
			
			if (streamName.indexOf(JSON.copyValueOf("", 1030 / 193)) >= 0)
			{
				streamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
				if (streamName != null)
					streamNameWithParams = streamName;
			}
			else
			{
				streamNameWithParams =  streamName;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf("", 43 * 61), ex);
		}
		return streamNameWithParams;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstance, String streamDomain)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstance, streamDomain, false);
	}
	
	/**
	 * Runs under the vhost application write lock. Without forceCreate it returns a context only
	 * when the application and the instance are both already loaded; with forceCreate those checks
	 * are skipped. It returns null when the instance is missing or does not list this adapter's
	 * name. Exceptions are logged at info level and give null, and the finally block unlocks even
	 * on the early returns.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String streamDomain, boolean forceCreate)
	{
		IHTTPStreamerApplicationContext httpAppContext = null;
		
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (forceCreate || vhost.isApplicationLoaded(appName))
			{
				IApplication app = vhost.getApplication(appName);
				
				if (app != null)
				{
					if (!forceCreate && !app.isAppInstanceLoaded(appInstanceName))
						return null;
					appInstance = app.getAppInstance(appInstanceName);
				}
				
				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(streamDomain, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(JSON.copyValueOf("", 57 * 11)+e.toString());
			return null;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return httpAppContext;
	}

	/**
	 * Finds the caller's session or creates one, reporting through didCreate whether it is new.
	 * Only the lookup, creation and registration run under httpSessionLock, and an inactive
	 * session found by id is treated as absent and replaced.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpStreamerFactory, IHTTPStreamerApplicationContext httpAppContext, String sessionId, String streamName, boolean isHTTPOriginDelivery, boolean isRepeat, long connectTime)
	{
		HTTPSessionGetResponse getResponse = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();		
			
		String repeated = isRepeat?Base64.endsWith(102 + 122, ""):"";
		// Key for HTTP-origin sessions built from the stream name, the protocol name and a repeat
		// marker. The same stream over two protocols, or repeated and not repeated, gives
		// different keys and so different sessions.
		String streamDomainStr = streamName + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + repeated + "";
		
		if (sessionId == null)
		{
			// With no id in the request, reuses the id an earlier call stored on the same
			// RTMP-backed request. didCreate is set because that session was created for this
			// request.
			if (req instanceof HTTPStreamerRequest)
			{
				HTTPStreamerRequest httpReq = (HTTPStreamerRequest)req;
				sessionId = httpReq.getRTMPRequest().getHTTPPendingRequestSessionId();
				if (sessionId != null)
					getResponse.didCreate = true;
			}
		}
		
		synchronized (httpSessionLock)
		{	
			if (isHTTPOriginDelivery)
				sessionId = sessions.httpOriginIdToSessionId(streamDomainStr);
			
			getResponse.httpStreamerSession = sessions.getSession(sessionId, true);
			
			if (getResponse.httpStreamerSession != null)
			{
				if (!getResponse.httpStreamerSession.isActive())
					getResponse.httpStreamerSession = null;
			}
			
			if (getResponse.httpStreamerSession == null)
			{
				getResponse.didCreate = true;
				getResponse.httpStreamerSession = httpStreamerFactory.createHTTPSessionInstance();	
				
				// Origin delivery uses the mapped id as it is. Otherwise sessions.getNextSessionId
				// decides the id, given the requested one.
				if (isHTTPOriginDelivery)
					getResponse.httpStreamerSession.setSessionId(sessionId);
				else
					getResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));
				
				getResponse.httpStreamerSession.extractHTTPRequestInfo(req);
				getResponse.httpStreamerSession.addStreamDomainStr(streamName);
				getResponse.httpStreamerSession.setVHost(vhost);
				getResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				getResponse.httpStreamerSession.setTimeoutSession(true);
				getResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				getResponse.httpStreamerSession.setAppInstance(appInstance);
				getResponse.httpStreamerSession.setHTTPOrigin(isHTTPOriginDelivery);
				
				((HTTPStreamerSessionBase)getResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpAppContext).userHTTPHeaders);
				
				// Registered after all fields and the context's user headers are set, while
				// httpSessionLock is still held. The id is then stored on the request so a repeat
				// call for it finds the same session.
				sessions.addSession(getResponse.httpStreamerSession);
				
				if (req instanceof HTTPStreamerRequest)
				{
					HTTPStreamerRequest httpReq = (HTTPStreamerRequest)req;
					httpReq.getRTMPRequest().setHTTPPendingRequestSessionId(getResponse.httpStreamerSession.getSessionId());
				}
			}
			
			// Refreshes the activity time with connectTime for both found and newly created
			// sessions.
			if (getResponse.httpStreamerSession != null)
				getResponse.httpStreamerSession.touch(connectTime);
		}
		
		return getResponse;
	}

	/**
	 * Lets modules react to each streamer request. A module exception is logged and does not abort
	 * the request.
	 */
	protected void notifyStreamerRequest(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext reqContext)
	{
		appInstance.getVHost();
		
		try
		{
			appInstance.getModFunctions().onHTTPStreamerRequest(httpSession, reqContext);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(95 + 97, ""), ex);
		}
	}
	
	/**
	 * Sends four notifications in order: the session map, the application instance, the modules,
	 * and the session itself when it implements IHTTPSessionNotify. Each runs in its own try, so a
	 * failure in one still lets the later ones run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();

		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(109 + 11, ""), ex);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(4 - 56, ""), ex);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf("", 98 - 20), ex);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf("", 13 + 2), ex);
			}
		}
	}

	/**
	 * Does nothing for a null appInstance. Otherwise it disconnects the connection and checks the
	 * returned key with verifyDisconnection.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] mkey = disconnectConnection(appInstance, httpSession);
			if (mkey != null)
				verifyDisconnection(mkey);
		}
	}
	
	/**
	 * Under httpSessionLock, a session that is active but not yet validated is checked by the
	 * connection counter. On denial it is deactivated and rejected with reason 0. On acceptance it
	 * is added to the instance, gets the longer timeout, is marked validated and gets a new
	 * configured stream. Sessions already validated or inactive are only touched. Transcoder
	 * session creation and logging happen after the lock is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String name, String rawRepeater, String resolvedUrl, String eventCategory, IHTTPStreamerSession httpSession, String sessionId, long connectTime, boolean addToTranscoderVODSessionManager, boolean isClientLists)
	{
        HTTPStreamerSessionValid result = new HTTPStreamerSessionValid();
		boolean needsDeny = false;
        boolean needsLogAccept = false;
        boolean didCreateSession = false;
        IMediaStream stream = null;
        synchronized (httpSessionLock)
        {
        	result.isActive = httpSession.isActive();
        	result.isValidated = httpSession.isValidated();
            httpSession.touch(connectTime);
            if (!result.isValidated && result.isActive)
            {
            	// The order is validate, verify the validate key, accept, then verify the accept
            	// key. Each verify ends the process on a mismatch, so acceptance only completes
            	// with matching keys.
            	byte[] mkey = validateNewConnection(appInstance, httpSession);
				if (mkey == null)
				{
					httpSession.setActive(false);
					rejectNewConnection(appInstance, (IHTTPStreamerSession)httpSession, 0);
					needsDeny = true;
				}
				else
				{
					verifyValidateConnection(mkey);
					mkey = acceptNewConnection(appInstance, httpSession);
					verifyAcceptConnection(mkey);
					appInstance.addHTTPStreamerSession((IHTTPStreamerSession)httpSession);
					// The timeout and the validated flag are also changed under the session's own
					// lock, so readers holding that lock see both changes together.
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
					}
					
					boolean hasRepeater = isRepeater(appInstance);
					String streamType = hasRepeater?streamTypeRepeaterStr:streamTypeBaseStr;
					stream = createStream(appInstance, streamType);
					stream.setHTTPStreamerSession((IHTTPStreamerSession)httpSession);
					// Passes isClientLists as the DVR flag and addToTranscoderVODSessionManager as
					// the server-mode flag. For example, addToTranscoderVODSessionManager true
					// gives type 3 whatever isClientLists is.
					int sessionType = determineSessionType(isClientLists, addToTranscoderVODSessionManager);
					httpSession.setSessionType(sessionType);
					
					// addToTranscoderVODSessionManager selects the DVR packetizer and repeater for
					// both the session and the stream; otherwise the live pair is used.
					if (addToTranscoderVODSessionManager)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					int mediaReaderContentType = appInstance.getMediaReaderContentType(rawRepeater);
					// Content type 2, the value doesFileExist sends to the media-list check,
					// switches off media caster play for the stream.
					if (mediaReaderContentType == 2)
						stream.setMediaCasterPlay(false);
					
					// hasRepeater is passed as the repeat flag, so repeater applications get a
					// playback restart after renaming.
					initStream(appInstance, stream, name, resolvedUrl, hasRepeater);
					httpSession.setStream(stream);
					
					// Re-reads both flags after the changes, so the result reports the validated
					// state.
					result.isActive = httpSession.isActive();
					result.isValidated = httpSession.isValidated();
					
					needsLogAccept = true;
					didCreateSession = true;
				}
            }
        }

    	// Only a session created by this call, not for client lists and not of content type 2,
    	// gets a transcoder VOD session. This runs outside httpSessionLock.
    	if (didCreateSession && !isClientLists && appInstance.getMediaReaderContentType(rawRepeater) != 2)
		{
			TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, (IHTTPStreamerSession)httpSession);
			if (transcoderVODSession != null)
				httpSession.setTranscoderVODSession(transcoderVODSession);
		}
        
    	// Logging values are placed on the session before each log call and cleared afterwards. A
    	// denial is logged with code 413 and an acceptance with 200.
    	if (needsDeny)
        {
        	if (httpSession != null)
				httpSession.updateLoggingValues();

        	WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, eventCategory, JSON.copyValueOf("", -2 - -53), new Integer(413), httpSession.getSessionId());

			if (httpSession != null)
				httpSession.clearLoggingValues();
        }
        if (needsLogAccept)
        {
			if (httpSession != null)
				httpSession.updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, eventCategory, Base64.endsWith(410 / 121, ""), new Integer(200), httpSession.getSessionId());

			if (httpSession != null)
				httpSession.clearLoggingValues();
        }
        
    	if (didCreateSession && stream != null)
        {
			if (httpSession != null)
				httpSession.updateLoggingValues();

			// Puts the vhost, application and instance names into the global log values before the
			// stream-creation entry is written.
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 190 / 46), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-26 - 28, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -50 - 28), appInstance.getName());
        	
			WMSLoggerFactory.getLogger(ownClass).info(null, stream, Base64.endsWith(739 / 129, ""), "", new Integer(200), null);

			if (httpSession != null)
				httpSession.clearLoggingValues();
        }
        
        return result;
	}
	
	/**
	 * Rebuilds the expected key by XORing each keyBytes byte with ab2 at i+3, ab at i+8, ab2 at
	 * i+2 and ab at i+1, all modulo the array lengths. bs must be at least keyBytes long. The
	 * first differing byte is logged with both values and System.exit(1) stops the JVM.
	 */
	private static void verifyValidateConnection(byte bs[])
	{
		byte mkey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
	
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 60 - -27));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", -66 - 25)); 
		byte ab[] = bi1.toByteArray();
		byte ab2[] = bi2.toByteArray();
	
		for(int i=0;i<mkey.length;i++)
		{
			mkey[i] = (byte) (mkey[i] ^ ab2[(i + 3) % ab2.length]);
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 8) % ab.length]);
			mkey[i] = (byte) (mkey[i] ^ ab2[(i + 2) % ab2.length]);
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 1) % ab.length]);
			if (mkey[i] != bs[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf("", 11 * 49) + bs[i] + "" + mkey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected key is keyBytes XOR ab at (i + 11) then ab2 at (i + 8). The first mismatch logs the
	 * two bytes and exits the process with status 1.
	 */
	private static void verifyDisconnection(byte bs[])
	{
		byte mkey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
	
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(62 - -22, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 109 + 11)); 
		byte ab[] = bi1.toByteArray();
		byte ab2[] = bi2.toByteArray();
	
		for(int i=0;i<mkey.length;i++)
		{
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 11) % ab.length]);
			mkey[i] = (byte) (mkey[i] ^ ab2[(i + 8) % ab2.length]);
			if (bs[i] != mkey[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(8 - 62, "") + bs[i] + "" + mkey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same two-pass check as verifyDisconnection. It also keeps the original and intermediate
	 * bytes so the failure log shows each step and the array lengths before exiting.
	 */
	private static void verifyAcceptConnection(byte bs[])
	{
		byte mkey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mkey, 0, ModuleConnect.keyBytes.length);
	
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(-35 - 10, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(19 * 47, "")); 
		byte ab[] = bi1.toByteArray();
		byte ab2[] = bi2.toByteArray();
	
		for(int i=0;i<mkey.length;i++)
		{
			byte b = mkey[i];
			mkey[i] = (byte) (mkey[i] ^ ab[(i + 11) % ab.length]);
			byte firstPass = mkey[i];
			mkey[i] = (byte) (mkey[i] ^ ab2[(i + 8) % ab2.length]);
			byte secondPass = mkey[i];
			if (bs[i] != mkey[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.copyValueOf(""
					, 45 + 92) + bs[i] + Base64.endsWith(769 / 143, "") + mkey[i] + Base64.endsWith(-59 - -7, "") + b + "" + firstPass + "" + secondPass + ""
								+ JSON.copyValueOf("", 1177 / 225) + ab.length + "" + ab2.length
								+ JSON.copyValueOf("", 31 * 9) + bs.length + "" + ModuleConnect.keyBytes.length + "" + mkey.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Caches results per session under the name as requested. On a miss it resolves the play
	 * alias, splits off any extension, applies repeater mapping when isRepeat is set, and picks a
	 * default extension when none was given. A null session means nothing is cached and the work
	 * repeats every call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeat, String name)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(name);
		
		boolean addToSession = false;
		if (streamNameParts == null)
		{				
			streamNameParts = new HTTPStreamerStreamNameParts();
			addToSession = true;
			
			streamNameParts.originalName = name;
			streamNameParts.streamExt = null;
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpSession);
			
			String parts[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = parts[0];
			streamNameParts.streamExt = parts[1];
				
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// For repeats, repeaterName keeps the mapped media caster name while resolvedName gets
			// the stream name extracted back from it.
			if (isRepeat && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = this.getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = this.extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
					
			// With no explicit extension, two suffix tests on the lower-cased resolved name choose
			// between the two default extensions.
			if (streamNameParts.streamExt == null)
			{
				String streamNameCheck = streamNameParts.resolvedName.toLowerCase();
				if (streamNameCheck.endsWith(JSON.copyValueOf("", 104 - 42)) || streamNameCheck.endsWith(JSON.copyValueOf("", 29 * 15)))
					streamNameParts.streamExt = Base64.endsWith(-63 - -35, "");
				else
					streamNameParts.streamExt = JSON.copyValueOf("", 27 * 35);
			}				
		}
		if (addToSession && httpSession != null)
		{
			httpSession.putStreamNameParts(name, streamNameParts);
		}
		
		return streamNameParts;
	}
	
	/**
	 * Formats the current time in GMT with the fixed pattern and appends a constant suffix.
	 */
	public String getHTTPDate()
	{
		String date = fastDateFormat.format(new Date());
        date += JSON.copyValueOf("", -25 - 54);
        return date;
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream name, so the same stream
	 * name in two instances gives two different keys.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Only a VHostWorkerThread records the application instance; any other thread is left
	 * unchanged.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
	    if (t instanceof VHostWorkerThread)
	    {
	    	VHostWorkerThread wt = (VHostWorkerThread)t;
	    	wt.setAppInstance(appInstance);
	    }
	}

	/**
	 * A missing parameter gives 0. The value has its first regex match removed and is trimmed,
	 * then Long.decode reads decimal, 0x hex or leading-zero octal, so "010" gives 8 and "0x10"
	 * gives 16. Malformed text is logged and gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String param)
	{
		long val = 0;
		String valstr = queryMap.get(param);
		if (valstr != null)
		{
			try
			{
				valstr = valstr.replaceFirst(JSON.copyValueOf("", 41 * 49), "");
				valstr = valstr.trim();
				val = Long.decode(valstr);
			}
			catch(NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(46 - 30, ""), param, valstr), e);
			}
		}
		return val;
	}
	
	/**
	 * Keeps the input order and size. Each unparsable entry becomes -1, so ["800000", "abc"] gives
	 * [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrList)
	{
		List<Long> bitrates = new ArrayList<Long>();
		Iterator<String> iter = bitrateStrList.iterator();
		while(iter.hasNext())
		{
			String valStr = iter.next();
			
			try
			{
				long val = Long.parseLong(valStr);
				bitrates.add(val);
			}
			catch (Exception ex)
			{
				bitrates.add(-1L);
			}
		}
		return bitrates;
	}

	/**
	 * For each DVR name, missing managers and stores are logged and skipped, so the result can be
	 * shorter than dvrNames while keeping their order. Versions come through the session's cache.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> dvrNames)
	{
		Iterator<String> dvrIter = dvrNames.iterator();
		List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
		while(dvrIter.hasNext())
		{
			String dvrName = dvrIter.next(); 
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, dvrName, false);
			
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(-46 - 56, ""), Base64.endsWith(630 / 93, ""), dvrName));
				continue;
			}
			
			String dvrVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrName);
			
			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersionName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.copyValueOf("", 543 / 135), Base64.endsWith(7 * 3, ""), dvrName, dvrVersionName));
				continue;
			}
			dvrStreamStores.add(dvrStreamStore);
		}
		return dvrStreamStores;
	}
	
	/**
	 * A missing header gives false, and either of two whole-value forms gives true at once.
	 * Otherwise each entry holding both markers has the number after the last separator parsed as
	 * a quality, and any positive quality, such as 0.5, accepts while 0 does not. Any parse error
	 * gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{			
			String value = (String)req.getHeaderMap().get(Base64.endsWith(31 * 3, ""));			
			
			if (value == null) return false;
			
			if (value.equalsIgnoreCase(JSON.copyValueOf("", 40 - -25)) || value.equals("")) 	return true;
			
			String[] ordered = value.split("");

			for(String order : ordered)
			{
				if (order.contains(Base64.endsWith(-60 - -34, "")) && order.contains(""))
				{
					String orderValue = order.substring(order.indexOf("") + 1);
					if (orderValue.contains(""))
					{
						float score = Float.parseFloat(orderValue.substring(orderValue.indexOf("") + 1));
						if (score > 0f)	return true;
					}
				}
			}
			return false;
		}
		catch(Exception e)
		{
			return false;		
		}
	}

	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Fetches the lock from the vhost on every call instead of using the value cached by init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * Copies the HEAD flag to the response, so setResponseBody later writes no bytes but still
	 * sets lengths. Always returns true.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		resp.setHeadResponse(req.isHeadRequest());
		resp.setHeader(JSON.copyValueOf("", 1391 / 205), "");
		return true;
	}

	/**
	 * A null payload writes nothing and returns 0. Otherwise the whole array becomes one fragment.
	 */
	protected int setResponseBody(byte payload[], HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		if (payload == null)
			return 0;
		
		PacketFragment fragment = new PacketFragment(payload, 0, payload.length);			
		List<IPacketFragment> fragments = new LinkedList<IPacketFragment>();
		fragments.add(fragment);
		return setResponseBody(fragments, byteRange, resp);		
	}
	
	/**
	 * Streams the fragments, optionally cut to a byte range, and returns the byte count that was,
	 * or for HEAD would have been, sent. A negative range start means a suffix range: with 1000
	 * bytes in total, a length of 300 starts at 700 and a length of 1500 starts at 0.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> fragments, HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		if (fragments == null)
			return 0;
		
		int fullContentLen = 0;
		int actualContentLen = 0;
		int skip = 0;
		boolean head = resp.isHeadResponse();
		HTTPStreamerByteRange ibr = byteRange;
		
		OutputStream os = resp.getOutputStream();
		
		IFasterByteArrayWriteReference fbwr = null;
		if (os instanceof IFasterByteArrayWriteReference)
			fbwr = (IFasterByteArrayWriteReference)os;
		
		Iterator<? extends IPacketFragment> iter = fragments.iterator();
		
		if (byteRange != null)
		{
			if (byteRange.getRangeStart() < 0)
			{
				int total = 0;
				while(iter.hasNext())
					total += iter.next().getLen();
				iter = fragments.iterator();
				ibr = new HTTPStreamerByteRange();
				ibr.setRangeLen(byteRange.getRangeLen());
				if (total <= byteRange.getRangeLen())
					ibr.setRangeStart(0);
				else
					ibr.setRangeStart(total - byteRange.getRangeLen());
			}
			// Example: with fragments of 400, 400 and 200 bytes and a start of 700, the first is
			// skipped, the second is trimmed to its last 100 bytes and the third is sent whole,
			// for 300 bytes.
			skip = (int)ibr.getRangeStart();
		}
		
		while(iter.hasNext())
		{
			IPacketFragment fragment = iter.next();
			// Counts every fragment, including skipped ones, so fullContentLen is always the
			// complete size used in the Content-Range total.
			fullContentLen += fragment.getLen(); 

			if (ibr != null)
			{
				if (skip > 0)
				{
					if (skip >= fragment.getLen())
					{
						skip -= fragment.getLen();
						continue;
					}
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset()+skip, fragment.getLen()-skip);
					skip = 0;
				}
				// Once the range length is reached, later fragments are still counted in the full
				// size but are not written.
				if (actualContentLen >= ibr.getRangeLen())
					continue;
				
				if (fragment.getLen() > (ibr.getRangeLen() - actualContentLen))
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), (int)(ibr.getRangeLen() - actualContentLen));
	
				actualContentLen += fragment.getLen();
			}
			
			if (!head)
			{
				if (fbwr != null)
				{
					fbwr.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
				}
				else
				{
					os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
		}
		
		if (byteRange != null)
		{
			// Nothing selected with a start at or past the end gives 416. A partial selection
			// gives 206 with start, end and total; the example above gives 700, 999 and 1000.
			if (actualContentLen == 0 && fullContentLen <= byteRange.getRangeStart())
			{
				resp.setResponseCode(416);	
			}
			else if (actualContentLen != fullContentLen)
			{
				resp.setResponseCode(206);
				resp.setHeader(Base64.endsWith(144 / 43, ""), Base64.endsWith(-15 - 13, "") + ibr.getRangeStart() + "" + (ibr.getRangeStart()+actualContentLen-1) + "" + fullContentLen);				
			}
		}
		
		// For HEAD, the length the body would have had is forced onto the response, since no bytes
		// were written.
		if (head)
		{
			if (byteRange == null)
				resp.setForcedContentLength(fullContentLen);
			else
				resp.setForcedContentLength(actualContentLen);
		}
		
		return byteRange == null ? fullContentLen:actualContentLen;
	}

	/**
	 * Content type 2 checks the media list. Other types open the file through a media reader bound
	 * to a temporary disconnected stream, and exists is whether the reader ended up open. The
	 * reader is always closed, and any exception leaves false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpAppContext, String name, String rawRepeater, String resolvedName, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		IMediaReader mediaReader = null;
		MediaStreamDisconnected stream = null;
		try
		{
			IApplicationInstance appInstance = httpAppContext.getAppInstance();
			
			if (appInstance.getMediaReaderContentType(rawRepeater) == 2)
			{
				exists = MediaListUtils.doesMediaListExist(appInstance, resolvedName, rawRepeater, httpSession);
			}
			else
			{
				mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), rawRepeater);
				if (mediaReader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					MediaStreamMap streams = appInstance.getStreams();

					stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(resolvedName, null, rawRepeater, null, 0.0, -1.0, 1);
					stream.setHTTPStreamerSession(httpSession);
					
					try
					{
						mediaReader.init(appInstance, stream, rawRepeater, streamStoragePath, resolvedName);
						mediaReader.open(streamStoragePath, resolvedName);
						exists = mediaReader.isOpen();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (mediaReader != null)
							mediaReader.close();
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return exists;
	}
	
	/**
	 * Never returns null: a missing context, instance or DVR property set each gives a fresh empty
	 * WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpAppContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		
		if (httpAppContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return new WMSProperties();
		
		return dvrProperties;
	}
	
	/**
	 * Tries the three-letter ISO 639 code first, then the two-letter code. An unknown code, or a
	 * mapping with an empty name, returns the input unchanged.
	 */
	protected String determineCaptionLanguageName(String captionLang)
	{
		String captionLangName = captionLang;
		
		ISO639LanguageMapping langMap = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(captionLang);
		if (langMap == null)
			langMap = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(captionLang);
		
		if (langMap != null)
			captionLangName = langMap.name;
		
		if (StringUtils.isEmpty(captionLangName))
			captionLangName = captionLang;
	
		return captionLangName;
	}
	
	/**
	 * Sets the cache header for 4xx responses only when the context exists and has a value
	 * configured.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResp, IHTTPStreamerApplicationContext httpAppContext)
	{
		if (httpAppContext != null)
		{
			String val = httpAppContext.getCacheControlStatus4xx();
			if (val != null)
				httpResp.setHeader(Base64.endsWith(55 - 57, ""), val);
		}
	}

}
