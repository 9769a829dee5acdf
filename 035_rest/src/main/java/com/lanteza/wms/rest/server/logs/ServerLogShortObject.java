package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

/**
 * Short entry of the server log file list: file name, REST URI, size in bytes and the time of the log
 * (milliseconds since the epoch, from the date in its name).
 */
public class ServerLogShortObject extends ShortObject
{
	/**
	 * In bytes; primitive fields, so an entry built with the empty constructor reports 0 rather
	 * than null.
	 */
	@JsonProperty("size")
	@XStreamAlias("Size")
	protected long size;

	@JsonProperty("lastModified")
	@XStreamAlias("LastModified")
	protected long lastModified;

	public ServerLogShortObject()
	{
		super();
	}

	public ServerLogShortObject(String id, String href, long size, long lastModified)
	{
		super(id, href);
		this.size = size;
		this.lastModified = lastModified;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
