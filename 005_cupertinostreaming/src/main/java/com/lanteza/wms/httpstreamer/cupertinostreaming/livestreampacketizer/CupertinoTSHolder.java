/*
 * Holds one media block as a slice of an array, with the values that CupertinoRepeaterHolder
 * copies field by field; block, offset, len, key and dataLen can change after construction, while
 * type, codec and the timecodes cannot.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A block of transport stream packets of one media type (8 audio, 9 video, 18 data),
 * with its codec, timecode (ms and 90 kHz), key frame flag and media data size.
 */
public class CupertinoTSHolder
{
	private int type = 0;
	/**
	 * -1 marks an unset codec; it survives the one-byte round trip in CupertinoRepeaterHolder.
	 */
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	/**
	 * Counts the bytes of block used, starting at offset; dataLen is a separate count that only
	 * setDataLen() sets.
	 */
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * The constructor leaves key and dataLen at their defaults for the setters to fill.
	 */
	private boolean key = false;
	private int dataLen = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
