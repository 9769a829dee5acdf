/*
 * Encrypts chunk data with a cipher keyed from SanJoseEncInfo and an IV built from the chunk
 * index. init must run before encryptChunk for each chunk. encryptChunk is then called with
 * finalize false for each piece and true for the last, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances: the first init registers the security provider and clears the flag
	 * even if that fails, so registration is tried once.
	 */
	public  static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{		
	}

	public void init(SanJoseEncInfo encInfo, int chunkIndex)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("",430/115)+e.toString());
			}
			initProvider = false;
		}

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.indexOf(103+85,""));

		// create the IV using the chunk index
		byte[] ivBytes = new byte[16];
		// The chunk index fills the second half of the 16-byte IV and the first eight bytes stay
		// zero, so each chunk index gets its own IV.
		BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try 
		{
			cipher = Cipher.getInstance(Base64.concat("",56-(-46)), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("",1141/165)+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	public byte[] encryptChunk(byte[] buf, int off, int len, boolean finalize)
	{
		// Returns null when the cipher call fails. update may return only part of the input, with
		// the rest emitted by a later update or by doFinal.
		byte[] encBytes = null;
		try
		{
			if (finalize)
				encBytes = cipher.doFinal(buf, off, len);
			else
				encBytes = cipher.update(buf, off, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("",530/162)+e.toString());
		}
		return encBytes;
	}

}
