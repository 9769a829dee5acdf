/*
 * Carries a stream's AES key as hex text and raw bytes, the URL a player fetches it from, an
 * optional repeater form of the key and an internal flag. Two static helpers convert between a key
 * and its repeater form. Both derive an RC4 key from the MD5 hash of the given secret joined with
 * a fixed suffix, so decrypting with the same secret returns the original bytes. Either helper
 * logs any exception and returns null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo
{
	/**
	 * 128 bits equals the 16 bytes of ENCKEYBYTELENGTH. getEncInfo requires 16 * 2 = 32 hex
	 * characters per key line.
	 */
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = 16;
	public final static String HASH_ALGO = "MD5";
	public final static String ENCRYPT_ALGO = "RC4";
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean isInternal = false;
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	
	
	/**
	 * RC4 is a stream cipher, so the output has the same length as the input; a 16-byte key gives
	 * a 16-byte repeater key. The secret must match the one later passed to
	 * repeaterKeyToEncryptionKey.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String secret)
	{
		byte[] newary = null;
		
		try
		{
			String keyStr = secret+":WowzaMediaServerCool!";					
			// An MD5 digest is always 16 bytes, which serves as the RC4 key. getBytes() uses the
			// platform default charset, so secrets with non-ASCII characters can hash differently
			// on hosts with different defaults.
			byte[] hashKeyBytes = MessageDigest.getInstance(HASH_ALGO).digest(keyStr.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(ENCRYPT_ALGO);
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKey = new SecretKeySpec(hashKeyBytes, ENCRYPT_ALGO);
			Cipher encCipher = Cipher.getInstance(ENCRYPT_ALGO);
			encCipher.init(Cipher.ENCRYPT_MODE, encKey);
			newary = encCipher.doFinal(encKeyBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error("CupertinoEncInfo.encryptionKeyToRepeaterKey: "+ex.toString());
		}
		
		return newary;
	}
	
	/**
	 * Mirrors encryptionKeyToRepeaterKey in DECRYPT_MODE with the same derived key. Because RC4 is
	 * symmetric, this inverts it exactly.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String secret)
	{
		byte[] newary = null;
		
		try
		{
			String keyStr = secret+":WowzaMediaServerCool!";					
			byte[] hashKeyBytes = MessageDigest.getInstance(HASH_ALGO).digest(keyStr.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(ENCRYPT_ALGO);
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKey = new SecretKeySpec(hashKeyBytes, ENCRYPT_ALGO);
			Cipher encCipher = Cipher.getInstance(ENCRYPT_ALGO);
			encCipher.init(Cipher.DECRYPT_MODE, encKey);
			newary = encCipher.doFinal(repeaterKeyBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error("CupertinoEncInfo.repeaterKeyToEncryptionKey: "+ex.toString());
		}
		
		return newary;
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return isInternal;
	}

	
	public void setInternal(boolean isInternal)
	{
		this.isInternal = isInternal;
	}
	
	

}
