/*
 * Depacketizes an RTP audio track whose sample type starts with a fixed prefix into packets passed
 * to the inherited sendPacket. handleRTPPacket checks SSRC, strips padding, updates the sequence
 * and a rollover-extended timestamp, then appends each payload after its one-byte header to a
 * pending packet and sends it when the RTP marker bit is set. Sequence gaps switch into a
 * wait-for-frame-end mode that discards payloads until a marker packet arrives. startup registers
 * this object with the RTCP handler, which reads frameTimecode through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 1;

	private RTPSequence sequence = new RTPSequence();

	/**
	 * Collects fragments of the current frame; null between frames and reset whenever a frame is
	 * abandoned.
	 */
	private RTPPacket pendingPacket = null;

	private byte[] codecConfigBytes = null;
	private byte[] extraBytes = null;

	private Object lock = new Object();

	/**
	 * Extended timestamp of the last accepted packet, -1 until one is accepted.
	 */
	private long frameTimecode = -1;
	/**
	 * -1 means nothing has been seen yet, which disables the gap check.
	 */
	private long lastSequenceNumber = -1;
	private boolean waitForFrameEnd = false;
	private int frameCount = 0;
	private boolean pendingFlag = false;
	private int counter = 0;
	private byte[] buffer = null;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep rising.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	private boolean enabled = false;
	private long lastTimestamp = -1;
	private long previousTimestamp = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Counts consecutive gaps; reset to 0 whenever an in-sequence packet is accepted.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-31 - 20, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 17 * 5)))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		super.handleRTCPPacket(address, track, packetBuffer, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 60 + 64) + track.getTrackId() + "" + length + Base64.endsWith(43 * 13, "") + DebugUtils.formatBytesShort(packetBuffer, offset, Math.min(length, 16)) + "");
		if (!checkRTCPSSRC(address, track, packetBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, packetBuffer, offset, length);
	}

	/**
	 * Only the first fragment sets the timecode; later calls while a packet is pending do nothing.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed text when track is null, and the
	 * current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String message = "";

		Date currentDate = new Date();
		FastDateFormat utcDateFormat = FastDateFormat.getInstance(Base64.endsWith(43 * 31, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String currentTime = utcDateFormat.format(currentDate);

		message += (track == null ? Base64.endsWith(11 * 47, "") : track.getStream().getStreamName()) + JSON.copyValueOf("", -57 - 48) + currentTime + Base64.endsWith(-29 - -28, "");

		return message;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		super.handleRTPPacket(address, track, packetBuffer, offset, length);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 33 * 47) + track.getTrackId() + "" + length + Base64.endsWith(33 * 51, "") + DebugUtils.formatBytesShort(packetBuffer, offset, Math.min(length, 16)) + "");

		receiverReportHandler.handleRTPPacket(address, track, packetBuffer, offset, length);

		if (!checkRTPSSRC(address, track, packetBuffer, offset, length))
			return;

		length = removeRTPPadding(packetBuffer, offset, length);

		sequence.handleRTPPacket(track, packetBuffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(packetBuffer, offset + 4, 4);
		timestampRollover.set(timestamp);

		setVideoCodecId(track, 8);

		try
		{
			int packetOffset = skipRTPExtensions(packetBuffer, offset, length, 12);

			// Marker bit, the high bit of the second header byte: for 0xE0 the byte is -32, -32 >>
			// 7 is -1, and -1 & 1 is 1.
			boolean isLast = ((packetBuffer[offset + 1] >> 7) & 1) == 1;

			// While waiting, every packet is discarded; only a marker packet resets frameTimecode
			// and lastSequenceNumber and ends the wait.
			if (waitForFrameEnd)
			{
				if (isLast)
				{
					frameTimecode = timestampRollover.get();
					lastSequenceNumber = sequence.longValue();
					waitForFrameEnd = false;
				}
				frameCount++;
				pendingPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(43 * 17, "") + frameCount);
				return;
			}
			
			long sequenceNum = sequence.longValue();
			// Gap example: last 100, current 103. For the first 30 gaps in a row, a packet
			// numbered at or below the last is dropped as late with no state change, and a forward
			// jump abandons the pending frame; the 31st gap abandons it regardless.
			if(lastSequenceNumber != -1 && lastSequenceNumber + 1 != sequenceNum)
			{
				outOfOrderCount++;
				
				if(outOfOrderCount > 30) 
				{
					waitForFrameEnd = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(38 - 46, "") + sequenceNum + Base64.endsWith(309 / 65, "") + lastSequenceNumber + Base64.endsWith(-59 - 40, "") + outOfOrderCount);
				}
				else
				{
					if (sequenceNum <= lastSequenceNumber)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(106 + 71, "") + sequenceNum + JSON.copyValueOf("", 2 - -3) + lastSequenceNumber + Base64.endsWith(-48 - -47, "") + outOfOrderCount);
						return;
					}
					
					waitForFrameEnd = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(222 / 34, "") + sequenceNum + Base64.endsWith(61 * 29, "") + lastSequenceNumber + Base64.endsWith(29 * 3, "") + outOfOrderCount);
				}

				if(waitForFrameEnd)
				{
					this.pendingPacket = null;
					// Stored so the next packet is compared against this one rather than the last
					// accepted one.
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}

			frameTimecode = timestampRollover.get();
			lastSequenceNumber = sequence.longValue();
			outOfOrderCount = 0;
			
			// The payload needs the one-byte header plus at least one data byte; a header-only
			// payload adds nothing.
			if (packetOffset < length)
			{
				// header is only 1 byte
				byte oHeader = packetBuffer[offset + packetOffset];
				packetOffset++;

				if (packetOffset < length)
				{
					ensurePacket(timestampRollover.get());
					PacketFragment fragment = new PacketFragment(packetBuffer, offset + packetOffset, length - packetOffset);
					pendingPacket.addFragment(fragment);

					// The marker closes the frame: send it undiscarded and let the next fragment
					// start a new packet.
					if (isLast)
					{
						if (pendingPacket != null)
						{
							sendPacket(track, pendingPacket, false);
						}
						pendingPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.copyValueOf("", 468 / 121), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// A track can ask to discard until the first frame end, the same mode entered after gaps.
		waitForFrameEnd = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);

		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 when no packet has been accepted or sync is not ready at that timecode.
		if (frameTimecode != -1L && rtcpHandler.isTimeSyncReady(track, frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		return -1L;
	}

}
