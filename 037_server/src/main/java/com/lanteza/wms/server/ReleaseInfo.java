package com.lanteza.wms.server;

import java.util.Date;

public class ReleaseInfo
{
	// The Build Date.
	private static Date buildDate = new Date(1395909856133L);
	public final static Date getBuildDate()
	{
		// The same mutable Date instance goes to every caller, so a caller calling setTime changes
		// the build date all later callers see.
		return buildDate;
	}

	// The Build #.
	public final static int getBuildNumber()
	{
		// The build number is a fixed literal.
		return 10989;
	}

	// The Name of the Project.
	private static String project = "Wowza Streaming Engine Manager";
	public final static String getProject()
	{
		return project;
	}

	// The Version Number.
	private static String version = "4.0.3";
	public final static String getVersion()
	{
		return version;
	}
}
