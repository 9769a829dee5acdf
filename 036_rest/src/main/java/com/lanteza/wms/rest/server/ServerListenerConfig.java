/*
 * Holds one server listener entry, bound to JSON and to XML through XStream, with a base class
 * name and a numeric position. Equality follows the base class name only, while sorting follows
 * the position only.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Server.xml")
@XStreamAlias(value = "ServerListener")
public class ServerListenerConfig extends ConfigBase implements Comparable<ServerListenerConfig>
{
	/**
	 * Kept only in memory, because XStream leaves this flag out of the XML.
	 */
	@XStreamOmitField
	protected boolean removed;

	@JsonProperty(value = "order")
	@XStreamAlias(value = "Order")
	protected int order;
	
	/**
	 * The xpath selects the ServerListener element whose BaseClass text equals the {baseclass}
	 * key.
	 */
	@JsonProperty(value = "baseClass")
	@XStreamAlias(value = "BaseClass")
	@WMSXMLVariable(xpath =	"/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	public String baseClass;

	public boolean isRemoved()
	{
		return removed;
	}
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	
	public int getOrder()
	{
		return order;
	}
	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two entries match only when both have a non-null baseClass and the strings are equal, so
		// an entry with a null baseClass equals nothing, not even itself.
		boolean result=false;
		ServerListenerConfig other = (ServerListenerConfig)obj;
		if(this.baseClass!=null && other.baseClass!=null)
			result=this.baseClass.equals(other.baseClass);
		return result;
	}

	@Override
	public int compareTo(ServerListenerConfig obj)
	{
		// Orders by the order field alone, ascending; for example, 2 against 5 gives -1, and equal
		// orders give 0.
		if(this.order>obj.order)
			return 1;
		else if(this.order<obj.order)
			return -1;
		return 0;
	}	
}
