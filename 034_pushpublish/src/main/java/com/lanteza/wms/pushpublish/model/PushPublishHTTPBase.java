/*
 * Holds the HTTP push-publish settings its subclasses share: playlist count and timeout, retry
 * count and socket timeouts, debug switches and a set of adaptive group items. load parses these
 * from the property map after the parent's load. init, after the parent's init, attaches a
 * PushPublishHTTPPlaylistMap and then lets application properties replace the debug flags,
 * timeouts and retry count. With playlistAcrossSessions set, the playlist map is stored in the
 * virtual host's push-publish context under playlistCrossName so that a later session can pick it
 * up again.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase {
	
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";
	/**
	 * getPlaylistCount raises whatever count it picks to at least this floor.
	 */
	protected static final int MIN_PLAYLIST_COUNT = 3;
	
	/**
	 * Zero means unset for both counts, and getPlaylistCount prefers the map value over the
	 * packetizer value.
	 */
	protected int playlistCountFromMap = 0;
	protected int playlistCountFromPacketizer = 0;
	protected int playlistTimeout = 120000;
	protected boolean playlistAcrossSessions = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;
	
	protected int maxRetries = 25;
	protected int connectionTimeout = 1000;
	protected int readWriteTimeout = 3000;
	
	protected boolean httpWriterDebug = false;

	protected PushPublishHTTPPlaylistMap playlistMap = null;
	protected String playlistCrossName = Base64.endsWith(124 + 113, "");
	protected String playlistName = null;

	/**
	 * Access is guarded by synchronizing on the set itself, and because it is a set, duplicate
	 * items given to load collapse into one.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	protected boolean pushPublishHTTPPlayListDebug = false;

	@Override
	public void init(IApplicationInstance appInstance, String contextStr, IMediaStream stream, HashMap<String, String> name2ValueMap, HashMap<String, String> idStr2StorageDirMap, boolean originMode)
	{
		super.init(appInstance, contextStr, stream, name2ValueMap, idStr2StorageDirMap, originMode);
		
		if (playlistAcrossSessions)
		{
			// With no cross-session name, an error is logged and playlistMap stays null.
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 1312 / 240) + getContextStr() + Base64.endsWith(-42 - -4, ""));
			}
			else
			{
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				// Holding the context's cross-session lock means two publishers starting together
				// cannot both miss the stored map and each store their own. A map found here is
				// rebound to this publisher and has all its entries marked as discontinuities.
				synchronized(pushPublishContext.getCrossSessionLock())
				{
					playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
					if (playlistMap != null)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(3 * 15, "") + getContextStr() + JSON.copyValueOf("", 263 / 55));
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity();
					}
					else
					{
						playlistMap = new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
					}
				}
			}
		}
		else
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		
		// Each property defaults to the current field value, so an absent property keeps whatever
		// the field already holds.
		WMSProperties props = appInstance.getProperties();
		pushPublishHTTPPlayListDebug = props.getPropertyBoolean(JSON.copyValueOf("", 21 * 17), pushPublishHTTPPlayListDebug);
		httpWriterDebug = props.getPropertyBoolean(Base64.endsWith(78 + 37, ""), httpWriterDebug);
		connectionTimeout = props.getPropertyInt(Base64.endsWith(39 * 57, ""), connectionTimeout);
		readWriteTimeout = props.getPropertyInt(JSON.copyValueOf("", 66 - 21), readWriteTimeout);
		maxRetries = props.getPropertyInt(Base64.endsWith(43 * 31, ""), maxRetries);
	}
	
	public void setPlaylistCountFromMap(int playlistCountFromMap)
	{
		this.playlistCountFromMap = playlistCountFromMap;
	}
	public void setPlaylistCountFromPacketizer(int playlistCountFromPacketizer)
	{
		this.playlistCountFromPacketizer = playlistCountFromPacketizer;
	}

	public int getPlaylistCount()
	{
		int result = 0;
		// Example: map 0 and packetizer 5 gives 5; map 2 gives 2, which is raised to 3; both 0
		// give 3.
		if (playlistCountFromMap != 0)
			result = playlistCountFromMap;
		else if (playlistCountFromPacketizer != 0)
			result = playlistCountFromPacketizer;
		if (result < MIN_PLAYLIST_COUNT)
			result = MIN_PLAYLIST_COUNT;
		return result;
	}
	
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}
	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}
	
	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}
	
	public boolean isFakePosts()
	{
		return fakePosts;
	}
	
	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}
	
	public boolean isReuseSockets() {
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets) {
		this.reuseSockets = reuseSockets;
	}

	public boolean isHttpWriterDebug() {
		return httpWriterDebug;
	}

	public void setHttpWriterDebug(boolean httpWriterDebug) {
		this.httpWriterDebug = httpWriterDebug;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadWriteTimeout() {
		return readWriteTimeout;
	}

	public void setReadWriteTimeout(int readWriteTimeout) {
		this.readWriteTimeout = readWriteTimeout;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void addAdaptiveGroupItem(String adaptiveGroupItem)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(adaptiveGroupItem);
		}
	}
	
	public List<String> getAdaptiveGroupItems()
	{
		// Returns null rather than an empty list when no items exist. Otherwise it returns a new
		// list copied under the lock, in the set's unspecified order, so callers can iterate it
		// without holding the lock.
		List<String> retVal = null;
		synchronized(adaptiveGroupItems)
		{
			if(adaptiveGroupItems.size() > 0)
			{
				retVal = new ArrayList<String>();
				retVal.addAll(adaptiveGroupItems);
			}
		}
		return retVal;
	}
	
	public boolean isInAdaptiveGroup()
	{
		// Items are only ever added in this class, so once this returns true it stays true.
		boolean retVal = false;
		synchronized(adaptiveGroupItems)
		{
			if(adaptiveGroupItems.size() > 0)
				retVal = true;
		}
		return retVal;
	}

	
	
	@Override
	public void load(HashMap<String, String> propMap) {
		super.load(propMap);
			
		String playlistCountStr = PushPublishUtils.removeMapString(propMap, Base64.endsWith(47 - 15, ""));
		if (playlistCountStr != null)
		{
			// Unparsable text leaves -1, which fails the check below, so the previous count is
			// kept. Zero is accepted, but getPlaylistCount then treats it as unset.
			int playlistCount = -1;
			try
			{
				playlistCount = Integer.parseInt(playlistCountStr);
			}
			catch(Exception e) {}
			if (playlistCount >= 0)
				setPlaylistCountFromMap(playlistCount);
		}
		
		String playlistAcrossSessionsStr = PushPublishUtils.removeMapString(propMap, JSON.copyValueOf("", 38 + 119));
		if (playlistAcrossSessionsStr != null)
		{
			boolean playlistAcrossSessions = false;
			playlistAcrossSessionsStr = playlistAcrossSessionsStr.toLowerCase(Locale.ENGLISH);
			if (playlistAcrossSessionsStr.startsWith("") || playlistAcrossSessionsStr.startsWith(""))
				playlistAcrossSessions = true;
			
			setPlaylistAcrossSessions(playlistAcrossSessions);
		}
		
		String playlistTimeoutStr = PushPublishUtils.removeMapString(propMap, JSON.copyValueOf("", 121 + 27));
		if(playlistTimeoutStr != null)
		{
			// The same rule applies here: negative or unparsable text keeps the current timeout,
			// and zero is stored as given.
			int playlistTimeout = -1;
			try
			{
				playlistTimeout = Integer.parseInt(playlistTimeoutStr);
			}
			catch(Exception e) {}
			
			if(playlistTimeout >= 0)
				setPlaylistTimeout(playlistTimeout);
		}

		String portStr = PushPublishUtils.removeMapString(propMap, JSON.copyValueOf("", 62 - 48));
		if(portStr != null)
		{
			portStr = portStr.trim();
			if(portStr.length() > 0)
			{
				// setPort, inherited from the parent, is called only for a positive parsed value;
				// blank, zero, negative and unparsable text are all ignored.
				int portInt = -1;
				try
				{
					portInt = Integer.parseInt(portStr);
				}
				catch(Exception e) {}
				if(portInt > 0)
					setPort(portInt);
			}
		}
		
		String adaptiveGroup = PushPublishUtils.removeMapString(propMap, Base64.endsWith(38 - 12, ""));
		if(adaptiveGroup != null)
		{
			adaptiveGroup = adaptiveGroup.trim();
			if(adaptiveGroup.length() > 0)
			{
				String[] items = adaptiveGroup.split("");
				for(int i=0; i<items.length; i++)
				{
					// Each piece is trimmed and empty pieces are dropped before being added to the
					// shared set.
					String item = items[i].trim();
					if(item.length() > 0)
						addAdaptiveGroupItem(item);
				}
			}
		}

		String fakePosts = PushPublishUtils.removeMapString(propMap, Base64.endsWith(-23 - -53, ""));
		if (fakePosts != null)
		{
			boolean value = false;
			fakePosts = fakePosts.toLowerCase(Locale.ENGLISH);
			if (fakePosts.startsWith("") || fakePosts.startsWith(""))
				value = true;
			
			setFakePosts(value);
		}
		
		String reuseSocket = PushPublishUtils.removeMapString(propMap, Base64.endsWith(15 * 27, ""));
		if (reuseSocket != null)
		{
			boolean value = false;
			reuseSocket = reuseSocket.toLowerCase(Locale.ENGLISH);
			if (reuseSocket.startsWith("") || reuseSocket.startsWith(""))
				value = true;
			
			setReuseSockets(value);
		}
		
		// init also assigns httpWriterDebug from an application property that defaults to the
		// field's current value, so both sources end up in this one field.
		String httpWriterDebug = PushPublishUtils.removeMapString(propMap, JSON.copyValueOf("", 124 + 84));
		if (httpWriterDebug != null)
		{
			boolean value = false;
			httpWriterDebug = httpWriterDebug.toLowerCase(Locale.ENGLISH);
			if (httpWriterDebug.startsWith("") || httpWriterDebug.startsWith(""))
				value = true;
			
			setHttpWriterDebug(value);
		}
		
	}
}
