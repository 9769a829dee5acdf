/*
 * Holds the DVR settings of one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. The setters assign values with no
 * checking. toString prints every setting but leaves out the application instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{

	/**
	 * Set by the constructor and not read by any method here.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * The storage directory and archive strategy default to strings from the lookup helpers.
	 * windowDuration starts at 0, the origin URL at null and the store name empty.
	 */
	private String storageDir = Base64.endsWith(13 * 25, "");
	private String archiveStrategy = JSON.copyValueOf("", 5 * 21);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";

	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 33 + 70)
				, storeName
				, storageDir
				, archiveStrategy
				, windowDuration
				, repeaterChunkOriginUrl
		);
	}

}
