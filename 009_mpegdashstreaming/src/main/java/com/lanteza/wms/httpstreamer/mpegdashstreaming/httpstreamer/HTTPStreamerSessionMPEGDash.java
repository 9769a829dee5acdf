/*
 * Tracks one MPEG-DASH HTTP session: it caches index objects by index file id, builds live or VOD
 * indexes on demand, records playback position from the chunks served, and reports session create
 * and destroy events to the application's module functions. The index map is guarded by its own
 * monitor, and chunk logging is guarded by the inherited lock. On shutdown the cached indexes are
 * closed before the base shutdown runs, and a disconnect entry is logged only for validated
 * sessions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Every read and write of this map happens inside synchronized(indexes), which makes that
	 * monitor the single guard for the index cache.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	// logging
	private long lastChunkIndexType1 = -1;
	private long lastChunkIndexType2 = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		super.connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	/**
	 * Copies the indexes and clears the map while holding the lock, then closes them after the
	 * lock is released, so a slow close never blocks getIndex or containsIndex. A lookup that runs
	 * after the clear finds no entry.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> indexesClone = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			indexesClone.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerMPEGDashIndex index : indexesClone)
			index.close();
	}

	/*
	 * This is called when the session is destroyed.
	 */
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		
		// Logging values are set right before the disconnect entry and cleared right after it, so
		// they apply only to that log record.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.copyValueOf("", 29 * 27), "disconnect", 200, getSessionId());
			clearLoggingValues();		
		}
	}

	public boolean containsIndex(String indexFileId)
	{
		boolean ret = false;
		synchronized(indexes)
		{
			ret = indexes.containsKey(indexFileId);
		}
		return ret;
	}
	
	/**
	 * Builds a live index and opens it. An index that indexFile reports as not ready is still
	 * returned when the stream's media reader content type is 2 and it already has at least one
	 * stream. Any other not-ready index is closed, errors from close are ignored, and null is
	 * returned. The method is static and touches no session cache.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ngrp, String streamName, String indexFileId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean indexReady = true;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appContext, httpSession, ngrp, streamName, indexFileId, 0, -1, 0, null, null);
			index.open();
			indexReady = index.indexFile(httpSession, indexFileId);
			int numStreams = index.getNumStreams();
			if (indexReady == false)
			{
				IApplicationInstance appInstance = httpSession.getAppInstance();
				int streamType = appInstance.getMediaReaderContentType(streamName);
				if (streamType == 2)
				{
					if (numStreams > 0)
					{
						// content type 2 with at least one stream is usable as is
						indexReady = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.endsWith(332 / 55, ""), e);
		}

		if (indexReady == false)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}

		return index;
	}

	/**
	 * Never reuses a cached live index: each call drops the current mapping, builds a fresh index
	 * and caches it only when it is non-null. The build runs while the map lock is held, so other
	 * index lookups on this session wait for it.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ngrp, String streamName, String indexFileId)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			indexes.remove(indexFileId);
			index = createIndexLive(appContext, httpSession, ngrp, streamName, indexFileId);
			if (index != null)
				indexes.put(indexFileId, index);
		}
		return index;
	}

	/**
	 * For VOD, a cached index for the same id is returned as is, and the start, end, seek and
	 * timed-text arguments are used only when a new index is built.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String ngrp, String streamName, String indexFileId, long start, long end, long seek, TimedTextRequest timedTextRequest, String ngrpMediaset)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(indexFileId);
			boolean indexReady = false;
			if (index == null)
			{
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, httpSession, ngrp, streamName, indexFileId, start, end, seek, timedTextRequest, ngrpMediaset);
					index.open();
					indexReady = index.indexFile(httpSession, indexFileId);
					// The transcoder session is indexed and the entry is cached only after
					// indexFile succeeds. A failed build is never cached, so the next request
					// tries again.
					if (indexReady)
					{
						TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
						if (transcoderSession != null)
							transcoderSession.index(appContext, ngrpMediaset);
						indexes.put(indexFileId, index);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.copyValueOf("", 715), e);
				}

				if (indexReady == false)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String ngrpMediasetName)
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// logging
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -57 - 47), "http (mpegdash)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Moves the position to the end of the chunk; for example, timecode 10000 with duration 2000
	 * sets it to 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getTimecode() + chunk.getDuration());
			}
		}
	}

	/**
	 * Detects seeks separately for each chunk type, and then always moves the position to the end
	 * of the chunk.
	 */
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		// track chunk numbers
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkNumber = chunk.getChunkIndex();
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();
				int chunkType = chunk.getChunkType();
				if (chunkType == 2)
				{
					// A repeat of the last index or the next one is treated as normal playback.
					// With a last index of 5, chunks 5 or 6 pass silently, while 8 or 3 set the
					// position to that chunk's timecode and log a seek.
					if (lastChunkIndexType2 >= 0 && (chunkNumber != lastChunkIndexType2 && chunkNumber != lastChunkIndexType2 + 1))
					{
						setStreamPosition(timecode);
						updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(28 + 29, ""), "seek", 200, stream.getName());
						clearLoggingValues();
					}
					lastChunkIndexType2 = chunkNumber;
				}
				else if (chunkType == 1)
				{
					if (lastChunkIndexType1 >= 0 && (chunkNumber != lastChunkIndexType1 && chunkNumber != lastChunkIndexType1 + 1))
					{
						setStreamPosition(timecode);
						updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 18 - 9), "seek", 200, stream.getName());
						clearLoggingValues();
					}
					lastChunkIndexType1 = chunkNumber;
				}

				setStreamPosition(timecode + duration);
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException if the session passed in is not an
		// HTTPStreamerSessionMPEGDash.
		HTTPStreamerSessionMPEGDash httpLSession = (HTTPStreamerSessionMPEGDash) httpSession;
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate(httpLSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerSessionMPEGDash httpLSession = (HTTPStreamerSessionMPEGDash) httpSession;
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy(httpLSession);
	}
}
