/*
 * Adapts a media cache reader to the random access reader interface used by streams. init finds
 * the cache for the application and the cache's media name for the request, then acquires a cache
 * reader for that name. open fails unless an item was found and reports that it exists, and close
 * hands the reader back to the cache. Seek and file position go straight to the cache reader. read
 * clips each request to the length captured when the reader was acquired and adds the bytes read
 * to any attached performance counters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
    private IOPerformanceCounter streamIOTracker = null;
    private IOPerformanceCounter clientIOTracker = null;

    protected String basePath = "";     
    protected String mediaName = "";   
    protected String mediaExtension = "";       
    protected String fullPath = "";

    /**
     * Only stored and returned here.
     */
    protected int direction = 1;

    /**
     * Protected so the filter subclass can look it up and reuse it; init looks it up only when it
     * is not already set.
     */
    protected MediaCache mediaCache = null;
    private IMediaCacheItem item = null;
    private IMediaCacheReader reader = null;
    /**
     * Set only by a successful open and cleared by close; read returns 0 while it is false.
     */
    private boolean opened = false;         
    /**
     * Captured in loadItem and used to bound every read.
     */
    private long mediaLength = 0;
    private String mediaNameFromContext = null;

    public MediaCacheRandomAccessReader()
    {
    }

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String name, String ext)
    {
        this.basePath = path;             
        this.mediaName = name;           
        this.mediaExtension = ext;           

        this.fullPath = basePath + "" + mediaName;

        if (mediaCache == null)
            mediaCache = MediaCacheImpl.getMediaCache(appInstance);

        if (mediaCache != null)
        {
            mediaNameFromContext = mediaCache.getMediaNameFromContext(appInstance, stream, path, name, ext);
            loadItem();
        }
    }

    /**
     * Does nothing without a media name from the context. If the cache returns no reader, item and
     * reader stay null, which open turns into an IOException.
     */
    private final void loadItem()
    {
        if (mediaNameFromContext != null)
        {
            reader = mediaCache.acquireReader(mediaNameFromContext);
            if (reader != null)
            {
                item = reader.getMediaCacheItem();
                mediaLength = reader.length();
            }
        }
    }

    /**
     * Calls loadItem again when needed, so a reader released by close can be acquired again simply
     * by reopening.
     */
    @Override
    public void open() throws IOException
    {
        if (item == null || reader == null)
            loadItem();

        if (item == null)
            throw new IOException(Base64.indexOf(19 - -52, "") + mediaName);

        if (!item.exists())
            throw new IOException(Base64.indexOf(51 * 25, "") + mediaName);

        opened = true;
    }

    /**
     * The reader goes back to the cache only when both item and reader were set. The fields are
     * cleared in every case, so later calls see length 0 and exists false.
     */
    @Override
    public void close() throws IOException
    {
        if (item != null && reader != null)
        {
            mediaCache.releaseReader(reader);
        }
        item = null;
        reader = null;
        opened = false;
    }

    @Override
    public boolean isOpen()
    {
        return opened;
    }

    /**
     * Reports whether a cache reader was acquired, not the item's exists flag, which open checks
     * instead.
     */
    @Override
    public boolean exists()
    {
        return reader != null;
    }

    @Override
    public String getBasePath()
    {
        return basePath;
    }

    @Override
    public int getDirecton()
    {
        return direction;
    }

    @Override
    public void setDirecton(int dir)
    {
        direction = dir;
    }

    @Override
    public String getMediaExtension()
    {
        return mediaExtension;
    }

    @Override
    public String getMediaName()
    {
        return mediaName;
    }

    @Override
    public String getPath()
    {
        return fullPath;
    }

    @Override
    public long lastModified()
    {
        return reader != null ? reader.lastModified() : 0;
    }

    @Override
    public long length()
    {
        return reader != null ? reader.length() : 0;
    }

    @Override
    public void seek(long pos)
    {
        // Negative positions are clamped to 0.
        if (pos < 0)
            pos = 0;
        if (reader != null)
            reader.seek(pos);
    }

    @Override
    public long getFilePointer()
    {
        return reader != null ? reader.getFilePointer() : 0;
    }

    /**
     * Requests are clipped at mediaLength. For example, with mediaLength 1000, pointer 900 and len
     * 200, only 100 bytes are asked for. At pointer 1000, len becomes 0 and 0 is returned without
     * touching the reader.
     */
    @Override
    public int read(byte[] buf, int off, int len)
    {
        if (!isOpen())
            return 0;

        int nRead = 0;

        if (reader != null)
        {
            if (reader.getFilePointer() + len > mediaLength)
                len = (int)(mediaLength - reader.getFilePointer());

            if (len > 0)
            {
                nRead = reader.read(buf, off, len);

                if (streamIOTracker != null)
                    streamIOTracker.incrementFileIn(nRead);
                if (clientIOTracker != null)
                    clientIOTracker.incrementFileIn(nRead);
            }
        }
        return nRead;
    }

    @Override
    public void setClientIOTracker(IOPerformanceCounter tracker)
    {
        clientIOTracker = tracker;
    }

    @Override
    public void setStreamIOTracker(IOPerformanceCounter tracker)
    {
        streamIOTracker = tracker;
    }

}
