/*
 * Shared send path for video depacketizers: sendPacket takes a reassembled RTPPacket, builds and
 * stores H.264 or H.265 codec configuration on the track from the packet's parameter sets while
 * the subclass reports none, and forwards the packet only once RTCP time sync is ready. On the
 * first forwarded packet it writes the codec configuration ahead of the media. Subclasses override
 * isCodecConfig and getCodecConfig; the defaults report no configuration.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first forwarded packet, so the codec configuration write below runs once
	 * per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	
	/**
	 * With this default, sendPacket tries to build configuration from every H.264/H.265 packet
	 * until one yields parameter sets.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	/**
	 * discardPacket is passed unchanged to packet.write. Any exception is logged and swallowed, so
	 * one bad packet does not reach the caller.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean discardPacket)
	{
		try
		{
			int timeScale = track.getTimescale();
			
			boolean haveCodecConfig = isCodecConfig(track);
			
			// Sync readiness is judged at this packet's own timecode and gates both the warning
			// and the forward below.
			boolean isRtcpTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// codec 7: H.264, codec 12: H.265
			if (packet.getCodec() == 7)
			{
				if (!haveCodecConfig)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(track);
					// A null result leaves haveCodecConfig false, so for codec 7 this packet is
					// not forwarded.
					if (codecConfigInfo != null)
					{
						byte[] profileLevelIdBA = track.getProfileLevelIdBytes();
						byte[] codecConfigAVC = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBA);
						track.setCodecConfig(codecConfigAVC);

						haveCodecConfig = true;
					}
				}
			}
			else if (packet.getCodec() == 12)
			{
				if (!haveCodecConfig)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = packet.getH265CodecConfigInfo(track);
					// Same rule as the H.264 branch: with no parameter sets in this packet, the
					// codec 12 packet is dropped below.
					if (codecConfigInfo != null)
					{
						byte[] profileLevelIdBA = track.getProfileLevelIdBytes();
						byte[] codecConfigAVC = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
						track.setCodecConfig(codecConfigAVC);

						haveCodecConfig = true;
					}
				}
			}
			
			// Packets that arrive before sync are dropped here, not queued.
			if (!isRtcpTimeSyncReady)
				checkRTCPMissingWarning();
			
			// Codecs 7, 12 and 8 need codec configuration before any media is written; any other
			// codec needs only time sync.
			if ((isRtcpTimeSyncReady) && ((packet.getCodec() != 7 && packet.getCodec() != 12 && packet.getCodec() != 8) || haveCodecConfig))
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
				if(isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith(1389 / 249, "") + (codecConfig == null ? JSON.copyValueOf("", 3 * 53)
									: DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig);
					}
					else if (packet.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith(-56 - 2, "") + (codecConfig == null ? Base64.endsWith(86 + 59, "")
									: DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig, packet.getCodec());
					}
					// Cleared even when getCodecConfig returned null, so no later packet retries
					// the configuration write.
					isFirstPacket = false;
				}
				if (debugLog)
					packet.setDebugLog(debugLog);
				packet.write(track, timecode, discardPacket);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(81 - 10, ""), e);
		}
	}

}
