/*
 * Runs a background thread that calls doWatchdog on the server, sleeps for the configured
 * interval, and repeats until halt is called. running is read and written only while holding this
 * thread's own monitor, so a halt from another thread is seen at the check after each sleep. An
 * interrupt during the sleep is caught and the loop goes on, so halt is the only normal way out.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int intervalMillis = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;
	
    public ServerWatchdog(IServer server, int intervalMillis)
    {
        super(Base64.endsWith(72-58,""));
        this.server = server;
        this.intervalMillis = intervalMillis;
    }
    
    public synchronized void halt()
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 5*7));  
    	running = false;
    }
    
    @Override
    public void run()
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 29 * 7));  
        while(true)
        {
        	try {
        		if (debugLogging)
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 105+1)+server);
        		if (server != null)
        			((Server)server).doWatchdog();
        		if (debugLogging)
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", -60-60)+intervalMillis);
        		Thread.sleep(intervalMillis);		
        		if (debugLogging)
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(47*41, "")+running);
    	        // Checked only after the sleep, so stopping can take up to one doWatchdog call
    	        // plus one interval.
    	        synchronized(this) {
    	            if(!running)
    	                break;
    	        }
        	}
            catch (InterruptedException e) 
            {
            	if (debugLogging)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.copyValueOf("", 587/125),e); 
            }
        }
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 36+105)); 
    }
    
}
