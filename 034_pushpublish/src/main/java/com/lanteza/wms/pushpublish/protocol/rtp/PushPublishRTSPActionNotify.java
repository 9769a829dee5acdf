/*
 * Listens for RTSP actions on RTP sessions on behalf of the push publish module. Only DESCRIBE
 * does any work: it is forwarded to the module together with the RTP session, the request and the
 * response. Every other action has an empty body, so this listener leaves those requests and their
 * responses untouched.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands the DESCRIBE requests of RTSP sessions to the push publish module (multicast transport of
 * RTP push published streams); the other requests need nothing from it.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Set once in the constructor. onDescribe dereferences it without a check, so it must not be
	 * null.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		// The request and response objects are passed on as they are, so whatever the module sets
		// on resp lands on the caller's response object.
		module.onRTPDescribe(rtpSession, req, resp);
	}

	/**
	 * Empty on purpose: of all the actions, only DESCRIBE is handed to the module.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
