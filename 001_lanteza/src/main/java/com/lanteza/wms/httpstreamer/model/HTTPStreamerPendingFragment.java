package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames gathered for one track of a fragment before it is written.
 */
public class HTTPStreamerPendingFragment
{
	/**
	 * Starts at -1 rather than 0, so a real start time of 0 can be told apart.
	 */
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
}
