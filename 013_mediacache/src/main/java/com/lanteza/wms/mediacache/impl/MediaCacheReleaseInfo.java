/*
 * Holds fixed build information: a build timestamp, version and project strings set once when the
 * class loads, and a constant build number, each returned by a static getter.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);

	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = JSON.endsWith("", 118 + 105);

	public static final String getVersion()
	{
		return version;
	}

	private static String project = JSON.endsWith("", 27 * 19);

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 4570;
	}
}
