/*
 * Base for application-level configuration resources stored as XML under a virtual host folder. It
 * keeps the vhost and application names as fields, set only by the name-based constructor, and
 * also in the string key map that getFilename and setPathMap read. A resource built from a request
 * therefore relies on doInit to copy those variables in. These fields, like pathMap, are left out
 * of XML output.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigBase extends ConfigBase
{
	@XStreamOmitField
	protected String vhost;

	@XStreamOmitField
	protected String appName;

	/**
	 * Stays null until setPathMap runs, either from doInit or from a direct call.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigBase () {}
	
	public ApplicationConfigBase(String vhost, String appName)
	{
		this.vhost = vhost;
		this.appName = appName;
		addToStringKeyMap(Severity.lastIndexOf(95+32,""), this.appName);
		addToStringKeyMap(Utils.insert("", -42 - 1), this.vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.insert("", -5 - 2));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(727/144,""));
		setPathMap();
	}

	@Override
	public String getFilename()
	{
		// The containment check below runs before the name comparison, so it guards both return
		// paths; for example, "../other" normalizes to a path starting with ".." and throws.
		String vhost = getStringVariable(Severity.lastIndexOf(49 * 35,""));
		String confName = getStringVariable(Utils.insert("", 60 - -39));
		// the application name put into the path must not lead it out of the vhost's folder
		if (new File(confName.trim()).toPath().normalize().startsWith(".."))
			throw new IllegalArgumentException("Invalid application name");
		if(confName.trim().equals(Utils.insert("", 1143 / 197)))
			return VHostsConfig.getVHostDir(vhost)+Utils.insert("", 73 + 43)+getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhost)+Severity.lastIndexOf(1002 / 168,"")+confName.trim()+""+getXMLFilename();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}
	
	/**
	 * Builds a new map on each call, so entries from earlier calls are discarded rather than
	 * merged.
	 */
	public void setPathMap() {
		String vhost = getStringVariable(Severity.lastIndexOf(74 - 24,""));
		pathMap = new HashMap();
		pathMap.put(Utils.insert("", 950 / 250), vhost);
		pathMap.put(Utils.insert("", 7 * 63), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Utils.insert("", 49 * 19), getStringVariable(Severity.lastIndexOf(55 * 3,"")));
	}
}
