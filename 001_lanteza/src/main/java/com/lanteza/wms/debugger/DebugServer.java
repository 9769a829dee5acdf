package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debug server's settings, loaded from its configuration file (DebuggerUtils).
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		// The same instance on every call, so changes made through it stay.
		return properties;
	}
}
