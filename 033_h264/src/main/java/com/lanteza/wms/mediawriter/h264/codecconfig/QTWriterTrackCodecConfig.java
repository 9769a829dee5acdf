/*
 * Base of the track codec configs. It holds the encoding version and revision and, optionally,
 * preformatted bytes that replace the serialized output. getBytes returns the preformatted bytes
 * when they are set, and otherwise 4 serialized bytes. parse reads the version and revision back
 * and returns the offset where subclass parsing continues.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public class QTWriterTrackCodecConfig 
{
	/**
	 * Covers 2 bytes for the version and 2 for the revision. Subclasses declare their own
	 * DATA_SIZE and add it in getSize.
	 */
	public static int DATA_SIZE = 4;

	private int itemCount = 1;
	private String description = null;
	private byte[] bytes = null;
	private short encodingVersion = 0;
	private short encodingRevision = 0;
	
	public QTWriterTrackCodecConfig()
	{
	}
	
	public boolean isPreFormatted()
	{
		if (bytes != null)
			return true;
		
		return false;
	}
	
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return bytes;
		
		return serialize();
	}

	/**
	 * Also recounts itemCount from the size-prefixed items in bytes. Null turns preformatting off
	 * but keeps the old count.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		if (bytes != null)
			this.itemCount = countItems(bytes);
	}
	
	public void setEncodingVersion(short encodingVersion)
	{
		this.encodingVersion = encodingVersion;
	}
	
	public short getEncodingVersion()
	{
		return encodingVersion;
	}

	public void setEncodingRevision(short encodingRevision)
	{
		this.encodingRevision = encodingRevision;
	}

	public short getEncodingRevision()
	{
		return encodingRevision;
	}

	public int getSize()
	{
		return DATA_SIZE;
	}

	public int getItemCount()
	{
		return this.itemCount;
	}

	public void setItemCount(int count)
	{
		itemCount = count;
	}
	
	/**
	 * With preformatted bytes set, only the byte arrays are compared; otherwise only the version
	 * and revision.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfig codecConfig = (QTWriterTrackCodecConfig)obj;
			if (this.bytes != null)
				return Arrays.equals(this.bytes, codecConfig.bytes);
			
			if(this.encodingRevision != codecConfig.encodingRevision || this.encodingVersion != codecConfig.encodingVersion)
				return false;
			
			return true;
		}
		return false;
	}
	
	/**
	 * override
	 */
	public int parse(byte[] data)
	{
		int totalSize = BufferUtils.byteArrayToInt(data, 0, 4);
		if (totalSize <= data.length)
		{
			int offset = 16;
			encodingVersion = (short) BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			encodingRevision = (short) BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			return offset;
		}
		return 0;
	}
	
	/**
	 ***************************************************************
	 **************************************************************************
	 **************************************************************************
	 ******************************* helper methods
	 */
	private final int countItems(byte[] data)
	{
		int count = 0;
		int offset = 0;
		while ((offset + 4) <= data.length)
		{
			long size = BufferUtils.byteArrayToLong(data, offset, 4);
			offset += size;
			count++;
			if(offset >= data.length)
				break;
			
		}
		return count;
	}
	
	private byte[] serialize()
	{
		byte[] A = new byte[DATA_SIZE];
		int sz = 0;
		BufferUtils.intToByteArray(this.getEncodingVersion(), A, sz, 2);
		sz += 2;
		BufferUtils.intToByteArray(this.getEncodingRevision(), A, sz, 2);
		return A;
	}
}
