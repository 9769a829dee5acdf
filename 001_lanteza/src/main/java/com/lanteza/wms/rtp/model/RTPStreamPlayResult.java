package com.lanteza.wms.rtp.model;

/**
 * What starting playback (or recording) of an RTP stream gives back for the RTSP response: the range
 * played, in seconds, and the RTP-Info header.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both range ends stay at -1.0 and rtpInfo stays null until the player sets them.
	 */
	private double rangeStart = -1.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
