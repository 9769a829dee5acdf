/*
 * Holds the list of server listener entries, served over REST for GET and PUT and stored in
 * Server.xml. Loading numbers the entries by their position and sorts them. Saving sorts by order
 * first, so changing an entry's order before a save changes where it is written. Membership checks
 * use the entries' equals, which is keyed on baseClass.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value="ServerListeners")
@WMSConfig(restLocation = "/v1/{server}/server/serverlisteners", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * Each ServerListener element under /Root/Server/ServerListeners maps to one entry, keyed by
	 * its BaseClass text under the name baseclass.
	 */
	@JsonProperty(value = "serverListeners")
	@XStreamImplicit(itemFieldName="ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath="/ServerListener/BaseClass", keyName="baseclass")
	protected List<ServerListenerConfig> listenersList = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getListenersList()
	{
		return listenersList;
	}
	public void setListenersList(List<ServerListenerConfig> listenersList)
	{
		this.listenersList = listenersList;
	}

	public boolean contains(ServerListenerConfig config)
	{
		return listenersList.contains(config);
	}
	public boolean remove(ServerListenerConfig config)
	{
		// Removes the first entry whose baseClass equals that of the given entry.
		return listenersList.remove(config);
	}
	public boolean add(ServerListenerConfig config)
	{
		// Keeps baseClass values unique: an entry equal to one already present is not added again,
		// and the call still returns true.
		if(listenersList.contains(config))
			return true;
		return listenersList.add(config);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		
		
		// Assigns positions in load order, so three loaded entries A, B and C get orders 0, 1 and
		// 2.
		int cntr=0;
		for (ServerListenerConfig slc:listenersList)
		{
			slc.setOrder(cntr++);
		}
		
		
		// Collections.sort is stable, so with fresh sequential orders this sort leaves the loaded
		// order unchanged.
		Collections.sort(listenersList);
		return result;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Writes entries in ascending order; if A has 5 and B has 1, B is saved first, and entries
		// with equal orders keep their current relative places.
		Collections.sort(listenersList);		
		return super.saveObject();
	}
	
	public static ServerListenersConfig getObjectFromREST(WMSClientSecurity objClient)
	{
		// Gets the URL for this class through getUrl and fetches the list through ConfigBase with
		// the given client.
		return (ServerListenersConfig)ConfigBase.getObjectFromREST(getUrl(ServerListenersConfig.class),ServerListenersConfig.class,objClient);
	}
}
