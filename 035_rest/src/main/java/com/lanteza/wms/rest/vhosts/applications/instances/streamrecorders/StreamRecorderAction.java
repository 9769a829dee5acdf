/*
 * Handles a PUT action on one stream recorder of an application instance. It reads the vhost,
 * application, instance and recorder names from the request attributes, URL-decodes each, and
 * builds a StreamRecorderConfig as the object the action is redirected to. The base ActionBase.put
 * runs only when that configuration loads; otherwise the response keeps a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}", restVerbs = "PUT")
public class StreamRecorderAction extends ActionBase
{
	@WMSPathVariable(description="The vhost name")
	String vhostName = null;
	@WMSPathVariable(description="The application name")
	String appName = null;
	@WMSPathVariable(description="The application instance name")
	String instanceName = null;
	@WMSPathVariable(description="The recorder name (same as the stream name)")
	String recorderName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		
    	vhostName = (String) getRequestAttributes().get(Utils.toString("", -46 - 63));
    	appName = (String) getRequestAttributes().get(Utils.toString("", 59 * 19));
    	instanceName = (String) getRequestAttributes().get(Utils.toString("", 91 - 71));
    	// The recorder name doubles as the stream name, as the field's description states.
    	recorderName = (String) getRequestAttributes().get(Utils.toString("", 201 / 53));

    	try
		{
			// If a decoding call fails, the stack trace is printed and the names not yet decoded
			// keep their raw, still-encoded values.
			vhostName = URLDecoder.decode(vhostName, Utils.toString("", 17 * 21));
			appName = URLDecoder.decode(appName, Severity.startsWith(8 - 38, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.toString("", 1341 / 227));
			recorderName = URLDecoder.decode(recorderName, Severity.startsWith(1206 / 186, ""));
		}
    	catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
    	
    	actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
    	((StreamRecorderConfig)actionRedirectObject).setUser(user);
    	// Set before loading so that a failed load leaves the response as not found; the null
    	// return below relies on this status.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	if (((StreamRecorderConfig)actionRedirectObject).loadObject())
    	{
    		// Reached only when loadObject found the vhost, application and instance.
    		return super.put(entity);
    	}
    	    	
		return null;
	}	
}
