/*
 * Rebuilds MPEG-2 video frames from RTP packets that carry the RFC 2250 video-specific header and
 * writes each frame to the track. Packets are grouped by RTP timestamp. When a packet with a new
 * timestamp arrives, the group held in currentPacket is finished first: the codec config is
 * extracted and sent once, then the packet is formatted, written and optionally appended to a dump
 * file. After that, the new packet's header is parsed and its payload starts a fresh group. The
 * first group after start is always discarded, and startup makes this object the timecode provider
 * used by getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Set to every packet's unwrapped timestamp before parsing. getAdjTimecode converts it once
	 * time sync is ready.
	 */
	private long adjTimecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong rolRTPTimecode = new RolloverLong(32);

	/**
	 * True until the first timestamp change. The group collected before then is dropped because
	 * its earlier packets may have been missed.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Taken from the first finished frame that yields codec bytes and then kept.
	 * codecConfigPending makes sure it is sent to the track only once.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;

	private String dumpFilePath = Base64.endsWith(1 + 60, "");
	/**
	 * Dumping is off unless this flag is changed. When it is on, init deletes any old file and
	 * every written frame is appended to it.
	 */
	private boolean dumpEnabled = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-50 - 22, ""));

		if (dumpEnabled)
		{
			try
			{
				File outFile = new File(dumpFilePath);
				if (outFile.exists())
					outFile.delete();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// No RTP map type is checked; any video track whose lower-cased sample type starts
			// with the fixed prefix is accepted.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(756 / 162, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-23 - -29, "") + track.getTrackId() + "" + bufferLen + Base64.endsWith(53 + 56, "") + DebugUtils.formatBytesShort(rtcpBuffers, bufferPos, dumpLen) + "");
		}

		// Packets that fail the SSRC check are dropped after the base class and the debug log have
		// seen them.
		if (!checkRTCPSSRC(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen);
	}

	/**
	 * Creates the group packet lazily with the given timecode and returns the existing one until
	 * currentPacket is nulled.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(17 * 3, "") + track.getTrackId() + "" + bufferLen + JSON.copyValueOf("", 13 + 46) + DebugUtils.formatBytesShort(dtpBuffers, bufferPos, dumpLen) + "");
		}

		// Fed before the SSRC check, so the receiver-report handler also counts packets that are
		// then dropped.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, dtpBuffers, bufferPos, bufferLen);

		if (!checkRTPSSRC(remoteAddress, track, dtpBuffers, bufferPos, bufferLen))
			return;

		bufferLen = removeRTPPadding(dtpBuffers, bufferPos, bufferLen);

		rtpSequence.handleRTPPacket(track, dtpBuffers, bufferPos, bufferLen);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(dtpBuffers, bufferPos + 4, 4);

		rolRTPTimecode.set(rtpTimecode);
		int timeScale = track.getTimescale();

		setVideoCodecId(track, 11);

		long packetTimecode = rolRTPTimecode.get();
		adjTimecode = packetTimecode;

		// A new timestamp ends the previous frame. For example, with packets stamped 3000, 3000
		// and 6003, the third packet finishes the 3000 group before its own payload starts the
		// 6003 group. The last frame is written only when a later timestamp arrives.
		if (currentPacket != null && currentPacket.getTimecode() != packetTimecode)
		{
			if (awaitingFrameStart == false)
			{
				// The timecode is converted even when time sync is not ready, and the write below
				// does not check sync again.
				long adjNalPacketTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (mpeg2CodecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 43 * 11) + mpeg2CodecConfigInfo.toString());
					}
				}

				// Before the first frame write, the config is stored on the track, the stream's
				// sent-metadata flag is reset, and a config packet is written at this frame's
				// timecode.
				if (codecConfig != null && codecConfigPending == true)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjNalPacketTimecode, codecConfig);
					codecConfigPending = false;
				}

				// A frame is written only when a config exists and formatPacket reports it ready.
				// Frames finished before any config is found are therefore dropped.
				boolean writeReady = MPEG2Utils.formatPacket(currentPacket, codecConfig);

				if (codecConfig != null && writeReady == true)
				{
					currentPacket.write(track, adjNalPacketTimecode);

					if (dumpEnabled)
					{
						try
						{
							File outFile = new File(dumpFilePath);
							// Seeks to the end of the dump file and appends each fragment's bytes
							// in order. Any I/O error is silently ignored.
							RandomAccessFile randomFile = new RandomAccessFile(outFile, JSON.copyValueOf("", 152 / 32));
							randomFile.seek(randomFile.length());

							for (IPacketFragment fragment : currentPacket.getFragments())
							{
								randomFile.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}

							randomFile.close();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}

			// This is reached whether or not the old group was written, so after the first
			// timestamp change every later group is eligible to be written.
			awaitingFrameStart = false;
			this.currentPacket = null;
		}

		// The new packet's payload goes into a group created with the new packet's own timestamp.
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(packetTimecode);

		try
		{
			int appDataOffset = 12;
			// The payload offset starts after the 12-byte fixed RTP header and any further header
			// fields that skipRTPExtensions skips.
			appDataOffset = skipRTPExtensions(dtpBuffers, bufferPos, bufferLen, appDataOffset);

			// parse the MPEG Headers

			int headerOffset = 0;

			// Bit 2 of the first byte of the 4-byte video-specific header flags a following
			// extension block. The second byte is skipped without being read.
			int E = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 2) & 0x01) == 1 ? 1 : 0;
			headerOffset++;
			headerOffset++;
			// Each header byte is read only if it lies inside the packet. A packet too short for
			// the whole header adds no payload.
			if (appDataOffset + headerOffset < bufferLen)
			{
				int FBV = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 7) & 0x01) == 1 ? 1 : 0;
				int BFR = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 6) & 0x01) == 1 ? 1 : 0;
				int FFV = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 5) & 0x01) == 1 ? 1 : 0;
				int BFC = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 4) & 0x01) == 1 ? 1 : 0;
				int FCD = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 3) & 0x01) == 1 ? 1 : 0;
				// BCD takes the low three bits of the third header byte, and that value sets the
				// frame type below.
				int BCD = (dtpBuffers[bufferPos + appDataOffset + headerOffset]) & 0x07;

				headerOffset++;

				if (appDataOffset + headerOffset < bufferLen)
				{
					int TR = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 7) & 0x01) == 1 ? 1 : 0;
					int FCT = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 4) & 0x07);
					int FPT = ((dtpBuffers[bufferPos + appDataOffset + headerOffset] >> 3) & 0x01) == 1 ? 1 : 0;
					int PCT = ((dtpBuffers[bufferPos + appDataOffset + headerOffset]) & 0x07);
					headerOffset++;

					// At least one byte must follow the 4-byte header.
					if (appDataOffset + headerOffset < bufferLen)
					{
						// With the extension flag set, another 4-byte block follows. Bit 6 of its
						// first and fourth bytes decides whether 4 more bytes and a variable block
						// are skipped. If any skip reaches the packet end, the method returns
						// without adding payload.
						if (E == 1)
						{
							// look for extra header extension
							int T0 = ((dtpBuffers[bufferPos + appDataOffset + headerOffset + 0] >> 6) & 0x01) == 1 ? 1 : 0;
							int T1 = ((dtpBuffers[bufferPos + appDataOffset + headerOffset + 3] >> 6) & 0x01) == 1 ? 1 : 0;

							headerOffset += 4;

							if (appDataOffset + headerOffset >= bufferLen)
								return;

							if (T1 == 1)
							{
								headerOffset += 4;
								if (appDataOffset + headerOffset >= bufferLen)
									return;
							}
							if (T0 == 1)
							{
								// The variable block length is the byte at the current offset
								// times 4. For example, a value of 3 skips 12 bytes.
								int NHBS = (dtpBuffers[bufferPos + appDataOffset + headerOffset] & 0xFF) << 2;
								headerOffset += NHBS;
								if (appDataOffset + headerOffset >= bufferLen)
									return;
							}
						}

						RTPPacket mpegPacket = currentPacket;
						if (mpegPacket != null)
						{
							int frameType = 2;
							// picture type: the P field, low 3 bits of the third header byte (RFC 2250 3.4)
							if (BCD == 1)
								frameType = 1;
							else if (BCD == 3 || BCD == 4)
								frameType = 3;
							// This is set on every parsed packet, so the last parsed packet of a
							// group decides its type. BCD values other than 1, 3 and 4 keep type
							// 2.
							mpegPacket.setFrameType(frameType);

							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, mpegPacket.getTimecode());

							// Without time sync the payload is dropped but the group stays open.
							// Its packet is still passed to formatPacket when the timestamp
							// changes.
							if (!isTimeSyncReady)
							{
								// waiting for time sync
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Only a positive payload length is added as a fragment.
								int appDataLen = bufferLen - (appDataOffset + headerOffset);
								if (appDataLen > 0)
									mpegPacket.addFragment(new PacketFragment(dtpBuffers, bufferPos + appDataOffset + headerOffset, appDataLen));
							}
						}
					}
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 27 + 7), ex);
		}

	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Converts the latest packet timestamp with the track's timescale. It returns -1 before any
	 * packet arrives or while time sync is not ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		return -1;
	}
}
