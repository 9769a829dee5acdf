/*
 * Handles PUT on an application's action URL. Outside trade-show mode it reads the vhost and
 * application names from the request attributes and URL-decodes them. It then loads that
 * application's config as the redirect target and hands the request to the base action handler
 * only if the load succeeds; otherwise it returns null.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}", restVerbs = "PUT")
public class ApplicationAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;

    @Override
    public Representation put(Representation entity)
    {
    	// continu stays true in trade-show mode, so the base handler runs without any user, name
    	// or config lookup.
    	boolean continu=true;
    	if(!inTradeShowMode)
    	{
	        user = getRequest().getClientInfo().getUser();
	        
	        vhostName = (String) getRequestAttributes().get(Severity.startsWith(-30 - -23,""));
	        appName = (String) getRequestAttributes().get(Utils.toString("", 45+116));
	        
	        try
	        {
	       		vhostName = URLDecoder.decode(vhostName,Utils.toString("", 37*7));
	       		appName = URLDecoder.decode(appName,Utils.toString("", -56-26));
	        }
	        catch (UnsupportedEncodingException e)
	        {
	    		// A decoding failure is only logged, and the names from the request attributes are
	    		// then used below.
	    		ConfigBase.logWarn(Severity.startsWith(7+39,"")+appName,e);
	        }
	
	        actionRedirectObject = new ApplicationConfig(vhostName, appName);
	        ((ApplicationConfig)actionRedirectObject).setUser(user);
	        
	        // Not-found is set before loading, so that status is what the client gets when
	        // loadObject returns false and the base handler is skipped.
	        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	        continu  = ((ApplicationConfig)actionRedirectObject).loadObject();
    	}
        
        if(continu)
        	return super.put(entity);
        else
        	return null;
    }
}
