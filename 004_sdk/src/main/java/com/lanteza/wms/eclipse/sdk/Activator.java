package com.lanteza.wms.eclipse.sdk;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin's activator: the workbench creates it when the bundle starts and the wizards reach
 * the bundle (icons and template files) through its shared instance.
 */
public class Activator extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.lanteza.wms.eclipse.sdk"; //$NON-NLS-1$

	private static Activator plugin;

	public Activator()
	{
	}

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Set only after the base start returns, so getDefault stays null if it throws.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		// Cleared before the base stop, so no caller is handed a stopping instance.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null before the bundle has started.
	 */
	public static Activator getDefault()
	{
		return plugin;
	}
}
