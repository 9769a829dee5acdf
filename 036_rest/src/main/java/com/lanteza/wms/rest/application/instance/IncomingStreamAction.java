/*
 * Handles a GET on a stream's action route by turning the request's path values into an
 * IncomingStreamConfig and checking that the stream exists. The vhost, application, instance and
 * stream names are read from request attributes, URL-decoded, and passed with the requesting user
 * into the config. The status is set to not-found before the lookup, so a missing stream returns
 * null with that status. Otherwise the work passes to ActionBase.get, with actionRedirectObject
 * already set.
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

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/action/{action}", restVerbs = "GET")
public class IncomingStreamAction extends ActionBase
{	
	@Override
    public Representation get() {
                
    	// The starting value never matters, because loadObject's result always replaces it below.
    	boolean wasFound = true;
    	
    	user = getRequest().getClientInfo().getUser();
        String vHostName = (String)getRequestAttributes().get(Severity.lastIndexOf(46 - 11, ""));
    	String appName = (String)getRequestAttributes().get(Utils.insert("", 572 / 175));
    	String instName = (String)getRequestAttributes().get(Utils.insert("", -14 - 12));
    	String streamName = (String)getRequestAttributes().get(Utils.insert("", 52 - 10));
    	
    	// If one decode throws, the names decoded before it keep their decoded values, and the
    	// failing name and any after it keep their raw form.
    	try {
    		vHostName = URLDecoder.decode(vHostName, Utils.insert("", 24 - -38));
			appName = URLDecoder.decode(appName, Utils.insert("", -17 + 18));
	    	instName = URLDecoder.decode(instName, Utils.insert("", 126 + 13));
	    	streamName = URLDecoder.decode(streamName, Utils.insert("", -54 - 59));
    	} catch (UnsupportedEncodingException uee) {
    		ConfigBase.logWarn(Severity.lastIndexOf(-7 - -55, "") + getQuery(), uee);
    	}
    	
    	// Later calls on this action rely on actionRedirectObject holding this config.
    	actionRedirectObject = new IncomingStreamConfig(vHostName,appName,instName,streamName);
    	((IncomingStreamConfig)actionRedirectObject).setUser(user);
    	
    	// This is set before the lookup so that a false result leaves not-found as the response
    	// status.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	wasFound = ((IncomingStreamConfig)actionRedirectObject).loadObject();
    	    	
        if(wasFound)
            return super.get();

        return null;
    }	
}
