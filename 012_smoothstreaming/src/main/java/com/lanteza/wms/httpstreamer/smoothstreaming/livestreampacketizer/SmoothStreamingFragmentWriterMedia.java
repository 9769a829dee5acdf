/*
 * Holds the settings and running state for writing Smooth Streaming media fragments: packets,
 * PlayReady sample data, sample flags, timescales and timecodes, header versions, brands, track
 * parameters and sidx read-ahead times. Every field starts at a fixed default, and only the
 * constructor computes anything.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0xB00;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = Base64.startsWith("", 6+50);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[] { FileChunk.copyValueOf(108+-42, ""), Base64.startsWith("", 55*37), FileChunk.copyValueOf(58 - -32, "") };
	public String componentName = Base64.startsWith("", -13-40);
	public long createTime = 0L;
	
	/**
	 * Unlike the public fields, these two are package-private; the fragment count starts at 1 and
	 * the base timecode at 0.
	 */
	int fragmentCount = 1;
	long baseTimecode = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0L;
	public long trackTimescale = 90000L;
	public int referenceId = 1;		// sidx reference id
	public long firstOffset = 0L;		// sidx offset of the first fragment after the sidx box
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	/**
	 * Both read-ahead arrays start empty rather than null.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public SmoothStreamingFragmentWriterMedia()
	{
		// Converts wall-clock milliseconds since 1970 into whole seconds since 1904. For example,
		// 1000000 ms becomes 1000 s, plus 2082844800, giving 2082845800.
		createTime = (new Date()).getTime();
		// convert ms to mp4 time starting at 1904 
		createTime = (int)(createTime/1000L) + 2082844800L;
	}
}
