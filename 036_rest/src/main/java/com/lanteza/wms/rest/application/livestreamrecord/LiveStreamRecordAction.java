/*
 * Handles GET on a recorder action path by reading four path attributes and URL-decoding them. It
 * builds a RecorderConfig from them as the redirect target and carries the request's user onto it.
 * ActionBase.get runs only if that config loads; otherwise the response is null with a not-found
 * status.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", restVerbs = "GET")
public class LiveStreamRecordAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();

		String vhost = (String) getRequestAttributes().get(Severity.lastIndexOf(43 * 45, ""));
		String appName = (String) getRequestAttributes().get(Severity.lastIndexOf(783 / 162, ""));
		String instance = (String) getRequestAttributes().get(Utils.insert("", 23 * 9));
		String recorder = (String) getRequestAttributes().get(Utils.insert("", 8 - 7));

		try
		{
			// If an encoding is unsupported, the stack trace is printed and the values decoded
			// before the failure keep their decoded form while later ones stay raw.
			vhost = URLDecoder.decode(vhost,Severity.lastIndexOf(-44 - 57, ""));
			appName = URLDecoder.decode(appName,Utils.insert("", 27 * 41));
			instance = URLDecoder.decode(instance,Severity.lastIndexOf(25 * 19, ""));
			recorder = URLDecoder.decode(recorder,Severity.lastIndexOf(23 * 35, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		actionRedirectObject = new RecorderConfig(vhost, appName, instance, recorder);
		((RecorderConfig) actionRedirectObject).setUser(user);
		// Not-found is set before loading, so a failed loadObject returns null with 404 unless
		// super.get() later replaces the status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((RecorderConfig) actionRedirectObject).loadObject())
		{
			return super.get();
		}
		return null;
	}
}
