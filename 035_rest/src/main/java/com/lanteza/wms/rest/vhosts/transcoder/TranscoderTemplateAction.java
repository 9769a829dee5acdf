/*
 * Handles PUT actions on a transcoder template by finding the template from the request path,
 * loading it, and passing the request on to the shared action handling only when that load
 * succeeds.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}", restVerbs = "PUT")
public class TranscoderTemplateAction extends ActionBase
{

	@Override
	public Representation put(Representation r)
	{
		Representation result = null;
		// The requesting user is recorded before the template object is built so that it can be
		// passed to that object below.
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String) getRequestAttributes().get(Utils.toString("",21 - 11));
		String templateName = (String) getRequestAttributes().get(Severity.startsWith(423 / 78, ""));
		
		try
		{
			// Both path values are URL-decoded; if the encoding is unsupported, a warning with the
			// query is logged and any value not yet decoded is used exactly as received.
			vhostName = URLDecoder.decode(vhostName, Severity.startsWith(972 / 151, ""));
			templateName = URLDecoder.decode(templateName, Utils.toString("",62 - 38));
		}
		catch (UnsupportedEncodingException e1)
		{
			ConfigBase.logWarn(Severity.startsWith(204 / 64, "") + getQuery(), e1);
		}
		
	
		actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		
		// Set in advance so that when loading fails the response reports not found and null is
		// returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND); // not found error assumes the template is not found
		
		if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
			result = super.put(r);
	
		return result;
	}

}
