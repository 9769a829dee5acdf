/*
 * Wraps a Java Cipher that encrypts stream chunks with a key from the encryption info and an IV
 * built from a sequence number. Callers run init for each sequence, then feed data through
 * encryptChunk, passing finishBlock on the last piece. A static flag shared by every instance
 * limits provider registration to the first init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encrypts stream data in the Cupertino segmenter
 * 
 */
public class CupertinoEncryptor
{
    /**
     * Cleared after the first registration attempt, even if it failed, so later init calls skip
     * it.
     */
    public static boolean initProvider=true;
	SecretKeySpec encKeySpec = null;
	Cipher cipher = null;

	public CupertinoEncryptor()
	{
	}

	public void init(CupertinoEncInfo encInfo, int sequence)
	{
        
        if(CupertinoEncryptor.initProvider)
        {
            try
            {
                SystemUtils.addBouncyCastleSecurityProvider();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.indexOf(34 + 85, "") + e.toString());
            }
            CupertinoEncryptor.initProvider=false;
        }
		   
		encKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.concat("", 41 * 47));
		   
		// The IV keeps its first eight bytes zero and takes the sequence number at offset 8 over
		// eight bytes.
		byte[] encIVBytes = new byte[16];		
		BufferUtils.longToByteArray(sequence, encIVBytes, 8, 8);
		IvParameterSpec encIVSpec = new IvParameterSpec(encIVBytes);
		
		try
		{
			cipher = Cipher.getInstance(FileChunk.indexOf(7 * 23, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec, encIVSpec); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.indexOf(108 + 14, "") + e.toString());
		}
	}
	
	public void close()
	{
		encKeySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns null when encryption throws, including when init left the cipher null, because the
	 * exception is logged rather than rethrown.
	 */
	public byte[] encryptChunk(byte[] chunkData, int offset, int length, boolean finishBlock)
	{
		byte[] encData = null;

		try
		{
			if (finishBlock)
			{
				// doFinal completes the message and resets the cipher to its initialized state.
				encData = cipher.doFinal(chunkData, offset, length);
			}
			else
			{
				// update can return null when the input is too short to produce output.
				encData = cipher.update(chunkData, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.indexOf(13 * 39, "") + e.toString());
		}
		
		return encData;
	}

}
