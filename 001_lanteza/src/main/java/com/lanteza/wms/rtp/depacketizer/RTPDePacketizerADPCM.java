/*
 * Depacketizes audio RTP tracks whose sample type starts with a fixed prefix, writing each RTP
 * payload as one audio packet with codec id 0. RTCP packets are checked by SSRC and then passed to
 * the shared RTCP handler. RTP packets first feed the receiver-report statistics, then go through
 * SSRC, padding and sequence handling, and are timed through the handler's sync base. startup
 * registers a generic SDES event handler that uses this object as its timecode provider.
 * getAdjTimecode reports the last RTP timestamp in sync time.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Last unwrapped RTP timestamp, or -1 before the first packet. getAdjTimecode reads it.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);		
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;

	public RTPDePacketizerADPCM()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 258 / 79));
	}

	/**
	 * Accepts audio tracks whose sample type matches the prefix, ignoring case. A null sample type
	 * is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(51 * 29, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int off, int bytesRead)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, data, off, bytesRead);
		
		if (debugLog)
		{
			int debugCount = Math.min(bytesRead, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(645 / 127, "")+rtpTrack.getTrackId()+""+bytesRead+JSON.copyValueOf("", 717 / 123)+DebugUtils.formatBytesShort(data, off, debugCount)+"");
		}

		// RTCP packets from an unexpected SSRC never reach the RTCP handler.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, off, bytesRead))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, off, bytesRead);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int off, int bytesRead)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, off, bytesRead);

		if (debugLog)
		{
			int debugCount = Math.min(bytesRead, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 53 * 21)+rtpTrack.getTrackId()+""+bytesRead+JSON.copyValueOf("", 71 + 69)+DebugUtils.formatBytesShort(data, off, debugCount)+"");
		}
		
		// Called before the SSRC check, so receiver statistics also see packets that the check
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, off, bytesRead);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, off, bytesRead))
			return;
		
		// Trailing padding is removed, and bytesRTP is used as the packet length from here on.
		int bytesRTP = removeRTPPadding(data, off, bytesRead);
		
		rtpSequence.handleRTPPacket(rtpTrack, data, off, bytesRTP);

		// The RTP timestamp in bytes 4-7 is unwrapped past 32-bit rollover.
		long timestamp = BufferUtils.byteArrayToLong(data, off + 4, 4);
		timecodeRollover.set(timestamp);

		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 0);
		
		try
		{
			int numVideoExtensions = 0; 
			
			int rtpHeaderBytes = 12;
			//deal with any RTP extensions (skip them)
			rtpHeaderBytes = skipRTPExtensions(data, off, bytesRTP, rtpHeaderBytes);

			// currentPacket is cleared at the end of every call, so each RTP packet starts a fresh
			// audio packet.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				
				// Header byte example: mono at 16000 Hz gives 0x02, then 0x02|0x08 = 0x0a. Stereo
				// at 44100 Hz gives 0x03|0x0c = 0x0f.
				int audioChannelsMask = 0x02 + (channelCount - 1);
				
				if (timescale > 22050)
					audioChannelsMask = (byte)(audioChannelsMask | 0x0c);
				else if (timescale > 11025)
					audioChannelsMask = (byte)(audioChannelsMask | 0x08);
				else if (timescale > 8000)
					audioChannelsMask = (byte)(audioChannelsMask | 0x04);

				System.out.println(JSON.copyValueOf("", 7 + 38)+timescale+""+channelCount+""+Integer.toHexString(audioChannelsMask & 0xff));
				
				currentPacket.setFrameType(audioChannelsMask);
				currentPacket.setTimecode(timecodeRollover.get());

			}
			
			// The payload starts after the header and its extensions. The off terms cancel, so its
			// length is bytesRTP minus rtpHeaderBytes.
			PacketFragment fragment = new PacketFragment(data, off + rtpHeaderBytes + numVideoExtensions, bytesRTP - ((off + rtpHeaderBytes + numVideoExtensions)-off));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Each RTP packet is treated as a complete audio frame.
			boolean isPacketComplete = true;

			// Until sync is ready, packets are dropped and only the missing-RTCP warning check
			// runs. After that, each packet's timestamp is converted to ms and written.
			boolean RTCPReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

			if (!RTCPReady)
			{   
				if (!RTCPReady)
					checkRTCPMissingWarning();
			}
			else
			{
				
				if (isPacketComplete)
				{					
					long timecode = -1;
					timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
					
					if (debugLog)
					{
						currentPacket.setDebugLog(true);
					}
					
					currentPacket.write(rtpTrack, timecode);
					
				}
			}
			// The state is reset whether the packet was written or dropped.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, so the next packet is processed normally.
			WMSLoggerFactory.getLogger(null).debug (JSON.copyValueOf("", 1 - -13)+e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The SDES handler has to be registered before RTCP arrives, or early SDES items reach no
		// listener.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	/**
	 * Returns -1 before the first RTP packet and while sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode == -1)
			return -1;
		
		long adjTimecode = -1;
		if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return adjTimecode;
	}
	
}
