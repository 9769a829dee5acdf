package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes (moof box) of a Smooth Streaming fragment.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set. The getter returns the fragment as held, not a copy.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
