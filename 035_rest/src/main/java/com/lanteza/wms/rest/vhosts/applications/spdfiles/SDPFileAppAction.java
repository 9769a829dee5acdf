/*
 * Handles a PUT action on one SDP file belonging to an application. put reads the virtual host,
 * application and file names from the request path, URL-decodes them, and builds an
 * SDPFileAppConfig as actionRedirectObject. The config gets the calling user; if it loads, the
 * work passes to ActionBase.put. Otherwise the response stays at not found with no entity.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSAction(restVerbs = "PUT", restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}")
public class SDPFileAppAction extends ActionBase 
{
	/**
	 * The query parameter names are published through the WMSQueryParameter annotations; the media
	 * caster type is the only one marked required.
	 */
	@WMSQueryParameter(description="The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";

	@WMSQueryParameter(description="The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";

	@WMSEnumQueryParameter(values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater", description="The MediaCasterType to use for the connection ", required=true)
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";
	
	/**
	 * Path values captured on each put call; they start null and are overwritten per request.
	 */
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;
	
	public SDPFileAppAction()
	{
		super();
	}
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// Each attribute key comes from a Utils call, and the values are still URL-encoded at this
		// point.
		vhostName = (String) getRequestAttributes().get(Utils.toString("", 115 - 82));
		appName = (String) getRequestAttributes().get(Utils.toString("", 57 * 59));
		sdpfileName = (String) getRequestAttributes().get(Utils.toString("", 5 * 25));

		// Decoding goes in order, so an exception leaves earlier names decoded and later ones raw.
		// The warning is logged with the query and the request still proceeds.
		try {
			vhostName = URLDecoder.decode(vhostName, Severity.startsWith(357 / 114, ""));
			appName = URLDecoder.decode(appName, Utils.toString("", 465 / 152));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.toString("", -94 + 111));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.startsWith(97 + 82, "") + getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		// Not found is set before the load, so a failed load returns null with this status still
		// set.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		// SDPFileAppConfig.loadObject only tests that the file exists, so any existing file lets
		// the action proceed to ActionBase.put.
		if(((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.put(entity);

		return null;
	}
}
