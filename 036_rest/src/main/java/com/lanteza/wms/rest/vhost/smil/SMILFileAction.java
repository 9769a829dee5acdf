/*
 * Serves GET requests on a SMIL file's action route. It reads two path attributes from the
 * request, URL-decodes them, and builds a SMILFileConfig for the calling user. The status is set
 * to not-found before loading, so if the config fails to load, the method returns null and the
 * client sees that status. If it loads, ActionBase's GET handling runs.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}", restVerbs = "GET")
public class SMILFileAction extends ActionBase {

	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String)this.getRequestAttributes().get(Utils.insert("", 15 * 13));
		String smilFile = (String)this.getRequestAttributes().get(Utils.insert("", 29 * 17));

		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.insert("", -65 - -3));
			smilFile = URLDecoder.decode(smilFile, Severity.lastIndexOf(57 * 7, ""));
		}
		catch(UnsupportedEncodingException e)
		{
			// A decoding failure only logs a warning together with the query. The raw, undecoded
			// attribute values are still used below.
			ConfigBase.logWarn(Utils.insert("", 19 * 19)+this.getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileConfig(vhostName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if(((SMILFileConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}
		
		return null;
	}
	
}
