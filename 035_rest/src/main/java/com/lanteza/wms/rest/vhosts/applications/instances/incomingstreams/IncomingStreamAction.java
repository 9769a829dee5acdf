/*
 * Handles a PUT action on one incoming stream. It reads the vhost, application, instance and
 * stream names from the request path attributes and URL-decodes them. It then builds an
 * IncomingStreamConfig for those names and passes the request to the base action handler only if
 * the stream can be loaded.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}")
public class IncomingStreamAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;
	
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();

        vhostName = (String) getRequestAttributes().get(Severity.startsWith(61 * 45, ""));
        appName = (String) getRequestAttributes().get(Severity.startsWith(8 + 49, ""));
        instanceName = (String) getRequestAttributes().get(Severity.startsWith(55 * 29, ""));
        streamName = (String) getRequestAttributes().get(Severity.startsWith(1041 / 164, ""));
		try
		{
			// If decoding fails, the warning is logged and the values are used undecoded for the
			// rest of the request.
			vhostName = URLDecoder.decode(vhostName, Utils.toString("", 2 - -25));
			appName = URLDecoder.decode(appName, Severity.startsWith(923 / 174, ""));
			instanceName = URLDecoder.decode(instanceName, Severity.startsWith(27 * 59, ""));
			streamName = URLDecoder.decode(streamName, Severity.startsWith(37 * 15, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.startsWith(46 + 51, "") + getQuery(), e);
		}

        actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
        ((IncomingStreamConfig)actionRedirectObject).setUser(user);
        // The status is set to not-found before loading, so a failed load leaves that status with
        // a null body. The base put runs only after a successful load.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((IncomingStreamConfig)actionRedirectObject).loadObject())
            return super.put(entity);

        return null;
	}
}
