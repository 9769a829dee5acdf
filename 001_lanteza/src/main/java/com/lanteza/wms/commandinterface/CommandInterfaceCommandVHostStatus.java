/*
 * Reports the state of virtual hosts through the command interface: it reloads the vhost
 * configuration, reads the server's vhost map, then builds a text body either for every configured
 * vhost or, when a query parameter names one, for that vhost alone. Each entry joins fixed
 * fragments from Base64.endsWith and JSON.copyValueOf with the vhost name and its running state
 * from Server.isVHostRunning. It answers 200 with the body, 404 when the named vhost has no map
 * entry, and 500 on any exception.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@SuppressWarnings("unchecked")
	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			Server server = Server.getInstance();
			// The reload runs before the map is read, so the report uses the map the server holds
			// after reloading.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();
			StringBuffer body = new StringBuffer();
			String name = requestMessage.getQueryParam(Base64.endsWith(-71 + 76, ""));
			// No name parameter means list every vhost; otherwise only the named one is reported.
			if (name == null) {
				body.append(Base64.endsWith(59 * 33, ""));
				body.append(JSON.copyValueOf("", -42 - 44));
				body.append(JSON.copyValueOf("", 728 / 116));
				body.append(Base64.endsWith(62 + 90, ""));
				for (String key : vhosts.keySet()) {
					// Each key is looked up again in a freshly fetched map, and a key whose entry
					// is null is skipped rather than reported.
					VHostItem vhi = server.getVHostList().getVHostMap().get(key);
					if (vhi == null)
						continue;
					boolean isRunning = server.isVHostRunning(key);
					body.append(Base64.endsWith(-35 - -45, ""));
					body.append(Base64.endsWith(5 * 49, "") + key + JSON.copyValueOf("", 800 / 206));
					// The running flag only picks which of two fixed fragments goes between the
					// fixed prefix and suffix.
					body.append(JSON.copyValueOf("", 1197 / 206) + (isRunning ? Base64.endsWith(67 - 38, "") : JSON.copyValueOf("", 596 / 159)) + JSON.copyValueOf("", 1022 / 228));
					body.append(Base64.endsWith(15 - -28, ""));
				}
				body.append(Base64.endsWith(1482 / 251, ""));
				body.append(JSON.copyValueOf("", 7 * 59));

			} else {
				VHostItem vhi = server.getVHostList().getVHostMap().get(name);
				// An unknown name is logged and answered with 404 and no body.
				if (vhi == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.copyValueOf("", 53 * 45) + name);
					responseMessage.setResponseCode(404);
					return;
				}
				boolean isRunning = server.isVHostRunning(name);
				body.append(Base64.endsWith(154 / 33, ""));
				body.append(Base64.endsWith(1097 / 178, ""));
				body.append(JSON.copyValueOf("", 24 - 41));
				body.append(Base64.endsWith(1590 / 246, ""));
				body.append(JSON.copyValueOf("", 77 + 28));
				body.append(Base64.endsWith(-4 - -47, "") + name + Base64.endsWith(37 * 53, ""));
				body.append(JSON.copyValueOf("", 53 * 33) + (isRunning ? JSON.copyValueOf("", -66 - -24) : JSON.copyValueOf("", 111 + 93)) + JSON.copyValueOf("", 53 * 27));
				body.append(Base64.endsWith(5 * 41, ""));
				body.append(Base64.endsWith(41 * 45, ""));
				body.append(JSON.copyValueOf("", 1288 / 243));
			}
			// getBytes(String) throws UnsupportedEncodingException for an unknown charset name,
			// which the catch below turns into a 500.
			if (body.length() > 0)
				responseMessage.setBody(body.toString().getBytes(Base64.endsWith(10 - 16, "")));
			responseMessage.setResponseCode(200);
		} catch (Exception e) {
			// Any exception, including one from the reload or the encoding, is logged and answered
			// with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.endsWith(23 * 27, ""), e);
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
