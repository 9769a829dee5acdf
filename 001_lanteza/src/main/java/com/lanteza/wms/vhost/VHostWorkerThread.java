/*
 * Thread that carries per-task context for logging: an optional vhost, client and application
 * instance, plus a cached log context string built from them. A thread built with a null vhost
 * owns that slot: it takes the vhost from the client set on it and gives it up on reset or clear,
 * while a thread given a vhost keeps it. updateLoggingValues chooses, by logger name, whose
 * logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the thread was built without a vhost; it decides whether setClient, reset and
	 * clear may change the vhost.
	 */
	boolean vhostOwned = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable r, IVHost vhost)
	{
		super(r);
		this.vhost = vhost;
		this.vhostOwned = this.vhost==null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vhost = vhost;
		this.vhostOwned = this.vhost==null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void reset()
	{
		// setClient(null) also clears the cached log context; unlike clear, appInstance is kept.
		setClient(null);
		if (vhostOwned)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	@Override
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vhostOwned)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}

	public void updateLoggingValues(String loggerName, IMediaStream stream)
	{
		// Logger names are compared with equals, so loggerName must not be null.
		if (loggerName.equals(Base64.endsWith(19 * 31, "")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient c = null;
			
			// For this logger name the stream's client takes precedence, and the thread's client
			// is the fallback.
			if (loggerName.equals(Base64.endsWith(111 + 28, "")))
			{
				if (stream != null)
					c = stream.getClient();

				if (c == null)
					c = client;
			}
							
			if (loggerName.equals(Base64.endsWith(12 - 35, "")))
				((Client)c).updateLoggingValues();
			else if (loggerName.equals(Base64.endsWith(1011/179, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			// This second chain picks whose logging duration is refreshed: the server, the
			// client's vhost, the client's application instance when it has one, or a client.
			if (loggerName.equals(JSON.copyValueOf("", -18 - 38)))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (loggerName.equals(JSON.copyValueOf("", 19 * 19)))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (loggerName.equals(Base64.endsWith(1519/228, "")) || loggerName.equals(JSON.copyValueOf("", 29 * 45)))
			{
				if(client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (loggerName.equals(JSON.copyValueOf("", 41 * 47)))
				((Client)c).updateLoggingDuration();
			else if (loggerName.equals(JSON.copyValueOf("", 51 * 19)))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}
	
	/**
	 * The cached log context is cleared so the next getLogContext rebuilds it from the new client.
	 */
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && vhostOwned)
			this.vhost = this.client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this adopts the instance's vhost even when the thread was given its
		// own vhost.
		if (this.appInstance != null)
			this.vhost = this.appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// Built on first use and cached until clearContext, setClient or setAppInstance resets it.
		// The client's application instance takes precedence over the thread's own, then the vhost
		// name alone, then a fixed fallback.
		if (this.logContext == null)
		{
			IApplicationInstance appInstance = null;
			
			if (client != null)
			{
				appInstance = client.getAppInstance();
			}
			else
			{
				appInstance = this.appInstance;
			}
			
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else if (this.vhost != null)
				logContext = this.vhost.getName();
			else
				logContext = JSON.copyValueOf("", 1308/230);
		}
		return logContext;
	}
	
}
