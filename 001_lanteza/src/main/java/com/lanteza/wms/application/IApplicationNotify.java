package com.lanteza.wms.application;

/**
 * Listener for the creation and destruction of applications in a virtual host.
 */
public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication application);

	public void onApplicationDestroy(IApplication application);
}
