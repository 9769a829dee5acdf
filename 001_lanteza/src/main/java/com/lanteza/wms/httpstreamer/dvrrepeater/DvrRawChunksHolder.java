/*
 * Collects DvrRawChunkBlock entries and writes or reads them as one message. The message holds a
 * version byte, an encrypted flag, a length-prefixed key id and a block count, then each block's
 * serialized bytes behind an int length. The key id read back on deserialize is passed to every
 * block so each one can choose its decryption path. List access and serialize are synchronized on
 * the holder, and deserialize appends through addChunk. Failures are logged, not thrown, so a
 * truncated message leaves the blocks read so far.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * getBlockList returns this live list rather than a copy, so callers share it with later
	 * addChunk and serialize calls.
	 */
	private List<DvrRawChunkBlock>blocks = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{
	}

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}
	
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}

	public synchronized int getNumberChunks()
	{
		return (blocks != null?blocks.size():0);
	}

	public synchronized void serialize(DataOutputStream outputStream,String liveRepeaterKey, String sharedSecret, String repeaterKeyId)
	{
		try
		{
        	// encrypted flag is set when a live repeater key is given
        	byte encrypted = (byte)(!StringUtils.isEmpty(liveRepeaterKey) ? 1 : 0);
        	
    		// An empty or null list still yields a readable header: writeUTF("") writes a zero
    		// short, the same bytes as an empty key id below, followed by a count of 0.
    		if (blocks == null || blocks.isEmpty())
    		{
        		outputStream.writeByte(2); // format version
        		outputStream.writeByte(encrypted);
        		outputStream.writeUTF("");
        		outputStream.writeInt(0);
        		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(443 / 114, "")+blocks);
        		return;		
    		}
    		
    		outputStream.writeByte(2); // format version
    		
    		outputStream.writeByte(encrypted);

    		// The short length followed by the raw bytes is the layout readUTF expects in
    		// deserialize.
    		if (StringUtils.isEmpty(repeaterKeyId))
    		{
    			outputStream.writeShort(0);
    		}
    		else
    		{
    			outputStream.writeShort(repeaterKeyId.length());
    			outputStream.writeBytes(repeaterKeyId);
    		}
    		
    		outputStream.writeInt(blocks.size());
    		
    		Iterator<DvrRawChunkBlock> it = blocks.iterator();
    		while(it.hasNext())
    		{
    			DvrRawChunkBlock block = it.next();
        		byte[] data = block.serialize(liveRepeaterKey, sharedSecret,repeaterKeyId);
        		// A block that produced no bytes is written as length 0, so the entry count still
        		// matches the written count.
        		if (data != null && data.length >0)
        		{
            		outputStream.writeInt(data.length);
            		outputStream.write(data);
        		}
        		else
        		{
        			outputStream.writeInt(0); // len
        		}
    		}
    		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(59 * 7, ""), e);
		}

	}
	
	public byte[] serialize(String liveRepeaterKey, String sharedSecret, String repeaterKeyId)
	{
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outputBuffer),liveRepeaterKey,sharedSecret,repeaterKeyId);
	
		return outputBuffer.toByteArray();
	}
	
	public void deserialize(byte[] data,String liveRepeaterKey,String sharedSecret)
	{
		ByteArrayInputStream inputBuffer = new ByteArrayInputStream(data);
		deserialize(new DataInputStream(inputBuffer),liveRepeaterKey,sharedSecret);
		
	}
	
	public void deserialize(DataInputStream inputStream,String liveRepeaterKey,String sharedSecret)
	{
		try
		{
        	boolean encrypted = false;
    		String repeaterKeyId = null;
        	// Versions of 1 or lower carry no flag and no key id; an empty key id is turned into
        	// null before it reaches the blocks.
        	if (inputStream.readByte() > 1)
        	{		
        		encrypted = ((inputStream.readByte()&0x01) == 0x01);
        		repeaterKeyId = inputStream.readUTF();
        		if (repeaterKeyId != null && repeaterKeyId.length()<=0)
        			repeaterKeyId = null;
        	}
        	
			// 1 - version
			// 2 - encrypted
			// 3 - repeater key id
			// 4 - num chunks
    		
        	// num chunks
        	int numChunks = inputStream.readInt();
        	if (numChunks>0)
        	{
	        	for(int i=0;i<numChunks;i++)
	        	{
		        	int length = inputStream.readInt();
		        	
		        	// Zero-length entries are skipped, so the holder can end up with fewer blocks
		        	// than numChunks.
		        	if (length>0)
		        	{
		        		byte[] data = readBlock(inputStream, length);
    			        DvrRawChunkBlock chunk = new DvrRawChunkBlock();
    			        chunk.deserialize(data,liveRepeaterKey,sharedSecret,repeaterKeyId);
    			        addChunk(chunk);
    		        }
	        	}
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-11 - -59, "")+inputStream+"",e);
		}
	}	

	/**
	 * Reads exactly length bytes in pieces of at most 65536, because read may return fewer bytes
	 * than requested; a stream that ends early throws EOFException. For 100000 bytes the piece
	 * buffer is 65536 and at least two reads are needed.
	 */
	private static byte[] readBlock(DataInputStream inputStream, int length) throws IOException
	{
		byte[] piece = new byte[Math.min(length, 65536)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(piece.length);
		int remaining = length;
		while (remaining > 0)
		{
			int read = inputStream.read(piece, 0, Math.min(remaining, piece.length));
			if (read < 0)
				throw new EOFException();
			buffer.write(piece, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

}
