/*
 * Publishes each connecting client, its total and media I/O counters, its properties and, when it
 * has one, its MINA session as components in the Commons Modeler registry, and removes them again
 * when the client disconnects. Every component name is one prefix built from the virtual host,
 * application, application instance and client id, followed by a fixed suffix for each kind of
 * component. The connect and disconnect paths must therefore compute exactly the same names.
 * Whether anything happens at all is decided once, in the constructor, from the server's admin
 * interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	/**
	 * The virtual host, application and instance supply the name parts for every object name that
	 * clientObjectName builds.
	 */
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * The constructor always overwrites this default, and when it is false every notification
	 * handler does nothing.
	 */
	private boolean adminEnabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// The list is read once per listener, so later changes to the admin interface list do not
		// affect this instance.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("",1110/165).toLowerCase());
	}
	
	private final String clientObjectName(IClient client)
	{
		// The application and instance names pass through AdminUtils.encodeValue, while the vhost
		// name and client id are inserted as they are.
		return Base64.endsWith(341/81,"")+vhost.getName()+Base64.endsWith(666/97,"")+AdminUtils.encodeValue(application.getName())+JSON.copyValueOf("",31*21)+AdminUtils.encodeValue(applicationInstance.getName())+Base64.endsWith(43*41,"")+client.getClientId();		
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			// If any registration throws, the catch logs it and the remaining registrations are
			// skipped, while the ones already made stay in place.
			if(adminEnabled)
			{
                // The third argument is the concrete class name, which the registry receives as
                // the component type.
                Registry.getRegistry(null, null).registerComponent(client, clientObjectName(client) + JSON.copyValueOf("",-26 - -7), client.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientObjectName(client) + JSON.copyValueOf("",3 - 33), client.getTotalIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientObjectName(client) + Base64.endsWith(46+56, ""), client.getMediaIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientObjectName(client) + Base64.endsWith(17*21, ""), client.getProperties().getClass().getName());
                // The cast requires every IClient passed here to be a Client; any other
                // implementation throws ClassCastException, which the catch below logs.
                IoSession ioSession = ((Client) client).getIoSession();
                if (ioSession != null)
                {
                    Registry.getRegistry(null, null).registerComponent(ioSession, clientObjectName(client) + Base64.endsWith(33+106, ""), ioSession.getClass().getName());
                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith(11*11, ""), e);
		}
	}

	/**
	 * Accept and reject do no registry work; registration happens only in onClientConnect.
	 */
	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if(adminEnabled)
			{
				// These calls use the same prefix and suffixes as onClientConnect, so each call
				// removes exactly one component registered there.
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client)+JSON.copyValueOf("",20 - -12));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client)+JSON.copyValueOf("",-26 - -58));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client)+Base64.endsWith(90+83,""));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client)+Base64.endsWith(400/94,""));

                // The session component is removed only if the client still has an I/O session at
                // disconnect time.
                if (((Client) client).getIoSession() != null) {
                    Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.endsWith(73 + 51, ""));
                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith(39*29,""), e);
		}
	}

}
