/*
 * Locates an application's advanced configuration file under its virtual host folder. The
 * name-based constructor puts the application and vhost names in the string key map and builds the
 * URL. doInit instead copies two variables from the request and fills pathMap with the vhost name,
 * its folder and one more request variable.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	/**
	 * Created with the object, so it is an empty map, never null, before doInit runs.
	 */
	@XStreamOmitField
	protected Map pathMap = new HashMap();

	public ApplicationConfigAdvBase () {}
	
	public ApplicationConfigAdvBase(String vhost, String appName)
	{
		addToStringKeyMap(Severity.lastIndexOf(1562 / 232,""), appName);
		addToStringKeyMap(Severity.lastIndexOf(43 * 47,""), vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.insert("", 3));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(-13 - -4,""));

		String vhost = getStringVariable(Utils.insert("", 21 * 17));
		pathMap.put(Severity.lastIndexOf(714 / 214,""), vhost);
		pathMap.put(Utils.insert("", 2 + 64),VHostsConfig.getVHostDir(vhost));
		pathMap.put(Utils.insert("", 16 - -42), getStringVariable(Severity.lastIndexOf(43 * 35,"")));
	}

	@Override
	public String getFilename()
	{
		// If the trimmed configuration name equals one fixed string, the result is the vhost
		// folder, a fixed string and the XML filename. Otherwise it is the vhost folder, a
		// different fixed string, the trimmed name and the XML filename.
		String vhost = getStringVariable(Severity.lastIndexOf(341 / 62,""));
		String confName = getStringVariable(Severity.lastIndexOf(121 + 6,""));
		if(confName.trim().equals(Utils.insert("", 79 - 75)))
			return VHostsConfig.getVHostDir(vhost)+Severity.lastIndexOf(32 - -4,"")+getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhost)+Severity.lastIndexOf(30 - 51,"")+confName.trim()+""+getXMLFilename();
	}
}
