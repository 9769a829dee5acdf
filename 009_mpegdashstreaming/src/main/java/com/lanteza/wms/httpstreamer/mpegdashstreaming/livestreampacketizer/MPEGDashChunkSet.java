/*
 * Stores DASH chunks for video, audio and combined media, each kept in a TreeMap by chunk index
 * with a second map from start timecode to index. The put methods write both maps, trim drops the
 * lowest indices of each track down to a target count along with their time entries, and
 * findChunkByTime returns the chunk whose start is nearest a requested time. Initialization chunks
 * and MIME types are stored per track. None of these methods synchronize; the lock is only exposed
 * through getLock and can be replaced with setLock, so callers must hold it themselves.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	@SuppressWarnings("unused")
	protected static final String CLASSNAME = "";
	
	/**
	 * Keyed by chunk index; TreeMap ordering makes firstKey the oldest chunk, which trim and the
	 * first/last id getters rely on.
	 */
	private TreeMap<Long,MPEGDashDashChunk> videoChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> audioChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> mediaChunks = new TreeMap<Long,MPEGDashDashChunk>();


	/**
	 * Maps a chunk's start timecode to its index. Two chunks with the same timecode share one
	 * entry, and the later put wins.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();
	
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	
	protected Object lock = new Object();

	protected String videoMimeType = Base64.endsWith(-32 - 56, "");
	protected String audioMimeType = Base64.endsWith(27 * 51, "");
	protected String mediaMimeType = Base64.endsWith(864 / 239, "");
	
	public MPEGDashChunkSet()
	{
	}

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * Writes the chunk and its time entry together so index and time lookups stay in step.
	 */
	public void putVideoChunk(Long chunkIdx, MPEGDashDashChunk chunk)
	{
		Long chunkTS = new Long(chunk.getTimecode());
		videoChunks.put(chunkIdx, chunk);
		videoTimeToIndex.put(chunkTS, chunkIdx);
	}

	public void putAudioChunk(Long chunkIdx, MPEGDashDashChunk chunk)
	{
		Long chunkTS = new Long(chunk.getTimecode());
		audioChunks.put(chunkIdx, chunk);
		audioTimeToIndex.put(chunkTS, chunkIdx);
	}
	
	public void putMediaChunk(Long chunkIdx, MPEGDashDashChunk chunk)
	{
		Long chunkTS = new Long(chunk.getTimecode());
		mediaChunks.put(chunkIdx, chunk);
		mediaTimeToIndex.put(chunkTS, chunkIdx);
	}

	public MPEGDashDashChunk getVideoInit() {
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit) {
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit() {
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit) {
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit() {
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit) {
		this.mediaInit = mediaInit;
	}

	/**
	 * Trims each track independently, always removing the lowest index. Example: video indices 5
	 * to 9 with targetCount 3 removes 5 and 6, leaving 7, 8 and 9.
	 */
	protected void trim(int targetCount)
	{
		Long firstIDAudio = null;
		Long firstIDVideo = null;
		Long firstIDMedia = null;
		
		MPEGDashDashChunk chunk = null;
		Long chunkTS = null;
		
		while (videoChunks.size() > targetCount)
		{
			firstIDVideo = videoChunks.firstKey();
			chunk = videoChunks.get(firstIDVideo);
			if (chunk != null)
			{
				chunkTS = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(chunkTS);
				videoChunks.remove(firstIDVideo);
			}
		}

		while (audioChunks.size() > targetCount)
		{
			firstIDAudio = audioChunks.firstKey();
			chunk = audioChunks.get(firstIDAudio);
			if (chunk != null)
			{
				chunkTS = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(chunkTS);
				audioChunks.remove(firstIDAudio);
			}
		}

		while (mediaChunks.size() > targetCount) {
			firstIDMedia = mediaChunks.firstKey();
			chunk = mediaChunks.get(firstIDMedia);
			if (chunk != null)
			{
				chunkTS = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(chunkTS);
				mediaChunks.remove(firstIDMedia);
			}
		}
	}
	
	/**
	 * Returns null for an empty track and the only chunk for a single-chunk track, whatever the
	 * time. Otherwise tailMap holds starts at or after the time and headMap holds starts before
	 * it. Example with starts 0, 4000, 8000: 5000 picks 4000, 6000 is a tie and picks the earlier
	 * 4000, 9000 picks 8000, and -100 picks 0.
	 */
	private final MPEGDashDashChunk findChunkByTime(String tag, TreeMap<Long,Long> chunkTimeIndex, TreeMap<Long, MPEGDashDashChunk> trackChunks, long timeInMS)
	{
		MPEGDashDashChunk chunk = null;

		if (trackChunks.size() > 0)
		{
			if (trackChunks.size() == 1)
			{
				chunk = trackChunks.get(trackChunks.firstKey());
			}
			else 
			{
				SortedMap<Long, Long> tailMap = null;
				SortedMap<Long, Long> headMap = null;

				Long lastKey = null;
				Long firstKey = null;
	
				Long timeInMSLong = new Long(timeInMS);
				
				tailMap = chunkTimeIndex.tailMap(timeInMSLong);
				headMap = chunkTimeIndex.headMap(timeInMSLong);

				if (!tailMap.isEmpty())
				{
					firstKey = tailMap.firstKey();
					// firstKey is unboxed here, so this compares values, not references.
					if (firstKey != timeInMS && !headMap.isEmpty())
					{
						// pick whichever neighbouring chunk start is closest to the requested time
						lastKey = headMap.lastKey();
						if (Math.abs(timeInMS - lastKey) <= Math.abs(timeInMS - firstKey))
							chunk = trackChunks.get(chunkTimeIndex.get(lastKey));
						else
							chunk = trackChunks.get(chunkTimeIndex.get(firstKey));
					}
					else
					{
						chunk = trackChunks.get(chunkTimeIndex.get(firstKey));
					}
				}
				else if (!headMap.isEmpty())
				{
					lastKey = headMap.lastKey();
					chunk = trackChunks.get(chunkTimeIndex.get(lastKey));
				}
			}
		}
		
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(long timeInMS)
	{
		return findChunkByTime(JSON.copyValueOf("", 46 + 116), audioTimeToIndex, audioChunks, timeInMS);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timeInMS)
	{
		return findChunkByTime(Base64.endsWith(67 + 105, ""), videoTimeToIndex, videoChunks, timeInMS);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long timeInMS)
	{
		return findChunkByTime(JSON.copyValueOf("", 109 + 102), mediaTimeToIndex, mediaChunks, timeInMS);
	}

	/**
	 * TreeMap.get returns null for an index not present, including indices already trimmed.
	 */
	public MPEGDashDashChunk getAudioChunk(long chunkIndex) {
		Long A = new Long(chunkIndex);
		return audioChunks.get(A);
	}

	public MPEGDashDashChunk getVideoChunk(long chunkIndex)
	{
		Long A = new Long(chunkIndex);
		return videoChunks.get(A);
	}

	public MPEGDashDashChunk getMediaChunk(long chunkIndex)
	{
		Long A = new Long(chunkIndex);
		return mediaChunks.get(A);
	}

	public int getChunkCount()
	{
		// Reports the largest of the three track counts.
		return Math.max(Math.max(videoChunks.size(), audioChunks.size()), mediaChunks.size());

	}

	public int getChunkCountMedia()
	{
		return mediaChunks.size();

	}
	
	public int getChunkCountVideo()
	{
		return videoChunks.size();

	}
	
	public int getChunkCountAudio()
	{
		return audioChunks.size();
	}

	public long getVideoChunkIDFirst()
	{
		// -1 when the track is empty; the other first/last id getters do the same.
		long ret = -1;
		if (videoChunks.size() > 0)
		{
			Long chunkID = videoChunks.firstKey();
			ret = chunkID.longValue();
		}
		return ret;
	}
	
	public long getVideoChunkIDLast()
	{
		long ret = -1;
		if (videoChunks.size() > 0)
		{
			Long chunkID = videoChunks.lastKey();
			ret = chunkID.longValue();
		}
		return ret;
	}
	
	public long getMediaChunkIDFirst()
	{
		long ret = -1;
		if (mediaChunks.size() > 0)
		{
			Long chunkID = mediaChunks.firstKey();
			ret = chunkID.longValue();
		}
		return ret;
	}
	
	public long getMediaChunkIDLast()
	{
		long ret = -1;
		if (mediaChunks.size() > 0)
		{
			Long chunkID = mediaChunks.lastKey();
			ret = chunkID.longValue();
		}
		return ret;
	}

	public long getAudioChunkIDFirst()
	{
		long ret = -1;
		if (audioChunks.size() > 0)
		{
			Long chunkID = audioChunks.firstKey();
			ret = chunkID.longValue();
		}
		return ret;
	}
	
	public long getAudioChunkIDLast()
	{
		long ret = -1;
		if (audioChunks.size() > 0)
		{
			Long chunkID = audioChunks.lastKey();
			ret = chunkID.longValue();
		}
		return ret;
	}

	public String getVideoMimeType() {
		return videoMimeType;
	}

	public void setVideoMimeType(String mimeType) {
		this.videoMimeType = mimeType;
	}

	public String getAudioMimeType() {
		return audioMimeType;
	}

	public void setAudioMimeType(String mimeType) {
		this.audioMimeType = mimeType;
	}

	public String getMediaMimeType() {
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType) {
		this.mediaMimeType = mediaMimeType;
	}
}
