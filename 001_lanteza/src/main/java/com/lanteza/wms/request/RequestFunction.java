package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One message received from a client or a server connection (a command, a data message or a
 * shared object message). The message body is gathered from its chunks with addData; the message
 * is partial until all of its size has arrived.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	/**
	 * Appends body bytes to the message.
	 */
	public void addData(byte[] buffer, int offset, int len)
	{
		// Empty chunks leave the message and its parsed form untouched.
		if (len <= 0)
			return;
		int need = dataLen + len;
		if (data == null || need > data.length)
		{
			// The first chunk sizes the array to the whole message, so later chunks append without
			// growing. Size 300 with a 128 byte first chunk allocates 300 at once.
			byte[] newData = new byte[Math.max(need, size)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// Dropped so getMessage parses again with the new bytes.
		message = null;
	}

	/**
	 * True while less than the message size has arrived.
	 */
	public boolean isPartial()
	{
		// With size 0 the message is never partial.
		return dataLen < size;
	}

	/**
	 * Gets the body bytes received so far.
	 */
	public byte[] getData()
	{
		// An empty array, never null, before any data.
		if (data == null)
			return new byte[0];
		// When full this is the internal array, so writing to it changes the message.
		if (data.length == dataLen)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	/**
	 * Gets the body parsed as a list of AMF values. AMF3 commands and data messages (types 17
	 * and 15) start with a format byte of zero that is skipped.
	 */
	public AMFDataList getMessage()
	{
		// Null when no data was ever added.
		if (message == null && data != null)
		{
			int offset = 0;
			// The leading byte is skipped only when it is zero.
			if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
