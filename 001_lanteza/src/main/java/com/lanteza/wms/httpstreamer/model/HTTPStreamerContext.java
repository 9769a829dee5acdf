/*
 * Per-vhost context that owns the HTTP streamer sessions and drives their timeout checks from the
 * vhost's idle callbacks. init registers it as an idle client and shutdown unregisters it. onIdle
 * throttles checks to one per interval and hands the work to the handler thread pool; a flag kept
 * under lock allows at most one pending check. A random GUID is also used to derive
 * per-application keys.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean scheduled = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class)
						.error(Base64.endsWith(-49 - -52, ""), e);
			}

			synchronized (HTTPStreamerContext.this.lock)
			{
				scheduled = false;
			}
		}
	}

	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object lock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog() {
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vHost = vhost;
		this.sessions = new HTTPStreamerSessions(this.vHost);
		guid = UUID.randomUUID().toString();
	}

	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String seedSfx)
	{
		byte[] result = null;
		// The key is the MD5 of the GUID, application name, instance name and seed suffix, cut to
		// 16 bytes, so regenerating the GUID changes every key; null is returned when hashing
		// yields null.
		byte[] kb = MD5DigestUtils.generateHashBytes(this.getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + ""
				+ seedSfx);
		if (kb != null)
		{
			result = new byte[16];
			System.arraycopy(kb, 0, result, 0, result.length);
		}

		return result;
	}

	public HTTPStreamerSessions getSessions()
	{
		return this.sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public void onIdle(long timePerSliceMS)
	{
		// timePerSliceMS acts as the current time. Example: with the last run at 1000 and a 500
		// interval, a call at 1400 does nothing, while a call at 1500 schedules a check if none is
		// pending.
		if (lastIdleTime == -1 || (timePerSliceMS - lastIdleTime) >= idleIntervalMs)
		{
			boolean scheduleWorker = false;
			synchronized (lock)
			{
				if (!idleWorker.scheduled)
				{
					scheduleWorker = true;
					idleWorker.scheduled = true;
					idleWorker.idleTime = timePerSliceMS;
				}
			}
			if (scheduleWorker)
			{
				lastIdleTime = timePerSliceMS;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		this.vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		this.vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
