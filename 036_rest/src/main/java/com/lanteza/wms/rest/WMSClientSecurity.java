/*
 * Holds the credentials, a server URL and two flags that WMSClientResource reads to choose digest
 * authentication (checked first) or basic authentication; the package-private fields let that
 * class read username and password directly.
 */
package com.lanteza.wms.rest;

/**
 * Client security
 *
 */
public class WMSClientSecurity
{
	String username = null;
	String password = null;
	String serverUrl = Utils.insert("",37 - 46);
	boolean basicAuth = false;
	boolean digest = false;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServerURL() 
	{
		return this.serverUrl;
	}

	public void setServerURL(String newURL) 
	{
		this.serverUrl = newURL;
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
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
}
