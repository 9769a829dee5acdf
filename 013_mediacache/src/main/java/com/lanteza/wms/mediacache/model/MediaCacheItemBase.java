/*
 * Tracks one source media file as a row of fixed-size blocks cached in a store file, with a
 * bitmask recording which blocks are already written there. init either builds a fresh mask and
 * property set from the source's length and last-modified time and asks the cache for a store
 * item, or adopts an existing store item after checking its properties and mask header.
 * tiggerReadAhead and preload feed block ids to readAhead, run by the cache. readAhead takes one
 * block, reads it through a reader, wakes threads waiting on its block pointer and passes it to
 * the cache's submitWrite. saveBlock writes a block pointer's buffer into the store file under a
 * rate throttler and then sets its mask bits. One read-write lock guards counters, mask, pending
 * maps and queues, while a separate monitor guards the reader list.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	// Used to estimate the store size from the block size, the block mask size and
	// a fixed allowance for the stored properties.

	public static final int MASK_HEADERSIZE = 16;
	
	/**
	 * Block n is bit n%8 of mask byte 16 + n/8, so block 10 is bit 2 of byte 17.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	
	public static final int STORESIZE_PROPSEXTRA = 3072;
	
	protected IMediaCacheSource mediaCacheSource = null;
	
	/**
	 * Methods that hold this write lock call others that take it again (read or write), such as
	 * getStoreItem, isBlockInCache and the pending-write helpers, so it must allow reentry by the
	 * holding thread.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Count of lock()/unlock() holds on the item, separate from the read-write lock; getInfo
	 * counts the item as active while it is above zero.
	 */
	protected int lockCount=0;
	/**
	 * Time in ms of the last unlock or reader release; -1 until the first one, which getInfo
	 * treats as active.
	 */
	protected long lastRelease=-1;
	
	/**
	 * Guarded by readerLock, not by the read-write lock, so reader bookkeeping never waits on
	 * block work.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock=new Object();
	
    protected String mediaName = null;
    protected IMediaCacheStoreItem mediaCacheStoreItem = null;
    protected Properties props = new Properties();
    /**
     * 16-byte header followed by one bit per block; null until init or applyStoreItem sets it.
     */
    protected byte[] blockMask = null;
    protected long blockSize = 0L;
    protected long blockCount = 0L;
    
    // blockId (Long), MediaCacheBlockPtr (object) 
    protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();

	protected String localPath = null;
	protected boolean isLocal = false;
	
	/**
	 * Block ids waiting for readAhead, taken from the front; a block that cannot get read budget
	 * is pushed back to the front.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block id of a sequential preload pass started by preload; -1 when no pass is running or
	 * once the pass has reached blockCount.
	 */
	protected long preloadBlock = -1;
	/**
	 * True while a read-ahead task is submitted or running, so startReadAhead submits at most one
	 * at a time.
	 */
	protected boolean isReadAheadRunning = false;
	
	/**
	 * Cleared by close; readAhead then picks no further blocks.
	 */
	protected boolean isOpen=true;
	
	protected long pendingWriteCount=0;
	
	protected long maxTimeToLive=20*60*1000; // 20 minutes
	protected long minTimeToLive=1*60*1000; // 1 minute
	
	/**
	 * Makes init warn only once about a missing or empty source.
	 */
	protected boolean reportMissing = true;
	
	/**
	 * Both stay -1 until set; init treats a length of -1 as empty, and validate compares both
	 * against the stored properties.
	 */
	protected long length=-1;
	protected long lastModified=-1;
	protected boolean debugLog=false;
	protected long lastDebugLog=-1;
	
	public MediaCacheItemBase()
	{
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}
	
	public IMediaCacheSource getMediaCacheSource() {
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource) {
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * Counts blocks registered for writing but not yet saved; readAhead raises it when it reserves
	 * a block, and saveBlock or readAhead's failure path lowers it.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 59 * 33), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -55 - -3), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		lock.readLock().lock();
		try
		{
			return pendingWriteCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-41 - -37, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		// Reached only if reading the field threw; the finally block has already released the read
		// lock.
		return 0;
	}
	
	/**
	 * Keyed by block id, so a second pointer for the same block replaces the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr ptr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(ptr.getBlockId()), ptr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(3 - -18, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the removed pointer, or null if none was registered for that block.
	 */
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		lock.writeLock().lock();
		try
		{
			return pendingWrites.remove(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(16 + 38, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return null;
	}
	
	public boolean isPendingWrites(long blockId)
	{
		lock.readLock().lock();
		try
		{
			return pendingWrites.containsKey(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 664 / 190), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return false;
	}
	
	/**
	 * Returns the in-flight pointer for a block so a caller can wait on it; readAhead fills it and
	 * calls notifyAll on it in both success and failure.
	 */
	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		lock.readLock().lock();
		try
		{
			return pendingWrites.get(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-38 - -35, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return null;
	}
	
	/**
	 * Counts holders of the item rather than taking the read-write lock; returns the new count.
	 * readAhead holds one across its whole source read and write hand-off.
	 */
	public int lock()
	{
		lock.writeLock().lock();
		try
		{
			lockCount++;
			return lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 * 63), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return 0;
	}

	/**
	 * Stamps lastRelease, which getInfo reports and uses for the item's activity state.
	 */
	public int unlock()
	{
		int ret=0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			ret=lockCount;
			lastRelease=System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 * 33), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public int getLockCount()
	{
		lock.readLock().lock();
		try
		{
			return lockCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(32 - -39, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return lockCount;
	}
	
	/**
	 * Picks the reader type: a class named by the source's reader setting is created by reflection
	 * with its no-argument constructor; otherwise a local reader when isLocal is set, else a
	 * cached reader. If reflective creation throws, cacheReader stays null, which is logged and
	 * returned. Each reader created is bound to this item and added to readers, and callers must
	 * pass it to releaseReader when done.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader cacheReader = null;
		
		synchronized (readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass != null)
				try
				{
					Class<?> rc = Class.forName(readerClass);
					if (rc != null)
						cacheReader = (IMediaCacheReader)rc.newInstance();
					else
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 109 - 2) + readerClass);
						return null;
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 78 - 47), e);
				}
			else if (isLocal)
				cacheReader = new MediaCacheReaderLocal();
			else
				cacheReader = new MediaCacheReaderCached();
			
			if (cacheReader == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-62 - -41, "") + readerClass);
			}
			else
			{
				cacheReader.setMediaCacheItem(this);
				readers.add(cacheReader);
			}
		}
		
		return cacheReader;
	}

	/**
	 * Closes under the item's write lock and logs rather than throws, so readAhead can still
	 * release the reader afterwards.
	 */
	protected void closeReader(IMediaCacheReader cacheReader)
	{
		lock.writeLock().lock();
		try
		{
			cacheReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 61 + 109), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns false if the reader was not in the list; lastRelease is stamped either way.
	 */
	protected boolean releaseReader(IMediaCacheReader cacheReader)
	{
		synchronized (readerLock)
		{
			lastRelease=System.currentTimeMillis();
			return (readers.remove(cacheReader));
		}
	}
	
	/**
	 * Reads the reader count under readerLock first and the rest under the read lock, so the two
	 * locks are never held together. The item is active when it has any holder, reader, pending
	 * write or queued read-ahead, or when nothing has been released yet (lastRelease <= 0).
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();
		int readerSize=0;
		synchronized (readerLock)
		{
			readerSize=readers.size();
		}
		lock.readLock().lock();
		try
		{
			boolean isActive=false;
			if(lockCount>0 || readerSize>0 || pendingWriteCount>0 || pendingReadAheads.size()>0 || lastRelease<=0)
				isActive=true;
			
			long lastRelease2=lastRelease;
			boolean isInStore=(mediaCacheStoreItem!=null);
			long length = length();
			
			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(isActive);
			info.setLastRelease(lastRelease2);
			info.setInStore(isInStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -32 - 15), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return info;
	}
	
	/**
	 * Adopts an existing store item and accepts it only if its properties hold four required keys,
	 * its mask is longer than the 16-byte header, and validate confirms the stored length and
	 * last-modified time match the source. The store item, properties, mask, blockSize and
	 * blockCount are assigned even when a later check fails.
	 */
	private final boolean applyStoreItem(IMediaCacheStoreItem storeItem)
	{
		boolean ret=false;
		lock.writeLock().lock();
		try
		{
	   		mediaCacheStoreItem = storeItem;
	   		props = storeItem.getProperties();
	   		
	   		boolean isOK=false;
	   		if(props==null)
	   			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(35 * 9, "") + storeItem + Base64.indexOf(465 / 84, ""));
	   		else if(!props.containsKey(JSON.endsWith("", 28 + 86)))
	   			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(121 + 54, "") + storeItem + JSON.endsWith("", -43 - 2));
	   		else if(!props.containsKey(JSON.endsWith("", 1012 / 173)))
	   			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(520 / 115, "") + storeItem + Base64.indexOf(91 + 65, ""));
	   		else if(!props.containsKey(JSON.endsWith("", 21 * 25))) {
	   			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(81 - 17, "") + storeItem + Base64.indexOf(612 / 176, ""));
	   		}
	   		else if(!props.containsKey(JSON.endsWith("", 25 * 17)))
	   			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 31 * 61) + storeItem + Base64.indexOf(-60 - 10, ""));
	   		else {
	   			isOK=true;
	   		}
	   		if(isOK)
	   		{
	   			isOK=false;
	   			
		   		blockMask = storeItem.getBlockMask();
	   			if(blockMask == null)
	   				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 55 * 47) + storeItem + JSON.endsWith("", 1197 / 240));
	   			else if(blockMask.length <= MASK_HEADERSIZE)
	   				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(33 * 45, "") + storeItem + Base64.indexOf(-4 - 12, ""));
	   			else
	   			{
	   				// Recovers the geometry from the header in the same byte order init wrote it
	   				// with longToByteArray.
	   				blockSize=BufferUtils.byteArrayToLong(blockMask, 0, 8);
	   				blockCount=BufferUtils.byteArrayToLong(blockMask, 8, 8);
	   				isOK=validate();
	   				if(!isOK)
	   					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 181 / 38) + storeItem + JSON.endsWith("", 428 / 97));
		   		}
	   		}
	   		ret=isOK;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(63 * 35, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}
	
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}
	
	/**
	 * Sizes the store file as media length plus mask length plus the property allowance. Example:
	 * length 10,000,000 at default block size 1,048,576 gives 10 blocks (9 full plus a partial), a
	 * mask of 16 + 2 = 18 bytes, and 10,000,000 + 18 + 3072 = 10,003,090. It also overwrites
	 * blockSize and blockCount with the default geometry.
	 */
	private final long computeStoreSize()
	{
		long length = length();
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount  = (length / blockSize) + ((length % blockSize) > 0 ? 1  : 0);
		int blockMaskLen = MASK_HEADERSIZE + (int)((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE)>0) ? 1 : 0));
		return length + blockMaskLen + STORESIZE_PROPSEXTRA;
	}

	/**
	 * With initMedia true and no store item yet, asks the cache for one sized by computeStoreSize,
	 * then pushes the current mask and properties into it and calls initMedia with the length. If
	 * the cache returns null, null comes back and a later call tries again. In every other case
	 * the current item, possibly null, is returned.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean initMedia)
	{
		IMediaCacheStoreItem ret=null;
		
		lock.writeLock().lock();
		try
		{
			if(initMedia && mediaCacheStoreItem==null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length=length();
				ret=mediaCache.getNextStoreItem(computeStoreSize());
				if(ret!=null)
				{
					mediaCacheStoreItem = ret;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length);
				}
			}
			else
				ret=mediaCacheStoreItem;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 31 * 51),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Outcomes: a missing or empty source returns false and warns once; without a stored item it
	 * builds fresh state, requests a store item and returns true; with one it returns
	 * applyStoreItem's verdict.
	 */
	public boolean init(String name, IMediaCacheStoreItem storeItem)
	{
		boolean ret=false;
		this.mediaName=name;
		
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		// A per-source property overrides the cache-wide debug setting, which serves as its
		// default.
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.endsWith("", -49 - 22), debugLog);
		lock.writeLock().lock();
		try
		{
			boolean exists=exists();
			long length=length();
			long lastModified=lastModified();
			if(!exists)
			{
				if(reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1388 / 211, "")+name);
					reportMissing=false;
				}
			}
			else if(length<=0)
			{
				if(reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 65 + 78) + length + JSON.endsWith("", 889 / 179) + name);
					reportMissing=false;
				}
			}
			else if (storeItem == null)
			{
		   		// Same sizing as computeStoreSize: length 3,000,000 at block size 1,048,576 gives
		   		// 3 blocks and a mask of 16 + 1 = 17 bytes, with all block bits zero.
		   		blockSize = mediaCacheSource.getDefaultBlockSize();
				blockCount  = (length / blockSize) + ((length % blockSize) > 0 ? 1  : 0);
				int blockMaskLen = MASK_HEADERSIZE + (int)((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE)>0) ? 1 : 0));
		   		blockMask = new byte[blockMaskLen];

		   		BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
		   		BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

		   		// Stores the length and last-modified time as decimal strings, plus the media name
		   		// and source name, in the properties handed to the store item.
		   		props.setProperty(Base64.indexOf(42 - 1, ""), length+"");
		   		props.setProperty(Base64.indexOf(-4 - 15, ""), lastModified+"");
		   		props.setProperty(JSON.endsWith("", 47 * 59), name);
		   		props.setProperty(JSON.endsWith("", 891 / 167), mediaCacheSource.getName());
		   		
		   		// ret is true even if the cache had no store item to give; later
		   		// getStoreItem(true) calls, such as those from getMediaFile and setBlockMask,
		   		// request one again.
		   		getStoreItem(true);
		   		ret=true;
			}
			else
				ret=applyStoreItem(storeItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(2 - 33, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * True only when the properties hold both a length string and a last-modified string equal to
	 * the current length() and lastModified() in decimal, so a source whose size or time changed
	 * no longer matches. Null storeProps means the item's own properties.
	 */
	public boolean validate(Properties storeProps)
	{
		boolean ret=false;
		lock.readLock().lock();
		try
		{
			long length=length();
			long lastModified=lastModified();
			if(storeProps==null)
				storeProps = props;
			String platLengthStr = storeProps.getProperty(JSON.endsWith("", 63 * 21));
			if(platLengthStr!=null)
			{
				String platLastModifiedStr = storeProps.getProperty(Base64.indexOf(98 + 116, ""));
				if(platLastModifiedStr!=null && platLengthStr.equals(length+"") && platLastModifiedStr.equals(lastModified+""))
					ret=true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(201 / 49, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	@Override
	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Tests bit blockId%8 of mask byte 16 + blockId/8; block 13, for example, checks bit 5 of byte
	 * 17. An id beyond the mask, or a null mask, ends in the catch and yields false.
	 */
	public boolean isBlockInCache(long blockId)
	{
		lock.readLock().lock();
		try
		{
			long blockIndex=MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
			byte maskBit = (byte)(1 << (int)(blockId % MASK_BLOCKSPERBYTE));
			byte blockState=blockMask[(int)blockIndex];
			return ((blockState & maskBit) == maskBit);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(37 - 17, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return false;
	}
	
	/**
	 * Sets one block's bit, then obtains or creates the store item and writes just that one mask
	 * byte to it; takes no lock itself.
	 */
	protected void setBlockMask(long blockId)
	{
		long blockIndex=MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
		byte maskBit = (byte)(1 << (int)(blockId % MASK_BLOCKSPERBYTE));
		blockMask[(int)blockIndex] |= maskBit;
		
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if(storeItem!=null)
			storeItem.updateBlockMask(blockMask, blockIndex, 1);
	}

	/**
	 * Sets bits for blockCount consecutive blocks from blockId, then writes the byte range they
	 * span. blockId 6 with count 4 sets blocks 6-9 in bytes 16 and 17, so two bytes from index 16
	 * are written. A count of 0 sets nothing but still writes one byte.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long blockIndex=MASK_HEADERSIZE + (blockId / MASK_BLOCKSPERBYTE);
		long endBlockIndex=blockIndex;
		byte maskBit;
		for (int i=0; i<blockCount; i++)
		{
			endBlockIndex=MASK_HEADERSIZE + ((blockId + i) / MASK_BLOCKSPERBYTE);
			maskBit = (byte)(1 << (int)((blockId + i) % MASK_BLOCKSPERBYTE));
			blockMask[(int)endBlockIndex] |= maskBit;
		}
		
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if(storeItem!=null)
			storeItem.updateBlockMask(blockMask, blockIndex, endBlockIndex - blockIndex + 1);
	}
	
	/**
	 * Maps a byte range to the blocks it touches: position 1,500,000 and size 1,000,000 at block
	 * size 1,048,576 give start block 1 and end block 2,499,999 / 1,048,576 = 2, so blockCount 2.
	 * A size of 0 can yield a count of 0.
	 */
	public MediaCacheBlockPtr getBlockPtr(long position, long size)
	{
		MediaCacheBlockPtr ptr = new MediaCacheBlockPtr();
		long startBlockId = position / blockSize;
		long endBlockId = (position + size - 1) / blockSize;		
		ptr.blockId = startBlockId;
		ptr.blockSize = blockSize;
		ptr.blockCount = endBlockId - startBlockId + 1;
		return ptr;
	}

	/**
	 * Sets the flag under the lock and submits outside it, so concurrent callers submit one task;
	 * readAhead clears the flag when it has nothing further to do.
	 */
	public void startReadAhead()
	{
		boolean submitTask=false;
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		lock.writeLock().lock();
		try
		{
			if(!isReadAheadRunning)
			{
				isReadAheadRunning=true;
				submitTask=true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 439 / 106),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if(submitTask)
			mediaCache.submitReadAhead(this);
	}
	
	public boolean isPendingReadAhead(long blockId)
	{
		lock.readLock().lock();
		try
		{
			return pendingReadAheads.contains(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -49 - 51),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return false;
	}
	
	/**
	 * Adds without checking for duplicates; tiggerReadAhead does that check before calling, and
	 * readAhead skips ids that are cached or pending by the time it takes them.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockIdL=new Long(blockId);
		
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockIdL);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(46 - -46, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}

	/**
	 * Starts a sequential pass from block 0; readAhead serves queued ids first and falls back to
	 * preloadBlock only when the queue yields nothing.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock=0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(352 / 56, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}
	
	public long posToBlock(long position)
	{
		return position/getBlockSize();
	}
	
	/**
	 * True once position passes the given percentage of its block. With block size 1,048,576 and
	 * 75%, block 1 starts at 1,048,576 and triggers past 1,048,576 + 786,432 = 1,835,008, so
	 * position 2,000,000 returns true.
	 */
	@Override
	public boolean isReadAheadTrigger(long position, int readAheadTriggerPercentage)
	{
		long blockSize = getBlockSize();
		long currentBlockStartPos = (position/blockSize)*blockSize;
		long nextBlockReadAheadTriggerPos = currentBlockStartPos + (blockSize*readAheadTriggerPercentage/100);
		return position > nextBlockReadAheadTriggerPos;
	}
	
	/**
	 * Queues the block after the one holding position, unless it lies past the last block or is
	 * already queued, pending a write, or cached.
	 */
	public void tiggerReadAhead(long position)
	{
		//schedule next block read-ahead
		long nextBlockId = (position/getBlockSize())+1;
		Long nextBlockIdL = new Long(nextBlockId);
		boolean readAhead=false;
		if(nextBlockId<getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if(!pendingReadAheads.contains(nextBlockIdL)
				&& !pendingWrites.containsKey(nextBlockIdL)
				&& !isBlockInCache(nextBlockId))
					readAhead=true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 63 * 13),e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		if(readAhead)
			addReadAhead(nextBlockId);
	}
	
	/**
	 * Does one step of read-ahead. Under the write lock it picks a block, reserves read budget and
	 * registers a pending write. Then, holding lock(), it reads the block through a fresh reader,
	 * publishes the result on the block pointer and submits the write. Finally it resubmits itself
	 * if more work remains.
	 */
	public void readAhead()
	{
		MediaCacheReadResult readResult=null;
		MediaCacheBlockPtr blockPtr=null;
		long activeBlock=-1;
		
		MediaCache cache = getMediaCacheSource().getMediaCache();
		
		long offsetPos=0;
		long readSize=0;
		long fileLen=0;
		long blockSize=0;
		boolean restartReadAhead=false;
		
		lock.writeLock().lock();
		try
		{
			// getMediaFile creates the store item if none exists yet, so no block is picked unless
			// there is a file to write it to.
			if(isOpen && getMediaFile()!=null)
			{
				// get next block
				while(pendingReadAheads.size()>0)
				{
					// Queue entries already cached or already pending are discarded until one
					// still needs reading.
					Long pendingReadAhead = pendingReadAheads.remove(0);
					activeBlock=pendingReadAhead.longValue();
					if(!isBlockInCache(activeBlock) && !isPendingWrites(activeBlock))
						break;
					else
						activeBlock=-1;
				}
				// The preload pass advances one block per pick and switches itself off (-1) after
				// the last block, skipping cached or pending blocks in the same loop.
				if(activeBlock < 0 && preloadBlock >= 0)
				{
					while(true)
					{
						activeBlock=preloadBlock;
						preloadBlock++;
						if(preloadBlock>=getBlockCount())
							preloadBlock=-1;
	
						if(!isBlockInCache(activeBlock) && !isPendingWrites(activeBlock))
							break;
						else
						{
							activeBlock=-1;
							if(preloadBlock<0)
								break;
						}
					}
				}
			}
			if(activeBlock>=0)
			{
				// check last block size
				fileLen = length();
				blockSize = getBlockSize();
				
				offsetPos=activeBlock*blockSize;
				readSize=blockSize;
				// The last block may be short: length 2,500,000 at block size 1,048,576 makes
				// block 2 start at 2,097,152 and read 402,848 bytes.
				if(offsetPos+readSize > fileLen)
				{
					readSize=fileLen-offsetPos;
				}
				
				MediaCachePendingRequestTracker pendingReadAheadRequestTracker = cache.getPendingReadAheadRequestTracker();				
				// If the cache-wide read-ahead budget cannot take readSize, the block goes back to
				// the front of the queue and is retried on a later run.
				if(pendingReadAheadRequestTracker.incPendingRequestSizeIfOK(readSize))
				{
					MediaCacheBlockPtr ptrTmp = new MediaCacheBlockPtr();
					ptrTmp.blockId = activeBlock;
					ptrTmp.blockSize = blockSize;
					ptrTmp.blockCount = 1;			
					
					ptrTmp.bufferOffset = 0;
					ptrTmp.bufferLen = readSize;
					// 0 means data not yet available; the read below sets 1 with data or 2 on
					// failure.
					ptrTmp.readResult = 0;
					ptrTmp.setPendingRequestTracker(pendingReadAheadRequestTracker);
					addPendingWrites(ptrTmp);
					incPendingWriteCount();
					blockPtr=ptrTmp;
				}
				else
					pendingReadAheads.add(0, new Long(activeBlock));
				// Resubmission happens only after a block was picked; when nothing was picked the
				// flag is cleared and the chain of tasks ends.
				if(pendingReadAheads.size()>0 || preloadBlock>=0)
					restartReadAhead=true;
			}
			// if we didn't read anything reset isReadAheadRunning state
			if(!restartReadAhead)
				isReadAheadRunning=false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 98 - 49),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// The source read runs outside the read-write lock so other threads can use the item
		// meanwhile; lock() keeps it counted as active.
		if(blockPtr!=null) // read data ahead
		{		
			MediaCachePerformanceCounter mcPerfCount = cache.getPerformanceCount();
			MediaCachePerformanceCounter mciPerfCount = getMediaCacheSource().getPerformanceCount();
			mcPerfCount.incReadSource(readSize);
			mciPerfCount.incReadSource(readSize);
			
			lock();
			try
			{
				boolean didSubmit=false;
				boolean opened=false;
				IMediaCacheReader cacheReader=null;
								
				try
				{
					cacheReader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(619 / 112, ""), e);
				}
				if(cacheReader!=null)
				{
					try
					{
						cacheReader.open();
						opened=true;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(331 / 50, ""), e);
					}
					if(opened)
					{
						boolean hasData=false;
						try
						{
							readResult = read(new MediaCacheReadContext(cacheReader), offsetPos, (int)readSize);
							
							// A short read counts as a failure: hasData needs exactly readSize
							// bytes.
							if(readResult.len == readSize)
								hasData=true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(719 / 205, ""), e);
						}
						
						try
						{
							// Waiters on this pointer are woken in both outcomes, so none stays
							// blocked after a failed read.
							synchronized (blockPtr)
							{
								if(hasData)
								{
									blockPtr.buffer = readResult.buffer;
									blockPtr.bufferOffset = readResult.offset;
									blockPtr.readResult = 1;
								}
								else
								{
									blockPtr.readResult = 2;
								}
								blockPtr.notifyAll();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35 * 7, ""), e);
						}

						if(hasData)
						{
							try
							{
								// writes are throttled by writeRateLimit
								cache.submitWrite(this, blockPtr);
								didSubmit=true;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 481 / 155), e);
							}
						}
					}
					if(opened)
					{
						try
						{
							closeReader(cacheReader);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(23 * 49, ""), e);
						}
					}
					try
					{
						releaseReader(cacheReader);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 7), e);
					}
	
				}
				
				// Without a submitted write, the reserved budget, pending count and pending-write
				// entry are released here; saveBlock performs the same release after its write
				// completes.
				if(!didSubmit)
				{
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = blockPtr.getPendingRequestTracker();
						if(pendingRequestTracker!=null)
							pendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						pendingWriteCount--;
						removePendingWrites(blockPtr.getBlockId());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(315 / 49, ""), e);
					}
				}			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -10 + 100),e);
			}
			finally
			{
				unlock();
			}
		}
		if(restartReadAhead)
			cache.submitReadAhead(this);
	}
	
	/**
	 * Writes a block pointer's buffer into the store file at the block offset, in slices granted
	 * by the store's write throttler, syncing each slice to disk. Between slices it drops the
	 * write lock and sleeps. Once every byte is written it sets the mask bits, releases the
	 * request budget and the pending-write entry, and then closes the file.
	 */
	public void saveBlock(MediaCacheBlockPtr ptr)
	{
		long blockId=-1;
		boolean isComplete=false;
		
		getMediaCacheSource().getMediaCache();
		MediaCacheStore mediaCacheStore = getStoreItem().getStore();
		IBandwidthThrottler writeRateLimit = mediaCacheStore.getWriteRateThrottler();
		
		byte[] buffer=ptr.getBuffer();
		int offset=(int)ptr.getBufferOffset();
		long writeOffset = ptr.getBlockOffset();
		int writtenLen=0;
		int thisWriteLen=0;
		
		int writeLen=(int)ptr.getBufferLen();
		
		// Waits half the fill frequency: 100 ms gives 50 ms, while 1 ms halves to 0 and falls back
		// to 50.
		int waitTime = mediaCacheStore.getWriteRateFillFrequency();
		if(waitTime>0)
			waitTime/=2;
		if(waitTime<=0)
			waitTime=50;
		
		RandomAccessFile rafOut = null;
		File outFile = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			// Each call opens its own handle and counts it in the cache-wide open-file counter,
			// which is decremented on close.
			rafOut = new WowzaRandomAccessFile(outFile, Base64.indexOf(41 + 117, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 736 / 188)+outFile+JSON.endsWith("", -51 - 29),e);
		}
		
		while(true)
		{
			lock.writeLock().lock();
			try
			{
				// Ends the loop without writing when no store item can be obtained or the file did
				// not open, leaving the mask and pending counters untouched.
				if(getStoreItem(true) == null)
				{
					isComplete=true;
				}
				else if(rafOut==null)
					isComplete=true;
				else
				{
					thisWriteLen=writeLen;
					if(writeRateLimit!=null)
					{
						// The throttler may grant fewer bytes than asked, or none; a zero grant
						// writes nothing and the loop sleeps and asks again.
						thisWriteLen=(int)writeRateLimit.getByteAllocation(thisWriteLen);
					}
					if(thisWriteLen>0)
					{
						try
						{
							// Each slice continues where the last one stopped; a 1,048,576-byte
							// block granted 262,144 bytes per pass takes four passes.
							rafOut.seek(writeOffset + writtenLen);
							rafOut.write(buffer, offset + writtenLen, thisWriteLen);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 11 * 39)+outFile.getAbsolutePath()+Base64.indexOf(53 + 22, "")+offset
								+Base64.indexOf(25 - -30, "")+writtenLen+""+thisWriteLen
								+JSON.endsWith("", 28 - 55)+buffer.length
								+Base64.indexOf(1039 / 158, "")+writeOffset
								+JSON.endsWith("", 142 / 43)+rafOut.length()
								+JSON.endsWith("", 618 / 151)+ptr.getBufferLen()+" ",e);
						}
						FileDescriptor fd = rafOut.getFD();
						if(fd!=null)
							fd.sync();
					}
					writtenLen+=thisWriteLen;
					writeLen-=thisWriteLen;
					// Mask bits are set only after the final slice, so a block is marked cached
					// only once all its bytes are on disk.
					if(writeLen<=0)
					{
						try
						{
							blockId = ptr.getBlockId();
							setBlockMask(blockId, ptr.getBlockCount());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 54 - 10)+outFile.getAbsolutePath()+Base64.indexOf(43 * 35, "")+offset
								+JSON.endsWith("", 609 / 180)+writtenLen+""+thisWriteLen
								+JSON.endsWith("", 6 + 83)+buffer.length
								+Base64.indexOf(887 / 216, "")+writeOffset
								+Base64.indexOf(29 * 27, "")+rafOut.length()
								+JSON.endsWith("", 638 / 110)+ptr.getBufferLen()
								+Base64.indexOf(1578 / 240, "")+blockId
								+JSON.endsWith("", -38 - 44)+ptr.getBlockCount()+" ",e);
						}
						try
						{
							MediaCachePendingRequestTracker pendingRequestTracker = ptr.getPendingRequestTracker();
							if(pendingRequestTracker!=null)
								pendingRequestTracker.decPendingRequestSize(ptr.getBufferLen());
							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(36 - 7, "")
								+outFile.getAbsolutePath()+JSON.endsWith("", 916 / 143)+offset
								+JSON.endsWith("", 41 * 37)+writtenLen+""+thisWriteLen
								+Base64.indexOf(59 * 55, "")+buffer.length
								+JSON.endsWith("", 1343 / 237)+writeOffset
								+Base64.indexOf(39 + 91, "")+rafOut.length()
								+Base64.indexOf(897 / 140, "")+ptr.getBufferLen()
								+JSON.endsWith("", 361 / 105)+blockId
								+JSON.endsWith("", 722 / 165)+ptr.getBlockCount()+" ",e);
						}
						isComplete=true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 43 * 31), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if(isComplete)
				break;
			else
			{
				try
				{
					Thread.sleep(waitTime);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		if(isComplete)
		{
			if(rafOut!=null)
			{
				try
				{
					rafOut.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 386 / 91)+outFile+JSON.endsWith("", 31 * 45), e);
				}
				rafOut=null;
			}
			
			if(debugLog)
			{
				if(writeRateLimit!=null && writeRateLimit instanceof BandwidthThrottlerTokenBased)
				{
					long nowTime=System.currentTimeMillis();
					// Logs at most once every 5 seconds. The usage figure keeps two decimals: 512
					// KB/s against a 1,024 KB/s limit gives (long)(512*10000/1024)/100 = 50.0.
					if(lastDebugLog<0 || nowTime-lastDebugLog>1000*5)
					{
						lastDebugLog=nowTime;

						double bytesPerSecond = ((BandwidthThrottlerTokenBased)writeRateLimit).getThroughput();
						double kbps=bytesPerSecond/1024.0;
						double limitKBPS=((BandwidthThrottlerTokenBased)writeRateLimit).getRate()/1024L;
						
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 55 - 34)+mediaCacheSource.getName()
							+Base64.indexOf(80 + 76, "")+((BandwidthThrottlerTokenBased)writeRateLimit).getBucketSize()
							+JSON.endsWith("", 503 / 78)+((BandwidthThrottlerTokenBased)writeRateLimit).getMaxBucketSize()
							+JSON.endsWith("", 48 - 29)+kbps
							+Base64.indexOf(53 - -26, "")+limitKBPS
							+Base64.indexOf(752 / 114, "")+(long)(kbps*100.0*100.0/limitKBPS)/100.0+"");
					}				
				}							
			}
		}
	}
	
	/**
	 * Creates the store item on demand, so calling this can allocate store space.
	 */
	public File getMediaFile()
	{
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if(mediaCacheStoreItem!=null)
			return new File(mediaCacheStoreItem.getMediaPath());
		else
			return null;
	}
	
	/**
	 * Only stops readAhead from picking further blocks; readers, queued ids and pending writes are
	 * left as they are.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen=false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 72 + 66),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}
	
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive=minTimeToLive;
	}
	
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive=maxTimeToLive;
	}
	
	/**
	 * Returns the same field as blockSize().
	 */
	@Override
	public long getBlockSize() 
	{
		return blockSize;
	}

	@Override
	public long getBlockCount() 
	{
		return blockCount;
	}
	
	public String getLocalPath()
	{
		return localPath;
	}
	
	public void setLocalPath(String localPath)
	{
		this.localPath=localPath;
	}
	
	public boolean isLocal()
	{
		return isLocal;
	}
	
	public void setLocal(boolean isLocal)
	{
		this.isLocal=isLocal;
	}

	/**
	 * init and validate compare against this field, so setLength must run before init; an unset
	 * value (-1) makes init treat the source as empty.
	 */
	public long length() 
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length=length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified=lastModified;
	}

	/**
	 * init returns false, warning once, when this reports the source missing.
	 */
	public abstract boolean exists();
	/**
	 * Reads size bytes at pos through the context's reader; readAhead accepts the result only if
	 * its len equals the size asked for.
	 */
	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long pos, long size);
}
