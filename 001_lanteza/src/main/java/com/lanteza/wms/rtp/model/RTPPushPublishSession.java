package com.lanteza.wms.rtp.model;

/**
 * An RTSP pull session started for push publishing: the RTP session and the SDP it was set up with.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	/**
	 * The SDP text as set; null until then.
	 */
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
