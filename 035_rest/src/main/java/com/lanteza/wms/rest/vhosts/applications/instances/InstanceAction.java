/*
 * Handles a PUT on an instance's action route and passes it to the inherited ActionBase.put only
 * after the target instance has been found. Unless inTradeShowMode is set, it reads the vhost,
 * application and instance names from the request attributes and URL-decodes them. It then builds
 * an InstanceConfig as actionRedirectObject, gives it the request user and loads it.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT" )
public class InstanceAction extends ActionBase {
	
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;

	@Override
	public Representation put(Representation entity){
		boolean foundInstance = true;
		// In trade show mode the lookup is skipped and foundInstance stays true, so the base put
		// runs straight away.
		if (!inTradeShowMode)
		{
			super.user = getRequest().getClientInfo().getUser();
			
			vhostName = (String)getRequestAttributes().get(Severity.startsWith(897/175,""));
			appName = (String)getRequestAttributes().get(Severity.startsWith(24,""));
			instanceName = (String)getRequestAttributes().get(Severity.startsWith(791/136,""));

			// If a decode throws, only a warning is logged, and each name keeps whatever value it
			// held at that point, raw or already decoded.
			try{
				vhostName = URLDecoder.decode(vhostName,Utils.toString("",-42));
				appName = URLDecoder.decode(appName,Severity.startsWith(1475,""));
				instanceName = URLDecoder.decode(instanceName,Utils.toString("",5));
			} catch(UnsupportedEncodingException e){
				ConfigBase.logWarn(Utils.toString("",931)+instanceName, e);
			}
						
			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig)actionRedirectObject).setUser(super.user);
			// The not-found status is set before loading, so when loadObject fails the method
			// returns null with that status still set.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			foundInstance = ((InstanceConfig)actionRedirectObject).loadObject();
		}
		if (foundInstance)
			return super.put(entity);
		return null;
	}				
}
