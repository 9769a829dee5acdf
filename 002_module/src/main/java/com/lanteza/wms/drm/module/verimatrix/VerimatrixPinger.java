/*
 * Runs a background thread that calls ping() on the module every interval milliseconds until
 * doStop() is called.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread  
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	/**
	 * Each pass pings and then sleeps before it reads the stop flag, so a stop takes effect only
	 * after the current sleep, up to interval ms later. An exception from ping or sleep is logged
	 * and the loop goes on.
	 */
	public void run()
	{
		while(true)
		{
			try 
			{
				if (module!=null)
					module.ping();
				
				Thread.sleep(interval);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.copyValueOf("", 440 / 129), e);
			}
			
			synchronized(lock)
			{
				if (running == false)
					return;
			}	
		}
	}
	
}
