package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Debug logging of the Swagger generators, written only when enabled.
 */
public class Debug
{
	public static void debug(boolean enabled, Class<?> owner, String title, String message)
	{
		// Written at info level, not debug; the flag alone decides whether anything is logged.
		if (enabled)
			WMSLoggerFactory.getLogger(owner).info(title + ": " + message);
	}
}
