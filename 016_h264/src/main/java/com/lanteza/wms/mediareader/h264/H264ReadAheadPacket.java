/*
 * Holds where one media sample sits in the file (type, sample number, file offset, size,
 * descriptor). After a read-ahead run it also records where the sample's bytes start in a shared
 * buffer and whether that position is at or past the read-ahead trigger.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket 
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	/**
	 * Set by the read-ahead run to the request's shared buffer; this packet's bytes start at
	 * boffset and span size bytes.
	 */
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * Shallow copy: the clone shares the same buffer array, so swapping in other bytes means
	 * replacing buffer, not writing into it.
	 */
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket ret = new H264ReadAheadPacket();
		ret.type = type;
		ret.sample = sample;
		ret.foffset = foffset;
		ret.size = size;
		ret.desc = desc;
		ret.boffset = boffset;
		ret.isAfterTrigger = isAfterTrigger;
		ret.buffer = buffer;
		
		return ret;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(61 + 89, ""), sample, type, size, foffset, boffset, desc, isAfterTrigger); 
	}
}
