/*
 * Idle check for an HTTP streaming session, using a timeout taken from the streamer adapter held
 * in the session's info attribute. It returns early when the vhost, session, session info or
 * adapter is missing. Elapsed time is measured from the last idle time only, so recent I/O does
 * not postpone the event. The combined activity time only decides whether any activity has been
 * recorded at all.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	
	public void onIdle(long now)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.endsWith(59 - 7, ""));
				if (sessionInfo == null)
					return;

				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter == null)
					return;

				long vhostIdleTimeout = adapter.getIdleFrequency();

				long lastSessionIOActivity = sessionHolder.session.getLastIoTime();
				long lastSessionIdleActivity = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				long lastActivity = Math.max(lastSessionIOActivity, lastSessionIdleActivity);

				long lastIdleOperation = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				if (vhostIdleTimeout > 0 && lastActivity != 0)
				{
					// Example: idle frequency 5000, last idle time 20000, last I/O 24000. At now
					// 25000 the event fires even though I/O happened 1000 ms earlier.
					if ((now - lastIdleOperation) >= vhostIdleTimeout)
					{
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.copyValueOf("", 473 / 120), e);
		}
	}
}
