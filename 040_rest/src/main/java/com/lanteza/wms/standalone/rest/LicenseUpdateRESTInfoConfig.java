package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

/**
 * The REST information resource (API version, build, central configuration) as served by the
 * stand-alone licence-update server; it answers like the server's own RESTInfoConfig.
 */
@XStreamAlias("RESTInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	/**
	 * Adds only its own REST location and XML name; the answers come from RESTInfoConfig.
	 */
	public LicenseUpdateRESTInfoConfig()
	{
		super();
	}
}
