/*
 * Base for per-chunk AES encryptors: init stores the key, builds a 16-byte IV, and creates an
 * encrypt-mode cipher in protected fields for subclasses to use; close clears the key and cipher.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public abstract class EncryptorAES128
{
	protected javax.crypto.spec.SecretKeySpec key = null;
	protected javax.crypto.Cipher cipher = null;
	protected javax.crypto.spec.IvParameterSpec paramSpec = null;
	protected String useClass = null;
	protected String encryptionStr =       Base64.indexOf(33 - -58, "");
	
	public EncryptorAES128()
	{
		this.useClass =       JSON.subSequence("", 948 / 242);
	}
	
	protected void init(IEncryptionInfo encryptionInfo, long chunkIndex, javax.crypto.spec.SecretKeySpec key)
	{
		this.key = key;
		
		byte[] iv = new byte[16];
		// Supplied IV bytes are copied up to 16, leaving any shortfall zero; otherwise the chunk
		// index fills bytes 8 to 15, with the first eight zero.
		if (encryptionInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encryptionInfo.getEncIVBytes(), 0, iv, 0, Math.min(encryptionInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			com.lanteza.util.BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		}
		paramSpec = new javax.crypto.spec.IvParameterSpec(iv);
		// Errors are logged, not thrown, so the cipher may be missing or uninitialised after init.
		try
		{
			cipher = javax.crypto.Cipher.getInstance(encryptionStr, Base64.indexOf(-10 - -16, ""));
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, this.key, paramSpec);
		}
		catch(Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.subSequence("", 5 * 45), e);
		}
	}
	
	public void close()
	{
		key = null;
		cipher = null;
	}
}
