/*
 * Reassembles MPEG audio frames carried under RFC 2250 from RTP packets and writes each complete
 * frame to the track with an RTCP-synchronised timecode. handleRTPPacket reads the 4-byte
 * audio-specific header after the RTP header. A zero value there starts a new frame, whose size
 * comes from decoding its MPEG audio header. A nonzero value appends to the frame being built, but
 * only when the sequence number directly follows the previous one. The fields currentPacket,
 * frameSize, awaitingFrameStart and lastSequence carry the frame across calls, and startup makes
 * this object the timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Unwrapped timestamp of the last packet processed without an exception. It stays -1 until
	 * then, which makes getAdjTimecode return -1.
	 */
	private long adjTimecode = -1;
	/**
	 * Holds the 32-bit RTP timestamp. Its get() value is the one used for packet timecodes, RTCP
	 * conversion and getAdjTimecode.
	 */
	private RolloverLong rolRTPTimecode = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * True until a zero-offset packet arrives, and set again on a sequence gap. While it is true,
	 * continuation fragments are dropped, so a frame is never started from a middle piece.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Byte total expected for the frame being built, or -1 when no frame header has been decoded.
	 * A frame is written only once its packet size reaches this value.
	 */
	private int frameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -29 - -18));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Only audio tracks with RTP map type 14 whose lower-cased sample type starts with a
			// fixed prefix are accepted. A null sample type returns false.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 946 / 140)) && track.getRTPMapType() == 14)
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtcpBuffers, int bufferPos, int bufferLen)
	{
		super.handleRTCPPacket(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen);

		if (debugLog)
		{
			int maxDumpLen = 16;
			int dumpLen = Math.min(bufferLen, maxDumpLen);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 23 - 18) + track.getTrackId() + "" + bufferLen + JSON.copyValueOf("", 44 + 99) + DebugUtils.formatBytesShort(rtcpBuffers, bufferPos, dumpLen) + "");
		}

		// Packets that fail the SSRC check are dropped here, after the base class and the debug
		// log have already seen them.
		if (!checkRTCPSSRC(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen);
	}

	/**
	 * Creates the frame packet lazily and reuses it until currentPacket is nulled. Its timecode is
	 * therefore the one passed for the first fragment, and later arguments are ignored.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);

		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] dtpBuffers, int bufferPos, int bufferLen)
	{
		super.handleRTPPacket(remoteAddress, track, dtpBuffers, bufferPos, bufferLen);

		if (debugLog)
		{
			int maxDumpLen = 16;
			int dumpLen = Math.min(bufferLen, maxDumpLen);
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 116 + 81) + track.getTrackId() + "" + bufferLen + JSON.copyValueOf("", 46 - -59) + DebugUtils.formatBytesShort(dtpBuffers, bufferPos, dumpLen) + "");
		}

		// The receiver-report handler is fed before the SSRC check, so it also sees packets that
		// are then dropped.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, dtpBuffers, bufferPos, bufferLen);

		if (!checkRTPSSRC(remoteAddress, track, dtpBuffers, bufferPos, bufferLen))
			return;

		bufferLen = removeRTPPadding(dtpBuffers, bufferPos, bufferLen);

		rtpSequence.handleRTPPacket(track, dtpBuffers, bufferPos, bufferLen);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(dtpBuffers, bufferPos + 4, 4);
		rolRTPTimecode.set(rtpTimecode);
		int timeScale = track.getTimescale();

		setAudioCodecId(track, 2);

		try
		{
			int headersLen = 12;
			// The fixed RTP header is 12 bytes. skipRTPExtensions returns the offset past any
			// further header fields, which is where the audio-specific header begins.
			headersLen = skipRTPExtensions(dtpBuffers, bufferPos, bufferLen, headersLen);

			// parse the MPEG audio header: skip the MBZ field, then read the fragment offset
			int auOffset = 0;
			auOffset += 2;
			int mbz = BufferUtils.byteArrayToInt(dtpBuffers, bufferPos + headersLen + auOffset, 2);
			auOffset += 2;

			RTPPacket rtpPacket = null;
			// A nonzero value marks a continuation fragment. For example, if sequence 101 follows
			// lastSequence 99, awaitingFrameStart is set and the rest of the broken frame is
			// discarded until the next zero-offset packet.
			if (mbz > 0)
			{
				if (awaitingFrameStart == false)
				{
					if (rtpSequence.longValue() != lastSequence + 1)
					{
						awaitingFrameStart = true;
					}
					else
					{
						rtpPacket = getOrCreatePacket(rolRTPTimecode.get());
						rtpPacket.addFragment(new PacketFragment(dtpBuffers, bufferPos + headersLen + auOffset, bufferLen - (headersLen + auOffset)));
					}
				}
			}
			else
			{
				// Offset zero starts a frame, so any partly built frame is abandoned before the
				// new one is created.
				awaitingFrameStart = false;
				frameSize = -1;
				this.currentPacket = null;

				byte[] mp3HeaderBits = new byte[4];
				System.arraycopy(dtpBuffers, bufferPos + headersLen + auOffset, mp3HeaderBits, 0, mp3HeaderBits.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// The first four payload bytes are the MPEG audio frame header. If syncHeader
				// returns 0, no frame is started and rtpPacket stays null.
				int h = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBits, mp3HeaderData);
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);

					// The fragment added next begins with the four header bytes that were copied
					// above.
					frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData) + 4;
					rtpPacket = getOrCreatePacket(rolRTPTimecode.get());
					rtpPacket.addFragment(new PacketFragment(dtpBuffers, bufferPos + headersLen + auOffset, bufferLen - (headersLen + auOffset)));
				}
			}

			if (rtpPacket != null && frameSize != -1)
			{
				long rtpPacketTimecode = currentPacket.getTimecode();

				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, rtpPacketTimecode);

				// Without time sync the partial frame is thrown away, so output begins with the
				// first frame that starts after sync is ready.
				if (!isTimeSyncReady)
				{
					this.currentPacket = null;
					frameSize = -1;

					// waiting for time sync
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();

				}
				else
				{
					// For example, with frameSize 417 a packet of size 300 waits for more
					// fragments, while one of size 417 or more is written. The write uses the
					// latest packet's timestamp, not the first fragment's.
					if (rtpPacket.getSize() >= frameSize)
					{
						long adjRTPPacketTimecode = rtcpHandler.convertTimeSyncTimecode(rolRTPTimecode.get(), timeScale);

						if (debugLog)
							rtpPacket.setDebugLog(true);

						rtpPacket.write(track, adjRTPPacketTimecode);
						this.currentPacket = null;
						frameSize = -1;
					}
				}
			}
			// Both fields advance only when nothing above threw, so the next continuation is
			// compared with the last fully processed packet.
			lastSequence = rtpSequence.longValue();
			adjTimecode = rolRTPTimecode.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -32 - 6), ex);
		}
	}

	/**
	 * Registers the listener with this object as its timecode provider and attaches it to
	 * rtcpHandler. This has to happen before the listener can ask for timecodes.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the last processed timestamp with the track's timescale. It returns -1 if no packet
	 * has been processed or time sync is not ready for that timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		}
		return -1;
	}
}
