package com.lanteza.wms.eclipse.sdk;

import java.net.URL;

import org.eclipse.jface.resource.ImageRegistry;

/**
 * Locates the icon files bundled with this plugin.
 */
public class WowzaMediaServerImages
{
	private static ImageRegistry imageRegistry;
	private static URL ICON_BASE_URL= null;

	/**
	 * The base URL resolves at class load and requires the Activator's default instance to exist
	 * already.
	 */
	static
	{
		String pathSuffix = "icons/"; //$NON-NLS-1$
		ICON_BASE_URL = Activator.getDefault().getBundle().getEntry(pathSuffix);
	}


	/**
	 * Returns the URL of the given entry in the plugin bundle.
	 *
	 * @param name  the entry path inside the bundle
	 * @return the entry's URL, or null if it cannot be resolved
	 */
	public static URL makeIconFileURL(String name)
	{
		try
		{
			// The name is a bundle entry path such as "/icons/newwclass_wiz.png", independent of
			// ICON_BASE_URL. Any exception becomes null.
			return Activator.getDefault().getBundle().getEntry(name);
		}
		catch (Exception e)
		{

		}
		return null;
	}


}
