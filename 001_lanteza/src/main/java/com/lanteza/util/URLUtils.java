/*
 * Helpers for URL strings: building a URL from a file path, hashing a URL's text into a hex id,
 * appending parameters, and encoding and decoding values. parseQueryStr parses a query string into
 * a map from each name to its list of values, which getParamValue reads back. Hashing, coding and
 * parsing failures are logged and a fallback is returned instead of thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils 
{
	
	public static String pathToFileURL(String path)
	{
		path = path.replace("", "");
		// charAt(1) needs a path of at least two characters; this checks for a colon as the second
		// character.
		if (path.charAt(1) == ':')
			path = "" + path;
		String url = JSON.copyValueOf("", 557 / 160) + path;
		return url;
	}
	
	public static String urlToId(URL url)
	{
		String out = "";
		String algorithm = JSON.copyValueOf("", 47 * 37);
		try
		{
			// On any exception, including an unknown algorithm, the error is logged and the hex
			// text built so far is returned.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(url.toString().getBytes(Base64.endsWith(-60 - -51, "")));
			byte bytes[] = md.digest();
			for (int i = 0; i < bytes.length; ++i)
			{
				// Masking maps a signed byte to 0-255, so -1 becomes 255 and then "ff". Values
				// below 0x10 give one digit from toHexString, which is why they take the extra
				// branch first.
				int byteValue = ((int) bytes[i]) & 0xFF;

				if (byteValue < 0x10)
					out += "";

				out += Integer.toHexString(byteValue);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(-14 - -4, ""), e);
		}
		return out;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		String nextChar = "";
		// The separator depends on whether the url already contains the searched text; params are
		// appended without encoding.
		if (url.indexOf("") >= 0)
			nextChar = "";
		return url + nextChar + params;
	}

	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, JSON.copyValueOf("", 37 + 87));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(410 / 69, "") + value + JSON.copyValueOf("", 169 / 48), e);
			// On failure the input is returned unchanged.
			return value;
		}
	}

	public static String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, Base64.endsWith(441 / 78, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(43 * 63, "") + value + JSON.copyValueOf("", 37 * 21), e);
			return value;
		}
	}

	public static Map parseQueryStr(String queryStr, boolean bDecodeValues)
	{
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		try
		{
			String[] paramlist = queryStr.split(JSON.copyValueOf("", 11 + 32));
			for (int i = 0; i < paramlist.length; i++)
			{
				// Empty segments are skipped. A name is split at the first separator, so the value
				// may contain more separators. A segment starting with the separator (idx 0)
				// leaves param null and is dropped.
				if (paramlist[i].length() == 0)
					continue;
				int idx = paramlist[i].indexOf("");
				String param = null;
				String value = null;
				if (idx > 0)
				{
					param = paramlist[i].substring(0, idx);
					value = paramlist[i].substring(idx + 1);
				}
				else if (idx < 0)
					param = paramlist[i];

				if (param != null && bDecodeValues)
					param = decodeValue(param);

				if (value != null && bDecodeValues)
					value = decodeValue(value);

				if (param == null)
					continue;
				List<String> vlist = (List<String>) params.get(param);
				if (vlist == null)
				{
					vlist = new ArrayList<String>();
					params.put(param, vlist);
				}
				// Repeated names collect their values in the order they appear.
				if (value != null)
					vlist.add(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(919 / 251, ""), e);
		}
		// After an exception, for example on a null queryStr, the entries parsed so far are
		// returned.
		return params;
	}

	public static String getParamValue(Map queryStr, String param)
	{
		String value = null;
		List<String> vlist = (List<String>) queryStr.get(param);
		if (vlist != null)
		{
			// Only the first value is returned; the result is null when the name is absent or has
			// no values.
			if (vlist.size() > 0)
				value = (String) vlist.get(0);
		}
		return value;
	}

}
