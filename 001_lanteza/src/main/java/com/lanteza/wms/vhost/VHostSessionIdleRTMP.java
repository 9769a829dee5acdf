/*
 * Idle check for an RTMP session. The timeout is the client's idle frequency, and the client's
 * doIdle runs once now is at least that far past the later of the last I/O and last idle times. No
 * session idle event is fired through the filter chain here.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			long vhostIdleTimeout = sessionHolder.client.getIdleFrequency();
			long lastSessionIOActivity = sessionHolder.session.getLastIoTime();
			long lastSessionIdleActivity = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			long lastActivity = Math.max(lastSessionIOActivity, lastSessionIdleActivity);

			// Example: frequency 3000, last I/O 10000 and last idle 8000 give an activity time of
			// 10000, so doIdle runs from now 13000 onward.
			if (vhostIdleTimeout > 0 && lastActivity != 0)
			{
				if ((now - lastActivity) >= vhostIdleTimeout)
				{
					sessionHolder.client.doIdle();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.copyValueOf("", 21 * 27), e);
		}
	}
}
