package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What to read for one HTTP chunk (time and sample range, which tracks) and the
 * packets read for it.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	/**
	 * endTimecode, lastTimecode and the sample fields start at -1, so 0 stays a real value.
	 */
	public long endTimecode = -1;
	public long lastTimecode = -1;
	public long chunkDurationTarget = 0;

	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;

	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;

	public int bitrate = 0;
	/**
	 * False until set, so an unfilled chunk is not taken as read.
	 */
	public boolean successful = false;

	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
