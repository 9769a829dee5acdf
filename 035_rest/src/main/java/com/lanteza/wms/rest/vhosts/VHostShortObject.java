/*
 * Short vhost entry that adds the test player host, port and SSL setting to the id and href kept
 * by ShortObject, for both JSON and XStream XML output.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

/**
 * Short entry of the vhost list: name, REST URI and the test player address of the vhost.
 */
public class VHostShortObject extends ShortObject
{
	/**
	 * All three values are kept as strings, port and SSL flag included; JSON uses the camel-case
	 * names and XML the capitalized aliases.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	protected String testPlayerIPAddress;

	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	protected String testPlayerPort;

	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	protected String testPlayerSSLEnable;

	public VHostShortObject()
	{
		super();
	}

	/**
	 * The id and href go to the ShortObject constructor; the three test player values are stored
	 * as given, null included.
	 */
	public VHostShortObject(String id, String testPlayerIPAddress, String testPlayerPort, String testPlayerSSLEnable, String href)
	{
		super(id, href);
		this.testPlayerIPAddress = testPlayerIPAddress;
		this.testPlayerPort = testPlayerPort;
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String testPlayerIPAddress)
	{
		this.testPlayerIPAddress = testPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public void setTestPlayerPort(String testPlayerPort)
	{
		this.testPlayerPort = testPlayerPort;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable)
	{
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}
}
