/*
 * Tracks one HTTP streaming session's cache of opened media indexes and the stream position used
 * for logging. getIndex looks up an index by file name, or by a key built from file name, play
 * range, caption request and transcoder group. On a miss it builds a playlist index for smil files
 * or a file index otherwise, then runs init, open and indexFile before caching it. The indexes map
 * is the shared state, and every read and write of it holds its lock. shutdown closes all cached
 * indexes before the base shutdown and the disconnect log entry, while logLiveChunk and
 * logVODChunk move the stream position to the end of each served chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
    /**
     * Keyed by file name for plain requests or by the combined key from the long getIndex; its
     * monitor also guards indexesClosed.
     */
    private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
    /**
     * Set once by closeAllIndexes; after that getIndex closes any index it finishes building
     * instead of caching it.
     */
    private boolean indexesClosed = false;
    /**
     * Index of the last VOD chunk logged; -1 means none yet, so the first chunk is never reported
     * as a seek.
     */
    private long lastReqChunkId = -1;

    public HTTPStreamerSessionCupertino()
    {
        connectionHolder.setConnectionType(2);
        setSessionProtocol(1);
        setSessionTimeout(20000);
    }

    /**
     * Copies and empties the map while holding its lock, then closes each index after the lock is
     * released, so a slow close never holds the map lock. No index is cached after this.
     */
    private void closeAllIndexes() {
    	List<IHTTPStreamerCupertinoIndex> indexesList = new ArrayList<IHTTPStreamerCupertinoIndex>();
    	synchronized(indexes) {
    		indexesClosed = true;
    		indexesList.addAll(indexes.values());
    		indexes.clear();
    	}
    	Iterator<IHTTPStreamerCupertinoIndex> it = indexesList.iterator();
    	while (it.hasNext()) {
    		IHTTPStreamerCupertinoIndex finfo = it.next();
    		finfo.close();
    	}
    }
    
    /**
     * Indexes are closed before the base shutdown; the disconnect entry is logged only for
     * validated sessions, with logging values set just around that one call.
     */
    public void shutdown() {
        closeAllIndexes();
        
        super.shutdown();
        
        if (this.isValidated())
        {
            // log the disconnect event
            updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "cupertino", "disconnect", 200, getSessionId());
            clearLoggingValues();
        }
    }   
    
	public boolean containsIndex(String indexName)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexName);
		}
	}

	/**
	 * Probes for a file by building a throwaway index with no session, then opening and closing
	 * it; any exception yields false and nothing is cached. After a clean close index is nulled,
	 * so the cleanup below runs only when init, open or close threw.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext ctx, String baseURI, String extension, String fileName)
	{
		boolean fileExists = false;
		IHTTPStreamerCupertinoIndex index = null;
		ctx.getAppInstance();
		try
		{
			if(extension.toLowerCase().equals("smil"))
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			index.init(ctx, null, baseURI, extension, fileName, 0, 0, 0, null, null);
			index.open();
			index.close();
			index = null;
			fileExists=true;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
		}
		
		if(index != null)
		{
			try
			{
				index.close();
			}
			catch (Exception e1)
			{
			}
			index = null;
		}
		
		return fileExists;
		
	}

	
	/**
	 * Caches by file name alone; the map lock is dropped while the index is opened and indexed, so
	 * slow I/O does not block other lookups.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String baseURI, String extension, String fileName)
	{
		IHTTPStreamerCupertinoIndex index = null;
		ctx.getAppInstance();
		synchronized (indexes)
		{
			index = indexes.get(fileName);
		}
		if(index == null)
		{
			boolean createIndexFailed = false;
			try
			{
				if(extension.toLowerCase().equals("smil"))
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();
				index.init(ctx, httpSession, baseURI, extension, fileName, 0, 0, 0, null, null);
				index.open();
				index.indexFile(httpSession);
				synchronized (indexes)
				{
					// Checked again under the lock because shutdown may have run during indexing;
					// throwing routes the new index to the close in the failure path instead of
					// the cache.
					if (indexesClosed)
						throw new IllegalStateException("session shut down");
					indexes.put(fileName, index);
				}
			}
			catch (Exception e)
			{
				createIndexFailed = true;
                WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
			}
			
			// On any failure the partly built index is closed, close errors are ignored, and null
			// is returned.
			if(createIndexFailed)
			{
				try
				{
					if(index != null)
						index.close();
				}
				catch (Exception e1)
				{
				}
				index = null;
			}
		}
		return index;
	}

	/**
	 * Returns the cached index for this file, play range, caption request and transcoder
	 * group, or builds, opens and indexes a new one (cached only when fully indexed, null on failure).
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String baseURI, String extension, String fileName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// All defaults fall through to the file-name-only cache, so a plain request shares the
		// entry used by the short overload.
		if (playStart == 0 && playDuration == 0 && playSeek == 0 && timedTextRequest == null && vodTranscodeNGRP == null)
			return getIndex(ctx, httpSession, baseURI, extension, fileName);

		// Parts are joined with no separator: file a.mp4, start 10, duration 0, seek 0, no caption
		// request and group x give the key a.mp41000x.
		String indexKey = fileName + "" + playStart + "" + playDuration + "" + playSeek + "" + (timedTextRequest == null ? "" : timedTextRequest.toString()) + "" + (vodTranscodeNGRP == null ? "" : vodTranscodeNGRP);
		IHTTPStreamerCupertinoIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
		}
		if (index != null)
			return index;
		try
		{
			if (extension.toLowerCase().equals("smil"))
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			index.init(ctx, httpSession, baseURI, extension, fileName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
			index.open();
			index.indexFile(httpSession);
			synchronized (indexes)
			{
				if (indexesClosed)
					throw new IllegalStateException("session shut down");
				indexes.put(indexKey, index);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(e.toString());
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e1)
			{
			}
			index = null;
		}
		return index;
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();
        // Adds the protocol label to log entries written while these values are set, such as the
        // disconnect entry in shutdown.
        WMSLoggerFactory.putGlobalLogValue("c-proto", "http (cupertino)");
	}

	public void clearLoggingValues() {
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk) {
        if (chunk == null)
            return;

        synchronized ( lock ) {
            long streamPos = 0;
            // Position becomes the chunk's end; a chunk starting at 30000 with duration 10000
            // gives 40000.
            streamPos = (chunk.getStartTimecode() + chunk.getDuration());
            setStreamPosition(streamPos);
        }
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk) {
        if (chunk == null)
            return;

        synchronized ( lock ) {
        	
        	long chunkIndex = chunk.getChunkIndex();
            long chunkStartTimecode = chunk.getStartTimecode();
            long chunkDuration = chunk.getDuration();
        	
        	// A chunk that does not directly follow the last one requested, such as 9 after 5,
        	// counts as a seek: the position first jumps to that chunk's start and a seek entry is
        	// logged.
        	if (lastReqChunkId >= 0 && chunkIndex != lastReqChunkId + 1) {
        		setStreamPosition(chunkStartTimecode);			
        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "seek", 200, stream.getName());
        	}
        	lastReqChunkId = chunkIndex;
        	
            long streamPos = 0;
            streamPos = (chunkStartTimecode + chunkDuration);
            // Whether or not a seek was seen, the position ends at the chunk's end, as in
            // logLiveChunk.
            setStreamPosition(streamPos);
        }
	}

}
