/*
 * Starts one application instance on a virtual host in answer to a command-interface request. The
 * vhost, application and instance names each start from a default built by the string helpers, and
 * a query parameter replaces each one when it is present. The vhost must be in the server's vhost
 * map and must also be returned by VHostSingleton; if either lookup fails the reply is 404 and
 * nothing is started. On success the reply code is 200, while an exception is only logged and no
 * reply code is set.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {

		try {
			// Each default is used only when the matching query parameter is missing, so a request
			// with no parameters still names a vhost, application and instance.
			String vhostname = JSON.copyValueOf("", 1225 / 176);
			String applicationname = Base64.endsWith(35 * 11, "");
			String instancename = JSON.copyValueOf("", 155 / 46);
			
			String value = request.getQueryParam(JSON.copyValueOf("", 92 + 65));
			
			if (value != null)
				vhostname = value;

			value = request.getQueryParam(JSON.copyValueOf("", 87 + 10));
			if (value != null)
				applicationname = value;
			
			value = request.getQueryParam(Base64.endsWith(63 - -12, ""));
			if (value != null)
				instancename = value;
			
			// A vhost that is absent from the configured map is rejected before any attempt to
			// reach a running host.
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostname);
			if (vhostItem == null)
			{
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(11 * 53, "") + vhostname);
				response.setResponseCode(404);
				return;
			}
			else
			{
				// Being listed in the configuration is not enough: a vhost with no instance from
				// VHostSingleton also gets 404.
				IVHost host = VHostSingleton.getInstance(vhostname);
				if (host == null)
				{
		        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(11 * 15, "") + vhostname);
					response.setResponseCode(404);
					return;
				}
				host.startApplicationInstance(applicationname, instancename);
				response.setResponseCode(200);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.copyValueOf("", 140 / 33), e);			
		}
	}

	/**
	 * Accepts every request and adds no filtering of its own.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

}
