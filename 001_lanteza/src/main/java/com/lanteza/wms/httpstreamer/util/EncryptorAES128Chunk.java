/*
 * Encrypts a chunk as a stream of consecutive pieces through the cipher prepared by the base init.
 * Middle pieces go through update and the last through doFinal, which completes the output and
 * returns the cipher to its initialised state for the next chunk. The per-sample video and audio
 * methods are fixed no-ops, and the type flags fixed at true for chunk and false for sample let
 * callers tell the two modes apart.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public abstract class EncryptorAES128Chunk extends EncryptorAES128Base
{
	/**
	 * Returns null when the cipher throws; update can also return null when a piece is too short
	 * to complete a block, so callers must accept null or short output.
	 */
	public byte[] encryptChunk(byte[] chunk, int offset, int len, boolean lastFrag)
	{
		byte[] encChunk = null;
		
		try
		{
			if(lastFrag)
			{
				encChunk = cipher.doFinal(chunk, offset, len);								
			}
			else
			{
				encChunk = cipher.update(chunk, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.copyValueOf("", 1213/208),e);
		}
		
		return encChunk;
	}

	/**
	 * Final here, storing into the base class field, unlike the sample subclass which keeps its
	 * own copy.
	 */
	public final void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContextStr = encryptorContextStr;
	}
	
	// methods that must be implemented by all encryptors
	
	final public boolean isChunkEncryptor()
	{
		return true;
	}

	final public boolean isSampleEncryptor()
	{
		return false;
	}
	
	final public void encryptVideoFrame(int videoCodec, long rtpTimecode, long dtsTimecode, List<PacketFragment> fragments)
	{
	}

	final public byte[] encryptAudioFrame(int audioCodec, byte[] data, int offset, int len, int headerLen)
	{
		return null;
	}

	final public void encryptAudioFrames(int audioCodec, long baseTimecodeMS, List<PacketFragment> fragments)
	{
	}

}
