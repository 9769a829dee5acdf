/*
 * Receives RTP and RTCP packets for a video track whose lowercased sample type starts with a fixed
 * prefix. RTCP packets pass an SSRC check and then go to the shared rtcpHandler. RTP packets go
 * through the receiver report, the SSRC check, padding removal, sequence tracking and the rollover
 * timestamp, and set the track's video codec id to 2. The payload is then printed and its first
 * bits are read. startup registers this object as the RTCP timecode provider that getAdjTimecode
 * serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until it is assigned, and getAdjTimecode returns -1 while it is -1.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpTimecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpContextItem)
	{
		super.init(rtpContext, rtpContextItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-7 - -57, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// Locale.ENGLISH keeps the lowercasing the same whatever the default locale is.
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(JSON.copyValueOf("", 3 * 33)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 5 - -60) + track.getTrackId() + "" + n + JSON.copyValueOf("", 23 * 55) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		// Packets from another source are dropped here: the base class has already seen them, but
		// the RTCP handler never does.
		if (!checkRTCPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, n);
	}
		
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int n)
	{
		super.handleRTPPacket(socketAddress, track, data, offset, n);

		if (debugLog)
		{
			int logLen = Math.min(n, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-46 - -9, "") + track.getTrackId() + "" + n + Base64.endsWith(7 * 53, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		// send RR
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, n);

		// The receiver report above sees every packet, including those this SSRC check then drops.
		if (!checkRTPSSRC(socketAddress, track, data, offset, n))
		{
			return;
		}

		int dataLen = removeRTPPadding(data, offset, n);
		
		sequence.handleRTPPacket(track, data, offset, dataLen);
		
		int timestampOffset = 4;
		long timestamp = BufferUtils.byteArrayToLong(data, offset + timestampOffset, 4);
		rolloverTimestamp.set(timestamp);
		int timescale = track.getTimescale();

		setVideoCodecId(track, 2);

		try
		{
	    	System.out.println(DebugUtils.formatBytes(data, offset, Math.min(dataLen, 128)));
			System.out.println(JSON.copyValueOf("", -41 - -60) + rolloverTimestamp.get() + Base64.endsWith(7 * 63, "") + dataLen + Base64.endsWith(268 / 47, "") + sequence.longValue());

			int fixedHeaderLen = 12;
			// Returns the payload start relative to offset, past the 12-byte fixed header and any
			// extensions.
			int extensionLen = skipRTPExtensions(data, offset, dataLen, fixedHeaderLen);
			int fragmentOffset = 0;
			
			BitReader bitReader = new BitReader(data, offset+dataLen);
			// Positions are counted in bits, and shifting the byte count left by 3 multiplies it
			// by 8. With offset 0 and a 12-byte header this skips 96 bits, to the first payload
			// byte.
			bitReader.skip(((offset+extensionLen+fragmentOffset)<<3));
			// Skips one payload bit, then reads three one-bit fields and discards their values.
			bitReader.skip(1);

			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		}
		catch(Exception e)
		{
			// A parse failure is logged with its stack trace, and the packet is otherwise ignored.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(65 - 3, ""), e);
		}
	}
	
	public void startup(RTPTrack track)
	{
	    waitForFirstEnd = track.isWaitForFirstEnd();

		// Registering this object lets the RTCP listener call getAdjTimecode, so startup must run
		// before RTCP timing is used.
		rtcpTimecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpTimecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		// Converts only once a timecode exists and the handler reports time sync ready for it;
		// otherwise returns -1.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			ret = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return ret;
	}
}
