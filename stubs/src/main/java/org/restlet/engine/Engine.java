/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.engine.converter.ConverterHelper;

/**
 * Registry of the connector and converter helpers. Connectors of this replacement always use the
 * JDK HTTP server and client, so the lists only record what was registered.
 */
public class Engine
{
	private static final Engine instance = new Engine();

	private final List<Object> registeredServers = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredClients = new CopyOnWriteArrayList<Object>();
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<ConverterHelper>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List<Object> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<Object> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<ConverterHelper> getRegisteredConverters()
	{
		return registeredConverters;
	}
}
