/*
 * Carries the settings for remote JMX access: RMI connection and registry ports, bind address,
 * optional server host name, password and access file paths, and the SSL, enabled and
 * authentication flags, each with a getter and a setter. The fields are package-private, so other
 * code in this package can read or set them directly.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

public class JMXRemoteConfig
{
	/**
	 * Defaults are 8084 for the connection port and 8085 for the registry port; nothing here
	 * checks that the two differ or lie in the port range.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	
	String ipAddress = JSON.copyValueOf("", 598 / 90);
	
	/**
	 * Stays null until it is set, and the file paths below likewise have no default.
	 */
	String rmiServerHostName = null;
	
	String passwordFile = null;
	String accessFile = null;
	  
	boolean ssl = false;
	/**
	 * Every flag defaults to false: remote access disabled, no SSL and no authentication.
	 */
	boolean enabled = false;
	boolean authenticate = false;	
	
	public JMXRemoteConfig()
	{
	}
	
	public String getAccessFile()
	{
		return accessFile;
	}
	
	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public String getPasswordFile()
	{
		return passwordFile;
	}
	
	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}
	
	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}
	
	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}
	
	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public boolean isAuthenticate()
	{
		return authenticate;
	}
	
	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}
	
	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}	
}
