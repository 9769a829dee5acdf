/*
 * Keeps one stream's entry for a media caster and creates its IMediaCaster only on first demand,
 * through the factory, inside the shared lock. Players, a lock count and a last-used time decide
 * when the caster has gone idle. doWatchdog uses these to shut an idle caster down; otherwise it
 * passes the check on to the caster itself. The application instance is told when a caster is
 * created, when players register or unregister, and when a caster is destroyed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{	
	private String mediaCasterId = "";
	private String streamExt = Base64.endsWith(-19 - -41, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private long lastUsedTime = 0;
	/**
	 * Guards valid, players, lockCount, lastUsedTime and the lazily set mediaCaster; the
	 * descriptive strings set by init and the setters are not guarded by it.
	 */
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean validState)
	{
		synchronized(lock)
		{
			this.valid = validState;
		}
	}
	
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater; 
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster res = null;
		synchronized(lock)
		{
			res = mediaCaster;
		}
		
		return res;
	}

	
	/**
	 * Creation and the create notice both run inside the lock, so concurrent callers get one
	 * shared caster per item. With create false it only returns the current caster, which may be
	 * null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster res = null;
		synchronized(lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			res = mediaCaster;
		}
		
		return res;
	}
	

	
	/**
	 * If no caster can be made, the player is not tracked. A player already in the list is not
	 * added twice, but it is still passed to the caster's registerPlayer each time.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{	
		IMediaCaster mc = getOrCreateMediaCaster(true);
		
		if (mc == null)
			return;

		synchronized(lock)
		{
			if (!players.contains(player))
				players.add(player);
		}

		mc.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mc, player);
	}
	

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Passes false, so unregistering never creates a caster. The last-used time is stamped
		// even when the player was not in the list, which restarts the idle timer.
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
		    lastUsedTime = System.currentTimeMillis();
		}

		mc.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mc, player);
	}
	
	public boolean doWatchdog()
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		
		if (mc == null)
			return false;
		
		boolean res = false;
		
	    long now = System.currentTimeMillis();
		int keepAliveTime = this.mediaCasterItem.getKeepAliveTime();

		boolean shutdown = false;
		synchronized(lock)
		{
			// An item whose lastUsedTime is still 0 is never shut down here, and neither is one
			// whose keepAliveTime is 0 or negative. Example: keepAliveTime 5000, last used at
			// 10000 and now 16000 gives 6000 > 5000, so it shuts down.
			if (    lockCount == 0 					// don't remove if the lock is being held 
				 && players.size() == 0 
				 && keepAliveTime > 0 
				 && (lastUsedTime > 0 && ((now - lastUsedTime) > keepAliveTime))
			   )
			{
				shutdown = true;
				valid = false;
			}
		}
		
		if (shutdown)
			shutdown(false);
		else
			res = mc.doWatchdog();
		
		// True when this call shut the caster down or when the caster's own watchdog returned
		// true.
		return shutdown || res;
	}

	public void reset()
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;
		
		mc.forceReset();
	}
	

	public void shutdown(boolean forceShutdown)
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		// Exceptions are discarded so that the destroy notice below still runs when the caster's
		// shutdown throws.
		try
		{
			mc.shutdown(forceShutdown);
		}
		catch (Exception e)
		{
		}
	
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mc);
		}
		catch (Exception e)
		{
		}
	}
	
	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public int getLockCount()
	{
		int res = 0;
		synchronized(lock)
		{
			res = lockCount;
		}
		return res;
	}
	
	/**
	 * Stamps the last-used time without changing lockCount, so the idle timer starts with no lock
	 * left held.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastUsedTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	/**
	 * Must pair with acquire; the watchdog treats a nonzero count as in use and will not shut the
	 * item down.
	 */
	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastUsedTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}
	
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
}
