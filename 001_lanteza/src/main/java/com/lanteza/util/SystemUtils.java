package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.RTCPUtils;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Process-wide defaults (locale, time zones) and ${name} expansion in configured paths.
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final String BOUNCY_CASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, (Map)null);
	}

	/**
	 * Replaces each ${name} by the value the map holds for name, else the system property, else
	 * the environment variable of that name. Unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String value, Map tokens)
	{
		// Without "${" the same string, or null, is returned unchanged.
		if (value == null || value.indexOf("${") < 0)
			return value;
		StringBuilder ret = new StringBuilder(value.length());
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			// An unclosed "${" ends expansion and the rest is copied as it is: "a${b" stays
			// "a${b".
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				ret.append(value.substring(pos));
				break;
			}
			ret.append(value, pos, start);
			String name = value.substring(start + 2, end);
			Object replacement = tokens == null ? null : tokens.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			// An unknown name keeps its ${...} text, so later expansion with other tokens can
			// still fill it.
			if (replacement == null)
				ret.append(value, start, end + 1);
			else
				ret.append(replacement.toString());
			// Scanning resumes in the original text, so a replacement that itself holds ${x} is
			// not expanded.
			pos = end + 1;
		}
		return ret.toString();
	}

	/**
	 * Registers the Bouncy Castle security provider once, when its jar is on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			Class providerClass = Class.forName(BOUNCY_CASTLE_PROVIDER);
			Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
			// Checking by provider name keeps repeated calls from registering a second instance.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (ClassNotFoundException e)
		{
			// not installed: the JDK providers are used
		}
		catch (Exception e)
		{
			// Any other failure is logged, not thrown, and the JDK providers stay in use.
			WMSLoggerFactory.getLogger(SystemUtils.class).error("SystemUtils.addBouncyCastleSecurityProvider: " + e.toString());
		}
	}

	/**
	 * Wall clock milliseconds as a 64-bit NTP timestamp.
	 */
	public static long toNTPTime(long millis)
	{
		return RTCPUtils.toNtpTime(millis);
	}
}
