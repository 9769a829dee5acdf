/*
 * Plain holder for a stream name and the names of its live packetizer and repeater. Setters store
 * values as given, and toString joins all three with fixed labels, printing unset fields as
 * "null".
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		// The trailing empty string adds nothing to the result.
		return Base64.endsWith(29-(-61), "") + this.name + Base64.endsWith(39*17, "") + liveStreamPacketizer + Base64.endsWith(-47-14, "") + liveStreamRepeater + "";
	}
}
