/*
 * Idle pass for a net connection session. If the connection has an idle handler, doIdle runs once
 * now is at least the connection's idle frequency past the session's last idle time. The ping
 * timeout and idle ping checks then run on every call, whether or not doIdle ran. A missing
 * connection attribute throws, and the exception is only logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			INetConnection nc = (INetConnection) sessionHolder.session.getAttribute(JSON.copyValueOf("", 723 / 120));

			if (nc.getIdleHandler() != null)
			{
				// Only the last idle time counts here, so recent I/O does not delay doIdle.
				long lastIdleTime = now - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if (lastIdleTime >= nc.getIdleFrequency())
					nc.doIdle();
			}
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.endsWith(21 * 17, ""), e);
		}
	}
}
