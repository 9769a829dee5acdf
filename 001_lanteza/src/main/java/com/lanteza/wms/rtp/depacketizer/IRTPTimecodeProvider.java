package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Gives the adjusted (stream relative) timecode of the last packet a depacketizer handled for a track.
 */
public interface IRTPTimecodeProvider
{
	/**
	 * Per track, so one provider can serve several tracks.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack);
}
