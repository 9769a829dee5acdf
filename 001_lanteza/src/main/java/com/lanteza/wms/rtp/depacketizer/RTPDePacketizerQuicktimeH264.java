/*
 * Rebuilds video frames from RTP packets whose payload opens with a 4-byte header of flag bits,
 * followed by an optional description block and an optional TLV block, and passes each finished
 * frame to sendPacket. handleRTPPacket drives the work. It joins description pieces from
 * consecutive packets into pendingPayload, then hands them to parsePayloadDescription, which walks
 * records and atoms and stores the matching atom's bytes as the track's codec config through
 * setCodecConfig. Media bytes collect as fragments in one RTPPacket until the RTP marker bit,
 * while lastSequence and waitForFrameStart drop data after sequence gaps. frameTimestamp, set by
 * each accepted packet, feeds getAdjTimecode once RTCP timing is ready.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and while waiting for a frame start.
	 */
	private RTPPacket packet = null;
	private byte[] pendingPayload = null;
	/**
	 * Sequence number of the last description piece appended, so only the packet right after it
	 * may continue the description; -1 when none is open.
	 */
	private long frameStartSequence = -1L;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; used by the gap handling and by
	 * getAdjTimecode.
	 */
	private long frameTimestamp = -1L;
	private long lastSequence = -1L;
	/**
	 * While true, media is discarded until a packet with the marker bit closes the current frame;
	 * startup replaces this initial value with the track's setting.
	 */
	private boolean waitForFrameStart = true;
	/**
	 * Counts packets dropped while waiting and is reset to 0 on a gap; it only appears in debug
	 * output.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric generalRtcpHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 35 * 13));
		}
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String st = track.getSampleType();
			// Accepts only video tracks whose sample type, lower-cased with the English locale so
			// the check does not depend on the default locale, begins with a fixed prefix.
			if (st != null && st.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(84 - 2, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(63 * 17, "") + track.getTrackId() + "" + length+ JSON.copyValueOf("", 27 - -34)+DebugUtils.formatBytesShort(data, offset, bytesToShow)+"");				
		}

		
		// RTCP from a source that fails the SSRC check stops here, after the base class and the
		// debug log have seen it.
		if (!checkRTCPSSRC(sourceAddress, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, data, offset, length);
	}
	
	/**
	 * Gives the track a fresh copy of the slice rather than the caller's buffer; a length of 0
	 * stores an empty array and still marks the config as received.
	 */
	public void setCodecConfig(RTPTrack track, byte[] data, int offset, int length)
	{
		synchronized(lock)
		{
			byte[] codecConfig = new byte[length];
			System.arraycopy(data, offset, codecConfig, 0, length);
			track.setCodecConfig(codecConfig);
			
			codecConfigReceived = true;
		}
	}
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once true it stays true; until then each call asks the track, so a config placed on the
		// track elsewhere is picked up as well.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a debug prefix from the stream name, or from a fixed label when track is null,
	 * followed by the current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		FastDateFormat sdf;
		Date cday = new Date();
		sdf = FastDateFormat.getInstance(JSON.copyValueOf("", 4 - 59), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		if (track == null)
			streamName = Base64.endsWith(32 - 12, "");
		else
			streamName = track.getStream().getStreamName();
		return streamName + Base64.endsWith(8 + 52, "") + sdf.format(cday) + JSON.copyValueOf("", 59 * 43);
	}

	
	/**
	 * Expects a 4-byte tag, then records from offset 8, each made of a 2-byte body size, a 2-byte
	 * type and the body. Returns at once when data is shorter than 4 bytes or the tag differs.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String res = "";
		if (data.length >= 4)
		{
			res = BufferUtils.byteArrayToString(data, 0, 4);
		}

		
		if (!res.equals(Base64.endsWith(933 / 141, "")))
			return;

		int pos = 8;
		while(pos < data.length)
		{
			int payloadSize = BufferUtils.byteArrayToInt(data, pos, 2);
			String payloadType = BufferUtils.byteArrayToString(data, pos+2, 2);
			
			try
			{
				// Only one record type carries a sample description: a 4-byte length counted from
				// descPos, a 4-byte tag, then the entry at descPos + 8.
				if (payloadType.equals(JSON.copyValueOf("", 24 + 22)))
				{
					int descPos = pos + 4;
					int descEndPos = descPos + BufferUtils.byteArrayToInt(data, descPos, 4);			
					
					String descTag = BufferUtils.byteArrayToString(data, descPos + 4, 4);
					
					if (descTag.equals(Base64.endsWith(122 + 19, "")))
					{
						int entryPos = descPos + 8;
						
						// skip the fixed-size fields of the sample description
						int fieldPos = 8;
						fieldPos += 4;
						fieldPos += 4;
						fieldPos += 4;
						fieldPos += 4;
						fieldPos += 2;
						fieldPos += 2;
						fieldPos += 4;
						fieldPos += 4;
						fieldPos += 4;
						fieldPos += 2;
						
						// length-prefixed name, read and skipped
						int nameLength = BufferUtils.byteArrayToInt(data, entryPos + fieldPos, 1);
						BufferUtils.byteArrayToString(data, entryPos + fieldPos + 1, nameLength);
						int atomOffset = fieldPos + (nameLength + 1);
						// The fixed fields add up to 42, so the name-length byte sits at entry +
						// 42. Atoms start after the name and 30 more bytes; for example,
						// nameLength 5 gives 42 + 6 + 30 = 78.
						atomOffset += 30;
												
						int atomPos = entryPos + atomOffset;
						// A size of 0, below 8, or running past data ends the walk, so a bad size
						// can never move atomPos backwards or outside the array.
						do
						{
							int atomSize = BufferUtils.byteArrayToInt(data, atomPos, 4);
							if (atomSize == 0)
								break;
							if (atomSize < 8 || atomSize > data.length - atomPos)
								break;
							
							String atomType = BufferUtils.byteArrayToString(data, atomPos + 4, 4);
							if (atomType.equals(JSON.copyValueOf("", 57 * 31)))
							{
								// The atom body, without its 8-byte header, becomes the codec
								// config; a later matching atom overwrites an earlier one.
								setCodecConfig(track, data, atomPos + 8, atomSize - 8);
							}
							
							atomPos = atomPos + atomSize;
						}while(atomPos < descEndPos);
					}
				}
			}
			catch (Exception e)
			{
				// A malformed record is logged and parsing moves on to the next record.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.copyValueOf("", 877 / 151), e);
			}
			
			// The size counts only the body, so the next record begins 4 header bytes plus size
			// later; parsing stops once at most 4 bytes remain.
			pos = pos + 4 + payloadSize;
			
			if (pos + 4 >= data.length)
				break;
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, track, data, offset, length);
		
		if (debugLog)
		{
			int bytesToShow = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(13 * 31, "") + track.getTrackId() + "" + length+ JSON.copyValueOf("", 31 * 63)+DebugUtils.formatBytesShort(data, offset, bytesToShow)+"");				
		}

		
		// The receiver report handler sees every packet, including ones the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(sourceAddress, track, data, offset, length);
				
		if (!checkRTPSSRC(sourceAddress, track, data, offset, length))
			return;
		
		int endPos = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track, data, offset, endPos);
		// Bytes 4-7 of the RTP header hold the 32-bit timestamp.
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(packetTimecode);

		setVideoCodecId(track, 7);
		
		try
		{
			boolean m = ((data[offset+1] >> 7) & 1) == 1; // marker bit
			
			int headerSize = 12;

			headerSize = skipRTPExtensions(data, offset, endPos, headerSize);

			// stapaPos marks where the next block starts, measured from the end of the RTP header,
			// just past the 4-byte payload header.
			int stapaPos = 4;
			int nalu_type_dq = (data[offset+headerSize+0] >> 2) & 3;
			// In the first header byte, p flags a description block and u picks the frame type of
			// a newly opened packet; the top bit of the next byte flags a TLV block.
			boolean u = ((data[offset+headerSize+0] >> 1) & 1) == 1;
			boolean p = (data[offset+headerSize+0] & 1) == 1;

			boolean x = ((data[offset+headerSize+1] >> 7) & 1) == 1;

			boolean y = ((data[offset+headerSize+2] >> 7) & 1) == 1;

			int z = 0;
			int a = 0;
			
			if (p) // payload description block: collect it and parse the codec config from it
			{
				int r = (data[offset+headerSize+stapaPos+0] >> 7) & 1;
				int t = (data[offset+headerSize+stapaPos+0] >> 6) & 1;
				int s = (data[offset+headerSize+stapaPos+0] >> 5) & 1;
				int i = (data[offset+headerSize+stapaPos+0] >> 4) & 1;
				boolean start = s == 1;
				boolean end = i == 1;
				
				// The block size includes its 4-byte header and is rounded up to a multiple of 4:
				// 13 becomes 16, and 16 - 4 = 12 body bytes are taken, padding included. A size
				// byte with the top bit set is sign-extended, which makes naluSize negative.
				int naluSize = (data[offset+headerSize+stapaPos+2] << 8) +(data[offset+headerSize+stapaPos+3] & 0xFF) ;
				int naluPad = 4 - (naluSize % 4);
				if (naluPad == 4)
					naluPad = 0;
				int naluSize4 = naluSize + naluPad;
				// The whole packet is dropped when the block is shorter than its header or claims
				// more bytes than remain.
				if (naluSize < 0 || naluSize4 < 4 || naluSize4 > endPos - (headerSize + stapaPos))
					return;
				// Once a codec config exists, description blocks are skipped, but stapaPos still
				// moves past them.
				if (!isCodecConfig(track))
				{
					// A start piece throws away any earlier unfinished description.
					if (start)
					{
						pendingPayload = new byte[naluSize4-4];
						System.arraycopy(data, offset+headerSize+stapaPos+4, pendingPayload, 0, pendingPayload.length);	
						frameStartSequence = sequence.longValue();
					}
					else if (pendingPayload != null && frameStartSequence != -1 && sequence.longValue() == frameStartSequence + 1)
					{
						byte[] buff = new byte[pendingPayload.length + naluSize4-4];
						System.arraycopy(pendingPayload, 0, buff, 0, pendingPayload.length);	
						System.arraycopy(data, offset+headerSize+stapaPos+4, buff, pendingPayload.length, naluSize4-4);	
						pendingPayload = buff;
						frameStartSequence = sequence.longValue();
					}
					
					// The end flag closes the description even when pieces went missing, and
					// whatever was collected is parsed; a piece with both start and end flags is
					// parsed immediately.
					if (end)
					{
						if (pendingPayload != null)
						{
							parsePayloadDescription(track, pendingPayload);
							pendingPayload = null;
						}
						frameStartSequence = -1L;
					}
				}				
				
				stapaPos = stapaPos + naluSize4;
			}

			int extSize = 0;
			
			// The TLV block is sized and rounded the same way, and only skipped; its contents are
			// never read.
			if (x )
			{
				int tlviSize = (data[offset+headerSize+stapaPos+2] << 8) +(data[offset+headerSize+stapaPos+3] & 0xFF) ;
				int tlviPad = 4 - (tlviSize % 4);
				if (tlviPad == 4)
					tlviPad = 0;
				int tlviSize4 = tlviSize + tlviPad;
				if (tlviSize < 0)
					return;
				
				extSize += tlviSize4;
			}
	
			
			if (waitForFrameStart)
			{
				// Every packet seen while waiting is discarded, including the marker packet; the
				// marker only records timestamp and sequence, so the next packet opens a fresh
				// frame.
				if (m)
				{
					frameTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFrameStart = false;
				}
				
				frameCount++;
				packet = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.copyValueOf("", -35 - 20) + frameCount);			
	
			}
			else
			{
				long seq = sequence.longValue();
				// No gap is checked while lastSequence is still -1.
				if (lastSequence != -1 && lastSequence + 1 != seq) // sequence gap
				{
					int resetPacket = 0;
					
					//skip out-of-order packets
					if (seq <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(116 + 117, "") + seq + JSON.copyValueOf("", 81 + 46) + lastSequence);
						return;
					}
					else if (lastSequence + 2 == seq) // one packet missing: flush the current packet
					{
						resetPacket = 1;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(55 * 33, "") + seq + JSON.copyValueOf("", 43 + 70) + lastSequence);									

						if (frameTimestamp == -1L || packet == null || frameTimestamp == timestamp.get())
						{
							waitForFrameStart = true;
							frameCount = 0;
						}
					}
					else
					{
						// A gap of two or more packets, such as 100 to 105, always waits for the
						// next marker.
						resetPacket = 1;
						waitForFrameStart = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(725 / 207, "") + seq + JSON.copyValueOf("", 5 * 63) + lastSequence);									

					}

					if (resetPacket == 1)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.copyValueOf("", 44 + 112));
							// A partial frame is still sent, with true as the last argument,
							// before being dropped.
							sendPacket(track, packet, true);
						}
						packet = null;
					}
					
					if (waitForFrameStart)
					{
						// When waiting resumes, this packet's media is discarded too.
						packet = null;
						return;
					}
					
				}			
				
				frameTimestamp = timestamp.get();
				lastSequence = sequence.longValue();			
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 17 * 27)+(endPos-(headerSize + stapaPos + extSize))+
								Base64.endsWith(79 - 21, "")+timestamp+
								JSON.copyValueOf("", 53 * 51)+m+
								JSON.copyValueOf("", 13 * 57)+sequence.longValue()
							);
	
				// A packet with nothing after its header blocks adds no fragment, but it can still
				// end the frame through its marker bit.
				if ((headerSize + stapaPos + extSize) < endPos)
				{
					if (packet == null)
					{
						// The packet that opens a frame fixes its type (u set gives 1, otherwise
						// 2) and its timecode.
						int frameType = u ? 1 : 2;			
	
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}
					
					PacketFragment frag = new PacketFragment(data, offset+headerSize + stapaPos + extSize, endPos - (headerSize + stapaPos + extSize));
					packet.addFragment(frag);			
				}
	
				// The marker bit ends the frame: the packet is sent with false, and the next media
				// opens a new one.
				if (m)
				{
					if (packet != null)
					{
						sendPacket(track, packet, false);				
					}
					packet = null;
				}
			}
		}
		catch (Exception e)
		{			
			// Any exception, for example an index past the end of a short packet, is logged and
			// the rest of this packet's handling is skipped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(55 * 51, ""), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// The track's setting replaces the field's initial true, so a track can skip the initial
		// wait.
		waitForFrameStart = track.isWaitForFirstEnd();
		
		// Registers generalRtcpHandler with this object as its timecode source, so RTCP events can
		// reach getAdjTimecode.
		generalRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(generalRtcpHandler);		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a frame timestamp exists and RTCP timing for it is ready; after that
		// the timestamp is converted with the track's timescale.
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
		
		return -1;		
	}
}
