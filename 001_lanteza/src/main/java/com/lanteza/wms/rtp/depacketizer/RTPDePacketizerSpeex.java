/*
 * Makes each RTP packet of an audio track with a matching sample type into its own audio packet,
 * with type 8 and codec 11, holding the payload as a single fragment. The packet is written only
 * when rtcpHandler reports time sync ready for its timestamp, using the converted timecode. Before
 * that, the packet is discarded and the missing-RTCP warning check runs. startup registers this
 * object as timecode provider, and getAdjTimecode converts the timestamp of the last handled
 * packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Raw RTP timestamp of the last handled packet, or -1 before the first one.
	 */
	private long lastAdjTimecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Starts true and is cleared after the first warning, so the sample rate warning appears once
	 * per instance.
	 */
	private boolean sampleRateWarned = true;
	
	
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpContextItem)
	{
		super.init(rtpContext, rtpContextItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 428 / 120));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(JSON.copyValueOf("", -2 - -61)))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int n)
	{
		super.handleRTCPPacket(socketAddress, track, data, offset, n);
		if (debugLog)
		{
			int logLen = Math.min(n, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1008 / 206) + track.getTrackId() + "" + n + Base64.endsWith(39 * 29, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		if (!checkRTCPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}
			
		rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, n);
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int n)
	{
		super.handleRTPPacket(socketAddress, track, data, offset, n);
		if (debugLog)
		{
			int logLen = Math.min(n, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1421 / 207) + track.getTrackId() + "" + n + Base64.endsWith(1 - 2, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		// send RR
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, n);
		
		// Every packet reaches the receiver report above, even ones this SSRC check drops.
		if (!checkRTPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}

		int dataLen = removeRTPPadding(data, offset, n);
	
		sequence.handleRTPPacket(track, data, offset, dataLen);

		int timestampOffset = 4;
		long timestamp = BufferUtils.byteArrayToLong(data, offset + timestampOffset, 4);
		rolloverTimestamp.set(timestamp);
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 11);
		
		try
		{
			// skip RTP Extensions
			int fixedHeaderLen = 12;
			int extensionLen = skipRTPExtensions(data, offset, dataLen, fixedHeaderLen);
			int fragmentOffset = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Frame type counts up from 2 with the channel count: 1 channel gives 2, and 2
				// channels give 3.
				int nFlags = 2 + (channelCount - 1);
				// This only warns; packets at other rates are still handled and converted with
				// their own timescale.
				if (timescale != 16000 && sampleRateWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-6 - -1, ""));
					sampleRateWarned = false;
				}
				currentPacket.setFrameType(nFlags);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}

			int rtpExtensionOffset = 0;
			
			// count up to two trailing 0xFF bytes, ending at a 0x7F byte, and strip them from the payload
			for (int i = 1; i < 3; i++)
			{
				// A byte of -1 is 0xFF as a signed Java byte. A payload ending 0x7F 0xFF strips 2
				// bytes, one ending 0x7F strips 1, and one ending 0xFF 0xFF strips 2 without
				// meeting a 0x7F.
				if (data[offset + dataLen - i] == -1)
					rtpExtensionOffset++;
				else
				if (data[offset + dataLen -i] == 0x7F)
				{
					rtpExtensionOffset++;
					break;
				}
				else
					break;
			}
			
			// The fragment runs from the payload start to the end, less the stripped bytes. With
			// dataLen 50, extensionLen 12 and one stripped byte, it covers 37 bytes.
			PacketFragment fragment = new PacketFragment(data, offset+extensionLen+fragmentOffset, dataLen-(extensionLen+fragmentOffset+rtpExtensionOffset));

			currentPacket.addFragment(fragment);
			
			fragmentCount++;
			
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				long newTimecode = rolloverTimestamp.get();
				// The output time is the rollover timestamp converted by the RTCP handler with the
				// track timescale.
				newTimecode = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);

				
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, newTimecode);
			}
			
			// Cleared whether or not the packet was written, so packets that arrive before time
			// sync are discarded, not held.
			currentPacket = null;
			fragmentCount = 0;
			lastAdjTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// Only the exception's text is logged, at debug level, and the packet is dropped.
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1477 / 226) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		// Returns -1 until a packet has been handled and its timestamp is ready for time sync.
		if (lastAdjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastAdjTimecode))
			ret = rtcpHandler.convertTimeSyncTimecode(lastAdjTimecode, track.getTimescale());
		return ret;
	}
}
