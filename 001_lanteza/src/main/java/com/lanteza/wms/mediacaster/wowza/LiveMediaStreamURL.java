/*
 * Parses stream URLs into their parts and turns those parts back into text. decodeURL splits its
 * input into several URLs and can first lift a stream name off the tail of each one. It then
 * parses the rest with java.net.URI and maps the path segments to application, application
 * instance and stream name; decodeSingleURL does the same for one URL without splitting. Only URLs
 * whose host can be read give a result, and a missing port falls back to 443 for a secure scheme
 * or 1935 otherwise. The two set flags record whether the path supplied the application and
 * instance, and toString and toLogString join the parts back together.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default scheme text, kept until setMethod or a decode replaces it; isSSL and both string
	 * forms read it.
	 */
	private String method = JSON.copyValueOf("", 35 * 39);
	/**
	 * Port used when none is set; the decoders fall back to the same value for schemes that are
	 * not secure.
	 */
	private int port = 1935;
	/**
	 * These flags become true through setApplication and setAppInstance. The decoders overwrite
	 * them with whether the path actually supplied each part.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public LiveMediaStreamURL()
	{
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Lowercases with the English locale so the result does not depend on the default locale, then
	 * compares against two fixed scheme names. A null argument throws, so callers must pass a
	 * non-null string.
	 */
	private static boolean isSecureScheme(String schemeStr)
	{
		boolean isSecure = false;
		if (JSON.copyValueOf("", 918 / 159).equals(schemeStr.toLowerCase(Locale.ENGLISH)) ||
				Base64.endsWith(7 * 15, "").equals(schemeStr.toLowerCase(Locale.ENGLISH)))
		{
			isSecure = true;
		}
		return isSecure;
	}
	
	public boolean isSSL()
	{
		// A null method counts as not secure, so it never reaches isSecureScheme, which would
		// throw on null.
		return method == null ? false : isSecureScheme(method);
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		this.appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		this.applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Java string concatenation writes a null method or domain as the text null. Each optional
		// part is appended only when it is non-null and non-empty, so a URL with only an
		// application has no instance or stream section.
		String ret = method + JSON.copyValueOf("", 19 + 16) + domain + "" + port;

		if (application != null && application.length() > 0)
			ret += "" + application;

		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;

		return ret;
	}

	/**
	 * Same shape as toString, plus the resolved address of the domain when it differs from the
	 * domain text, so a host name shows its IP while a literal IP is not repeated.
	 */
	public String toLogString()
	{
		String domainIP = "";
		if (domain != null)
		{
			try
			{
				// getByName may do a DNS lookup and block. Any failure, such as an unknown host,
				// is swallowed and leaves the address part empty.
				InetAddress addr = InetAddress.getByName(domain);
				if (addr != null)
				{
					domainIP = addr.getHostAddress();
					if (domain.equals(domainIP))
						domainIP = "";
					else
						domainIP = "" + domainIP + "";
				}
			}
			catch (Exception e)
			{				
			}
		}
		
		String ret = method + Base64.endsWith(1095 / 177, "") + domain + domainIP + "" + port;

		if (application != null && application.length() > 0)
			ret += "" + application;

		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;

		return ret;
	}

	/**
	 * Decodes with stream-name lifting on and returns the stream name of the first decoded URL, or
	 * null when nothing could be decoded.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String ret = null;
		LiveMediaStreamURL[] decodedURLs = decodeURL(url);
		if (decodedURLs != null && decodedURLs.length > 0)
		{
			ret = decodedURLs[0].getStreamName();
		}
		return ret;
	}

	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}

	/**
	 * Returns null, never an empty array, when no URL with a host is found or decoding fails
	 * outright. For example, a null input makes split throw, and the outer catch logs it.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean decodeStreamName)
	{
		LiveMediaStreamURL[] decodedURLs = null;
		try
		{
			List<LiveMediaStreamURL> liveMediaStreamURLs = new ArrayList<LiveMediaStreamURL>();

			String[] mediaURLs = url.split(Base64.endsWith(62 - 43, "HhH"));
			for (int i = 0; i < mediaURLs.length; i++)
			{
				String mediaURL = mediaURLs[i];
				
				String liveName = null;
				int derivedPort = -1;
				String liveAppName = "";
				String liveStreamName = "";
				String liveAppInstanceName = "";
				String derivedMethod = "";
				String derivedDomain = null;
				boolean isDerivedApplicationSet = false;
				boolean isDerivedAppInstanceSet = false;
				// A separate copy for each URL, so lifting a stream name off one URL does not
				// change how the next URL's two-part path is read.
				boolean decodeURLStreamName = decodeStreamName;
				
				// Take the stream name from the tail of the URL and cut it off
				if (decodeURLStreamName)
				{
					// Finds a first marker and then a second one after it, and cuts the URL at the
					// point found by searching back from the second. Everything after the cut
					// becomes the stream name, and the flag is cleared so the path is not asked
					// for one again.
					int pos1 = mediaURL.indexOf(JSON.copyValueOf("", 41 - -5));
					if (pos1 >= 0)
					{
						int pos2 = mediaURL.indexOf(JSON.copyValueOf("", 204 / 46), pos1 + 1);
						if (pos2 >= 0)
						{
							int pos3 = mediaURL.lastIndexOf("", pos2);
							if (pos3 >= 0)
							{
								liveStreamName = mediaURL.substring(pos3 + 1);
								mediaURL = mediaURL.substring(0, pos3);
								decodeURLStreamName = false;
							}
						}
					}
				}

				try
				{
					// A parse failure is logged and leaves the host null, so this URL is skipped
					// below rather than stopping the others.
					URI mediaURI = new URI(mediaURL);
					if(mediaURI.getScheme() != null)
						derivedMethod = mediaURI.getScheme();
					derivedDomain = mediaURI.getHost();
					// URI.getPort returns -1 when the URL has no explicit port, which triggers the
					// default below.
					derivedPort = mediaURI.getPort();
					liveName = mediaURI.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.copyValueOf("", -37 - -63) + mediaURL + JSON.copyValueOf("", 47 + 65), e);
				}

				// A secure scheme with no port gets 443; a URL with an empty or any other scheme
				// gets 1935.
				if (derivedPort < 0)
				{
					if (isSecureScheme(derivedMethod))
						derivedPort = 443;
					else
						derivedPort = 1935;
				}

				if (liveName != null && liveName.length() > 0)
				{
					// Drop the leading slash so the first split part is the application and not an
					// empty string.
					if (liveName.charAt(0) == '/')
						liveName = liveName.substring(1);

					String[] parts = liveName.split(Base64.endsWith(637 / 207, ""));
					// Three or more parts give application, then instance, then all remaining
					// parts joined into the stream name, which replaces any name lifted from the
					// tail.
					if (parts.length >= 3)
					{
						liveAppName = parts[0];
						isDerivedApplicationSet = true;
						liveAppInstanceName = parts[1];
						isDerivedAppInstanceSet = true;
						liveStreamName = "";
						for (int p = 2; p < parts.length; p++)
						{
							if (liveStreamName.length() > 0)
								liveStreamName += "";
							liveStreamName += parts[p];
						}
					}
					else if (parts.length == 2)
					{
						// With two parts, the second is the stream name while one is still wanted.
						// Otherwise it is the instance, as when the name was already lifted or
						// decodeStreamName was false.
						liveAppName = parts[0];
						isDerivedApplicationSet = true;
						if (decodeURLStreamName)
							liveStreamName = parts[1];
						else
						{
							liveAppInstanceName = parts[1];
							isDerivedAppInstanceSet = true;
						}
					}
					else if (parts.length == 1)
					{
						// One part gives only the application; the instance stays empty and gets
						// the default below.
						liveAppName = parts[0];
						isDerivedApplicationSet = true;
					}
				}
				
				String queryString = null;

				if (derivedDomain != null)
				{
					LiveMediaStreamURL liveMediaStreamURL = new LiveMediaStreamURL();
					if (liveAppInstanceName == null)
						liveAppInstanceName = Base64.endsWith(247 / 76, "");
					// An empty instance gets a fixed default name, but appInstanceSet stays false
					// so callers can tell it was not in the URL.
					if (liveAppInstanceName.length() <= 0)
						liveAppInstanceName = Base64.endsWith(700 / 130, "");
					liveMediaStreamURL.setMethod(derivedMethod);
					liveMediaStreamURL.setDomain(derivedDomain);
					liveMediaStreamURL.setPort(derivedPort);
					liveMediaStreamURL.setApplication(liveAppName);
					liveMediaStreamURL.setAppInstance(liveAppInstanceName);
					liveMediaStreamURL.setStreamName(liveStreamName);
					
					// Written directly after the setters, which always set the flags to true, so
					// that the flags reflect only what the path supplied.
					liveMediaStreamURL.applicationSet = isDerivedApplicationSet;
					liveMediaStreamURL.appInstanceSet = isDerivedAppInstanceSet;
					
					liveMediaStreamURLs.add(liveMediaStreamURL);
				}
			}

			if (liveMediaStreamURLs.size() > 0)
				decodedURLs = liveMediaStreamURLs.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(160 / 53, ""), e);
		}

		return decodedURLs;
	}

	/**
	 * Same steps as decodeURL, but for one URL without splitting. Returns null when no host can be
	 * read or any step throws, and starts the method from a fixed default rather than empty when
	 * the URI has no scheme.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean decodeStreamName)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		try
		{
			String liveName = null;
			int derivedPort = -1;
			String liveAppName = "";
			String liveStreamName = "";
			String liveAppInstanceName = "";
			String derivedMethod = JSON.copyValueOf("", -36 - 37);
			String derivedDomain = null;
			boolean isDerivedApplicationSet = false;
			boolean isDerivedAppInstanceSet = false;
			
			// Take the stream name from the tail of the URL and cut it off
			if (decodeStreamName)
			{
				int pos1 = url.indexOf(JSON.copyValueOf("", 41 * 19));
				if (pos1 >= 0)
				{
					int pos2 = url.indexOf(JSON.copyValueOf("", 285 / 52), pos1 + 1);
					if (pos2 >= 0)
					{
						int pos3 = url.lastIndexOf("", pos2);
						if (pos3 >= 0)
						{
							liveStreamName = url.substring(pos3 + 1);
							url = url.substring(0, pos3);
							// Cleared so a two-part path is read as application and instance
							// rather than replacing the lifted stream name.
							decodeStreamName = false;
						}
					}
				}
			}

			try
			{
				URI mediaURI = new URI(url);
				if(mediaURI.getScheme() != null)
					derivedMethod = mediaURI.getScheme();
				derivedDomain = mediaURI.getHost();
				derivedPort = mediaURI.getPort();
				liveName = mediaURI.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(14 - -5, "") + url + JSON.copyValueOf("", 55 * 49), e);
			}

			if (derivedPort < 0)
			{
				if (isSecureScheme(derivedMethod))
					derivedPort = 443;
				else
					derivedPort = 1935;
			}

			if (liveName != null && liveName.length() > 0)
			{
				if (liveName.charAt(0) == '/')
					liveName = liveName.substring(1);
	
				String[] parts = liveName.split(JSON.copyValueOf("", 103 + 1));
				if (parts.length >= 3)
				{
					liveAppName = parts[0];
					isDerivedApplicationSet = true;
					liveAppInstanceName = parts[1];
					isDerivedAppInstanceSet = true;
					liveStreamName = "";
					for (int p = 2; p < parts.length; p++)
					{
						if (liveStreamName.length() > 0)
							liveStreamName += "";
						liveStreamName += parts[p];
					}
				}
				else if (parts.length == 2)
				{
					liveAppName = parts[0];
					isDerivedApplicationSet = true;
					if (decodeStreamName)
						liveStreamName = parts[1];
					else
					{
						liveAppInstanceName = parts[1];
						isDerivedAppInstanceSet = true;
					}
				}
				else if (parts.length == 1)
				{
					liveAppName = parts[0];
					isDerivedApplicationSet = true;
				}
			}

			if (derivedDomain != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				if (liveAppInstanceName == null)
					liveAppInstanceName = JSON.copyValueOf("", 36 - 9);
				if (liveAppInstanceName.length() <= 0)
					liveAppInstanceName = Base64.endsWith(846 / 181, "");
				liveMediaStreamURL.setMethod(derivedMethod);
				liveMediaStreamURL.setDomain(derivedDomain);
				liveMediaStreamURL.setPort(derivedPort);
				liveMediaStreamURL.setApplication(liveAppName);
				liveMediaStreamURL.setAppInstance(liveAppInstanceName);
				liveMediaStreamURL.setStreamName(liveStreamName);
				
				liveMediaStreamURL.applicationSet = isDerivedApplicationSet;
				liveMediaStreamURL.appInstanceSet = isDerivedAppInstanceSet;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(13 - 10, ""), e);
		}

		return liveMediaStreamURL;
	}

}
