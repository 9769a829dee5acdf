/*
 * Reassembles screen-codec video frames from RTP packets. Each packet has a 2-byte payload header
 * whose first byte holds start, end, frame-flag and packet-type bits. Payloads are appended to
 * currentPacket from a start-flagged packet through an end-flagged one, and a sequence break drops
 * the partial frame until the next start. A complete frame is written at an RTCP-adjusted
 * timecode, or dropped with an RTCP-missing warning while time sync is not ready; startup
 * registers this object as the RTCP handler's timecode provider.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timestamp of the latest parsed packet, -1 before any; getAdjTimecode converts it through
	 * RTCP.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the previous parsed packet, -1 before any; frames are only built across
	 * consecutive numbers.
	 */
	private long lastSequence = -1;
	/**
	 * True until a start-flagged packet arrives in sequence; while true, payloads are discarded.
	 */
	private boolean awaitingStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem deMap)
	{
		super.init(rtpContext, deMap);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 408 / 63));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(1356 / 200, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTCPPacket(address, track, buffer, offset, size);

		if (debugLog)
		{
			int rtcpPacketLength = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(56 - -25, "") + track.getTrackId() + "" + size + Base64.endsWith(146 / 33, "") + DebugUtils.formatBytesShort(buffer, offset, rtcpPacketLength) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, size);
	}

	final private void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * Creates the frame only once, so codec, flags and timecode come from its first packet; type 0
	 * maps to codec 3, any other type to 6.
	 */
	final private RTPPacket getOrStartPacket(long timecode, int packetType, int flags)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(packetType == 0 ? 3 : 6);
			currentPacket.setFrameType(flags);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;

	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int size)
	{
		super.handleRTPPacket(address, track, packet, offset, size);

		if (debugLog)
		{
			int rtpPacketLength = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 914 / 236) + track.getTrackId() + "" + size + JSON.copyValueOf("", 394 / 71) + DebugUtils.formatBytesShort(packet, offset, rtpPacketLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, packet, offset, size);

		if (!checkRTPSSRC(address, track, packet, offset, size))
			return;

		// Remove padding / trailer (if any)
		int payloadSize = removeRTPPadding(packet, offset, size);

		// Parse the RTP packet
		sequence.handleRTPPacket(track, packet, offset, payloadSize);

		long localTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(localTimestamp);
		// Updated on every parsed packet, including ones later dropped.
		syncTimecode = timestamp.get();

		int timescale = track.getTimescale();

		try
		{
			int rtpHeaderSize = skipRTPExtensions(packet, offset, payloadSize, 12);

			// Bit layout of the first payload header byte; e.g. 0x62 means start and end set,
			// flags 0 and type 1, a one-packet frame with codec 6.
			boolean start = ((int)(packet[offset + rtpHeaderSize]) & 0x0040) == 0x0040;
			boolean end = ((int)(packet[offset + rtpHeaderSize]) & 0x0020) == 0x0020;
			int flags = ((int)(packet[offset + rtpHeaderSize]) >> 3) & 0x0003;
			int type = ((int)(packet[offset + rtpHeaderSize]) >> 1) & 0x0003; // packet type
			rtpHeaderSize++;

			// ignore padding/pad len
			rtpHeaderSize++;

			setVideoCodecId(track, type == 0 ? 3 : 6);

			RTPPacket outPacket = null;

			// if we weren't expecting a new sequence number and got here it means
			// we've missed a packet. So drop the partial frame and reset the expectations
			if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
			{
				awaitingStart = true;
				clearPacket();
			}

			if (awaitingStart)
				// once we've set a known place for a new sequence, move forward
				if (start)
					awaitingStart = false;

			if (awaitingStart)
			{
				clearPacket();
			}
			else
			{
				outPacket = getOrStartPacket(timestamp.get(), type, flags);
				outPacket.addFragment(new PacketFragment(packet, offset + rtpHeaderSize, payloadSize - (rtpHeaderSize)));
			}

			if (outPacket != null && end)
			{
				// Sync is checked against the frame's first timecode, but the write below converts
				// the end packet's timestamp.
				boolean sync = rtcpHandler.isTimeSyncReady(track, outPacket.getTimecode());
				if (!sync)
				{
					clearPacket();
					if (!sync)
						checkRTCPMissingWarning();
				}
				else
				{
					// adjust the timecode with rtcp
					long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						outPacket.setDebugLog(true);

					outPacket.write(track, adjustedTimecode);
					clearPacket();
				}
			}
			// Advanced for every parsed packet, dropped or not, so only a real break in numbering
			// resets assembly.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 25 + 100), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has arrived and RTCP sync covers its timestamp.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}
