/*
 * Rebuilds video frames from RTP packets by gathering all payload bytes that share one RTP
 * timestamp into an RTPPacket, and sends the previous packet as soon as a different timestamp
 * arrives. handleRTPPacket reads a 2- or 3-byte payload header, skips the bytes it indicates, and
 * adds the rest as fragments, but only while the RTCP handler reports time sync ready for that
 * timestamp. H263Utils decodes the first fragment of each frame to set its frame type. If no key
 * frame has appeared by frame maxKeyFrameGap, every keyFrameInterval-th frame from then on is
 * marked as a key frame. syncTimecode, the latest packet timestamp, feeds getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] prevPayload = null;
	private BitWriter bitWriter = null;
	private long lastFrameTimestamp = -1;
	@SuppressWarnings("unused")
	private int fragmentCount = 0;
	@SuppressWarnings("unused")
	private int fragmentOffset = 0;
	private H263Frame frame = null;
	private byte[] extraBytes = null;
	@SuppressWarnings("unused")
	private byte[] configData = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	@SuppressWarnings("unused")
	private long lastSequence = -1;
	private boolean waitForFirstEnd = false;
	@SuppressWarnings("unused")
	private int frameCount = 0;
	@SuppressWarnings("unused")
	private boolean configReceived = false;
	@SuppressWarnings("unused")
	private int skipCount = 0;
	@SuppressWarnings("unused")
	private byte[] pendingPayload = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	@SuppressWarnings("unused")
	private boolean headerParsed = false;
	@SuppressWarnings("unused")
	private long frameStartSequence = -1;
	@SuppressWarnings("unused")
	private RTPPacket pendingPacket = null;
	@SuppressWarnings("unused")
	private boolean waitForFrameStart = true;
	/**
	 * Two bytes added as a fragment ahead of the payload whenever the sst bit is set; init
	 * allocates them, so init has to run before packets arrive.
	 */
	private byte[] extraHeader = null;
	/**
	 * Number of frames sent so far; the key frame checks compare against it.
	 */
	private long frameCounter = 0;
	/**
	 * Stays -1 until a decoded key frame is seen.
	 */
	private long keyFrameIndex = -1;
	private boolean keyFrameWarned = false;
	
	/**
	 * With no key frame seen, forced key frames start at this frame count, then repeat every
	 * keyFrameInterval frames.
	 */
	private int maxKeyFrameGap = 300;
	private int keyFrameInterval = 48;
	
	public RTPDePacketizerRFC2190H263()
	{
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1365 / 226, ""));
		}
		
		extraHeader = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String st = track.getSampleType();
			if (st != null && st.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(28 - 61, "")))
				return true;
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int bytesToShow = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 33 + 121) + track.getTrackId() + "" + length+ JSON.copyValueOf("", -49 - 24)+DebugUtils.formatBytesShort(data, offset, bytesToShow)+"");				
		}

		
		if (!checkRTCPSSRC(sourceAddress, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, data, offset, length);
	}
	
	/**
	 * Opens a new frame packet only when none is pending; its type starts at 2 and its timecode is
	 * the given timestamp.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);			
			packet.setTimecode(timestamp);
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int bytesToShow = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1243 / 195, "") + track.getTrackId() + "" + length+ Base64.endsWith(778 / 181, "")+DebugUtils.formatBytesShort(data, offset, bytesToShow)+"");				
		}

		receiverReportHandler.handleRTPPacket(sourceAddress, track, data, offset, length);
				
		if (!checkRTPSSRC(sourceAddress, track, data, offset, length))
			return;
		
		int endPos = removeRTPPadding(data, offset, length);
				
		sequence.handleRTPPacket(track, data, offset, endPos);
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(packetTimecode);
		track.getTimescale();
		
		setVideoCodecId(track, 9);
		
		long ts = timestamp.get();
		syncTimecode = ts;
		// a new timestamp means the previous frame is complete
		if (packet != null && packet.getTimecode() != ts)
		{
			// The last frame is sent only when a later timestamp arrives; the marker bit plays no
			// part, and shutdown sends nothing.
			sendPacket(track, packet, false);
			frameCounter++;
			packet = null;
		}
		
		packet = getOrCreatePacket(ts);
		
		try
		{
			int headerSize = 12;
			
			headerSize = skipRTPExtensions(data, offset, endPos, headerSize);
			
			// modeA counts payload header bytes. Bit 1 of the first byte adds a third byte, bit 2
			// is sst, and bit 0 together with the top five bits of the second byte forms a 6-bit
			// skip length; for example, 1 and 00011 give 32 + 3 = 35 bytes skipped.
			int modeA = 0;			
			
			boolean f = (((data[offset+headerSize+modeA] >> 1) & 1) == 1);
			int sst = ((data[offset+headerSize+modeA] >> 2) & 1);
			int skipHigh = data[offset+headerSize+modeA] & 1;
			modeA++;
			int skipLength = (skipHigh << 5) + ((data[offset+headerSize+modeA] >> 3) & 0x1F);
			int lowBits = data[offset+headerSize+modeA] & 7;
			modeA++;
			
			if (f)
			{
				modeA++;
			}
		
			if (packet != null)
			{
				// Without RTCP time sync for this timestamp, the payload is dropped and a warning
				// check runs; the packet object stays and is sent at the next timestamp change
				// with whatever it holds.
				boolean h263SyncOk = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!h263SyncOk)
				{
					if (!h263SyncOk)
						checkRTCPMissingWarning();
				}
				else
				{
					if (skipLength > 0)
						modeA += skipLength;
					
					// Measured before the sst bytes are added, so only the frame's first media
					// bytes, at least 5 of them, are decoded for the frame type.
					boolean isFirstFragment = packet.getSize() <= 0;
					if (sst == 1)
						packet.addFragment(new PacketFragment(extraHeader));	
					
					int fragLen = endPos - (headerSize + modeA);
					if (fragLen > 0)
					{
						if (isFirstFragment && fragLen >= 5)
						{
							int frameType = 2;
							H263Frame h263Frame = H263Utils.decodeH263Header(data, offset+headerSize+modeA, fragLen);
							if (h263Frame != null)
								frameType = h263Frame.frameType;
							
							// A decoded type of 1 records the current frame number; when decoding
							// returns null the type stays 2.
							if (frameType == 1)
								keyFrameIndex = frameCounter;
							
							// no keyframe seen yet: start forcing keyframes at a fixed interval
							if (keyFrameIndex < 0 && frameCounter == maxKeyFrameGap)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(832 / 215, "")+maxKeyFrameGap);
								keyFrameWarned = true;
							}
							
							// With the defaults, frames 300, 348, 396 and so on are forced to type
							// 1. keyFrameWarned is never cleared here, so this keeps going after a
							// real key frame appears.
							if (keyFrameWarned && (((frameCounter - maxKeyFrameGap) % keyFrameInterval) == 0) )
								frameType = 1;
							
							packet.setFrameType(frameType);
						}
						
						PacketFragment frag = new PacketFragment(data, offset+headerSize+modeA, fragLen);
						packet.addFragment(frag);			
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(7 - 2, ""), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		// Registers rtcpEventHandler with this object as its timecode source.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has arrived and RTCP time sync is ready for the latest
		// timestamp.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		
		return -1;		
	}	
	
}
