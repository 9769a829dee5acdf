/*
 * Keeps one subtitle chunk's timing and its cue sets keyed by language; only the rendition map is
 * guarded by the object's lock, and readers of the whole map get a copy.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.HashMap;
import java.util.Map;

/**
 * One live WebVTT subtitle chunk: index, start and duration, and the cues of each
 * language rendition.
 */
public class LiveStreamPacketizerWebVTTChunk
{
	private int chunkIndex = 0;
	/**
	 * -1 means unset, and the playlist index then falls back to chunkIndex: chunk 7 with no
	 * playlist index reports 7.
	 */
	private long chunkIndexForPlaylist = -1;
	private long startTimecode = 0;
	private long duration = 0;
	private Map<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndexForPlaylist >= 0 ? chunkIndexForPlaylist : chunkIndex;
	}

	public void setChunkIndexForPlaylist(long chunkIndexForPlaylist)
	{
		this.chunkIndexForPlaylist = chunkIndexForPlaylist;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * A second add for the same language replaces the first.
	 */
	public synchronized void addRendition(String languageKey, TimedTextWebVTTDataSet dataSet)
	{
		renditions.put(languageKey, dataSet);
	}

	public synchronized TimedTextWebVTTDataSet getRendition(String languageKey)
	{
		return renditions.get(languageKey);
	}

	/**
	 * The copy is taken under the lock; later additions do not appear in it, and changes to it do
	 * not reach the chunk.
	 */
	public synchronized Map<String, TimedTextWebVTTDataSet> getRenditions()
	{
		return new HashMap<String, TimedTextWebVTTDataSet>(renditions);
	}
}
