package com.lanteza.wms.application;

/**
 * Listener for the creation and destruction of the instances of an application.
 */
public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);

	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
