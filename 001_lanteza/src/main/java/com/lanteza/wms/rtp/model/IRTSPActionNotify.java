/*
 * Declares one callback per RTSP method a session handles; each receives the session, the parsed
 * request and the response messages, so an implementation can inspect both sides of the exchange.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Told of each RTSP request an RTP session handles, with the response about to be sent.
 */
public interface IRTSPActionNotify
{
	/**
	 * All eleven callbacks share this signature, and an implementation must provide every one,
	 * even for methods it ignores.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
