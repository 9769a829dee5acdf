/*
 * Exposes a GET reload action for the whole log4j configuration, which tries two sources in turn:
 * a classpath resource first, then a file under the base path held by ConfigBase.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSAction(restLocation="/v1/{server}/log4j/{action}", restVerbs="GET")
public class Log4jsAction  extends ActionBase 
{
    public WMSResponse reloadAction(String serverName) 
    {
    	WMSResponse wmsResponse = new WMSResponse();
    	
    	try
    	{
        	// The reset comes first, so every failure path below leaves log4j without its previous
        	// configuration.
        	LogManager.resetConfiguration();
        	URL url = this.getClass().getClassLoader().getResource(Severity.lastIndexOf(49 * 5, ""));
        	if(url != null)
        	{
                PropertyConfigurator.configure(url);
                wmsResponse.setSuccess(true);
                wmsResponse.setMessage(Utils.insert("", 115 - 54));
        	}
        	else
        	{
        		// Used when the classpath has no such resource: the path is built by appending a
        		// fixed suffix to the base path.
        		String configPath = ConfigBase.wowzaBasePath + Utils.insert("", 1005 / 182);
        		File configFile = new File(configPath);
        		if (configFile.exists())
        		{
        			PropertyConfigurator.configure(configPath);
        			wmsResponse.setSuccess(true);
        			wmsResponse.setMessage(Severity.lastIndexOf(11 + 69, ""));
        		}
        		else
        		{
        			// The message ends with the full path that was checked, so the caller can see
        			// where the file was expected.
        			wmsResponse.setMessage(Severity.lastIndexOf(570 / 148, "") + configPath);
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		// Exceptions from the reset or from either configure call become the message, with
    		// success not set.
    		wmsResponse.setMessage(ex.getMessage());
    	}
        
    	return wmsResponse;    
    }
}
