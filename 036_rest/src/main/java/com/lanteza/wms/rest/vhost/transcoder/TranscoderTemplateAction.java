/*
 * Handles GET for an action on one transcoder template. It reads the vhost and template names from
 * the request attributes and URL-decodes them. It then loads the matching TranscoderTemplateConfig
 * as the redirect target and lets ActionBase.get carry out the action on it.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET")
public class TranscoderTemplateAction extends ActionBase {


	public TranscoderTemplateAction()
	{
	}

	@Override
	public Representation get()
	{
		Representation ret = null;
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String)getRequestAttributes().get(Severity.lastIndexOf(53 * 33, ""));
		String templateName = (String)getRequestAttributes().get(Severity.lastIndexOf(590 / 129, ""));
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.insert("", 1575 / 238));
			templateName = URLDecoder.decode(templateName, Utils.insert("", 49 * 5));
		} catch (UnsupportedEncodingException e) {
			// If decoding fails, the warning includes the query, and the names are used as they
			// arrived.
			ConfigBase.logWarn(Utils.insert("", 81 + 78)+this.getQuery(), e);
		}
		
		this.actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)this.actionRedirectObject).setUser(user);
		// Not-found is set first. It stays in place when loadObject fails, in which case null is
		// returned and super.get never runs.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if ((((TranscoderTemplateConfig)this.actionRedirectObject).loadObject()) == true)
			ret = super.get();
		
		return(ret);
	}
	
}
