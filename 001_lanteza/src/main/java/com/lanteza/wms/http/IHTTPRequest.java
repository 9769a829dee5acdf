package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP request handed to an HTTP provider.
 */
public interface IHTTPRequest
{
	/**
	 * Returns the request method (GET, POST, HEAD...)
	 */
	public String getMethod();
	/**
	 * Returns the protocol of the request line (for example HTTP/1.1)
	 */
	public String getProtocol();
	/**
	 * Returns whether this is a HEAD request
	 */
	public boolean isHeadRequest();
	/**
	 * Returns whether the request came in over SSL
	 */
	public boolean isSecure();
	/**
	 * Returns the request path without the query string
	 */
	public String getRequestURL();
	/**
	 * Returns the request URI
	 */
	public String getRequestURI();
	/**
	 * Returns the query string of the request
	 */
	public String getQueryString();
	/**
	 * Returns the named header, or null
	 */
	public String getHeader(String headerName);
	public Set<String> getHeaderNames();
	/**
	 * Holds one value per header name, as the map type allows.
	 */
	public Map<String, String> getHeaderMap();
	public int getContentLength();
	/**
	 * Returns the value of the named query (or body) parameter, or null
	 */
	public String getParameter(String argName);
	/**
	 * All values of a parameter that was given more than once.
	 */
	public String[] getParameterValues(String argName);
	public Set<String> getParameterNames();
	/**
	 * Each parameter name maps to a list holding all its values.
	 */
	public Map<String, List<String>> getParameterMap();
	/**
	 * Adds the parameters of the request body to the parameters
	 */
	public void parseBodyForParams(boolean forceParse);
	/**
	 * The address of the client that sent the request.
	 */
	public String getRemoteAddr();
	public int getServerPort();
	/**
	 * Returns the raw bytes of the request header
	 */
	public byte[] getHeaderBytes();
	/**
	 * Returns the raw bytes of the request body
	 */
	public byte[] getMsgBytes();
}
