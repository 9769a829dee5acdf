/*
 * Keeps the live playlist's entries in a map keyed by bitrate string whose insertion order is the
 * playlist order. Each put or remap renumbers every entry's index to its position in that order.
 * Entry lookups by key or position, and the bitrate and stream-name lists, are synchronized on the
 * playlist and return fresh lists. The audio stream fields and entry bitrate and type settings are
 * plain unsynchronized properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming playlist (from a SMIL file or the stream name): the video
 * renditions by bitrate in playlist order, and the stream that carries the audio.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * Re-putting an existing key keeps its original position and replaces the entry.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	/**
	 * All three start at -1, which nothing in this class interprets; callers set them.
	 */
	private int entryBitrateTotal = -1;
	private int entryBitrateAudio = -1;
	private int entryBitrateVideo = -1;
	private int entryType = 0;

	/**
	 * Example: putting "800000", "400000", then "800000" again leaves the order 800000, 400000
	 * with indexes 0 and 1, the new entry taking index 0.
	 */
	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		reindex();
	}

	/**
	 * Called only from synchronized methods, so indexes match map order while the lock is held.
	 */
	private void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Copies all values into a list to reach the position, so each call takes time linear in
		// the entry count.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized List<String> getBitrates()
	{
		// A copy, so changing it does not change the playlist.
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			names.add(entry.getStreamName());
		return names;
	}

	/**
	 * Renames the bitrate keys: each key found in the table is replaced by its new value
	 * (entries keep their order).
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateRemap)
	{
		// A null or empty table leaves keys and indexes as they are.
		if (bitrateRemap == null || bitrateRemap.isEmpty())
			return;
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Example: keys 800000, 400000 with the remap 400000 to 450000 become 800000, 450000,
			// and that entry's own bitrate becomes 450000. If two keys map to the same new key,
			// the later entry replaces the earlier one in the new map at the earlier position, so
			// the playlist loses an entry.
			String newKey = bitrateRemap.get(entry.getKey());
			if (newKey == null)
				newKey = entry.getKey();
			entry.getValue().setBitrate(newKey);
			remapped.put(newKey, entry.getValue());
		}
		// The old map is replaced only once the new one is fully built, then indexes are
		// renumbered.
		entries = remapped;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
