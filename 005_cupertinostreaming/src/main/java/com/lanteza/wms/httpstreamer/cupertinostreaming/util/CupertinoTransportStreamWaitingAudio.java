package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered to go into one PES packet: the frames, their total size,
 * count, codec, and the 90 kHz timecodes of the first and last frame.
 */
public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int count = 0;
	/**
	 * -1 marks codec and both timecodes as not yet set. Size and count start at zero.
	 */
	public int codec = -1;
	public long timecode = -1;
	public long lastTimecode = -1;
}
