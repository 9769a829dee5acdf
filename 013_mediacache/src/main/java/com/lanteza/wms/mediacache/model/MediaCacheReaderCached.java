/*
 * Serves reads of a media item block by block, picking one of four paths for each block. It can
 * copy from an in-memory block that another reader is still loading. It can read from the local
 * store file. It can fetch the whole block from the source and hand it to the cache to be written.
 * When the cache's pending-write budget is full, it reads the requested bytes straight from the
 * source. The store file handle is shared under `lock` and reopened lazily. Callers must call
 * open() before read(), which advances the base class's pos by the bytes delivered and may start
 * read-ahead.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
    /**
     * Snapshot of the item length taken in open(); read() clamps against it, so with the initial 0
     * a read before open() returns 0.
     */
    protected long length = 0;
    /**
     * Handle on the store file, guarded by `lock`; null when closed or when opening failed.
     */
    protected RandomAccessFile filePtr = null;

    /**
     * Block id at which read-ahead last fired, so it fires at most once per block; -1 lets the
     * first block trigger it.
     */
    protected long lastReadAheadBlockId = -1;

    /**
     * Set by close(); checked after a store read so that a handle reopened by ensureOpen is closed
     * again.
     */
    protected boolean isClose = false;
    
    protected Object lock = new Object();

    public MediaCacheReaderCached()
    {
    }

    @Override
    public void open()
    {
    	// Length is captured first because every read() clamp depends on it; a null media file
    	// leaves filePtr null and makes read() take the source-only path.
    	length = this.mediaCacheItem.length();
    	openFile(mediaCacheItem.getMediaFile());
    }

    /**
     * Drops any existing handle before opening a new one, keeping MediaCache.openFileCount equal
     * to the handles actually held; an open failure is only logged and leaves filePtr null.
     */
    private final void openFile(File mediaFile)
    {
    	synchronized(lock)
    	{
	        if (filePtr != null)
	        {
	            try
	            {
	                filePtr.close();
	                // Decremented only after close() succeeded.
	                MediaCache.openFileCount.decrementAndGet();
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 789 / 164) + mediaCacheItem.getMediaName() + Base64.indexOf(45 * 57, ""), e);
	            }
	            // Cleared even when close threw, so a broken handle is never reused.
	            filePtr = null;
	        }
	
	        try
	        {
	            if (mediaFile != null)
	            {
	                filePtr = new WowzaRandomAccessFile(mediaFile, "");
	                // Counted only after the constructor returned a handle.
	                MediaCache.openFileCount.incrementAndGet();
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19 + 67) + mediaCacheItem.getMediaName() + JSON.endsWith("", 32 - -47), e);
	        }
    	}
    }

    /**
     * Reopens the store file only if needed and tells the caller whether a handle is now usable;
     * callers already holding `lock` can re-enter because Java monitors are reentrant.
     */
    private final boolean ensureOpen(File mediaFile)
    {
		synchronized(lock)
		{
	        if (filePtr == null)
	            openFile(mediaFile);
	        return filePtr != null;
		}
    }

    private final void closeFile()
    {
    	synchronized(lock)
    	{
	        if (filePtr != null)
	        {
	            try
	            {
	                filePtr.close();
	                MediaCache.openFileCount.decrementAndGet();
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-8 - -64, ""), e);
	            }
	        }
	        // Nulled even after a failed close, so ensureOpen will open a fresh handle.
	        filePtr = null;
    	}
    }

    @Override
    public void close()
    {
    	synchronized(lock)
    	{
    		// Both steps share one critical section, so a store read holding `lock` never sees the
    		// handle closed in the middle of its seek and read.
    		closeFile();
    		isClose = true;
    	}
    }

    @Override
    public long length()
    {
        return this.mediaCacheItem.length();
    }

    @Override
    public long lastModified()
    {
        return this.mediaCacheItem.lastModified();
    }

    /**
     * Returns the bytes copied into buf; the block loop stops at the first block that is not fully
     * delivered, so a short count means later blocks were not attempted.
     */
    @Override
    public int read(byte[] buf, int off, int len)
    {
        int size = 0;

        int leng = len;

        // Clamp to the snapshot length: with length 1000, pos 900 and len 256, leng becomes 100.
        if (pos + leng > length)
        {
            leng = (int) (length - pos);
        }

        // At or past the end nothing is read and pos stays unchanged.
        if (leng <= 0)
        {
            WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 35 * 55));
            return 0;
        }

        IMediaCacheSource mediaCacheSrc = this.mediaCacheItem.getMediaCacheSource();
        MediaCache mediaCache = mediaCacheSrc.getMediaCache();
        MediaCachePerformanceCounter cachePerfCount = mediaCache.getPerformanceCount();
        MediaCachePerformanceCounter perfCount = this.mediaCacheItem.getMediaCacheSource().getPerformanceCount();

        File mediaFile = this.mediaCacheItem.getMediaFile();
        if (mediaFile != null)
        {
            // Gives the first block id and the number of blocks spanning pos up to pos + leng.
            MediaCacheBlockPtr blockPtr = this.mediaCacheItem.getBlockPtr(pos, leng);
            long blockId = blockPtr.getBlockId();
            long blockCount = blockPtr.getBlockCount();

            for (int i = 0; i < blockCount; i++)
            {
                long blockSize = blockPtr.getBlockSize();
                long chunkBlockId = blockId + i;

                // Worked example with blockSize 262144, pos 300000 and leng 500000. Block 1 starts
                // at 262144, so the chunk starts at 300000 with length 224288. Block 2 gives a
                // full 262144. Block 3 starts at 786432 with 13568 left; the three chunks sum to
                // 500000.
                long chunkBlockStartPos = chunkBlockId * blockSize;

                long chunkStartPos = chunkBlockStartPos;
                if (chunkStartPos < pos)
                    chunkStartPos = pos;

                long chunkLen = leng - (chunkStartPos - pos);
                if (chunkLen > blockSize - (chunkStartPos - chunkBlockStartPos))
                    chunkLen = blockSize - (chunkStartPos - chunkBlockStartPos);

                // Only the last block of the item is shorter: if length is 900000, block 3 spans
                // 900000 - 786432 = 113568 bytes.
                long blockLen = blockSize;
                if (chunkBlockStartPos + blockLen > length)
                    blockLen = length - chunkBlockStartPos;

                MediaCacheBlockPtr chunkBlockPendingWritePtr = null;
                boolean isChunkBlockInCache = false;
                MediaCacheBlockPtr chunkBlockReadPtr = null;

                WMSReadWriteLock syncLock = this.mediaCacheItem.getSyncLock();
                // Checking for a pending write, checking the store and registering a new pending
                // write all happen under one write lock. A second reader of the same block
                // therefore finds the first reader's pointer and waits instead of fetching the
                // block again.
                syncLock.writeLock().lock();
                try
                {
                    // check to see if the block is in pending writes
                    chunkBlockPendingWritePtr = this.mediaCacheItem.getPendingWrites(chunkBlockId);
                    // if it isn't then
                    if (chunkBlockPendingWritePtr == null)
                    {
                        // check to see if we have the block in the cache already
                        isChunkBlockInCache = this.mediaCacheItem.isBlockInCache(chunkBlockId);
                        // if not
                        if (!isChunkBlockInCache)
                        {
                            // see if there is enough cache write space available to read the block
                            MediaCachePendingRequestTracker cachePendingRequestTracker = mediaCache.getPendingWriteRequestTracker();
                            // When the cache cannot take blockLen more bytes of pending writes, no
                            // pointer is registered and the chunk falls to the direct source read
                            // at the end.
                            if (cachePendingRequestTracker.incPendingRequestSizeIfOK(blockLen))
                            {
                                // readResult: 0 pending, 1 loaded, 2 failed
                                chunkBlockReadPtr = new MediaCacheBlockPtr();
                                chunkBlockReadPtr.blockId = chunkBlockId;
                                chunkBlockReadPtr.blockSize = blockSize;
                                chunkBlockReadPtr.blockCount = 1L;
                                chunkBlockReadPtr.bufferOffset = 0L;
                                chunkBlockReadPtr.bufferLen = blockLen;
                                chunkBlockReadPtr.readResult = 0;
                                chunkBlockReadPtr.setPendingRequestTracker(cachePendingRequestTracker);
                                this.mediaCacheItem.addPendingWrites(chunkBlockReadPtr);
                                // The registration, the budget increment and this count must all
                                // be undone on the not-submitted path further down.
                                this.mediaCacheItem.incPendingWriteCount();
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                	// Builds a one-line summary from the exception and its first stack frame; the
                	// finally block still releases the write lock.
                	String stackInfo = JSON.endsWith("", 37 * 11);
                	Throwable t = e;
                	if (t != null)
                	{
                    	StackTraceElement[] stack = t.getStackTrace();
                    	if (stack != null && stack.length > 0)
                    	{
                    		stackInfo = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+"";
                    	}
                		stackInfo = t.toString()+Base64.indexOf(303 / 99, "")+stackInfo+"";
                	}

                	WMSLoggerFactory.getLogger(null)
                		.error(JSON.endsWith("", 42 + 16)+stackInfo+Base64.indexOf(59 * 61, ""), e);
                }
                finally
                {
                    syncLock.writeLock().unlock();
                }

                boolean readSuccess = false;

                if (chunkBlockPendingWritePtr != null)
                {
                    // we have the block in memory still being written
                    cachePerfCount.incHitPendingWrites(chunkLen);
                    perfCount.incHitPendingWrites(chunkLen);

                    cachePerfCount.incReadCache(chunkLen);
                    perfCount.incReadCache(chunkLen);

                    byte[] chunkBlockReadBuffer = null;
                    long chunkBlockReadBufferOffset = 0;

                    // Polls in 1 ms waits until the loading reader sets readResult to 1 (loaded)
                    // or 2 (failed). On 2 the buffer stays null, readSuccess stays false and the
                    // block loop ends.
                    while (true)
                    {
                        synchronized (chunkBlockPendingWritePtr)
                        {
                            if (chunkBlockPendingWritePtr.getReadResult() == 0)
                            {
                                try
                                {
                                    chunkBlockPendingWritePtr.wait(1);
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -13 - 47), e);
                                }
                            }
                        }

                        synchronized (chunkBlockPendingWritePtr)
                        {
                            int readResult = chunkBlockPendingWritePtr.getReadResult();
                            if (readResult == 0)
                                continue;
                            if (readResult == 1)
                            {
                                chunkBlockReadBuffer = chunkBlockPendingWritePtr.getBuffer();
                                chunkBlockReadBufferOffset = chunkBlockPendingWritePtr.getBufferOffset();
                            }
                        }
                        break;
                    }

                    if (chunkBlockReadBuffer != null)
                    {
                        // The source index is the buffer's own offset plus the chunk's offset
                        // inside the block; the target index is off plus how far this chunk lies
                        // past pos.
                        System.arraycopy(chunkBlockReadBuffer, (int) (chunkBlockReadBufferOffset + (chunkStartPos - chunkBlockStartPos)), buf, (int) (off + (chunkStartPos - pos)), (int) chunkLen);
                        size += chunkLen;
                        readSuccess = true;
                    }
                }
                else if (isChunkBlockInCache)
                {
                    // we have the block in the store already
                    cachePerfCount.incHitStore(chunkLen);
                    perfCount.incHitStore(chunkLen);

                    cachePerfCount.incReadCache(chunkLen);
                    perfCount.incReadCache(chunkLen);

                    long readLen = 0;

                    long readPos = chunkStartPos;
                    int len2 = (int) chunkLen;

        			// Holding `lock` across seek and read keeps the shared file position
        			// consistent and keeps close() from closing the handle mid-read.
        			synchronized(lock)
        			{
	                    // reopen the store file if it has been closed
	                    if (ensureOpen(mediaFile))
	                    {
	                        try
	                        {
	                            // Seeks to chunkStartPos, the absolute media position, so the
	                            // store file holds each byte at the same offset as in the media.
	                            filePtr.seek(readPos);
	                        }
	                        catch (Exception e)
	                        {
	                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(337 / 103, "") + mediaCacheItem.getMediaName() + "" + filePtr + "" + buf + Base64.indexOf(118 - 80, ""), e);
	                        }
	
	                        do
	                        {
	                            int lenRead = 0;
	
	                            try
	                            {
	                                // Short reads are looped over; a return of 0 or -1, or an
	                                // exception that leaves lenRead at 0, ends the loop.
	                                lenRead = filePtr.read(buf, (int) (off + (chunkStartPos - pos) + readLen), len2);
	                            }
	                            catch (Exception e)
	                            {
	                                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(55 * 5, "") + mediaCacheItem.getMediaName() + "" + filePtr + ""
	                                        + buf + JSON.endsWith("", 42 - 15), e);
	                            }
	
	                            if (lenRead <= 0)
	                                break;
	                            readLen += lenRead;
	                            len2 -= lenRead;
	                        }
	                        while (len2 > 0);
	                        
	                        // close() cannot run while `lock` is held, so isClose here means the
	                        // reader was closed before this read; the handle that ensureOpen
	                        // reopened is released again.
	                        if (isClose)
	                        {
	                        	closeFile();
	                        }
	                    }
        			}

                    size += readLen;

                    // A partial store read still adds its bytes to size but leaves readSuccess
                    // false, which stops the block loop.
                    if (readLen == chunkLen)
                        readSuccess = true;
                }
                else if (chunkBlockReadPtr != null)
                {
                    // we need to read the data from the source
                    // and then cache it.

                    boolean cacheSubmitted = false;
                    try
                    {
                        // Only chunkLen counts as a miss, yet the whole blockLen is counted as a
                        // source read because the entire block is fetched for caching.
                        cachePerfCount.incMissNotInCache(chunkLen);
                        perfCount.incMissNotInCache(chunkLen);

                        cachePerfCount.incReadSource(blockLen);
                        perfCount.incReadSource(blockLen);
                    }
                    catch (Exception e1)
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.indexOf(486 / 97, ""), e1);
                    }

                    boolean readBlockOK = false;
                    MediaCacheReadResult readBlockResult = null;
                    try
                    {
                        // Fetches the full block from its start so it can be cached whole; the
                        // fetch counts as good only when exactly blockLen bytes arrive.
                        readBlockResult = this.mediaCacheItem.read(new MediaCacheReadContext(this), chunkBlockStartPos, (int) blockLen);
                        readBlockOK = readBlockResult.len == blockLen;
                    }

                    catch (Exception e2)
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.indexOf(33 * 61, ""), e2);
                    }

                    if (readBlockOK)
                    {
                        try
                        {
                            System.arraycopy(readBlockResult.buffer, (int) (readBlockResult.offset + (chunkStartPos - chunkBlockStartPos)), buf, (int) (off + (chunkStartPos - pos)), (int) chunkLen);
                            size += chunkLen;
                            readSuccess = true;
                        }
                        catch (Exception e1)
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(125 + 34, ""), e1);
                        }
                    }

                    try
                    {
                        // The result is published under the pointer's monitor with notifyAll
                        // whether the load worked or not. Readers waiting in the pending-write
                        // branch would otherwise poll forever.
                        synchronized (chunkBlockReadPtr)
                        {
                            if (readBlockOK)
                            {
                                chunkBlockReadPtr.buffer = readBlockResult.buffer;
                                chunkBlockReadPtr.bufferOffset = readBlockResult.offset;
                                chunkBlockReadPtr.readResult = 1;
                            }
                            else
                            {
                                chunkBlockReadPtr.readResult = 2;
                            }
                            chunkBlockReadPtr.notifyAll();
                        }
                    }
                    catch (Exception e4)
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.indexOf(43 * 37, ""), e4);
                    }

                    if (readBlockOK)
                    {
                        try
                        {
                            // Once the write is submitted, this reader leaves the pending entry,
                            // the budget and the pending count in place.
                            mediaCache.submitWrite(this.mediaCacheItem, chunkBlockReadPtr);
                            cacheSubmitted = true;
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13 + 24), e);
                        }
                    }

                    // The registration made under the write lock is undone: blockLen goes back to
                    // the tracker and the pending entry is removed, so later reads can retry the
                    // block.
                    if (!cacheSubmitted)
                    {
                        try
                        {
                            MediaCachePendingRequestTracker cachePendingRequestTracker = chunkBlockReadPtr.getPendingRequestTracker();
                            if (cachePendingRequestTracker != null)
                                cachePendingRequestTracker.decPendingRequestSize(chunkBlockReadPtr.getBufferLen());

                            WMSReadWriteLock syncLock2 = this.mediaCacheItem.getSyncLock();
                            syncLock2.writeLock().lock();
                            try
                            {
                                this.mediaCacheItem.decPendingWriteCount();
                                this.mediaCacheItem.removePendingWrites(chunkBlockId);
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1458 / 242, ""), e);
                            }
                            finally
                            {
                                syncLock2.writeLock().unlock();
                            }
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 53), e);
                        }
                    }
                }
                else
                {
                    // bypass reading pending writes or hitting the store altogether and read size bytes directly from the source

                    cachePerfCount.incMissWriteFull(chunkLen);
                    perfCount.incMissWriteFull(chunkLen);
                    
                    cachePerfCount.incReadSource(chunkLen);
                    perfCount.incReadSource(chunkLen);

                    // Reads only the requested chunk and caches nothing.
                    long readLen = this.mediaCacheItem.read(new MediaCacheReadContext(this), chunkStartPos, buf, off + (int) (chunkStartPos - pos), (int) chunkLen);
                    size += readLen;

                    if (readLen == chunkLen)
                        readSuccess = true;
                }

                if (!readSuccess)
                    break;
            }

            if (mediaCacheSrc.isReadAhead())
            {
                // Uses pos + size because pos is only advanced after the loop.
                long newPos = pos + size;
                long newBlockId = this.mediaCacheItem.posToBlock(newPos);

                if (newBlockId != lastReadAheadBlockId)
                {
                    int readAheadTriggerInPercent = mediaCacheSrc.getReadAheadThreshold();
                    // Fires once the new position passes the source's percentage threshold within
                    // its block, and only for a block id not yet triggered.
                    if (this.mediaCacheItem.isReadAheadTrigger(newPos, readAheadTriggerInPercent))
                    {
                        lastReadAheadBlockId = newBlockId;
                        this.mediaCacheItem.tiggerReadAhead(newPos);
                    }
                }
            }
        }
        else
        {
            // Without a store file the whole clamped range is counted as a miss and read from the
            // source in one call.
            cachePerfCount.incMissStoreFull(leng);
            perfCount.incMissStoreFull(leng);
            
            cachePerfCount.incReadSource(leng);
            perfCount.incReadSource(leng);

            long readLen = this.mediaCacheItem.read(new MediaCacheReadContext(this), pos, buf, off, leng);

            size += readLen;
        }

        // pos moves by the bytes actually delivered, not by the requested len.
        pos += size;

        if (size != len)
            WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1284 / 186) + size + "" + len);

        return size;
    }

}
