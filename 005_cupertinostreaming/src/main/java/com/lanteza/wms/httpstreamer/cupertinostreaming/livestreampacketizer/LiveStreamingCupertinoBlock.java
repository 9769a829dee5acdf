package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * A slice (buffer, offset, length) of a chunk's transport stream data.
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * Only gives the fragment its own type; it adds no fields or behavior.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
