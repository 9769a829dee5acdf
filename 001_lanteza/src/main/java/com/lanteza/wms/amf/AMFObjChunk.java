package com.lanteza.wms.amf;

/**
 * One received RTMP chunk: a slice of a receive buffer.
 */
public class AMFObjChunk
{
	/**
	 * The fields are public and the array is held as given. AMFObj.addChunk passes its own copy.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
