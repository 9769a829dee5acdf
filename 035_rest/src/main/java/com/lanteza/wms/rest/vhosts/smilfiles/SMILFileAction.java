/*
 * Handles a PUT on a SMIL file's action endpoint by turning the request path into a loaded
 * SMILFileConfig and passing the rest of the work to ActionBase. The steps run in a fixed order.
 * The caller's user is read first, then both path names are URL-decoded, then the config is built,
 * given the user and loaded. The status is set to not-found before loading, so a failed load
 * returns null with that status. A successful load lets super.put run the action with
 * actionRedirectObject already set.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
        restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}",
        restVerbs="PUT")
public class SMILFileAction extends ActionBase
{
	
	@WMSQueryParameter(description="The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";
	
	@WMSQueryParameter(description="The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";
	
	@WMSEnumQueryParameter(values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",required=true, description="The MediaCasterType to use for the connection ")
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";
			
	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Severity.startsWith(403 / 105, ""));
		
		smilfileName = (String)getRequestAttributes().get(Utils.toString("", 276 / 78));
		try {
			// If decoding fails, only a warning is logged and both names keep the raw values read
			// from the request attributes.
			vhostName = URLDecoder.decode(vhostName, Severity.startsWith(880 / 134, ""));
			smilfileName = URLDecoder.decode(smilfileName, Severity.startsWith(618 / 140, ""));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.toString("", 1 - -11)+getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileConfig(vhostName,smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (!((SMILFileConfig)actionRedirectObject).loadObject())
			return null;

		return super.put(entity);
	}
	
}
