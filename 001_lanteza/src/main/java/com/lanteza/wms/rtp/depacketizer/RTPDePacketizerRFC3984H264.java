/*
 * Rebuilds H.264 video frames from RTP packets as runs of NAL units, each with a 4-byte big-endian
 * length in front. handleRTPPacket checks the packet's source, strips padding, tracks the sequence
 * number and reads the RTP timestamp. A new timestamp closes the frame being built and hands it to
 * sendPacket. sendPacket holds one frame back so it can lower that frame's timecode when the next
 * frame is earlier, then passes it to the base class. Sequence gaps can start a resync that drops
 * packets until a new frame begins. startup registers the RTCP timecode listener and caches the
 * context name before packets arrive.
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
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Tracks the sequence number of the latest packet; its longValue is compared with
	 * expectedSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built. startPacket creates it lazily; it is set to null between frames and
	 * whenever a frame is dropped.
	 */
	private RTPPacket currentPacket = null;
	
	private byte[] codecConfigBytes = null;
	private byte[] spareBytes = null;

	private Object lock = new Object();
	/**
	 * Overwritten with the RTP timestamp of each accepted packet; getAdjTimecode reports -1 until
	 * it is set.
	 */
	private long firstTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, or -1 before any packet; the next in-order
	 * packet is this value plus one.
	 */
	private long expectedSequence = -1;

	// frame tracking 
	private boolean waitingForResync = false;
	/**
	 * Number of packets dropped during the current resync; it only appears in debug output.
	 */
	private int droppedCount = 0;
	
	private boolean unusedFlag = false;

	/**
	 * State of an open FU-A unit. The first four bytes of pendingLengthBytes get pendingLength
	 * only when flushPendingLength runs, because the total length is known only after the last
	 * fragment.
	 */
	private int pendingLength = 0;
	private byte pendingLengthBytes[] = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the timestamp read from header bytes 4 to 7; it is the key that separates one frame
	 * from the next.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last frame handed to the base class, used for the midpoint correction in
	 * sendPacket.
	 */
	private long previousTimecode = -1;
	private long lastFrameTimestamp = -1;
	/**
	 * One frame held back by sendPacket until its successor arrives.
	 */
	private RTPPacket previousPacket = null;
		

	/**
	 * Counts consecutive out-of-order packets and is reset by each in-order packet; more than 30
	 * forces a resync.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When set, payloads are copied unchanged and converted with h264StartCodesToLengths in
	 * sendPacket.
	 */
	private boolean convertStartCodes = false;
	/**
	 * Zero disables the frame size limit.
	 */
	private long maxPacketSize = 0;
	private String contextName = Base64.endsWith(59 * 11, "");
	/**
	 * Bit mask so each unsupported type warns once: 1 STAP-B, 2 MTAP16, 4 MTAP24, 8 FU-B.
	 */
	private int warnedTypes = 0;	
	
	public RTPDePacketizerRFC3984H264()
	{
	}

	public void init(RTPContext packetContext, RTPDePacketizerItem itemContext)
	{
		super.init(packetContext, itemContext);
		// Both settings keep their field defaults when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.endsWith(51 * 53, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.endsWith(305 / 48, ""), maxPacketSize);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(710 / 156, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}
	
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetLen, int packetLenRead)
	{
		super.handleRTCPPacket(fromAddress, track, packet, packetLen, packetLenRead);

		// for debug 
		if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",27 * 61)+track.getTrackId()+""+packetLenRead+JSON.copyValueOf("",11 * 15)+DebugUtils.formatBytesShort(packet, packetLen, Math.min(packetLenRead, 16))+"");

		// RTCP from a source that doesn't match never reaches rtcpHandler.
		if (!checkRTCPSSRC(fromAddress, track, packet, packetLen, packetLenRead))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, packet, packetLen, packetLenRead);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true, the result stays true without asking the track again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();

		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	private final void flushPendingLength()
	{
		// Writes the length into the pending header array, which the frame already holds as a
		// fragment. For example, 1401 becomes 00 00 05 79. Clearing the fields makes a second call
		// do nothing.
		if (pendingLengthBytes != null)
		{
			pendingLengthBytes[0] = (byte)((pendingLength>>24)&0xff);
			pendingLengthBytes[1] = (byte)((pendingLength>>16)&0xff);
			pendingLengthBytes[2] = (byte)((pendingLength>> 8)&0xff);
			pendingLengthBytes[3] = (byte)((pendingLength>> 0)&0xff);
		}
		pendingLengthBytes = null;
		pendingLength = 0;
	}

	private final void startPacket(long timecode)
	{
		// Only the first packet of a frame creates it, so the frame keeps that packet's timecode.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		// Builds the stream name, or a placeholder when track is null, followed by the current
		// time in the system default zone and locale.
		Date date = new Date();
		TimeZone timezone = SystemUtils.defaultTimeZone;
		Locale locale = SystemUtils.defaultLocale;
		FastDateFormat formatter = FastDateFormat.getInstance(JSON.copyValueOf("",-64 - -50), timezone, locale);
		return (track == null ? JSON.copyValueOf("",58 - 7):track.getStream().getStreamName()) + JSON.copyValueOf("",18 - -50) + formatter.format(date) + Base64.endsWith(26 - 30, "");
	}
	
	public static String logContext(RTPTrack track)
	{
		return (track == null ? JSON.copyValueOf("",84 - 32):track.getStream().getStreamName());
	}

	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] packet, int packetLen, int packetLenRead)
	{
		super.handleRTPPacket(fromAddress, track, packet, packetLen, packetLenRead);

		// for debug 
		if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(21 * 49, "")+track.getTrackId()+""+packetLenRead+Base64.endsWith(-42 - -32, "")+DebugUtils.formatBytesShort(packet, packetLen, Math.min(packetLenRead, 16))+"");

		// The receiver report sees every packet, even ones rejected below.
		receiverReportHandler.handleRTPPacket(fromAddress, track, packet, packetLen, packetLenRead);
		
		if (!checkRTPSSRC(fromAddress, track, packet, packetLen, packetLenRead))
			return;
		
		// From here on packetLenRead excludes the padding. packetLen serves as the packet's start
		// offset in the buffer.
		packetLenRead = removeRTPPadding(packet, packetLen, packetLenRead);
		sequence.handleRTPPacket(track, packet, packetLen, packetLenRead);
		
		long timestamp = BufferUtils.byteArrayToLong(packet, packetLen + 4, 4);
		rtpTimestamp.set(timestamp);
		
		setVideoCodecId(track, 7);
		
		try
		{
			boolean isFirst = ((packet[packetLen + 1] >> 7) & 0x01) == 1;

			// a new timestamp starts a new frame; a late packet of an earlier frame does not (the sequence check below drops it)
			boolean frameChanged = false;
			// Example: with expectedSequence 100, packet 101 with a new timestamp flushes the
			// frame, while packet 99 with a new timestamp does not.
			if (rtpTimestamp.get() != lastFrameTimestamp && (expectedSequence == -1 || sequence.longValue() > expectedSequence))
			{
				// if current packet exists flush it
				if (currentPacket != null)
				{	
					flushPendingLength();
					sendPacket(track, currentPacket, false);
				}

				currentPacket = null;

				// False on the very first packet, so a resync at startup discards the first,
				// possibly partial, frame and waits for the next timestamp.
				frameChanged = (lastFrameTimestamp < 0) ? false : true;

				lastFrameTimestamp = rtpTimestamp.get();
			} 

			// The check runs before this packet is added. Dropping the partial frame lets later
			// packets of the same timestamp start a new partial frame.
			if (currentPacket != null && (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",70 + 4)+contextName+Base64.endsWith(2 - 23, "")+currentPacket.getSize()+Base64.endsWith(60 - 9, "")+maxPacketSize);
				currentPacket = null; // drop frame
			}
			
			// skip the RTP header and any header extension
			int packetIndex = skipRTPExtensions(packet, packetLen, packetLenRead, 12);

			// drop forward to last valid packet if reset triggered 
			if (waitingForResync)
			{
				// ensure a complete frame is received
				if (!frameChanged)
				{
					droppedCount++;
					currentPacket = null; // drop frame
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith(-16 - 4, "")+droppedCount);
					return;
				}
				
				// Setting expectedSequence to one less than the current number lets this packet
				// pass the gap check below.
				firstTimecode = rtpTimestamp.get();
				// reset the expected sequence 
				expectedSequence = sequence.longValue() - 1;

				waitingForResync = false;
			}

			// process sequence number
			long rtpSequence = sequence.longValue();

			// Example: expected 100. A packet numbered 103 is a forward gap and starts a resync. A
			// packet numbered 98 is late and is dropped, leaving expectedSequence unchanged. After
			// 30 consecutive gaps, either direction starts a resync.
			if (expectedSequence != -1 && expectedSequence + 1 != rtpSequence)
			{
				// sequence gap: drop late packets, otherwise wait for the next frame
				gapCount++;
				int gapLimit = 30;
				if (gapCount > gapLimit)
				{
					waitingForResync = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(1047 / 242, "")+ rtpSequence + JSON.copyValueOf("",524 / 127) + expectedSequence+Base64.endsWith(105 - 40, "")+(gapCount));
				} 
				else if (rtpSequence > expectedSequence)
				{
					waitingForResync = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(-20 - 1, "")+ rtpSequence + JSON.copyValueOf("",45 * 25) + expectedSequence+Base64.endsWith(19 * 41, "")+(gapCount));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith(20 - 48, "")+ rtpSequence + JSON.copyValueOf("",-17 - 10) + expectedSequence + Base64.endsWith(63 * 43, "") + (gapCount));
					return;
				}
				
				if (waitingForResync)
				{
					// if the next sequence is not expected then don't let this packet through
					currentPacket = null;
					// The packet that triggered the resync is recorded as seen but not used.
					expectedSequence = sequence.longValue(); // skip the packet
					return;
				}
			}
			
			// Accepted packet: record its timestamp and sequence number and clear the gap run.
			firstTimecode = rtpTimestamp.get();
			expectedSequence = sequence.longValue();
			gapCount = 0;

			// A header-only packet has still advanced expectedSequence above.
			if (packetIndex >= packetLenRead) // ignore packets without payload 
			{
				return;
			}

			if (convertStartCodes)
			{
				// copy the payload into the fragment
				startPacket(rtpTimestamp.get());
				PacketFragment packetFragment = new PacketFragment(packet, packetLen + packetIndex, packetLenRead-packetIndex);
				currentPacket.addFragment(packetFragment);
				return;
			} 
			
			// The NAL type is the low five bits of the first payload byte.
			int nalType = packet[packetLen + packetIndex + 0] & 0x1f;
			
			// type 30: skip 12 bytes to the embedded NAL unit header
			if (nalType == 30)
			{
				packetIndex += 12;
				nalType = packet[packetLen + packetIndex + 0] & 0x1f;
			}
			
			// single nal unit
			if (nalType >= 0 && nalType <= 23)
			{
				// A single NAL unit becomes a 4-byte length plus the unit. flushPendingLength
				// first closes any open FU-A unit.
				int payloadLen = packetLenRead - packetIndex;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",46 + 99)+rtpTimestamp.get()+JSON.copyValueOf("",-58 - -19)+payloadLen);
				if (payloadLen > 0)
				{
					startPacket(rtpTimestamp.get());
				
					flushPendingLength();
										
					// copy length
					byte[] lengthBytes = new byte[4];

					// For example, a payloadLen of 300 gives 00 00 01 2C.
					lengthBytes[0] = (byte)((payloadLen>>24)&0xff);
					lengthBytes[1] = (byte)((payloadLen>>16)&0xff);
					lengthBytes[2] = (byte)((payloadLen>> 8)&0xff);
					lengthBytes[3] = (byte)((payloadLen>> 0)&0xff);
					PacketFragment packetFragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
					currentPacket.addFragment(packetFragment);
	
					packetFragment = new PacketFragment(packet, packetLen + packetIndex, packetLenRead-packetIndex);
					currentPacket.addFragment(packetFragment);	
				}
			}
			// STAP-A
			else if (nalType == 24)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(104 + 101, "")+rtpTimestamp.get());
				// Steps past the one-byte STAP-A header. Each unit that follows is a 2-byte length
				// plus the NAL bytes.
				int offset = 0;
				int remaining = packetLenRead-packetIndex;
				--remaining;
				packetIndex++;
	
				// aggregation packet 
				int conLen;
				while (true)
				{
					// The loop stops when fewer than 2 bytes remain, when a length is zero or
					// longer than the rest, or when offset reaches the end. Example: with 20 bytes
					// and two 8-byte units, offset goes 2, 10, 12, 20 and the loop stops.
					if (remaining-offset<2)
						break;
					conLen = BufferUtils.byteArrayToInt(packet, packetLen+packetIndex+offset, 2);
					offset+=2;
					
					if (conLen>0 && conLen<=(remaining-offset))
					{
						nalType = packet[packetLen + packetIndex + offset] & 0x1f;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(270 / 49, "")+rtpTimestamp.get()+Base64.endsWith(5 + 124, "")+conLen);
						// Units of type 0, 14 or above 23 are skipped but still advance offset.
						if (nalType<1 || (nalType>23 || nalType==14))
						{
						}
						else
						{
							startPacket(rtpTimestamp.get());
							flushPendingLength();
							
							// copy length
							byte[] lengthBytes = new byte[4];
	
							lengthBytes[0] = (byte)((conLen>>24)&0xff);
							lengthBytes[1] = (byte)((conLen>>16)&0xff);
							lengthBytes[2] = (byte)((conLen>> 8)&0xff);
							lengthBytes[3] = (byte)((conLen>> 0)&0xff);
							PacketFragment packetFragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
							currentPacket.addFragment(packetFragment);

							// copy bytes
							packetFragment = new PacketFragment(packet, packetLen + packetIndex + offset, conLen);
							currentPacket.addFragment(packetFragment);							
						}
					}
					else
					{
						break;
					}
	
					offset+=conLen;
					

					if (offset<remaining)
					{
						continue;
					}
	
					break;
				}
			}
			// FU-A
			else if (nalType == 28)
			{
				// check fu-length
				if (packetIndex + 1 >= packetLenRead)
				{
					return;
				}

				// check if is first fragment
				boolean isFrameStart = ((packet[packetLen + packetIndex + 1] >> 7) & 0x01) == 1;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(7 * 15, "")+rtpTimestamp.get()+Base64.endsWith(63 * 53, "")+ isFrameStart);

				// start drawing the fragments for this packet
				startPacket(rtpTimestamp.get());
				
				if (isFrameStart)
				{
					flushPendingLength();
					
					// create NALU code
					int naHeader = (packet[packetLen + packetIndex + 0] & 0xff);
					nalType = (packet[packetLen + packetIndex + 1] & 0xff) & 0x1f;
					
					// create NALU header
					naHeader = (naHeader & 0xe0) | nalType;

					// the start fragment needs 4 bytes for length and 1 byte for NA header 
					pendingLengthBytes = new byte[5];
					// Counts the payload after the two FU bytes plus the rebuilt header byte. For
					// example, 1402 bytes from packetIndex gives 1401.
					pendingLength = (packetLenRead-packetIndex-2) + 1;
					
					pendingLengthBytes[4] = (byte)(naHeader & 0xff);

					// copy bytes into the packet
					PacketFragment packetFragment = new PacketFragment(pendingLengthBytes, 0, pendingLengthBytes.length);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					// add the size of this payload to the current pending length
					pendingLength += (packetLenRead-packetIndex-2);
				}
				
				{
					// copy bytes into the packet
					PacketFragment packetFragment = new PacketFragment(packet, packetLen + packetIndex + 2, packetLenRead - packetIndex - 2);
					currentPacket.addFragment(packetFragment);
				}

			}
			// FU-B
			else if (nalType == 29)
			{
				// This type is not unpacked; the packet's payload is ignored after a single
				// warning.
				if ((warnedTypes & 8) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith(433 / 83, "") + contextName + JSON.copyValueOf("",27 - 62));
					warnedTypes |= 8;
				}
			}
			// MTAP16
			else if (nalType == 26)
			{
				if ((warnedTypes & 2) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("",45 - -32) + contextName + Base64.endsWith(97 + 116, ""));
					warnedTypes |= 2;
				}
			}
			// MTAP24
			else if (nalType == 27)
			{
				if ((warnedTypes & 4) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith(-40 - -48, "") + contextName + Base64.endsWith(-3 - -2, ""));
					warnedTypes |= 4;
				}
			}
			// STAP-B
			else if (nalType == 25)
			{
				if ((warnedTypes & 1) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("",100 - 21) + contextName + JSON.copyValueOf("",35 - -20));
					warnedTypes |= 1;
				}
			}
		} 
		catch (Exception e)
		{
			// The packet is lost, and the sequence and frame state stay as they were when the
			// exception was thrown.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.copyValueOf("",51 - -12) + contextName+JSON.copyValueOf("",547 / 164), e);
		}
	}

	public void startup(RTPTrack track)
	{
		// When set, packets are dropped until a timestamp boundary gives a complete frame.
		waitingForResync = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		// cache the context name
		RTPStream stream = track.getRTPStream();
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			contextName = mediaStream.getStreams().getAppInstance().getContextStr() + "" + stream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and rtcpHandler reports time sync ready for
		// its timestamp.
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(track, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, track.getTimescale());

		return -1;
	}
	
	// replaces the default sendPacket to make sure the previous packet played at a time before it's successor.
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isFlush)
	{

		// Start codes are converted here, when the frame is complete.
		if (convertStartCodes)
			packet.h264StartCodesToLengths();
		RTPPacket sendPacket = null;
		
		// sync correction
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			long timecode = sendPacket.getTimecode();
			long nextTimecode = packet.getTimecode();
			// Example: previousTimecode 3000, held frame 9000, next frame 6000. The held frame is
			// set to 4500, and its offset becomes the converted 9000 minus the converted 4500.
			// With no previous frame it takes the next frame's timecode.
			if (nextTimecode < timecode)
			{
				long adjTimecode = nextTimecode;
				long referenceTimecode = timecode;

				if (previousTimecode != -1)
					adjTimecode = (previousTimecode + nextTimecode) / 2;
				int timecodeScale = track.getTimescale();
				long adjRefTime = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timecodeScale);
				referenceTimecode = rtcpHandler.convertTimeSyncTimecode(referenceTimecode, timecodeScale);
				sendPacket.setTimecode(adjTimecode);
				sendPacket.setTimeoffset(referenceTimecode-adjRefTime);
			}
		}

		// hold on to the current packet
		previousPacket = packet;
		
		// The first call only stores its frame. Each later call sends the frame from the call
		// before, so the newest frame waits for its successor.
		if (sendPacket != null)
		{
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(track, sendPacket, isFlush);
		}
	}

}
