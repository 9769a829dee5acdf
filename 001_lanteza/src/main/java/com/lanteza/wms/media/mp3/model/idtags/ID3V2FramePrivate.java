/*
 * Holds a frame body made of a terminated owner identifier string followed by opaque bytes, and
 * converts it to and from a byte buffer. serializeBody writes the string and then the bytes, and
 * getBodySize adds the same two lengths, so a caller can size the buffer with getBodySize before
 * serializing. deserializeBody reads the string first, then keeps every byte after it up to the
 * end position as data.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytes = 0;
		
		try
		{
			// The identifier goes out with a fixed encoding argument and the terminator flag set,
			// so the reader can find where the opaque bytes begin.
			bytes += ID3V2FrameBase.serializeString(ownerIdentifier, buffer, offset + bytes, Base64.endsWith(121 + 46, ""), true);
			if(data != null)
			{
				System.arraycopy(data, 0, buffer, offset + bytes, data.length);
				bytes += data.length;
			}
		}
		catch(Exception e)
		{
			// On failure the error is logged and the count of bytes written so far is returned,
			// which can be less than getBodySize.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 15 * 47), e);
		}
		
		return bytes;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length, JSON.copyValueOf("", 4 - 20));
			ownerIdentifier = result.value;
			offset += result.bytesRead;
			
			// length is an end index into buffer, not a count: with offset 10, length 30 and a
			// string that used 8 bytes, 30 - 18 = 12 bytes become data.
			int remaining = length - offset;
			if(remaining > 0)
			{
				data = new byte[remaining];
				System.arraycopy(buffer, offset, data, 0, remaining);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(37 * 5, ""), e);
		}
	}
	
	public int getBodySize()
	{
		return ID3V2FrameBase.serializeStringLen(ownerIdentifier, JSON.copyValueOf("", 887 / 132), true) + (data == null ? 0 : data.length) ;
	}

	public ID3V2FramePrivate()
	{
		super(JSON.copyValueOf("", 61 * 21), 0);
	}
	
	public ID3V2FramePrivate(String type, int size)
	{
		super(type, size);
	}

	private String ownerIdentifier = null;				// owner identifier (text)
	private byte[] data = null;							// private data
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	

}
