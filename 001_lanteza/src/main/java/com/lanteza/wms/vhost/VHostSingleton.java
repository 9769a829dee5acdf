/*
 * Keeps a process-wide registry of virtual hosts by name and passes lifecycle events to registered
 * IVHostNotify listeners. getInstance with force creates and registers a VHost, then tells the
 * server and the listeners. init then configures it and announces init, and shutdown announces the
 * start, shuts the vhost down, drops it and announces completion. Each notify method copies the
 * listener list under its lock and calls the listeners outside it, so a listener may add or remove
 * listeners during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class VHostSingleton
{

	/**
	 * Vhost name to VHost instance.
	 */
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Set through setServer; while it is null, new vhosts are not reported to a server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * Without force, an unknown name returns null. With force, a vhost is created only when the
	 * name is absent, and the lookup after the block returns either the existing vhost or the new
	 * one.
	 */
	public static IVHost getInstance(String vhostName, boolean force)
	{
		if (vhosts.get(vhostName) == null && force)
		{
			VHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			if (server != null)
				((Server) server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}
		return (IVHost) vhosts.get(vhostName);
	}

	/**
	 * Does nothing for an unknown name, so getInstance with force must run first. Context logging
	 * is set up before the start entry, so that entry goes to the vhost's own logger.
	 */
	public static void init(String vhostName, String configHome)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(configHome);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.copyValueOf("", 61 * 39), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Listeners are notified even when the name is unknown, and in that case they receive null.
	 * The name is removed whether or not it was present.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.copyValueOf("", 45 - 29), "vhost-stop", 200, vhostName);
		}
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.copyValueOf(".15((", 24 - 32), "vhost-stop", 200, vhostName);

		notifyVHostShutdownStart(vhost);
		if (vhost != null)
		{
			vhost.shutdown();
		}
		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the name without shutting the vhost down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Removes a vhost listener. A listener removed while a notification is running still receives
	 * that notification, because the loop works on a copy.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		List listForEach = null;
		synchronized (listeners)
		{
			listForEach = new ArrayList(listeners);
		}
		for (Iterator iterator = listForEach.iterator(); iterator.hasNext();)
		{
			IVHostNotify listener = (IVHostNotify) iterator.next();
			// An exception from a listener ends the loop, so listeners after it miss this event;
			// the same holds for every notify method below.
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		List listForEach = null;
		synchronized (listeners)
		{
			listForEach = new ArrayList(listeners);
		}
		for (Iterator iterator = listForEach.iterator(); iterator.hasNext();)
		{
			IVHostNotify listener = (IVHostNotify) iterator.next();
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List listForEach = null;
		synchronized (listeners)
		{
			listForEach = new ArrayList(listeners);
		}
		for (Iterator iterator = listForEach.iterator(); iterator.hasNext();)
		{
			IVHostNotify listener = (IVHostNotify) iterator.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List listForEach = null;
		synchronized (listeners)
		{
			listForEach = new ArrayList(listeners);
		}
		for (Iterator iterator = listForEach.iterator(); iterator.hasNext();)
		{
			IVHostNotify listener = (IVHostNotify) iterator.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List listForEach = null;
		synchronized (listeners)
		{
			listForEach = new ArrayList(listeners);
		}
		for (Iterator iterator = listForEach.iterator(); iterator.hasNext();)
		{
			IVHostNotify listener = (IVHostNotify) iterator.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}

}
