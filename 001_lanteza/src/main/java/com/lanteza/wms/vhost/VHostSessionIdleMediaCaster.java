/*
 * Idle check for a media caster session. The timeout is read from the IMediaCaster stored as a
 * session attribute, and once now is that far past the later of the last I/O and last idle times,
 * the session idle event is counted and fired through the filter chain. If the attribute is
 * missing, the call on it throws, and the exception lands in the catch, where it is only logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			IMediaCaster mc = (IMediaCaster) sessionHolder.session.getAttribute(Base64.endsWith(42 - 3, ""));
			long vhostIdleTimeout = mc.getIdleTimeout();
			long lastSessionIOActivity = sessionHolder.session.getLastIoTime();
			long lastSessionIdleActivity = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			long lastActivity = Math.max(lastSessionIOActivity, lastSessionIdleActivity);

		    // A zero or negative timeout turns the check off, as does a session whose two activity
		    // times are both zero.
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
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.copyValueOf("", 876 / 164), e);
		}
	}
}
