/*
 * URL-encodes a string with a fixed charset name and then applies a string substitution; if
 * encoding fails it logs the input and returns it unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
	public static String encodeValue(String value)
	{
		try
		{
			value = URLEncoder.encode(value, Base64.endsWith(56+19,"")).replace("", JSON.copyValueOf("",13 - -34));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.copyValueOf("",55*17)+value+Base64.endsWith(3-7,""), e);
		}
		
		return value;
	}
}
