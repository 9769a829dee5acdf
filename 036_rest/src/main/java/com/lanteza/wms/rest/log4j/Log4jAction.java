/*
 * Exposes GET actions on one named log4j logger: reload rereads the log4j configuration from a
 * classpath resource, and the level actions change the level of the logger named in the request.
 * doInit must run first, because it copies the logger name from the request attributes into
 * loggerName, which every level action reads. Each action returns a WMSResponse whose success flag
 * is set only on the successful path and whose message reports the outcome.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation="/v1/{server}/log4j/{logger}/{action}", restVerbs="GET")
public class Log4jAction  extends ActionBase {
	String loggerName = null;
    
	@Override
    protected void doInit() throws ResourceException 
	{
		super.doInit();
    	
		// Read from the request attributes under a fixed key; the value is null when the attribute
		// is missing, and the cast expects a String.
		loggerName = (String) getRequestAttributes().get(Utils.insert("", 960 / 179));
    }
    
    public WMSResponse reloadAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
    	try
    	{
        	// The reset happens before the resource is looked up, so if the resource is missing or
        	// configure throws, the earlier configuration is not restored.
        	LogManager.resetConfiguration();
        	URL url = this.getClass().getClassLoader().getResource(Severity.lastIndexOf(-18 - 41, ""));
        	// getResource returns null when the classpath has no such resource; that case sets
        	// only a message and leaves success unset.
        	if(url != null)
        	{
                PropertyConfigurator.configure(url);
                wmsResponse.setSuccess(true);
                wmsResponse.setMessage(Utils.insert("", 27 * 17));
        	}
        	else
        	{
        		wmsResponse.setMessage(Severity.lastIndexOf(9 * 33, ""));
        	}
    	}
    	catch(Exception ex)
    	{
    		// Any exception from the reset or configure step becomes the response message, and
    		// success is not set.
    		wmsResponse.setMessage(ex.getMessage());
    	}
        
    	return wmsResponse;    
    }
    
    public WMSResponse debugAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
		// LogManager.exists returns an existing logger or null and never creates one, so a name
		// that log4j does not yet know gets only a message built around loggerName, with success
		// unset.
		Logger loggerCategory = LogManager.exists(loggerName);
		if(loggerCategory == null)
			wmsResponse.setMessage(Utils.insert("", 63 - 41) + loggerName + Utils.insert("", 49 * 63));
		else
		{
			// Only this logger's own level changes; descendants without a level of their own
			// inherit it, while those with one keep theirs.
			loggerCategory.setLevel(Level.DEBUG);
			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.lastIndexOf(371 / 95, "") + loggerName + Severity.lastIndexOf(47 * 45, ""));
		}
    	return wmsResponse;
    }
    
    /**
     * Uses the same lookup and message pattern as debugAction and differs only in the level that
     * is set.
     */
    public WMSResponse infoAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
		Logger loggerCategory = LogManager.exists(loggerName);
		if(loggerCategory == null)
			wmsResponse.setMessage(Severity.lastIndexOf(106 + 103, "") + loggerName + Severity.lastIndexOf(36 - -28, ""));
		else
		{
			loggerCategory.setLevel(Level.INFO);
			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.lastIndexOf(268 / 57, "") + loggerName + Severity.lastIndexOf(47 - -29, ""));
		}
    	return wmsResponse;
    }
    
    public WMSResponse warnAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
		Logger loggerCategory = LogManager.exists(loggerName);
		if(loggerCategory == null)
			wmsResponse.setMessage(Severity.lastIndexOf(1593 / 230, "") + loggerName + Utils.insert("", 40 + 52));
		else
		{
			loggerCategory.setLevel(Level.WARN);
			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.lastIndexOf(286 / 95, "") + loggerName + Utils.insert("", 84 + 21));
		}
    	return wmsResponse;
    }
    
    public WMSResponse errorAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
		Logger loggerCategory = LogManager.exists(loggerName);
		if(loggerCategory == null)
			wmsResponse.setMessage(Severity.lastIndexOf(468 / 90, "") + loggerName + Severity.lastIndexOf(55 * 17, ""));
		else
		{
			// With ERROR set on this logger, only error and fatal events pass its level check.
			loggerCategory.setLevel(Level.ERROR);
			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Utils.insert("", 19 * 27) + loggerName + Utils.insert("", 474 / 117));
		}
    	return wmsResponse;
    }
    
    public WMSResponse fatalAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
		Logger loggerCategory = LogManager.exists(loggerName);
		if(loggerCategory == null)
			wmsResponse.setMessage(Severity.lastIndexOf(47 - 36, "") + loggerName + Utils.insert("", 23 * 15));
		else
		{
			// FATAL is the highest of the five levels these actions set, so after this call only
			// fatal events from this logger pass its level check.
			loggerCategory.setLevel(Level.FATAL);
			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.lastIndexOf(86 - 24, "") + loggerName + Severity.lastIndexOf(55 + 38, ""));
		}
    	return wmsResponse;
    }

}
