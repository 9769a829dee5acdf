/*
 * Reassembles VP8 frames from the RTP packets of a video track with a matching sample type, and
 * passes each finished frame to sendPacket. Packets with one RTP timestamp form a frame. A newer
 * packet with a new timestamp flushes the open frame, and the marker bit flushes it at once. The
 * VP8 payload descriptor of each accepted packet is parsed, and the rest is appended as a
 * fragment. A sequence gap sets awaitingKeyframe, which drops packets until one carries the marker
 * bit. getAdjTimecode converts keyframeTimecode once time sync is ready.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBytes = null;
	private byte[] scratchBytesAlt = null;
	private Object syncLock = new Object();
	/**
	 * RTP timestamp of the last in-order packet, or of the marker packet that ends a resync; -1
	 * before either.
	 */
	private long keyframeTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, or -1 before the first; the next packet is
	 * expected at exactly one more.
	 */
	private long lastSequence = -1;
	/**
	 * Set after a sequence gap and cleared by the next packet that has the marker bit.
	 */
	private boolean awaitingKeyframe = false;
	/**
	 * Counts packets seen while awaitingKeyframe is set, for the debug log.
	 */
	private int framesSinceResync = 0;
	private boolean pendingFlag = false;
	private int resyncCount = 0;
	private byte[] frameBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	private long pendingTimecode = -1;
	/**
	 * Timestamp of the frame in progress; a newer packet with a different value closes that frame.
	 */
	private long lastTimestamp = -1;
	private RTPPacket pendingPacket = null;
	private int gapErrorCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * True until the size of the first keyframe has been written into the track's codec config.
	 */
	private boolean needsCodecConfig = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpContextItem)
	{
		super.init(rtpContext, rtpContextItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(949 / 239, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(Base64.endsWith(-14 - -32, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(47 * 3, "") + track.getTrackId() + "" + n + JSON.copyValueOf("", 79 - 56) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		int rtcpPort = track.getRTCPInPortNum();
		
		if (!checkRTCPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, n);
	}

	/**
	 * Creates a frame only when none is open, so the frame keeps the timecode of its first packet.
	 * Frame type 2 stays unless a keyframe start sets 1.
	 */
	private final void startFrame(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds the prefix for debug lines. It is the stream name, or fixed text when track is null,
	 * followed by the current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";
		
		Date debugDate = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.copyValueOf("", 39 * 39), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeContext = (track == null ? JSON.copyValueOf("", 23 - -34) : track.getStream().getStreamName()) + Base64.endsWith(-14 - 4, "") + dateFormat.format(debugDate) + Base64.endsWith(45 * 55, "");
		
		return timeContext;
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once this is true it stays true, even if the track's flag changes later.
		if (!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();
		return codecConfigSeen;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int n)
	{
		super.handleRTPPacket(socketAddress, track, data, offset, n);
		if (debugLog)
		{
			int logLen = Math.min(n, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1084 / 170) + track.getTrackId() + "" + n + JSON.copyValueOf("", -59 - 17) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		int rtpPort = track.getRTPInPortNum();
		
		// send RR
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, n);
		
		if (!checkRTPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}

		int dataLen = removeRTPPadding(data, offset, n);

		sequence.handleRTPPacket(track, data, offset, dataLen);

		int timestampOffset = 4;
		long timestamp = BufferUtils.byteArrayToLong(data, offset + timestampOffset, 4);
		rolloverTimestamp.set(timestamp);

		setVideoCodecId(track, 8);

		try
		{
			// skip RTP Extensions
			int fixedHeaderLen = 12;
			int extensionLen = skipRTPExtensions(data, offset, dataLen, fixedHeaderLen);
			
			// The marker is the top bit of header byte 1. The signed shift still leaves that bit
			// at position 0, so 0xE0 gives true.
			boolean marker = (data[offset+1] >> 7 & 0x1) == 1;
			
			// a late packet of an earlier frame ends no frame: the sequence check below drops it
			if (rolloverTimestamp.get() != lastTimestamp && (lastSequence == -1 || sequence.longValue() > lastSequence))
			{
				// Example: seq 100 at timestamp 9000 followed by seq 101 at 12000 sends the open
				// 9000 frame before packet 101 is handled.
				if (currentPacket != null)
				{
					sendPacket(track, currentPacket, false);				
				}
				currentPacket = null;
				lastTimestamp = rolloverTimestamp.get();
			}
			
			// after a sequence gap, drop packets until a frame ends
			if (awaitingKeyframe)
			{
				// the marker bit ends the current frame, resume with the next one
				if (marker)
				{
					// Resuming means the next packet is expected at this packet's sequence number
					// plus one.
					keyframeTimecode = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					awaitingKeyframe = false;
				}

				framesSinceResync++;
				// Any partial frame is dropped, so the payload of the marker packet is discarded
				// too.
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith(999 / 154, "")+framesSinceResync);
			}				
			else
			{
				long currentSequence = sequence.longValue();
				// Any number other than the last one plus one counts as a gap, including a
				// repeated or an older packet.
				if (lastSequence != -1 && lastSequence+1 != currentSequence)
				{
					gapErrorCount++;

					// After more than 30 gaps in a row, even an old or repeated number starts a
					// resync, so numbering that jumped backwards is accepted after the wait.
					if (gapErrorCount > 30)
					{
						awaitingKeyframe = true;
						framesSinceResync = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.copyValueOf("", 50 + 5)+currentSequence+Base64.endsWith(194 / 35, "")+lastSequence+Base64.endsWith(13 * 9, "")+gapErrorCount);
					}
					else if (currentSequence > lastSequence)
					{
						// A forward jump, such as 103 after 100, means packets were lost, so the
						// frame is abandoned.
						awaitingKeyframe = true;
						framesSinceResync = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith(77 - 31, "")+currentSequence+Base64.endsWith(106 - 36, "")+lastSequence+JSON.copyValueOf("", 1 + 102)+gapErrorCount);
					}
					else
					{
						// A late or repeated packet is dropped without touching lastSequence or
						// the open frame.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.copyValueOf("", 129 / 42)+currentSequence+JSON.copyValueOf("", 3 - -61)+lastSequence+JSON.copyValueOf("", 520 / 77)+gapErrorCount);
						return;
					}
					
					if (awaitingKeyframe)
					{	
						// The gap packet itself is dropped even if it carries the marker, and
						// lastSequence takes its number.
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
				else
				{		
					keyframeTimecode = rolloverTimestamp.get();
					lastSequence = sequence.longValue();
					// An in-order packet, or the first one, resets the gap count.
					gapErrorCount = 0;
				}
			
				// VP8 payload descriptor follows the RTP header and extensions
				int packetPos = extensionLen;
				// Each descriptor byte is read only after a bounds check. A truncated descriptor
				// drops the packet and leaves the open frame as it is.
				if (packetPos >= dataLen)
					return;
				
				// The byte is signed, but each flag test shifts and masks a single bit, so sign
				// extension does not change the result.
				int vp8Octet0 = data[offset+packetPos++];
				
				// In the first octet, X is bit 7, N is bit 5, S is bit 4, and the partition index
				// is bits 0 to 2.
				boolean hasExtension = (vp8Octet0 >> 7 & 0x1) == 1;
				
				@SuppressWarnings("unused")
				boolean nonRef = (vp8Octet0 >> 5 & 0x1) == 1;
				
				boolean startOfPartition = (vp8Octet0 >> 4 & 0x1) == 1;
				
				int partitionID = vp8Octet0 & 0x7;
				
				boolean hasPictureID = false;
				boolean hasTL = false;
				boolean hasTIDY = false;
				boolean hasKEYIDX = false;
				
				
				if (hasExtension)
				{
					if (packetPos >= dataLen)
						return;
					
					int vp8Octet1 = data[offset+packetPos++];
					
					// The extension octet holds the I, L, T and K flags at bits 7 down to 4, which
					// say which optional bytes follow.
					hasPictureID = (vp8Octet1 >> 7 & 0x1) == 1;
					hasTL = (vp8Octet1 >> 6 & 0x1) == 1;
					hasTIDY = (vp8Octet1 >> 5 & 0x1) == 1;
					hasKEYIDX = (vp8Octet1 >> 4 & 0x1) == 1;
				}
				
				// Picture ID
				
				boolean longPictureID = false;
				int pictureID = -1;
				if (hasPictureID)
				{
					if (packetPos >= dataLen)
						return;

					int vp8PictureId = data[offset+packetPos++];

					// The top bit M selects a 15-bit picture ID: bytes 0x81 0x23 give (0x01 << 8)
					// | 0x23 = 291.
					longPictureID = (vp8PictureId >> 7 & 0x1) == 1;
					pictureID = (vp8PictureId&0x7F);
					
					if (longPictureID)
					{
						if (packetPos >= dataLen)
							return;

						pictureID = (pictureID << 8) | (data[offset+packetPos++]&0xFF);
					}
				}
				
				if (hasTL)
				{
					if (packetPos >= dataLen)
						return;

					@SuppressWarnings("unused") int vp8TL = data[offset+packetPos++];
				}
				
	            // deal with T/Y/K data
				
				int keyIndex = -1;

				int temporalId = -1;
				if (hasTIDY || hasKEYIDX)
				{
					if (packetPos >= dataLen)
						return;
					
					int vp8TIDYKEYID = data[offset+packetPos++];
					
					// T and K share one byte, and the temporal ID is its top two bits.
					if (hasTIDY)
						temporalId = (vp8TIDYKEYID>>6)&0x3;

					if (hasKEYIDX)
						keyIndex = (vp8TIDYKEYID>>8)&0x7;
				}
				
				// When no payload is left after the descriptor, no frame is started and nothing is
				// appended.
				if (packetPos < dataLen)
				{
					startFrame(rolloverTimestamp.get());
				
					// set keyframe flag for this frame
					if (startOfPartition && partitionID == 0 && ((data[offset+packetPos]&1) == 0))
					{
						// A keyframe starts partition 0, and the low bit of its frame tag is
						// clear.
						currentPacket.setFrameType(1);
						// read the frame size from the keyframe header
						if (needsCodecConfig && (packetPos+10 < dataLen))
						{
							// Width and height are 14-bit little-endian values at bytes 6 to 9 of
							// the keyframe header, with their top 2 bits masked off, so bytes 0x80
							// 0x02 give 640. The bound check keeps index packetPos+9 inside the
							// payload.
							int width = ((data[offset+packetPos+7]&0x3F)<<8)|(data[offset+packetPos+6]&0xFF);
							int height = ((data[offset+packetPos+9]&0x3F)<<8)|(data[offset+packetPos+8]&0xFF);
							MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
							videoInfo.setCodecId(8);
							videoInfo.setVideoWidth(width);
							videoInfo.setVideoHeight(height);
							videoInfo.setDisplayWidth(width);
							videoInfo.setDisplayHeight(height);
							// Only the size of the first keyframe is recorded, since the flag is
							// cleared right after.
							track.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(videoInfo, 0, 0));
							needsCodecConfig = false;
						}
					}
					
					// The fragment covers the payload from the end of the descriptor up to
					// dataLen.
					PacketFragment fragment = new PacketFragment(data, offset+packetPos, dataLen-packetPos);

					currentPacket.addFragment(fragment);

					if (marker)
					{
						if (currentPacket != null)
						{
							sendPacket(track, currentPacket, false);				
						}
						currentPacket = null;
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Errors are logged with their stack trace, and the open frame is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(558 / 177, ""), e);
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
		// Returns -1 until keyframeTimecode is set and time sync is ready for it.
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
			ret = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
		return ret;
	}
}
