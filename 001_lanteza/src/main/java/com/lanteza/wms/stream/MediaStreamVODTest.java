/*
 * Tracks, per stream, how far playback timecodes run ahead of wall-clock time and records streams
 * that fall too close. The add*Data methods sum payload bytes until each reaches its expected
 * size, then store that kind's timecode. packetComplete starts a clock once the audio timecode
 * passes 2500, then on each packet compares the newest audio or video timecode with elapsed time.
 * Streams under 500 ms ahead enter a static map shared by all instances, and leaving it adds the
 * time spent there to a running total.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamVODTest extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Sentinel meaning no minimum has been recorded yet.
	 */
	public static final long MINBEHIND = -100000000000L;
	
	private boolean timing;
	private long timingStart;

	private int audioReceived;
	private int videoReceived;
	private int dataReceived;

	private long audioTC;
	private long videoTC;
	private long dataTC;

	private boolean behind;
	private long minBehind = MINBEHIND;

	/**
	 * Stores when a stream entered the behind map, so its stay can be measured on removal.
	 */
	static class BehindHolder
	{
		public BehindHolder(IMediaStream stream)
		{
			this.stream = stream;
			this.startTime = System.currentTimeMillis();
		}
		public long getTime()
		{
			return System.currentTimeMillis()-startTime;
		}
		public IMediaStream stream = null;
		public long startTime = 0;
	}

	/**
	 * Keyed by source id and guarded by synchronizing on the map itself.
	 */
	private static Map<Integer, BehindHolder> behindMap = new HashMap<Integer, BehindHolder>();
	private static long behindTotalTime = 0;
	private static int behindTotalCount = 0;

	/**
	 * The count rises on every call, even when an existing entry for src is replaced.
	 */
	public static void addBehindList(int src, IMediaStream stream)
	{
		synchronized(behindMap)
		{
			behindMap.put(new Integer(src),new BehindHolder(stream));
			behindTotalCount++;
		}
	}

	/**
	 * Time is added only when an entry existed, so streams still behind are not counted in the
	 * total yet.
	 */
	public static void removeBehindList(int src,IMediaStream stream)
	{
		BehindHolder bh = null;
		synchronized(behindMap)
		{
			bh = behindMap.remove(new Integer(src));
			if(bh != null)
				behindTotalTime += bh.getTime();
		}
	}

	public static int getBehindTotalCount()
	{
		synchronized(behindMap)
		{
			return behindTotalCount;
		}
	}

	public static int getBehindCurrCount()
	{
		synchronized(behindMap)
		{
			return behindMap.size();
		}
	}

	public static long getBehindTime()
	{
		synchronized(behindMap)
		{
			return behindTotalTime;
		}
	}

	@Override
	public void init(MediaStreamMap playerMap, int streamId, WMSProperties props)
	{
		super.init(playerMap, streamId, props);
	}

	@Override
	public void publish()
	{
	}

	@Override
	public void trim()
	{
	}

	@Override
	public int getAudioMissing()
	{
		// Bytes still needed for the current audio payload, e.g. size 400 with 150 received gives
		// 250.
		return getAudioSize()-audioReceived;
	}

	@Override
	public int getVideoMissing()
	{
		return getVideoSize()-videoReceived;
	}

	@Override
	public int getDataMissing()
	{
		return getDataSize()-dataReceived;
	}

	@Override
	public void addVideoData(byte[] data, int offset, int length)
	{
		videoReceived += length;
		// Exact equality: the counter resets only when the chunks add up exactly to the size.
		if(videoReceived == getVideoSize())
		{
			videoReceived = 0;
			videoTC = getVideoTC();
		}
	}

	@Override
	public void addDataData(byte[] data, int offset, int length)
	{
		dataReceived += length;
		if(dataReceived == getDataSize())
		{
			dataReceived = 0;
			dataTC = getDataTC();
		}
	}

	@Override
	public void addAudioData(byte[] data, int offset, int length)
	{
		audioReceived += length;
		if(audioReceived == getAudioSize())
		{
			audioReceived = 0;
			audioTC = getAudioTC();
		}
	}

	@Override
	public void packetComplete()
	{
		if(timing)
		{
			long playTime = System.currentTimeMillis()-timingStart;
			long timeTC = Math.max(audioTC, videoTC);

			// Example: audio 10000, video 9800, play time 9700 gives 300, below 500, so the stream
			// is behind.
			long timesBehind = timeTC - playTime;
			if(timesBehind < 500)
			{
				if(!behind)
				{
					addBehindList(getSrc(), this);
				}

				// The first behind sample replaces the sentinel directly.
				if(minBehind == MINBEHIND)
					minBehind = timesBehind;
				else
					minBehind = Math.min(minBehind, timesBehind);

				behind = true;
			}
			else
			{
				if(behind)
				{
					removeBehindList(getSrc(), this);
				}

				behind = false;
				minBehind = MINBEHIND;

			}
		}
		else if(audioTC > 2500)
		{
			timingStart = System.currentTimeMillis();
			timing = true;
		}
	}

	/**
	 * Returns to the untimed state, so timing restarts on the next audio timecode above 2500.
	 */
	public void resetTimecodes()
	{
		timing = false;
		timingStart = 0;

		audioReceived = 0;
		videoReceived = 0;
		dataReceived = 0;

		audioTC = 0;
		videoTC = 0;
		dataTC = 0;
		
		behind = false;
		minBehind = MINBEHIND;
	}
}
