package com.lanteza.wms.sourcecontrol.drivers;

import com.lanteza.util.JSON;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.SourceControlLogging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base of the source-control drivers: reads the context settings from JSON and sends CGI requests
 * (HTTP GET of path?request, with basic authentication when a user is set) to the source.
 * The base itself knows no device, so it reports no source information.
 */
public class SourceControlDriverBase extends SourceControlLogging implements ISourceControl
{
	/**
	 * Connect and read timeouts in milliseconds (5 s each).
	 */
	private static final int TIMEOUT = 5000;

	protected SourceControlContext context = null;
	/**
	 * Never null: setPath turns null into an empty string, and issueCGI calls path.startsWith.
	 */
	protected String path = "";

	/**
	 * Reads the settings (driver, host, port, username, password) of a source.
	 */
	public SourceControlContext readSettings(JSON json)
	{
		// Null JSON gives null; missing keys leave their settings unset.
		if (json == null)
			return null;
		SourceControlContext ctx = new SourceControlContext();
		if (json.containsKey("driver"))
			ctx.driver.set(json.getString("driver"));
		if (json.containsKey("host"))
			ctx.host.set(json.getString("host"));
		if (json.containsKey("port"))
			ctx.port.set(json.getInt("port"));
		if (json.containsKey("username"))
			ctx.username.set(json.getString("username"));
		if (json.containsKey("password"))
			ctx.password.set(json.getString("password"));
		return ctx;
	}

	@Override
	public void setContext(SourceControlContext context)
	{
		this.context = context;
	}

	public SourceControlContext getContext()
	{
		return context;
	}

	public void setPath(String path)
	{
		this.path = path == null ? "" : path;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public SourceInformation getSouceInformation()
	{
		return null;
	}

	/**
	 * Sends path?request to the source and returns its answer (code -1 if it could not be reached).
	 */
	public SourceControlResponse issueCGI(String request)
	{
		SourceControlResponse response = new SourceControlResponse();
		// Without a host nothing is sent and the code stays -1.
		if (context == null || !context.host.isSet())
		{
			logError("issueCGI: no source host set");
			return response;
		}

		HttpURLConnection conn = null;
		String url = "http://" + context.host.get(null) + (context.port.isSet() ? ":" + context.port.get(null) : "") + (path.startsWith("/") ? "" : "/") + path + (request == null || request.isEmpty() ? "" : "?" + request);
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (context.username.isSet())
			{
				// An unset password sends an empty one after the colon.
				String pair = context.username.get(null) + ":" + context.password.get("");
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
			response.responseCode = conn.getResponseCode();
			// Codes of 400 and up read the error stream, which may be null.
			InputStream in = response.responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null)
			{
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					response.responseData = out.toByteArray();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (IOException e)
		{
			// The code stays -1 if no answer came, or keeps the HTTP code if reading the body
			// failed.
			logError("issueCGI: " + url, e);
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}
}
