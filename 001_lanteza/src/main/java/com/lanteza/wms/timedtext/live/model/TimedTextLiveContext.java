/*
 * Carries an application instance and an optional stream name as a timed-text context; both fields
 * are public, so callers can read them directly.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance;
	/**
	 * Stays null when the single-argument constructor is used.
	 */
	public String streamName = null;
	
	public TimedTextLiveContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
