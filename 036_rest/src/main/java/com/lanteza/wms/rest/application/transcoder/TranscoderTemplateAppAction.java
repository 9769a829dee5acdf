/*
 * Handles action requests on an application-level transcoder template. It reads the vhost, app and
 * template from the request path, URL-decodes the app and template names, and loads that template.
 * Only when the load succeeds does it delegate to ActionBase.get, with the template as the
 * redirect target; otherwise it answers 404 with no body.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET,POST" )
public class TranscoderTemplateAppAction extends ActionBase
{

	public TranscoderTemplateAppAction()
	{
		
	}
	
	
	public Representation get()
	{
		Representation rep = null;
		
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String) getRequestAttributes().get(Severity.lastIndexOf(72 + 79, ""));
		String appName = (String) getRequestAttributes().get(Severity.lastIndexOf(5 * 63, ""));
		String templateName = (String) getRequestAttributes().get(Utils.insert("", 57 * 25));
		
		try
		{
			// If the charset is unsupported, a warning with the query is logged and handling goes
			// on. In that case the names may stay in their encoded form.
			appName = URLDecoder.decode(appName,Utils.insert("", 90 - 22));
			templateName = URLDecoder.decode(templateName,Utils.insert("", -23 - 6));
		}
		catch (UnsupportedEncodingException e)
		{
	        ConfigBase.logWarn(Severity.lastIndexOf(-5 - -41, "")+getQuery(),e);
		}
		
		// The requesting user is passed to the template so that the load and the later action run
		// for that user.
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName,appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		// Set before loading so that a failed load leaves 404 in place and returns null. super.get
		// runs only after a successful load.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
		{
			rep = super.get();
		}
		
		return rep;
	}
	

}
