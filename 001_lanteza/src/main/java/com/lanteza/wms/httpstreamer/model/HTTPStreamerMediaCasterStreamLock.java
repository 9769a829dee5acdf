/*
 * Keeps the media caster stream items acquired for one or more repeater stream names so that they
 * can be released together later. lockRepeaterStreams works out a media caster name through three
 * levels of properties, looks up that caster's definition on the virtual host, and acquires one
 * stream item per name while holding the media caster map's write lock. unlockRepeaterStreams
 * releases each stored item under the same lock. Both methods synchronize on the same list, and a
 * flag lets the acquire step run only on the first call for each object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Serves as the monitor that both lockRepeaterStreams and unlockRepeaterStreams synchronize
	 * on.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Filled by lockRepeaterStreams with the non-null results of acquire; unlockRepeaterStreams
	 * releases each one and reads its media caster id for logging.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call and never cleared by the shown code; unlockRepeaterStreams does
	 * nothing while it is false.
	 */
	protected boolean repeaterStreamsLocked = false;

	/**
	 * Wraps the single name in a one-element list and delegates, so both overloads share the
	 * once-only guard.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String originalStreamName, String sessionId, String streamTypeName)
	{
		List<String> repeaterStreamNames = new ArrayList<String>();
		repeaterStreamNames.add(streamName);
		this.lockRepeaterStreams(repeaterStreamNames, appInstance, originalStreamName, sessionId, streamTypeName);
	}
	
	public void lockRepeaterStreams(List<String> repeaterStreamNames, IApplicationInstance appInstance, String originalStreamName, String sessionId, String streamTypeName)
	{
		synchronized(repeaterStreams)
		{
			// A second call returns here even when it passes different names, so only the first
			// call's names are ever acquired.
			if (repeaterStreamsLocked) 
				return;
	
			// Set before any lookup, so a call that finds no media caster definition still counts
			// as locked.
			repeaterStreamsLocked = true;

			IVHost vhost = appInstance.getVHost();

			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeName);
			// The media caster name falls through three levels: this fixed default, then the
			// stream type's property, then the application's stream property. Each level supplies
			// the fallback for the next one.
			String defaultMediaCasterName = Base64.endsWith(318 / 56, "");

			String mediaCasterStreamKey = streamItem.getProperties().getPropertyStr(Base64.endsWith(-6 - 48, ""), defaultMediaCasterName);

			String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(61 - -45, ""), mediaCasterStreamKey);

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mcItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
			// With no definition, only a warning is logged and nothing is acquired, yet the flag
			// stays set.
			if(mcItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.endsWith(1053 / 213, "") + appInstance.getContextStr() + Base64.endsWith(763 / 194, "") + mediaCasterName);
			}
			else
			{

				// The write lock is held across the whole batch, so no other holder of this map
				// lock runs between the acquires.
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					for(String repeaterStreamName : repeaterStreamNames)
					{
						// Each name is mapped through mapMediaCasterName before acquire; null
						// results are skipped, so the item list can be shorter than the name list.
						MediaCasterStreamItem sourceStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStreamName), originalStreamName, sessionId, mcItem);
						if (sourceStreamItem != null)
							repeaterStreamItems.add(sourceStreamItem);
					}	
				}
				catch(Exception e)
				{
					// An exception ends the loop early; items acquired before it stay in the list
					// and are released by unlockRepeaterStreams.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 40 + 81) + appInstance.getContextStr() + Base64.endsWith(518 / 100, ""), e);
				}
				finally
				{
					// Unlocking in finally frees the map lock even when acquire throws.
					lock.writeLock().unlock();
				}
				
				// Logs once per requested name after the map lock is released, including names
				// whose acquire returned null.
				for(String repeaterStreamName : repeaterStreamNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith(29 * 27, "") + appInstance.getContextStr() + "" + repeaterStreamName + Base64.endsWith(57 * 7, "") + originalStreamName + "" + sessionId + "" + mediaCasterName);
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// The appInstance null check comes before the lock lookup below, which needs it.
			if (!repeaterStreamsLocked || repeaterStreamItems.size() <= 0 || appInstance == null)
				return;
			
			List<String> mediaCasterStreamNames = new ArrayList<String>(); 

			// This is the same map lock that the acquire path holds, so release and acquire never
			// overlap on it.
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem repeaterStreamItem : repeaterStreamItems)
				{
					if (repeaterStreamItem == null)
						continue;
					
					repeaterStreamItem.release();
					// Ids are gathered here so that the logging below runs after the write lock
					// has been released.
					mediaCasterStreamNames.add(repeaterStreamItem.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(267 / 67, "") + appInstance.getContextStr() + JSON.copyValueOf("", 3 - 36), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}	
			
			for(String mediaCasterStreamName : mediaCasterStreamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith(319 / 81, "") + appInstance.getContextStr() + "" + mediaCasterStreamName + "");
			}
		}
	}
}
