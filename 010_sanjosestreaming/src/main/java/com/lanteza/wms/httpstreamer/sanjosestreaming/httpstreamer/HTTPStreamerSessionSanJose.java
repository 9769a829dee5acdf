/*
 * A per-client HTTP streaming session that keeps one open index per requested file name, creating
 * live or VOD indexes on first request and closing them all at shutdown. It also tracks playback
 * position for logging from delivered chunks, treats a jump in VOD chunk index as a seek, and
 * remembers which ABST request keys have already been seen. The index map and the request-key set
 * are each guarded by their own monitor, while position updates use the base class lock. Session
 * create and destroy notices are passed on to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by requested file name and guarded by synchronizing on the map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();

	/**
	 * A value of -1 means no VOD chunk has been logged yet, so the first chunk is never counted as
	 * a seek.
	 */
	private long lastChunkIndex = -1;

	private Set<String> firstAbstRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// Entries are copied and the map cleared under the lock, so close runs without holding the
		// lock and later lookups find nothing.
		List<IHTTPStreamerSanJoseIndex> delayedClose = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			delayedClose.addAll(indexes.values());
			indexes.clear();
		}
		
		//close the index files outside the sync
		for(IHTTPStreamerSanJoseIndex index : delayedClose)
			index.close();

	}
	

	@Override
	public void shutdown()
	{
		// Indexes close before the base shutdown; the disconnect entry is logged only for
		// validated sessions.
		this.closeIndexes();

		super.shutdown();
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.indexOf(-55 - -60, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String requestFileName)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(requestFileName);
		}
	}
	
	/**
	 * The live index always gets playStart 0 and playDuration -1. Any exception during init, open
	 * or indexing is logged, the partial index is closed with close errors ignored, and null is
	 * returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String url, String requestFilePath, String requestFileName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isValid = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(httpStreamerContext, httpSession, url, requestFilePath, requestFileName, 0, -1);
			index.open();
			index.indexFile(httpSession);
			isValid = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.indexOf(800 / 193, "") + e.toString());
		}
		
		if (!isValid)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
				// consume
			}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Looks up the cached index and creates one on a miss; only a successful index is cached, so a
	 * failed request is retried on the next call.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String url, String requestFilePath, String requestFileName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(requestFileName);
		}
		if (index == null)
		{
			index = createIndexLive(httpStreamerContext, httpSession, url, requestFilePath, requestFileName);
			if (index != null)
			{
				synchronized(indexes)
				{
					indexes.put(requestFileName, index);
				}
			}
			
		}
		
		return index;
	}
	
	/**
	 * The VOD path works like the live one but passes the play window through. The index is cached
	 * before isValid is set, so only an index that opened and indexed is stored.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String url, String requestFilePath, String requestFileName, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;

		httpStreamerContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(requestFileName);
		}
		if (index == null)
		{
			boolean isValid = false;
			
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(httpStreamerContext, httpSession, url, requestFilePath, requestFileName, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				synchronized(indexes)
				{
					indexes.put(requestFileName, index);
				}
				isValid = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.concat("", 21*17) + e.toString());
			}
			
			if (!isValid)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
					// consume
				}
				index = null;
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds the protocol label on top of the base values; clearLoggingValues relies on the base
		// class alone.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.indexOf(36 - -25, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
	        synchronized(lock)
	        {
	        	// For live, the position is simply the end of the latest chunk.
	        	setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
	        }
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				// After the first chunk, a gap counts as a seek: if the last index was 4 and chunk
				// 7 arrives, a seek is logged at 7's start and the position then moves to 7's end.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(startTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.indexOf(-1 - 24, ""), "seek", 200, stream.getName());
					}
				}

				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	/**
	 * Only checks; the caller must call addFirstABSTRequest to mark the key, and the two calls are
	 * not atomic together.
	 */
	public boolean isFirstABSTRequest(String requestKey)
	{
		boolean isFirst = false;
		
		synchronized(firstAbstRequests)
		{
			isFirst = !firstAbstRequests.contains(requestKey);
		}
		
		return isFirst;
	}
	
	public void addFirstABSTRequest(String requestKey)
	{
		synchronized(firstAbstRequests)
		{
			firstAbstRequests.add(requestKey);
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException if the session passed in is not this type.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

}
