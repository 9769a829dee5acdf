package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * A media cache source name pattern an application allows: '*' stands for any run of
 * characters, '?' for one; case is ignored.
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		StringBuilder regex = new StringBuilder();
		// A null filter throws NullPointerException here. An empty filter matches only an empty
		// name.
		for (int i = 0; i < filter.length(); i++)
		{
			char c = filter.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		// matches() needs the whole name to match. For example, "vod*" matches "VOD_a" but not
		// "myvod".
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean isMatch(String sourceName)
	{
		// A null name never matches.
		if (sourceName == null)
			return false;
		return pattern.matcher(sourceName).matches();
	}

	public String toString()
	{
		return filter;
	}
}
