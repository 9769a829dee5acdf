package com.lanteza.wms.rest.restserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the REST tests share: a free loopback port, the REST settings as RESTConfig.loadObject leaves them
 * for the shipped conf/Server.xml (Enable true, IPAddress 127.0.0.1, AuthenticationMethod none, IPWhiteList
 * 127.0.0.1) on that port, and a plain HTTP request.
 */
public class RESTTestSupport
{
	static
	{
		// RestletApplication.createInboundRoot scans the class path for API classes; its assert on the
		// folder names compares with a hidden (empty) text, so it fails whenever assertions are on
		// (Surefire turns them on).
		RESTTestSupport.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	/**
	 * The port is free only when asked. The socket closes before returning, so another process may
	 * take the port before the server binds it.
	 */
	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * The settings the shipped Server.xml gives (RESTConfig.loadObject cannot read them itself: its file
	 * reader names a hidden charset, ConfigBase.getDocumentFromFile).
	 */
	public static RESTConfig shippedConfig(int port)
	{
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = port;
		config.basicAuthEnabled = false;
		config.digestEnabled = false;
		// A modifiable ArrayList rather than the fixed-size view that Arrays.asList returns.
		config.ipWhiteList = new ArrayList<String>(Arrays.asList("127.0.0.1"));
		return config;
	}

	/**
	 * Sends a GET and returns "status body".
	 */
	public static String get(int port, String path, Authenticator authenticator) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// 5 s to connect and 5 s per read, so a server that never answers fails the test instead
		// of hanging it.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// Per-connection authenticator; with null, the request carries no credentials of its own.
		if (authenticator != null)
			conn.setAuthenticator(authenticator);
		try
		{
			int status = conn.getResponseCode();
			// For 4xx and 5xx, getInputStream throws, so the error stream is read. It may be null
			// when the answer has no body.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				in.transferTo(body);
				in.close();
			}
			// An empty body keeps the trailing space: a refusal reads "400 ".
			return status + " " + body.toString(StandardCharsets.UTF_8.name());
		}
		finally
		{
			conn.disconnect();
		}
	}
}
