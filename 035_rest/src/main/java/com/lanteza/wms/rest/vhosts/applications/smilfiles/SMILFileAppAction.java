/*
 * Handles a PUT action on one SMIL file belonging to an application. put reads the virtual host,
 * application and file names from the request path, URL-decodes them, and builds a
 * SMILFileAppConfig that becomes actionRedirectObject. The config gets the calling user and is
 * loaded before the work passes to ActionBase.put. If loading fails, the status stays at not found
 * and no entity is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSAction(restVerbs = "PUT", restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}")
public class SMILFileAppAction extends ActionBase 
{
	@WMSQueryParameter(description="The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "";

	@WMSQueryParameter(description="The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "";

	@WMSEnumQueryParameter(values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater", description="The MediaCasterType to use for the connection ", required=true)
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "";
	
	/**
	 * Path values captured on each put call; they start null and are overwritten per request.
	 */
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;
	
	public SMILFileAppAction()
	{
		super();
	}
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// Each attribute key comes from a Severity or Utils call, and the values read here are
		// still URL-encoded.
		vhostName = (String) getRequestAttributes().get(Severity.startsWith(61 * 55, ""));
		appName = (String) getRequestAttributes().get(Severity.startsWith(195 / 60, ""));
		smilfileName = (String) getRequestAttributes().get(Utils.toString("", 371 / 63));

		// The three decodes run in order, so if one throws, the names before it are already
		// decoded and the rest keep their raw values. The warning is logged with the query and
		// processing continues.
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.toString("", 41 * 9));
			appName = URLDecoder.decode(appName, Severity.startsWith(121 - 23, ""));
			smilfileName = URLDecoder.decode(smilfileName, Severity.startsWith(609 / 111, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.toString("", 877 / 126) + getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		// Not found is set before loading so that a failed loadObject leaves this status in place
		// when null is returned below.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		// setUser and loadObject are reached through the parent SMILFileConfig type. Only a
		// successful load hands the request on to ActionBase.put.
		if(((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);

		return null;
	}
}
