/*
 * Keeps the registry of media streams for one application instance, along with the live
 * packetizers, DVR recorders, stream name groups and license holders tied to them. Streams sit in
 * a map keyed by a 64-bit index: the client or connection id fills the high 32 bits and the stream
 * number the low bits, and a null value marks a reserved index. The getStream variants look
 * streams up or create them and register them with their client or connection, while destroyStream
 * undoes that and releases any licenses. streamLock guards the stream and license maps and
 * streamNamesLock guards published names and name groups, while the packetizer, recorder and
 * listener collections each use their own monitor. Packetizers and recorders are created by
 * reflection outside any lock and rechecked under their monitor before being stored.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Class handed to the logger factory by most log calls in this class.
	 */
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;
    
	/**
	 * Equals 2^16, the number of distinct values the 0xffff mask in getNextStreamIndex() can
	 * produce.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	
	/**
	 * Entry for a name group whose removal has been deferred until doWatchdog sees its delay
	 * expire.
	 */
	class NameGroupHolder
	{
		/**
		 * Time in milliseconds when the group was queued for removal, -1 until set.
		 */
		long timestamp = -1;
		MediaStreamMapGroup group = null;
	}
	
	/**
	 * Keyed by the 64-bit stream index; a null value is an index reserved by getNextStreamIndex
	 * with no stream stored yet.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published stream name to the stream currently holding it, guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Stream index to a map of license index to holder, guarded by streamLock and emptied by
	 * destroyStream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Packetizer to a map of license index to holder, also guarded by streamLock and emptied by
	 * removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Reverse index from stream name to the groups listing it, created lazily by initNameGroups.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Stored name groups, created lazily and searched linearly by hash string, id or name.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id handed out, starting at 1 and advanced under the streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;
	/**
	 * Removal delay in milliseconds: 0 removes at once, a positive value defers removal to
	 * doWatchdog, and a negative value makes removeNameGroup leave groups in place.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	/**
	 * Pending deferred removals keyed by group name; re-adding a group with that name cancels its
	 * entry.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, the name group list, the reverse index, the delay map and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Changed and copied only while synchronized on the list itself.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind connection-less stream numbers; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Keyed by packetizer name followed by stream name and synchronized on the map itself, which
	 * getLiveStreamPacketizerLock exposes.
	 */
	protected Map<String,ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String,ILiveStreamPacketizer>();
	/**
	 * Keyed by recorder name followed by stream name and synchronized on the map itself.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String,ILiveStreamDvrRecorder>();

	public boolean debugDVRShutdown = false;
	/**
	 * appInstance may be null; in that case DVR debug logging keeps its false default and the
	 * methods that test appInstance skip module and listener notifications.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Reads a boolean from the DVR properties, with the current false value as the default
		// when the property is absent.
		if (appInstance != null)
			debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 94+12), debugDVRShutdown);
	}
	
	/**
	 * Exposes the lock over the stream and license maps so callers can hold it across several
	 * calls.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	/**
	 * Exposes the lock over published names and name groups.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the published names taken under the read lock; if the copy throws, the
	 * error is logged and null is returned instead of a list.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			list = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 374/58) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Copies the map values under the read lock and then drops nulls outside it; the nulls are
	 * reserved indexes with no stream yet, so callers never see them.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(25*43, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Walks backwards so that removing by index does not shift the elements still to be
		// visited.
		for(int i=list.size()-1;i>=0;i--)
		{
			IMediaStream strm = list.get(i);
			if (strm == null)
				list.remove(i);
		}
		
		return list;
	}

	/**
	 * Lookup only; delegates with bCreate false.
	 */
	public IMediaStream getStream(IClient client, int src)
	{
		return getStream(client, src, false);
	}

	/**
	 * Finds the stream stored under streamId as a plain key with no client part and creates one of
	 * the given type when it is absent. Module and listener create notifications fire when
	 * appInstance is set.
	 */
	public IMediaStream getStreamClientless(int streamId, String type)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 58+116) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			// The factory call runs outside any lock; only the map insert takes the write lock.
			stream = MediaStreamFactory.createStream(type, this, streamId);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(59*25, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);		
			notifyMediaStreamCreate(stream);
		}
		
		return stream;
	}

	/**
	 * Builds the key from the client id and src. For example, client id 5 and src 1 give (5 << 32)
	 * + 1 = 21474836481, and with no client the key is just src. With bCreate false the result
	 * comes from the client's stream cache rather than the shared map; with bCreate true a missing
	 * stream is created, stored, tied to the client and announced.
	 */
	public IMediaStream getStream(IClient client, int src, boolean bCreate)
	{
		IMediaStream stream = null;
		long streamId = src;
		if (client != null)
			streamId = (((long)client.getClientId()) << 32) + src;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
			// When not creating, the cache answer replaces the shared map result; the cache is
			// locked on its own monitor, as removeStream(IClient, int) also does.
			if (!bCreate)
			{
				Map streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					stream = (IMediaStream)streamCache.get(new Long(streamId));					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(51*27, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && bCreate)
		{
			// The default type is replaced by the client's stream type when the client has one.
			String streamType = Base64.endsWith(506/105, "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;
			
			// The stream is created with the bare src as its number; the client part exists only
			// in the map key.
			stream = MediaStreamFactory.createStream(streamType, this, src);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -37-(-53)) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Copies the client's buffer time and packetizer and transcoder lists onto the new
			// stream, registers it with the client and caches it under the same 64-bit key, so a
			// later lookup with bCreate false finds it.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);
				
				Map streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamId), stream);					
				}
			}
			// Modules hear of the new stream before listeners do.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);		
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Lookup only; delegates with bCreate false.
	 */
	public IMediaStream getStream(INetConnection nc, int src)
	{
		return getStream(nc, src, false);
	}

	/**
	 * Same keying as the client overload, but with the net connection id in the high 32 bits.
	 * There is no per-connection cache, so lookup always reads the shared map, and creation
	 * notifies modules but not listeners.
	 */
	public IMediaStream getStream(INetConnection nc, int src, boolean bCreate)
	{
		IMediaStream stream = null;
		long streamId = src;
		if (nc != null)
			streamId = (((long)nc.getNetConnectionId()) << 32) + src;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(51+51, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && bCreate)
		{
			// With a connection, the type comes from the connection or falls back to the default;
			// without one, a class is loaded by name and instantiated directly, and any failure
			// there is ignored.
			if (nc != null)
			{
				String streamType = JSON.copyValueOf("", 1087/185);
				String ncStreamType = nc.getStreamType();
				if (ncStreamType != null)
					streamType = ncStreamType;
				
				stream = MediaStreamFactory.createStream(streamType, this, src);
			}
			else
			{
				try
				{
					Class streamClass = Class.forName(JSON.copyValueOf("", 6+60));
					if (streamClass != null)
						stream = (IMediaStream)streamClass.newInstance();
				}
				catch(Exception e)
				{
					
				}
				
				stream.setSrc(src);
			}
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(57*63, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Registering with the connection lets destroyStream unregister the stream from it
			// later.
			if (nc != null)
				nc.registerStream(stream);
			
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);		
			}
		}

		return stream;
	}
	
	/**
	 * Returns the stream published under this name, or null.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();

		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 117-95) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Maps the name to the stream and replaces any earlier stream under that name.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -63-(-8)) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whatever stream holds it; the two-argument overload removes it only for a
	 * matching stream.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(27+122, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the 64-bit key from the stream's src and its client id, using the same formula as
	 * getStream(IClient, ...).
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamId = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamId = (((long)client.getClientId()) << 32) + streamId;
		
		return streamId;
	}
	
	/**
	 * Removes the name only when it still belongs to this stream, compared by index, so a newer
	 * stream registered under the same name stays in place.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream existingStream = streamNames.get(streamName);
			if (existingStream != null && streamToIndex(stream) == streamToIndex(existingStream))
				streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 27*45) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free stream number from 1 for this connection by probing keys (id << 32) +
	 * n. Each candidate is tested under the read lock, then rechecked and reserved with a null
	 * value under the write lock, so two threads never get the same number; a lost race moves on
	 * to the next n. For example, with numbers 1 and 2 taken, 3 is reserved and returned.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int nextIndex = 0;
		for (nextIndex = 0;; nextIndex++)
		{
			long streamId = (((long)nc.getNetConnectionId()) << 32);
			Long streamKey = new Long(streamId + (long)(nextIndex + 1));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamKey))
					streamKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(165/31, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// A key seen as free under the read lock may be taken before the write lock is held,
			// hence the second check.
			if (streamKey != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamKey))
						streamKey = null;
					else
						streams.put(streamKey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(21*53, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				if (streamKey != null)
					break;
			}
		}

		// nextIndex counts from 0 while stream numbers start at 1, hence the +1.
		return nextIndex + 1;
	}
	
	/**
	 * Same search and reservation as the connection overload, keyed by the client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int nextIndex = 0;
		for (nextIndex = 0;; nextIndex++)
		{
			long streamId = (((long)client.getClientId()) << 32);
			Long streamKey = new Long(streamId + (nextIndex + 1));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamKey))
					streamKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 61*59) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamKey != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamKey))
						streamKey = null;
					else
						streams.put(streamKey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -47-31) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				if (streamKey != null)
					break;
			}
		}

		return nextIndex + 1;
	}	

	/**
	 * Hands out connection-less stream numbers from the shared counter, cycling through 1 to 65535
	 * and skipping numbers still in the map.
	 */
	public int getNextStreamIndex()
	{
		int nextIndex = 0;
		for (nextIndex = 0;; nextIndex++)
		{
			// enforce range limit 
			int streamIndex = (int) (0xffffL & (nextStreamId.incrementAndGet()));
			// Only the low 16 bits are kept, so a counter value of 65536 yields 0, which is
			// skipped, and 65537 yields 1; 0 is never returned.
			if (streamIndex == 0)
				continue;

			Long streamKey = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamKey))
					streamKey = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 109+31) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// Rechecks and reserves with a null value under the write lock as the other overloads
			// do; a taken number makes the loop advance the counter again.
			if (streamKey != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamKey))
						streamKey = null;
					else
						streams.put(streamKey, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(33*7, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
				if (streamKey != null)
					return streamIndex;
			}
		}
	}
	
	/**
	 * The count includes reserved null placeholders.
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -2-(-20)) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Builds the connection-keyed index and destroys that stream.
	 */
	public void removeStream(INetConnection nc, int src)
	{
		long streamId = (((long)nc.getNetConnectionId()) << 32) + src;
		destroyStream(streamId, JSON.copyValueOf("", 35-48));
	}

	/**
	 * Drops the stream from the client's cache before destroying it, so getStream with bCreate
	 * false stops returning it.
	 */
	public void removeStream(IClient client, int src)
	{
		long streamId = (((long)client.getClientId()) << 32) + src;
		Map streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(streamId));			
		}
		destroyStream(streamId, Base64.endsWith(78-26, ""));
	}

	/**
	 * Destroys the stream stored under a bare index, the form used by getStreamClientless and
	 * getNextStreamIndex().
	 */
	public void removeStream(int streamId)
	{
		destroyStream(streamId, Base64.endsWith(-58-27, ""));
	}
	
	/**
	 * Tears a stream down in a fixed order. It notifies modules and listeners while the stream is
	 * still whole, shuts it down, and removes it and its license map under the write lock. It then
	 * releases the licenses outside the lock and detaches the stream from its client and
	 * connection. A missing stream only logs a warning, but the key is still removed, which also
	 * frees a reserved null placeholder.
	 */
	private final void destroyStream(long streamId, String srcStr)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();

		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 1197/183) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
			
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);		
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(196/31, "") + srcStr + JSON.copyValueOf("", 25*11) + streamId);
		
		Map map = null;
		Long streamKeyLong = new Long(streamId);

		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamKeyLong);
			map = streamLicenses.remove(streamKeyLong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(119+121, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released after the write lock is dropped, so license counter calls never
		// run while streamLock is held.
		if (map != null)
		{
			releaseLicenses(map);
		}
		
		if (stream != null)
		{
			// The client is cast to Client for the unregister step and the play and publish list
			// removals.
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			
			INetConnection nc = stream.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(stream);
			}
			WMSLoggerFactory.getLogger(selfClass).info(null, stream, JSON.copyValueOf("", 13*31), "", 200, stream.getSrc() + "");
		}
	}
	
	/**
	 * Returns the application name, or a fixed string when there is no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.endsWith(17*35, "");
	}

	/**
	 * Returns the instance name, or a fixed string when there is no application instance.
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.endsWith(7*3, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Sends unpublish notices only when this stream is the one currently registered under its
	 * name, matched by index; a stream that lost the name to another one triggers nothing.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean primaryStream = false;
		String streamName = stream.getName();
		IMediaStream controlStream = null;

		streamNamesLock.readLock().lock();

		try
		{
			controlStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(47-29, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (controlStream != null)
		{
			long controlStreamIndex = streamToIndex(controlStream);
			long streamIndex = streamToIndex(stream);
		
			primaryStream = controlStreamIndex == streamIndex;
		}

		if (primaryStream)
		{
			notifyPlayUnpublish(streamName);
		}
	}
	
	/**
	 * Snapshots all streams under the read lock and keeps the non-null streams in play mode whose
	 * name equals the argument; the matching runs outside the lock.
	 */
	private final List<IMediaStream> getStreamsByName(String name)
	{
		List<IMediaStream> results = new ArrayList<IMediaStream>();

		List<IMediaStream> strms = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			strms.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 33*23) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		Iterator<IMediaStream> it = strms.iterator();

		while (it.hasNext())
		{
			IMediaStream stream = it.next();
			if (stream == null || stream.isPlay() == false)
				continue;

			if (stream.getName().equals(name))
			{
				results.add(stream);
			}
		}
		
		strms.clear();
		strms = null;
		
		return results;
	}

	/**
	 * For each play stream of this name, resets its player without lookup. When the stream's
	 * client is connected, it also queues a status message on the client's response list, carrying
	 * four AMF fields that include the stream name and the client id. Delivery happens later from
	 * that queue.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> mediaStreams = getStreamsByName(streamName);
		Iterator<IMediaStream> msit = mediaStreams.iterator();

		while (msit.hasNext())
		{
			IMediaStream stream = msit.next();
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;

			// The client id goes into the AMF body as a double.
			double clientId = client.getClientId();
			if (client != null && client.isConnected())
			{
				ResponseFunction responseFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				responseFunc.createDefaultMessage(JSON.copyValueOf("", 408/131), 0);
				responseFunc.setSrc(stream.getSrc());
				
				AMFDataObj amfDataObj = null;
				amfDataObj = new AMFDataObj();
				amfDataObj.put(JSON.copyValueOf("", 7*53), new AMFDataItem(JSON.copyValueOf("", 57-(-30))));
				amfDataObj.put(JSON.copyValueOf("", 53*45), new AMFDataItem(Base64.endsWith(604/113, "")));
				amfDataObj.put(JSON.copyValueOf("", 785/200), new AMFDataItem(streamName + Base64.endsWith(19-(-13), "")));
				amfDataObj.put(Base64.endsWith(301/91, ""), new AMFDataItem(clientId));
				responseFunc.addBody(amfDataObj);
				
				((Client)client).getRespFunctions().add(responseFunc);
			}
		}
	}
	
	/**
	 * Returns the lowest object encoding among the clients of play streams with this stream's
	 * name, using -1 to mean none seen yet. For example, encodings 3, 0 and 3 give 0, and no
	 * clients gives -1, which is returned as 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int cur_objectEncoding = -1;
		List<IMediaStream> mediaStreams = getStreamsByName(stream.getName());
		Iterator<IMediaStream> it = mediaStreams.iterator();

		while (it.hasNext())
		{
			IMediaStream curStream = it.next();
			IClient client = curStream.getClient();
			if (client == null)
				continue;

			int objectEncoding = client.getObjectEncoding();
			if (cur_objectEncoding == -1)
				cur_objectEncoding = objectEncoding;
			else if (objectEncoding < cur_objectEncoding)
				cur_objectEncoding = objectEncoding;
		}

		if (cur_objectEncoding == -1)
			return 0;

		return cur_objectEncoding;
	}

	/**
	 * Queues the same data buffer for every connected client playing the stream's name, with each
	 * message stamped with that player's src and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer buffer, int objectEncoding)
	{
		List<IMediaStream> mediaStreams = getStreamsByName(stream.getName());
		Iterator<IMediaStream> it = mediaStreams.iterator();

		while (it.hasNext())
		{
			IMediaStream curStream = it.next();
			IClient client = curStream.getClient();
			if (client == null || !client.isConnected())
				continue;

			ResponseFunction responseFunc = new ResponseFunction(client, curStream.getRespAMFDataObj());
			responseFunc.createBroadcastMessage(buffer);
			responseFunc.setSrc(curStream.getSrc());
			responseFunc.setTimecode(timecode);
			// Message type is 18 for object encoding 0 and 15 otherwise, so callers choose the
			// encoding first, for example through broadcastGetObjectEncoding.
			responseFunc.setType((objectEncoding == 0) ? 18 : 15);
	
			((Client)client).getRespFunctions().add(responseFunc);
		}

	}
	
	/**
	 * Resets each play stream of this name with reset(true) and queues a status message to its
	 * connected client, built like the unpublish notice but from the publishing stream's name.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> mediaStreams = getStreamsByName(stream.getName());
		Iterator<IMediaStream> it = mediaStreams.iterator();

		while (it.hasNext())
		{
			IMediaStream curStream = it.next();
			IMediaStreamPlay streamPlay = curStream.getPlayer();
			
			if (streamPlay != null)
				streamPlay.reset(true);
			
			IClient client = curStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (client != null && client.isConnected())
			{
				ResponseFunction responseFunc = new ResponseFunction(client, curStream.getRespAMFDataObj());
				responseFunc.createDefaultMessage(Base64.endsWith(120+5, ""), 0);
				responseFunc.setSrc(curStream.getSrc());

				AMFDataObj amfDataObj = null;
				amfDataObj = new AMFDataObj();
				amfDataObj.put(JSON.copyValueOf("", 45+61), new AMFDataItem(JSON.copyValueOf("", 19*49)));
				amfDataObj.put(JSON.copyValueOf("", 49*55), new AMFDataItem(Base64.endsWith(103-49, "")));
				amfDataObj.put(JSON.copyValueOf("", 323/64), new AMFDataItem(stream.getName() + JSON.copyValueOf("", 1029/197)));
				amfDataObj.put(JSON.copyValueOf("", 57*55), new AMFDataItem(clientId));
				responseFunc.addBody(amfDataObj);
				
				((Client)client).getRespFunctions().add(responseFunc);
			}
		}
	}
	
	/**
	 * The listener list is changed only under its own monitor.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);			
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);			
		}
	}
	
	/**
	 * Copies the listener list under its monitor and calls the listeners outside it, so a callback
	 * may add or remove listeners without a ConcurrentModificationException and without holding
	 * the monitor.
	 */
	public void notifyMediaStreamCreate(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		Iterator<IMediaStreamNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IMediaStreamNotify listener = it.next();
			listener.onMediaStreamCreate(mediaStream);
		}
	}
	
	/**
	 * Uses the same snapshot-then-call pattern for destroy events.
	 */
	public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		Iterator<IMediaStreamNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IMediaStreamNotify listener = it.next();
			listener.onMediaStreamDestroy(mediaStream);
		}
	}

	/**
	 * A packetizer key is the packetizer name followed by the stream name.
	 */
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Snapshots the keys under the map monitor and returns those that end with the stream name.
	 */
	private final List<String> findPacketizerKeysEndingWith(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}

		String endingText =  "" + streamName;
		
		for(String key : keys)
		{
			if (key.endsWith(endingText))
				keyList.add(key);
		}
		
		return keyList;
	}

	/**
	 * Removes every packetizer registered for the stream. Each matching key is cut at the index
	 * indexOf returns, and the prefix is passed as the packetizer name to the two-argument
	 * overload.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeysEndingWith(streamName);
		for(String key : keys)
		{
			int separatorPos = key.indexOf("");
			if (separatorPos < 0)
				continue;
			
			String packetizerName = key.substring(0,separatorPos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removes the entry under the map monitor and does the slower work outside it. It notifies the
	 * application, shuts the packetizer down, returns its id to the server id generator when the
	 * id is positive, and releases its licenses. Returns the removed packetizer, or null with
	 * nothing else done.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String key = makePacketizerKey(streamName, packetizerName);

		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}

		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only positive ids go back to the generator.
			if (liveStreamPacketizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			}
			
			// Packetizer licenses live in a map guarded by streamLock, so removing them takes its
			// write lock.
			Map licenses = null;
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(61*15, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
				
			if (licenses != null)
				releaseLicenses(licenses);
			
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 435/145) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.endsWith(70-42, "") + packetizerName);
		}

		return liveStreamPacketizer;
	}
	
	/**
	 * Returns the packetizer map itself so callers can synchronize on the same monitor.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Looks up a packetizer by stream and packetizer name and creates it when bCreate is set.
	 * Creation reads the definition from the virtual host, loads its base class by name,
	 * instantiates it outside the lock and takes an id. It then rechecks under the monitor: if
	 * another thread stored a packetizer first, that one is used and the fresh id released. Only
	 * the thread that stored it notifies create, calls init and notifies init, so init runs once
	 * per stored packetizer.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean bCreate)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean created = false;
		LiveStreamPacketizerItem streamPacketizerItem = null;
		
		// This local shadows the field with the same value returned by getAppInstance().
		IApplicationInstance appInstance = getAppInstance();
		String key = makePacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}

		if (liveStreamPacketizer == null && bCreate)
		{
			try
			{
				streamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// A missing definition only logs a warning, and the method returns null.
				if (streamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 115-77) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 6+12) + packetizerName  + "" + streamName);
				}
				else
				{
					String packetizerClassName = streamPacketizerItem.getBaseClass();
					Class packetizerClass = Class.forName(packetizerClassName);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(23+5, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(49*53, "") + packetizerName + "" + streamName  + JSON.copyValueOf("", 20-(-16)) + packetizerClassName);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)packetizerClass.newInstance();
						int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
						
						// Recheck under the monitor, because the instance above was built unlocked
						// and another thread may have stored a packetizer for the same key
						// meanwhile.
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer concurrentLiveStreamPacketizer = liveStreamPacketizers.get(key);
							
							if (concurrentLiveStreamPacketizer == null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
								created = true;
							}
							else
							{
								liveStreamPacketizer = concurrentLiveStreamPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Lookup and reflection errors are logged, and the method returns whatever
				// packetizer it holds, possibly null.
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 1158/251) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 19*51) + packetizerName  + "" + streamName + JSON.copyValueOf("", 698/147), e);
				
			}
		}
		
		// created is true only in the thread that stored the packetizer.
		if (created && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, streamPacketizerItem);
			
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(533/117, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 98-69) + packetizerName  + "" + streamName);
		}
		
		return liveStreamPacketizer;
	}
	
	
	/**
	 * Creates the group list and the reverse index on first use; callers hold the streamNamesLock
	 * write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}
		if (streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}
	
	/**
	 * Returns the stored group whose toHashString() equals the given group's, found by linear
	 * scan; null when no group list exists or none match.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup strmGroup)
	{
		MediaStreamMapGroup retGroup = null;
		if (nameGroups != null)
		{
			String hashStr = strmGroup.toHashString();
			
			Iterator<MediaStreamMapGroup>itgps = nameGroups.iterator(); 
			
			while (itgps.hasNext())
			{
				MediaStreamMapGroup grp = itgps.next();
				String curHashStr = grp.toHashString();
				if (hashStr.equals(curHashStr))
				{
					retGroup = grp;
					break;
				}
			}
		}

		return retGroup;
	}

	/**
	 * Returns the stored group with this id, found by linear scan, or null.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup retGroup = null;
		if (nameGroups != null)
		{
			Iterator<MediaStreamMapGroup>itgps = nameGroups.iterator(); 
			
			while (itgps.hasNext())
			{
				MediaStreamMapGroup grp = itgps.next();
				if (id == grp.getId())
				{
					retGroup = grp;
					break;
				}
			}
		}

		return retGroup;
	}
	
	/**
	 * Hands out the next group id under the write lock, from the same counter addNameGroup uses
	 * for groups with negative ids.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup strmGroup)
	{
		long id = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -31-(-34)) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return id;
	}

	/**
	 * Stores a group after removing at once any stored group with the same hash string. Groups
	 * with a negative id get the next counter value, and each of the group's stream names then
	 * gets the group added to its reverse index entry, created on demand. Returns the given group.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup strmGroup)
	{
		MediaStreamMapGroup retGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			retGroup = findNameGroup(strmGroup);
			if (retGroup != null)
			{
				// Replacement must take effect immediately, so blockable is false and no delay
				// applies.
				removeNameGroupInternal(retGroup, false);
			}
			// Re-adding a group cancels any pending deferred removal under its name, so doWatchdog
			// will not drop it later.
			nameGroupDelayRemoveMap.remove(strmGroup.getName());

			retGroup = strmGroup;
			
			// A group that already has an id keeps it; the counter advances only for new ids.
			if (strmGroup.getId() < 0)
			{
				strmGroup.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(strmGroup);
			
			Set<String> names = strmGroup.getNames();
			Iterator<String> itNames = names.iterator();
			
			while(itNames.hasNext())
			{
				String streamName = itNames.next();
				// Each stream name can belong to several groups, so the reverse index holds a set
				// per name.
				Set<MediaStreamMapGroup> gps = streamNameToGroup.get(streamName);
				if (gps == null)
				{
					gps = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, gps);
				}
				gps.add(strmGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 21*23) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return retGroup;
	}
	
	/**
	 * Removes a group from the list and from each of its names' reverse index entries. When
	 * blockable is true and the delay is non-zero, nothing is removed now: a positive delay queues
	 * the group with the current time for doWatchdog, and a negative one leaves it in place. For
	 * example, a 5000 ms delay queued at t=1000 is removed by the first watchdog pass after
	 * t=6000.
	 */
	private final void removeNameGroupInternal(MediaStreamMapGroup group, boolean blockable)
	{
		boolean removeNow = true;
		
		// Only removeNameGroup passes blockable true; replacement and watchdog expiry pass false.
		if (blockable && nameGroupRemoveDelayTime != 0)
		{
			removeNow = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder grpHolder = new NameGroupHolder();
				grpHolder.timestamp = System.currentTimeMillis();
				grpHolder.group = group;
				nameGroupDelayRemoveMap.put(group.getName(), grpHolder);
			}
		}
		
		if (removeNow)
		{
			nameGroups.remove(group);
			
			Set<String> names = group.getNames();
			Iterator<String> itNames = names.iterator();
			
			while(itNames.hasNext())
			{
				String streamName = itNames.next();
				Set<MediaStreamMapGroup> gps = streamNameToGroup.get(streamName);
				if (gps == null)
					continue;
				gps.remove(group);
				// Empty sets are dropped so getNameGroups(String) returns null rather than an
				// empty set for names no longer grouped.
				if (gps.size() <= 0)
					streamNameToGroup.remove(streamName);
			}
		}		
	}

	/**
	 * Removes the group with this id, subject to the removal delay; returns the group, or null if
	 * none matches.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup retGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			retGroup = findNameGroupById(groupId);
			if (retGroup != null)
			{
				removeNameGroupInternal(retGroup, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 7*17) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return retGroup;
	}
	
	/**
	 * Removes the stored group that matches by hash string, subject to the removal delay; returns
	 * the stored group, not the argument.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup strmGroup)
	{
		MediaStreamMapGroup retGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			retGroup = findNameGroup(strmGroup);
			if (retGroup != null)
			{
				removeNameGroupInternal(retGroup, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 355/107) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return retGroup;
	}
	
	/**
	 * Returns a copy of all groups, or null while no group list exists.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> set = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				set = new HashSet<MediaStreamMapGroup>();
				set.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(9*35, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return set;
	}

	/**
	 * Returns the group with this name by linear scan, or null; groupName must not be null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup retGrp = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				Iterator<MediaStreamMapGroup> groups = nameGroups.iterator();
				while(groups.hasNext())
				{
					MediaStreamMapGroup group = groups.next();
					String curGrpName = group.getName();
					if (groupName.equals(curGrpName))
					{
						retGrp = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(59*35, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return retGrp;
	}
	
	/**
	 * Returns a copy of the groups containing this stream name, or null when it is in none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> set = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					set = new HashSet<MediaStreamMapGroup>();
					set.addAll(groups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 11*49) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return set;
	}
	
	/**
	 * Returns the union of the names of every group that contains this stream name, or null when
	 * it is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> set = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					if (set == null)
						set = new HashSet<String>();
					
					Iterator<MediaStreamMapGroup> git = groups.iterator();
					while (git.hasNext())
					{
						MediaStreamMapGroup group = git.next();
						group.addNamesToSet(set);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(-21-41, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return set;
	}

	/**
	 * A recorder key is the recorder name followed by the stream name, as for packetizers.
	 */
	private final String makeDvrRecorderKey(String streamName, String recorderName)
	{
		return recorderName + "" + streamName;
	}

	/**
	 * Looks up or creates a DVR recorder with the same pattern as packetizers: build outside the
	 * lock, then recheck under the monitor. After that block, a recorder that has a LicenseHolder
	 * is checked at license counter index 3, where the application counter validates it and then
	 * accepts or rejects it under the server counter's monitor. Only the storing thread notifies
	 * and calls init.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean bCreate)
	{
		// Context string for log messages, built from the application context when present and
		// otherwise from the recorder name, with the stream name appended.
		String contextStr = recorderName + "";
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "";

		String contextStreamStr =  contextStr + streamName;

		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		boolean created = false;
		DvrRecorderItem dvrRecorderItem = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String key = makeDvrRecorderKey(streamName, recorderName);
		
		synchronized(dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.get(key);
		}

		if (liveStreamDvrRecorder == null && bCreate)
		{
			try
			{
				// A missing definition logs a warning and leaves the recorder null.
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 97 - 21) + contextStreamStr + JSON.copyValueOf("", 14+98) + recorderName);
				}
				else
				{
					String recorderClassName = dvrRecorderItem.getBaseClass();
					Class recorderClass = Class.forName(recorderClassName);
					if (recorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-12-(-24), "") + contextStreamStr + Base64.endsWith(29-16, "") + recorderClassName);
					}
					else
					{
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder)recorderClass.newInstance();
						int liveStreamDvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder concurrentLiveStreamDvrRecorder = dvrRecorders.get(key);
							
							if (concurrentLiveStreamDvrRecorder == null)
							{
								dvrRecorders.put(key, liveStreamDvrRecorder);
								liveStreamDvrRecorder.setDvrRecorderId(liveStreamDvrRecorderId);
								created = true;
							}
							else
							{
								liveStreamDvrRecorder = concurrentLiveStreamDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamDvrRecorderId);
							}
						}

						// licensing system enforce instantiated instance count
						LicenseHolder lh = liveStreamDvrRecorder.getLicenseHolder();
	                	// Index 3 selects the counter pair used here; removeDvrRecorder
	                	// disconnects at the same index.
	                	if (lh != null)
	                	{
	                		int index = 3;
	        				// Two BigInteger values from MediaStreamBase.sinfo become byte arrays
	        				// that are XORed into copies of ModuleConnect.lc to form the keys
	        				// passed to the counters.
	        				BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1167/223));
	        				BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", -62-(-49)));
	                		byte pt1[] = sinfo1.toByteArray();
	                		byte pt2[] = sinfo2.toByteArray();
	                		
	                		// key1 is a plain copy of lc; key2 is lc with each byte XORed with pt1
	                		// at (i+11) mod pt1.length. For example, with a 4-byte pt1, byte 0
	                		// uses pt1[3] and byte 1 uses pt1[0].
	                		byte[] key1 = new byte[ModuleConnect.lc.length];
	                		byte[] key2 = new byte[ModuleConnect.lc.length];
	                		System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
	                		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
	               		
	                		for(int i=0;i<key2.length;i++)
	                		{
	                			key2[i] = (byte) (key2[i] ^ pt1[(i+11)%pt1.length]);
	                		}
	                		
	                		boolean bAccepted = false;
	                		
	                		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
	                		
	                		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index);
	                		// The application counter is updated while the server counter's
	                		// monitor is held, so checks for the same index run one at a time.
	                		synchronized(lc)
	                		{
	                			if (alc.validateNewConnection(lh, key1))
	                			{
	                				alc.acceptConnection(lh, key2);
	                				bAccepted = true;
	                			}
	                			else
	                			{
	                				alc.rejectConnection(lh, 0, key2);
	                			}
	                		}
	                		
	                		// Recomputes a value from lc, pt1 and pt2 and compares it byte by byte
	                		// with key1; any mismatch logs an error and ends the JVM with
	                		// System.exit(1).
	                		if (key1 != null)
	                		{
	                			byte[] key3 = new byte[ModuleConnect.lc.length];
	                			System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);
	        	        		for(int i=0;i<ModuleConnect.lc.length;i++)
	        	        		{
	        	        			key3[i] = (byte) (key3[i] ^ pt2[(i+3)%pt2.length]);
	        	        			key3[i] = (byte) (key3[i] ^ pt1[(i+8)%pt1.length]);
	        	        			key3[i] = (byte) (key3[i] ^ pt2[(i+2)%pt2.length]);
	        	        			key3[i] = (byte) (key3[i] ^ pt1[(i+1)%pt1.length]);
	        	        			
	        	        			if (key3[i] != key1[i])
	        	        			{
	        	        				WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.endsWith(63+123, "") + key1[i] + "" + key3[i]);
	        	        				System.exit(1);
	        	        			}
	        	        		}
	                		}

	                		// Second check: lc XORed with pt1 and then pt2 is compared with key2
	                		// at every byte, and a mismatch logs details and exits the process.
	                		if (key2 != null)
	                		{
	                			byte[] key6 = new byte[ModuleConnect.lc.length];
	                			System.arraycopy(ModuleConnect.lc, 0, key6, 0, ModuleConnect.lc.length);
	        	        		for(int i=0;i<ModuleConnect.lc.length;i++)
	        	        		{
	        	        			byte b = key6[i];
	        	        			
	        	        			byte b1 = key6[i] = (byte) (key6[i] ^ pt1[(i+11)%pt1.length]);
	        	        			byte b2 = key6[i] = (byte) (key6[i] ^ pt2[(i+8)%pt2.length]);
	        	        			
	        	        			if (key2[i] != key6[i])
	        	        			{
	        	        				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 3-(-30)) + i + JSON.copyValueOf("", 36+100) + key2[i] + Base64.endsWith(-26-1, "") + key6[i] + Base64.endsWith(3*23, "") + b + "" + b1 + "" + b2 + "" + Base64.endsWith(-66-(-27), "") + pt1.length + "" + pt2.length + Base64.endsWith(13*39, "") + key2.length + "" + ModuleConnect.lc.length + "" + key6.length + "" );
	        	        				System.exit(1);
	        	        			}
	        	        		}
	                		}

	                		
	                		// A rejected recorder is only logged with the context string
	                		// substituted into a message; it stays stored and is still initialised
	                		// below.
	                		if (!bAccepted)
	                		{
	                			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(0x92)).replace(Base64.endsWith(1416/219, ""), contextStreamStr));
	                		}
	                		else
	                		{
	                			// On acceptance the server counter is fetched again and
	                			// getCurrent() is called; its result is not kept.
	                			lc = Server.getInstance().getLicenseCounter(index);
	                			lc.getCurrent();
	                		}

	                	}						
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(37+2, "") + contextStreamStr + JSON.copyValueOf("", 1568/230), e);				
			}
		}
		
		// created is true only in the thread that stored the recorder.
		if (created && liveStreamDvrRecorder !=null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			liveStreamDvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-17-23, "") + contextStreamStr + Base64.endsWith(57*7, "") + recorderName);
		}
		
		return liveStreamDvrRecorder;
	}
	
	/**
	 * Snapshots the recorder keys under the map monitor and returns those that end with the stream
	 * name.
	 */
	private final List<String> findDvrRecorderKeysEndingWith(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}

		String endingText =  "" + streamName;
		
		for(String key : keys)
		{
			if (key.endsWith(endingText))
				keyList.add(key);
		}
		
		return keyList;
	}

	/**
	 * Removes every recorder registered for the stream, taking recorder names from the keys as
	 * removeLiveStreamPacketizer(String) does; it logs first when DVR shutdown debugging is on.
	 */
	public void removeDvrRecorder(String streamName)
	{
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(47*63, "") + streamName);
		
		List<String> keys = findDvrRecorderKeysEndingWith(streamName);
		for(String key : keys)
		{
			int separatorPos = key.indexOf("");
			if (separatorPos < 0)
				continue;
			
			String recorderName = key.substring(0,separatorPos);
			removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Removes the recorder under the monitor and returns null when none was stored. Otherwise it
	 * notifies the application, shuts the recorder down and, if the recorder holds a license,
	 * disconnects it at counter index 3.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		String key = makeDvrRecorderKey(streamName, recorderName);

		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(String.format(JSON.copyValueOf("", 33*39), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), streamName, recorderName, key));

		synchronized(dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.remove(key);
		}

		if (liveStreamDvrRecorder == null)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(null).warn(String.format(Base64.endsWith(19*7, ""), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), key));
			return null;
		}
		
		appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		liveStreamDvrRecorder.shutdown();
		
		String contextStr = appInstance.getContextStr() + "" + streamName;

		// release the license held by the recorder
		LicenseHolder lh = liveStreamDvrRecorder.getLicenseHolder();
    	// Uses the recorder's own application instance for its counter, not the field.
    	if (lh != null)
    	{
    		IApplicationInstance appInstance = liveStreamDvrRecorder.getAppInstance();
    		
    		int index = 3;
			BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 35*9));
			BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 305/46));
    		byte pt1[] = sinfo1.toByteArray();
    		byte pt2[] = sinfo2.toByteArray();
    		
    		// The disconnect key is lc XORed with pt1 at offset i+11, the same form as the accept
    		// key in getDvrRecorder.
    		byte[] key1 = null;

    		key1 = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
    		for(int i=0;i<key1.length;i++)
    		{
    			key1[i] = (byte) (key1[i] ^ pt1[(i+11)%pt1.length]);
    		}
    		
    		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
    		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index);
    		synchronized (lc)
    		{
    			alc.disconnect(lh, key1);
    		}

    		// Rebuilds the key through pt1 and pt2 and exits the process if it differs from key1
    		// at any byte.
    		byte[] key2 = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
    		for(int i=0;i<ModuleConnect.lc.length;i++)
    		{
    			byte b = key2[i];

    			byte b1 = key2[i] = (byte) (key2[i] ^ pt1[(i+11)%pt1.length]);
    			byte b2 = key2[i] = (byte) (key2[i] ^ pt2[(i+8)%pt2.length]);
    			
    			if (key1[i] != key2[i])
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(58-(-25), "") + i + JSON.copyValueOf("", 45*17) + key1[i] + Base64.endsWith(12+30, "") + key2[i] + Base64.endsWith(275/81, "") + b + "" + b1 + "" + b2 + "" + JSON.copyValueOf("", 51*9) + pt1.length + "" + pt2.length + Base64.endsWith(35-(-19), "") + key1.length + "" + ModuleConnect.lc.length + "" + key2.length + "" );
    				System.exit(1);
    			}
    		}
    	}	
		
		return liveStreamDvrRecorder;
	}

	/**
	 * Returns a copy of the stored recorders taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> list = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized(dvrRecorders)
			{
				list.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(45*41, "") + e.toString());
		}
		
		return list;
	}
	
	/**
	 * Disconnects each holder in a map of license index to holder from the application counter for
	 * its index, under the server counter's monitor.
	 */
	private final void releaseLicenses(Map licenses)
	{
		Iterator i = licenses.keySet().iterator();
		while(i.hasNext())
		{
			Integer key = (Integer) i.next();
			int index = key.intValue();
			LicenseHolder lh = (LicenseHolder) licenses.get(key);
			
			// Null holders are skipped.
			if (lh == null)
				continue;
			
    		// Each entry has its own try block, so a failure is logged and the loop moves on to
    		// the next license.
    		try
    		{
        		byte pt1[];
				BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(38-37, ""));
				BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 407/65));
        		pt1 = sinfo1.toByteArray();
        		byte[] pt2 = sinfo2.toByteArray();
        		
        		byte[] key1 = null;
        		key1 = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
        		
        		for(int i1=0;i1<key1.length;i1++)
        		{
        			key1[i1] = (byte) (key1[i1] ^ pt1[(i1+11)%pt1.length]);
        		}
        		
        		// The index taken from the map key selects both the server counter and the
        		// application counter.
        		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
        		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index);
        		
        		synchronized (lc)
        		{
        			alc.disconnect(lh, key1);
        		}
        		
        		// Rebuilds the key through pt1 and pt2 and ends the process on any byte that
        		// differs from key1.
        		byte[] key2 = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
        		
        		for(int i1=0;i1<ModuleConnect.lc.length;i1++)
        		{
        			byte b = key2[i1];
        			
        			byte b1 = key2[i1] = (byte) (key2[i1] ^ pt1[(i1+11)%pt1.length]);
        			byte b2 = key2[i1] = (byte) (key2[i1] ^ pt2[(i1+8)%pt2.length]);
        			
        			if (key1[i1] != key2[i1])
        			{
        				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(7*21, "") + i1 + Base64.endsWith(-62-(-14), "") + key1[i1] + Base64.endsWith(323/56, "") + key2[i1] + JSON.copyValueOf("", 101+64) + b + "" + b1 + "" + b2 + "" + Base64.endsWith(55*13, "") + pt1.length + "" + pt2.length + JSON.copyValueOf("", 561/148) + key1.length + "" + ModuleConnect.lc.length + "" + key2.length + "" );
        				System.exit(1);
        			}
        		}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", 17*9) + e.toString());
    		}
		}
	}
	
	/**
	 * Gets or creates the license holder for this stream and license index. The stream must be in
	 * the map under streamToIndex(stream); otherwise null is returned and no counter is touched.
	 * Only a newly created holder is validated and then accepted or rejected, while a repeat call
	 * returns the existing holder with no counter call. destroyStream releases these holders.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int index)
	{
		LicenseHolder lh = null;
		// true only when this call created the holder.
		boolean bPritive = true;
		
		long streamId = streamToIndex(stream);
		Long key1 = new Long(streamId);
		Integer key2 = new Integer(index);
		
		// The write lock is taken because the license maps may be changed, and streamLicenses
		// shares streamLock with streams.
		streamLock.writeLock().lock();
		try
		{
			IMediaStream localStream = streams.get(key1);
			if (localStream != null)
			{
				Map map = streamLicenses.get(key1);
				if (map == null)
				{
					map = new HashMap();
					streamLicenses.put(key1, map);
				}

				// One holder per license index per stream.
				lh = (LicenseHolder) map.get(key2);
				if (lh == null)
				{
					lh = new LicenseHolder();
					map.put(key2, lh);
				}
				else
					bPritive = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(9+28, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Counter work runs after streamLock has been released.
		if (lh != null)
		{
			if (bPritive)
			{
        		try
        		{
            		byte pt1[];
    				BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 7*33));
    				BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(219/72, ""));
            		pt1 = sinfo1.toByteArray();
            		byte[] pt2 = sinfo2.toByteArray();
            		
            		byte[] key3 = null;
            		byte[] key4 = null;

            		// key3 is a plain copy of lc and key4 is lc XORed with pt1 at offset i+11,
            		// mirroring key1 and key2 in getDvrRecorder.
            		key3 = new byte[ModuleConnect.lc.length];
            		key4 = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);
            		System.arraycopy(ModuleConnect.lc, 0, key4, 0, ModuleConnect.lc.length);
            		
            		for(int i=0;i<key4.length;i++)
            		{
            			key4[i] = (byte) (key4[i] ^ pt1[(i+11)%pt1.length]);
            		}
            		
            		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
            		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index);
            		
            		// Validation and the accept or reject run under the server counter's monitor;
            		// the outcome is not returned, and the same holder comes back either way.
            		synchronized(lc)
            		{
            			if (alc.validateNewConnection(lh, key3))
            			{
            				alc.acceptConnection(lh, key4);
            			}
            			else
            			{
        					alc.rejectConnection(lh, 0, key4);
            			}
            		}
            		
            		// Recomputes from lc, pt1 and pt2 and exits the process if the result differs
            		// from key3.
            		if (key3 != null)
            		{
            			byte[] key5 = new byte[ModuleConnect.lc.length];
            			System.arraycopy(ModuleConnect.lc, 0, key5, 0, ModuleConnect.lc.length);
            			for(int i=0;i<ModuleConnect.lc.length;i++)
            			{
            				key5[i] = (byte) (key5[i] ^ pt2[(i+3)%pt2.length]);
            				key5[i] = (byte) (key5[i] ^ pt1[(i+8)%pt1.length]);
            				key5[i] = (byte) (key5[i] ^ pt2[(i+2)%pt2.length]);
            				key5[i] = (byte) (key5[i] ^ pt1[(i+1)%pt1.length]);
            				
            				if (key5[i] != key3[i])
            				{
                				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(7*33, "") + key3[i] + "" + key5[i]);
            					System.exit(1);
            				}
            			}
            		}

            		// lc XORed with pt1 and then pt2 must equal key4 at every byte, or the process
            		// exits.
            		if (key4 != null)
            		{
            			byte[] key6 = new byte[ModuleConnect.lc.length];
            			System.arraycopy(ModuleConnect.lc, 0, key6, 0, ModuleConnect.lc.length);
            			for(int i=0;i<ModuleConnect.lc.length;i++)
            			{
            				byte b = key6[i];
               				byte b1 = key6[i] = (byte) (key6[i] ^ pt1[(i+11)%pt1.length]);
            				byte b2 = key6[i] = (byte) (key6[i] ^ pt2[(i+8)%pt2.length]);
            				
            				if (key4[i] != key6[i])
            				{
                				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-53-(-33), "") + i + Base64.endsWith(78+28, "") + key4[i] + JSON.copyValueOf("", 55-9) + key6[i] + JSON.copyValueOf("", 49*19) + b + "" + b1 + "" + b2 + "" + JSON.copyValueOf("", -21-(-52)) + pt1.length + "" + pt2.length + Base64.endsWith(51*61, "") + key4.length + "" + ModuleConnect.lc.length + "" + key6.length + "" );
            					System.exit(1);
            				}
            			}
            		}            		
        		}
        		catch(Exception e)
        		{
        			// Any exception in the counter work is logged, and the holder is still
        			// returned.
        			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(1388/206, "") + e.toString());
        		}
			}
		}
		return lh;
	}
	
	/**
	 * Works like the stream overload but is keyed by the packetizer object, with no registration
	 * check; removeLiveStreamPacketizer releases these holders.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer lsp, int index)
	{
		LicenseHolder lh = null;
		boolean bPritive = true;
		
		Integer key2 = new Integer(index);
		
		streamLock.writeLock().lock();
		try
		{
			// The packetizer's license map is created on demand under the write lock.
			Map map = packetizerLicenses.get(lsp);
			if (map == null)
			{
				map = new HashMap();
				packetizerLicenses.put(lsp, map);
			}

			lh = (LicenseHolder) map.get(key2);
			if (lh == null)
			{
				lh = new LicenseHolder();
				map.put(key2, lh);
			}
			else
				bPritive = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 13*47) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Only a newly created holder goes through the counter check below.
		if (lh != null)
		{
			if (bPritive)
			{
        		try
        		{
            		byte pt1[];
    				BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 3*39));
    				BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 47*15));
            		pt1 = sinfo1.toByteArray();
            		byte[] pt2 = sinfo2.toByteArray();
            		
            		byte[] key3 = null;
            		byte[] key4 = null;

            		key3 = new byte[ModuleConnect.lc.length];
            		key4 = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);
            		System.arraycopy(ModuleConnect.lc, 0, key4, 0, ModuleConnect.lc.length);
            		
            		for(int i=0;i<key4.length;i++)
            		{
            			key4[i] = (byte) (key4[i] ^ pt1[(i+11)%pt1.length]);
            		}
            		
            		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
            		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index);
            		
            		synchronized(lc)
            		{
            			if (alc.validateNewConnection(lh, key3))
            			{
            				alc.acceptConnection(lh, key4);
            			}
            			else
            			{
        					alc.rejectConnection(lh, 0, key4);
            			}
            		}
            		
            		if (key3 != null)
            		{
            			byte[] key5 = new byte[ModuleConnect.lc.length];
            			System.arraycopy(ModuleConnect.lc, 0, key5, 0, ModuleConnect.lc.length);
            			for(int i=0;i<ModuleConnect.lc.length;i++)
            			{
            				key5[i] = (byte) (key5[i] ^ pt2[(i+3)%pt2.length]);
            				key5[i] = (byte) (key5[i] ^ pt1[(i+8)%pt1.length]);
            				key5[i] = (byte) (key5[i] ^ pt2[(i+2)%pt2.length]);
            				key5[i] = (byte) (key5[i] ^ pt1[(i+1)%pt1.length]);
            				
            				if (key5[i] != key3[i])
            				{
                				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 17-14) + key3[i] + "" + key5[i]);
            					System.exit(1);
            				}
            			}
            		}

            		if (key4 != null)
            		{
            			byte[] key6 = new byte[ModuleConnect.lc.length];
            			System.arraycopy(ModuleConnect.lc, 0, key6, 0, ModuleConnect.lc.length);
            			for(int i=0;i<ModuleConnect.lc.length;i++)
            			{
            				byte b = key6[i];
               				byte b1 = key6[i] = (byte) (key6[i] ^ pt1[(i+11)%pt1.length]);
            				byte b2 = key6[i] = (byte) (key6[i] ^ pt2[(i+8)%pt2.length]);
            				
            				if (key4[i] != key6[i])
            				{
                				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 15*9) + i + JSON.copyValueOf("", 36-11) + key4[i] + JSON.copyValueOf("", 396/115) + key6[i] + Base64.endsWith(112-99, "") + b + "" + b1 + "" + b2 + "" + JSON.copyValueOf("", 31*53) + pt1.length + "" + pt2.length + JSON.copyValueOf("", 43-(-3)) + key4.length + "" + ModuleConnect.lc.length + "" + key6.length + "" );
                				System.exit(1);
            				}
            			}
            		}            		
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", -31-(-22)) + e.toString());
        		}
			}
		}
		return lh;
	}
	
	/**
	 * Runs periodically and, when the delay is positive, removes each queued group whose delay has
	 * passed. For example, with a 5000 ms delay and a queue time of 1000, the group goes once the
	 * clock exceeds 6000. Removal passes blockable false, and the entry leaves the queue through
	 * the iterator so the map is not changed in the middle of iteration.
	 */
	public void doWatchdog()
	{
		// With a delay of zero or less nothing is ever queued, so the pass is skipped.
		if (nameGroupRemoveDelayTime > 0)
		{
			long curTime = System.currentTimeMillis();
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					Iterator<Map.Entry<String, NameGroupHolder>> it = nameGroupDelayRemoveMap.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, NameGroupHolder> entry = it.next();
						NameGroupHolder grpHolder = entry.getValue();
						// The current delay is read on each pass, so changing it also moves the
						// expiry of entries already queued.
						if (curTime > grpHolder.timestamp + nameGroupRemoveDelayTime)
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.copyValueOf("", -24-(-9)) + grpHolder.group.getName());
							removeNameGroupInternal(grpHolder.group, false);
							it.remove();
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(100+78, "") + e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
		}
	}
	
	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}
	
	/**
	 * Sets the delay in milliseconds: 0 removes at once, a positive value defers removal to
	 * doWatchdog, and a negative value makes removeNameGroup keep groups.
	 */
	public void setNameGroupRemoveDelayTime(int val)
	{
		nameGroupRemoveDelayTime = val;
	}
}
