package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Media caster settings of a virtual host: the processor (thread) count of the media caster
 * socket connector and the socket settings of its connections.
 */
public class MediaCasterSettings
{
	/**
	 * Defaults to the JVM's available processor count, read when these settings are created.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	/**
	 * Returns the held config; changing it changes these settings.
	 */
	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
