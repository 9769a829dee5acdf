/*
 * Notified when a module item is loaded and when it is unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);

	public void onModuleUnload(ModuleItem moduleItem);
}
