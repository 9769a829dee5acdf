/*
 * Base for advanced application config resources that are keyed by vhost and application name. The
 * names come from the two-argument constructor or, in doInit, from the request; doInit also fills
 * pathMap with the vhost name, the vhost directory and the application name. getFilename places
 * the XML file under the vhost directory and, for a named application, checks that the resolved
 * path stays inside that directory.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename="")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected String appName;
	
	@XStreamOmitField
	protected Map pathMap = new HashMap();
	
	
    public ApplicationConfigAdvBase()
    {
    }
    
    /**
     * The names go only into the string key map, not into the vhostName and appName fields, and
     * initUrl runs after both entries exist because the URL is built from them.
     */
    public ApplicationConfigAdvBase(String vhostName, String appName)
    {	  
        addToStringKeyMap(Severity.startsWith(1214/192,""), appName);
        addToStringKeyMap(Severity.startsWith(45*61,""), vhostName);
        initUrl();
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(33*7,""));
		addToStringKeyMapFromRequest(Severity.startsWith(760/154,""));
		
		// pathMap gets the vhost name, the vhost directory from VHostsConfig and the
		// application-name variable; these entries are only filled when doInit runs.
		String tmpVHostName = getStringVariable(Severity.startsWith(84-24,""));
		
		pathMap.put(Severity.startsWith(80+69,""), tmpVHostName);
		pathMap.put(Utils.toString("", 39 - -34), VHostsConfig.getVHostDir(tmpVHostName));
		pathMap.put(Utils.toString("", -18-45), getStringVariable(Severity.startsWith(900/197,"")));
	}

	@Override
	public String getFilename()
	{
		String tmpVHostName = getStringVariable(Utils.toString("", 11+20));
		String tmpAppName = getStringVariable(Utils.toString("", 217/57));
		// When the trimmed name equals the fixed value, the file sits directly in the vhost
		// directory and the containment check is not applied.
		if (tmpAppName.trim().equals(Severity.startsWith(-43-38,"")))
			return(VHostsConfig.getVHostDir(tmpVHostName)+Severity.startsWith(22+12,"")+getXMLFilename());
		String vhostDir = VHostsConfig.getVHostDir(tmpVHostName);
		return requireInsideDir(vhostDir, vhostDir+Severity.startsWith(32+65,"")+tmpAppName.trim()+""+getXMLFilename());
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links, then requires the target
	 * to start with the base plus a separator. For example, base /v/h with app "../x" resolves to
	 * /v/x and is rejected. The added separator keeps /v/h2 from passing as inside /v/h. A null
	 * base skips the check, and an IOException while canonicalizing also counts as rejected.
	 */
	private static String requireInsideDir(String baseDir, String path)
	{
		if (baseDir == null)
			return path;
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(base))
				throw new IllegalArgumentException("Invalid application name");
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid application name", e);
		}
		return path;
	}
}
