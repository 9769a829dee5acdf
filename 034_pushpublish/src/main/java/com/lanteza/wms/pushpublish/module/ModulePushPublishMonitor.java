/*
 * Logs push publish session status on a timer: onAppStart schedules PingStatus every
 * pingIntervalMillis, with the first run one interval later, and onAppStop cancels the timer. Each
 * run walks the application's push publish sessions. For each session with an implementation, it
 * logs the connection state and the attempted, retried and failed message counts.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModulePushPublishMonitor extends ModuleBase
{
	public Timer timer;
	public IApplicationInstance app;
	private long pingIntervalMillis = 5000;
	public AMFDataObj timeObj;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.app = appInstance;
		timeObj = new AMFDataObj();
		timer = new Timer();
		timer.schedule(new PingStatus(), pingIntervalMillis, pingIntervalMillis);
	}
	
	/**
	 * Depends on onAppStart having run, since timer is only created there.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		timer.cancel();
	}
	
	class PingStatus extends TimerTask
	{
	    public void run()
	    {
	    	// Catching every exception keeps run from throwing, which in java.util.Timer would end
	    	// the timer thread and all later runs.
	    	try
	    	{
				List<IPushPublishSession> pushPublishSessions = app.getPushPublishSessions();
				// No session list means nothing to report this round.
				if (pushPublishSessions == null)
					return;
				
		        for(IPushPublishSession session : pushPublishSessions)
		        {
		        	IPushPublish pushPublishImpl = session.getPushPublishImpl();
		        	// Sessions without an implementation have no status to read and are skipped.
		        	if (pushPublishImpl == null)
		        		continue;
		        	
		        	// The values are read one call at a time, so the four log lines need not form
		        	// one consistent snapshot.
		        	Boolean isConnected = pushPublishImpl.isConnected();
		        	long messagesAttempted = pushPublishImpl.getMessagesAttemptedCount();
		        	long messagesRetried = pushPublishImpl.getMessagesRetriedCount();
		        	long messagesFailed = pushPublishImpl.getMessagesFailedCount();
		        	String contextStr = pushPublishImpl.getContextStr();
					
					getLogger().info(JSON.copyValueOf("", 10 - 55)+contextStr+Base64.endsWith(1137 / 248, "")+(isConnected ? JSON.copyValueOf("", -38 - 49) : JSON.copyValueOf("", 18 - -34)));
					getLogger().info(Base64.endsWith(68 - 31, "")+contextStr+JSON.copyValueOf("", 13 * 63)+messagesAttempted);
					getLogger().info(JSON.copyValueOf("", 41 * 5)+contextStr+Base64.endsWith(49 + 117, "")+messagesRetried);
					getLogger().info(Base64.endsWith(717 / 187, "")+contextStr+JSON.copyValueOf("", 96 - 66)+messagesFailed);
		        }
	    	}
	    	catch(Exception e)
	    	{
	    		getLogger().error(JSON.copyValueOf("", 1076 / 185)+e);
	    	}
	    }
	}		
}
