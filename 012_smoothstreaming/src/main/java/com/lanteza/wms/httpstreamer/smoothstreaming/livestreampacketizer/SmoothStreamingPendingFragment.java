/*
 * Groups one track's samples with their fragment id, timing, size, codec info and PlayReady data
 * in public fields that callers update directly, with no methods or locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples gathered for one track of a Smooth Streaming fragment before it is written.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * Starts at -1 until set, while duration, durationAccum and size start at 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
