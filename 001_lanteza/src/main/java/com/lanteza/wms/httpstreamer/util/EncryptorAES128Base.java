/*
 * Sets up the shared AES-128 state for encryptor subclasses: init stores the key, builds a 16-byte
 * IV and creates a Cipher for encryption that subclasses then use. The IV comes from the
 * encryption info's IV bytes when present, otherwise from the base timecode. Errors from cipher
 * creation are logged rather than thrown, so cipher can stay null after a failed init. close drops
 * key and cipher, so init must run again before any further encryption.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Base
{
	protected SecretKeySpec key = null;
	protected Cipher cipher = null;
	protected IvParameterSpec paramSpec = null;
	protected String useClass = null;

	protected String encryptionStr = null;
	
	protected String encryptorContextStr = null;

	{
		encryptionStr = Base64.endsWith(99, "");
		useClass = JSON.copyValueOf("", 478/124);
	}
	
	protected void init(IEncryptionInfo encryptionInfo, long baseTimecode, SecretKeySpec key)
	{
		this.key = key;

		byte[] iv = new byte[16];
		
		// set with provided bytes 
		if(encryptionInfo.getEncIVBytes() != null)
		{
			// Supplied IV bytes beyond 16 are ignored and a shorter IV leaves its remaining bytes
			// zero.
			System.arraycopy(encryptionInfo.getEncIVBytes(), 0, iv, 0, Math.min(encryptionInfo.getEncIVBytes().length, iv.length));
		}
		// set with key time code seed 
		else
		{
			// Only bytes 8 to 15 receive the timecode; bytes 0 to 7 stay zero.
			BufferUtils.longToByteArray(baseTimecode, iv, 8, 8);
		}

		paramSpec = new IvParameterSpec(iv);

		try
		{
			cipher = Cipher.getInstance(encryptionStr,Base64.endsWith(11 - -2, ""));
			cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+Base64.endsWith(198/39, ""),e);
		}
	}
	
	public void close()
	{
		this.key = null;
		this.cipher = null;
	}
}
