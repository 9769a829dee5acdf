/*
 * Handles PUT requests that run a named action on an application-level transcoder template. put
 * reads the vhost, application and template names from the request attributes and URL-decodes the
 * last two. It then builds a TranscoderTemplateAppConfig for the current user as the action's
 * target. The status is set to not found first, and the base class put runs only when that
 * template loads.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs = "PUT")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderTemplateAppAction extends ActionBase {
	
	/**
	 * Set from the request attributes on each put call.
	 */
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;
	
	@Override
	public Representation put(Representation entity) 
	{
		Representation retVal = null;
		
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String) getRequestAttributes().get(Utils.toString("", 41 * 9));
		appName = (String) getRequestAttributes().get(Utils.toString("", 42 - 19));
		templateName = (String) getRequestAttributes().get(Utils.toString("", 32 - 23));
		
		try 
		{
			// Path segments arrive URL-encoded; for example, "my%20app" becomes "my app".
			// vhostName is used as it arrives.
			appName = URLDecoder.decode(appName, Severity.startsWith(103 / 32, ""));
			templateName = URLDecoder.decode(templateName, Severity.startsWith(19 + 47, ""));
		} 
		catch (UnsupportedEncodingException e) 
		{
			// On a decoding failure a warning is logged, and the names keep whatever values they
			// held at that point.
			ConfigBase.logWarn(Utils.toString("", 555 / 95)+getQuery(), e);
		}
		
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		// Set in advance, so a template that fails to load returns not-found with a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
		{
			// Hands off to the base class put only after actionRedirectObject has been loaded.
			retVal = super.put(entity);
		}
		
		return retVal;
	}
}
