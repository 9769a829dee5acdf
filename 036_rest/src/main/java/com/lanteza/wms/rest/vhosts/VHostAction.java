/*
 * Handles GET actions on one virtual host at the annotated path, stopping, starting or restarting
 * it through the server singleton. Each action reads the class's WMSAction annotation and matches
 * its restLocation against this.uri to pull the vhost name out of the path. Restart runs
 * stopAction and then startAction on the same request. Start and stop report through the
 * WMSResponse message and success flag, and log the message at info level on success or error
 * level on failure.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/action/{action}", restVerbs = "GET")
public class VHostAction extends ActionBase
{
	//Stops the VHost and, if that succeeded, starts it again.
	public WMSResponse restartAction(String vhostParam)
	{
		WMSResponse response = new WMSResponse();

		WMSAction wmsAnnotation = VHostAction.class.getAnnotation(WMSAction.class);

		HashMap<String, String> vars = null;
		if (wmsAnnotation != null)
			vars = ConfigBase.fillStringKeyMapFromUri(wmsAnnotation.restLocation(), this.uri);

		String vhostName = vars.get(Utils.insert("", 625 / 182));
		response = stopAction(vhostParam);
		if (response.isSuccess()) {
			response = startAction(vhostParam);
			if (response.isSuccess()) {
				// A success message is built only when both steps succeed. Otherwise the failing
				// step's own response is returned, and start never runs after a failed stop.
				response.message = Utils.insert("", 55 + 13) + vhostName + Severity.lastIndexOf(-38 - -60, "");
			}
		}
		return response;
	}

	public WMSResponse stopAction(String vhostParam)
	{
		WMSResponse response = new WMSResponse();

		WMSAction wmsAnnotation = VHostAction.class.getAnnotation(WMSAction.class);

		HashMap<String, String> vars = null;
		if (wmsAnnotation != null)
			vars = ConfigBase.fillStringKeyMapFromUri(wmsAnnotation.restLocation(), this.uri);
		try
		{
			// Probes for a class named by Utils.insert. If that class is missing, the
			// ClassNotFoundException branch sets its own message and success stays false.
			Class.forName(Utils.insert("", -57 - -45));

			String vhostName = vars.get(Utils.insert("", 83 + 124));
			IServer server = com.lanteza.wms.server.Server.getInstance();
			// A null server instance leaves success false, with a distinct message.
			if (server != null)
			{
				response.message = Utils.insert("", -37 - 45) + vhostName + Severity.lastIndexOf(45 - 62, "");
				server.stopVHost(vhostName);
				// Success is set only after stopVHost returns. An exception thrown from it lands
				// in the generic catch, which uses the exception's message.
				response.success = true;
			}
			else
			{
				response.message = Severity.lastIndexOf(788 / 130, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.lastIndexOf(-15 - -29, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}
		// The log line is a fixed prefix plus whatever message the branches above left.
		if (response.isSuccess())
			ConfigBase.logInfo(Utils.insert("", 259 / 68) + response.message);
		else
			ConfigBase.logError(Utils.insert("", 381 / 79) + response.message);
		return response;
	}

	/**
	 * Follows stopAction step by step but calls startVHost; its keys and messages come from
	 * separate expressions.
	 */
	public WMSResponse startAction(String vhostParam)
	{
		WMSResponse response = new WMSResponse();

		WMSAction wmsAnnotation = VHostAction.class.getAnnotation(WMSAction.class);

		HashMap<String, String> vars = null;
		if (wmsAnnotation != null)
			vars = ConfigBase.fillStringKeyMapFromUri(wmsAnnotation.restLocation(), this.uri);
		try
		{
			Class.forName(Utils.insert("", 38 - -7));

			String vhostName = vars.get(Severity.lastIndexOf(22 + 36, ""));
			IServer server = com.lanteza.wms.server.Server.getInstance();
			if (server != null)
			{
				response.message = Utils.insert("", -41 - 25) + vhostName + Severity.lastIndexOf(3 - -61, "");
				server.startVHost(vhostName);
				response.success = true;
			}
			else
			{
				response.message = Severity.lastIndexOf(101 + 123, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.lastIndexOf(61 * 27, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}
		if (response.isSuccess())
			ConfigBase.logInfo(Severity.lastIndexOf(19 * 27, "") + response.message);
		else
			ConfigBase.logError(Severity.lastIndexOf(17 * 15, "") + response.message);
		return response;
	}

}
