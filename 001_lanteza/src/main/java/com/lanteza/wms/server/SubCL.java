/*
 * Runs a client-side license check against remote check hosts and configured hardware keys, and
 * reports host details and usage counters. The public entry cs first tests the given byte array
 * with verifyIntegrity, gathers identity values with collectSystemInfo, then calls
 * checkHardwareKey. On a final success cs transforms the array in place, hands a copy plus this
 * object to a shared listener list, and records lastRequestTime, which lets pg start a
 * LicenseMonitorThread that repeats checkHardwareKey every checkIntervalMs. checkHardwareKey
 * either drives hardware keys through a reflectively loaded class or walks the check hosts through
 * checkHost, which runs registration, key exchange, validation and report upload over HTTP with
 * one SubSes per host. Reports that cannot be sent are kept RC4-encrypted and hex-encoded in a
 * local file, at most ten per write, and replayed on the next full exchange; several failures end
 * the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	// private fields
	private int connectTimeout = 8000;
	
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	/**
	 * Proxy port used when the port property is absent. It is read only after a proxy address has
	 * been found, so on its own it never turns proxying on.
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	
	/**
	 * Identity values filled in by collectSystemInfo, which cs calls before each check it runs;
	 * the monitor thread reuses whatever the last cs stored. checkHardwareKey and checkHost copy
	 * the first three into every new SubSes, while serverGuid and sessionGuid go straight into
	 * buildSystemReport. Before collectSystemInfo has run they are null, and reports then carry
	 * the text null.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
		
	/**
	 * Time of the last successful cs, or -1 before one. pg refuses to start a background check
	 * while it is -1 and otherwise measures the interval from it; reads and writes happen under
	 * synchronized(this).
	 */
	private long lastRequestTime = -1;
	/**
	 * True from the moment pg starts a LicenseMonitorThread until that thread clears it under the
	 * same lock, so at most one background check runs at a time.
	 */
	private boolean monitorRunning = false;
	/**
	 * Number of system reports built. buildSystemReport writes the current value into each report
	 * and raises it only after the whole report is complete, so the first report carries 0.
	 */
	private int attempts = 0;
	/**
	 * Interval between background checks in ms, 3,600,000 by default. cs may overwrite it from
	 * restString in whole hours; a value of 0 or less stops pg from starting any further check.
	 */
	private int checkIntervalMs = 60 * 60 * 1000; // 1 hour check interval
	/**
	 * HTTP proxy for all exchanges, or null for direct connections; it is set only in the
	 * constructor.
	 */
	private Proxy proxy = null;
	private String proxyUser = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	/**
	 * Wall-clock time at which the monitor thread first evaluated the hour limit, or -1. Once set
	 * it is never reset, so one of the three limits in run counts from that first evaluation.
	 */
	private long trialStartTime = -1;
	/**
	 * Count of checkHardwareKey calls that returned 0, from cs or from the monitor thread. While
	 * it is 0, a network failure (code 4) in the monitor thread goes through the hour-limit test;
	 * after any success, code 4 is left alone there.
	 */
	private int successCount = 0;
	
	/**
	 * Creates the client and reads the optional license server proxy settings.
	 */
	public SubCL()
	{
		// All property reads sit in one try with an empty catch, so a missing server instance or a
		// failing lookup leaves the defaults in place: no proxy and the default credentials.
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String licenseserverproxyaddress = server.getProperties().getPropertyStr(JSON.copyValueOf("", 1268 / 194), DEFAULT_LICENSESERVERPROXYADDRESS);
				// The port is looked up and the Proxy built only when an address is present.
				// InetSocketAddress resolves the host name here, when the object is built, not on
				// each request.
				if (licenseserverproxyaddress != null && !licenseserverproxyaddress.isEmpty())
				{
					int licenseserverproxyport = server.getProperties().getPropertyInt(JSON.copyValueOf("", 477 / 151), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(licenseserverproxyaddress, licenseserverproxyport));					
				}
				// Credentials are read whether or not a proxy exists; httpExchange sends them only
				// when a proxy is set and both values are non-empty.
				proxyUser = server.getProperties().getPropertyStr(Base64.endsWith(35 - -1, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.endsWith(-47 - 52, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{}	
	}
	
	/**
	 * Returns the connection timeout value in milliseconds.
	 */
	public int gct()
	{
		return connectTimeout;
	}
	
	/**
	 * Set the connection timeout used when connecting to the license server.
	 */
	public void sct(int ct)
	{
		// No range check is made. The value reaches HttpURLConnection.setConnectTimeout, where 0
		// means wait without limit and a negative value makes that call throw
		// IllegalArgumentException, which every caller of httpExchange turns into code 4.
		connectTimeout = ct;
	}
	
	/**
	 * Builds the form arguments from the variables stored in the map.
	 */
	private final String buildFormBody(Map<String, String> v)
	{
		// Joins every entry of v as name, separator, value, with a pair separator between entries.
		// Order follows v's key set, which for the HashMaps passed by callers is unspecified, and
		// names and values are copied as they are, with no escaping. Example: a map holding a=1
		// and b=2 yields a, separator, 1, pair separator, b, separator, 2, in whatever key order
		// the map gives. An empty map yields an empty result.
		String name = null;
		String value = null;
		Iterator<String> it = v.keySet().iterator();
		StringBuffer postData = new StringBuffer();
		while (it.hasNext())
		{
			name = (String)it.next();
			value = (String)v.get(name);
			// The length test keeps the pair separator off the front: it is added before every
			// entry except the first.
			if (postData.length() > 0)
				postData.append(JSON.copyValueOf("", 12 - 15));
			postData.append(name+Base64.endsWith(-65 - 46, "")+value+"");
		}
		return postData.toString();
	}
	
	/**
	 * Perform an exchange with an HTTP server
	 * @param url URL to connect to
	 * @param method request method, or null for the connection default
	 * @param data byte array of data to send
	 * @param requestHeaders HTTP header key/value pairs to initialize the connection
	 * @param responseHeaders Pass in a map to have the method return the server headers in it
	 * @return byte array of data that was returned from the server
	 * @throws Exception
	 */
	private final byte[] httpExchange(String url, String method, byte[] data, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	{
		OutputStream out = null;
		DataInputStream in = null;
		ByteArrayOutputStream byteout = null;
		HttpURLConnection conn = null;
		DataOutputStream outBytes = null;
		// new URL throws MalformedURLException for a bad address. It propagates like every other
		// exception from this method, and each caller maps it to code 4.
		URL theUrl = new URL(url);
		if (proxy != null)
		{
			conn = (HttpURLConnection) theUrl.openConnection(proxy);
			// The proxy credential header is added only when a proxy is used and both user and
			// password are non-empty. Its value is a fixed prefix followed by the Base64 of the
			// joined user and password bytes in the platform default charset.
			if (proxyUser != null && !proxyUser.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
			{
				conn.setRequestProperty(JSON.copyValueOf("", 293 / 67), JSON.copyValueOf("", 548 / 79) + Base64.encodeBytes((proxyUser + "" + proxyPassword).getBytes()));
			}
		} 
		else
		{
			conn = (HttpURLConnection) theUrl.openConnection();
		}
		conn.setConnectTimeout(gct());
		// With a null method HttpURLConnection keeps GET. The three handshake requests pass null
		// here and no body, so they go out without a request body and carry their form data in a
		// header; only sendLogEntry names a method.
		if (method != null)
			conn.setRequestMethod(method);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(JSON.copyValueOf("", 117 / 35), "");
		// The body-length header is set only when there is a body to send.
		if (data != null)
			conn.setRequestProperty(JSON.copyValueOf("", 46 - 41), data.length+"");
		// Caller headers are applied after the defaults, and setRequestProperty replaces an
		// existing value, so a caller entry with the same name overrides a default.
		if (requestHeaders != null)
		{
			for (String propName : requestHeaders.keySet())
				conn.setRequestProperty(propName, requestHeaders.get(propName));
		}
		if (data != null)
		{
			// The body is written and flushed before getInputStream is called. getInputStream
			// sends the request if needed and throws IOException for an HTTP status of 400 or
			// above; that exception leaves this method and becomes code 4 in the caller.
			out = conn.getOutputStream();
			out.write(data);
			out.flush();
		}
		in = new DataInputStream(conn.getInputStream());
		byteout = new ByteArrayOutputStream();
		outBytes = new DataOutputStream(byteout);
		// The response is copied in chunks of up to 65,536 bytes until read returns -1. The 1 ms
		// sleep after each chunk means a 1 MiB body costs at least 16 sleeps.
		int bufSize = 1024*64;
		byte[] b = new byte[bufSize];
		int read = 0;
		while(true)
		{
			read = in.read(b, 0, bufSize);
			if (read == -1)
				break;
			outBytes.write(b, 0, read);
			Thread.sleep(1);
		}
		// Response headers are copied only after the whole body has been read. getHeaderFields
		// includes an entry with a null key for the status line, and that entry reaches
		// processHeaders along with the rest.
		if (responseHeaders != null)
			responseHeaders.putAll(conn.getHeaderFields());
		in.close();
		in = null;
		// Every caller in this class ignores the returned body and works only from
		// responseHeaders.
		return byteout.toByteArray();
	}
	
	// Status codes: 0 success, 1 no result, 2 registration failed, 3 validation failed,
	// 4 network error, 5 unexpected response, 6 key exchange failed, 7 response mismatch,
	// 8 hardware key check failed, 9 time limit exceeded
	
	/**
	 * Registration request
	 */
	private final int sendRegistration(String baseUrl, SubSes session) 
	{
		// rc starts at 1 (no result), so any exception after the exchange, such as a comparison on
		// a missing header, ends in the outer empty catch and returns 1.
		int rc = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> bodyVars = new HashMap<String, String>();
			// Four form fields: two fixed values, a fresh nonce generated by the session, and the
			// same realm constant that is later passed to authorize.
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			
			// The form string travels as a request header rather than as a body, because
			// httpExchange gets null data here.
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildFormBody(bodyVars));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),session.getCookieValues());
			try
			{
				httpExchange(baseUrl, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception e)
			{
				// A failure of the exchange itself returns 4 at once without touching the session.
				// This covers a connect timeout, a bad URL and an HTTP error status.
				return 4;
			}
			Map headers = session.processHeaders(responseHeaders);
			String encodingType = (String)headers.get(JSON.copyValueOf("", 463 / 92));
			// If the header is absent, encodingType is null and equals throws
			// NullPointerException. The outer catch turns that into the initial code 1, not 5.
			if (!encodingType.equals(JSON.copyValueOf("", 35 - 4)))
			{
				rc = 5;
			}
			else
			{
				// The reply must carry a digest that the session's authorize accepts against the
				// realm constant. A missing digest and a refusal both give 2.
				String serverDigest = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (serverDigest == null)
				{
					rc = 2; 
				}
				else if (!session.authorize(serverDigest, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					rc = 2;
				}
				else
				{
					String nonce = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The nonce is stored before its null check, so a failed reply still leaves
					// the session holding null; sendKeyExchange tests for that and then omits its
					// response field. The realm below is handled in the same order.
					session.setServerNonce(nonce);
					if (nonce == null)
					{
						rc = 2;
					}
					else
					{
						String realm = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						session.setServerRealm(realm);
						if (realm == null)
						{
							rc = 2;
						}
						else
						{
							// Success needs digest, nonce and realm all present, and only then
							// does checkHost go on to the key exchange.
							rc = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return rc;
	}
	
	/**
	 * Key exchange method
	 */
	private final int sendKeyExchange(String baseUrl, SubSes session) 
	{
		int rc = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
	
			Map<String, String> bodyVars = new HashMap<String, String>();
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			// The authorization response is added only when registration stored both a nonce and a
			// realm. checkHost calls this step only after registration returned 0, and that
			// requires both.
			String nonce = session.getServerNonce();
			if (nonce != null)
			{
				String realm = session.getServerRealm();
				if (realm != null)
					bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), session.getAuhtorizeResponse(nonce, realm));
			}
			// The session's own key-exchange value goes out in the form data, and the server's
			// value comes back in a response header.
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildFormBody(bodyVars));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),session.getCookieValues());
			try
			{
				httpExchange(baseUrl, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			Map v = session.processHeaders(responseHeaders);
			// A missing header makes equals throw, giving 1; a different value gives 5.
			String encodingType = (String)v.get(Base64.endsWith(944 / 246, ""));
			if (!encodingType.equals(JSON.copyValueOf("", -4 + 88)))
			{
				rc = 5;
			}
			else
			{
				String serverDHKey = (String)v.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (serverDHKey == null)
				{
					rc = 6;
				}
				else
				{
					// The session derives its encryption key from the server's value. Success is
					// judged only by getEncKey being non-null afterwards, and either a null key or
					// a missing server value gives 6.
					session.calculateEncryptionKey(serverDHKey);
					if (session.getEncKey() == null)
					{
						rc = 6;
					}
					else
					{
						rc = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return rc;
	}
	
	/**
	 * Validation response
	 */
	private final int sendLicenseValidation(String baseUrl, SubSes sessions) 
	{
		int rc = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
	
			Map<String, String> bodyVars = new HashMap<String, String>();
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			// The serial number is turned into bytes in the platform charset and encoded by the
			// session. A null serial number throws here, and the method returns 1 without
			// contacting the server.
			byte[] serialNumSrc = sessions.getSerialNumber().getBytes();
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), sessions.encodeToStr(serialNumSrc,0,serialNumSrc.length));

			// Field 96 gets a default value first. The inner block replaces it under the same key
			// when restString contains the getN(127) string, and because its catch is empty, any
			// failure while building restString keeps the default.
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				// restString is rebuilt at each use from two sinfo values: a string, and a
				// BigInteger whose two's-complement bytes go to fS. Every method here only
				// searches it with indexOf, splits it, or cuts fixed-width fields out of it.
				String restParameter = (String) MediaStreamBase.sinfo.get("");
				String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch(Exception e)
			{}

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildFormBody(bodyVars));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),sessions.getCookieValues());
			try
			{
				httpExchange(baseUrl, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			Map v = sessions.processHeaders(responseHeaders);
	
			String encodingType = (String)v.get(JSON.copyValueOf("", 414 / 60));
			if (!encodingType.equals(JSON.copyValueOf("", 46 + 60)))
			{
				rc = 5;
			}
			else
			{
				// The first mirrored header is required and must equal the session's expected
				// answer for the serial number. A missing or different value gives 3, which
				// checkHardwareKey treats as a final answer and stops trying other hosts.
				String mirrorResponse = (String)v.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (mirrorResponse == null)
				{
					rc = 3;
				}
				else if (!mirrorResponse.equals(sessions.getValidateResponse(sessions.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					rc = 3;
				}
				else
				{
					// The second mirrored header is optional. Absent gives 0 and present and equal
					// gives 0. Present and different gives 7, which also stops the host loop and
					// makes the monitor thread end the process.
					mirrorResponse = (String)v.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
					if (mirrorResponse != null)
					{
						if (!mirrorResponse.equals(sessions.getValidateResponse(sessions.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						{
							rc = 7;
						}
						else
						{
							rc = 0;
						}
					}
					else
						rc = 0;
				}
			}
		}
		catch(Exception e)
		{
		}
		return rc;
	}
	
	/**
	 * Builds one report as lines of label and value, each ending in a newline. It holds the fixed
	 * fields, the session values, attempts and both GUIDs, eight host and JVM details, the network
	 * list and, when non-empty, the usage text. Everything sits in one try, so a failure partway
	 * returns the lines built so far and leaves attempts unchanged.
	 */
	private final StringBuffer buildSystemReport(SubSes session)
	{
		StringBuffer builder = new StringBuffer();
		
		try
		{
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion()+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress()+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber()+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + attempts+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid+"\n");
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid+"\n");
			
			
			// Each detail starts from a fallback and then reads the real value. System.getProperty
			// can throw SecurityException, in which case a second fallback is used. An unset
			// property yields null, which string concatenation writes as the text null.
			String osName = Base64.endsWith(51 * 53, "");
			try
			{
				osName = System.getProperty(JSON.copyValueOf("", 54 - -14));
			}
			catch(Exception e)
			{
				osName = Base64.endsWith(86 + 102, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + osName+"\n");
			
			String osVersion = JSON.copyValueOf("", 1046 / 151);
			try
			{
				osVersion = System.getProperty(JSON.copyValueOf("", 44 - 36));
			}
			catch(Exception e)
			{
				osVersion = Base64.endsWith(451 / 133, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + osVersion+"\n");
			
			String osArch = Base64.endsWith(71 + 62, "");
			try
			{
				osArch = System.getProperty(Base64.endsWith(17 * 35, ""));
			}
			catch(Exception e)
			{
				osArch = Base64.endsWith(938 / 203, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + osArch+"\n");
			
			String availProcessors = Base64.endsWith(496 / 113, "");
			try
			{
				// availableProcessors returns an int, which the concatenation turns into a string.
				availProcessors = Runtime.getRuntime().availableProcessors()+"";
			}
			catch(Exception e)
			{
				availProcessors = Base64.endsWith(659 / 210, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + availProcessors+"\n");
			
			String jvmVendor = Base64.endsWith(-13 - 59, "");
			try
			{
				jvmVendor = System.getProperty(JSON.copyValueOf("", 19 * 11));
			}
			catch(Exception e)
			{
				jvmVendor = Base64.endsWith(-40 - 5, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + jvmVendor+"\n");
			
			String jvmVersion = JSON.copyValueOf("", 39 * 23);
			try
			{
				jvmVersion = System.getProperty(JSON.copyValueOf("", 86 + 89));
			}
			catch(Exception e)
			{
				jvmVersion = Base64.endsWith(507 / 103, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + jvmVersion+"\n");
			
			String javaHome = Base64.endsWith(98 + 24, "");
			try
			{
				javaHome = System.getProperty(Base64.endsWith(1370 / 216, ""));
			}
			catch(Exception e)
			{
				javaHome = JSON.copyValueOf("", 658 / 215);
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + javaHome+"\n");
			
			String userName = Base64.endsWith(846 / 176, "");
			try
			{
				userName = System.getProperty(Base64.endsWith(578 / 87, ""));
			}
			catch(Exception e)
			{
				userName = Base64.endsWith(486 / 80, "");
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + userName+"\n");
			
			
			
			// Each network entry is split and only its first part is kept. split returns an empty
			// array when an entry consists only of separators, and the length check skips that
			// case. A null list makes the for loop throw, which cuts the report off at this point.
			List<String> nifInfo = (List<String>) MediaStreamBase.sinfo.get(Base64.endsWith(23 * 23, ""));
			String[] parts = null;
			String macAddressList = "";
			String thePart = null;
			for(String item : nifInfo)
			{	
				parts = item.split(JSON.copyValueOf("", 65 + 43));
				if (parts.length >= 1)
				{
					if (macAddressList.length() > 0)
						macAddressList += "";
					thePart = parts[0];
					macAddressList += thePart;
				}
			}
			builder.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + macAddressList+"\n");
			
			// The usage section is added only when buildUsageReport returns text. It returns its
			// initial value whenever restString lacks the getN(168) string or any step inside
			// fails.
			String usage = buildUsageReport();
			if (usage.length() > 0)
				builder.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + usage+"\n");
			
			
			attempts++;
		}
		catch(Exception e)
		{
		}
		return builder;
	}
		

	/**
	 * Builds the usage text in five sections: core, origin, edge, module and system properties.
	 * Each tracker hands out its counters once per call through getAndClear. Before any tracker's
	 * counters are used, the key array passed to it is compared byte by byte with
	 * validateKeyBytes, and any difference exits the process with status 1. Any exception, such as
	 * a bad number or a missing sinfo value, returns the initial value.
	 */
	private final String buildUsageReport()
	{
		String ret = "";
		try
		{
			String restParameter = (String) MediaStreamBase.sinfo.get("");
			String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
			if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int streamCountAccept = 0;
				int connCountAccept = 0;
				int streamCountStream = 0;
				int connCountStream = 0;
				
				int licenseCores = 0;
				
				// These counters record which marker strings occur after the first character of
				// restString; indexOf > 0 ignores a match at index 0. streamCountAccept,
				// connCountAccept and streamCountStream end between 0 and 2, and connCountStream
				// at 0 or 1; only the thresholds tested below matter.
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					streamCountAccept++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					streamCountAccept++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					connCountAccept++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					connCountAccept++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					streamCountStream++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					streamCountStream++;
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					connCountStream++;
				
				// Each line is split, and only lines with exactly two parts count. A matching name
				// sets licenseCores from the second part, with the last match winning. A
				// non-numeric value throws NumberFormatException, which ends the whole usage text.
				String[] lines = restString.split(Base64.endsWith(31 * 7, ""));
				for(int i=0; i<lines.length; i++)
				{
					String[] parts = lines[i].split(JSON.copyValueOf("", 27 * 35));
					if (parts.length == 2)
					{
						if (parts[0].equals(""))
							licenseCores = Integer.parseInt(parts[1]);
					}
				}
				
				Server server = Server.getInstance();

				byte[] restArg = null;
				byte[] restArg2 = null;
				
				// BigInteger.toByteArray returns big-endian two's-complement bytes, always at
				// least one byte, so the modulo indexing below never divides by zero.
				restArg = (byte[]) (((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", -2 - -59))).toByteArray());
				restArg2 = (byte[]) (((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(124 - 36, ""))).toByteArray());
				
				// expected key: the shared key masked with both arguments
				byte[] validateKeyBytes = new byte[ModuleConnect.lc.length];
		        // validateKeyBytes is lc masked twice, each mask wrapping: with restArg starting
		        // at offset 11 and with restArg2 starting at offset 6. Example with a restArg of
		        // 10 bytes and a restArg2 of 8: byte 0 uses restArg[1] and restArg2[6], and byte 5
		        // uses restArg[6] and restArg2[3].
		        System.arraycopy(ModuleConnect.lc, 0, validateKeyBytes, 0, ModuleConnect.lc.length);
				
		        for(int i=0; i<ModuleConnect.lc.length; i++)
				{
		        	validateKeyBytes[i] = (byte) (validateKeyBytes[i] ^ restArg[(i + 0 + 11) % restArg.length]);
		        	validateKeyBytes[i] = (byte) (validateKeyBytes[i] ^ restArg2[(i + 4 + 2) % restArg2.length]);
				}
				
				
				boolean tracker[][] = null;
				Server.ProtocolUsageSessionTracker ptracker = server.getProtocolUsageTracker();
				byte[] protocolKeyBytes = new byte[ModuleConnect.lc.length];
		        // Each tracker key gets only the restArg mask, the first half of the recipe used
		        // for validateKeyBytes.
		        System.arraycopy(ModuleConnect.lc, 0, protocolKeyBytes, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					protocolKeyBytes[i] = (byte) (protocolKeyBytes[i] ^ restArg[(i + 0 + 11) % restArg.length]);
				}
				// the tracker completes the masking of the key it is given
				tracker = ptracker.getAndClear(protocolKeyBytes);
				// The comparison runs after getAndClear returns and reads the same array. It
				// passes only if the tracker has changed the bytes in place to equal
				// validateKeyBytes; the first differing byte logs both values and exits with
				// status 1.
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (protocolKeyBytes[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(362 / 103, "")+protocolKeyBytes[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters11 = null;
				// Every block below repeats this pattern for one tracker id: copy lc, apply the
				// restArg mask, call getAndClear, compare with validateKeyBytes, exit with status
				// 1 on a difference. The ids run 11, 12, 14 to 19, 13, 1 and 2 for the core
				// section, 3 for origin, and 4, 9, 5, 10, 6 and 7 for edge.
				Server.LicenseSessionTracker stracker11 = server.getLicenseTracker(11);
				byte[] keyBytes11 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes11, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes11[i] = (byte) (keyBytes11[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters11 = stracker11.getAndClear(keyBytes11);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes11[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(87 - 68, "")+keyBytes11[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters12 = null;
				Server.LicenseSessionTracker stracker12 = server.getLicenseTracker(12);
				byte[] keyBytes12 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes12, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes12[i] = (byte) (keyBytes12[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters12 = stracker12.getAndClear(keyBytes12);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes12[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-45 - -39, "")+keyBytes12[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters14 = null;
				Server.LicenseSessionTracker stracker14 = server.getLicenseTracker(14);
				byte[] keyBytes14 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes14, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes14[i] = (byte) (keyBytes14[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters14 = stracker14.getAndClear(keyBytes14);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes14[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(3 - 32, "")+keyBytes14[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters15 = null;
				Server.LicenseSessionTracker stracker15 = server.getLicenseTracker(15);
				byte[] keyBytes15 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes15, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes15[i] = (byte) (keyBytes15[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters15 = stracker15.getAndClear(keyBytes15);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes15[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 315 / 95)+keyBytes15[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters16 = null;
				Server.LicenseSessionTracker stracker16 = server.getLicenseTracker(16);
				byte[] keyBytes16 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes16, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes16[i] = (byte) (keyBytes16[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters16 = stracker16.getAndClear(keyBytes16);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes16[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(56 + 96, "")+keyBytes16[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters17 = null;
				Server.LicenseSessionTracker stracker17 = server.getLicenseTracker(17);
				byte[] keyBytes17 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes17, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes17[i] = (byte) (keyBytes17[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters17 = stracker17.getAndClear(keyBytes17);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes17[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(1072 / 170, "")+keyBytes17[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters18 = null;
				Server.LicenseSessionTracker stracker18 = server.getLicenseTracker(18);
				byte[] keyBytes18 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes18, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes18[i] = (byte) (keyBytes18[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters18 = stracker18.getAndClear(keyBytes18);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes18[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 51 * 33)+keyBytes18[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters19 = null;
				Server.LicenseSessionTracker stracker19 = server.getLicenseTracker(19);
				byte[] keyBytes19 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes19, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes19[i] = (byte) (keyBytes19[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters19 = stracker19.getAndClear(keyBytes19);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes19[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 11 * 3)+keyBytes19[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters13 = null;
				Server.LicenseSessionTracker stracker13 = server.getLicenseTracker(13);
				byte[] keyBytes13 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes13, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes13[i] = (byte) (keyBytes13[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters13 = stracker13.getAndClear(keyBytes13);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes13[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(708 / 216, "")+keyBytes13[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters1 = null;
				Server.LicenseSessionTracker stracker1 = server.getLicenseTracker(1);
				byte[] keyBytes1 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes1[i] = (byte) (keyBytes1[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters1 = stracker1.getAndClear(keyBytes1);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes1[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 62 + 36)+keyBytes1[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters2 = null;
				Server.LicenseSessionTracker stracker2 = server.getLicenseTracker(2);
				byte[] keyBytes2 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes2, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes2[i] = (byte) (keyBytes2[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters2 = stracker2.getAndClear(keyBytes2);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes2[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 279 / 72)+keyBytes2[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				
				// The core section starts with fixed text and a flag chosen by streamCountStream
				// >= 2. Then come the core count from restString and a flag chosen by
				// connCountStream > 0, followed by three values from each tracker that returned
				// counters.
				StringBuffer coreBuffer = new StringBuffer();
				coreBuffer.append("");
				coreBuffer.append(JSON.copyValueOf("", 57 * 5));
				coreBuffer.append(JSON.copyValueOf("", 534 / 130)+(streamCountStream >= 2 ? JSON.copyValueOf("", 15 * 51) : Base64.endsWith(408 / 70, ""))+"");
				coreBuffer.append(JSON.copyValueOf("", 298 / 78)+licenseCores+"");
				coreBuffer.append(Base64.endsWith(117 - 37, "")+(connCountStream > 0 ? JSON.copyValueOf("", 7 + 115) : JSON.copyValueOf("", 78 + 14))+"");
				// A tracker that returned null adds nothing. Otherwise exactly elements 0, 1 and 2
				// are written, so a non-null array shorter than three throws and ends the usage
				// text.
				if (counters1 != null)
				{
					coreBuffer.append(Base64.endsWith(1079 / 159, "")+counters1[0]+"");
					coreBuffer.append(JSON.copyValueOf("", 18 - 23)+counters1[1]+"");
					coreBuffer.append(JSON.copyValueOf("", -18 + 36)+counters1[2]+"");
				}
				if (counters2 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", -48 - -22)+counters2[0]+"");
					coreBuffer.append(Base64.endsWith(1168 / 199, "")+counters2[1]+"");
					coreBuffer.append(Base64.endsWith(61 * 53, "")+counters2[2]+"");
				}
				if (counters11 != null)
				{
					coreBuffer.append(Base64.endsWith(481 / 71, "")+counters11[0]+"");
					coreBuffer.append(JSON.copyValueOf("", 37 * 7)+counters11[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 35 * 45)+counters11[2]+"");
				}
				if (counters12 != null)
				{
					coreBuffer.append(Base64.endsWith(41 * 47, "")+counters12[0]+"");
					coreBuffer.append(Base64.endsWith(1362 / 247, "")+counters12[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 1442 / 234)+counters12[2]+"");
				}
				if (counters13 != null)
				{
					coreBuffer.append(Base64.endsWith(1043 / 228, "")+counters13[0]+"");
					coreBuffer.append(Base64.endsWith(107 - 65, "")+counters13[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 27 * 11)+counters13[2]+"");
				}
				if (counters14 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", 47 * 53)+counters14[0]+"");
					coreBuffer.append(Base64.endsWith(52 + 79, "")+counters14[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 118 - 97)+counters14[2]+"");
				}
				if (counters15 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", -36 - 62)+counters15[0]+"");
					coreBuffer.append(JSON.copyValueOf("", 36 + 33)+counters15[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 1360 / 198)+counters15[2]+"");
				}
				if (counters16 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", 124 - 59)+counters16[0]+"");
					coreBuffer.append(JSON.copyValueOf("", 838 / 146)+counters16[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 1269 / 228)+counters16[2]+"");
				}
				if (counters17 != null)
				{
					coreBuffer.append(Base64.endsWith(49 - 45, "")+counters17[0]+"");
					coreBuffer.append(Base64.endsWith(691 / 220, "")+counters17[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 28 - 8)+counters17[2]+"");
				}
				if (counters18 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", 258 / 44)+counters18[0]+"");
					coreBuffer.append(Base64.endsWith(9 + 85, "")+counters18[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 25 * 7)+counters18[2]+"");
				}
				if (counters19 != null)
				{
					coreBuffer.append(JSON.copyValueOf("", 35 * 43)+counters19[0]+"");
					coreBuffer.append(Base64.endsWith(33 * 47, "")+counters19[1]+"");
					coreBuffer.append(Base64.endsWith(55 * 61, "")+counters19[2]+"");
				}
				
				// Transcoder usage is added only when at least four values come back, and elements
				// after index 3 are ignored.
				long[] transcoderUsageCounters = server.getTranscoderUsageTracker().getAndClearCodecUsage();
				if (transcoderUsageCounters != null && transcoderUsageCounters.length >= 4)
				{
					coreBuffer.append(JSON.copyValueOf("", 178 / 55)+transcoderUsageCounters[0]+"");
					coreBuffer.append(Base64.endsWith(224 / 35, "")+transcoderUsageCounters[1]+"");
					coreBuffer.append(JSON.copyValueOf("", 61 * 43)+transcoderUsageCounters[2]+"");
					coreBuffer.append(Base64.endsWith(117 - 61, "")+transcoderUsageCounters[3]+"");
				}
				
				// setLength removes the final character of the section before its closing text is
				// appended. The same trim is applied to each section below.
				coreBuffer.setLength(coreBuffer.length()-1);
				coreBuffer.append("");
				
				long[] counters3 = null;
				Server.LicenseSessionTracker stracker3 = server.getLicenseTracker(3);
				byte[] keyBytes3 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes3, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes3[i] = (byte) (keyBytes3[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters3 = stracker3.getAndClear(keyBytes3);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes3[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 529 / 108)+keyBytes3[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}

				// The origin section holds a flag chosen by connCountAccept >= 2. When tracker 3
				// returned counters, it adds a second flag chosen by whether element 1 is
				// positive.
				StringBuffer originBuffer = new StringBuffer();
				originBuffer.append("");
				originBuffer.append(JSON.copyValueOf("", 108 - 74));
				originBuffer.append(Base64.endsWith(71 + 113, "")+(connCountAccept >= 2 ? JSON.copyValueOf("", 843 / 133) : JSON.copyValueOf("", 39 - 51)) + "");

				if (counters3 != null)
				{
					originBuffer.append(Base64.endsWith(45 * 49, "") + (counters3[1]>0 ? JSON.copyValueOf("", 657 / 149) : Base64.endsWith(-4 - 17, "")) + "");
				}			
				originBuffer.setLength(originBuffer.length()-1);
				originBuffer.append("");

				long[] counters4 = null;
				Server.LicenseSessionTracker stracker4 = server.getLicenseTracker(4);
				byte[] keyBytes4 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes4, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes4[i] = (byte) (keyBytes4[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters4 = stracker4.getAndClear(keyBytes4);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes4[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -51 - 34)+keyBytes4[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters9 = null;
				Server.LicenseSessionTracker stracker9 = server.getLicenseTracker(9);
				byte[] keyBytes9 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes9, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes9[i] = (byte) (keyBytes9[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters9 = stracker9.getAndClear(keyBytes9);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes9[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1020 / 201)+keyBytes9[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters5 = null;
				Server.LicenseSessionTracker stracker5 = server.getLicenseTracker(5);
				byte[] keyBytes5 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes5, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes5[i] = (byte) (keyBytes5[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters5 = stracker5.getAndClear(keyBytes5);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes5[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(21 * 7, "")+keyBytes5[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters10 = null;
				Server.LicenseSessionTracker stracker10 = server.getLicenseTracker(10);
				byte[] keyBytes10 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes10, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes10[i] = (byte) (keyBytes10[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters10 = stracker10.getAndClear(keyBytes10);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes10[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 35 * 5)+keyBytes10[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters6 = null;
				Server.LicenseSessionTracker stracker6 = server.getLicenseTracker(6);
				byte[] keyBytes6 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes6, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes6[i] = (byte) (keyBytes6[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters6 = stracker6.getAndClear(keyBytes6);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes6[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(345 / 91, "")+keyBytes6[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}
				
				long[] counters7 = null;
				Server.LicenseSessionTracker stracker7 = server.getLicenseTracker(7);
				byte[] keyBytes7 = new byte[ModuleConnect.lc.length];
		        System.arraycopy(ModuleConnect.lc, 0, keyBytes7, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					keyBytes7[i] = (byte) (keyBytes7[i] ^ restArg[(i + 11) % restArg.length]);
				}
				counters7 = stracker7.getAndClear(keyBytes7);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (keyBytes7[i] != validateKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 117 + 52)+keyBytes7[i]+""+validateKeyBytes[i]);
						System.exit(1);
					}
				}

				// The edge section holds a flag chosen by streamCountAccept >= 2. For each of
				// trackers 4, 5, 6, 7, 9 and 10 that returned counters, it adds a flag chosen by
				// element 1 > 0.
				StringBuffer edgeBuffer = new StringBuffer();
				edgeBuffer.append("");
				edgeBuffer.append(Base64.endsWith(589 / 171, ""));
				edgeBuffer.append(Base64.endsWith(121 - 38, "") + (streamCountAccept >= 2 ? JSON.copyValueOf("", 56 - -15) : JSON.copyValueOf("", -11 - -32)) + "");

				if (counters4 != null)
				{
					edgeBuffer.append(JSON.copyValueOf("", 680 / 150) + (counters4[1]>0 ? JSON.copyValueOf("", 487 / 139) : Base64.endsWith(37 * 3, "")) + "");
				}
				if (counters5 != null)
				{
					edgeBuffer.append(Base64.endsWith(24 - 28, "") + (counters5[1]>0 ? Base64.endsWith(15 + 93, "") : JSON.copyValueOf("", 7 - -9)) + "");
				}
				if (counters6 != null)
				{
					edgeBuffer.append(JSON.copyValueOf("", 45 * 35) + (counters6[1]>0 ? JSON.copyValueOf("", 13 * 17) : Base64.endsWith(38 - 56, "")) + "");
				}
				if (counters7 != null)
				{
					edgeBuffer.append(JSON.copyValueOf("", 87 + 72) + (counters7[1]>0 ? Base64.endsWith(277 / 58, "") : Base64.endsWith(412 / 61, "")) + "");
				}
				if (counters9 != null)
				{
					edgeBuffer.append(Base64.endsWith(394 / 68, "") + (counters9[1]>0 ? Base64.endsWith(17 * 43, "") : Base64.endsWith(703 / 177, "")) + "");
				}
				if (counters10 != null)
				{
					edgeBuffer.append(Base64.endsWith(33 * 35, "") + (counters10[1]>0 ? Base64.endsWith(39 * 41, "") : JSON.copyValueOf("", 19 + 100)) + "");
				}
				
				edgeBuffer.setLength(edgeBuffer.length()-1);
				edgeBuffer.append("");
				
				StringBuffer moduleBuffer = new StringBuffer();
				moduleBuffer.append("");
				moduleBuffer.append(JSON.copyValueOf("", 57 * 31));
	        	// The module section writes row 1 of the protocol tracker's table: 48 values at
	        	// indices 0 to 47, with index 11 written before index 10. Row 1 must hold at least
	        	// 48 values or the usage text ends. The trailing trim runs only inside this
	        	// branch, so with a null table the section is just its opening and closing text.
	        	if (tracker != null)
	        	{
        			moduleBuffer.append(Base64.endsWith(5 + 7, "")+tracker[1][0]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 587 / 99)+tracker[1][1]+"");
        			moduleBuffer.append(JSON.copyValueOf("", -38 - 1)+tracker[1][2]+"");
        			moduleBuffer.append(Base64.endsWith(777 / 157, "")+tracker[1][3]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 43 * 15)+tracker[1][4]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 1348 / 219)+tracker[1][5]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 41 * 21)+tracker[1][6]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 12 - -64)+tracker[1][7]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 493 / 92)+tracker[1][8]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 17 * 45)+tracker[1][9]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 55 * 13)+tracker[1][11]+"");
        			moduleBuffer.append(Base64.endsWith(9 * 53, "")+tracker[1][10]+"");
        			moduleBuffer.append(Base64.endsWith(107 - 86, "")+tracker[1][12]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 5 + 10)+tracker[1][13]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 5 * 27)+tracker[1][14]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 1166 / 232)+tracker[1][15]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 671 / 118)+tracker[1][16]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 93 + 46)+tracker[1][17]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 37 + 95)+tracker[1][18]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 796 / 119)+tracker[1][19]+"");
        			moduleBuffer.append(Base64.endsWith(118 - 54, "")+tracker[1][20]+"");
        			moduleBuffer.append(Base64.endsWith(-62 - -56, "")+tracker[1][21]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 752 / 184)+tracker[1][22]+"");
        			moduleBuffer.append(Base64.endsWith(815 / 167, "")+tracker[1][23]+"");
        			moduleBuffer.append(Base64.endsWith(-46 - 16, "")+tracker[1][24]+"");
        			moduleBuffer.append(Base64.endsWith(1034 / 244, "")+tracker[1][25]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 44 + 11)+tracker[1][26]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 28 - -57)+tracker[1][27]+"");
        			moduleBuffer.append(Base64.endsWith(488 / 154, "")+tracker[1][28]+"");
        			moduleBuffer.append(Base64.endsWith(55 * 53, "")+tracker[1][29]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 377 / 75)+tracker[1][30]+"");
        			moduleBuffer.append(Base64.endsWith(-3 - 1, "")+tracker[1][31]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 40 - 14)+tracker[1][32]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 7 + 125)+tracker[1][33]+"");
        			moduleBuffer.append(Base64.endsWith(17 * 9, "")+tracker[1][34]+"");
        			moduleBuffer.append(JSON.copyValueOf("", -5 - -6)+tracker[1][35]+"");
        			moduleBuffer.append(Base64.endsWith(17 * 21, "")+tracker[1][36]+"");
        			moduleBuffer.append(Base64.endsWith(17 * 55, "")+tracker[1][37]+"");
        			moduleBuffer.append(Base64.endsWith(-32 - 50, "")+tracker[1][38]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 1582 / 250)+tracker[1][39]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 21 * 35)+tracker[1][40]+"");
        			moduleBuffer.append(Base64.endsWith(837 / 251, "")+tracker[1][41]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 10 - 36)+tracker[1][42]+"");
        			moduleBuffer.append(JSON.copyValueOf("", 87 + 81)+tracker[1][43]+"");
        			moduleBuffer.append(JSON.copyValueOf("", -1 - -26)+tracker[1][44]+"");
        			moduleBuffer.append(Base64.endsWith(49 * 59, "")+tracker[1][45]+"");
        			moduleBuffer.append(Base64.endsWith(6 - -31, "")+tracker[1][46]+"");
        			moduleBuffer.append(Base64.endsWith(12 - 7, "")+tracker[1][47]+"");
        			moduleBuffer.setLength(moduleBuffer.length()-1);
	        	}
				moduleBuffer.append("");

	        	StringBuffer systemPropsBuffer = new StringBuffer();
				systemPropsBuffer.append("");
				systemPropsBuffer.append(JSON.copyValueOf("", 3 * 51));
				
				// Three JVM system properties are reported, each only when set. Each sits in its
				// own try, so a SecurityException on one does not drop the others.
				try
				{
					String systemDebugMode = System.getProperty(Base64.endsWith(51 * 23, ""));
					if (systemDebugMode != null)
						systemPropsBuffer.append(Base64.endsWith(166 / 40, "")+systemDebugMode+JSON.copyValueOf("", -19 + 123));
				}
				catch(Exception e)
				{}
				
				try
				{
					String systemSkipLicenseCheck = System.getProperty(Base64.endsWith(1414 / 242, ""));
					if (systemSkipLicenseCheck != null)
						systemPropsBuffer.append(JSON.copyValueOf("", -2 - 15)+systemSkipLicenseCheck+JSON.copyValueOf("", 822 / 147));
				}
				catch(Exception e)
				{}
				
				try
				{
					String systemRegenerateLicenseCheck = System.getProperty(Base64.endsWith(112 + 46, ""));
					if (systemRegenerateLicenseCheck != null)
						systemPropsBuffer.append(Base64.endsWith(61 - -52, "")+systemRegenerateLicenseCheck+JSON.copyValueOf("", 1569 / 232));
				}
				catch(Exception e)
				{}	
				
				systemPropsBuffer.setLength(systemPropsBuffer.length()-1);
				systemPropsBuffer.append("");

				// The five sections are joined in a fixed order: core, origin, edge, module,
				// system properties.
				ret =
						""+coreBuffer.toString()+
						""+originBuffer.toString()+
						""+edgeBuffer.toString()+
						""+moduleBuffer.toString()+
						""+systemPropsBuffer.toString()+
						"";
				// When the named server property is true, the finished usage text is also logged
				// at info level under the Server logger.
				if (Server.getInstance().getProperties().getPropertyBoolean(JSON.copyValueOf("", 9 * 23), false))
					WMSLoggerFactory.getLogger(Server.class).info(JSON.copyValueOf("", 49 - -14)+ret.replace("", ""));
			}
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Holder for one stored report: message is the report text and timestamp its creation time.
	 * label is the formatted time that readDelayedLogLines fills in and checkHost sends along when
	 * replaying. writeDelayedLogLines skips entries whose message or timestamp is null.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String label = null;
		String message = null;
	}
	
	/**
	 * Returns the store file under the directory from Bootstrap.getServerHome(2), or null when
	 * that directory is null. In that case the file methods return false, return an empty list, or
	 * do nothing.
	 */
	private final File getLogFile()
	{
		File file = null;
		String wowzaHome = Bootstrap.getServerHome(2);
		if (wowzaHome != null)
		{
			String filePath = wowzaHome+JSON.copyValueOf("", 61 * 35);
			file = new File(filePath);
		}
		return file;
	}
	
	/**
	 * Appends one line holding a random number, reads the file back, and returns true only if a
	 * line equal to it is found, so both writing and reading must work. Every failure is swallowed
	 * and gives false. The marker line stays in the file; its prefix test is the reverse of the
	 * one in readDelayedLogLines, so the two methods keep disjoint sets of lines.
	 */
	private final boolean checkLogFileWritable()
	{
		boolean result = false;
		try
		{
			File file = getLogFile();
			if (file != null)
			{
				// Seeding with the current time makes the marker differ between calls, so a marker
				// left by an earlier call is unlikely to be taken for this one.
				long testId = new Random(System.currentTimeMillis()).nextLong();
				String testString = Base64.endsWith(751 / 121, "")+testId;
				BufferedWriter writer = null;
				try
				{
					writer = new BufferedWriter(new FileWriter(file, true));
					writer.write(testString+"\n");
				}
				catch(Exception e)
				{}
				// The writer is closed before the read so the appended line reaches the file
				// first. Without the close, the BufferedWriter could still hold the line and the
				// check would fail.
				try
				{
					if (writer != null)
						writer.close();
					writer = null;
				}
				catch(Exception e)
				{}
				
				List<String> encodedLines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (!line.startsWith(""))
							continue;
						encodedLines.add(line);
					}
				}
				catch(Exception e)
				{}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch(Exception e)
				{}
				
				if (encodedLines.contains(testString)) 
					result = true;
			}
		}
		catch(Exception e)
		{}
		return result;
	}
	
	/**
	 * Reads every stored line, deletes the file, then decrypts and parses the lines into
	 * DelayedLogLine objects. Deletion comes before decoding, so lines that fail to decode are
	 * gone afterwards, and so are all lines when the admin GUID is null. Returns an empty list
	 * when the file is absent or anything fails.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> ret = new ArrayList<DelayedLogLine>();
		
		try
		{
			File file = getLogFile();
			if (file != null && file.exists())
			{
				List<String> encodedLines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
							continue;
						encodedLines.add(line);
					}
				}
				catch(Exception e)
				{}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch(Exception e)
				{}
				
				try
				{
					// The file is deleted once its lines are in memory. writeDelayedLogLines
					// relies on this, because it appends the merged list and would otherwise
					// repeat the old entries.
					file.delete();
				}
				catch(Exception e)
				{}
				
				if (encodedLines.size() > 0)
				{
					String adminGuid = Server.getInstance().getAdminGUID();
					if (adminGuid != null)
					{
						// The RC4 key is the MD5 of the admin GUID joined with a constant. MD5
						// yields exactly 16 bytes, all of which setKey uses. writeDelayedLogLines
						// derives the same key, so a changed admin GUID makes the stored lines
						// unreadable.
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(adminGuid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for(String encodedLine : encodedLines)
						{
							RC4 rc4 = null;
							try
							{
								// A new RC4 is keyed for every line, so each line is decrypted
								// from the start of the key stream; this matches the writer, which
								// also starts a fresh RC4 per line. RC4 encryption and decryption
								// are the same operation, hence the call to encrypt. Undecodable
								// hex leaves encodedLine unchanged, and the frame check below
								// decides whether it is kept.
								rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] bytes = BufferUtils.decodeHexString(encodedLine);
								rc4.encrypt(bytes, 0, bytes.length);
								encodedLine = new String(bytes);
							}
							catch(Exception e)
							{}
							rc4 = null;
							// A decoded line must begin and end with the frame markers. It is then
							// split and needs at least four parts: part 2 is the time in ms and
							// part 3 the Base64 message.
							if (encodedLine == null || !encodedLine.startsWith(Base64.endsWith(45 * 57, "")) || !encodedLine.endsWith(Base64.endsWith(78 + 42, "")))
								continue;
							String[] parts = encodedLine.split(JSON.copyValueOf("", 30 - 17));
							if (parts.length >= 4)
							{
								long timestampMillis = 0;
								try
								{
									// A non-numeric time leaves 0, so the entry is kept with the
									// epoch as its time instead of being dropped.
									timestampMillis = Long.parseLong(parts[2]);
								}
								catch(Exception e)
								{}
								Date timestamp = null;
								String line = null;
								try
								{
									timestamp = new Date(timestampMillis);
									line = new String(Base64.decode(parts[3]));
								}
								catch(Exception e)
								{}
								if (timestamp != null && line != null)
								{
									DelayedLogLine dl = new DelayedLogLine();
									// The label is the timestamp formatted in GMT with a fixed
									// pattern, plus a suffix. sendLogEntry later sends it as the
									// original time of the replayed report.
									FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.endsWith(29 - -1, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
									dl.timestamp = timestamp;
									dl.label = dateFormat.format(timestamp)+JSON.copyValueOf("", 115 + 20);
									dl.message = line;
									ret.add(dl);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{}
		return ret;
	}
	
	/**
	 * Merges the stored entries with lines, keeps the newest ten and writes them back encrypted.
	 * Example: 8 stored and 5 new make 13, so the first 3 stored are removed and the last 5 stored
	 * plus all 5 new are written. Nothing is read or changed when the file location or the admin
	 * GUID is null.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> lines)
	{
		try
		{
			File file = getLogFile();
			if (file != null)
			{
				String adminGuid = Server.getInstance().getAdminGUID();
				if (adminGuid != null)
				{
					// Reading first also deletes the file, so the append below recreates it
					// holding just the merged list.
					List<DelayedLogLine> allLines = readDelayedLogLines();
					if (allLines != null)
					{
						allLines.addAll(lines);
						// Stored entries come before the new ones in allLines, so removing from
						// the front drops the oldest entries first.
						while(allLines.size() > 10)
							allLines.remove(0);
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(adminGuid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						BufferedWriter writer = null;
						try
						{
							writer = new BufferedWriter(new FileWriter(file, true));
							for(DelayedLogLine line : allLines)
							{
								String log = null;
								if (line.message != null && line.timestamp != null)
								{
									// Each line is framed text holding the time in ms and the
									// Base64 message. It is RC4-encrypted with a fresh cipher and
									// written as hex on its own line, the reverse of what
									// readDelayedLogLines does.
									log = Base64.encodeBytes((line.message).getBytes(), 8);
									String encodedLine = Base64.endsWith(726 / 151, "")+(line.timestamp).getTime()+""+log+JSON.copyValueOf("", 25 * 15);
									byte[] encodedBytes = encodedLine.getBytes();
									RC4 rc4 = new RC4();
									rc4.setKey(keyBytes, 0, 16);
									rc4.encrypt(encodedBytes, 0, encodedBytes.length);
									rc4 = null;
									
									String writeString = BufferUtils.encodeHexString(encodedBytes);
									
									writer.write(writeString+"\n");
								}
							}
						}
						catch(Exception e)
						{}
						try
						{
							if (writer != null)
								writer.close();
							writer = null;
						}
						catch(Exception e)
						{}
					}
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Sends one report as the body of a request, changing entry in place. It appends a line saying
	 * whether the report is replayed and, for a replayed one, the original time label, then the
	 * session encodes the whole text. Returns 0 when the reply header has the expected value, 5
	 * when it differs, 4 on a failed exchange and 1 on any other exception.
	 */
	private final int sendLogEntry(String baseUrl, SubSes session, StringBuffer entry, boolean isDelayed, String timestamp) 
	{
		int rc = 1;
		try
		{
			HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> bodyVars = new HashMap<String, String>();
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			bodyVars.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildFormBody(bodyVars));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),session.getCookieValues());

			entry.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? JSON.copyValueOf("", 55 + 26) : JSON.copyValueOf("", -45 - -60))+"\n");
			if (isDelayed)
				entry.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + timestamp+"\n");
			
			byte[] entryBytes = entry.toString().getBytes();
			// The encoding is done by the session that the earlier registration, key exchange and
			// validation steps in checkHost have set up.
			String enc = session.encodeToStr(entryBytes, 0, entryBytes.length);
			
			try
			{
				httpExchange(baseUrl, JSON.copyValueOf("", 41 - 15), enc.getBytes(), requestHeaders, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			Map v = session.processHeaders(responseHeaders);
			String encodingType = (String)v.get(JSON.copyValueOf("", -41 - -15));
			if (!encodingType.equals(Base64.endsWith(-37 - -15, "")))
			{
				rc = 5;
			}
			else
			{
				rc = 0;
			}
		}
		catch(Exception e)
		{
		}
		return rc;
	}
	
	/**
	 * Checks the first lc.length bytes of ret against lc masked with a restArg from sinfo,
	 * starting at offset 11 and wrapping. Each differing byte logs the A message, and unless
	 * restString contains the getN(126) string, the first difference exits with status 10. Nothing
	 * here catches a ret shorter than lc, so its ArrayIndexOutOfBoundsException leaves cs.
	 */
	private final void verifyIntegrity(byte[] ret)
	{
		byte[] validateKeyBytes = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, validateKeyBytes, 0, ModuleConnect.lc.length);
		byte[] restArg = (byte[]) (((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 106 - 5))).toByteArray());
		for(int i=0; i<validateKeyBytes.length; i++)
		{
			validateKeyBytes[i] = (byte) (validateKeyBytes[i] ^ restArg[(i + 11) % restArg.length]);
		}
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			if (ret[i] != validateKeyBytes[i])
			{
				logLicenseErrorA();
				String restParameter = (String) MediaStreamBase.sinfo.get("");
				String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
				if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(251 / 72, ""));
					System.exit(10);
				}
			}
		}
	}
	
	/**
	 * Runs one checkHardwareKey in the background and acts on its result. It clears monitorRunning
	 * and monitorThread under the lock before acting, so pg can schedule the next check even while
	 * this one is still logging. successCount, trialStartTime and the log methods used here belong
	 * to the enclosing SubCL, the same object pg passes in as license.
	 */
	class LicenseMonitorThread extends Thread
	{
		SubCL license = null;
		public LicenseMonitorThread(SubCL license)
		{
			this.license = license;
		}
		
		@Override
		public void run()
		{
			// No collectSystemInfo call comes first, so this check uses the identity values stored
			// by the last cs.
			int rc = license.checkHardwareKey();
			
			synchronized(license)
			{
				license.monitorRunning = false;
				license.monitorThread = null;
			}
			
			if (rc == 0)
			{
				successCount++;
			}
			if (rc == 8)
				logLicenseErrorB();
			// The hour-limit test applies only to a network failure before any success. It reads a
			// two-digit number starting 10 characters after the getN(237) string. A positive value
			// allows that many hours, while 0, a non-number or any exception counts as expired;
			// without the string, code 4 is left as it is.
			if (rc == 4 && successCount <= 0)
			{
				boolean expired = false;
				try
				{
					String restParameter = (String) MediaStreamBase.sinfo.get("");
					String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
					if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int idx = restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						String scode = restString.substring(idx+10, idx+10+2);
						int code = 0;
						try
						{
							code = Integer.parseInt(scode);
						}
						catch(Exception e)
						{
							code = 0;
						}
						if (code > 0)
						{
							// allowed running time in hours
							long trialPeriod = code*60*60*1000;
							// The limit is expired when any of three times exceeds it: JVM uptime,
							// time since the JVM start time, or time since trialStartTime.
							// Example: 72 gives 72 × 3,600,000 = 259,200,000 ms, so a JVM that has
							// been up for 73 hours is expired.
							long vmStartTime = ManagementFactory.getRuntimeMXBean().getUptime();
							long osStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
							long osEndTime = System.currentTimeMillis();
							if (trialStartTime < 0)
								trialStartTime = osEndTime;
							if (vmStartTime > trialPeriod || osEndTime-osStartTime > trialPeriod || osEndTime-trialStartTime > trialPeriod)
								expired = true;
						}
						else
						{
							expired = true;
						}
					}
				}
				catch(Exception e)
				{
					expired = true;
				}
				if (expired)
				{
					logLicenseErrorC();
					rc = 9;
				}
			}
			// Codes 7, 8 and 9 log a message and end the process with status 10. Any other result
			// just lets the thread finish, and pg may start another check after the next interval.
			boolean isFailure = (rc == 7 || rc == 8 || rc == 9); 
			if (isFailure) 
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 74 - 40));
				System.exit(10);
			}			
		}
	}
	
	/**
	 * The running monitor thread, or null. pg sets it and the thread itself clears it, both under
	 * the lock on this SubCL.
	 */
	private LicenseMonitorThread monitorThread = null;
	
	/**
	 * Cheap call that starts a background check only when cs has succeeded at least once, no check
	 * is running, the interval is positive, and at least checkIntervalMs have passed since
	 * lastRequestTime. lastRequestTime moves to now when the thread starts, so intervals are
	 * measured between starts. Example: with one hour and the last start at time T, a call at T+59
	 * min does nothing and a call at T+60 min starts a thread. The daemon flag keeps the thread
	 * from holding the JVM open.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized(this)
			{
				if (lastRequestTime != -1 && !monitorRunning && checkIntervalMs > 0 && now-lastRequestTime >= checkIntervalMs)
				{
					lastRequestTime = now;
					monitorRunning = true;
					monitorThread = new LicenseMonitorThread(this);
					monitorThread.setDaemon(true);
					monitorThread.start();
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Logs one error built from getN(67) to getN(76). Each non-blank message is printed to
	 * standard output and appended, with a space added if it lacks one. The line number or label
	 * goes in front, and one trailing space is removed. Example: messages A and B-with-a-space
	 * give A, space, B, space, and the final space is cut. collectSystemInfo passes 1, 2, 3 and 6
	 * with a null label.
	 */
	private final void logErrorMessage(int linenum, String label)
	{
		String ret = "";
		for(int i=67; i <= 76; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				ret += msg;
			}
		}
		String fullMsg = "";
		if (label == null)
			fullMsg = ""+linenum+Base64.endsWith(37 * 53, "")+ret;
		else
			fullMsg = ""+label+JSON.copyValueOf("", 27 * 11)+ret;
		if (fullMsg.endsWith(" "))
			fullMsg = fullMsg.substring(0, fullMsg.length()-1);
		WMSLoggerFactory.getLogger(null).error(fullMsg);
	}

	/**
	 * Same joining as logErrorMessage over getN(86) to getN(94), without a prefix. It is used for
	 * a failed integrity test and for codes 3 and 7.
	 */
	private final void logLicenseErrorA()
	{
		String ret = "";
		for(int i=86; i <= 94; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				ret += msg;
			}
		}
		if (ret.endsWith(" "))
			ret = ret.substring(0, ret.length()-1);
		WMSLoggerFactory.getLogger(null).error(ret);
	}
	
	/**
	 * Same joining over getN(200) to getN(207), used for code 8.
	 */
	private final void logLicenseErrorB()
	{
		String ret = "";
		for(int i=200; i <= 207; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				ret += msg;
			}
		}
		if (ret.endsWith(" "))
			ret = ret.substring(0, ret.length()-1);
		WMSLoggerFactory.getLogger(null).error(ret);
	}
	
	/**
	 * Same joining over getN(238) to getN(245), used when the monitor thread finds the hour limit
	 * expired.
	 */
	private final void logLicenseErrorC()
	{
		String ret = "";
		for(int i=238; i <= 245; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				ret += msg;
			}
		}
		if (ret.endsWith(" "))
			ret = ret.substring(0, ret.length()-1);
		WMSLoggerFactory.getLogger(null).error(ret);
	}
	
	/**
	 * Same joining over getN(77) to getN(85). cs uses it for every failure code other than 3, 7
	 * and 8.
	 */
	private final void logLicenseErrorD()
	{
		String ret = "";
		for(int i=77; i <= 85; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				ret += msg;
			}
		}
		if (ret.endsWith(" "))
			ret = ret.substring(0, ret.length()-1);
		WMSLoggerFactory.getLogger(null).error(ret);
	}
	
	/**
	 * Runs the full check for ret and returns 0 or a failure code. Order matters: verifyIntegrity
	 * first, then collectSystemInfo, so that checkHardwareKey and the reports see current identity
	 * values. Only a final 0 changes ret in place and publishes it with this object. On failure
	 * ret is left as verifyIntegrity saw it, and pg stays inactive unless an earlier call
	 * succeeded.
	 */
	public int cs(byte[] ret)
	{
		verifyIntegrity(ret);
		
		int rc = 0;
		collectSystemInfo();
		rc = checkHardwareKey();
		// successCount counts the raw result, before the overrides below can turn a failure into
		// 0.
		if (rc == 0)
			successCount++;
		if (rc != 0)
		{
			try
			{
				// Failures other than 3 and 7 become 0 when restString contains the getN(126)
				// string; 3 and 7 are never overridden here.
				if (rc != 3 && rc != 7)
				{
					String restParameter = (String) MediaStreamBase.sinfo.get("");
					String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
					if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						rc = 0;
				}
			}
			catch(Exception e)
			{}
			
			try
			{
				// A code still at 4 becomes 0 when the two-digit number starting 10 characters
				// after the getN(237) string is positive. Unlike the monitor thread, this path
				// checks no elapsed time.
				if (rc == 4)
				{
					String restParameter = (String) MediaStreamBase.sinfo.get("");
					String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
					if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{
						int idx = restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						String scode = restString.substring(idx+10, idx+10+2);
						int code = 0;
						try
						{
							code = Integer.parseInt(scode);
						}
						catch(Exception e)
						{
							code = 0;
						}
						if (code > 0)
							rc = 0;
					}
				}
			}
			catch(Exception e)
			{}
		}

		try
		{
			String restParameter = (String) MediaStreamBase.sinfo.get("");
			String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
			if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				// check interval in hours
				int idx = restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is the two digits starting 8 characters after the getN(128) string,
				// in hours. Example: 06 gives 21,600,000 ms, a non-number keeps num at 1 (one
				// hour), and 00 gives 0, after which pg never starts a check. The interval is
				// applied whatever rc is; if restString is too short for the substring, the
				// interval stays unchanged.
				String scode = restString.substring(idx+8, idx+8+2);
				int num = 1;
				try
				{
					num = Integer.parseInt(scode);
				}
				catch(Exception e)
				{
				}
				checkIntervalMs = num*60*60*1000;
			}
		}
		catch(Exception e)
		{}

		if (rc != 0)
		{
			// Each failure logs one message: A for 3 and 7, B for 8, and D for every other code.
			switch(rc)
			{
			case 3:
			case 7:
				logLicenseErrorA();
				break;
			case 8:
				logLicenseErrorB();
				break;
			default: 
				logLicenseErrorD();
				break;
			}
		}
		else
		{
			byte[] restArg2 = null;
			restArg2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(36 - 1, ""))).toByteArray();
			// Every byte of ret, not just the first lc.length, is XORed with restArg2 starting at
			// offset 8 and wrapping. Example with a restArg2 of 5 bytes: byte 0 uses index 3 and
			// byte 2 uses index 0.
			for(int i=0; i<ret.length; i++)
			{
				ret[i] = (byte) (ret[i] ^ restArg2[(i + 8) % restArg2.length]);
			}

			List parameters = null;
			Map listenerTable = (Map) MediaStreamBase.sinfo.get(Base64.endsWith(35 * 19, ""));
			if (listenerTable != null)
			{
				for(String key : (Set<String>) listenerTable.keySet())
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						// For the matching entry, the list receives a copy of ret followed by this
						// SubCL. Both are added under the list's own lock, so a reader locking the
						// same list sees them as a pair, and the copy keeps later changes to ret
						// out of the list.
						parameters = (List) listenerTable.get(key);
						byte[] copy = new byte[ret.length];
				        System.arraycopy(ret, 0, copy, 0, ret.length);			
						synchronized(parameters)
						{
							parameters.add(copy);
							parameters.add(this);
						}
					}
				}
			}
			synchronized(this)
			{
				// Setting lastRequestTime last is what enables pg; a cs that fails never sets it.
				lastRequestTime = System.currentTimeMillis();
			}
		}
		return rc;
	}
	
	/**
	 * Fills the five identity fields. The version string joins a prefix value, ReleaseInfo's
	 * version and its build number. Network addresses come from a reflective no-argument method on
	 * each NetworkInterface; each result becomes uppercase hex, all-zero addresses are dropped,
	 * and a TreeSet sorts and removes duplicates before the items are joined. The fields are
	 * assigned even after a caught failure, so macAddress can be null.
	 */
	private final void collectSystemInfo() 
	{
		String vstr = MediaStreamBase.p + " " + ReleaseInfo.getVersion()+Base64.endsWith(43 * 3, "")+ReleaseInfo.getBuildNumber();
		String addrInfo = null; 
		String serialNum = null;
		serialNum = (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 43 - -10));
 		try
		{
			SortedSet<String> sortedAddrs = new TreeSet<String>();
			// A SocketException from the enumeration itself reaches the outer catch. That catch
			// logs message 6 and exits with status 15 unless restString contains the getN(126)
			// string.
			Enumeration<NetworkInterface> arr = NetworkInterface.getNetworkInterfaces();
			while (arr.hasMoreElements())
			{
				// Each interface is handled in its own try, so an exception on one skips only that
				// interface. This includes a method the reflective lookup cannot find.
				try
				{
					NetworkInterface intrface = (NetworkInterface)arr.nextElement();
					// A null element, class or method logs message 1, 2 or 3. It then exits with
					// status 15 unless restString contains the getN(126) string; if the process
					// goes on, the next call throws and the per-interface catch skips the
					// interface.
					if (intrface == null)
					{
						logErrorMessage(1, null);
						String restParameter = (String) MediaStreamBase.sinfo.get("");
						String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
						if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith(9 * 45, ""));
							System.exit(15);
						}
					}
					Method mget = null;
					Class<?> cc = intrface.getClass();
					if (cc == null)
					{
						logErrorMessage(2, null);
						String restParameter = (String) MediaStreamBase.sinfo.get("");
						String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
						if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 32 - -57));
							System.exit(15);
						}
					}
					mget = cc.getMethod(JSON.copyValueOf("", 41 * 61));

					if (mget == null)
					{
						logErrorMessage(3, null);
						String restParameter = (String) MediaStreamBase.sinfo.get("");
						String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
						if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 53 * 21));
							System.exit(15);
						}
					}
					byte[] macAddr = (byte[]) (byte[])mget.invoke(intrface);
					// An interface without an address yields null and is skipped.
					if (macAddr == null)
						continue;
					
					String macAddrList = null;
					boolean isAllZero = true;
					for(int i=0; i<macAddr.length; i++)
					{
						// Each byte is masked to 0..255 before conversion. Integer.toHexString
						// gives one digit for values below 16 (0x0A becomes A), which is why short
						// items go through the branch below.
						int item = (macAddr[i] & 0xFF);
						if (item > 0)
							isAllZero = false;
						String sItem = Integer.toHexString(item).toUpperCase();
						if (sItem.length() < 2)
							sItem = ""+sItem;
						String prefix = "";
						if (i > 0)
							prefix = macAddrList + "";
						macAddrList = prefix + sItem;
					}
					// An address made only of zero bytes is not added, so it never reaches
					// macAddress.
					if (!isAllZero)
						sortedAddrs.add(macAddrList);
				}
				catch(Exception e)
				{}
			}
			
			for(String item : sortedAddrs)
			{
				if (addrInfo == null)
					addrInfo = "";
				else
					addrInfo += "";
				addrInfo += item;
			}

			// When no interface produced an address, a fixed fallback value is used.
			if (addrInfo == null)
			{
				addrInfo = JSON.copyValueOf("", 531 / 150);
			}
		}
		catch(Exception e)
		{
			logErrorMessage(6, null);
			String restParameter = (String) MediaStreamBase.sinfo.get("");
			String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
			if (restString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(51 * 41, ""));
				System.exit(15);
			}
		}
		this.wowzaProVersion = vstr;
		this.macAddress = addrInfo;
		this.serialNumber = serialNum;
		// Both GUIDs are read from the server on every call.
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Returns 0 or a failure code; its callers are cs and LicenseMonitorThread.run. When the sinfo
	 * table holds the getN(178) entry, the configured hardware keys are tried through a
	 * reflectively loaded class, and a result still at 1 becomes 8. A second lookup after that
	 * block returns at once when its table holds the same entry, so in that case no host is
	 * contacted. Otherwise each check host is tried through checkHost until one returns 0, 3 or 7,
	 * and when all fail a report is stored for later.
	 */
	private final int checkHardwareKey() 
	{
	    int retCode = 1;
	    try
	    {
	    	Map listenerTable = (Map) MediaStreamBase.sinfo.get(Base64.endsWith(15 + 41, ""));
	    	if (listenerTable != null)
	    	{
				for(String key : (Set<String>) listenerTable.keySet())
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						List keyList = (List) listenerTable.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
    					class LocalUSBKey
    					{
    						String serialHex = null;
    						String keyHex = null;
							byte[] serial = null;
							byte[] keyBytes = null;
							int serialValue = 0;
    					}
    					// entries come in groups of three; at most ten keys are read
    					LocalUSBKey[] currentDevices = new LocalUSBKey[10];
    					int deviceCount = 0;
    					// Entries are read three at a time while a full group remains and fewer
    					// than ten keys are held. A group whose first element differs from the
    					// expected marker ends the scan. Example: with 7 entries, groups start at
    					// 0 and 3, and the entry at index 6 is left because 6 + 3 = 9 > 7.
    					for(int listIdx=0; listIdx+3<=keyList.size() && deviceCount<currentDevices.length; listIdx+=3)
    					{
    						if (!"".equals(keyList.get(listIdx+0)))
    							break;
    						LocalUSBKey currentDevice = new LocalUSBKey();
        					currentDevice.serialHex = (String)keyList.get(listIdx+1);
        					currentDevice.keyHex = (String)keyList.get(listIdx+2);
        					// When serialHex equals the literal, serial stays null and serialValue
        					// stays 0. A serialValue of 0 skips every serial comparison below, so
        					// whichever key answers is taken.
        					currentDevice.serial = "".equals(currentDevice.serialHex) ? null : BufferUtils.decodeHexString(currentDevice.serialHex);
        					currentDevice.keyBytes = BufferUtils.decodeHexString(currentDevice.keyHex);
    						if (!"".equals(currentDevice.serialHex))
    							currentDevice.serialValue = BufferUtils.byteArrayToInt(currentDevice.serial);
        					currentDevices[deviceCount] = currentDevice;
        					deviceCount++;
    					}
	    				if (deviceCount > 0)
	    				{
	    					// Devices are tried in list order, and the first to reach retCode 0
	    					// ends the loop.
	    					for(int idx=0; idx < deviceCount; idx++)
	    					{
	    						LocalUSBKey currentDevice = currentDevices[idx];

	    						boolean dllArchitecture32 = false;
	    						Method mget = null;
	    						Method cget = null;
	    						Method oget = null;
	    						Method ostatus = null;
	    						Method gnkve = null;
	    						Method cget2 = null;
	    						Method lget = null;
	    						Method sget = null;
	    						Method cekey = null;
	    						Method nenckey = null;
	    						Method naenckey = null;
	    						Object sdkObj = null;
	    						
	    						// codeBuffer is shared by every reflective call for this device;
	    						// the key-finding call fills it.
	    						short[] codeBuffer = new short[1];
	    						// rand supplies the challenge values and the table positions for
	    						// the rounds below.
	    						Random rand = new Random(System.currentTimeMillis());
	    						// The do-while(false) block lets every failed step break out to
	    						// the cleanup below with retCode still at 1.
	    						do 
	    						{
	    							Class<?> sdkClass = null;
	    							try
	    							{
	    						    	String soName = null;
	    								// The class name depends on whether the native OS name
	    								// starts with a given prefix. A missing class makes
	    								// Class.forName throw, which is logged, and the null
	    								// sdkObj check then ends the attempt.
	    								if (Bootstrap.getNativeOS().startsWith(Base64.endsWith(-58 - 20, "")))
	    									soName = RTMPRequestAdapter.fN(ModuleConnect.getN(183));
	    								else
	    									soName = RTMPRequestAdapter.fN(ModuleConnect.getN(228));
	    								sdkClass = Class.forName(soName);
	    								if (sdkClass == null)
	    								{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
	    									break;
	    								}
	    								
	    								sdkObj = sdkClass.newInstance();
	    								mget = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[]{String.class});
	    								cget = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[]{String.class});
	    								oget = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[]{String.class});
	    								ostatus = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)), new Class[]{});
	    								gnkve = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[]{short[].class, int[].class});
	    								cget2 = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[]{short[].class, int[].class, int[].class});
	    								lget = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[]{short[].class, int[].class, int[].class});
	    								sget = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[]{short[].class, short[].class, short[].class});
	    								cekey = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[]{short[].class});
	    								nenckey = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
	    								naenckey = sdkClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210))+e.toString());
	    							}
	    							if (sdkObj == null)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
	    								break;
	    							}
	    							// All eleven methods must be found, or the attempt ends.
	    							if (mget == null || cget == null || oget == null || ostatus == null || gnkve == null || cget2 == null || lget == null || sget == null || cekey == null || nenckey == null || naenckey == null)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
	    								break;
	    							}
	    							
	    							try
	    							{
	    								// Three setup calls run in order: with the native OS and
	    								// architecture, with the server home from
	    								// getServerHome(1), and with a constant. A failure in any
	    								// of them logs the method name and ends the attempt.
	    								mget.invoke(sdkObj, new Object[]{Bootstrap.getNativeOS()+Bootstrap.getNativeArchitecture()});
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+JSON.copyValueOf("", 576 / 101)+e.toString());
	    								break;
	    							}
	    							
	    							try
	    							{
	    								cget.invoke(sdkObj, new Object[] {Bootstrap.getServerHome(1)});
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+Base64.endsWith(38 - 33, "")+e.toString());
	    								break;
	    							}
	    							
	    							try
	    							{
	    								oget.invoke(sdkObj, new Object[] {RTMPRequestAdapter.fN(ModuleConnect.getN(199))});
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+JSON.copyValueOf("", -66 - -40)+e.toString());
	    								break;
	    							}
	    							
	    							long result;
	    							try
	    							{
	    								Object obj = ostatus.invoke(sdkObj);
	    								// A null status counts as -1. Any non-zero status logs the
	    								// matching warning for -1 to 4, or none for other values,
	    								// and ends the attempt.
	    								result = obj == null ? -1 : ((Integer) obj).intValue();
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+Base64.endsWith(57 * 9, "")+e.toString());
	    								break;
	    							}
	    							
	    							if (result != 0)
	    							{
	    								switch((int)result)
	    								{
	    								case -1:
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
	    									break;
	    								case 1:
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
	    									break;
	    								case 2:
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
	    									break;
	    								case 3:
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
	    									break;
	    								case 4:
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
	    									break;
    									default:
    										break;
	    								}
	    								break;
	    							}
	    								
	    							long kresult;
	    							int[] keyValue = new int[1];
	    							int[] offsetAndLength = new int[2];
	    							short[] kbuf = new short[1];
	    							short[] edata = new short[1];
	    							kbuf[0] = 17415;
	    							edata[0] = -4036;
	    							// d1 and d2 feed the two digests. d3 is read as 128 rows of 8
	    							// bytes in the first challenge round, at offsets up to 127 × 8
	    							// + 6 = 1022.
	    							byte[] d1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
	    							byte[] d2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
	    							byte[] d3 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
	    							try
	    							{
	    								// The find call fills codeBuffer and keyValue[0], and the
	    								// next call fills offsetAndLength. Either one returning
	    								// non-zero or null ends the attempt.
	    								Object obj = gnkve.invoke(sdkObj, new Object[] {codeBuffer, keyValue});
	    								kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+Base64.endsWith(-38 - -35, "")+e.toString());
	    								break;
	    							}
	    							
	    							if (kresult != 0)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
	    								break;
	    							}
	    							
	    							try
	    							{
	    								Object obj = cget2.invoke(sdkObj, new Object[] {codeBuffer, keyValue, offsetAndLength});
	    								kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+JSON.copyValueOf("", -11 - 18)+e.toString());
	    								break;
	    							}
	    							
	    							if (kresult != 0)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
	    								break;
	    							}
	    							
	    							// When a serial was configured and keyValue[0] differs from
	    							// it, lget is called with the same arrays. The loop body runs
	    							// once, because ++lainCnt makes lainCnt 1 and 1 <= 0 is false.
	    							if (currentDevice.serialValue > 0 && currentDevice.serialValue != keyValue[0])
	    							{
	    								int lainCnt = 0;
	    								do 
	    								{
	    									try
	    									{
	    										Object obj = lget.invoke(sdkObj, new Object[] {codeBuffer, keyValue, offsetAndLength});
	    										kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    									}
	    									catch(Exception e)
	    									{
	    										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+JSON.copyValueOf("", 1 - -5)+e.toString());
	    										break;
	    									}
	    								}
	    								while(
	    										currentDevice.serialValue != keyValue[0]
	    										&&
	    										kresult == 0
	    										&&
	    										++lainCnt <= 0
	    										);
	    							}
	    							
	    							// a different key is plugged in: try the next configured key, warn on the last one
	    							if ((currentDevice.serialValue > 0 && currentDevice.serialValue != keyValue[0]) && idx < deviceCount-1)
	    							{
	    								// Breaking here leaves retCode at 1, so the outer loop
	    								// moves on to the next configured device. On the last
	    								// device the mismatch is instead logged with both values
	    								// in hex.
	    								break;
	    							}
	    							else if (currentDevice.serialValue > 0 && keyValue[0] != currentDevice.serialValue)
	    							{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(keyValue[0])+JSON.copyValueOf("", -44 - -36)+Integer.toHexString(currentDevice.serialValue));
	    								break;
	    							}
	    							
	    							// serial is replaced by keyValue[0] in big-endian order; for
	    							// example, 0x12345678 gives the bytes 12, 34, 56, 78. The
	    							// first digest below is computed from these four bytes, not
	    							// from the configured hex.
	    							currentDevice.serial = new byte[4];
	    							currentDevice.serial[0] = (byte)((keyValue[0] >> 24) & 0xff);
	    							currentDevice.serial[1] = (byte)((keyValue[0] >> 16) & 0xff);
	    							currentDevice.serial[2] = (byte)((keyValue[0] >> 8) & 0xff);
	    							currentDevice.serial[3] = (byte)((keyValue[0]) & 0xff);
	    							currentDevice.serialValue = keyValue[0];
	    							
	    							try
	    							{
	    								Object obj = sget.invoke(sdkObj, new Object[] {codeBuffer, kbuf, edata});
	    								kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+Base64.endsWith(-48 - 44, "")+e.toString());
	    								break;
	    							}
	    							
	    							if (kresult != 0)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+kresult);
	    								break;
	    							}
	    							
	    							// The flag is set only after the sget call succeeds, and it is
	    							// what makes the cleanup call run after the block.
	    							dllArchitecture32 = true;
	    							MessageDigest md = null;
	    							byte[] md1 = null;
	    							byte[] md2 = null;
	    							try
	    							{
	    								// md1 is the digest of serial then d1, and md2 the digest
	    								// of the device key then d2, using the algorithm named by
	    								// a string. A lookup failure leaves both null and ends the
	    								// attempt. Both digests must be at least 16 bytes for the
	    								// reads below.
	    								md = MessageDigest.getInstance(Base64.endsWith(33 * 41, ""));
	    								md.reset();
	    								md.update(currentDevice.serial, 0, currentDevice.serial.length);
	    								md.update(d1, 0, d1.length);
	    								md1 = md.digest();
	    								md.reset();
	    								md.update(currentDevice.keyBytes, 0, currentDevice.keyBytes.length);
	    								md.update(d2, 0, d2.length);
	    								md2 = md.digest();
	    							}
	    							catch(Exception e)
	    							{
	    							}
	    							md = null;
	    							if (md1 == null || md2 == null)
	    							{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
	    								break;
	    							}
	    							
	    							// inputInts holds eight 16-bit values from md1 followed by
	    							// eight from md2, read at even offsets 0 to 14.
	    							int[] inputInts = new int[16];
	    							int inputIntsCount = 0;
	    							for(int k=0; k<8; k++)
	    							{
	    								inputInts[inputIntsCount] = BufferUtils.byteArrayToInt(md1, k << 1, 2);
	    								inputIntsCount++;
	    							}
	    							for(int k=0; k<8; k++)
	    							{
	    								inputInts[inputIntsCount] = BufferUtils.byteArrayToInt(md2, k << 1, 2);
	    								inputIntsCount++;
	    							}
	    							int k = 0;
	    							int k2 = 0;
	    							int[] gen = new int[8];

	    							int[] dummy1 = new int[1];
	    							int[] count1 = new int[1];
	    							
	    							short[] result1 = new short[1];
	    							short[] result2 = new short[1];
	    							short[] result3 = new short[1];
	    							short[] result4 = new short[1];
	    							
	    							// challenge/response rounds: the key's answer must match the local computation
	    							int possibleMethods = 3;
	    							// Round 0 takes the four expected values from row k of d3,
	    							// with k from 0 to 127, and uses nenckey. Rounds 1 and 2 take
	    							// four consecutive inputInts from a start of 0 to 4 or 8 to 12
	    							// and use naenckey. Example: k = 3 in round 1 reads
	    							// inputInts[3] to [6], and k = 12 in round 2 reads [12] to
	    							// [15].
	    							for(int i=0; i<possibleMethods; i++)
	    							{
	    								// nextInt(0xFFFF) returns 0 to 65,534, so every source
	    								// value fits in 16 bits.
	    								int tSource1 = rand.nextInt(0xFFFF);
	    								int tSource2 = rand.nextInt(0xFFFF);
	    								int tSource3 = rand.nextInt(0xFFFF);
	    								int tSource4 = rand.nextInt(0xFFFF);
	    								int tDest1 = 0;
	    								int tDest2 = 0;
	    								int tDest3 = 0;
	    								int tDest4 = 0;
	    								int method = 3;
	    								k = 0;
	    								
	    								switch(i)
	    								{
	    								case 0:
	    									method = 2;
	    									k = rand.nextInt(128);
	    									tDest1 = BufferUtils.byteArrayToInt(d3, (k << 3)+0, 2);
	    									tDest2 = BufferUtils.byteArrayToInt(d3, (k << 3)+2, 2);
	    									tDest3 = BufferUtils.byteArrayToInt(d3, (k << 3)+4, 2);
	    									tDest4 = BufferUtils.byteArrayToInt(d3, (k << 3)+6, 2);
	    									break;
	    								case 1:
	    									method = 3;
	    									k = 0 + rand.nextInt(5);
	    									tDest1 = inputInts[k+0];
	    									tDest2 = inputInts[k+1];
	    									tDest3 = inputInts[k+2];
	    									tDest4 = inputInts[k+3];
	    									break;
	    								case 2:
	    									method = 3;
	    									k = 8 + rand.nextInt(5);
	    									tDest1 = inputInts[k+0];
	    									tDest2 = inputInts[k+1];
	    									tDest3 = inputInts[k+2];
	    									tDest4 = inputInts[k+3];
	    									break;
	    								default:
	    									break;
	    								}
	    								
	    								gen[0] = tSource1;
	    								gen[1] = tSource2;
	    								gen[2] = tSource3;
	    								gen[3] = tSource4;
	    								gen[4] = tDest1;
	    								gen[5] = tDest2;
	    								gen[6] = tDest3;
	    								gen[7] = tDest4;

	    								// count1 passes k, the row or start index, to the device.
	    								// result1 to result4 start as the sources, and the call
	    								// overwrites them with the device's answer.
	    								dummy1[0] = 0;
	    								count1[0] = k;
	    								result1[0] = (short) tSource1;
	    								result2[0] = (short) tSource2;
	    								result3[0] = (short) tSource3;
	    								result4[0] = (short) tSource4;
	    								try
	    								{
	    									Object obj = null;
	    									switch(method)
	    									{
	    									case 2:
	    										obj = nenckey.invoke(sdkObj, new Object[] {codeBuffer, dummy1, count1, result1, result2, result3, result4 });
	    										break;
	    									case 3:
	    										obj = naenckey.invoke(sdkObj, new Object[] {codeBuffer, dummy1, count1, result1, result2, result3, result4 });
	    										break;
    										default:
    											break;
	    									}
		    								kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    								}
	    								catch(Exception e)
	    								{
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+JSON.copyValueOf("", -4 - 19)+e.toString());
		    						    	break;
	    								}
	    								
	    								if (kresult != 0)
	    								{
	    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+kresult);
	    									break;
	    								}
	    								
	    								// Computes the local answer. myIv starts as the first 16
	    								// bytes of the device key, which must be at least that
	    								// long. Each of 64 steps XORs one byte with md2 and uses
	    								// it as an instruction on gen: bits 2 and 3 choose add,
	    								// subtract, multiply or XOR, bits 0 and 1 the target
	    								// gen[0] to gen[3], and bits 5 to 7 the operand gen[0] to
	    								// gen[7]. Example: byte 0x65 gives operation 1, target 1
	    								// and operand 3, so gen[1] = (gen[1] - gen[3]) & 0xFFFF.
	    								byte[] myIv = new byte[16];
	    								System.arraycopy(currentDevice.keyBytes, 0, myIv, 0, myIv.length);
	    								int rounds = 64;
	    								byte myByte = 0;
	    								int i2 = 0;
	    								int shift = 0;
    									for(int k3=0; k3<rounds; k3++)
    									{
    										myIv[k3 % 16] = (byte) (myIv[k3 % 16] ^ md2[k3 % 16]);
    										myByte = myIv[k3 % 16];
    										
    										// The masks make sign extension of negative bytes
    										// harmless: 0xE4 is -28, and (-28 >> 5) & 7 is 7, the
    										// same as for the unsigned byte 228.
    										shift = (myByte >> 2) & 0x3;
    										switch(shift)
    										{
    										case 0:
    											i2 = myByte & 0x3;
    											k2 = (myByte >> 5) & 0x7;
												gen[i2] = (gen[i2] + gen[k2]) & 0xFFFF;
    											break;
    										case 1:
    											i2 = myByte & 0x3;
    											k2 = (myByte >> 5) & 0x7;
												gen[i2] = (gen[i2] - gen[k2]) & 0xFFFF;
    											break;
    										case 2:
    											i2 = myByte & 0x3;
    											k2 = (myByte >> 5) & 0x7;
												// The product of two 16-bit values can overflow an
												// int, but the low 16 bits of an int product are
												// still exact, so masking afterwards gives the right
												// value.
												gen[i2] *= gen[k2];
    											gen[i2] &= 0xFFFF;
    											break;
    										case 3:
    											i2 = myByte & 0x3;
    											k2 = (myByte >> 5) & 0x7;
    											gen[i2] = (gen[i2] ^ gen[k2]) & 0xFFFF;
    											break;
											default:
												break;
    										}
    									}
    									
    									// Only the low 16 bits of gen[0] to gen[3] are compared
    									// with the device's four answers. A mismatch logs the
    									// round number and each pair of values.
    									boolean matchValue1 = (gen[0] & 0xFFFF) == (((int) result1[0]) & 0xFFFF);
    									boolean matchValue2 = (gen[1] & 0xFFFF) == (((int) result2[0]) & 0xFFFF);
    									boolean matchValue3 = (gen[2] & 0xFFFF) == (((int) result3[0]) & 0xFFFF);
    									boolean matchValue4 = (gen[3] & 0xFFFF) == (((int) result4[0]) & 0xFFFF);
    									if (!matchValue1 || !matchValue2 || !matchValue3 || !matchValue4)
    									{
    										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+i+JSON.copyValueOf("", 65 + 20)+(gen[0] & 0xFFFF)+""+(result1[0] & 0xFFFF)+" "+(gen[1] & 0xFFFF)+""+(result2[0] & 0xFFFF)+" "+(gen[2] & 0xFFFF)+""+(result3[0] & 0xFFFF)+" "+(gen[3] & 0xFFFF)+""+(result4[0] & 0xFFFF));
    										break;
    									}
	    							}
	    							retCode = 0;
	    						}
	    						while(false);
	    						// The cleanup call runs with codeBuffer whenever the flag was set.
	    						// Its result is not used, and an exception is only logged.
	    						if (dllArchitecture32)
	    						{
	    							try
	    							{
		    							Object obj = cekey.invoke(sdkObj, new Object[] {codeBuffer});
		    							int kresult = obj == null ? -1 : ((Integer) obj).intValue();
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+Base64.endsWith(156 / 35, "")+e.toString());
	    							}
	    							dllArchitecture32 = false;
	    						}
	    						if (retCode == 0)
	    							break;
	    					}
	    				}
	    				else
	    				{
							// The entry exists but held no complete group, so no device was tried.
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
	    				}
	    				// Inside the hardware-key branch, a code still at 1 becomes 8, which cs
	    				// logs with message B and the monitor thread treats as fatal.
	    				if (retCode == 1)
	    					retCode = 8;
	    			}
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
			// Any exception in the hardware-key branch, such as a device key shorter than 16
			// bytes, is logged here. retCode keeps its value, so a 1 is not turned into 8 in that
			// case.
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e.toString());
	    }
	    
	    try
	    {
			Map listenerTable = (Map) MediaStreamBase.sinfo.get(Base64.endsWith(118 - 98, ""));
			if (listenerTable != null)
			{
				for(String key : (Set<String>) listenerTable.keySet())
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						return retCode;
					}
				}
			}
	    }
	    catch(Exception e)
	    {}
	    
		String[] checkHosts = null;
		String[] checkHostsIP = null;
		// When the named system property equals the getN(100) string, ignoring case, the host and
		// address lists from getN(97) and getN(98) replace the defaults.
		String envTrust = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String sslCheckHost = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String sslCheckHostIP = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (envTrust != null && envTrust.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			sslCheckHost = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			sslCheckHostIP = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		// Both lists are split into parallel arrays, and the address list is indexed with the host
		// index as a fallback. It therefore needs at least as many entries as the host list, or
		// the fallback throws ArrayIndexOutOfBoundsException, which nothing here catches.
		checkHosts = sslCheckHost.split(JSON.copyValueOf("", 63 * 27));
		checkHostsIP = sslCheckHostIP.split(Base64.endsWith(242 / 45, ""));

		int i=0;
		boolean canWriteLogFile = true;
		for(i=0; i<checkHosts.length; i++)
		{
			String checkHost = null;
			try
			{
				// use the host name if it resolves, else fall back to the fixed address
				checkHost = Inet4Address.getByName(checkHosts[i]).getHostAddress();
				// Inet4Address.getByName throws UnknownHostException for a name that does not
				// resolve, and the loop then uses the address at the same index.
				if (checkHost != null)
					checkHost = checkHosts[i];
			}
			catch(Exception e)
			{
				checkHost = null;
			}
			if (checkHost == null)
				checkHost = checkHostsIP[i];
			CSIResults siResult = new CSIResults();
			retCode = checkHost(checkHost, siResult);
			// canWriteLogFile stays true only if every host failed at registration or key exchange
			// (stage 1 or 2). Stage 0 (success, or checkHost throwing before any step finished)
			// and stages 3 and 4 clear it for good.
			if (siResult.stage <= 0)
				canWriteLogFile = false;
			else if (siResult.stage > 2)
				canWriteLogFile = false;
			// 0 ends the search with success, and 3 and 7 are definite answers from a server, so
			// no further host is asked. Any other code moves on to the next host.
			if (retCode == 0 || retCode == 3 || retCode == 7)
				break;
		}
		// i equals the host count only when no break happened, meaning every host failed with some
		// other code. The report is then stored for a later exchange, provided the store file
		// passes the write-and-read test. Example: two unreachable hosts, each failing at
		// registration with code 4, lead to one stored report.
		if (i == checkHosts.length && canWriteLogFile && checkLogFileWritable())
		{
			SubSes session = new SubSes();
			session.setSerialNumber(serialNumber);
			session.setMacAddress(macAddress);
			session.setWowzaProVersion(wowzaProVersion);
			
			StringBuffer entry = buildSystemReport(session);
			if (entry != null)
			{
				List<DelayedLogLine> entries = new ArrayList<DelayedLogLine>();
				DelayedLogLine dl = new DelayedLogLine();
				dl.message = entry.toString();
				dl.timestamp = new Date();
				entries.add(dl);
				writeDelayedLogLines(entries);
			}
		}
		// Returns the code from the last host tried.
		return retCode;
	}
	
	/**
	 * Out-parameter through which checkHost reports the step at which it stopped.
	 */
	class CSIResults
	{
		int stage = 0;
	}
	
	/**
	 * Runs the exchange with one host on a fresh SubSes: registration, key exchange, validation,
	 * then replay of stored reports and upload of a new one. Each step runs only after the
	 * previous one returned 0, and the first failing step is recorded in siResult. Afterwards an
	 * hour window from restString may be checked against the server's date, ending the process
	 * with status 13 when the hour is outside it.
	 */
	private final int checkHost(String checkHost, CSIResults siResult)
	{
		int ret = 1;
		SubSes session = new SubSes();
		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(wowzaProVersion);
		// The URL is a prefix, the host and a fixed path, and every request of this exchange goes
		// to it.
		String baseUrl = JSON.copyValueOf("", 938 / 238)+checkHost+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int progress = 0; // failed step: 0=none, 1=registration, 2=key exchange, 3=validation, 4=log upload
		try
		{	
			ret = sendRegistration(baseUrl,session);
			if (ret != 0)
			{
				progress = 1;
			}
			else
			{
				ret = sendKeyExchange(baseUrl,session);
				if (ret != 0)
				{
					progress = 2;
				}
				else
				{
					ret = sendLicenseValidation(baseUrl,session);
					if (ret != 0)
					{
						progress = 3;
					}
					else
					{
						// Stored reports are replayed oldest first, and reading them deletes the
						// file. Once a send fails, each later stored report is kept for rewriting
						// instead of being sent.
						List<DelayedLogLine> entries = readDelayedLogLines();
						List<DelayedLogLine> failedEntries = new ArrayList<DelayedLogLine>();
						for(DelayedLogLine dl : entries)
						{
							StringBuffer entry = new StringBuffer(dl.message);
							if (ret == 0)
							{
								ret = sendLogEntry(baseUrl,session,entry,true,dl.label);
							}
							else
							{
								failedEntries.add(dl);
							}
						}
						// A new report is always built, which raises attempts. It is sent only if
						// every replay succeeded; otherwise it is stored with the current time.
						StringBuffer entry = buildSystemReport(session);
						if (ret == 0)
						{
							ret = sendLogEntry(baseUrl,session,entry,false,null);
						}
						else
						{
							DelayedLogLine dl = new DelayedLogLine();
							dl.message = entry.toString();
							dl.timestamp = new Date();
							failedEntries.add(dl);
						}
						if (failedEntries.size() > 0)
							writeDelayedLogLines(failedEntries);
						if (ret != 0)
						{
							progress = 4;
						}
						else
						{
							ret = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		// The stage is recorded even when the steps above threw.
		siResult.stage = progress;
		
		String restParameter = (String) MediaStreamBase.sinfo.get("");
		String restString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), restParameter);
		// This window check runs whatever the exchange returned and has no catch, so a non-numeric
		// hour throws out of checkHost. Each line of restString is split into exactly two parts. A
		// matching name gives a value that is split into two hour numbers, each parsed after a
		// fixed prefix.
		if (restString.indexOf(JSON.copyValueOf("", 5 * 3)) >= 0)
		{
			int start = 0;
			int end = 0;
			{
				String[] lines = restString.split(JSON.copyValueOf("", 69 + 33));
				for(int i=0; i<lines.length; i++)
				{
					String[] parts = lines[i].split(JSON.copyValueOf("", 1006 / 201));
					if (parts.length == 2)
					{
						if (parts[0].equals(""))
						{
							String hours = parts[1];
							String[] sHour = hours.split(Base64.endsWith(32 + 61, ""));
							if (sHour.length == 2)
							{
								start = Integer.parseInt(Base64.endsWith(76 - 18, "")+sHour[0]);
								end = Integer.parseInt(Base64.endsWith(364 / 102, "")+sHour[1]);
							}
						}
					}
				}
			}
			// the server's response date must fall inside the allowed range
			Date date = session.getLastHeaderDate();
			// The hour of the server's last header date, formatted in the default time zone, must
			// lie between start and end inclusive; otherwise the error is logged and the process
			// exits with status 13. Example: with start 8 and end 20, hour 21 exits. Without a
			// matching line, start and end stay 0, so only hour 0 passes; no check is made when
			// the session saw no date.
			if (date != null)
			{
				int hour = Integer.parseInt(FastDateFormat.getInstance(JSON.copyValueOf("", -43 - 50),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date));
				if (hour < start || hour > end)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(13);
				}
			}
		}
		
		return ret;
	}
}
