/*
 * Writes and reads one DVR chunk as a binary block: version byte, encrypted flag, index, type,
 * length and payload. The payload passes through LiveRepeaterKey in both directions. A non-empty
 * live repeater key selects the key-based method; otherwise the shared secret and key id are used.
 * The byte-array forms of serialize and deserialize wrap the stream forms. Errors are logged
 * rather than thrown, so callers may receive partial output or a block whose chunk stays null.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	
	/**
	 * Index and type both start at -1, so a block built with the no-argument constructor is
	 * refused by serialize until deserialize fills it.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
		
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
		
	/**
	 * Writes nothing when index or type is negative or chunk is null, so the byte-array form then
	 * returns an empty array.
	 */
	public void serialize(DataOutputStream outputStream, String liveRepeaterKey, String sharedSecret,String repeaterKeyId)
	{
		try
		{
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-12 - -28, "")+index+Base64.endsWith(80 - 66, "")+type+JSON.copyValueOf("", 4 - -1)+chunk);
				return;
			}
			// layout:
			// 1 - version
			// 2 - encrypted flag
			// 3 - index
			// 4 - type
			// 5 - length
			// 6 - payload
			
			outputStream.writeByte(2); // block version
			// The flag records only whether a live repeater key was given; with an empty key the
			// payload is still transformed through the shared-secret path.
			outputStream.writeByte((byte)(!StringUtils.isEmpty(liveRepeaterKey) ? 1 : 0));
    		outputStream.writeInt(index);
    		outputStream.writeInt(type);
    		
    		byte[] data = chunk.serialize(false);
    		// A null or empty chunk body is written as length 0 with no payload, and deserialize
    		// then leaves chunk null.
    		if (data != null && data.length >0)
    		{
    			if (data != null)
    			{
    				data = encryptChunk(data, liveRepeaterKey, sharedSecret,repeaterKeyId);
    			}
        		outputStream.writeInt(data.length);
        		outputStream.write(data);
    		}
    		else
    		{
    			outputStream.writeInt(0); // len
    		}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 9 * 59), e);
		}
	}
	
	public byte[] serialize(String liveRepeaterKey,String sharedSecret,String repeaterKeyId)
	{
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outputBuffer),liveRepeaterKey,sharedSecret,repeaterKeyId);
		
		return outputBuffer.toByteArray();
	}
	
	public void deserialize(byte[] data,String liveRepeaterKey,String sharedSecret,String repeaterKeyId)
	{
		deserialize(ByteBuffer.wrap(data),liveRepeaterKey,sharedSecret,repeaterKeyId);
	}
	
	/**
	 * Reads back what serialize writes; a version byte of 1 or lower means no flag byte follows
	 * and the block counts as unencrypted.
	 */
	public void deserialize(ByteBuffer inputStream,String liveRepeaterKey,String sharedSecret, String repeaterKeyId)
	{
		try
		{
        	// layout:
        	// 1 - version (encrypted flag follows when above 1)
        	// 2 - index
        	// 3 - type
        	// 4 - length
        	// 5 - payload
        	boolean encrypted = false;
        	if (inputStream.get() > 1)
        	{		
        		encrypted = ((inputStream.get()&0x01) == 0x01);
        	}
    		index = inputStream.getInt();
    		type = inputStream.getInt();
    		int length = inputStream.getInt();
        	
        	if (length > 0)
        	{
        		// A length beyond the remaining bytes is rejected before allocation and ends in
        		// the catch below.
        		if (length > inputStream.remaining())
        			throw new BufferUnderflowException();
        		byte[] data = new byte[length];
        		inputStream.get(data,0,length);
    			// A mismatch between key and flag is only logged; decryption is attempted either
    			// way.
    			if (!StringUtils.isEmpty(liveRepeaterKey) && encrypted == false)
    				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 77 + 53));
    			else if(StringUtils.isEmpty(liveRepeaterKey) && encrypted == true)
    				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(102 + 105, ""));
        		data = decryptChunk(data, liveRepeaterKey, sharedSecret,repeaterKeyId);
        		chunk = new DvrChunk();
        		chunk.deserialize(data);
        	}
		
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -59 - 2)+inputStream.capacity()+""+inputStream.position()+"",e);
		}
		
	}
	
	/**
	 * Mirrors encryptChunk: a non-empty live repeater key picks repeaterKeyToEncryptionKey,
	 * otherwise the Ex variant takes the shared secret and key id.
	 */
	private static byte[] decryptChunk(byte [] data,String liveRepeaterKey,String sharedSecret,String repeaterKeyId)
	{
        byte[] decryptedData = null;
        
    	if (!StringUtils.isEmpty(liveRepeaterKey))
    		decryptedData = LiveRepeaterKey.repeaterKeyToEncryptionKey(data, liveRepeaterKey);
        else
        	decryptedData = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, sharedSecret, repeaterKeyId);
    	
		return decryptedData;
	}	
	
	private static byte[] encryptChunk(byte [] data,String liveRepeaterKey,String sharedSecret,String repeaterKeyId)
	{
		byte[] encryptedData = null;
		
		if (!StringUtils.isEmpty(liveRepeaterKey))
	        encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, liveRepeaterKey);
	    else
	    	encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, sharedSecret, repeaterKeyId);
		
		return encryptedData;	
	}
		
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 61 - -52), Integer.valueOf(index), Integer.valueOf(type), chunk);
	}
	
}
