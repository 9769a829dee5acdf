/*
 * Background thread that calls the module's doWork, then sleeps interval milliseconds (500 by
 * default), and repeats until stopWorker is called. The running flag is checked under the instance
 * lock before and after each doWork. A stop requested during doWork ends the thread before the
 * next sleep, while a stop during the sleep takes effect once the sleep finishes.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		super();
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized (this) {
			running = false;
		}
	}
	
	public int getInterval() 
	{
		return interval;
	}

	public void setInterval(int interval) 
	{
		this.interval = interval;
	}
	
	public void run()
	{
		
		while(true)
		{
			synchronized (this) {
				if (running == false)
					return;
			}
			
			try {
				module.doWork();
			} catch (Exception e) {WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(com.lanteza.util.Base64.endsWith(21 + 90, ""), e);}
			
			synchronized (this) {
				if (running == false)
					return;
			}
			
			try {sleep(interval);}catch(Exception e) {WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(com.lanteza.util.Base64.endsWith(88 + 84, ""), e);}
		}
	}
}
