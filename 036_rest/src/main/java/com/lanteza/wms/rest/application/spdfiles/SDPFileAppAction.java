/*
 * Serves GET and POST actions on a single SDP file that belongs to an application. The handler
 * reads the virtual host, application and file name from the request attributes and URL-decodes
 * them. It rejects any file name that contains a path separator or a NUL character. It then builds
 * an SDPFileAppConfig for the current user and hands the request to the ActionBase get only when
 * that file can be loaded.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET,POST")
public class SDPFileAppAction extends ActionBase
{
	@Override
	public Representation get()
	{
		// The user is stored in the inherited field before anything else so the config object
		// built below can carry it.
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String) getRequestAttributes().get(Severity.lastIndexOf(32 - -44, ""));
		String appName = (String) getRequestAttributes().get(Utils.insert("", 51 + 85));
		String sdpFile = (String) getRequestAttributes().get(Severity.lastIndexOf(101 + 62, ""));

		try
		{
			// If decoding fails, a warning is logged and any values not yet decoded keep their raw
			// form.
			vhostName = URLDecoder.decode(vhostName, Utils.insert("", -57 - -36));
			appName = URLDecoder.decode(appName, Utils.insert("", -1 - -9));
			sdpFile = URLDecoder.decode(sdpFile, Utils.insert("", 10 - -43));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.lastIndexOf(35 * 3, "") + getQuery(), e);
		}

		// The check runs on the decoded name, so encoded separators such as %2F are caught too.
		if (!isPlainFileName(sdpFile))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpFile);
		((SDPFileAppConfig) actionRedirectObject).setUser(user);

		// Not-found is set in advance. When loadObject fails, that status is what the client
		// receives. When it succeeds, super.get() produces the response.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileAppConfig) actionRedirectObject).loadObject())
			return super.get();

		return null;
	}

	/**
	 * Returns false if the name contains '/', '\\', the platform separator or '\0'. It returns
	 * true for a null name.
	 */
	private static boolean isPlainFileName(String name)
	{
		if (name == null)
			return true;
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
	}
}
