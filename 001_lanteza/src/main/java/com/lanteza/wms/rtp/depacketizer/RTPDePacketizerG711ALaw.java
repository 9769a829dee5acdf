/*
 * Turns RTP audio packets whose sample type matches one of two prefixes into outgoing audio
 * packets, one per fixed-size run of samples, stamped with RTCP-synchronised timecodes. canHandle
 * picks the codec id from the track's sample type. startup registers this object as the RTCP
 * timecode provider and reads its properties. handleRTPPacket then checks the SSRC, strips padding
 * and header extensions and reads the RTP timestamp; once RTCP time sync is ready, it splits the
 * payload and writes each piece to the track. The last RTP timestamp seen is kept so
 * getAdjTimecode can report the converted current time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence packetSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean active = true;
	/**
	 * Set by canHandle to 7 or 8 from the sample type; 0 means not yet chosen, and handleRTPPacket
	 * then tries to choose it again.
	 */
	private int audioCodecId = 0;
	/**
	 * Samples per channel in each output packet, overridable in startup; a value of 0 or below
	 * sends each RTP payload as a single packet.
	 */
	private int samplesPerPacket = 160;
	/**
	 * Timing-log state: elapsedSamples counts chunk bytes written since the first logged chunk,
	 * anchored by startTimecode and startTimeMillis.
	 */
	private long elapsedSamples = 0;
	private long startTimecode = -1;
	private long startTimeMillis = -1;
	private boolean logTiming = false;

	public void init(RTPContext depacketizerContext, RTPDePacketizerItem item)
	{
		super.init(depacketizerContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(435/137, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType == null)
			{
				return false;
			}

			boolean canHandle = false;
			// Only the lowercased prefix of the sample type is compared, so anything after the
			// prefix is ignored.
			if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(122-41, "")))
			{
				audioCodecId = 7;
				canHandle = true;
			}
			else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 22+103)))
			{
				audioCodecId = 8;
				canHandle = true;
			}

			return canHandle;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(address, track, data, offset, length);

		if (debugLog)
		{
			int logLen = Math.min(length,16); 
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 16 -2) + track.getTrackId() + "" + length + JSON.copyValueOf("", 22+117) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		// Packets failing the SSRC check stop here, after the base class has already seen them.
		if (!checkRTCPSSRC(address, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(address, track, data, offset, length);

		if (debugLog)
		{
			int logLen = Math.min(length,16); 
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 55*3) + track.getTrackId() + "" + length + Base64.endsWith(629/112, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		// Receiver-report bookkeeping sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);

		if (!checkRTPSSRC(address, track, data, offset, length))
			return;
		
		// Padding is removed first so sequence tracking and the payload length both use the
		// trimmed length.
		length = removeRTPPadding(data, offset, length);

		packetSequence.handleRTPPacket(track, data, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(timestamp);

		int timescale = track.getTimescale();

		int channelCount = track.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;
		
		// Base value 2, bit 0 for two or more channels, bits 2-3 by rate band; e.g. 16000 Hz
		// stereo gives 2|1|8 = 11, while 8000 Hz mono stays 2.
		byte frameType = 2;
		if(channelCount >= 2)
			frameType |= 1;

		if(timescale > 22050)
			frameType |= 0xC;
		else if(timescale > 11025)
			frameType |= 0x8;
		else if(timescale > 8000)
			frameType |= 0x4;

		setAudioCodecId(track, audioCodecId);

		try
		{
			// skip the 12 byte RTP header and any header extensions
			int offsetAdj = skipRTPExtensions(data, offset, length, 12);
			offsetAdj += (byte) 0;
			length = length - (offsetAdj);
			offset += offsetAdj;

			// Fallback: choose the codec id here from the sample type if canHandle did not set
			// one.
			if (audioCodecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.endsWith(76+34, "")))
						audioCodecId = 7;
					else if (sampleType.toLowerCase().startsWith(JSON.copyValueOf("", 125-18))) 
						audioCodecId = 8;
				}
			}

			long timecode = rolloverTimestamp.get();

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			// Until RTCP time sync is ready the payload is dropped and only the missing-RTCP
			// warning check runs; lastTimecode is still updated below.
			if (!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				int bytesWritten = 0;
				int tsInc;
				// Each pass writes samplesPerPacket*channelCount bytes, the last chunk clipped to
				// what remains of this payload length.
				int tsIncLeft = length;

				// The do-while runs at least once, so an empty payload still writes one
				// zero-length packet.
				do
				{
					// Example: a 400-byte mono payload with 160 samples per packet gives chunks of
					// 160, 160 and 80 bytes at timecodes t, t+160 and t+320.
					tsInc = samplesPerPacket > 0 ? (samplesPerPacket * channelCount) : tsIncLeft;
					if(tsInc > tsIncLeft-bytesWritten)
						tsInc = tsIncLeft-bytesWritten;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(audioCodecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);
					
					// Each chunk's RTP timecode is mapped through the RTCP time sync before
					// writing.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);

					if (logTiming)
					{
						long currTimeMillis = System.currentTimeMillis();
						if(startTimecode < 0)
						{
							startTimecode = timecode;
							startTimeMillis = currTimeMillis;
						}
						else
						{
							elapsedSamples += tsInc;
						}
						
						// Expected wall clock from counted samples; e.g. 8000 elapsed at timescale
						// 8000 is 1000 ms after the start.
						long wallclockTimeMillis = startTimeMillis + ((elapsedSamples * 1000L) / timescale);
						
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-50-(-18), "")+track.getStream().getStreamName()+JSON.copyValueOf("", 47*39)+timecode+""+(startTimecode+elapsedSamples)+JSON.copyValueOf("", 1090/187)+(timecode-(startTimecode+elapsedSamples))+""+Base64.endsWith(15-(-13), "")+currTimeMillis+""+wallclockTimeMillis+JSON.copyValueOf("", 55*51)+(currTimeMillis-wallclockTimeMillis)+""); 
					}

					PacketFragment fragment = new PacketFragment(data, offset + bytesWritten, tsInc);
					currentPacket.addFragment(fragment);
					packetCount++;

					if (debugLog)
						currentPacket.setDebugLog(true);

					currentPacket.write(track, adjTimecode);
					
					bytesWritten += tsInc; 
					// The timecode advances in samples per channel, so a stereo chunk advances by
					// half its byte count.
					timecode += tsInc / channelCount;
					
				}
				while(bytesWritten < tsIncLeft);
			}

			// Per-packet state is cleared; lastTimecode keeps the unsplit RTP timestamp for
			// getAdjTimecode.
			currentPacket = null;
			packetCount = 0;

			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// Any failure while splitting or writing is logged at debug level, and the rest of
			// that payload is dropped.
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 29+3) + e.toString());
		}

	}

	public void startup(RTPTrack track)
	{
		// The provider is set before the listener is registered, so RTCP events can query this
		// object's timecode.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		// Until startup runs, the field defaults apply.
		samplesPerPacket = properties.getPropertyInt(JSON.copyValueOf("", 226/72), samplesPerPacket);
		logTiming = properties.getPropertyBoolean(JSON.copyValueOf("", 119+26), logTiming);
	}

	public void shutdown(RTPTrack track)
	{}

	// IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack track)
	{
		// A result of -1 means no RTP packet has been handled yet or time sync is not ready.
		if (lastTimecode == -1)
		{
			return -1;
		}

		if (!rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return -1;
		}

		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

	}
}
