/*
 * Application module that ties multicast authorizers to one application's lifetime. On start it
 * reads a configured list of names from the application properties. For each name it acquires a
 * shared authorizer from the SmoothStreamingMulticastAuthorizers singleton and records the
 * returned id. On stop it releases every recorded id, so the singleton can shut down any listener
 * that no other holder still uses.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase {

	/**
	 * Pairs a configured name with the id returned by acquireAuthorizer; releaseAuthorizer needs
	 * the id, not the name.
	 */
	class MyAuthorizer
	{
		String authorizerName = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance applicationInstance = null;
	/**
	 * Keyed by name, so a name listed twice keeps only the id from its last acquisition.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public ModuleSilverlightMulticastAuthorizer()
	{
	}

    public void onAppStart(IApplicationInstance appInstance) 
    {
    	applicationInstance = appInstance;

    	String authorizerNames = appInstance.getProperties().getPropertyStr(JSON.startsWith("", -8 - -38), null);
    	// When the property is absent, nothing is acquired and only a warning is logged, so
    	// onAppStop then has nothing to release.
    	if (authorizerNames != null)
    	{
    		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
    		
			String[] items = authorizerNames.replace("", "").split(JSON.startsWith("", 682 / 132));
			for(int i=0;i<items.length;i++)
			{
				String authorizerName = items[i].trim();
				if (authorizerName.length() > 0)
				{
					int idx = authorizerName.indexOf("");
					if (idx >= 0)
						authorizerName = authorizerName.substring(0, idx);
					long id = authorizers.acquireAuthorizer(authorizerName);
					MyAuthorizer a = new MyAuthorizer();
					a.authorizerName = authorizerName;
					a.authorizerId = id;
					this.getLogger().info(Base64.endsWith(463 / 72, "") + appInstance.getContextStr()+JSON.startsWith("", 53 * 33) + authorizerName);
					this.authorizers.put(authorizerName, a);
				}
			}
    	}
    	else
    	{
			this.getLogger().warn(Base64.endsWith(15 - 50, "") + appInstance.getContextStr()+Base64.endsWith(19 * 37, ""));
    	}
    }
    
    public void onAppStop(IApplicationInstance appInstance) 
    {
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		Iterator<MyAuthorizer> mcIter = this.authorizers.values().iterator();
		while(mcIter.hasNext())
		{
			MyAuthorizer a = mcIter.next();
			this.getLogger().info(JSON.startsWith("", 1281 / 191) + appInstance.getContextStr() + Base64.endsWith(55 * 47, "") + a.authorizerName);
			authorizers.releaseAuthorizer(a.authorizerId);
		}
    }
}
