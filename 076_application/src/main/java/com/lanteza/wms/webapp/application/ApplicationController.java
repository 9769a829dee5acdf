package com.lanteza.wms.webapp.application;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationAction;
import com.lanteza.wms.webapp.AdminUIHelper;

import java.util.HashMap;

/**
 * Application actions the pages trigger through the REST interface.
 */
public class ApplicationController
{
	/**
	 * Asks the server to restart (shut down, to be loaded again on the next connection) the
	 * application. Returns the server's response, or null when the call failed.
	 */
	public static WMSResponse restartApplication(String vhostName, String appName, String appType)
	{
		// appType goes only into the log; the REST call gets the vhost, the application and the
		// action.
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("vhostName", vhostName);
		variables.put("appName", appName);
		variables.put("action", "restart");

		String url = ConfigBase.getUrl(variables, ApplicationAction.class);
		WMSResponse response = ConfigBase.callActionFromREST(url, AdminUIHelper.getClientSecurity());

		// Failures are logged, not thrown, so callers must check the returned response themselves.
		if (response == null || !response.isSuccess())
			WMSLogger.getLogger(ApplicationController.class).warn("restartApplication: " + appType + " application " + vhostName + "/" + appName + " not restarted: " + (response == null ? null : response.getMessage()));

		return response;
	}
}
