/*
 * Idle check for an HTTP session. When the vhost keep-alive timeout is positive and the session
 * has recorded activity, it counts and fires the session idle event once now is at least that
 * timeout past the later of the last I/O time and the last idle time. For example, a 10000 ms
 * timeout with last I/O at 50000 fires at now 60000 or later. Errors are logged and swallowed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			long vhostIdleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastSessionIOActivity = sessionHolder.session.getLastIoTime();
			long lastSessionIdleActivity = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Taking the later of the two times means that a recorded idle time also pushes the
			// next event a full timeout further out.
			long lastActivity = Math.max(lastSessionIOActivity, lastSessionIdleActivity);

		    if (vhostIdleTimeout > 0 && lastActivity != 0)
			{
				if ((now - lastActivity) >= vhostIdleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.endsWith(604 / 186, ""), e);
		}
	}
}
