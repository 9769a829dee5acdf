/*
 * Server-wide counterpart of the application module. The same acquire-and-record logic runs once
 * in onServerInit, reading a server property, and onServerShutdownStart releases the recorded ids.
 * The listeners therefore live as long as the server rather than one application. The other server
 * callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2 {

	class MyAuthorizer
	{
		String authorizerName = null;
		long authorizerId = 0;
	}
	
	/**
	 * Name-to-id records filled in onServerInit and walked in onServerShutdownStart; a repeated
	 * name overwrites its earlier record.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public ServerListenerSilverlightMulticastAuthorizer()
	{
	}

	public void onServerConfigLoaded(IServer server) 
	{
	}

	public void onServerCreate(IServer server) 
	{
	}

	public void onServerInit(IServer server) 
	{
    	String authorizerNames = server.getProperties().getPropertyStr(Base64.endsWith(11 * 7, ""), null);
    	// When the property is absent, only a warning is logged and the map stays empty.
    	if (authorizerNames != null)
    	{
    		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
    		
			String[] items = authorizerNames.replace("", "").split(Base64.endsWith(60 + 20, ""));
			for(int i=0;i<items.length;i++)
			{
				String authorizerName = items[i].trim();
				if (authorizerName.length() > 0)
				{
					int idx = authorizerName.indexOf("");
					if (idx >= 0)
						authorizerName = authorizerName.substring(0, idx);
					// Each call returns a fresh id even when the name is already held elsewhere,
					// for example by an application module. Both holders then share one listener
					// thread, and each must release its own id.
					long id = authorizers.acquireAuthorizer(authorizerName);
					MyAuthorizer a = new MyAuthorizer();
					a.authorizerName = authorizerName;
					a.authorizerId = id;
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.startsWith("", 127 - 47) + authorizerName);
					this.authorizers.put(authorizerName, a);
				}
			}
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.endsWith(35 * 43, ""));
    	}
	}

	public void onServerShutdownComplete(IServer server) 
	{
	}

	public void onServerShutdownStart(IServer server) 
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		Iterator<MyAuthorizer> mcIter = this.authorizers.values().iterator();
		while(mcIter.hasNext())
		{
			MyAuthorizer a = mcIter.next();
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.endsWith(370 / 93, "") + a.authorizerName);
			authorizers.releaseAuthorizer(a.authorizerId);
		}
	}
}
