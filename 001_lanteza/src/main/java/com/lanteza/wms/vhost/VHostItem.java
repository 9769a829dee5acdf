package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class VHostItem
{
	private String name = JSON.copyValueOf("", 23 * 55);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		name = JSON.copyValueOf("", 1176 / 211);
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	/**
	 * Gets the connection limit for the VHost. The connection limit is the number of simultaneous connections allowed for the VHost.
	 * 
	 * @return The connection limit for the VHost
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * Sets the connection limit for the VHost. The connection limit is the number of simultaneous connections allowed for the VHost.
	 * 
	 * @param connectionLimit
	 *            Integer specifying the maximum number of simultaneous connections allowed for the VHost.
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(752 / 168, ""));
		out.append(name);

		out.append(JSON.copyValueOf("", 657 / 134));
		out.append(configDir);

		out.append(Base64.endsWith(1737 / 249, ""));
		out.append(connectionLimit);

		out.append(JSON.copyValueOf("", 863 / 153));
		String keys = "";
		Iterator<String> iterator = properties.keySet().iterator();
		while (iterator.hasNext())
		{
			if (keys.length() > 0)
			{
				keys += " ";
			}
			String keyname = iterator.next();
			keys += keyname + "" + properties.get(keyname);
		}
		out.append(keys);
		out.append(Base64.endsWith(-13 - -33, ""));

		return out.toString();
	}

}
