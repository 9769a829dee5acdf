/*
 * REST action mapped to PUT on the server actions path. restartAction answers with success at once
 * and then ends the JVM from a separate thread with exit code 400.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class LicenseUpdateServerAction extends ActionBase
{
	
	public WMSResponse restartAction(String serverName)
	{
		WMSResponse res = new WMSResponse();
		res.setSuccess(true);
		res.setMessage(Severity.startsWith(61 * 41, ""));

		// The exit runs on its own thread after a one-second sleep so that this method can return
		// its response first; an interrupt during the sleep only shortens the wait.
		Thread t = new Thread(new ExitThreadClass(400));
		t.start();

		ConfigBase.logInfo(Severity.startsWith(63 * 49, ""));
		
		return res;		
	}

	public class ExitThreadClass implements Runnable 
	{
		private int exitCode = 0;
	
	    public ExitThreadClass(int exitCode)
	    {
	    	this.exitCode = exitCode;
	    }
	    
	    @Override
	    public void run()
	    {
	    	try{Thread.sleep(1000);}catch(InterruptedException e){}
	    	System.exit(exitCode);	    	
	    }
	}	

}
