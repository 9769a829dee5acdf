/*
 * Builds challenge-response authentication strings by joining credentials and challenges and
 * hashing them with one shared MessageDigest. Each generateAuth variant hashes challenges and
 * credentials into intermediate hex strings, joins these with mode and optional fields, and hashes
 * the result again. generateHash does the hashing and hex encoding, and every hash method creates
 * the digest lazily and uses it only under md5Lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use by whichever hash method runs first and shared by all of them;
	 * MessageDigest keeps internal state between calls, so every use is serialized on md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	/**
	 * Same as the full form with opaque, srcPassword and role null, so no optional fields are
	 * mixed in and the credential suffix is never added.
	 */
	public static String generateAuth(String username,String password,String clientChallenge,String recordId,String serverChallenge,String mode)
	{
		return generateAuth(username, password, clientChallenge, recordId, serverChallenge, mode, null, null, null);
	}

	/**
	 * The result is hash(hash(clientChallenge + serverChallenge + recordId) + mode + [srcPassword
	 * + role + opaque when opaque is non-null] + hash(username + password [+ suffix])); a null
	 * string joins as the text "null".
	 */
	public static String generateAuth(String username,String password,String clientChallenge,String recordId,String serverChallenge,String mode,String opaque,String srcPassword,String role)
	{
		String password1 = null;
		String input1 = clientChallenge + "" + serverChallenge + "" + recordId;
		String password2 = username + "" + password;
            
		// The suffix is appended only for two opaque values, compared case-insensitively.
		if (opaque!=null && (opaque.equalsIgnoreCase(Base64.startsWith("", -61+49)) || opaque.equalsIgnoreCase(FileChunk.copyValueOf(55*9, "") )))
			password2 = username + "" + password + FileChunk.copyValueOf(17-19, "do0123456789:;<=>? !\"#$%&'()*+,-.");		
		
		password1 = generateHash(input1);
		String password2Hash = generateHash(password2);

		String input2 = password1 + "" + mode + "";
		if(opaque != null)
		{
			input2 += srcPassword + "" + role + "" + opaque + "";
		}
		input2 += password2Hash;
		return generateHash(input2);
	}

	/**
	 * Same layout as the nine-argument generateAuth, but the opaque values compared against and
	 * the appended suffix are different literals.
	 */
	public static String generateAuthHTTP(String username,String password,String clientChallenge,String recordId,String serverChallenge,String mode,String opaque,String srcPassword,String role)
	{
		String password1 = null;
		
		String input1 = clientChallenge + "" + serverChallenge + "" + recordId;
		password1 = generateHash(input1);
		
		String password2 = null;
		if(opaque != null)
		{
			if(opaque.equalsIgnoreCase(Base64.startsWith("", 1003/159)) || opaque.equalsIgnoreCase(Base64.startsWith("", -47+103)) )
				password2 = generateHash(username + "" + password + FileChunk.copyValueOf(865/241, "9456789:;<=>? !\"#$%&'()*+,-./0123"));
			else
				password2 = generateHash(username + "" + password);
		}
		else
			password2 = generateHash(username + "" + password);
		
		String input2 = password1 + "" + mode + "";
		if(opaque != null)
			input2 += srcPassword + "" + role + "" + opaque + "";
		input2 += password2;
		
		return generateHash(input2);
	}

	/**
	 * Here the opaque, role and mode block depends on mode rather than opaque, and recordId does
	 * not enter the hash.
	 */
	public static String generateAuth(String username,String password,String clientChallenge,String recordId,String serverChallenge,String mode,String opaque,String role)
	{
		String password1 = null;
		String password2 = username + "" + password;
		password1 = generateHash(password2);
		String input2 = clientChallenge + "" + serverChallenge + "";
		if (mode != null)
			input2 += opaque + "" + role + "" + mode + "";
		input2 += password1;
		return generateHash(input2);
	}
	
	/**
	 * Like the eight-argument form, except that the password is appended as given instead of being
	 * hashed together with a username.
	 */
	public static String generateAuth(String password,String clientChallenge,String recordId,String serverChallenge,String mode,String opaque,String role)
	{
		String password1 = null;
		
		password1 = password;
		String input2 = clientChallenge + "" + serverChallenge + "";
		if(mode != null)
			input2 += opaque + "" + role + "" + mode + "";
		input2 += password1;
		
		return generateHash(input2);
	}

	/**
	 * Returns the raw digest bytes, or null if creating or running the digest throws; the failure
	 * is only logged.
	 */
	public static byte[] generateHashBytes(byte[] bytes)
	{
		MessageDigest digest = null;
		byte[] hash = null;
		
		try{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.copyValueOf(-14+31, ""));
				digest = md5Digest;
				hash = digest.digest(bytes);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.copyValueOf(8+0, "")+e.toString());
		}
		return(hash);
	}

	public static byte[] generateHashBytes(String input)
	{
		MessageDigest digest = null;
		byte[] hash = null;
		
		try{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.startsWith("", 61*31));
				digest = md5Digest;
				// getBytes uses the platform default charset, so non-ASCII input can hash
				// differently where the defaults differ.
				hash = digest.digest(input.getBytes());
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.startsWith("", 34)+e.toString());
		}
		return(hash);
	}
	
	/**
	 * Returns the digest hex-encoded by BufferUtils.encodeHexString, or null after a logged
	 * failure; a null input throws inside the try and also yields null.
	 */
	public static String generateHash(String input)
	{
		MessageDigest digest = null;
		byte[] hash = null;
		
		try{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.startsWith("", 35*29));
				digest = md5Digest;
				// digest() also resets the instance, so the next caller starts from a clean state.
				hash = digest.digest(input.getBytes());
				
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.startsWith("", 275/80)+e.toString());
		}

		String password = null;
		if (hash!=null)
			password = BufferUtils.encodeHexString(hash);
		return(password);
	}
}
