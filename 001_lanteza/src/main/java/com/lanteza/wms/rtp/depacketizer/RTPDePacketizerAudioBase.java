/*
 * Base class for audio depacketizers that adds sendPacket. sendPacket converts a packet's RTP
 * timecode to milliseconds through the inherited RTCP handler and writes it to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	

	/**
	 * The completeness flag is passed through to the write. Conversion or write failures are
	 * logged and not thrown, so the caller goes on with later packets.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isPacketComplete)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();

			long timecode = packet.getTimecode();
			
			timecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
			
			if (debugLog)
			{
				packet.setDebugLog(true);
			}

			packet.write(rtpTrack, timecode, isPacketComplete);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(605 / 142, ""), e);
		}
	}

	
}
