/*
 * Holds one sample for the MP4 fragment code as mutable fields that the IMP4MediaPacket getters
 * expose, with setters for the packetizer to fill.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One sample of a Smooth Streaming fragment: media type, decode time, composition time
 * offset, frame type and its data.
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	/**
	 * Any int is stored as given, including negative offsets.
	 */
	private int ctts = 0;
	private int frameType = 0;
	/**
	 * Created empty so a fresh packet already has a list to fill; setFragmentList replaces it and
	 * may store null.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	@Override
	public int getSize()
	{
		// A null list counts as size 0 instead of throwing.
		return fragmentList == null ? 0 : fragmentList.size();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	@Override
	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	@Override
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
}
