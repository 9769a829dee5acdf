/*
 * Serves the stream-file action endpoint for an application, on GET and POST. It reads three path
 * values from the request and URL-decodes them. It then builds a StreamFileAppConfig for that
 * stream file, tags it with the calling user and stores it as actionRedirectObject. Only when that
 * config loads does it pass the request on to ActionBase.get().
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET,POST")
public class StreamFileAppAction extends ActionBase
{
	public StreamFileAppAction()
	{
	}

	@Override
	public Representation get()
	{
		String vhostName = "";
		String appName = "";
		String streamfile = "";
		// The user is read before anything else so it can be attached to the config object built
		// below.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.insert("",55 - -29));
		appName = (String)getRequestAttributes().get(Utils.insert("", 88-15));
		streamfile = (String)getRequestAttributes().get(Utils.insert("",-31 -(-60)));

		try
		{
			// If any decode fails, the warning is logged with the query, and later values stay in
			// their raw form.
			vhostName = URLDecoder.decode(vhostName, Severity.lastIndexOf(54 -(-31), ""));
			appName = URLDecoder.decode(appName,Severity.lastIndexOf(620 / 94, ""));
			streamfile = URLDecoder.decode(streamfile, Severity.lastIndexOf(-51 - -38, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.lastIndexOf(104, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfile);
		((StreamFileConfig)actionRedirectObject).setUser(user);

		// Stays "not found" unless the stream file can be loaded
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		// On a failed load nothing is returned, so the client gets the not-found status set just
		// above.
		if (((StreamFileAppConfig)actionRedirectObject).loadObject() == false)
			return null;

		return super.get();
	}

}
