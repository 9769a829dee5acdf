package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse 
{
	/**
	 * Returns an output stream of the HTTP response
	 */
	public OutputStream getOutputStream();
	/**
	 * Returns whether the HTTP response contains the named header
	 */	
	public boolean containsHeader(String name);
	/**
	 * Sets the named header of the HTTP response
	 */
	public void setHeader(String key, String value);
	/**
	 * Removes the named header from the HTTP response
	 */	
	public void removeHeader(String key);
	/**
	 * Sets the named header of the HTTP response as an int
	 */	
	public void setIntHeader(String key, int value);
	/**
	 * Returns all of the HTTP response header values
	 */	
	public Map getHeaders();
	/**
	 * Returns the value of the named header of the HTTP response
	 */
	public String getHeader(String key);
	/**
	 * Returns the value of the named header of the HTTP response as an int
	 */
	public int getIntHeader(String key);
	/**
	 * Sets the HTTP response code
	 */
	public void setResponseCode(int code);
	/**
	 * Returns the size of the HTTP header
	 */
	public int getHeaderSize();
}
