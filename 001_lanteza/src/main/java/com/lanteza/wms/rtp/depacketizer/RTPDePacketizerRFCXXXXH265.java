/*
 * Reassembles H.265 video frames from RTP packets. Each payload is unpacked as a single NAL unit,
 * an aggregation packet of several units, or a fragmentation unit, and each NAL unit goes into the
 * current frame behind a 4-byte big-endian length prefix. A frame closes when the RTP timestamp
 * changes on a newer sequence number. sendPacket then holds each finished frame back by one, so
 * its timecode can be lowered when the next frame carries an earlier one. Sequence gaps drop the
 * partial frame and set waitForFirstEnd, so packets are skipped until the next timestamp change;
 * startup registers this object with the RTCP handler and sets the stream context used in
 * warnings.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Fed every RTP packet that passes the SSRC check; its longValue is the sequence number
	 * compared against lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames, created lazily by startPacket when the first NAL
	 * unit bytes arrive.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * RTP timestamp of the last accepted packet, -1 until one is accepted; getAdjTimecode converts
	 * it through RTCP.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 means none yet, which turns the gap check
	 * off.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until a timestamp change; copied from the track at startup
	 * and set again after a sequence gap.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean started = false;
	/**
	 * Bytes counted so far for the NAL unit being rebuilt from fragmentation units, including its
	 * 2-byte NAL header.
	 */
	private int fragmentBytes = 0;
	/**
	 * Six-byte buffer added to the frame at a fragment start: four length bytes that flushHeader
	 * fills in, then the rebuilt NAL header.
	 */
	private byte fragHeader[] = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latches true once the track reports codec config, so later calls skip the track query.
	 */
	private boolean codecConfigFound= false;
	private long lastOutputTimecode = -1L;
	/**
	 * RTP timestamp of the frame now being built; a different value on a newer packet closes that
	 * frame.
	 */
	private long lastTimestamp = -1L;
	/**
	 * Frame held back one step by sendPacket so its timecode can be corrected against the
	 * following frame.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Consecutive out-of-order packets since the last accepted in-order one; more than 30 forces a
	 * resync.
	 */
	private int sequenceGapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	/**
	 * Frame size limit in bytes; 0, the default, turns the check off.
	 */
	private long maxPacketSize = 0;
	private String streamContext = JSON.copyValueOf("", -27 - 42);
	/**
	 * One bit per reserved NAL type already warned about, so each type is logged once.
	 */
	private long unsupportedTypeMask = 0L;

	public RTPDePacketizerRFCXXXXH265()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem deMap)
	{
		// Runs first so the base setup is done before properties and debugLog are read below; the
		// current field values are passed as defaults.
		super.init(rtpContext, deMap);

		convertStartCodes = properties.getPropertyBoolean(Base64.endsWith(29 * 13, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.endsWith(15 * 21, ""), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(1499 / 237, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(49 * 31, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int size)
	{
		// Parse the RTCP packet
		super.handleRTCPPacket(address, track, buffer, offset, size);

		if (debugLog)
		{
			int rtcpPacketLength = Math.min(size, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(61 * 63, "") + track.getTrackId() + "" + size + Base64.endsWith(853 / 165, "") + DebugUtils.formatBytesShort(buffer, offset, rtcpPacketLength) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, size);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once the track reports config this stays true, so it is never re-queried.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes fragmentBytes big-endian into the first four bytes of fragHeader, completing the
	 * length prefix of a unit rebuilt from fragments; e.g. 1402 gives 00 00 05 7A. It is called
	 * before each new NAL unit and before a frame is sent, and its reset leaves later units no
	 * stale count.
	 */
	final private void flushHeader()
	{
		if (fragHeader != null)
		{
			fragHeader[0] = (byte)((fragmentBytes >> 24) & 0xff);
			fragHeader[1] = (byte)((fragmentBytes >> 16) & 0xff);
			fragHeader[2] = (byte)((fragmentBytes >> 8) & 0xff);
			fragHeader[3] = (byte)((fragmentBytes) & 0xff);
		}
		fragHeader = null;
		fragmentBytes = 0;
	}

	/**
	 * Does nothing if a frame is already open, so the frame keeps the timecode of the packet that
	 * first added bytes to it.
	 */
	final private void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(12);
			currentPacket.setFrameType(1);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, followed by the
	 * current time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String msg = "";
		Date now = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.endsWith(63 * 3, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? JSON.copyValueOf("", 7 * 49) : track.getStream().getStreamName()) + JSON.copyValueOf("", 18 + 78) + formatter.format(now) + Base64.endsWith(-5 - 16, "");
	}

	public static String logContext(RTPTrack track)
	{
		String msg = "";
		return (track == null ? JSON.copyValueOf("", -39 - -51) : track.getStream().getStreamName());
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int size)
	{
		// Parse the data
		super.handleRTPPacket(address, track, packet, offset, size);

		if (debugLog)
		{
			int rtpPacketLength = Math.min(size, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 60 - 61) + track.getTrackId() + "" + size + Base64.endsWith(49 * 47, "") + DebugUtils.formatBytesShort(packet, offset, rtpPacketLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, packet, offset, size);

		if (!checkRTPSSRC(address, track, packet, offset, size))
			return;

		// Remove trailer/padding
		int payloadSize = removeRTPPadding(packet, offset, size);

		// Parse the RTP packet
		sequence.handleRTPPacket(track, packet, offset, payloadSize);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long localTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(localTimestamp);

		setVideoCodecId(track, 12);

		try
		{
			int marker = (int)((packet[offset + 1] >> 7) & 0x01);
			int picBoundary = 0;

			// a late packet of an earlier frame ends no frame: the sequence check below drops it
			if (timestamp.get() != lastTimestamp && (lastSequence == -1 || sequence.longValue() > lastSequence))
			{
				// we're writing one frame late so that we can correct the timecode for all but the last frame
				if (currentPacket != null)
				{
					// Finishes any open fragment length before the frame leaves this method.
					flushHeader();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				// The very first packet is not counted as a boundary, so with waitForFirstEnd set
				// the frame joined mid-way is skipped whole.
				picBoundary = (lastTimestamp >= 0) ? 1 : 0;
				lastTimestamp = timestamp.get();
			}

			// An oversized frame is discarded with a warning; later packets of the same timestamp
			// start a new frame through startPacket.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 739 / 142) + streamContext + JSON.copyValueOf("", 25 + 18) + currentPacket.getSize() + JSON.copyValueOf("", 872 / 125) + maxPacketSize);
				currentPacket = null;
			}

			// rtpHeaderSize becomes the payload start relative to offset, counted from the 12-byte
			// fixed header.
			int rtpHeaderSize = skipRTPExtensions(packet, offset, payloadSize, 12);

			if (waitForFirstEnd)
			{
				if (picBoundary == 0)
				{
					// Skip packets while we wait on a pic boundary
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + Base64.endsWith(3 * 21, "") + skippedPackets);
					}
					return;
				}

				// start at next pic boundary
				syncTimecode = timestamp.get();
				// Set one below this packet so the gap check below accepts it as in order.
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

			long rtpSeq = sequence.longValue();

			// Three cases: after more than 30 straight gaps a resync is forced; an older or
			// duplicate number is dropped with no state change; a forward jump forces a resync.
			// E.g. lastSequence 100 and rtpSeq 103 drops the partial frame and waits for the next
			// boundary.
			if (lastSequence != -1 && (lastSequence + 1) != rtpSeq)
			{
				boolean timecodeSyncError = false;
				if (++sequenceGapCount > 30)
				{
					timecodeSyncError = true;
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + JSON.copyValueOf("", 44 - 61) + rtpSeq + JSON.copyValueOf("", -33 - 18) + lastSequence + JSON.copyValueOf("", 55 * 47) + sequenceGapCount);
					}
				}
				else if (rtpSeq <= lastSequence)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + JSON.copyValueOf("", -59 - -1) + rtpSeq + Base64.endsWith(38 - -54, "") + lastSequence + Base64.endsWith(20 + 126, "") + sequenceGapCount);
					}
					return;
				}
				else
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track) + Base64.endsWith(9 * 9, "") + rtpSeq + Base64.endsWith(-23 - -12, "") + lastSequence + JSON.copyValueOf("", 29 * 7) + sequenceGapCount);
					}
					timecodeSyncError = true;
					waitForFirstEnd = true;
					skippedPackets = 0;
				}

				if (waitForFirstEnd)
				{
					// drop the partial frame and wait for the next frame boundary
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Only packets that pass the checks above reach here, so these three values always
			// describe an accepted, in-order packet.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			sequenceGapCount = 0;

			// NAL unit types below 48 are single NAL units, 48 is an aggregation packet, 49 a fragmentation unit
			if (rtpHeaderSize < payloadSize)
			{
				// Depacketize
				boolean donc = false;
				int donSize = 0;

				// At least the 2-byte NAL unit header must be present.
				if (rtpHeaderSize + donSize + 2 <= payloadSize)
				{
					// The type is the six bits after the top bit of the first header byte.
					int naluType = ((packet[offset + rtpHeaderSize + donSize] >> 1) & 0x3f);
					if (naluType < 48)
					{
						// prefix each NAL unit with its byte count
						startPacket(timestamp.get());

						// reset fragmentation state
						flushHeader();

						if (donc)
						{
							if (rtpHeaderSize + donSize + 2 + 2 <= payloadSize)
							{
								// decoding order number, not used
								BufferUtils.byteArrayToInt(packet, offset + rtpHeaderSize + donSize + 2, 2);

								int naluSize = payloadSize - (rtpHeaderSize + donSize + 2);
								byte[] buf = new byte[4];
								buf[0] = (byte)((naluSize >> 24) & 0xff);
								buf[1] = (byte)((naluSize >> 16) & 0xff);
								buf[2] = (byte)((naluSize >> 8) & 0xff);
								buf[3] = (byte)((naluSize) & 0xff);
								PacketFragment rf = new PacketFragment(buf, 0, buf.length);
								currentPacket.addFragment(rf);

								PacketFragment f = new PacketFragment(packet, offset + rtpHeaderSize + donSize, 2);
								currentPacket.addFragment(f);

								donSize += 4;

								if (payloadSize - (rtpHeaderSize + donSize) > 0)
								{
									f = new PacketFragment(packet, offset + rtpHeaderSize + donSize, payloadSize - (rtpHeaderSize + donSize));
									currentPacket.addFragment(f);
								}
							}
						}
						else
						{
							// Handle single NAL
							int naluSize = payloadSize - (rtpHeaderSize + donSize);
							if (naluSize > 0)
							{
								byte[] buf = new byte[4];
								buf[0] = (byte)((naluSize >> 24) & 0xff);
								buf[1] = (byte)((naluSize >> 16) & 0xff);
								buf[2] = (byte)((naluSize >> 8) & 0xff);
								buf[3] = (byte)((naluSize) & 0xff);
								PacketFragment pf = new PacketFragment(buf, 0, buf.length);
								currentPacket.addFragment(pf);

								PacketFragment f = new PacketFragment(packet, offset + rtpHeaderSize + donSize, naluSize);
								currentPacket.addFragment(f);
							}
						}
					}
					else
					{
						// aggregation packet
						if (naluType == 48)
						{
							// Skips the 2-byte aggregation header; each unit then follows as a
							// 2-byte size and its bytes.
							rtpHeaderSize += donSize + 2;
							// The loop only ends through a return, once the payload is used up or
							// a size is zero or runs past the payload; units already added stay in
							// the frame. E.g. sizes 30 and 40 put units at payload bytes 4 and 36,
							// then the size read at 76 finds no room.
							do
							{
								if (donc)
								{
									if (rtpHeaderSize + 2 > payloadSize)
										return;

									int don = BufferUtils.byteArrayToInt(packet, offset + rtpHeaderSize, 2);
									rtpHeaderSize += 2;
								}

								if (rtpHeaderSize + 2 > payloadSize)
									return;

								int naluSize = BufferUtils.byteArrayToInt(packet, offset + rtpHeaderSize, 2);
								rtpHeaderSize += 2;

								if (naluSize == 0 || rtpHeaderSize + naluSize > payloadSize)
									return;

								// prefix each NAL unit with its byte count
								startPacket(timestamp.get());

								// reset fragmentation state
								flushHeader();

								byte[] buf = new byte[4];
								buf[0] = (byte)((naluSize >> 24) & 0xff);
								buf[1] = (byte)((naluSize >> 16) & 0xff);
								buf[2] = (byte)((naluSize >> 8) & 0xff);
								buf[3] = (byte)((naluSize) & 0xff);

								PacketFragment rf = new PacketFragment(buf, 0, buf.length);
								currentPacket.addFragment(rf);

								PacketFragment f = new PacketFragment(packet, offset + rtpHeaderSize, naluSize);
								currentPacket.addFragment(f);

								rtpHeaderSize += naluSize;

							}
							while (true);
						}

						// Handle FU: the NAL unit size is unknown at the start fragment, so fragHeader holds
						// the length prefix and flushHeader fills it in once the unit is complete
						if (naluType == 49)
						{

							// Skips the 2-byte payload header; the next byte is the fragmentation
							// header, with the start bit at 7, the end bit at 6 and the real type
							// in the low six bits.
							rtpHeaderSize += 2;
							if (rtpHeaderSize + 1 <= payloadSize)
							{
								boolean startBit = (((packet[offset + rtpHeaderSize] >> 7) & 0x01) == 1);
								boolean endBit = (((packet[offset + rtpHeaderSize] >> 6) & 0x01) == 1);
								int fuType = packet[offset + rtpHeaderSize] & 0x3f;

								rtpHeaderSize++;

								startPacket(timestamp.get());
								if (startBit)
								{
									// finish the length prefix of the previous NAL unit
									flushHeader();
									// Rebuilds the NAL header: the top and bottom bits of the
									// payload header's first byte stay, the fragment type fills
									// bits 1 to 6, and the second byte is copied. E.g. 0x62 0x01
									// with type 19 gives 0x26 0x01.
									fragHeader = new byte[6];
									fragHeader[4] = packet[offset + rtpHeaderSize - 3];
									fragHeader[4] = (byte)((fragHeader[4] & 0x81) | (fuType << 1));
									fragHeader[5] = packet[offset + rtpHeaderSize - 2];

									PacketFragment rf = new PacketFragment(fragHeader, 0, fragHeader.length);
									currentPacket.addFragment(rf);

									// Counts the rebuilt header bytes in the length prefix.
									fragmentBytes += 2;
								}
								// just add the bytes to the fragment
								int fuSize = payloadSize - (rtpHeaderSize);

								// Every fragment's data goes into the current unit; the length is
								// finished by the next flushHeader.
								if (fuSize > 0)
								{
									PacketFragment f = new PacketFragment(packet, offset + rtpHeaderSize, payloadSize - (rtpHeaderSize));
									currentPacket.addFragment(f);
									fragmentBytes += payloadSize - (rtpHeaderSize);
								}
							}
						}
						else
						{
							// reserved, warn once per type
							long unsupportedTypeFlag = 1L << (naluType - 49);
							if ((unsupportedTypeMask & unsupportedTypeFlag) != unsupportedTypeFlag)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 31 * 57) + streamContext + Base64.endsWith(12 - 35, "") + naluType);
								unsupportedTypeMask |= unsupportedTypeFlag;
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// An exception drops the rest of this packet; the frame built so far and the sequence
			// state are kept.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -7 - -34) + streamContext + Base64.endsWith(31 + 100, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Must run before packets arrive: it sets the initial skip mode and makes this object the
		// RTCP handler's timecode provider.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP sync covers its timestamp.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}

	/**
	 * Each call sends the previously held frame and holds the new one. When the new frame's
	 * timecode is lower, the held frame moves halfway between the last sent timecode and the new
	 * one. E.g. held 9000, new 6000, last sent 3000 gives 4500, with timeoffset set to the
	 * RTCP-converted 9000 minus converted 4500.
	 */
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean forceKeyFrame)
	{
		// Convert start codes to length prefixed format
		if (convertStartCodes)
			packet.h265StartCodesToLengths();

		RTPPacket outPacket = null;

		if (pendingPacket != null)
		{
			outPacket = pendingPacket;

			long nextTc = packet.getTimecode();
			long curTc = outPacket.getTimecode();

			// we adjust the timecode so it is in ascending timecode order
			if (nextTc < curTc)
			{
				long newTc = nextTc;

				// first frames have no previous output timecode, so we just copy tc
				if (lastOutputTimecode != -1)
				{
					// move the timecode halfway between the last output timecode and the new one
					newTc = (lastOutputTimecode + newTc) / 2L;
				}

				// recalculate adjustment so that timestamp syncs up with newTc
				int timescale = track.getTimescale();
				long nextAdj = rtcpHandler.convertTimeSyncTimecode(newTc, timescale);
				long curAdj = rtcpHandler.convertTimeSyncTimecode(curTc, timescale);

				outPacket.setTimecode(newTc);
				outPacket.setTimeoffset(curAdj - nextAdj);
			}
		}
		pendingPacket = packet;

		if (outPacket != null)
		{
			// Recorded before sending so the next correction averages against the timecode
			// actually written.
			lastOutputTimecode = outPacket.getTimecode();
			super.sendPacket(track, outPacket, forceKeyFrame);
		}

	}

}
