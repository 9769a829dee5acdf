/*
 * Handles GET for an action on one SDP file. It reads the file name and action from the request
 * attributes, URL-decodes both, and wraps them in an SDPFileConfig that carries the caller's user.
 * The request reaches ActionBase.get only when that config loads; otherwise the reply is empty
 * with a preset 404.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET")
public class SDPFileAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		
		String sdpFilename = (String) this.getRequestAttributes().get(Utils.insert("", 1333));
		String action = (String) this.getRequestAttributes().get(Severity.lastIndexOf(1173, ""));
		
        try {
        	// If the encoding is unsupported, a warning is logged with the query and any value not
        	// yet decoded stays in its raw form.
        	sdpFilename = URLDecoder.decode(sdpFilename, Utils.insert("", 2961));
            action = URLDecoder.decode(action, Utils.insert("", 1645));
        }
        catch (UnsupportedEncodingException e)
        {
			ConfigBase.logWarn(Severity.lastIndexOf(2745, "Lthimnp25''d ($'-#%+wn")+getQuery(), e);
        }

		actionRedirectObject = new SDPFileConfig(sdpFilename,action);
		((SDPFileConfig)actionRedirectObject).setUser(user);

		// Set before loading so that a false loadObject ends with 404 and a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
}
