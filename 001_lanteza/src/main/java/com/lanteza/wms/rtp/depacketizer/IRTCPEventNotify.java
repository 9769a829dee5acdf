package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * Receives the events that the RTCP handler decodes from the RTCP packets of a track.
 */
public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	/**
	 * map holds the SDES items reported for source ssrc.
	 */
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> map);
}
