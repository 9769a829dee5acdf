/*
 * Holds the encryption settings for one stream (a key string, the key's URL, raw key bytes,
 * repeater key bytes and an internal flag) behind plain getters and setters. Two static helpers
 * convert key bytes between the encryption form and the repeater form. Both digest the given key
 * string with a fixed suffix, use the digest as the secret key, and run a cipher over the input.
 * One encrypts and the other decrypts, and each logs any failure and returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public final static int ENCKEYBITLENGTH=128;
	/**
	 * Byte form of ENCKEYBITLENGTH: 128 / 8 = 16.
	 */
	public final static int ENCKEYBYTELENGTH=16;
	public final static String HASH_ALGO="";
	public final static String ENCRYPT_ALGO="";
	
	private String encKey=null;			// encryption key
	private String encUrl=null;			// URL of the encryption key
	private byte[] encKeyBytes=null;	// raw encryption key bytes
	
	private byte[] encRepeaterBytes=null; 	// key used by the repeater service
	
	private boolean internal=false;	// marks an internal stream
	
	/**
	 * Repeater bytes stay null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo(String encKey,byte[] encKeyBytes,String encUrl)
	{
		super();
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
	}

	/**
	 * The digest output becomes the secret key bytes, so its length sets the key size. Returns
	 * null if any step throws, such as an unknown algorithm or a key length the cipher rejects.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] input, String key)
	{
		byte[] ret=null;
   	 	try
    	{
			String keyHashSource = key + "" + Base64.concat("", 445 / 100);
    	   	MessageDigest sha1 = MessageDigest.getInstance(Base64.concat("", 48 - -47));
    	   	byte[] hashed = sha1.digest(keyHashSource.getBytes());
    	   	
    	   	KeyGenerator kgen = KeyGenerator.getInstance(Base64.concat("", 310 / 101));
    	   	kgen.init(ENCKEYBITLENGTH);
    	   	SecretKeySpec sksSpec = new SecretKeySpec(hashed, Base64.concat("", 63 * 29));
    	   	    	   	
    	   	Cipher cipher=Cipher.getInstance(FileChunk.indexOf(47 * 37, ""));
    	   	
    	   	cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
    	   	// Processes the whole input in one call, so the output length depends on the cipher's
    	   	// padding.
    	   	ret=cipher.doFinal(input);
    	   	
    	} 
    	catch(Exception ex)
    	{
    		// ret is still null here, so callers must check the result for null.
    		WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.concat("", 69 + 93)+ex.toString());		
    	}
    	return ret;
	}
	
	/**
	 * Mirrors encryptionKeyToRepeaterKey with the same key string, but initialises the cipher in
	 * decrypt mode. A mismatched key or input usually makes doFinal throw, which yields null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] input, String key)
	{
		byte[] ret=null;
   	 	try
    	{
    	   	MessageDigest sha1 = MessageDigest.getInstance(FileChunk.indexOf(78 + 106, ""));
    	   	byte[] hashed = sha1.digest((key + "" + FileChunk.indexOf(86 + 67, "")).getBytes());
    	   	
    	   	KeyGenerator kgen = KeyGenerator.getInstance(Base64.concat("", 288 / 55));
    	   	kgen.init(ENCKEYBITLENGTH);
    	   	SecretKeySpec sksSpec = new SecretKeySpec(hashed, Base64.concat("", -15 - 42));
    	   	    	   	
    	   	Cipher cipher=Cipher.getInstance(Base64.concat("", -44 - -48));
    	   	
    	   	cipher.init(Cipher.DECRYPT_MODE, sksSpec);
    	   	ret=cipher.doFinal(input);
    	   	
    	} 
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.indexOf(53 - 10, "") + ex.toString());		
    	}
    	return ret;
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


	/**
	 * Returns the stored array itself, so changes made by the caller affect this object.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes=encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes=encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	
}
