package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers on URI templates.
 */
public class PathUtils
{
	/**
	 * Matches {name} where name holds no '}' or '/'; e.g. /a/{b}/{c} gives b, c.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

	/**
	 * The names of the {variables} of a URI template, in order.
	 */
	public static List<String> getVarsFromPath(String path)
	{
		List<String> vars = new ArrayList<String>();
		// A null path gives an empty list.
		if (path == null)
			return vars;
		Matcher m = VARIABLE.matcher(path);
		while (m.find())
			vars.add(m.group(1));
		return vars;
	}
}
