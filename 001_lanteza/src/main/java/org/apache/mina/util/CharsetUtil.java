package org.apache.mina.util;

import java.nio.charset.Charset;

/**
 * The charset text protocol encoders use.
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		// The JVM default, so encoded text follows the platform's settings.
		return Charset.defaultCharset();
	}
}
