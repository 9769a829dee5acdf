package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains the MediaCasterStreamItem instances associated with the application instance.
 */
public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	private Map<String, MediaCasterStreamItem> mediaCasterStreams = new HashMap<String, MediaCasterStreamItem>();
	private Map<Long, String> streamSrcMap = new HashMap<Long, String>();
	private WMSReadWriteLock lock = null;

	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Creates an instance
	 * 
	 * @param appInstance The application instance associated with this instance
	 */
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}

	/**
	 * Returns the synchronization object used to provide thread safety.
	 * 
	 * @return The synchronization object
	 */
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}
	
	/**
	 * Private property used to keep track of unique IDs for items in this instance's list.
	 */
	private long nextUniqueId = 0;
	
	/**
	 * Returns the stream manager created for this map.
	 * 
	 * @return The stream manager
	 */
	public MediaCasterStreamManager getStreamManager()
	{
		return this.streamManager;
	}
	/**
	 * Returns the application instance associated with this map.
	 * 
	 * @return The application instance
	 */
	public IApplicationInstance getApplicationInstance()
	{
		return this.applicationInstance;
	}
	
	/**
	 * Returns the current number of MediaCaster stream items.
	 * 
	 * @return The current number of MediaCaster stream items 
	 */
	public int getMediaCasterCount()
	{
		int mediaCasterCount = 0;
		
		this.lock.readLock().lock();
		try
		{
			mediaCasterCount = this.mediaCasterStreams.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 25 * 5), ex);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return mediaCasterCount;
	}
	
	/**
	 * Returns a copy of the current MediaCaster stream items.
	 * 
	 * @return The items; <code>null</code> if there are none
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> pusherList = null;
		
		this.lock.readLock().lock();
		
		try
		{
			if (this.mediaCasterStreams.size() > 0)
			{
				pusherList = new ArrayList<MediaCasterStreamItem>();
				pusherList.addAll(this.mediaCasterStreams.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", -64 - -6), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return pusherList;
	}

	/**
	 * Runs the watchdog of each MediaCaster stream item and removes the items whose watchdog
	 * reports them as dead.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> itemList = null;
		
		this.lock.readLock().lock();
		
		try
		{
			itemList = new ArrayList<MediaCasterStreamItem>(this.mediaCasterStreams.values());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 21 * 33), ex);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
	
		List<MediaCasterStreamItem> deadItems = new ArrayList<MediaCasterStreamItem>();
		if (itemList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = this.applicationInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);
			for(MediaCasterStreamItem pcsi : itemList)
				if (pcsi.doWatchdog())
					deadItems.add(pcsi);
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}
		
		if (deadItems.size() > 0)
		{
			this.lock.writeLock().lock();
			
			try
			{
				for(MediaCasterStreamItem pcsi : deadItems)
				{
					String id = pcsi.getMediaCasterId();
					MediaCasterStreamItem pcsiCurrent = this.mediaCasterStreams.get(id);
					
					if (pcsiCurrent != null && pcsiCurrent.getUniqueId() == pcsi.getUniqueId())
						this.mediaCasterStreams.remove(id);		// remove only if the entry has not been replaced by a newer item
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 85 + 112), ex);
			}
			finally
			{
				this.lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Removes all items from the map and shuts each one down.
	 * 
	 * @param stop Passed on to {@link MediaCasterStreamItem#shutdown(boolean)}
	 */
	public void shutdown(boolean stop)
	{
		List<MediaCasterStreamItem> itemList = null;
		
		this.lock.writeLock().lock();
		
		try
		{
			itemList = new ArrayList<MediaCasterStreamItem>();
			itemList.addAll(this.mediaCasterStreams.values());
			this.mediaCasterStreams.clear();
			this.streamSrcMap.clear();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(57 * 43, ""), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (itemList != null)
			for(MediaCasterStreamItem pcsi : itemList)
			{
				try
				{
					pcsi.shutdown(stop);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-2 - 54, ""), e);
				}
			}
	}
	
	/**
	 * Returns the player ID string for the specified stream player and MediaCaster item
	 * 
	 * @param streamPlay The stream player
	 * @param def The MediaCaster item
	 * 
	 * @return The player ID string
	 */
	private final String getPlayerIdString(IMediaStreamPlay streamPlay, MediaCasterItem def)
	{
		IMediaStream stream = streamPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	/**
	 * Returns the ID string for the specified stream and MediaCaster item.
	 * 
	 * @param streamName The stream name
	 * @param def The MediaCaster item
	 * 
	 * @return The ID string
	 */
	private final String buildIdString(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName, MediaCasterItem def)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizerName, liveStreamRepeaterName);
	}
	/**
	 * Returns a list containing the IDs of all MediaCaster stream items.
	 * 
	 * @return A list containing the IDs of all MediaCaster stream items
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();
		
		this.lock.readLock().lock();
		
		try
		{
			names.addAll(this.mediaCasterStreams.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 70 - 7), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return names;
	}
	/**
	 * Returns the MediaCasterStreamItem with the specified ID or creates a new one
	 * if it does not yet exist or is no longer valid.
	 * 
	 * @param mediaCasterId The ID of the MediaCasterStreamItem instance
	 * @param streamExt The extension of the associated stream
	 * @param mediaCasterDef The MediaCasterItem instance describing the configuration
	 * @param liveStreamPacketizerName The name of the associated live packetizer
	 * @param liveStreamRepeaterName The name of the associated live repeater
	 * 
	 * @return The MediaCasterStreamItem with the specified ID
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		MediaCasterStreamItem mediaCasterItem = null;

		this.lock.writeLock().lock();
		
		try
		{
			mediaCasterItem = this.mediaCasterStreams.get(mediaCasterId);
			if (mediaCasterItem != null && !mediaCasterItem.isValid())
				mediaCasterItem = null;
			if (mediaCasterItem == null)
			{
				this.nextUniqueId++;
				mediaCasterItem = new MediaCasterStreamItem(this.nextUniqueId);
				mediaCasterItem.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketizerName, liveStreamRepeaterName);
				this.mediaCasterStreams.put(mediaCasterId, mediaCasterItem);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 43 * 5), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		return mediaCasterItem;
	}
	/**
	 * Returns the existing MediaCasterStreamItem for the specified stream name; no new instance is created.
	 * 
	 * @param streamName The stream name
	 * 
	 * @return The MediaCasterStreamItem; <code>null</code> if none exists
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * Returns the existing MediaCasterStreamItem for the specified stream name, live packetizer and live repeater;
	 * no new instance is created.
	 * 
	 * @param streamName The stream name
	 * @param liveStreamPacketizerName The live packetizer name (optional)
	 * @param liveStreamRepeaterName The live repeater name (optional)
	 * 
	 * @return The MediaCasterStreamItem; <code>null</code> if none exists
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		String mediaCasterStreamId = MediaCasterItem.getIdString(streamName, liveStreamPacketizerName, liveStreamRepeaterName);

		MediaCasterStreamItem mediaCasterItem = null;
		
		this.lock.readLock().lock();
		
		try
		{
			mediaCasterItem = this.mediaCasterStreams.get(mediaCasterStreamId);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(919 / 150, "") + mediaCasterStreamId + JSON.copyValueOf("", 75 + 33), ex);
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return mediaCasterItem;
	}
	
	/**
	 * Increments the reference count for the MediaCasterStreamItem of the specified stream (or creates a new one if it does not yet exist).
	 * The MediaCaster definition is looked up through the application instance's stream type.
	 * 
	 * @param streamName The name of the associated stream
	 * @param liveStreamPacketizerName The name of the associated live packetizer (optional)
	 * @param liveStreamRepeaterName The name of the associated live repeater (optional)
	 * 
	 * @return The MediaCasterStreamItem; <code>null</code> if it could not be resolved
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName)
	{
		return acquire(streamName, liveStreamPacketizerName, liveStreamRepeaterName, (String)null);
	}

	/**
	 * Increments the reference count for the MediaCasterStreamItem of the specified stream (or creates a new one if it does not yet exist).
	 * The MediaCaster definition is looked up through the application instance's stream type.
	 * 
	 * @param streamName The name of the associated stream
	 * 
	 * @return The MediaCasterStreamItem; <code>null</code> if it could not be resolved
	 */
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	/**
	 * Increments the reference count for the MediaCasterStreamItem of the specified stream (or creates a new one if it does not yet exist).
	 * 
	 * @param streamName The name of the associated stream
	 * @param mediaCasterItem The MediaCasterItem instance describing the configuration
	 * 
	 * @return The MediaCasterStreamItem
	 */
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
	{
		return acquire(streamName, null, null, mediaCasterItem);
	}
	/**
	 * Increments the reference count for the MediaCasterStreamItem of the specified stream (or creates a new one if it does not yet exist).
	 * 
	 * @param streamName The name of the associated stream
	 * @param liveStreamPacketizerName The name of the associated live packetizer
	 * @param liveStreamRepeaterName The name of the associated live repeater
	 * @param mediaCasterItem The MediaCasterItem instance describing the configuration
	 * 
	 * @return The MediaCasterStreamItem
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName, MediaCasterItem mediaCasterItem)
	{
		// decode the stream name and extension
		String decodeNameStreamTypeMediaCasterStr[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);

		String decodedStreamName = decodeNameStreamTypeMediaCasterStr[0];
		String decodedStreamType = decodeNameStreamTypeMediaCasterStr[1];
		
		// cut the decoded name at the separator unless the marker is present
		boolean hasMarker = decodedStreamName.indexOf(JSON.copyValueOf("", 36 - -57)) >= 0;
		int splitIndex = decodedStreamName.indexOf("");
		if (!hasMarker && splitIndex >= 0)
		{
			decodedStreamName.substring(splitIndex + 1);
			decodedStreamName = decodedStreamName.substring(0, splitIndex);
		}
		
		// build the unique id 
		String mediaCasterStreamId = buildIdString(decodedStreamName, liveStreamPacketizerName, liveStreamRepeaterName, mediaCasterItem);

		MediaCasterStreamItem mediaCasterItem2 = getOrCreateMediaCaster(mediaCasterStreamId, decodedStreamType, mediaCasterItem, liveStreamPacketizerName, liveStreamRepeaterName);
		if (mediaCasterItem2 != null)
			mediaCasterItem2.acquire();
		
		return mediaCasterItem2;
	}

	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName, MediaCasterItem mediaCasterItem)
	{
		// decode the stream name and extension
		String decodeNameStreamTypeMediaCasterStr[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);

		String decodedStreamName = decodeNameStreamTypeMediaCasterStr[0];
		String decodedStreamType = decodeNameStreamTypeMediaCasterStr[1];
		
		// cut the decoded name at the separator unless the marker is present
		boolean hasMarker = decodedStreamName.indexOf(JSON.copyValueOf("", 47 * 47)) >= 0;
		int splitIndex = decodedStreamName.indexOf("");
		if (!hasMarker && splitIndex >= 0)
		{
			decodedStreamName.substring(splitIndex + 1);
			decodedStreamName = decodedStreamName.substring(0, splitIndex);
		}
		
		// build the unique id 
		String mediaCasterStreamId = buildIdString(decodedStreamName, liveStreamPacketizerName, liveStreamRepeaterName, mediaCasterItem);

		MediaCasterStreamItem mediaCasterItem2 = getOrCreateMediaCaster(mediaCasterStreamId, decodedStreamType, mediaCasterItem, liveStreamPacketizerName, liveStreamRepeaterName);
		if (mediaCasterItem2 != null)
			mediaCasterItem2.acquireAndRelease();
		
		return mediaCasterItem2;
	}

	/**
	 * Increments the reference count for the MediaCasterStreamItem of the specified stream (or creates a new one if it does not yet exist).
	 * 
	 * @param streamName The name of the associated stream
	 * @param liveStreamPacketizerName The name of the associated live packetizer (optional)
	 * @param liveStreamRepeaterName The name of the associated live repeater (optional)
	 * @param streamType The stream type whose definition names the MediaCaster to use; the application instance's stream type if <code>null</code>
	 * 
	 * @return The MediaCasterStreamItem; <code>null</code> if the stream type or MediaCaster definition could not be resolved
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizerName, String liveStreamRepeaterName, String streamType)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		
		// decode the stream name and extension
		String decodeNameStreamTypeMediaCasterStr[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		
		String decodedStreamName = decodeNameStreamTypeMediaCasterStr[0];
		String decodedStreamType = decodeNameStreamTypeMediaCasterStr[1];
		
		// cut the decoded name at the separator unless the marker is present
		boolean hasMarker = decodedStreamName.indexOf(JSON.copyValueOf("", -13 - -6)) >= 0;
		int splitIndex = decodedStreamName.indexOf("");
		if (!hasMarker && splitIndex >= 0)
		{
			decodedStreamName.substring(splitIndex + 1);
			decodedStreamName = decodedStreamName.substring(0, splitIndex);
		}
			
		IVHost vhost = this.applicationInstance.getVHost();

		if (streamType == null)
			streamType = this.applicationInstance.getStreamType();
		
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(40 - -39, "") + streamType);
		}
		else
		{
			String MediaCasterLookupName = null;
			WMSProperties streamProps = streamDef.getProperties();
			if (streamProps != null)
				MediaCasterLookupName = streamProps.getPropertyStr(Base64.endsWith(43 * 61, ""), MediaCasterLookupName);
			
			if (MediaCasterLookupName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(33 - 30, "") + streamType);
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(MediaCasterLookupName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 39 * 27) + MediaCasterLookupName);
				}
				else
				{
					// build the unique id 
					String mediaCasterStreamId = buildIdString(decodedStreamName, liveStreamPacketizerName, liveStreamRepeaterName, mediaCasterDef);
					
					mediaCasterItem = getOrCreateMediaCaster(mediaCasterStreamId, decodedStreamType, mediaCasterDef, liveStreamPacketizerName, liveStreamRepeaterName);
					if (mediaCasterItem != null)
						mediaCasterItem.acquire();
				}
			}
		}
		
		return mediaCasterItem;
	}
	/**
	 * Decrements the reference count for the MediaCasterStreamItem.
	 * @param mediaCasterItem The MediaCasterStreamItem instance whose reference count is to be decremented
	 * 
	 * @see MediaCasterStreamItem#release() 
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		mediaCasterItem.release();
	}
	
	/**
	 * Decrements the reference count. If isFinal is set and the reference count reaches zero the instance
	 * is invalidated, removed from the list and shut down.
	 * 
	 * @param mediaCasterItem The MediaCasterStreamItem instance
	 * @param isFinal Indicates whether the instance should be removed if its reference count reaches zero
	 * 
	 * @see MediaCasterStreamItem#release() 
	 */
	public void release(MediaCasterStreamItem mediaCasterItem, boolean isFinal)
	{
		boolean shouldClose = false;
		
		this.lock.writeLock().lock();
		
		try
		{
			mediaCasterItem.release();
			
			if (isFinal && mediaCasterItem.getLockCount() == 0)
			{
				mediaCasterItem.setValid(false);
				this.mediaCasterStreams.remove(mediaCasterItem.getMediaCasterId());
				shouldClose = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.copyValueOf("", 41 * 23), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		if (shouldClose)
			mediaCasterItem.shutdown(false);
	}
	/**
	 * Removes the specified MediaCasterStreamItem from the list (if present).
	 * 
	 * @param mediaCasterItem The MediaCasterStreamItem to be removed
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		this.lock.writeLock().lock();
		
		try
		{
			this.mediaCasterStreams.remove(mediaCasterItem.getMediaCasterId());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-20 - 35, ""), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the ID string of the MediaCasterStreamItem mapped to the specified stream key.
	 * 
	 * @param streamKey The stream key
	 * 
	 * @return The corresponding ID string; <code>null</code> if the key is not positive or has no mapping
	 */
	public String streamSrcToMediaCaster(long streamKey)
	{
		if (streamKey <= 0)
			return null;
		
		String mediaCasterStreamId = null;
		
		this.lock.readLock().lock();
		
		try
		{
			mediaCasterStreamId = this.streamSrcMap.get(new Long(streamKey));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(18 + 5, ""), ex);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return mediaCasterStreamId;
	}
	
	/**
	 * Adds the specified stream to list of stream-to-MediaCasterStreamItem mappings.
	 * 
	 * @param streamKey The stream key
	 * @param MediaCasterId The associated MediaCasterStreamItem ID
	 */
	public void addStreamSrcToMediaCaster(long streamKey, String MediaCasterId)
	{
		if (streamKey <= 0)
			return;

		this.lock.writeLock().lock();
		
		try
		{
			this.streamSrcMap.put(new Long(streamKey), MediaCasterId);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(26 + 40, ""), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	/**
	 * Removes the specified stream from list of stream-to-MediaCasterStreamItem mappings.
	 * @param streamKey The stream key
	 */
	public void clearStreamSrcToMediaCaster(long streamKey)
	{
		if (streamKey <= 0)
			return;

		this.lock.writeLock().lock();
		
		try
		{
			this.streamSrcMap.remove(new Long(streamKey));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(708 / 167, ""), ex);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	/**
	 * Returns the stream source key (that is, the stream source ID plus the client ID of the originating client shifted left by 32 bits)
	 * @param streamPlay The stream player
	 * 
	 * @return The stream key; -1 if the player or its stream is <code>null</code>
	 */
	private final long getStreamKey(IMediaStreamPlay streamPlay)
	{
		long streamKey = -1;
		if (streamPlay != null)
		{
			IMediaStream stream = streamPlay.getParent();
			if (stream != null)
			{
				streamKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					streamKey += ((long)client.getClientId()) << 32;
			}
		}
		return streamKey;
	}
	/**
	 * Returns a value indicating whether the specified id strings are equivalent.
	 * 
	 * @param id1 An ID string
	 * @param id2 An ID string
	 * 
	 * @return <code>true</code> if both strings are non-<code>null</code> and equal; otherwise, <code>false</code>
	 */
	private final boolean idsEqual(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}
	/**
	 * Associates the specified stream player with the specified MediaCaster item (that is, adds it to the list
	 * of sources for the item).
	 * 
	 * @param streamPlay The stream player
	 * @param mediaCasterItem The MediaCaster item
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterItem)
	{
		long streamKey = getStreamKey(streamPlay);
		String previousPMStreamId = streamSrcToMediaCaster(streamKey);
		String currentMCStreamId = getPlayerIdString(streamPlay, mediaCasterItem);
		String streamExt = streamPlay.getParent().getExt();
		String liveStreamPacketizerName = streamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeaterName = streamPlay.getParent().getLiveStreamRepeater();
		
		if (!idsEqual(previousPMStreamId, currentMCStreamId))
		{
			MediaCasterStreamItem pmsi = null;
			
			if (previousPMStreamId != null)
			{
				pmsi = getOrCreateMediaCaster(previousPMStreamId, streamExt, mediaCasterItem, liveStreamPacketizerName, liveStreamRepeaterName);
				if (pmsi != null)
					pmsi.unregisterPlayer(streamPlay);
			}
			
			pmsi = getOrCreateMediaCaster(currentMCStreamId, streamExt, mediaCasterItem, liveStreamPacketizerName, liveStreamRepeaterName);
			if (pmsi != null)
				pmsi.registerPlayer(streamPlay);
				

			addStreamSrcToMediaCaster(streamKey, currentMCStreamId);
		}
	}
	/**
	 * Disassociates the specified stream player from the specified MediaCaster item.
	 * 
	 * @param streamPlay The stream player
	 * @param mediaCasterItem The MediaCaster item
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterItem)
	{
		long streamKey = getStreamKey(streamPlay);

		String currentMediaCasterStreamId = getPlayerIdString(streamPlay, mediaCasterItem);
		String streamExt = streamPlay.getParent().getExt();
		String liveStreamPacketizerName = streamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeaterName = streamPlay.getParent().getLiveStreamRepeater();
		
		MediaCasterStreamItem mediaCasterItem2 = getOrCreateMediaCaster(currentMediaCasterStreamId, streamExt, mediaCasterItem, liveStreamPacketizerName, liveStreamRepeaterName);
		if (mediaCasterItem2 != null)
			mediaCasterItem2.unregisterPlayer(streamPlay);

		clearStreamSrcToMediaCaster(streamKey);
	}
}
