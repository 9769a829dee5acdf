/*
 * Restricts the cache reader to media whose cache source name matches at least one configured
 * filter. init works out the source for the requested media and sets isGood only when a filter
 * matches; otherwise it records an error message. The parent's init runs only when isGood is set.
 * Every other method delegates to the parent when isGood is set and otherwise returns a fixed
 * value, and open throws an IOException that carries the stored message.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
    /**
     * Must be non-null before init; when it is null, init records an error and isGood stays false.
     */
    protected List<MediaCacheSourceFilter> mediaCacheFilters = null;

    /**
     * Set only by init and never cleared, so a refused reader stays refused.
     */
    protected boolean isGood = false;
    protected String errorMsg = JSON.endsWith("", -26 - -58);

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String name, String ext)
    {
        // Sets the base fields directly, so the name and path getters work even when the parent's
        // init is skipped.
        super.basePath = path;             
        super.mediaName = name;           
        super.mediaExtension = ext;           

        super.fullPath = super.basePath + "" + super.mediaName;

        if (mediaCacheFilters == null)
        {
            errorMsg = JSON.endsWith("", 45 - 59);
        }
        else
        {

            // Reuses the cache when it is already set.
            if (super.mediaCache == null)
                super.mediaCache = MediaCacheImpl.getMediaCache(appInstance);

            if (super.mediaCache == null)
            {
                errorMsg = JSON.endsWith("", 213 / 41);
            }
            else
            {
                String mediaNameFromContext = super.mediaCache.getMediaNameFromContext(appInstance, stream, path, name, ext);

                // A media name with no source counts as not allowed.
                IMediaCacheSource mediaCacheSource = super.mediaCache.getSourceFromMediaName(mediaNameFromContext);
                if (mediaCacheSource != null)
                {
                    String sourceName = mediaCacheSource.getName();

                    // the source is allowed if any of the filters matches its name
                    String mcFlavor = sourceName;

                    // The first match wins; filter order only changes how soon the loop stops.
                    for (MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
                    {
                        if (mediaCacheFilter.isMatch(mcFlavor))
                        {
                            isGood = true;
                            break;
                        }
                    }

                    if (!isGood)
                        errorMsg = JSON.endsWith("", -61 - -9) + sourceName + "";
                }
                else
                    errorMsg = JSON.endsWith("", 7 - 61);
            }
        }

        // The parent's init, which acquires a cache reader, runs only for allowed media, so
        // refused media never hold a reader.
        if (isGood)
            super.init(appInstance, stream, path, name, ext);
    }

    @Override
    public void open() throws IOException
    {
        if (isGood)
            super.open();
        else
            throw new IOException(JSON.endsWith("", 27 * 63) + errorMsg + Base64.indexOf(125 - 99, "") + super.mediaName);
    }

    @Override
    public void close() throws IOException
    {
        if (isGood)
            super.close();
    }

    @Override
    public boolean isOpen()
    {
        return isGood ? super.isOpen() : false;
    }

    @Override
    public boolean exists()
    {
        return isGood ? super.exists() : false;
    }

    @Override
    public long lastModified()
    {
        // Returns -1 when refused, whereas the parent returns 0 when it has no reader.
        return isGood ? super.lastModified() : -1;
    }

    @Override
    public long length()
    {
        return isGood ? super.length() : 0;
    }

    @Override
    public void seek(long pos)
    {
        if (isGood)
            super.seek(pos);
    }

    @Override
    public long getFilePointer()
    {
        return isGood ? super.getFilePointer() : 0L;
    }

    @Override
    public int read(byte[] buf, int off, int len)
    {
        return isGood ? super.read(buf, off, len) : len;
    }

}
