/*
 * Gives timed text components the application instance they run in.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
