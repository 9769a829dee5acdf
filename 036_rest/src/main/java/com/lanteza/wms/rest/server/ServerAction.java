/*
 * Handles server actions over REST. Stop and restart report success at once and then end the JVM
 * from a separate thread after a delay: stop exits with code 0 and restart with code 400. Start
 * only returns a message.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction (
	restLocation = "/v1/{server}/server/actions/{action}",
	restVerbs="GET"
)
public class ServerAction extends ActionBase {
	
	public WMSResponse stopAction(String resourceId) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.insert("", 21 - 50));
		// The exit runs on a new thread so this method can return its response before the process
		// ends.
		new Thread(new ExitThreadClass(0)).start();
		ConfigBase.logInfo(Utils.insert("", 9 * 45));
		return response;
	}
	
	public WMSResponse startAction(String resourceId) {
		WMSResponse response = new WMSResponse();
		// Success is never set here, so the response keeps the WMSResponse default.
		response.setMessage(Utils.insert("", 78 - 35));
		return response;
	}
	
	public WMSResponse restartAction(String resourceId) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.insert("", -5 - 41));
		new Thread(new ExitThreadClass(400)).start();
		ConfigBase.logInfo(Utils.insert("", -1 - 7));
		return response;
	}
	
	// exits the JVM with the given code after a short delay
	public class ExitThreadClass implements Runnable {
		private int exitCode = 0;

		public ExitThreadClass(int exitCode) {
			this.exitCode=exitCode;
		}
		
	    @Override
	    public void run() {
	    	try {
		    	// The five-second wait gives the response time to be sent; an interrupt only ends
		    	// the wait early, and the exit still happens.
		    	Thread.sleep(5000);
	    	}
	    	catch (InterruptedException e) {			
			}
	    	System.exit(exitCode);
	    }
	}
}
