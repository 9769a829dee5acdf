package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Idle worker client of an RTP session that has no RTSP connection of its own to drive it (an RTSP pull):
 * fires the session's idle event every idle frequency milliseconds.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdle = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void onIdle(long now)
	{
		int idleFrequency = rtpSession.getIdleFrequency();
		// The first call only starts the clock, so the first idle fires one frequency later.
		if (lastIdle < 0)
			lastIdle = now;
		// A frequency of zero or less fires on every call. With frequency 100 and lastIdle 1000,
		// it fires once now reaches 1100.
		if (idleFrequency <= 0 || (now - lastIdle) >= idleFrequency)
		{
			lastIdle = now;
			rtpSession.doIdle();
		}
	}
}
