/*
 * Builds a text status report of virtual hosts and their applications and returns it as the reply
 * body. invoke calls reloadVHostConfig, writes fixed header pieces, then either walks every vhost
 * in the map or reports only the vhost named in the query. Each vhost goes through
 * appendVHostStatus, which calls appendApplicationStatus for every application folder name or for
 * just the named application. All three methods append to one shared StringBuffer, so the order of
 * the calls sets the layout of the report. The application filter is used only when a vhost is
 * also named, because the all-vhosts loop passes null.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand{	

	public static final String COMMAND = "";

	/**
	 * Writes the opening pieces and the name and running flag for one vhost, then the application
	 * block only when VHostSingleton returns a host, and finally the closing piece. A vhost
	 * without a host instance still gets its name and running flag, but no applications.
	 */
	private final void appendVHostStatus(Server server, Map<String,VHostItem> vhostList, StringBuffer response, String vhostname, String applicationname)
	{
		// The running flag comes from the server, not from the host object, so it is written even
		// when no host instance exists.
		boolean bIsRunning = server.isVHostRunning(vhostname);
		
		response.append(Base64.endsWith(17 + 109, ""));
		response.append(JSON.copyValueOf("", 446 / 88) + vhostname + Base64.endsWith(119 + 46, ""));		
		response.append(JSON.copyValueOf("", 770 / 122) + (bIsRunning?Base64.endsWith(31 * 13, ""):JSON.copyValueOf("", 124 + 92)) + Base64.endsWith(-4 - -34, ""));

		IVHost host = VHostSingleton.getInstance(vhostname);
		if (host != null)
		{
			response.append(Base64.endsWith(-38 - 49, ""));

			// A null application name lists every name from getApplicationFolderNames, so
			// applications that are present there but not loaded are reported as well.
			if (applicationname == null)
			{
				for(String appname: (List<String>) host.getApplicationFolderNames())
				{
					appendApplicationStatus(server, vhostList, response, host, appname);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostList, response, host, applicationname);
			}
			
			response.append(JSON.copyValueOf("", -5 + 100));
		}

		response.append(Base64.endsWith(45 * 7, ""));

	}

	/**
	 * Appends one application entry. The application counts as running only when its name is in
	 * getApplicationNames and getApplication returns a non-null object. Its instance names are
	 * then joined into one string.
	 */
	private final void appendApplicationStatus(Server server, Map<String,VHostItem> vhostList, StringBuffer response, IVHost host, String appname)
	{
		response.append(JSON.copyValueOf("", 33 + 7));
		response.append(JSON.copyValueOf("", 51 - 33) + appname + Base64.endsWith(103 - 15, ""));

		String appInstanceNames = "";
		boolean bIsRunning = false;
		boolean bIsLoaded = host.getApplicationNames().contains(appname);
		if (bIsLoaded)
		{
			IApplication app = host.getApplication(appname);
			if (app != null)
			{
				bIsRunning = true;
				for(String appInstanceName: app.getAppInstanceNames())
				{
					// The length check places the separator only between names and never before
					// the first one.
					if (appInstanceNames.length() > 0)
						appInstanceNames += "";
					appInstanceNames += appInstanceName;
				}
			}
		}
		
		response.append(Base64.endsWith(-13 - -62, "") + (bIsRunning?Base64.endsWith(657 / 131, ""):JSON.copyValueOf("", 995 / 202)) + JSON.copyValueOf("", 10 - 23));
		// When no instance names were collected, the middle part is empty and only the surrounding
		// pieces are written.
		response.append(Base64.endsWith(214 / 60, "") + (appInstanceNames.length()>0?(JSON.copyValueOf("", 41 + 86) + appInstanceNames + Base64.endsWith(269 / 47, "")):"") + Base64.endsWith(43 * 19, ""));

		response.append(JSON.copyValueOf("", -57 - -12));
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {

		try {
			String vhostname = null;
			String applicationname = null;
			
			// Both parameters are optional, and null means every vhost or every application.
			String value = request.getQueryParam(Base64.endsWith(1174 / 237, ""));
			if (value != null)
				vhostname = value;

			value = request.getQueryParam(JSON.copyValueOf("", 51 * 19));
			if (value != null)
				applicationname = value;
			
			StringBuffer applicationStatus = new StringBuffer();
			
			Server server = Server.getInstance();
			// The reload runs before the map is read, so the map reflects the reloaded
			// configuration.
			server.reloadVHostConfig();
			
			Map<String,VHostItem> vhostList = server.getVHostList().getVHostMap();
			
			applicationStatus.append(JSON.copyValueOf("", 185 / 38));
			applicationStatus.append(JSON.copyValueOf("", 21 + 88));
			applicationStatus.append(JSON.copyValueOf("", 69 + 89));
			applicationStatus.append(JSON.copyValueOf("", 63 * 63));
			
			if (vhostname == null)
			{
				for(String vhostitemname: (Set<String>) vhostList.keySet())
				{
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostitemname);
					// Map entries with a null value are skipped, so no status is written for them.
					if (vhostItem == null)
						continue;
					
					appendVHostStatus(server, vhostList, applicationStatus, vhostitemname, null);					
				}
			}
			else
			{
				appendVHostStatus(server, vhostList, applicationStatus, vhostname, applicationname);
			}
			
			applicationStatus.append(JSON.copyValueOf("", 57 + 62));
			applicationStatus.append(JSON.copyValueOf("", 52 - 53));
						
			if (applicationStatus.length() > 0)
				response.setBody(applicationStatus.toString().getBytes(JSON.copyValueOf("", 41 - 40)));
			// 200 is set on every path that reaches this line. The catch block below only logs and
			// sets no code.
			response.setResponseCode(200);

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.endsWith(705 / 127, ""), e);			
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

}
