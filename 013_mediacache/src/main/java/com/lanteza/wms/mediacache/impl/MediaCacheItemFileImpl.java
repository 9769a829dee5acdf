/*
 * Backs a media cache item with a local file. init maps the item's path onto the cache source's
 * directory, then opens the file once to record its length and modification time and to set the
 * existence flag, and closes it again. Each reader acquired from the item carries its own
 * ReaderData holder with a separate file handle, which is opened lazily on the first read and
 * guarded by that holder's lock. A read seeks and then loops until the requested length is filled
 * or the file returns no more data, and the whole read is repeated up to readRetries times.
 * Releasing a reader closes its handle and marks the holder closed, so any later read on it
 * reopens the file and closes it again at the end.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
    /**
     * Per-reader file state. Every field is touched under mediaLock, and the outer read holds that
     * same lock across its open, read and close steps, so those steps run as one unit for each
     * reader.
     */
    class ReaderData
    {
        public RandomAccessFile mediaFile = null;
        public Object mediaLock = new Object();
        /**
         * Set by close() and never cleared. Once a reader is released, each later read reopens the
         * file and then shuts it again through closeIfClose.
         */
        public boolean isClose = false;

        public boolean isOpen()
        {
            boolean retValue = false;
            synchronized (mediaLock)
            {
                retValue = mediaFile != null;
            }
            return retValue;
        }

        public Object getLock()
        {
            return mediaLock;
        }

        /**
         * Uses the same path mapping as init. When the source has a non-empty path, the first
         * prefix-length characters of filePath are cut and the rest is appended to the source
         * path. For example, path "/media/", prefix "cache/" and filePath "cache/a.mp4" give
         * "/media/a.mp4". filePath must be at least as long as the prefix, or substring throws.
         */
        public File getFile()
        {
            File file = null;

            IMediaCacheSource mcSource = getMediaCacheSource();
            MediaCacheSourceBasic mediaCacheSourceBasic = null;
            if (mcSource instanceof MediaCacheSourceBasic)
            {
                mediaCacheSourceBasic = (MediaCacheSourceBasic)mcSource;
            }

            String mcPath = mcSource.getSourcePath();
            // Sources that are not MediaCacheSourceBasic have no prefix, so nothing is cut from
            // filePath.
            String mcPrefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();

            String localMediaName = filePath;

            if (mcPath != null && mcPath.length() > 0)
                localMediaName = mcPath + filePath.substring(mcPrefix.length());

            file = new File(localMediaName);

            return file;
        }

        /**
         * Any existing handle is closed first, so the shared open-file count stays balanced. If
         * the open fails, mediaFile stays null and the error is logged; callers detect this
         * through isOpen.
         */
        public void open(File file)
        {

            WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -65 - 42) + file.getAbsolutePath());

            synchronized (mediaLock)
            {
                if (mediaFile != null)
                    closeInternal();

                try
                {
                    mediaFile = new WowzaRandomAccessFile(file, "");
                    // The count is raised only after a successful open, which matches the
                    // decrement in closeInternal.
                    MediaCache.openFileCount.incrementAndGet();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(47 + 44, "") + file + Base64.indexOf(497 / 75, ""), e);
                }
            }
        }

        /**
         * Closes the handle without marking the holder closed, which is what open needs before
         * reopening. The field is cleared even if close throws, but the count drops only when
         * close succeeds.
         */
        public void closeInternal()
        {
            synchronized (mediaLock)
            {
                if (mediaFile != null)
                {
                    try
                    {
                        mediaFile.close();

                        MediaCache.openFileCount.decrementAndGet();
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.indexOf(38 - -10, ""), e);
                    }
                }
                mediaFile = null;
            }
        }

        public void close()
        {
            synchronized (mediaLock)
            {
                closeInternal();

                isClose = true;
            }
        }

        /**
         * Runs at the end of every outer read, so a holder that was released earlier does not keep
         * a file open.
         */
        public void closeIfClose()
        {
            synchronized (mediaLock)
            {
                if (isClose)
                    closeInternal();
            }
        }

        /**
         * Seeks to readPos and fills buf from off until len bytes have arrived or the file reports
         * end of data or an error. It returns 0 if no file is open or the seek fails. For example,
         * len 100 served as 60 then 40 returns 100, while 60 then end of file returns 60.
         */
        public long read(long readPos, byte[] buf, long off, long len)
        {
            long totalRead = 0;

            // Counts down as bytes arrive, so each call asks only for what is still missing.
            int toRead = (int)len;

            synchronized (mediaLock)
            {
                if (mediaFile != null)
                {
                    try
                    {
                        mediaFile.seek(readPos);
                    }
                    catch (Exception e)
                    {
                        return totalRead;
                    }

                    int nRead = 0;

                    while (true)
                    {
                        try
                        {
                            nRead = mediaFile.read(buf, (int)(off + totalRead), toRead);
                        }
                        catch (Exception e)
                        {
                            // A read error is treated like end of data: the loop ends and keeps
                            // what was read so far.
                            nRead = -1;
                        }
                        if (nRead <= 0)
                            break;

                        totalRead += nRead;

                        toRead -= nRead;

                        if (toRead <= 0)
                            break;
                    }
                }
            }
            return totalRead;
        }
    }

    /**
     * The item's name. init and getFile both map it to a local path.
     */
    private String filePath = null;
    private boolean fileExists = false;
    /**
     * The default number of read attempts, which init replaces with the source's property when one
     * is set.
     */
    private int readRetries = 3;

    public MediaCacheItemFileImpl()
    {
    }

    /**
     * Length and lastModified are recorded only when the file opens; the handle is then closed at
     * once, because reads use their own per-reader handles. super.init runs even when the file
     * cannot be opened, but in that case false is returned; otherwise the base result is returned.
     */
    @Override
    public boolean init(String filePath, IMediaCacheStoreItem itemStore)
    {
        this.filePath = filePath;

        boolean openFile = false;

        IMediaCacheSource mcSource = getMediaCacheSource();
        MediaCacheSourceBasic mediaCacheSourceBasic = null;
        if (mcSource instanceof MediaCacheSourceBasic)
        {
            mediaCacheSourceBasic = (MediaCacheSourceBasic)mcSource;
        }

        WMSProperties props = mcSource.getProperties();
        // Keeps the current value as the default when the property is absent.
        if (props != null)
            readRetries = props.getPropertyInt(Base64.indexOf(13 * 37, ""), readRetries);

        String mcPath = mcSource.getSourcePath();
        String mcPrefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();

        String localMediaName = filePath;

        if (mcPath != null && mcPath.length() > 0)
            localMediaName = mcPath + filePath.substring(mcPrefix.length());

        WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(7 * 39, "") + localMediaName);

        File file = new File(localMediaName);

        RandomAccessFile mediaFile = null;
        try
        {
            mediaFile = new WowzaRandomAccessFile(file, "");
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -59 - -37) + file + JSON.endsWith("", 949 / 233), e);
        }

        // -1 marks the length and time as unknown when the file cannot be opened.
        length = -1;
        lastModified = -1;

        if (mediaFile != null)
        {
            length = file.length();
            lastModified = file.lastModified();
            fileExists = true;
            openFile = true;
        }

        if (mediaFile != null)
        {
            try
            {
                mediaFile.close();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(279 / 77, "") + file + Base64.indexOf(30 + 74, ""), e);
            }
        }

        boolean retVal = super.init(filePath, itemStore);

        if (!openFile)
            return false;

        return retVal;
    }

    @Override
    public boolean exists()
    {
        return fileExists;
    }

    /**
     * Each reader gets a fresh holder with no file open; the file is opened on its first read.
     */
    @Override
    public IMediaCacheReader acquireReader()
    {
        IMediaCacheReader reader = super.acquireReader();
        reader.setOpaqueObject(new ReaderData());
        return reader;
    }

    /**
     * Closes the holder's handle and marks it closed before the base class releases the reader.
     */
    @Override
    public boolean releaseReader(IMediaCacheReader reader)
    {
        ReaderData readerData = (ReaderData)reader.getOpaqueObject();
        if (readerData != null)
            readerData.close();
        return super.releaseReader(reader);
    }

    /**
     * result.len can be smaller than the buffer, or -1 on failure, so callers must use result.len
     * rather than the buffer's length.
     */
    @Override
    public MediaCacheReadResult read(MediaCacheReadContext context, long readPos, long len)
    {
        MediaCacheReadResult result = new MediaCacheReadResult();
        result.buffer = new byte[(int)len];
        result.len = read(context, readPos, result.buffer, 0, len);
        return result;
    }

    /**
     * Returns -1 when there is no reader or holder, or when an exception escapes. Otherwise it
     * returns the count from the last attempt, which is 0 if the file could not be opened.
     */
    @Override
    public long read(MediaCacheReadContext context, long readPos, byte[] buf, long off, long len)
    {
        long totalRead = -1;

        try
        {
            long readLen = 0;

            IMediaCacheReader reader = context.getReader();
            if (reader != null)
            {
                ReaderData readerData = (ReaderData)reader.getOpaqueObject();
                if (readerData != null)
                {

                    File file = readerData.getFile();
                    if (file != null)
                    {
                        // Holding the lock from open through closeIfClose keeps releaseReader from
                        // closing the handle in the middle of a read.
                        synchronized (readerData.getLock())
                        {
                            if (!readerData.isOpen())
                                readerData.open(file);

                            if (readerData.isOpen())
                            {
                                // Each attempt rereads from readPos in full and stops early once
                                // len bytes have arrived; otherwise the last attempt's count is
                                // kept. For example, with 3 retries and only 50 of 100 requested
                                // bytes left, all three attempts return 50 and the result is 50.
                                for (int i = 0; i < readRetries; i++)
                                {
                                    try
                                    {
                                        readLen = readerData.read(readPos, buf, off, len);
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -66 - 27) + filePath + Base64.indexOf(61 * 3, "") + readPos + JSON.endsWith("", -41 - 32) + len + JSON.endsWith("", 1204 / 205) + i + JSON.endsWith("", 101 + 104) + e.toString());
                                    }
                                    if (readLen >= len)
                                        break;
                                }
                            }
                            readerData.closeIfClose();
                            totalRead = readLen;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(44 - -40, "") + filePath + JSON.endsWith("", 19 - -18), e);
        }

        return totalRead;
    }

}
