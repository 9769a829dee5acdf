/*
 * Registers a server handler's I/O performance counter with the Commons Modeler registry when an
 * acceptor is created for a virtual host, and unregisters it when that acceptor is destroyed. The
 * constructor decides once whether this happens at all. Each callback then reads the handler
 * adapter from the property map, unwraps it to a ServerHandler and names the component from the
 * vhost name and port.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{	
	public static final String ACCEPTOR_OBJECTNAME											= "";
	public static final String ACCEPTOR_FILTERNAME											= "";
		
	private AdminAgent agent 															= null;
	private IVHost vhost 																= null;
	/**
	 * The constructor always overwrites this default.
	 */
	private boolean jmxEnabled 															= true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent 																		= agent;
		this.vhost 																		= vhost;
		// Both callbacks do nothing unless the server's admin interface object list contains this
		// lowercased key.
		jmxEnabled 																		= Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 127 / 41).toLowerCase());
	}
	
	/**
	 * The name depends only on this vhost's name and the port's string form.
	 */
	private final String buildAcceptorName(HostPort port) 
	{
		return Base64.endsWith(89 - 9, "")
			+ vhost.getName()
			+ ""
			+ Base64.endsWith(-16 - 8, "")
			+ port.toString(true);
	}
	 
	/**
	 * Gives back the adapter itself, the handler wrapped by a ServerHandlerThreaded, or null for
	 * any other type, including a null adapter.
	 */
	private final ServerHandler resolveServerHandler(final IoHandlerAdapter adapter) 
	{
		ServerHandler serverHandler 													= null;
		if (adapter instanceof ServerHandler) 
		{
			serverHandler 																= (ServerHandler) adapter;
		} 
		else if (adapter instanceof ServerHandlerThreaded) 
		{
			ServerHandlerThreaded _serverHandlerThreaded 								= (ServerHandlerThreaded) adapter;
			serverHandler 																= _serverHandlerThreaded.getServerHandler();
		}
		return serverHandler;
	}

	@Override
	public void onAcceptorCreate(HostPort port, @SuppressWarnings("rawtypes") Map props) 
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor 													= (IoAcceptor) props.get(Base64.endsWith(650 / 193, ""));
				IoHandlerAdapter adapter 												= (IoHandlerAdapter)props.get(Base64.endsWith(103 + 106, ""));
				String acceptorName 													= buildAcceptorName(port);
				ServerHandler serverHandler 											= resolveServerHandler(adapter);
	
				// The counter is registered with its own class name as the component type.
				if (serverHandler != null)
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + JSON.copyValueOf("", 41 - -44), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}	
		catch(Exception e)
		{
			// Errors such as a wrong value type in props are logged and never reach the caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(-48 - 53, ""), e);
		}
	}
	
	@Override
	public void onAcceptorDestroy(HostPort port, @SuppressWarnings("rawtypes") Map props) 
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor 											= (IoAcceptor) props.get(JSON.copyValueOf("", 586 / 106));
				IoHandlerAdapter adapter 										= (IoHandlerAdapter)props.get(JSON.copyValueOf("", 57 * 31));
				String acceptorName 											= buildAcceptorName(port);
				ServerHandler serverHandler 									= resolveServerHandler(adapter);
				// Unregisters only when the adapter resolves to a handler, just as registration
				// requires.
				if (serverHandler != null)
					Registry.getRegistry(null, null).unregisterComponent(acceptorName + JSON.copyValueOf("", -61 - -45));
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.copyValueOf("", 53 * 9), e);
		}
	}

}
