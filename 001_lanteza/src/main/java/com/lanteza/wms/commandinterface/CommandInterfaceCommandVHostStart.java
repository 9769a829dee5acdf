/*
 * Starts a named virtual host. Unlike the application commands, the vhost name has no default, so
 * a missing parameter gives 400. If the vhost is already running, nothing is done and 200 is
 * returned, so repeated calls are harmless. Otherwise the configuration is reloaded, a vhost
 * absent from the map gives 404, and startVHost is called. Any exception is logged and gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try {
			Server server = Server.getInstance();
		
			String vhostname = request.getQueryParam(Base64.endsWith(61 - 14, ""));
			if (vhostname == null)
			{
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(33 - 28, ""));
				response.setResponseCode(400);
				return;
			}
			
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(JSON.copyValueOf("", 107 + 45) + vhostname);

			// The reload, lookup and start happen only for a vhost that is not running yet.
			if (!server.isVHostRunning(vhostname))
			{
				// The reload runs before the map lookup, so the existence check sees the reloaded
				// configuration.
				server.reloadVHostConfig();
				
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostname);
				if (vhostItem == null)
				{
		        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 117 + 98) + vhostname);
					response.setResponseCode(404);
					return;
				}
				
				server.startVHost(vhostname);
	
			}
			
			response.setResponseCode(200);
			
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(-28 - 29, ""), e);
			// This command, unlike the application ones, turns any exception into an explicit 500.
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
