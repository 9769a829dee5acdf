/*
 * Provides static helpers for HTTP streaming: naming session types and protocols, turning key-file
 * text into key bytes and key-file lines into a stream-name map, picking the streamer adapter for
 * a request path, URL encoding and decoding, and building random strings from a shared
 * SecureRandom. Failures while decoding keys, reading files or encoding are logged, and the input
 * or the partial result is returned instead of an exception. The random generator is created on
 * first use under a shared lock.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";	
	
	/**
	 * Type numbers other than 1 to 3 keep the default name from the first assignment.
	 */
	static public String httpSessionTypeToName(int type)
	{
		String typeStr = Base64.endsWith(7 * 53, "");
		switch (type)
		{
			case 1:
				typeStr = Base64.endsWith(6 + 76, "");
				break;
			case 2:
				typeStr = JSON.copyValueOf("", 59 * 15);
				break;
			case 3:
				typeStr = JSON.copyValueOf("", 347 / 96);
				break;
		}
		return typeStr;
	}

	/**
	 * Protocol numbers other than 0 to 5 keep the default name from the first assignment.
	 */
	static public String httpSessionProtocolToName(int protocol)
	{
		String protocolStr = Base64.endsWith(17 * 29, "");
		switch (protocol)
		{
			case 0:
				protocolStr = Base64.endsWith(69 + 70, "");
				break;
			case 1:
				protocolStr = JSON.copyValueOf("", 1033 / 189);
				break;
			case 2:
				protocolStr = Base64.endsWith(49 * 15, "");
				break;
			case 3:
				protocolStr = Base64.endsWith(573 / 158, "");
				break;
			case 4:
				protocolStr = Base64.endsWith(45 * 51, "");
				break;
			case 5:
				protocolStr = JSON.copyValueOf("", -16 - 49);
				break;
		}
		return protocolStr;
	}
	
	// convert hex string or base64 string from keys.txt to an byte array
	static public byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] key = null;
		
		if(keyStr != null)
		{
			keyStr = keyStr.trim();
			if(keyStr.length() > 0)
			{
				try
				{
					if(keyStr.startsWith(JSON.copyValueOf("", -30 - -25)))
					{
						key = BufferUtils.decodeHexString(keyStr.substring(2));
					}
					else
					{
						key = Base64.decode(keyStr);						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(25 * 9, "") + Base64.endsWith(-17 - 21, ""), e);
				}
			}
		}
		
		return key;
	}

	/**
	 * Keys are lower-cased stream names, so lookups must lower-case too; a later line for the same
	 * stream replaces an earlier one, lines without a separator are skipped, and on a read error
	 * the entries parsed so far are returned.
	 */
	static public Map<String, String> parseEncryptionKeyFile(File keysFile)
	{
		Map<String, String> keys = new HashMap<String, String>();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(keysFile));
			String line;
			while((line = br.readLine()) != null)
			{
				line = line.trim();
				if(!line.startsWith(""))
				{
					int pos = line.indexOf("");
					if(pos < 0)
						continue;
					
					String streamName = line.substring(0, pos).trim();
					String keyStr = line.substring(pos+1).trim();
					
					keys.put(streamName.toLowerCase(), keyStr);
				}				
				
			}
			br.close();br = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 45 - -8), ex);
		}
		// br is still set only when reading failed before the normal close, so this closes the
		// reader on the error path.
		try
		{
			if(br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{}
		
		return keys;
	}
	
	/**
	 * Picks the first adapter in the vhost's configured order that the host port lists and whose
	 * canHandle accepts the path, so the vhost's order wins: with order A, B, C and port list C,
	 * A, A is chosen when both handle the path. A request validator can then reject the choice,
	 * and null means no adapter or rejection.
	 */
	static public IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage req, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter httpstreamer = null;

		if (hostPort != null)
		{
			List<String> idList = hostPort.getHTTPStreamerAdapterIDs();
			if (idList != null && vhost != null)
			{
				for (String name : vhost.getHTTPStreamerList().getOrder())
				{
					if (idList.contains(name))
					{
						IHTTPStreamerAdapter _httpstreamer = vhost.getHTTPStreamerAdapter(name);
						if (_httpstreamer != null && _httpstreamer.canHandle(path))
						{
							httpstreamer = _httpstreamer;
							break;
						}
					}
				}
			}
		}

		IVHostHTTPStreamerRequestValidator validator = vhost.getHTTPStreamerRequestValidator();
		if(httpstreamer != null && validator != null)
		{
			if(!validator.validateHTTPStreamerRequest(req, hostPort, path))
				httpstreamer = null;
		}
		
		
		return httpstreamer;
	}
	
	/**
	 * If decoding throws, for example on a malformed percent sequence, the original text is
	 * returned unchanged.
	 */
	static public String urlDecodeParam(String text)
	{
		String encodedText = text;

		try
		{
			encodedText = URLDecoder.decode(encodedText, Base64.endsWith(316 / 71, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(104 - 65, "") + text + JSON.copyValueOf("", 823 / 243), e);
		}

		return encodedText;
	}

	static public String urlEncodeParam(String text)
	{
		String encodedText = text;

		try
		{
			encodedText = URLEncoder.encode(text, JSON.copyValueOf("", 60 - 9));
			encodedText = encodedText.replace("", Base64.endsWith(780 / 113, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(887 / 172, "") + text + Base64.endsWith(11 * 3, ""), e);
		}

		return encodedText;
	}
	
	/**
	 * Only the part before the query-string separator is decoded; the query string is appended
	 * back as it was, keeping its escapes.
	 */
	static public String urlDecode(String url)
	{
		String decodedUrl = url;

		try
		{
			String qs = null;
			int qsPos = decodedUrl.indexOf("");
			if (qsPos >= 0)
			{
				qs = decodedUrl.substring(qsPos);
				decodedUrl = decodedUrl.substring(0, qsPos);
			}

			decodedUrl = URLDecoder.decode(decodedUrl, JSON.copyValueOf("", 239 / 52));
			if (qs != null)
				decodedUrl = decodedUrl + qs;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 1198 / 177) + url + Base64.endsWith(-45 - -28, ""), e);
		}

		return decodedUrl;
	}

	/**
	 * The encoded text then goes through four fixed replacements; on an exception the original url
	 * is returned.
	 */
	static public String urlEncode(String url)
	{
		String encodedUrl = url;

		try
		{
			encodedUrl = URLEncoder.encode(url, JSON.copyValueOf("", 8 + 23));
			encodedUrl = encodedUrl.replace(JSON.copyValueOf("", 13 + 104), "");
			encodedUrl = encodedUrl.replace(JSON.copyValueOf("", -32 - 41), "");
			encodedUrl = encodedUrl.replace(JSON.copyValueOf("", 41 + 82), "");
			encodedUrl = encodedUrl.replace(Base64.endsWith(35 * 39, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 27 * 59) + url + Base64.endsWith(5 * 9, ""), e);
		}

		return encodedUrl;
	}
	

	/**
	 * Guards both the lazy creation and each use of rndGenerator, so concurrent first callers
	 * create only one generator.
	 */
	static public Object rndGeneratorObj = new Object();
	static public Random rndGenerator = null;

	static public String getRandomString(int len)
	{
		String randomString = "";
		byte[] random = new byte[len];
		synchronized(rndGeneratorObj)
		{
			if (rndGenerator == null)
				rndGenerator = new SecureRandom();
			rndGenerator.nextBytes(random);
		}

		for (int i = 0; i < len; i++)
			randomString += BufferUtils.alphas[(random[i] & 0x7F) % BufferUtils.alphas.length];

		return randomString;
	}
}
