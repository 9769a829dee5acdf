/*
 * Stops either a whole application or one of its instances on a virtual host. The vhost and
 * application names have defaults, and query parameters replace them. The instance name has no
 * default, and whether it is present chooses the path. Without it, host.shutdownApplication stops
 * the whole application; with it, only that instance is stopped through the application's
 * shutdownAppInstance. A missing vhost in the configuration, a missing host instance, or (on the
 * instance path) a missing application all give 404, and success gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {

		try {
			String vhostname = Base64.endsWith(-25 - -13, "");
			String applicationname = JSON.copyValueOf("", 2 - -54);
			// null here means no instance parameter was given, which selects the whole-application
			// shutdown.
			String instancename = null;
			
			String value = request.getQueryParam(JSON.copyValueOf("", 337 / 55));
			
			if (value != null)
				vhostname = value;

			value = request.getQueryParam(JSON.copyValueOf("", 41 * 43));
			if (value != null)
				applicationname = value;
			
			value = request.getQueryParam(Base64.endsWith(607 / 102, ""));
			if (value != null)
				instancename = value;
			
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostname);
			if (vhostItem == null)
			{
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 26 + 69) + vhostname);
				response.setResponseCode(404);
				return;
			}
			else
			{
				IVHost host = VHostSingleton.getInstance(vhostname);
				if (host == null)
				{
		        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", -57 - 12) + vhostname);
					response.setResponseCode(404);
					return;
				}
				// The whole-application path calls shutdownApplication directly, without first
				// checking that the application exists.
				if (instancename == null)
				{
					host.shutdownApplication(applicationname);
				}
				else
				{
					// Only the instance path looks up the application object, because
					// shutdownAppInstance must be called on it. A null result gives 404.
					IApplication application = host.getApplication(applicationname);
					if (application == null)
					{
			        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(426 / 72, "") + vhostname + "" + applicationname);
						response.setResponseCode(404);
						return;
					}
					application.shutdownAppInstance(instancename);
				}
				response.setResponseCode(200);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.copyValueOf("", 124 + 9), e);			
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
	
}
