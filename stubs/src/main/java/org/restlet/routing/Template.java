/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template such as "/v2/servers/{serverName}/vhosts"; each {name} matches one path segment.
 */
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private int matchingMode;
	private final List<String> variableNames = new ArrayList<String>();
	private final Pattern regex;

	public Template(String pattern)
	{
		this(pattern, MODE_EQUALS);
	}

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern == null ? "" : pattern;
		this.matchingMode = matchingMode;
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(this.pattern);
		int last = 0;
		while (m.find())
		{
			sb.append(Pattern.quote(this.pattern.substring(last, m.start())));
			sb.append("([^/?]+)");
			variableNames.add(m.group(1));
			last = m.end();
		}
		sb.append(Pattern.quote(this.pattern.substring(last)));
		this.regex = Pattern.compile(sb.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	public List<String> getVariableNames()
	{
		return variableNames;
	}

	/**
	 * Matches the start (MODE_STARTS_WITH) or the whole (MODE_EQUALS, a trailing '/' allowed) of a path;
	 * puts the variables in the map. Returns the number of characters matched, or -1.
	 */
	public int parse(String path, Map<String, Object> variables)
	{
		Matcher m = regex.matcher(path);
		boolean found;
		int end;
		if (matchingMode == MODE_STARTS_WITH)
		{
			found = m.lookingAt();
			end = found ? m.end() : -1;
		}
		else
		{
			found = m.matches();
			end = path.length();
			if (!found && path.endsWith("/"))
			{
				m = regex.matcher(path.substring(0, path.length() - 1));
				found = m.matches();
			}
		}
		if (!found)
			return -1;
		if (variables != null)
		{
			for (int i = 0; i < variableNames.size(); i++)
				variables.put(variableNames.get(i), m.group(i + 1));
		}
		return end;
	}

	public boolean match(String path)
	{
		return parse(path, null) >= 0;
	}
}
