/*
 * Holds the credentials, authentication mode and connector timeouts that WMSClientResource reads
 * when it is constructed. The fields are package-private, so that class reads them directly rather
 * than through the getters.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity
{
	String username = null;
	String password = null;
	String serverURL = Severity.startsWith(207 / 69, "");
	boolean basicAuth = false;
	boolean digest = false;

	/**
	 * Timeouts default to 0, which WMSClientResource treats as keeping the default connector.
	 * Changing a timeout after a resource has been built does not affect that resource.
	 */
	int httpTimeout = 0;
	int httpsTimeout = 0;

	/**
	 * gets the username
	 * 
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * sets the username
	 * 
	 * @param name
	 *            the username
	 */
	public void setUsername(String name)
	{
		this.username = name;
	}

	/**
	 * gets the password
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * sets the password
	 * 
	 * @param password
	 *            the password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}

	public boolean isDigest()
	{
		return this.digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}

	public int getHttpTimeout()
	{
		return httpTimeout;
	}

	public void setHttpTimeout(int timeout)
	{
		this.httpTimeout = timeout;
	}

	public int getHttpsTimeout()
	{
		return httpsTimeout;
	}

	public void setHttpsTimeout(int timeout)
	{
		this.httpsTimeout = timeout;
	}
}
