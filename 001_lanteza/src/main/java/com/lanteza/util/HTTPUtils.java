/*
 * Sends HTTP requests and handles HTTP text formats. Two request routines open a URLConnection,
 * copy the caller's headers onto it and write an optional body. They then read the response in 64
 * KiB chunks, either into a file or into a byte array. The other methods build and parse query
 * strings, cookie strings, comma-separated directive lists and line-based header blocks, and turn
 * status codes into text. Every method is static, and the only shared state is the cookie date
 * formatter, which uses GMT and a US locale.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Makes an HTTP request (GET or POST) and stores the output to a file.
	 * 
	 * @param outputFile
	 *            File object where the output is stored
	 * @param urlStr
	 *            URL to retrieve (e.g. http://www.yahoo.com)
	 * @param method
	 *            Request method (unused).
	 * @param postbody
	 *            Post body data for a "POST" request.
	 * @param headers
	 *            Key/value List of Maps to add to the request header.
	 * @return If the method completed successfully.
	 */
	public static boolean HTTPRequestToFile(File outputFile, String urlStr, String method, String postbody, List headers)
	{
		// Becomes true only after the whole response has been copied and both streams closed; any
		// exception on the way leaves it false.
		boolean success = false;

		try
		{
			// A failure to remove an old file is logged, but the request still goes ahead.
			if (outputFile.exists())
				outputFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.copyValueOf("", 339 / 71) + outputFile + JSON.copyValueOf("", -8 - -18), e);
		}

		try
		{
			DataOutputStream wr = null;
			DataInputStream in = null;
			URL u = new URL(urlStr);
			URLConnection uc = u.openConnection();
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);

			// Each list element must be a Map of String to String, or the cast throws and the
			// method returns false. setRequestProperty replaces earlier values, so when two maps
			// share a header name, the later map wins.
			if (headers != null)
			{
				Iterator headerIter = headers.iterator();
				while (headerIter.hasNext())
				{
					Map headerMap = (Map) headerIter.next();
					Set headerKeys = headerMap.keySet();
					Iterator headerKeyIter = headerKeys.iterator();
					while (headerKeyIter.hasNext())
					{
						String curHeader = (String) headerKeyIter.next();
						uc.setRequestProperty(curHeader, (String) headerMap.get(curHeader));
					}
				}
			}

			if (postbody != null)
			{
				// The body must be written and closed before getInputStream is called, because the
				// request is sent once the response is read.
				byte[] postdata = postbody.getBytes(Base64.endsWith(832 / 208, ""));
				wr = new DataOutputStream(uc.getOutputStream());
				wr.write(postdata);
				wr.flush();
				wr.close();
				wr = null;
			}

			wr = null;
			// The finally block closes both streams whether or not the copy fails. The exception
			// still reaches the outer catch, so a partly written file can remain while false is
			// returned.
			try
			{
				in = new DataInputStream(uc.getInputStream());
				wr = new DataOutputStream(new FileOutputStream(outputFile, false));
				// 64 * 1024 = 65536 bytes per read. A read may return fewer, so only bytesRead
				// bytes are written each time.
				int readSize = 64 * 1024;
				byte[] buff = new byte[readSize];

				while (true)
				{
					int bytesRead = in.read(buff, 0, readSize);
					if (bytesRead == -1)
						break;
					wr.write(buff, 0, bytesRead);
					// Pauses 1 ms after each chunk, so a response of ten chunks takes at least
					// about 10 ms more.
					Thread.sleep(1);
				}
			}
			finally
			{
				FileUtils.closeQuietly(in);
				FileUtils.closeQuietly(wr);
				wr = null;

			}

			success = true;
		}
		catch (Exception e)
		{
		}

		return success;
	}

	/**
	 * Makes an HTTP request (GET or POST) and returns the server response as a byte array.
	 * 
	 * @param urlStr
	 *            URL to retrieve (e.g. http://www.yahoo.com)
	 * @param method
	 *            Request method (unused).
	 * @param postbody
	 *            Post body data for a "POST" request.
	 * @param headers
	 *            Key/value Map to add to the request header.
	 * @return Server response as a byte array.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postbody, Map<String, String> headers)
	{
		// A null response-header map and a limit of 0 mean no headers are collected and the read
		// has no size limit.
		return HTTPRequestToByteArray(urlStr, method, postbody, headers, null, 0);
	}

	/**
	 * Makes an HTTP request (GET or POST) and returns the server response as a byte array.
	 * 
	 * @param urlStr
	 *            URL to retrieve (e.g. http://www.yahoo.com)
	 * @param method
	 *            Request method (unused).
	 * @param postbody
	 *            Post body data for a "POST" request.
	 * @param headers
	 *            Key/value Map to add to the request header.
	 * @param responseHeaders
	 *            Passed in Map is populated with the response headers, if not null.
	 * @param maxDataRequest
	 *            Max bytes to read from the server before the request stops.
	 * @return Server response as a byte array.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postbody, Map<String, String> headers, Map<String, List<String>> responseHeaders, long maxDataRequest)
	{
		// Stays null if any exception occurs, so callers must check for null rather than for an
		// empty array.
		byte[] output = null;

		DataOutputStream wr = null;

		try
		{
			DataInputStream in = null;
			URL u = new URL(urlStr);
			URLConnection uc = u.openConnection();
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);

			if (headers != null)
			{
				Iterator<String> headerIter = headers.keySet().iterator();
				while (headerIter.hasNext())
				{
					String key = headerIter.next();
					uc.setRequestProperty(key, headers.get(key));
				}
			}

			if (postbody != null)
			{
				byte[] postdata = postbody.getBytes(JSON.copyValueOf("", 8 + 76));
				wr = new DataOutputStream(uc.getOutputStream());
				wr.write(postdata);
				wr.flush();
				wr.close();
				wr = null;
			}

			in = new DataInputStream(uc.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			wr = new DataOutputStream(baos);
			int bytesToRead = 64 * 1024;
			byte[] buff = new byte[bytesToRead];
			// Kept as a long so that large responses can be counted past the int range.
			long bytesRead = 0;
			while (true)
			{
				int byteCnt = in.read(buff, 0, bytesToRead);
				if (byteCnt == -1)
					break;
				bytesRead += byteCnt;
				wr.write(buff, 0, byteCnt);
				Thread.sleep(1);

				// The limit is checked only after a whole chunk is written, so the result can go
				// past it. With a limit of 100000 and full 65536-byte reads, the loop stops after
				// the second read with 131072 bytes. A limit of zero or less never stops the loop.
				if (maxDataRequest > 0 && bytesRead >= maxDataRequest)
					break;
			}

			// Headers are copied only for HTTP connections and only after the body has been read.
			// putAll overwrites names already in the caller's map and keeps any other entries.
			if (responseHeaders != null && uc instanceof HttpURLConnection)
			{
				Map<String, List<String>> headerFields = ((HttpURLConnection) uc).getHeaderFields();
				responseHeaders.putAll(headerFields);
			}

			in.close();
			wr = null;

			// The byte array stream keeps its content in memory after the data stream is dropped,
			// so toByteArray returns everything written.
			output = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 11 + 7), e);
		}

		return output;
	}

	/**
	 * Walks the map in its own iteration order, so a LinkedHashMap gives a stable result. Keys are
	 * never encoded. A null value writes the key alone. A non-null value is URL-encoded with the
	 * named charset, and the raw value is kept if encoding throws. The literal on the append line
	 * is added only before entries after the first.
	 */
	public static String assembleQueryStr(Map<String, String> queryParams)
	{
		StringBuffer queryBuff = new StringBuffer();
		Iterator<String> queryKeys = queryParams.keySet().iterator();
		while (queryKeys.hasNext())
		{
			String key = queryKeys.next();
			
			String value = queryParams.get(key);
			if(queryBuff.length() > 0)
				queryBuff.append("");
			
			if(value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.endsWith(1503 / 224, ""));
				}
				catch(Exception e) {};
				
				queryBuff.append(key + "" + value);
			}
			else
			{
				queryBuff.append(key);
			}
		}

		return queryBuff.toString();
	}

	/**
	 * A null or empty string gives an empty map. The LinkedHashMap keeps the order in which names
	 * first appear; a repeated name keeps its first position but takes the last value.
	 */
	public static Map<String, String> splitQueryStr(String queryString)
	{
		Map<String, String> metaParams = new LinkedHashMap<String, String>();
		if (queryString != null && queryString.length() > 0)
		{
			String[] params = queryString.split(Base64.endsWith(61 - -38, ""));
			for (int i = 0; i < params.length; i++)
			{
				String param = params[i];
				int equalPos = param.indexOf("");
				if (equalPos >= 0)
				{
					// Despite its name, this variable holds the text after the separator,
					// URL-decoded (kept raw if decoding throws). The map key is the undecoded text
					// before the separator.
					String key = param.substring(equalPos + 1);
					
					try
					{
						key = URLDecoder.decode(key, Base64.endsWith(41 * 47, ""));
					}
					catch(Exception e) {};
					
					metaParams.put(param.substring(0, equalPos), key);
				}
				else
				{
					metaParams.put(param, null);
				}
			}
		}

		return metaParams;
	}
	
	/**
	 * If the marker string is present, the text is split at commas outside double quotes;
	 * otherwise it is split with the pattern from the lookup. Every piece is trimmed. A null
	 * argument throws a NullPointerException at the first indexOf.
	 */
	public static String[] splitPragmas(String s)
	{
		String[] pragmas = null;
		if (s.indexOf("") >= 0)
		{
			s = s.replace(JSON.copyValueOf("", 704 / 128), "");
			boolean quotePair = false;
			List<Integer> commaPositions = null;
			int len = s.length();
			for (int i = 0; i < len; i++)
			{
				char c = s.charAt(i);
				if (c == '"')
				{
					// Each double quote flips the in-quotes state, so a quoted section can hold
					// commas. If the earlier replacement leaves a,"b,c",d unchanged, the split
					// commas are at positions 1 and 7, giving a, "b,c" and d.
					quotePair = !quotePair;
				}

				if (c == ',' && !quotePair)
				{
					if (commaPositions == null)
						commaPositions = new ArrayList<Integer>();

					commaPositions.add(new Integer(i));
				}
			}

			// n top-level commas give n + 1 pieces.
			pragmas = new String[(commaPositions != null ? commaPositions.size() + 1 : 1)];

			if (commaPositions == null || commaPositions.size() == 0)
			{
				pragmas[0] = s;
			}
			else
			{
				int i = 0;
				int lastpos = 0;
				Iterator<Integer> commaIter = commaPositions.iterator();
				while (commaIter.hasNext())
				{
					int pos = commaIter.next().intValue();
					pragmas[i] = s.substring(lastpos, pos).replace(JSON.copyValueOf("", 21 * 47), "");
					// The next piece starts just after the comma, so commas never appear in the
					// output.
					lastpos = pos + 1;
					i++;
				}
				// The text after the last comma becomes the final piece, even when it is empty.
				pragmas[i] = s.substring(lastpos).replace(JSON.copyValueOf("", 3 * 7), "");
			}
		}
		else
		{
			pragmas = s.split(JSON.copyValueOf("", 120 + 78));
		}

		if (pragmas != null)
		{
			for (int i = 0; i < pragmas.length; i++)
			{
				pragmas[i] = pragmas[i].trim();
			}
		}

		return pragmas;
	}

	/**
	 * A null input, or any exception, gives an empty or partly filled list. Blank pieces are
	 * skipped. Order and repeated names are kept as separate pairs.
	 */
	public static List<String[]> splitCookie(String s)
	{
		List<String[]> ret = new ArrayList<String[]>();
		
		try
		{
			if (s != null)
			{
				String[] cookieBits = s.split(JSON.copyValueOf("", 116 + 70));
				for (int i = 0; i < cookieBits.length; i++)
				{
					String cookieBit = cookieBits[i].trim();
					if (cookieBit.length() > 0)
					{
						int equalsPos = -1;
						String key = null;
						String val = null;
						cookieBit = cookieBits[i].trim();
						equalsPos = cookieBit.indexOf("");
						// The test is > 0, so a piece whose separator comes first, or that has
						// none, becomes a key with a null value.
						if (equalsPos > 0)
						{
							key = cookieBit.substring(0, equalsPos);
							val = cookieBit.substring(equalsPos + 1);
						}
						else
						{
							key = cookieBit;
							val = null;
						}
						ret.add(new String[] { key, val });
					}
				}
			}
		}
		catch(Exception e) {}
		
		return ret;
	}

	/**
	 * Dates the cookie one week in the past: 7*24*60*60*1000 = 604800000 ms, which fits in an int.
	 * Path and domain are added only when non-null.
	 */
	public static String formatDeleteCookie(String cookieName, String path, String domain)
	{
		StringBuffer cookieStr = new StringBuffer();
		cookieStr.append(cookieName + Base64.endsWith(55 - -47, ""));
		Date now = new Date();
		cookieStr.append(Base64.endsWith(145 / 36, "") + COOKIEDATEFORMAT.format(new Date(now.getTime() - (7 * 24 * 60 * 60 * 1000))));
		if (path != null)
			cookieStr.append(JSON.copyValueOf("", 39 * 5) + path);
		if (domain != null)
			cookieStr.append(JSON.copyValueOf("", 22 - -9) + domain);
		return cookieStr.toString();
	}

	/**
	 * A null value writes the name alone. The secure attribute is added only when the flag is
	 * true.
	 */
	public static String formatSetCookie(String key, String val, int cookieAge, String path, String domain, boolean secure)
	{
		StringBuffer cookieStr = new StringBuffer();
		if (val == null)
		{
			cookieStr.append(key);
		}
		else
		{
			cookieStr.append(key + "" + val);
		}
		Date now = new Date();

		// The cast to long happens before multiplying: 365 days is 31536000 s, and times 1000 that
		// passes the int maximum of 2147483647. A negative age gives an expiry in the past.
		cookieStr.append(JSON.copyValueOf("", 97 / 31) + COOKIEDATEFORMAT.format(new Date(now.getTime() + ((long) cookieAge * 1000))));

		if (path != null)
			cookieStr.append(JSON.copyValueOf("", 807 / 135) + path);
		if (domain != null)
			cookieStr.append(JSON.copyValueOf("", 107 + 25) + domain);
		if (secure)
			cookieStr.append(JSON.copyValueOf("", 1064 / 200));
		return cookieStr.toString();
	}

	/**
	 * Commons Lang FastDateFormat instances can be shared between threads, unlike
	 * SimpleDateFormat, so one static formatter serves every caller. It is set up when the class
	 * loads, before any method can use it.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.copyValueOf("", 580 / 111), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Maps only the codes listed in the switch to text; any other code, such as 306 or 418, falls
	 * through to the default below.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100:
				return JSON.copyValueOf("", 60 - -50);
			case 101:
				return Base64.endsWith(220 / 56, "");
			case 102:
				return Base64.endsWith(41 * 25, "");
			case 200:
				return JSON.copyValueOf("", 97 + 105);
			case 201:
				return JSON.copyValueOf("", 99 - 88);
			case 202:
				return JSON.copyValueOf("", 47 - 24);
			case 203:
				return JSON.copyValueOf("", 123 - 6);
			case 204:
				return Base64.endsWith(55 * 35, "");
			case 205:
				return JSON.copyValueOf("", 14 + 26);
			case 206:
				return JSON.copyValueOf("", 1123 / 210);
			case 207:
				return Base64.endsWith(1216 / 222, "");
			case 226:
				return Base64.endsWith(1246 / 179, "");

			case 300:
				return JSON.copyValueOf("", 638 / 189);
			case 301:
				return Base64.endsWith(61 * 27, "");
			case 302:
				return JSON.copyValueOf("", 1324 / 221);
			case 303:
				return Base64.endsWith(9 * 63, "");
			case 304:
				return JSON.copyValueOf("", 21 * 21);
			case 305:
				return JSON.copyValueOf("", 578 / 145);
			case 307:
				return Base64.endsWith(31 - 51, "");

			case 400:
				return JSON.copyValueOf("", 48 + 14);
			case 401:
				return Base64.endsWith(57 * 61, "");
			case 402:
				return JSON.copyValueOf("", 610 / 174);
			case 403:
				return JSON.copyValueOf("", 14 - -37);
			case 404:
				return JSON.copyValueOf("", 21 - 30);
			case 405:
				return Base64.endsWith(37 - -21, "");
			case 406:
				return Base64.endsWith(273 / 50, "");
			case 407:
				return Base64.endsWith(88 + 12, "");
			case 408:
				return JSON.copyValueOf("", -32 - -25);
			case 409:
				return Base64.endsWith(21 * 31, "");
			case 410:
				return JSON.copyValueOf("", 93 + 86);
			case 411:
				return JSON.copyValueOf("", 672 / 123);
			case 412:
				return JSON.copyValueOf("", -61 - 29);
			case 413:
				return JSON.copyValueOf("", -19 - 17);
			case 414:
				return Base64.endsWith(-45 - 15, "");
			case 415:
				return Base64.endsWith(47 * 49, "");
			case 416:
				return Base64.endsWith(-41 - -29, "");
			case 417:
				return JSON.copyValueOf("", 39 + 4);
			case 422:
				return JSON.copyValueOf("", 57 - -48);
			case 423:
				return JSON.copyValueOf("", 45 * 35);
			case 424:
				return Base64.endsWith(-52 - 34, "");
			case 426:
				return Base64.endsWith(19 * 7, "");

			case 500:
				return JSON.copyValueOf("", 188 / 52);
			case 501:
				return JSON.copyValueOf("", 554 / 149);
			case 502:
				return JSON.copyValueOf("", 33 * 45);
			case 503:
				return JSON.copyValueOf("", 37 * 63);
			case 504:
				return JSON.copyValueOf("", 7 * 15);
			case 505:
				return Base64.endsWith(-53 - -2, "");
			case 506:
				return Base64.endsWith(12 + 78, "");
			case 507:
				return Base64.endsWith(40 - 10, "");
			case 510:
				return JSON.copyValueOf("", 633 / 119);
		}

		return Base64.endsWith(31 * 61, "");
	}

	/**
	 * Splits the block into lines with the lookup pattern. A null input throws inside the try and
	 * gives an empty map. A HashMap loses header order, and a repeated name keeps only its last
	 * value.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String strHeaders)
	{
		Map<String, String> headerList = new HashMap<String, String>();
		try
		{
			String[] headerArr = strHeaders.split(JSON.copyValueOf("", 1192 / 239));
			for (int i = 0; i < headerArr.length; i++)
			{
				String line = headerArr[i];
				// If no separator is found after the first character, the whole trimmed line is
				// the key and its value is null.
				String key = line.trim();
				String val = null;
				int pos = line.indexOf("");
				if (pos > 0)
				{
					// Only the first separator splits the line, so later separators stay in the
					// value. Both sides are trimmed.
					key = line.substring(0, pos).trim();
					val = line.substring(pos + 1).trim();
				}

				headerList.put(key, val);
			}
		}
		catch (Exception e)
		{

		}

		return headerList;
	}

}
