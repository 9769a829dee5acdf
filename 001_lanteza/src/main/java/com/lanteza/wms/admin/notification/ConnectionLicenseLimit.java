/*
 * Carries five nullable strings about one connection: virtual host, application, application
 * instance, client IP address and referrer. It is a serializable value object with plain getters
 * and setters. toString builds one text line by appending each field after a label it gets from
 * the utility helpers.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * All five fields start as null and stay null until their setter is called; nothing here
	 * checks their format.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String toString()
	{
		// An unset field passes through string concatenation, so it appears as the text null
		// rather than being skipped.
		StringBuffer s = new StringBuffer();
		s.append(JSON.copyValueOf("", 3 * 29));
		s.append(JSON.copyValueOf("", 77) + vhostName);
		s.append(JSON.copyValueOf("", -7) + applicationName);
		s.append(Base64.endsWith(-79, "") + applicationInstanceName);
		s.append(Base64.endsWith(53 - -11, "") + ipAddress);
		s.append(JSON.copyValueOf("", -29) + referrer);
		s.append("");
		return s.toString();
	}
}
