/*
 * Lazily created singleton that keeps one BuyDRMStreamNameMapFile per absolute path of an existing
 * file, so repeated calls for the same path return the same object; one static lock guards both
 * singleton creation and the cache.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static Object lock = new Object();

	public static String nameDelimiter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static void setNameDelimeter(String d)
	{
		nameDelimiter = d;
	}

	public static String getNameDelimeter()
	{
		return nameDelimiter;
	}

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new BuyDRMStreamNameMapFiles();
			}
			return instance;
		}
	}

	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		BuyDRMStreamNameMapFile mapFile = null;

		synchronized (lock)
		{
			// A missing file returns null and is not cached, so a file created later is loaded on
			// a later call.
			if (file.exists())
			{
				// Keying on the absolute path lets a relative and an absolute File naming the same
				// location share one cached entry.
				String key = file.getAbsolutePath();

				mapFile = mapFiles.get(key);
				if (mapFile == null)
				{
					mapFile = new BuyDRMStreamNameMapFile(file);
					mapFiles.put(key, mapFile);
				}
			}
		}

		return mapFile;
	}
}
