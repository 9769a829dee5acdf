/*
 * Idle check for an RTSP session that fires the session idle event once the session has been quiet
 * for its timeout. The timeout is looked up from the RTP session named by the session info and
 * cached in sessionIdleTimeout. Until a value is found, the lookup is retried on each call and the
 * vhost RTP idle frequency is used.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Stays -1 until an RTP session reports a non-negative idle frequency. After that, later calls
	 * skip the lookup.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				if (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.endsWith(104 + 96, ""));
					if (sessionInfo != null)
					{
						String sdpSessionID = sessionInfo.getRTSPSessionId();
						if (sdpSessionID != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sdpSessionID);
							if (rtpSession != null)
							{
								int rtpSessionIdleTimeout = rtpSession.getIdleFrequency();
								// A reported 0 is cached, which stops further lookups. Because it
								// fails the positive test below, the vhost RTP idle frequency
								// stays in use.
								if (rtpSessionIdleTimeout >= 0)
									sessionIdleTimeout = rtpSessionIdleTimeout;
							}
						}
					}
				}

				long vhostIdleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				// Example: vhost frequency 60000 with a cached session value of 30000 means the
				// session goes idle after 30000 ms without activity.
				if (sessionIdleTimeout > 0)
					vhostIdleTimeout = sessionIdleTimeout;

				long lastSessionIOActivity = sessionHolder.session.getLastIoTime();
				long lastSessionIdleActivity = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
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

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.endsWith(23 + 4, ""), e);
		}
	}
}
