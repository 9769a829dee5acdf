package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of an MP4 fragment: its data (as fragments), size, decode time, composition time
 * offset and frame type.
 */
public interface IMP4MediaPacket
{
	public PacketFragmentList getFragmentList();
	public int getSize();
	public long getTimecode();
	/**
	 * Added to getTimecode to give the presentation time.
	 */
	public int getCTTS();
	public int getFrameType();
}
