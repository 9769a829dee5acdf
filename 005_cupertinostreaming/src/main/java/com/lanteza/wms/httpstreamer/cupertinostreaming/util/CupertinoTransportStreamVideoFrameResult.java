package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A video frame in Annex B form, ready to be wrapped into PES/TS: its pieces, their
 * count and total size.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	public int fragCount = 0;
	public int fragSize = 0;

	/**
	 * Appending through here keeps fragCount and fragSize in step with the list. Adding to
	 * pendingFragments directly leaves them unchanged.
	 */
	public void add(PacketFragment fragment)
	{
		pendingFragments.add(fragment);
		fragCount++;
		// fragSize is the sum of fragment lengths, e.g. fragments of 4 and 1200 bytes give 1204.
		fragSize += fragment.getLen();
	}
}
