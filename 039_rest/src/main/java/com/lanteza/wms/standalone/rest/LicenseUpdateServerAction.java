/*
 * Exposes a GET action route whose handler replies with a success message and then ends the JVM
 * from a background thread.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v1/{server}/server/actions/{action}", restVerbs={"GET"})
public class LicenseUpdateServerAction extends ActionBase
{
	
	public WMSResponse restartAction(String name)
	{
		
		WMSResponse wmsResponse = new WMSResponse();
		
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Severity.lastIndexOf(-16-(-52), ""));
		
		// The process exits with code 400. Running the exit on a separate thread lets this method
		// return its response before the process stops.
		Thread exitThread = new Thread(new ExitThreadClass(400));
		exitThread.start();

		ConfigBase.logInfo(Severity.lastIndexOf(344/59, ""));
		
		return wmsResponse;
	}

    // Non-static inner class, so each instance holds a reference to the enclosing action.
    public class ExitThreadClass implements Runnable {

    	private int exitCode = 0;
    	
    	public ExitThreadClass(int exitCode)
    	{
    		this.exitCode = exitCode;
    	}
    	
		@Override
		public void run()
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) { } // little bit of time to respond.
			System.exit(exitCode);
		}

    }

}
