/*
 * Rebuilds MPEG-4 video frames from RTP packets and writes each one to the track. Packets sharing
 * an RTP timestamp are collected into currentPacket with their whole payload. When a packet with a
 * new timestamp arrives, the previous group is finished: the codec config is taken from the track
 * or the frame and sent once, and the frame is formatted and written. The new packet then starts a
 * fresh group. The group before the first timestamp change is discarded, and startup makes this
 * object the timecode provider used by getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long adjTimecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong rolRTPTimecode = new RolloverLong(32);

	/**
	 * True until the first timestamp change. The group collected before then is dropped because
	 * its earlier packets may have been missed.
	 */
	private boolean awaitingFrameStart = true;
	private byte[] codecConfig = null;
	/**
	 * Ensures the config is stored on the track and written as a packet only once.
	 */
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(23 * 35, ""));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Any video track whose lower-cased sample type starts with the fixed prefix is
			// accepted; no RTP map type is checked.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 229 / 33)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(13 + 18, "") + track.getTrackId() + "" + bufferLen + JSON.copyValueOf("", 23 * 39) + DebugUtils.formatBytesShort(rtcpBuffers, bufferPos, dumpLen) + "");
		}

		// Packets that fail the SSRC check are dropped after the base class and the debug log have
		// seen them.
		if (!checkRTCPSSRC(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpBuffers, bufferPos, bufferLen);
	}

	/**
	 * Creates the group packet lazily and keeps its first timecode until currentPacket is nulled.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 123 / 37) + track.getTrackId() + "" + bufferLen + Base64.endsWith(9 * 23, "") + DebugUtils.formatBytesShort(dtpBuffers, bufferPos, dumpLen) + "");
		}

		// Fed before the SSRC check, so the receiver-report handler also sees packets that are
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

		setVideoCodecId(track, 10);

		long packetTimecode = rolRTPTimecode.get();
		adjTimecode = packetTimecode;

		// For example, with packets stamped 3000, 3000 and 6003, the third packet finishes the
		// 3000 group before its payload starts the 6003 group. The last frame waits for a later
		// timestamp.
		if (currentPacket != null && currentPacket.getTimecode() != packetTimecode)
		{
			if (!awaitingFrameStart)
			{
				// The timecode is converted without checking time sync first.
				long adjNalPacketTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				if (codecConfig == null)
				{
					// Config from the track is preferred. Only when the track has none is it
					// extracted from the finished frame, and this is retried on each frame until
					// it succeeds.
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (mpeg4CodecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", -38 - -55) + mpeg4CodecConfigInfo.toString());
					}
				}

				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjNalPacketTimecode, codecConfig);
					codecConfigPending = false;
				}

				// Frames finished before any config exists, or ones formatPacket does not mark
				// ready, are dropped.
				boolean writeReady = MPEG4Utils.formatPacket(currentPacket, codecConfig);

				if (codecConfig != null && writeReady == true)
					currentPacket.write(track, adjNalPacketTimecode);
			}

			// This is reached whether or not the group was written, which ends the initial discard
			// phase.
			awaitingFrameStart = false;
			this.currentPacket = null;
		}

		if (currentPacket == null)
			currentPacket = getOrCreatePacket(packetTimecode);

		try
		{
			int appDataOffset = 12;
			// The payload begins after the 12-byte fixed RTP header and any fields that
			// skipRTPExtensions skips.
			appDataOffset = skipRTPExtensions(dtpBuffers, bufferPos, bufferLen, appDataOffset);

			// No payload header is parsed, so headerOffset stays 0 and everything after the RTP
			// header is appended.
			int headerOffset = 0;

			RTPPacket mp4Packet = currentPacket;
			if (mp4Packet != null)
			{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, mp4Packet.getTimecode());

				// Without time sync the payload is dropped, but the group stays open until the
				// timestamp changes.
				if (!isTimeSyncReady)
				{
					// waiting for time sync
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int appDataLen = bufferLen - (appDataOffset + headerOffset);
					if (appDataLen > 0)
						mp4Packet.addFragment(new PacketFragment(dtpBuffers, bufferPos + appDataOffset + headerOffset, appDataLen));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 17 * 19), ex);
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
	 * packet arrives or while time sync is not ready.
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
