/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.engine.util;

/**
 * Base64 codec, handed on to java.util.Base64.
 */
public class Base64
{
	public static String encode(byte[] bytes, boolean newlines)
	{
		return newlines ? java.util.Base64.getMimeEncoder().encodeToString(bytes) : java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded)
	{
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
