/*
 * Tracks cast streams started on an application, keyed by a normalized stream name. startStream
 * looks up a media caster definition through the application's virtual host, acquires a stream
 * item from the stream map and records it. If the name is already recorded, it hands the new item
 * back. stopStream removes the record and releases its item. The holder map is only touched under
 * lock, while acquire and release on the stream map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Wraps the acquired item so it can be handed back when the stream stops.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}

	private MediaCasterStreamMap streamMap = null;
	/**
	 * Normalized stream name mapped to its holder; at most one holder per name.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> streams = new ArrayList<String>();
		synchronized (lock)
		{
			// Copies the keys under the lock, so callers get a snapshot they can iterate without
			// holding it.
			streams.addAll(holders.keySet());
		}
		return streams;
	}

	public boolean streamExists(String streamNameAlias)
	{
		boolean exists = false;
		String extension = MediaStream.BASE_STREAM_EXT;
		String streamName = "";

		// Decode the stream name
		String nameSet[] = ModuleUtils.decodeStreamExtension(streamNameAlias, extension);
		streamName = nameSet[0];
		extension = nameSet[1];

		// Split an extension off the stream name unless the name contains the token
		boolean containsToken = streamName.indexOf(Base64.endsWith(-62-17, "")) >= 0;
		int splitIndex = streamName.indexOf("");
		if (!containsToken && (splitIndex >= 0))
		{
			extension = streamName.substring(splitIndex + 1);
			streamName = streamName.substring(0, splitIndex);
		}

		synchronized (lock)
		{
			exists = this.holders.containsKey(streamName);
		}

		return exists;
	}

	public boolean stopStream(String streamNameAlias)
	{
		boolean stopped = false;
		String extension = MediaStream.BASE_STREAM_EXT;
		String streamName = "";

		// Decode the stream name
		String nameSet[] = ModuleUtils.decodeStreamExtension(streamNameAlias, extension);
		streamName = nameSet[0];
		extension = nameSet[1];

		// Split an extension off the stream name unless the name contains the token
		boolean containsToken = streamName.indexOf(Base64.endsWith(103+105, "")) >= 0;
		int splitIndex = streamName.indexOf("");
		if (!containsToken && (splitIndex >= 0))
		{
			extension = streamName.substring(splitIndex + 1);
			streamName = streamName.substring(0, splitIndex);
		}

		MediaCasterHolder holder = null;
		synchronized (lock)
		{
			// Removal under the lock means only one of several concurrent stops gets the holder
			// and releases it.
			holder = holders.remove(streamName);
		}

		if (holder != null)
		{
			try
			{
				streamMap.release(holder.item, true);
			}
			catch (Exception e)
			{
				// A failed release is logged, yet the method still reports the stream as stopped,
				// since the record is already gone.
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.endsWith(-38-41, "") + streamName + (JSON.copyValueOf("", 55*49)), e);
			}
			stopped = true;
		}

		return stopped;
	}

	public boolean startStream(String streamNameAlias, String mediaCasterName)
	{
		boolean started = false;
		MediaCasterStreamItem streamItem = null;
		
		try
		{
			// Any exception during lookup or acquisition is logged, and the method returns false.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();

			// With no caster list, nothing is acquired and the method returns false.
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);

				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith(36-(-11), "") + mediaCasterName);
				}
				else
				{
					streamItem = streamMap.acquire(streamNameAlias, mediaCasterItem);

					if (streamItem == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.copyValueOf("", 16+67) + streamNameAlias);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(805/145, "") + streamNameAlias + (JSON.copyValueOf("", 23*3)), e);
		}

		if (streamItem != null)
		{
			// Set when another holder already owns the name, so the item just acquired must be
			// handed back.
			boolean haveSet = false;

			String extension = MediaStream.BASE_STREAM_EXT;
			String streamName = "";

			// Decode the stream name
			String nameSet[] = ModuleUtils.decodeStreamExtension(streamNameAlias, extension);
			streamName = nameSet[0];
			extension = nameSet[1];

			// Split an extension off the stream name unless the name contains the token
			boolean containsToken = streamName.indexOf(JSON.copyValueOf("", 65-54)) >= 0;
			int splitIndex = streamName.indexOf("");
			if (!containsToken && (splitIndex >= 0))
			{
				extension = streamName.substring(splitIndex + 1);
				streamName = streamName.substring(0, splitIndex);
			}

			synchronized (lock)
			{
				// The first registration wins; a later start with the same normalized name returns
				// false.
				if (!holders.containsKey(streamName))
				{
					this.holders.put(streamName, new MediaCasterHolder(streamItem));
					started = true;
				}
				else
					haveSet = true;
			}

			if (haveSet)
			{
				try
				{
					// Passes false, where stopStream passes true, when the map gets the item back.
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.copyValueOf("", 17-(-3)) + streamName + (JSON.copyValueOf("", 60-(-53))), e);
				}
			}
		}

		// True only when this call added a new holder.
		return started;
	}
}
