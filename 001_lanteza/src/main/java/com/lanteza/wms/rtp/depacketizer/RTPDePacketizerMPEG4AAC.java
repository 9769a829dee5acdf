/*
 * Reassembles AAC audio frames from RTP packets whose payload starts with an AU-headers section,
 * and writes each frame with a timecode adjusted by RTCP time sync. handleRTPPacket checks the
 * SSRC and strips padding and extensions. It loads the AU-header bit widths from track info until
 * they are usable, then walks the headers with a BitReader to get each AU's size and timing
 * deltas. timecodeCounter holds the packet's RTP timestamp as the loop advances it per AU; its
 * final value becomes lastTimecode, which getAdjTimecode converts for RTCP listeners. startup
 * registers this object as that timecode provider with the RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Cleared on the first frame that passes time sync, whether or not the track had a codec
     * config at that moment, so the config is written at most once.
     */
    private boolean codecConfigNeeded = true;
  
    private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
  
	/**
	 * Frame under assembly; reset to null after it is written or when time sync is not ready, so
	 * fragments never carry over to a later frame.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Stays false, and the parameters below are re-read on every packet, until auSizeBits +
	 * timestampLength is positive.
	 */
	private boolean configLoaded = false;
	
	private int sizeLength = 0;
	/**
	 * Byte count derived from sizeLength and added into each AU's data start; remains 0 when
	 * sizeLength is 0.
	 */
	private int auHeaderSize = 0;
	private int fixedAuSize = 0;
	private int frameDuration = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int auSizeBits = 0;
	private int timestampLength = 0;
	private int timestampDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int rapDeltaLength = 0;
	private int randomAccessIndicationLength = 0;
	private int auxiliaryDataLength = 0;
	/**
	 * -1 until the first packet completes, and getAdjTimecode returns -1 while it is.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with a width of 32, matching the 32-bit RTP timestamp field it is set from.
	 */
	private RolloverLong timecodeCounter = new RolloverLong(32);
  
    private boolean rtpTimestampEnabled = false;
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem handlerItem) 
	{
		super.init(rtpContext, handlerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 94 + 50));

	    // Defaults to the field's current value, false, when the property is absent.
	    rtpTimestampEnabled = properties.getPropertyBoolean(Base64.endsWith(913 / 146, ""), rtpTimestampEnabled);
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack) 
	{
		return rtpTrack.isAudio();
	}

	@Override
	public void handleRTCPPacket(SocketAddress origPacketSender, RTPTrack rtpTrack, byte[] packet, int offset, int len) 
	{
		super.handleRTCPPacket(origPacketSender, rtpTrack, packet, offset, len);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(952 / 224, "")+rtpTrack.getTrackId()+""+len+JSON.copyValueOf("", 17 - 56)+DebugUtils.formatBytesShort(packet, offset, Math.min(len, 16))+"");
		
		if (!checkRTCPSSRC(origPacketSender, rtpTrack, packet, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(origPacketSender, rtpTrack, packet, offset, len);
	}
	
	/**
	 * Falls back to defaultValue both when the key is absent and when its value does not parse,
	 * e.g. "abc" yields defaultValue.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String key, int defaultValue)
	{
		int retVal = defaultValue;
		String infoStr = rtpTrack.getTrackInfo(key);
		if (infoStr != null)
		{
			try
			{
				retVal = Integer.parseInt(infoStr);
			}
			catch(Exception e)
			{
				retVal = defaultValue;
			}
		}
		return retVal;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress origPacketSender, RTPTrack rtpTrack, byte[] packet, int offset, int len) 
	{
		super.handleRTPPacket(origPacketSender, rtpTrack, packet, offset, len);
	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 78 - 69)+rtpTrack.getTrackId()+""+len+JSON.copyValueOf("", -14 - -8)+DebugUtils.formatBytesShort(packet, offset, Math.min(len, 16))+"");
		
		// Runs before the SSRC check, so the receiver report sees packets that the check then
		// rejects.
		receiverReportHandler.handleRTPPacket(origPacketSender, rtpTrack, packet, offset, len);
		
		if (!checkRTPSSRC(origPacketSender, rtpTrack, packet, offset, len))
			return;
		
		// All later bounds checks use this padding-free length rather than len.
		int trimmedLen = removeRTPPadding(packet, offset, len);
		
		rtpSequence.handleRTPPacket(rtpTrack, packet, offset, trimmedLen);
		
		// Header bytes 4–7 hold the RTP timestamp; every AU timecode in this packet is derived
		// from this value.
		long rtpTimestamp = BufferUtils.byteArrayToLong(packet, offset+4, 4);
		timecodeCounter.set(rtpTimestamp);
		
		setAudioCodecId(rtpTrack, 10);
        
		try
		{
			// The marker is the top bit of the second header byte; it is only used in the debug
			// log.
			boolean rtpMarker = ((((int)packet[offset+1]>>7)&0x01) == 1);   
			int rtpHeaderSize = 12;
			
	        // curOffset is relative to offset and points past the fixed 12-byte header and any
	        // extension.
	        int curOffset = skipRTPExtensions(packet, offset, trimmedLen, rtpHeaderSize);

			if (!configLoaded)
			{
				sizeLength = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", -16 - -50), 0);
				fixedAuSize = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", 61 * 57), 0);
				frameDuration = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", 66 + 76), 0);
				indexLength = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", -59 - -60), 0);
				indexDeltaLength = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", 507 / 131), 0);
				auSizeBits = getTrackInfoInt(rtpTrack, Base64.endsWith(53 * 11, ""), 0);
				timestampLength = getTrackInfoInt(rtpTrack, Base64.endsWith(3 + 117, ""), 0);
				timestampDeltaLength = getTrackInfoInt(rtpTrack, Base64.endsWith(47 * 57, ""), 0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, JSON.copyValueOf("", 47 - -25), 0);
				rapDeltaLength = getTrackInfoInt(rtpTrack, Base64.endsWith(185 / 48, ""), 0);
				randomAccessIndicationLength = getTrackInfoInt(rtpTrack, Base64.endsWith(193 / 42, ""), 0);
				auxiliaryDataLength = getTrackInfoInt(rtpTrack, Base64.endsWith(4 + 73, ""), 0);
				
				// Rounds sizeLength up to whole bytes and adds 2, e.g. 13 bits gives 1 + 1 + 2 =
				// 4.
				if (sizeLength > 0)
					auHeaderSize = (sizeLength/8) + ((sizeLength % 8) > 0 ? 1:0) + 2;		

				if ((auSizeBits + timestampLength) > 0)
					configLoaded = true;
				
				if (configLoaded && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(940 / 159, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1402 / 219, "")+fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(25 + 110, "")+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 29 * 35)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 320 / 92)+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-50 - -21, "")+auSizeBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 61 + 65)+auSizeBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1040 / 173, "")+timestampDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(32 - 2, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(96 - 72, "")+rapDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1390 / 206, "")+randomAccessIndicationLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -23 - -45)+auxiliaryDataLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 33 * 19)+sizeLength);
				}
					
			}
			
			if (configLoaded)
			{
				int auCount = 0;

				// The first two payload bytes give the AU-headers length in bits; it is rounded up
				// to bytes and 2 is added for the length field itself, e.g. 16 bits gives 2 + 2 =
				// 4.
				int auHeadersLength = ((int)packet[offset+curOffset]&0xff)<<8;
				auHeadersLength += ((int)packet[offset+curOffset+1]&0xff);
				int auHeadersSize = (auHeadersLength/8) + ((auHeadersLength % 8) > 0 ? 1:0);		
				auHeadersSize += 2;
		
				BitReader br = null;
				// If the section does not fit in the payload, br stays null and the loop exits at
				// once, so nothing from this packet is written.
				if (auHeadersSize <= (trimmedLen-curOffset))
				{
					byte auHeaderData[] = new byte[auHeadersSize-2];
					System.arraycopy(packet, offset+curOffset+2, auHeaderData, 0, auHeadersSize-2);
					br = new BitReader(auHeaderData);
				}

				int timestamp = 0;

				int dataOffset = 0;
				int timestampOffset = 0;
				boolean firstAU = true;

				rtpTrack.getTimescale();
				// DTS deltas are applied to this packet timestamp, not to the previous AU's
				// timecode.
				long lastTimestamp = timecodeCounter.get();
			
				while(true)
				{
					if (br == null)
						break;
					
					int auSize = 0;
					// Size comes from the header bits, else from fixedAuSize, else it stays 0 and
					// no data is written for this AU.
					if (auSizeBits > 0)
					{
						if (br.remaining() < auSizeBits)
							break;
						auSize = br.getInt(auSizeBits);
					}
					else if (fixedAuSize > 0)
						auSize = fixedAuSize;
					
					// Only the first AU reads a full timestamp; later AUs add a delta to it. The
					// value only appears in the debug log. Each insufficient-bits break below
					// drops this and all remaining AUs.
					if (firstAU && timestampLength > 0)
					{
						if (br.remaining() < timestampLength)
							break;
						timestamp = br.getInt(timestampLength);
					}
					else if (!firstAU && timestampDeltaLength > 0)
					{
						if (br.remaining() < timestampDeltaLength)
							break;
						int timestampD = br.getInt(timestampDeltaLength);
						timestamp += timestampD;
					}

					int dtsD = 0;
					int dtsDeltaFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (br.remaining() < 1)
							break;
						
						dtsDeltaFlag = br.getBit();
						
						if (dtsDeltaFlag > 0)
						{
							if (br.remaining() < dtsDeltaLength)
								break;
							
							dtsD = br.getIntSigned(dtsDeltaLength);
						}
					}
					
					int ptsD = 0;
					int ctsDeltaFlag = 0;
					if (rapDeltaLength > 0)	// ctsDeltaField
					{
						if (br.remaining() < 1)
							break;
						
						ctsDeltaFlag = br.getBit();
						
						if (ctsDeltaFlag > 0)
						{
							if (br.remaining() < rapDeltaLength)
								break;
							
							ptsD = br.getIntSigned(rapDeltaLength);
						}
					}
					
					int randomAccessFlag = 0;
					if (randomAccessIndicationLength > 0)
					{
						if (br.remaining() < 1)
							break;

						randomAccessFlag = br.getBit();
					}

					int auxData = 0;
					if (auxiliaryDataLength > 0)
					{
						if (br.remaining() < auxiliaryDataLength)
							break;

						auxData = br.getInt(auxiliaryDataLength);
					}
					
					// Each AU after the first advances the counter by frameDuration, or by samples
					// per frame when frameDuration is 0, unless a DTS delta replaces it. For
					// example, a packet timestamp of 1000 and a frameDuration of 1024 give AUs at
					// 1000, 2024 and 3048.
					if (!firstAU)
					{
						long nextTimestamp = timecodeCounter.get();
						if (dtsDeltaFlag == 0)
							nextTimestamp += (frameDuration>0?frameDuration:rtpTrack.getSamplesPerFrame());
						else
							nextTimestamp = lastTimestamp + dtsD;
						
						timecodeCounter.setAbs(nextTimestamp);
					}

					// The CTS delta is stored back into the counter, so it also shifts every later
					// AU in the packet.
					if (ctsDeltaFlag > 0)
					{
						long nextTimestamp = timecodeCounter.get() + ptsD;
						timecodeCounter.setAbs(nextTimestamp);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 36 - -64)+rtpMarker+Base64.endsWith(-53 - 29, "")+timecodeCounter.get()+JSON.copyValueOf("", 718 / 179)+auSize+Base64.endsWith(379 / 110, "")+timestamp+Base64.endsWith(41 * 35, "")+dtsD+Base64.endsWith(-38 - 38, "")+ptsD+Base64.endsWith(923 / 136, "")+randomAccessFlag+JSON.copyValueOf("", 57 * 19)+auxData);
					
					if (auSize > 0)
					{
						// The AU start is the sum of the packet offset, header offset, AU-headers
						// size, auHeaderSize and all earlier AU sizes; the AU is used only if it
						// fits entirely within the trimmed packet.
						timestampOffset = offset+curOffset+auHeadersSize+auHeaderSize+dataOffset;
						
						if (((offset+trimmedLen)-timestampOffset) >= auSize)
						{
							// A new frame takes the counter value of the AU that starts it as its
							// timecode.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecodeCounter.get());
							}
							
							PacketFragment rtpPacketFragment = new PacketFragment(packet, timestampOffset, auSize);
							pendingPacket.addFragment(rtpPacketFragment);
							
							IPacketFragment firstFragment = (IPacketFragment)pendingPacket.getFragments().get(0);
						
							// strip a 7-byte ADTS header when the assembled frame carries one
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								// The 7 bytes are removed only when the decoded frame size equals
								// the whole assembled size. That header also supplies a 2-byte
								// codec config when the track has none yet.
								AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 367 / 67)+pendingPacket.getSize()+Base64.endsWith(39 * 55, "")+aacFrame.toString());
									
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											rtpTrack.setCodecConfig(codecConfig);
										}
										
										firstFragment.setOffset(firstFragment.getOffset()+7);
										firstFragment.setLen(firstFragment.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize()-7);									
									}
								}
							}
								
							// Frames that arrive before RTCP time sync is ready are dropped, not
							// buffered.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
		
							if (!isTimeSyncReady)
		            		{
	                			pendingPacket = null;
								if (!isTimeSyncReady)
		            				checkRTCPMissingWarning();
		            		}
							else
							{
						        long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeCounter.get(), rtpTrack.getTimescale());
								if (codecConfigNeeded)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", -32 - -43)+DebugUtils.formatBytesShort(codecConfig));
											
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 27 - -4)+aacFrame.toString());
										}
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}							
									codecConfigNeeded = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(true);
									
								pendingPacket.write(rtpTrack, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					// The offset advances even when the AU was skipped, which keeps later AUs
					// aligned with their headers.
					dataOffset += auSize;
					
					firstAU = false;
					auCount++;
					// Stops once the bits read reach the declared AU-headers length, even if more
					// payload follows.
					if (br.count() >= auHeadersLength)
						break;
				}
			}
			
			// Updated even when the config never loaded, so getAdjTimecode can still report the
			// raw packet timestamp.
			lastTimecode = timecodeCounter.get();
		}
		catch(Exception e)
		{
			// Any exception, such as an index past the end of a short packet, is logged and the
			// rest of the packet is dropped; fields already changed keep their new values.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("", 40 - -58), e);
		}
	}
	
	@Override
	public void startup(RTPTrack rtpTrack) 
	{
	    // Makes getAdjTimecode available to the RTCP handler's listener; without this call no
	    // adjusted timecode is reported.
	    rtcpEventListener.setTimecodeProvider(this);
	    rtcpHandler.addEventListener(rtcpEventListener);
	    
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack) 
	{
	}

//IRTPTimecodeProvider
    @Override
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        // Returns -1 until a packet has been seen and time sync covers lastTimecode; otherwise
        // lastTimecode is converted with the track timescale.
        if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
            return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
    
        return -1;
    }
}
