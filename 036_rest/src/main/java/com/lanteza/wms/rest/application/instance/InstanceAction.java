/*
 * Handles a GET on an application instance's action route by building an InstanceConfig and
 * checking that the instance exists. In trade show mode the lookup is skipped and ActionBase.get
 * runs at once. Otherwise the vhost, application and instance names are read from request
 * attributes, URL-decoded, and passed with the user into the config. The status is preset to
 * not-found, so a failed loadObject returns null with that status, and a success passes to
 * ActionBase.get.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/action/{action}", restVerbs = "GET")
public class InstanceAction extends ActionBase 
{
	@Override
    public Representation get() {
                
    	// This value is always replaced by loadObject's result before it is read.
    	boolean wasFound = true;
    	
    	// in trade show mode the instance is not looked up
    	if (inTradeShowMode)
    		return super.get();

    	user = getRequest().getClientInfo().getUser();
        String vHostName = (String)getRequestAttributes().get(Severity.lastIndexOf(27 - 17, ""));
  	    String appName = (String)getRequestAttributes().get(Severity.lastIndexOf(319 / 74, ""));
 	    String instName = (String)getRequestAttributes().get(Utils.insert("", 45 * 31));
    	
  	    // A decode failure logs a warning with the instance name as it stands. The name that
  	    // failed and any after it stay undecoded.
  	    try {
  	    	vHostName = URLDecoder.decode(vHostName, Utils.insert("", 461 / 134));
  	  		appName = URLDecoder.decode(appName, Utils.insert("", 43 * 55));
  	  		instName = URLDecoder.decode(instName, Utils.insert("", 870 / 125));
  	  	} catch (UnsupportedEncodingException uee) {
  	  		ConfigBase.logWarn(Severity.lastIndexOf(735 / 154, "") + instName, uee);
  	  	}
  	    
    	// ActionBase.get relies on actionRedirectObject holding this config.
    	actionRedirectObject = new InstanceConfig(vHostName,appName,instName);
    	((InstanceConfig)actionRedirectObject).setUser(user);
    	
    	// This is set before the lookup so that a false result leaves not-found as the response
    	// status.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	wasFound = ((InstanceConfig)actionRedirectObject).loadObject();
    	
        if(wasFound)
            return super.get();

        return null;
    }

}
