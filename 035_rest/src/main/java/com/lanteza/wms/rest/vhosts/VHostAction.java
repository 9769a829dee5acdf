/*
 * Handles PUT actions on a virtual host, taking the vhost name from the request path and calling
 * start or stop on the server singleton. The stop and start actions each rebuild the path map from
 * this.uri against the class's own restLocation template. Each one checks that a class is present
 * and then calls the server, setting success only after that call returns. It logs the outcome as
 * info or as an error. A restart runs a stop and then, only if that succeeded, a start.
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

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs="PUT")
public class VHostAction extends ActionBase {

	/**
	 * Set again by each action from the path map, so it holds the vhost name of the most recent
	 * call.
	 */
	private String vhostName = null;

	public VHostAction() {
	}
	
	/**
	 * The stop response is returned if the stop fails; a start failure returns the start response;
	 * only when both succeed is the message replaced with a restart message around the vhost name.
	 */
	public WMSResponse restartAction(String action) {
		WMSResponse response = new WMSResponse();
		
		HashMap<String, String> pathMap = null;
		// The restLocation template is read from this class's @WMSAction annotation, and
		// fillStringKeyMapFromUri matches it against the request URI to get the path variables.
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if (wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			pathMap = ConfigBase.fillStringKeyMapFromUri(restLocation, this.uri);
		}
		
		this.vhostName = pathMap.get(Utils.toString("", 39 * 59));
		
		response = this.stopAction(action);
		if (response.isSuccess())
		{
			response = this.startAction(action);
			if (response.isSuccess())
			{
				response.message = Severity.startsWith(7 + 15, "") + this.vhostName + Severity.startsWith(26 - 36, "");
			}
		}

		return response;
	}
	
	public WMSResponse stopAction(String action) {
		WMSResponse response = new WMSResponse();
		
		HashMap<String, String> pathMap = null;
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if (wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			pathMap = ConfigBase.fillStringKeyMapFromUri(restLocation, this.uri);
		}
		
		try
		{
			// A failed class lookup is caught below and becomes the response message, and
			// stopVHost is never reached.
			Class.forName(Severity.startsWith(1281 / 189, ""));
			this.vhostName = pathMap.get(Severity.startsWith(8 - 36, ""));
			IServer server = Server.getInstance();
			// With no server instance a fixed message is set, and success is not set to true.
			if (server != null)
			{
				response.message = Severity.startsWith(46 + 8, "") + this.vhostName + Utils.toString("", 9 * 17);
				server.stopVHost(this.vhostName);
				// Success is marked only after stopVHost returns without throwing; any other
				// exception's message becomes the response message.
				response.success = true;
			}
			else
			{
				response.message = Utils.toString("", 29 * 17);
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.toString("", 37 * 43);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}

		// The outcome message is logged with a prefix, at info level on success and at error level
		// otherwise.
		if (response.isSuccess())
			ConfigBase.logInfo(Utils.toString("", 1013 / 187) + response.message);
		else
			ConfigBase.logError(Severity.startsWith(699 / 208, "") + response.message);

		
		return response;
	}
	
	/**
	 * Mirrors stopAction step for step, but calls startVHost and uses its own message and log
	 * strings.
	 */
	public WMSResponse startAction(String action) {
		WMSResponse response = new WMSResponse();
		
		HashMap<String, String> pathMap = null;
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if (wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			pathMap = ConfigBase.fillStringKeyMapFromUri(restLocation, this.uri);
		}
		
		try {
			Class.forName(Severity.startsWith(-57 - 4, ""));
			this.vhostName = pathMap.get(Utils.toString("", 48 - 34));
			IServer server = Server.getInstance();
			if (server != null)
			{
				response.message = Severity.startsWith(16 - 4, "") + this.vhostName + Severity.startsWith(23 + 56, "");
				server.startVHost(this.vhostName);
				// Reached only when startVHost does not throw; otherwise the exception message is
				// returned with success unset.
				response.success = true;
			}
			else
			{
				response.message = Utils.toString("", 279 / 42);
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.toString("", 257 / 63);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			ConfigBase.logInfo(Severity.startsWith(49 * 21, "") + response.message);
		else
			ConfigBase.logError(Utils.toString("", 29 + 72) + response.message);
		
		return response;
	}
	
}
