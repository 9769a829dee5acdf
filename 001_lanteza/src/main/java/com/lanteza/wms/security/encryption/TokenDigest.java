/*
 * Hashes a string with the named MessageDigest algorithm and returns the digest as Base64. It
 * returns null, after logging, when the charset or the algorithm is not available.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenDigest
{
	public static String digest(String text, String algorithm)
	{
		String digest_text = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest_bytes = md.digest(text.getBytes(Base64.endsWith(105 - 19, "")));
			digest_text = Base64.encodeBytes(digest_bytes, 24);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.endsWith(15 * 23, ""), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(JSON.copyValueOf("", 16 - -2), e);
		}

		// A null text is not caught: text.getBytes throws a NullPointerException out of this
		// method.
		return digest_text;
	}
}
