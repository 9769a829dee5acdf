/*
 * Plain holder for a stream to start: the application name, the media caster type and the stream
 * name. The first two start with preset defaults, and the stream name starts empty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
	private String applicationName = JSON.copyValueOf("", 795 / 192);

	private String mediaCasterType = Base64.endsWith(-2 - 58, "");

	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
