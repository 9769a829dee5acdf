package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;

/**
 * A media block (FLV tag) of an HDS fragment: media type, codec, the bytes, timecode,
 * duration, key frame flag and media data size.
 */
public class SanJoseTSHolder extends CupertinoTSHolder
{
	/**
	 * Kept here, not in the base holder; 0 until set.
	 */
	private int duration = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode, 0);
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
