/*
 * Holds one playlist rendition as plain mutable fields, each with a getter and a setter. No setter
 * checks, converts or derives anything. The two text bitrates and bitrateNum are therefore not
 * kept in step by this class, and whoever fills the entry must set each of them. No field is
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One rendition (stream) of a live Smooth Streaming playlist: stream name and extension,
 * bitrate as given in the playlist and as a number, and the rendition's bitrates and type.
 */
public class SmoothStreamingLivePlaylistEntry
{
	private String streamName = null;
	private String streamExt = null;
	/**
	 * Stored as text exactly as passed; setBitrateNum neither parses nor updates it, and neither
	 * does setPlaylistBitrate.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	/**
	 * Starts at 0 until setBitrateNum is called, unlike the three entry bitrates below.
	 */
	private int bitrateNum = 0;
	private int index = 0;
	/**
	 * The total, audio and video entry bitrates start at -1, not 0, so a getter returns -1 for any
	 * of them that was never set.
	 */
	private int entryBitrateTotal = -1;
	private int entryBitrateAudio = -1;
	private int entryBitrateVideo = -1;
	/**
	 * The class gives no meaning to this value and accepts any int; it starts at 0.
	 */
	private int entryType = 0;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	/**
	 * Position of the entry in its playlist (0 is the first).
	 */
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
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
