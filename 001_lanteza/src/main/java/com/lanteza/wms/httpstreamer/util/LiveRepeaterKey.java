/*
 * Derives a symmetric key by hashing a shared secret combined with either a server id or a fixed
 * suffix. It uses that key to encrypt an encryption key into a repeater key, or to decrypt a
 * repeater key back into an encryption key. The four conversion methods form two pairs, the Ex
 * pair and the plain pair, and each encrypting method is undone only by its partner called with
 * the same secret and id. getServerGUID reads a server id from a file under the server home and
 * keeps it in a static field, so it can be passed as serverUniqueId to the Ex pair. Failures are
 * logged and show up as null return values, never as thrown exceptions.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey
{
	public static final String HASH_ALGO = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final String ENCRYPT_ALGO = "";
	public static final String DEFAULT_SHARED_SECRET = "";

	/**
	 * Set only once a non-null id has been read; while it stays null, every call to getServerGUID
	 * reads the file again.
	 */
	private static String cachedServerGuid = null;
	
	/**
	 * Returns the cached id, or null when the file is missing, holds no accepted line or cannot be
	 * read.
	 */
	public static String getServerGUID()
	{
		BufferedReader br = null;
		if (cachedServerGuid == null)
		{
			String guid = null;
			
			String configHome = Bootstrap.getServerHome(2);

			// The path is the configuration home, then a subdirectory, then a file name, all
			// computed at run time.
			String guidFilePath = configHome + File.separatorChar + Base64.endsWith(-86, "") + File.separatorChar + RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(114));
			try
			{
				File guidFile = new File(guidFilePath);
				if (guidFile.exists())
				{
					br = new BufferedReader(new FileReader(guidFile));
					String line;
					// Each accepted non-blank line replaces guid, so the last such line in the
					// file is the one kept.
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
							guid = line;
					}
				}
				
				if (guid == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 3));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-58, "") + guidFilePath + Base64.endsWith(-1, ""), e);
			}
			
			if (guid != null)
				cachedServerGuid = guid;
		}
		
		// Closing runs outside the cache check; br is non-null only when this call opened the
		// file, so on a cached call this block does nothing.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 14), e);
		}
		
		return cachedServerGuid;
	}

	/**
	 * Null arguments fall back to a default secret and an empty id, so
	 * repeaterKeyToEncryptionKeyEx given the same nulls derives the same key.
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] encryptionKey, String ep_encSharedSecret, String serverUniqueId)
	{
		byte[] repeaterKey = null;
		
		try
		{
			if (ep_encSharedSecret == null)
				ep_encSharedSecret = JSON.copyValueOf("", 125);
			
			if (serverUniqueId == null)
				serverUniqueId = "";
			
			String str = serverUniqueId + "" + ep_encSharedSecret;

			// The digest of the combined string becomes the raw key bytes; String.getBytes uses
			// the platform default charset, so both sides must encode the secret and id alike for
			// their keys to match.
			byte[] keyBytes = MessageDigest.getInstance(JSON.copyValueOf("", 5)).digest(str.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.endsWith(178, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(keyBytes, Base64.endsWith(-20, ""));
			Cipher cipher = Cipher.getInstance(Base64.endsWith(3, ""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// On any failure, such as an unsupported algorithm or a key length the cipher rejects,
			// the exception is logged and null is returned.
			repeaterKey = cipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.endsWith(45, ""), e);
		}
		
		return repeaterKey;
	}
	
	/**
	 * Reverses encryptionKeyToRepeaterKeyEx; with a different secret or id, doFinal either fails,
	 * which yields null, or returns bytes that differ from the original key.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] repeaterKey, String ep_encSharedSecret, String serverUniqueId)
	{
		byte[] encryptionKey = null;
		
		try
		{
			if (ep_encSharedSecret == null)
				ep_encSharedSecret = JSON.copyValueOf("", -94);
			
			if (serverUniqueId == null)
				serverUniqueId = "";
			
			String str = serverUniqueId + "" + ep_encSharedSecret;

			byte[] keyBytes = MessageDigest.getInstance(JSON.copyValueOf("", 6)).digest(str.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.endsWith(285, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(keyBytes, JSON.copyValueOf("", 57));
			Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 117));
			cipher.init(Cipher.DECRYPT_MODE, key);
			encryptionKey = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.endsWith(84, ""), e);
		}
		
		return encryptionKey;
	}

	/**
	 * Unlike the Ex pair, there is no null substitution, and the secret is combined with a fixed
	 * suffix instead of a server id, so a key made by one pair cannot be assumed to decrypt with
	 * the other pair.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String ep_encSharedSecret)
	{
		byte[] repeaterKey = null;
		
		try
		{
			String str = ep_encSharedSecret + "" + Base64.endsWith(2491, "");

			byte[] keyBytes = MessageDigest.getInstance(Base64.endsWith(513, "")).digest(str.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.copyValueOf("", 605));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(keyBytes, Base64.endsWith(71, ""));
			Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 4));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			repeaterKey = cipher.doFinal(encryptionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.copyValueOf("", -31), e);
		}
		
		return repeaterKey;
	}
	
	/**
	 * Counterpart of encryptionKeyToRepeaterKey; it must receive the same secret, and it returns
	 * null whenever decryption throws.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String ep_encSharedSecret)
	{
		byte[] encryptionKey = null;
		
		try
		{
			String str = ep_encSharedSecret + "" + JSON.copyValueOf("", 139);

			byte[] keyBytes = MessageDigest.getInstance(Base64.endsWith(-51, "")).digest(str.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.endsWith(-59, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(keyBytes, Base64.endsWith(3021, ""));
			Cipher cipher = Cipher.getInstance(JSON.copyValueOf("", 4));
			cipher.init(Cipher.DECRYPT_MODE, key);
			encryptionKey = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.copyValueOf("", 5), e);
		}
		
		return encryptionKey;
	}
}
