/*
 * Mutable sample holder. The setters fill in the type, timecode, composition offset and frame
 * type. The data goes in through the fragment list from getFragmentList; the packet creates that
 * list and never replaces it.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A sample for MP4FragmentWriter: packet type (8 audio, 9 video), timecode, composition time
 * offset, frame type and the data fragments.
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public MP4MediaPacket()
	{
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public int getSize()
	{
		// No size is stored here. getSize delegates to the fragment list, so it changes as
		// fragments are added.
		return fragmentList.size();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
}
