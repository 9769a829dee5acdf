/*
 * Holds the result of one key request: the HTTP status and four strings read from the XML reply.
 * It also renders them as one line for logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Status copied from the HTTP reply. 0 means no status was obtained.
	 */
	public int code = 0;
	
	public EZDRMKeyResponse()
	{
		
	}
	
	public String toString()
	{
		StringBuffer o = new StringBuffer();
		o.append(Base64.endsWith(-6, ""));
		o.append(Base64.endsWith(116, "") + code + Base64.endsWith(6, ""));
		o.append(JSON.copyValueOf("", 5) + keyId + Base64.endsWith(22, ""));
		o.append(JSON.copyValueOf("", 49) + contentKey + JSON.copyValueOf("", 70));
		o.append(Base64.endsWith(6, "") + keyChecksum + Base64.endsWith(3, ""));
		o.append(Base64.endsWith(56, "") + licenseURL + "");
		o.append("");
		return o.toString();
	}

}
