package com.lanteza.wms.rtp.model;

/**
 * Told when RTP sessions are created and destroyed.
 */
public interface IRTPSessionNotify
{
	/**
	 * Called once for each session created, and once more when it is destroyed.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession);

	public void onRTPSessionDestroy(RTPSession rtpSession);
}
