/*
 * Holds one MPEG-DASH file rendition: its picture size, bitrates, timescales, codec info and play
 * window, plus a list of segment items. It serves init and media chunks for that rendition. open()
 * resolves the stream name to a storage path, picks a media reader by extension, and keeps it only
 * if it implements IMediaReaderMPEGDash. indexFile() then lets that reader fill the item list.
 * Each chunk getter picks an item by 1-based chunk number or by timecode, refreshes encryption
 * settings through prepareEncryption, and asks the reader to fill a new chunk. The reader field is
 * only read or swapped while holding mediaReaderLock, so close() and open() can run alongside the
 * getters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{

    protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
    protected final static String CLASSNAME = "";

    protected String metaData = null;
    /**
     * Dimensions start at -1, which tells an unset value apart from a real 0. Duration works the
     * same way, so getTrimmedDuration returns -1 for an item that was never indexed or given a
     * duration.
     */
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    protected long bitrate = 0;
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    /**
     * The timescales default to 0 and findItemIndex divides by them, so they must be set before
     * by-time lookups can match anything meaningful.
     */
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    protected double frameRate = 0;
    protected int sampleRate = 0;
    protected long calculatedBitrate = 0;
    protected int avcLevel = 0; 
    protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = JSON.copyValueOf("", 11);
    
    /**
     * Segment entries in playback order. Chunk number n reads items.get(n-1), and every init
     * getter uses the first entry.
     */
    protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
    protected HTTPStreamerMPEGDashIndex index = null;
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    
    protected boolean resolvePlayAlias = false;
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();

    protected String vodTranscodeNGRP = null;
    protected String audioLang = null;
    
    /**
     * Current encryption settings, passed into each lookup. indexFile replaces them with any valid
     * result. prepareEncryption replaces them only when the key bytes change.
     */
    protected CencInfo encInfo = null;

    /**
     * Set by open() only after the reader has been initialised and opened. It is null before that
     * and after close(), and while it is null every chunk getter returns null.
     */
    protected IMediaReaderMPEGDash mediaReader = null;
	/**
	 * Guards each read and write of mediaReader, so a concurrent close() or open() cannot swap the
	 * reader while fillChunk is using it.
	 */
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
    {
        this.index = index;
    }
    
    public HTTPStreamerMPEGDashIndex getIndex()
    {
        return index;
    }

    /**
     * Appends the entry and returns its zero-based position; the first add returns 0 and the third
     * returns 2.
     */
    public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
    {
    	items.add(item);
        return items.size() - 1;
    }

    public int getItemCount()
    {
        return(int)items.size();
    }

    /**
     * A position at or beyond the item count returns null instead of throwing.
     */
    public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
    {
        if (index < items.size())
            return items.get(index);
        return null;
    }

    public String getMetaData()
    {
        return metaData;
    }

    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public long getBitrate()
    {
        return bitrate;
    }

    public void setBitrate(long bitrate)
    {
        this.bitrate = bitrate;
    }
    
    /**
     * Span covered by the indexed segments: the last item's stop timecode minus the first item's
     * start timecode. For example, start 2000 and stop 62000 give 60000. With no items it falls
     * back to the stored duration field.
     */
    public long getTrimmedDuration()
    {
    	if(items.size() > 0)
    	{
    		IHTTPStreamerMPEGDashIndexItem firstitem = items.get(0);
    		IHTTPStreamerMPEGDashIndexItem lastitem = items.get(items.size()-1);
    		long duration = lastitem.getStopTimecode() - firstitem.getStartTimecode();
    		return duration;
    	}
    	return duration;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
        return codecInfoVideo;
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
        return codecInfoAudio;
    }

    public void setEncInfo(CencInfo cencInfo)
    {
    	encInfo = cencInfo;
    }
    
    public CencInfo getEncInfo()
    {
    	return encInfo;
    }
    
    /**
     * Lets the open reader, if there is one, fill this item's segment list. It then looks up
     * encryption settings using segment number -1, the same value the init getters pass. Only a
     * valid result is adopted, and its key ID is logged with the application, instance and stream
     * names.
     */
    public void indexFile(IHTTPStreamerSession httpSession,String streamName)
    {
    	synchronized(mediaReaderLock)
    	{
    		if (mediaReader != null)
    			mediaReader.indexFile(this);
    	}
    	
    	CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1, encInfo);
    	if(newEncInfo != null && newEncInfo.isValid())
    	{
    		encInfo = newEncInfo;
    		String filePath = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+streamName;
    		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.copyValueOf("", 29)+filePath+Base64.endsWith(83, "")+encInfo.getKID());
    	}
    }

    /**
     * Exceptions thrown while closing the reader are logged rather than passed to the caller.
     */
    public void close()
    {
        try
        {
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(3, ""), e);
        }
    }

    /**
     * Any existing reader is closed first, so calling open() again starts from scratch. If any
     * step below fails, mediaReader stays null.
     */
    public void open()
    {
    	// close() takes mediaReaderLock again; Java monitors are reentrant, so this nested call
    	// does not deadlock.
    	synchronized(mediaReaderLock)
    	{
    		if (mediaReader != null)
    			close();
    		mediaReader = null;
    	}
    	
        try
        {
            IApplicationInstance appInstance = index.getAppInstance();
            String extension = JSON.copyValueOf("", 4);
            String streamNamePath = streamName;
            
            // Alias resolution goes through ApplicationInstance, so the cast must succeed. If it
            // throws, the catch below logs the error. If resolution returns null, no reader is
            // opened.
            if (resolvePlayAlias)
            {
                ApplicationInstance appInstanceObj = (ApplicationInstance) appInstance;
                streamNamePath = appInstanceObj.internalResolvePlayAlias(streamNamePath, index.getHttpStreamerSession());
            }
            if (streamNamePath != null)
            {
                // Splits the name into a path and an extension, with a default extension supplied.
                // The extension part is what chooses the reader type.
                String splitResults[] = ModuleUtils.decodeStreamExtension(streamNamePath, extension);
                streamNamePath = splitResults[0];
                
                String streamExt = splitResults[1];
                boolean hasExtension = streamNamePath.indexOf(Base64.endsWith(8, "")) >= 0;
                int annotationStart = streamNamePath.indexOf("");

                if (!hasExtension && annotationStart >= 0)
                    streamNamePath = streamNamePath.substring(0, annotationStart);

                // The reader-type key is the stream extension followed by a fixed suffix. It
                // selects an entry from the virtual host's media readers.
                String readerType = streamExt + JSON.copyValueOf("", 3);
                
                // A null reader from the factory skips everything below, leaving mediaReader null
                // so the chunk getters return null.
                IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerType);
                if (mediaReader != null)
                {
                	String rootPath = appInstance.getStreamStoragePath();
                    mediaReader.init(appInstance, index.getStream(), readerType, rootPath, streamNamePath);
                    mediaReader.open(rootPath, streamNamePath);
                    // Only an IMediaReaderMPEGDash can fill DASH chunks. Any other reader is
                    // closed at once, and an error is logged naming the index's stream extension
                    // and this item's stream name.
                    if(mediaReader instanceof IMediaReaderMPEGDash)
                    {
                    	// The reader is published only after init and open have both returned, so
                    	// no getter ever sees a half-opened reader.
                    	synchronized(mediaReaderLock)
                    	{
                    		this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
                    	}
                    }
                    else
                    {
                    	mediaReader.close();
            			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", -83)+index.getStreamExt()+""+this.streamName);
                    }
                }
                
            }
            
        }
        catch (Exception e)
        {
            // Failures in alias resolution, reader init or open are logged and swallowed here, not
            // thrown.
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 6), e);
        }
    }
    
    /**
     * Rotating search cursors into items: one is shared by tracks 0 and 1, and the other serves
     * all remaining tracks. They let sequential by-time requests usually match on the first
     * comparison.
     */
    protected int nextVideoTimecodeIndex = 0;
    protected int nextAudioTimecodeIndex = 0;
    /**
     * Converts a track timecode to milliseconds using the track's timescale. It then returns the
     * index value of the item whose start timecode equals that exactly, or -1 if none does. For
     * example, timecode 180000 with timescaleVideo 90000 gives round(180000 * 1000 / 90000) =
     * 2000. Tracks 0 and 1 use the video timescale and cursor; any other track uses the audio
     * ones.
     */
    private final long findItemIndex(int trackID, long timecode)
    {
        long ret = -1;
    	long findTimecode2 = -1;
    	int startItemIndex;

    	if(trackID == 1 || trackID == 0) // video
    	{
    		findTimecode2 = Math.round((timecode * 1000.0) / timescaleVideo);
    		startItemIndex = nextVideoTimecodeIndex;
    	}
    	else
    	{
    		findTimecode2 = Math.round((timecode * 1000.0) / timescaleAudio);
    		startItemIndex = nextAudioTimecodeIndex;
    	}

    	// search all items once, starting after the previous position and wrapping around
    	int size = items.size();
        for (int i = 0; i < size; i++)
        {
        	IHTTPStreamerMPEGDashIndexItem item = items.get(startItemIndex);
            long itemTimecode = item.getStartTimecode();
            // The cursor moves past each item as it is checked, so after a hit it points at the
            // next item, ready for the following sequential request. With 5 items and the cursor
            // at 4, a miss there wraps it to 0.
            startItemIndex++;
            if(startItemIndex == size)
            	startItemIndex = 0;
            if(itemTimecode == findTimecode2)
            {    
            	ret = item.getIndex();
            	break;
            }
        }
    	
        // The cursor is saved even on a miss; by then it has made a full lap and is back at its
        // starting position.
        if(trackID == 1 || trackID == 0)
        	nextVideoTimecodeIndex = startItemIndex;
        else
        	nextAudioTimecodeIndex = startItemIndex;

    	return ret;
    }
        
    /**
     * Fetches encryption settings for the given segment number and attaches valid ones to the
     * item. The old key bytes are cloned first, so the comparison uses the key as it stood before
     * the lookup, which receives encInfo. The stored encInfo and the log entry change only when
     * the key bytes differ. When there was no valid encInfo before, originalKeyBytes is null, so
     * any valid new key counts as a change.
     */
    private final void prepareEncryption(IHTTPStreamerSession httpSession,String streamName, IHTTPStreamerMPEGDashIndexItem item, long segmentNum)
    {
    	byte[] originalKeyBytes = null;
    	if(encInfo != null && encInfo.isValid())
    	{
    		originalKeyBytes = encInfo.getEncKeyBytes().clone();
    	}

    	CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, segmentNum, encInfo);
    	if(newEncInfo != null && newEncInfo.isValid())
    	{
    		item.setEncInfo(newEncInfo);
    		if(!Arrays.equals(newEncInfo.getEncKeyBytes(), originalKeyBytes))
    		{
    			encInfo = newEncInfo;
    			String filePath = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+streamName;
    			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.endsWith(4, "")+filePath+Base64.endsWith(29, "")+segmentNum+Base64.endsWith(243, "")+encInfo.getKID());
    		}
    	}
    }
    
    /**
     * Builds the combined init chunk from the first item, with encryption prepared for segment -1.
     * With no items, items.get(0) throws IndexOutOfBoundsException, which is caught and logged,
     * and null is returned.
     */
    public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession,String streamName, int inChunkNum)
    {
        MPEGDashDashChunk tsc = null;
        try
        {
            IHTTPStreamerMPEGDashIndexItem item = items.get(0);
            // The first constructor argument is 0 here, 1 in the video getters and 2 in the audio
            // getters. The second is the chunk number, or -1 for an init chunk.
            tsc = new MPEGDashDashChunk(0, -1);
            
			prepareEncryption(httpSession,streamName,item,-1);
			synchronized(mediaReaderLock)
			{
	            if (mediaReader != null)
	            	mediaReader.fillChunk(this, item, tsc);
	            else
	            	tsc = null;
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(62, ""), e);
        }
        return tsc;
    }

    /**
     * chunkNum is 1-based and valid from 1 to items.size(). With 10 items, chunk 10 reads
     * items.get(9), while chunk 0 or 11 returns null without touching the reader or the encryption
     * settings.
     */
    public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long chunkNum)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
	    	if(chunkNum <= items.size() && chunkNum >= 1)
	    	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(0, chunkNum);

	            prepareEncryption(httpSession,streamName,item,chunkNum);
				synchronized(mediaReaderLock)
				{
		            if (mediaReader != null)
		            	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
				}
	    	}
	    	else
	    		tsc = null;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(1953, ""), e);
        }
        return tsc;
    }

    /**
     * Finds the item through findItemIndex with track 0, so the video timescale and video cursor
     * apply. The matched item's index value is then used as the 1-based chunk number. A miss
     * returns -1, which fails the range check and yields null.
     */
    public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long timecode)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
        	long chunkNum = findItemIndex(0, timecode);
        	if(chunkNum <= items.size() && chunkNum >= 1)
        	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(0, chunkNum);
	            
	            prepareEncryption(httpSession,streamName,item,chunkNum);
	    		synchronized(mediaReaderLock)
	    		{
		            if (mediaReader != null)
	                	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
	    		}
        	}
        	else
        		tsc = null;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(54, ""), e);
        }
        return tsc;
    }
    
    /**
     * Same flow as getMediaInit, but the chunk is built with track kind 1.
     */
    public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession,String streamName, int inChunkNum)
    {
        MPEGDashDashChunk tsc = null;
        try
        {
            IHTTPStreamerMPEGDashIndexItem item = items.get(0);
            tsc = new MPEGDashDashChunk(1, -1);
            
            prepareEncryption(httpSession,streamName,item,-1);
    		synchronized(mediaReaderLock)
    		{
	            if (mediaReader != null)
	            	mediaReader.fillChunk(this, item, tsc);
	            else
	            	tsc = null;
    		}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 1739), e);
        }
        return tsc;
    }

    /**
     * Same 1-based range rule and flow as getMediaChunk, with track kind 1.
     */
    public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long chunkNum)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
	    	if(chunkNum <= items.size() && chunkNum >= 1)
	    	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(1, chunkNum);
	            
	            prepareEncryption(httpSession,streamName,item,chunkNum);
	    		synchronized(mediaReaderLock)
	    		{
		            if (mediaReader != null)
		            	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
	    		}
	    	}
	    	else
	    		tsc = null;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(147, ""), e);
        }
        return tsc;
    }

    /**
     * Track 1 shares the video cursor with track 0, so by-time requests from getMediaChunkByTime
     * and from this method move the same position.
     */
    public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long timecode)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
        	long chunkNum = findItemIndex(1,timecode);
        	if(chunkNum <= items.size() && chunkNum >= 1)
        	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(1, chunkNum);
	            
	            prepareEncryption(httpSession,streamName,item,chunkNum);
	    		synchronized(mediaReaderLock)
	    		{
		            if (mediaReader != null)
		            	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
	    		}
        	}
        	else
        		tsc = null;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 6), e);
        }
        return tsc;
    }
    
    /**
     * Same flow as getMediaInit, but the chunk is built with track kind 2.
     */
    public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession,String streamName, int inChunkNum)
    {
        MPEGDashDashChunk tsc = null;
        try
        {
            IHTTPStreamerMPEGDashIndexItem item = items.get(0);
            tsc = new MPEGDashDashChunk(2, -1);
            
            prepareEncryption(httpSession,streamName,item,-1);
    		synchronized(mediaReaderLock)
    		{
	            if (mediaReader != null)
	            	mediaReader.fillChunk(this, item, tsc);
	            else
	            	tsc = null;
    		}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 6), e);
        }
        return tsc;
    }

    /**
     * Same 1-based range rule and flow as getMediaChunk, with track kind 2.
     */
    public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long chunkNum)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
	    	if(chunkNum <= items.size() && chunkNum >= 1)
	    	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(2, chunkNum);
	            
	            prepareEncryption(httpSession,streamName,item,chunkNum);
	    		synchronized(mediaReaderLock)
	    		{
		            if (mediaReader != null)
		            	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
	    		}
	    	}
	    	else
	    		tsc = null;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(43, ""), e);
        }
        return tsc;
    }

    /**
     * Track 2 converts with timescaleAudio and uses its own cursor, so audio lookups do not
     * disturb the video search position.
     */
    public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession,String streamName, int inChunkNum, long timecode)
    {
        MPEGDashDashChunk tsc = null;

        try
        {
        	long chunkNum = findItemIndex(2,timecode);
        	if(chunkNum <= items.size() && chunkNum >= 1)
        	{
	            IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNum-1));
	            tsc = new MPEGDashDashChunk(2, chunkNum);
	            
	            prepareEncryption(httpSession,streamName,item,chunkNum);
	    		synchronized(mediaReaderLock)
	    		{
		            if (mediaReader != null)
		            	mediaReader.fillChunk(this, item, tsc);
		            else
		            	tsc = null;
	    		}
        	}
        	else
        		tsc = null;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(13, ""), e);
        }
        return tsc;
    }


    public int getAvcLevel()
    {
        return avcLevel;
    }

    public void setAvcLevel(int avcLevel)
    {
        this.avcLevel = avcLevel;
    }

    public int getAvcProfile()
    {
        return avcProfile;
    }

    public void setAvcProfile(int avcProfile)
    {
        this.avcProfile = avcProfile;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public long getCalculatedBitrate()
    {
        return calculatedBitrate;
    }

    public void setCalculatedBitrate(long calculatedBitrate)
    {
        this.calculatedBitrate = calculatedBitrate;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public boolean isResolvePlayAlias()
    {
        return resolvePlayAlias;
    }

    public void setResolvePlayAlias(boolean resolvePlayAlias)
    {
        this.resolvePlayAlias = resolvePlayAlias;
    }

    public long getPlayStart()
    {
        return playStart;
    }

    public void setPlayStart(long playStart)
    {
        this.playStart = playStart;
    }

    public long getPlayDuration()
    {
        return playDuration;
    }

    public void setPlayDuration(long playDuration)
    {
        this.playDuration = playDuration;
    }

    public long getPlaySeek()
    {
        return playSeek;
    }

    public void setPlaySeek(long playSeek)
    {
        this.playSeek = playSeek;
    }

    public long getBitrateVideo()
    {
        return bitrateVideo;
    }

    public void setBitrateVideo(long bitrateVideo)
    {
        this.bitrateVideo = bitrateVideo;
    }

    public long getBitrateAudio()
    {
        return bitrateAudio;
    }

    public void setBitrateAudio(long bitrateAudio)
    {
        this.bitrateAudio = bitrateAudio;
    }

    public long getTimescaleAudio()
    {
        return timescaleAudio;
    }

    public void setTimescaleAudio(long timescaleAudio)
    {
        this.timescaleAudio = timescaleAudio;
    }

    public long getTimescaleVideo()
    {
        return timescaleVideo;
    }

    public void setTimescaleVideo(long timescaleVideo)
    {
        this.timescaleVideo = timescaleVideo;
    }

    public double getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public TimedTextRequest getCaptionRequest()
    {
        return timedTextRequest;
    }
    
    public void setCaptionRequest(TimedTextRequest captionRequest)
    {
        this.timedTextRequest = captionRequest;
    }

    public String getVODTranscodeNGRP()
    {
        return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String ngrpTemplate)
    {
        this.vodTranscodeNGRP = ngrpTemplate;
    }
    
    public String getAudioLang()
    {
        return audioLang;
    }
    
    public void setAudioLang(String audioLang)
    {
        this.audioLang = audioLang;
    }
}
