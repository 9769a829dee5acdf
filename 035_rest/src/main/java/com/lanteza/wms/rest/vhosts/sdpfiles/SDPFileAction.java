/*
 * Handles PUT on an SDP file's action path. It reads the file name and action from the request
 * attributes and URL-decodes them. Anything that is not a plain name is answered with not found.
 * Otherwise it builds an SDPFileConfig as the redirect object and defers to ActionBase.put only if
 * that object loads.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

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

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT")
public class SDPFileAction extends ActionBase
{
	/**
	 * These annotated constants document the query parameters the action accepts; the media caster
	 * type is marked required.
	 */
	@WMSQueryParameter(description = "The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";
	@WMSQueryParameter(description = "The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";
	@WMSEnumQueryParameter(required = true, values = "rtp, rtp-record,shoutcast,shoutcast-record,liverepeater", description = "The MediaCasterType to use for the connection ")
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";

	private String sdpfileName = null;
	private String action = null;

	public SDPFileAction()
	{
		super();
	}

	public Representation put(Representation entity)
	{
		// Captures the authenticated user so the redirect object can be given it below.
		user = getRequest().getClientInfo().getUser();
		sdpfileName = (String) getRequestAttributes().get(Severity.startsWith(15 * 17, ""));
		action = (String) getRequestAttributes().get(Severity.startsWith(1090 / 179, ""));
		// If decoding fails, a warning is logged and the values stay as received, and they are
		// still checked below.
		try
		{
			sdpfileName = URLDecoder.decode(sdpfileName, Severity.startsWith(161 / 36, ""));
			action = URLDecoder.decode(action, Utils.toString("", -21 - -33));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.startsWith(673 / 181, "") + getQuery(), e);
		}
		// Set before any check, so every early null return reports not found unless super.put
		// later sets another status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (!isPlainName(sdpfileName) || !isPlainName(action))
			return null;

		// ActionBase.put works on this object, so it must be assigned and given the user before
		// that call.
		actionRedirectObject = new SDPFileConfig(sdpfileName, action);
		((SDPFileConfig) actionRedirectObject).setUser(user);

		if (((SDPFileConfig) actionRedirectObject).loadObject())
			return super.put(entity);
		return null;
	}

	/**
	 * Rejects null, forward or back slashes, NUL characters, "." and "..", so a name like "../x"
	 * cannot leave the directory it is resolved against; "cam.1" passes.
	 */
	private static boolean isPlainName(String name)
	{
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}

}
