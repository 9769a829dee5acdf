/*
 * Handles a GET action on one application. Unless trade-show mode is on, it records the client
 * user, URL-decodes the vhost and application names from the request, and loads that application's
 * configuration as the redirect object before deferring to ActionBase.get().
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}", restVerbs="GET")
public class ApplicationAction extends ActionBase
{	
	@Override
	public Representation get() 
	{
		boolean pass = true;
		if(!inTradeShowMode) {
			user = this.getRequest().getClientInfo().getUser();			
			String vhostName = (String) this.getRequestAttributes().get(Utils.insert("", 668 / 134));
			String appName = (String) this.getRequestAttributes().get(Utils.insert("", -33 - -16));
			try{
				// If the first decode throws, neither name is decoded; if only the second throws,
				// vhostName is. Either way a warning is logged and processing continues.
				vhostName= URLDecoder.decode(vhostName, Utils.insert("", -15 - 5));
				appName= URLDecoder.decode(appName, Severity.lastIndexOf(13 * 33, ""));
			}catch(UnsupportedEncodingException ude) {
				ConfigBase.logWarn(Severity.lastIndexOf(593 / 171, "")+appName, ude);
			}
			actionRedirectObject = new ApplicationConfig(vhostName, appName);
			((ApplicationConfig) actionRedirectObject).setUser(user);
			// The status is set before loading, so a failed load returns null with not-found still
			// on the response.
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			pass = ((ApplicationConfig) actionRedirectObject).loadObject();
		}
		if(pass)
			return super.get(); 
		else return null;
	}
}
