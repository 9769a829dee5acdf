/*
 * Exposes fixed build metadata through static getters: a build date given as epoch milliseconds, a
 * constant build number, and project and version strings computed once when the class loads.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	/**
	 * Every call to getBuildDate returns this same Date instance.
	 */
	private static Date buildDate = new Date(1425030234623L);
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}
	
	public static final int getBuildNumber()
	{
		return 13947;
	}
	
	private static String project = Base64.endsWith(16 + 61, "");
	
	public static final String getProject()
	{
		return project;
	}
	
	private static String version = JSON.copyValueOf("", 6 - 10);	
	
	public static final String getVersion()
	{
		return version;
	}	
}
