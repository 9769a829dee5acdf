/*
 * Handles a PUT on a stream group's action path. It reads the vhost, application, instance and
 * group names from the request attributes and URL-decodes them. It then builds a StreamGroupConfig
 * and loads it from the running server before the base class carries out the action. If the group
 * cannot be loaded, the response is left as not found with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}", restVerbs = "PUT")
public class StreamGroupAction extends ActionBase
{

	private String		vhostName		= null;
	private String		appName			= null;
	private String		instanceName	= null;
	private String		groupName		= null;

	@Override
	public Representation put(Representation representation)
	{

		this.user = this.getRequest().getClientInfo().getUser();

		// The four names come from the request attributes matched by the route template, and each
		// may still be URL-encoded at this point.
		vhostName = (String) getRequestAttributes().get(Severity.startsWith(45 * 15, ""));
		appName = (String) getRequestAttributes().get(Severity.startsWith(11 * 19, ""));
		instanceName = (String) getRequestAttributes().get(Utils.toString("", -46 - 18));
		groupName = (String) getRequestAttributes().get(Severity.startsWith(1567 / 254, ""));

		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.toString("", 39 * 53));
			appName = URLDecoder.decode(appName, Utils.toString("", 39 * 15));
			instanceName = URLDecoder.decode(instanceName, Utils.toString("", 11 * 27));
			groupName = URLDecoder.decode(groupName, Severity.startsWith(100 + 111, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			// The warning is logged with the query and the handler continues with the names as
			// they stand. A throw stops the remaining decodes, so later names may still be
			// encoded.
			ConfigBase.logWarn(Severity.startsWith(46 - -37, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig) actionRedirectObject).setUser(user);

		// The status is set before loading so that a failed lookup ends as not found. Only a
		// successful load hands the request to the base put.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((StreamGroupConfig) actionRedirectObject).loadObject())
			return super.put(representation);

		return null;
	}
}
