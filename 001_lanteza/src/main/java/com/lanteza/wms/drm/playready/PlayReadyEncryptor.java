/*
 * Encrypts and decrypts media sample bytes with the content key from PlayReadyKeyInfo, using
 * hand-built counter mode for algorithm id 1 and a CBC cipher for id 2. An init method sets up the
 * key, the cipher and the starting IV. startEncrypt or startDecrypt then fixes the IV for one
 * sample and resets the block counter, and the chunk methods process byte ranges of that sample.
 * The counter block, keystream, block counter and keystream position are instance state shared by
 * every chunk call between two start calls, so one instance handles one sample at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Cleared after the first initProvider call whether or not registration succeeded, so
	 * registration is attempted once unless the flag is set back to true.
	 */
	public static boolean initProvider = true;
	
	/**
	 * Only the first 8 bytes of the counter block come from the IV; bytes 12 to 15 carry the block
	 * counter.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;

	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Next IV as a number; startEncrypt turns it into IV bytes and then adds one, so consecutive
	 * samples get consecutive IVs.
	 */
	private long ivValue = 0;
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];
	/**
	 * Keystream bytes used so far; only encryptChunkCTRChunk reads it, which lets one sample be
	 * fed in several pieces.
	 */
	private int keystreamPos = 0;
	
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.endsWith(246/57,"")+ex.toString());
			}
			
			initProvider = false;
		}
	}
	
	/**
	 * Like init, but leaves ivValue alone, because the IV for decryption is passed to
	 * startDecrypt.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		initProvider();
		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, JSON.copyValueOf("",445/81));
		
		try
		{
			switch (algorithmId)
			{
				// The cipher only ever turns counter blocks into keystream, so it is put in
				// ENCRYPT_MODE even for decryption.
				case 1:
					cipher = Cipher.getInstance(Base64.endsWith(85+72,""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				// Left uninitialised because the CBC methods call init with the key and the
				// current IV on every call.
				case 2:
					cipher = Cipher.getInstance(JSON.copyValueOf("",-48-(-24)), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",290/42)+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",83+99),e);
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo, null);
	}
	
	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		initProvider();
		if (iv != null)
		{
			this.ivValue = BufferUtils.byteArrayToLong(iv);
		}
		else
		{
			SecureRandom rand = new SecureRandom();
			byte[] riv = new byte[8];
			rand.nextBytes(riv);
			this.ivValue = BufferUtils.byteArrayToLong(riv);
		}
		
		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, Base64.endsWith(72-68,""));
		
		try
		{
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.endsWith(3*61,""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(JSON.copyValueOf("",17+65), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(98-76,"")+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(5*13,""),e);
		}
	}
	
	public void setIV(byte[] iv)
	{
		if (iv != null)
			this.ivValue = BufferUtils.byteArrayToLong(iv);
	}
	
	public long getIV()
	{
		return this.ivValue;
	}

	/**
	 * 8 bytes for id 1; for id 2, 16 bytes with the same 8 bytes written into both halves; null
	 * for any other id.
	 */
	private final byte[] ivFromLong(long ivValue)
	{
		byte[] iv = null;
		// set up iv
		switch (algorithmId)
		{
			case 1:
			iv = new byte[CTR_IVSIZESMALL];
			BufferUtils.longToByteArray(ivValue, iv, 0, CTR_IVSIZESMALL);
			break;
			case 2:
			iv = new byte[CTR_IVSIZELARGE];
			BufferUtils.longToByteArray(ivValue, iv, 0, 8);
			BufferUtils.longToByteArray(ivValue, iv, 8, 8);
			break;
		}
		return iv;
	}
	
	public byte[] startEncrypt()
	{
		iv = ivFromLong(this.ivValue);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.ivValue++;
		this.blockCounter=0;
		keystreamPos=0;
		return iv;
	}
	
	/**
	 * Uses the caller's IV as given and does not change ivValue; the array needs at least 8 bytes.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.blockCounter=0;
		keystreamPos=0;
		return iv;
	}
	
	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.blockCounter=0;
	}
	
	public void stopEncrypt()
	{
	}
	
	public void stopDecrypt()
	{
	}
	
    /**
     * The input is copied first, so bytes past the last whole 16-byte block stay clear: for len
     * 40, 32 bytes are CBC-encrypted from this.iv and the last 8 are copied unchanged. Returns
     * null if the cipher fails.
     */
    private final byte[] encryptCbcCopy(byte[] buf, int offset, int len)
    {
    	byte[] encData = new byte[len];
    	System.arraycopy(buf, offset, encData, 0,  encData.length);
        	
    	try
		{
    		// this.iv was set when we called startEncrypt()
    		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.iv));
			len = len-(len%CTR_IVSIZELARGE);
			cipher.doFinal(buf, offset, len, encData, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",31*41),e);
			encData = null;
		}
		
		return encData;
    }
	
    /**
     * The len % 16 trailing bytes are left untouched, and failures are only logged.
     */
    private final void decryptCbcInPlace(byte[] buf, int offset, int len)
    {
		try
		{
			// this.iv was set when we called startDecrypt()
    		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(this.iv));
			len = len-(len%CTR_IVSIZELARGE);
			cipher.doFinal(buf, offset, len, buf, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(-44-2,""),e);
		}
    }

	public byte[] encryptChunkCTRChunk(byte[] inBuf, int start, int len)
	{
		byte[] out = new byte[len];
		return encryptChunkCTRChunk(inBuf, start, len, out, 0);
	}
	
	/**
	 * Because keystreamPos survives between calls, a new keystream block is made only at a block
	 * boundary. With len 10 and then len 10, the first call makes block 0 and uses its bytes 0 to
	 * 9. The second call uses bytes 10 to 15, then makes block 1 for its last 4 bytes. encData is
	 * returned even if the cipher fails part way.
	 */
	public byte[] encryptChunkCTRChunk(byte[] inBuf, int start, int len, byte[] encData, int encStart)
	{
		try
		{
			int encPos = encStart;
			int bufPos = start;
			
			for(int i=0;i<len;i++)
			{
				if ((keystreamPos % blockSize) == 0)
				{
					// encrypt the counter block
					counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
					counterBlock[15] = (byte) (blockCounter & 0xff);
					cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
					blockCounter++;
				}
				
				encData[encPos] = (byte) (keystream[keystreamPos % blockSize] ^ inBuf[bufPos]);
				encPos++;
				bufPos++;
				keystreamPos++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",-41-(-4)),e);
		}
		
		return encData;
	}
	
	/**
	 * Starts from the current blockCounter, which keeps counting across calls until the next start
	 * call. Leftover keystream is dropped: len 20 uses 16 bytes from counter n and 4 from counter
	 * n+1, and the next call begins at n+2.
	 */
	private final byte[] encryptCtrCopy(byte[] buf, int start, int len)
	{
		byte[] encData = new byte[len];

		try
		{
	        counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
	        counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	        counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	        counterBlock[15] = (byte) (blockCounter & 0xff);
	        
			int encPos = 0;
			int inPos = start;
			
			// A do-while runs at least once, so len 0 still uses one counter block and advances
			// blockCounter.
			do
			{
		        int bytesInChunk = blockSize;
		        if (encPos + bytesInChunk > len)
		        	bytesInChunk = len - encPos;
			        
				// encrypt the counter block
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
		        // xor keyStream with bufIn to get encrypted chunk
		        for(int i=0;i<bytesInChunk;i++)
		        	encData[encPos+i] = (byte) (keystream[i] ^ buf[inPos+i]);

				// increment the counter
				blockCounter++;
				// Big-endian, e.g. blockCounter 258 gives 00 00 01 02.
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
		        encPos += bytesInChunk;
		        inPos += bytesInChunk;
			}
			while(encPos < len);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(258/57,""),e);
		}
		
		return encData;
	}
	
	private final void encryptCtrInPlace(byte[] buf, int start, int len)
	{
		try
		{
	        counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
	        counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	        counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	        counterBlock[15] = (byte) (blockCounter & 0xff);
	        
			int encPos = 0;
			int inPos = start;
			
			do
			{
		        int bytesInChunk = blockSize;
		        if (encPos + bytesInChunk > len)
		        	bytesInChunk = len - encPos;
			        
				// encrypt the counter block
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
		        // xor keyStream with bufIn to get encrypted chunk
		        for(int i=0;i<bytesInChunk;i++)
		        	buf[inPos+i] = (byte) (keystream[i] ^ buf[inPos+i]);

				// increment the counter
				blockCounter++;
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
		        encPos += bytesInChunk;
		        inPos += bytesInChunk;
			}
			while(encPos < len);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(-20+56,""),e);
		}
	}	
	
	/**
	 * Each entry gives a count of clear bytes followed by a count of encrypted bytes. The
	 * keystream carries on across entries without restarting at a block boundary. bytesClear is
	 * the offset of the next byte to decrypt, and encPos counts the bytes done in the current
	 * entry.
	 */
	private final void decryptCtrSubSamples(byte[] buf, int start, int len, PlayReadySubSampleInfo[] subSamples)
	{
		try
		{
	        counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	        counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	        counterBlock[15] = (byte) (blockCounter & 0xff);
	        
			int encPos = 0;
			int subSampleIndex = 0;
			
			int bytesClear = subSamples[subSampleIndex].bytesClear;
			
			do
			{
		        int bytesInChunk = blockSize;
		        if (bytesClear + bytesInChunk > len)
		        	bytesInChunk = len - bytesClear;

				// encrypt the counter block
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
		        // xor keyStream with bufIn to get decrypted chunk
		        for(int i=0;i<bytesInChunk;i++)
		        {
		        	buf[start+bytesClear+i] = (byte) (keystream[i] ^ buf[start+bytesClear+i]);
		        	encPos++;
		        	
		        	if (encPos >= subSamples[subSampleIndex].bytesEncrypted)
		        	{
		        		subSampleIndex++;
		        		if (subSampleIndex >= subSamples.length)
		        			break;
		        		encPos = 0;
		        		// Skips the next entry's clear bytes while i stays in the same keystream
		        		// block. With entries (5, 20) and (3, 12), the first block covers offsets
		        		// 5 to 20. The second block covers 21 to 24, skips three bytes, and
		        		// continues from 28 to 39.
		        		bytesClear += subSamples[subSampleIndex].bytesClear;
		        	}
		        }
				
				// increment the counter
				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
				bytesClear += bytesInChunk;
			}
			while((subSampleIndex < subSamples.length) && (bytesClear < len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(53-(-5),""),e);
		}
	}	
	
	/**
	 * Treats every byte of the range as encrypted, in one counter run from the current
	 * blockCounter.
	 */
	private final void decryptCtrInPlace(byte[] buf, int start, int len)
	{
		try
		{
	        counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	        counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	        counterBlock[15] = (byte) (blockCounter & 0xff);
	        
			int encPos = 0;
			
			do
			{
		        int bytesInChunk = blockSize;
		        if (encPos + bytesInChunk > len)
		        	bytesInChunk = len - encPos;
			        
				// encrypt the counter block
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
		        // xor keyStream with bufIn to get decrypted chunk
		        for(int i=0;i<bytesInChunk;i++)
		        	buf[start+encPos+i] = (byte) (keystream[i] ^ buf[start+encPos+i]);

				// increment the counter
				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) (blockCounter & 0xff);
				
		        encPos += bytesInChunk;
			}
			while(encPos < len);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.copyValueOf("",43*57),e);
		}
	}
	
	/**
	 * Returns null for any other id or after a failed CBC run.
	 */
	public byte[] encryptChunk(byte[] buf, int start, int len)
	{
		switch (algorithmId)
		{
		case 1:
			return encryptCtrCopy(buf, start, len);
		case 2:
			return encryptCbcCopy(buf, start, len);
		default:
			return null;
		}
	}

	public void encryptChunkInPlace(byte[] buf, int start, int len)
	{
		switch (algorithmId)
		{
		case 1:
			encryptCtrInPlace(buf, start, len);
			break;
		case 2:
		{
			// CBC is done on a copy and written back; a null result leaves the buffer unchanged.
			byte[] out = encryptCbcCopy(buf, start, len);
			if (out != null)
				System.arraycopy(out, 0, buf, start, out.length);
		}
			break;
		}
	}
	
	public void decryptChunk(byte[] buf, int start, int len)
	{
		switch (algorithmId)
		{
		case 1:
			decryptCtrInPlace(buf, start, len);
			break;
		case 2:
			decryptCbcInPlace(buf, start, len);
			break;
		}
	}
	
	public void decryptChunk(byte[] buf, int start, int len, PlayReadySubSampleInfo[] subSamples)
	{
		switch (algorithmId)
		{
		case 1:
			if (subSamples == null)
				decryptCtrInPlace(buf, start, len);
			else
				decryptCtrSubSamples(buf, start, len, subSamples);
			break;
		case 2:
			decryptCbcInPlace(buf, start, len);
			break;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Always true, so the video helpers in PlayReadyUtils encrypt only whole blocks of each NAL
	 * unit.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
