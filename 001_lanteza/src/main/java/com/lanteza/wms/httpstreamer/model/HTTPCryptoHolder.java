package com.lanteza.wms.httpstreamer.model;

/**
 * A frame's data waiting to be encrypted: frame number, track type, the bytes,
 * their length and the padding the cipher adds.
 */
public class HTTPCryptoHolder
{
	/**
	 * These defaults never survive construction: the only constructor sets every field.
	 */
	public long frameNum = -1;
	public int trackType = 0;
	public byte[] data = null;
	public int len = 0;
	public int pad = 0;

	public HTTPCryptoHolder(long frameNum, int trackType, byte[] data, int len, int pad)
	{
		this.frameNum = frameNum;
		this.trackType = trackType;
		this.data = data;
		this.len = len;
		this.pad = pad;
	}
}
