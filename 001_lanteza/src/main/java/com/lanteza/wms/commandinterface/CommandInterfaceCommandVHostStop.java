/*
 * Stops a virtual host named by a request query parameter. A missing parameter gives 400. If the
 * server reports the vhost running but it has no entry in the vhost map, the answer is 404.
 * Otherwise a running vhost is stopped, and the answer is 200. A vhost that is not running also
 * gets 200 without any action. Any exception gives 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			Server server = Server.getInstance();
			String vhost = requestMessage.getQueryParam(JSON.copyValueOf("", 344 / 104));
			// Without a vhost name there is nothing to stop, so the request is rejected with 400.
			if (vhost == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith(181 / 39, ""));
				responseMessage.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.copyValueOf("", -37 - 58) + vhost);
			// The map lookup and the stop happen only for a running vhost, so a stopped or unknown
			// name falls through to 200.
			if (server.isVHostRunning(vhost)) {
				VHostItem vhi = server.getVHostList().getVHostMap().get(vhost);
				if (vhi == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.copyValueOf("", 29 * 21) + vhost);
					responseMessage.setResponseCode(404);
					return;
				}
				server.stopVHost(vhost);
			}
			responseMessage.setResponseCode(200);
		} catch (Exception e) {
			// Failures from the lookup or from stopVHost are logged and answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith(74 + 44, ""), e);
			responseMessage.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request without inspecting it.
	 */
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
