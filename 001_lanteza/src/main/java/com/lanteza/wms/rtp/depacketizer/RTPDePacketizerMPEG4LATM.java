/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames for the track. On the first RTP
 * packet, the hex stream-mux config from the track info is bit-parsed by readStreamMuxConfig,
 * which calls readAudioSpecificConfig and readGASpecificConfig, and a two-byte AAC codec config is
 * stored on the track; if that fails, a default StreamMuxConfig is used. Each payload is then cut
 * into mux slots, by length prefixes or a fixed frame length, and each slot is written with an
 * RTCP-synchronized timecode that advances by the track's samples per frame. Nothing is written
 * until RTCP time sync is ready, so startup must register the RTCP listener and RTCP packets must
 * reach handleRTCPPacket.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	/**
	 * Channel configuration that getCodecConfig uses when no AudioSpecificConfig was parsed.
	 */
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;
		
	/**
	 * Fields read by readAudioSpecificConfig; any field the bitstream did not reach keeps its zero
	 * default, because parse errors are caught and the partly filled object is still returned.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int extensionFlag = 0;
		
		GASpecificConfig gaSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer outstr = new StringBuffer();
			outstr.append(Base64.endsWith(41+118,""));
			outstr.append(Base64.endsWith(899/147,"")+audioObjectType);
			outstr.append(Base64.endsWith(13*51,"")+extensionAudioObjectType);
			outstr.append(JSON.copyValueOf("",55*57)+samplingFrequencyIndex);
			outstr.append(JSON.copyValueOf("",6+96)+samplingFrequency);
			outstr.append(Base64.endsWith(62+57,"")+extensionSamplingFrequencyIndex);
			outstr.append(Base64.endsWith(32+70,"")+extensionSamplingFrequency);
			outstr.append(JSON.copyValueOf("",24-7)+channelConfiguration);
			outstr.append(JSON.copyValueOf("",1533/238)+sbrPresentFlag);
			outstr.append(Base64.endsWith(1123/228,"")+extensionFlag);
			outstr.append(JSON.copyValueOf("",92-23)+(gaSpecificConfig == null ? Base64.endsWith(25*63,"") : gaSpecificConfig.toString()));
			outstr.append("");
			return outstr.toString();
		}
		
	}
	
	/**
	 * Filled by readGASpecificConfig; coreCoderDelay is read only when dependsOnCoreCoder is 1,
	 * and layerNumber only for object types 6 and 20.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
		
		public String toString()
		{
			StringBuffer outstr = new StringBuffer();
			outstr.append(JSON.copyValueOf("",770/174));
			outstr.append(JSON.copyValueOf("",94-5)+frameLengthFlag);
			outstr.append(JSON.copyValueOf("",45*25)+dependsOnCoreCoder);
			outstr.append(JSON.copyValueOf("",17*3)+coreCoderDelay);
			outstr.append(JSON.copyValueOf("",1536/246)+extensionFlag);
			outstr.append(Base64.endsWith(39+119,"")+layerNumber);
			outstr.append("");
			return outstr.toString();
		}
	}
	
	/**
	 * Parsed stream-mux header; handleRTPPacket uses numLayer to choose how slot lengths are found
	 * and frameLength as the fixed slot size when numLayer is 1.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int numLayer = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		
		AudioSpecificConfig audioSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer outstr = new StringBuffer();
			outstr.append(JSON.copyValueOf("",1513/220));
			outstr.append(Base64.endsWith(45*61,"")+audioMuxVersion);
			outstr.append(JSON.copyValueOf("",5+110)+audioMuxVersionA);
			outstr.append(Base64.endsWith(13+67,"")+taraBufferFullness);
			outstr.append(JSON.copyValueOf("",474/69)+allStreamsSameTimeFraming);
			outstr.append(JSON.copyValueOf("",-33-16)+numSubFrames);
			outstr.append(JSON.copyValueOf("",-14-(-60))+numProgram);
			outstr.append(JSON.copyValueOf("",39*35)+numLayer);
			outstr.append(Base64.endsWith(216/36,"")+frameLength);
			outstr.append(Base64.endsWith(99+91,"")+latmBufferFullness);
			outstr.append(JSON.copyValueOf("",2-(-41))+(audioSpecificConfig == null ? JSON.copyValueOf("",-24-45) : audioSpecificConfig.toString()));
			outstr.append("");
			return outstr.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs object type 2, the sampling index and the channel count into two bytes; with the
		 * defaults (index 5, 2 channels) byte 0 is 0x10 + 2 = 0x12 and byte 1 is 0x80 + 0x10 =
		 * 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] config = new byte[2];
		
			int samplingIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;	// 32000 Hz
			int channelConfig = audioSpecificConfig == null ? DEFAULT_CHANNELS : audioSpecificConfig.channelConfiguration;		// Stereo
			
			config[0] = (0x01 << 4);								// object type 2 (AAC LC) in the top 5 bits
			config[0] += (samplingIndex >> 1);					// sampling index msb

			config[1] = 0;
			// The compound assignment narrows to a byte, so only the low bit of samplingIndex
			// survives here, in bit 7; index 5 gives 640, narrowed to 0x80.
			config[1] += (samplingIndex << 7);					// sampling index lsb
			config[1] += (channelConfig << 3);					// channel configuration
			
			return config;
		}
	}

	/**
	 * True while the codec config still has to be written; cleared after the first slot is
	 * handled, whether or not the track had a config to write.
	 */
	private boolean codecConfigSent = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence									sequence = new RTPSequence();
	/**
	 * Timecode after the last processed packet, or -1 before any packet got through, which
	 * getAdjTimecode treats as not available.
	 */
	private long lastTimecode = -1;

	/**
	 * Set on the first RTP packet and never reset, so the stream-mux config is loaded only once
	 * per depacketizer.
	 */
	private boolean configReady = false;
	private boolean usingFallbackConfig = false;
	
	private int frameCount = 0;
	private int frameIndex = 0;
	
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Holds the current RTP timestamp as a long; reset from each packet's 32-bit field and then
	 * advanced per written slot.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
    	super.init(rtpContext, dePacketizerItem);
    	
    	if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(21*5,""));			
	}
	
    /**
     * Accepts only audio tracks whose sample type, lowercased with the English locale so results
     * do not depend on the default locale, starts with the expected prefix.
     */
    public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(671/121,"")))
				return true;
		}
		
		return false;		
	}

	/**
	 * RTCP packets that pass the SSRC check feed rtcpHandler, whose time sync gates every write in
	 * handleRTPPacket.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int length)
	{
		super.handleRTCPPacket(address, rtpTrack, rtcpBuf, offset, length);
		
		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",-16-22)+rtpTrack.getTrackId()+"" + length + Base64.endsWith(15*49,"") + DebugUtils.formatBytesShort(rtcpBuf, offset, logLength)+"");
		}
		
		if (!checkRTCPSSRC(address, rtpTrack, rtcpBuf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, rtcpBuf, offset, length);
	}
	
	/**
	 * Reads a 2-bit count n and then n+1 bytes, most significant first; bits 01 followed by bytes
	 * 0x01 0x02 give 0x0102 = 258.
	 */
	private final int readLatmValue(BitReader br)
	{
		int bytesLeft = br.getInt(2);
		int value = 0;
		int byteVal = 0;
		for(int i=0;i<=bytesLeft;i++)
		{
			byteVal = br.getInt(8);
			value = (value<<8) + byteVal;
		}
		
		return value;
	}

	/**
	 * Reads the general audio config bits that follow the channel configuration; an exception from
	 * the reader is logged and the fields read so far are kept.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = br.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = br.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = br.getInt(14);
	
			gaSpecificConfig.extensionFlag = br.getInt(1);
				
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",31*15));
	
			// Only object types 6 and 20 carry a 3-bit layer number; for other types these bits
			// belong to whatever follows.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNumber = br.getInt(3);
	
			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",1092/218));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",39*29),e);
		}
			
		return gaSpecificConfig;
	}
	
	/**
	 * Reads object type, sampling rate and channel configuration in bitstream order, then the
	 * type-specific part; order matters because BitReader is consumed sequentially.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();

		try
		{
			audioSpecificConfig.audioObjectType = br.getInt(5);
			// 31 is an escape: the real type is 32 plus the next 6 bits, so bits 11111 000011 give
			// type 35.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32+br.getInt(6);
			
			audioSpecificConfig.samplingFrequencyIndex = br.getInt(4);

			// Index 15 means the rate follows as an explicit 24-bit value; any other index is
			// looked up in the AAC rate table.
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0f)
				audioSpecificConfig.samplingFrequency = br.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			
			audioSpecificConfig.channelConfiguration = br.getInt(4);
			
			// For type 5 the extension rate comes first, then the underlying object type is read
			// again, so the later switch sees the base type, not 5.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				
				audioSpecificConfig.extensionSamplingFrequencyIndex = br.getInt(4);
				
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0f)
					audioSpecificConfig.extensionSamplingFrequency = br.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				
				audioSpecificConfig.audioObjectType = br.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32+br.getInt(6);
			}
			
		    // Types not listed here get only a warning and no further bits are read.
		    switch(audioSpecificConfig.audioObjectType)
		    {
		    case 1: case 2: case 3: case 4: case 6: case 7: case 17: case 19: case 20: case 21: case 22: case 23:
		    	audioSpecificConfig.gaSpecificConfig = (readGASpecificConfig(br,audioSpecificConfig));
		    	break;
		    default:
		    	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(115+21,"")+audioSpecificConfig.audioObjectType);
		    	break;
		    }
		        
		    // These types only produce a warning; no extra bits are read for them.
		    switch(audioSpecificConfig.audioObjectType)
		    {
		    case 17:
		    case 19: 
		    case 20: 
		    case 21:
			case 22: 
			case 23: 
			case 24:
			case 25:
			case 26: 
			case 27:
		    	WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",15-21));
		    	break;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",26+28),e);
		}

		return audioSpecificConfig;
	}
	
	/**
	 * Parses one stream-mux header; when audioMuxVersionA is 1, nothing after it is read and all
	 * remaining fields stay zero.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			streamMuxConfig.audioMuxVersion = br.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = br.getInt(1);
			}
			streamMuxConfig.taraBufferFullness = 0;
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(br);		//taraBufferFullness
				
				streamMuxConfig.allStreamsSameTimeFraming = br.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(63*27,"")+streamMuxConfig.allStreamsSameTimeFraming);
		
				streamMuxConfig.numSubFrames = br.getInt(6);		// frames - 1
		
				streamMuxConfig.numProgram = br.getInt(4);
		
				// Loop bounds are stored counts minus one, so numProgram 0 means one program.
				for(int i=0;i<=streamMuxConfig.numProgram;i++)
				{
					int numLayer = br.getInt(3);
					for(int j=0;j<=numLayer;j++)
					{
						boolean useSameConfig = false;
						// The very first layer always carries its own config; later layers first
						// read a bit saying whether they reuse it.
						if (i>0 || j>0)
							useSameConfig = br.getInt(1) == 1;
						if (!useSameConfig)
						{
							if (streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(br);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(17+121,""));
						}
						// The 3-bit value read into numLayer decides the next field: 0 reads an
						// 8-bit buffer fullness, 1 a 9-bit frame length, others only warn.
						streamMuxConfig.numLayer = br.getInt(3);
						if (streamMuxConfig.numLayer == 0)
							streamMuxConfig.latmBufferFullness = br.getInt(8);
						else if (streamMuxConfig.numLayer == 1)
							streamMuxConfig.frameLength = br.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",57*55)+streamMuxConfig.numLayer);
		
						// With several layers or programs, parsing stops after the first layer of
						// the first program, so only that one is kept.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",37-30)+numLayer);
							break;
						}
					}
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-3-47,"")+streamMuxConfig.numProgram);
						return streamMuxConfig;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(1+84,""),e);		
		}
	
		return streamMuxConfig;
	}
	
	/**
	 * Returns false when the track info entry is absent or not valid hex, which makes
	 * handleRTPPacket fall back to a default config; otherwise stores the derived codec config on
	 * the track.
	 */
	private final boolean loadStreamMuxConfig(RTPTrack rtpTrack)
	{
		boolean ok = false;
		String formatParameters = rtpTrack.getTrackInfo(Base64.endsWith(147/35,""));
		if (formatParameters != null)
		{
			byte[] formatInfo = BufferUtils.decodeHexString(formatParameters);
			if (formatInfo == null)
				return ok;
	
			BitReader br = new BitReader(formatInfo);

			try
			{
				// readStreamMuxConfig catches its own errors, so a malformed bitstream normally
				// gives a partly filled config here rather than reaching this catch.
				streamMuxConfig = readStreamMuxConfig(br);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(1563/253,""),e);		
				return ok;
			}

			if (streamMuxConfig != null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",57*25)+streamMuxConfig.toString());
					
				rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
				ok = true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Same two-byte layout as StreamMuxConfig.getCodecConfig but from explicit values; index 3
	 * with 1 channel gives 0x11 0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingIndex, int channelConfig)
	{
		byte[] config = new byte[2];
	
		config[0] = (0x01 << 4);								// object type 2 (AAC LC) in the top 5 bits
		config[0] += (samplingIndex >> 1);					// sampling index msb

		config[1] = 0;
		config[1] += (samplingIndex << 7);					// sampling index lsb
		config[1] += (channelConfig << 3);
		
		return config;
	}
	
	/**
	 * Runs the shared receive steps (receiver report, SSRC check, padding removal, sequence
	 * tracking) before splitting the payload into LATM slots.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int length)
	{
		super.handleRTPPacket(address, rtpTrack, rtpBuf, offset, length);
		
		if (debugLog)
		{
			int logLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",53 - -43)+rtpTrack.getTrackId()+"" + length + Base64.endsWith(-44 - -50,"") + DebugUtils.formatBytesShort(rtpBuf, offset, logLength)+"");
		}

		receiverReportHandler.handleRTPPacket(address, rtpTrack, rtpBuf, offset, length);
		
		if (!checkRTPSSRC(address, rtpTrack, rtpBuf, offset, length))
			return;

		length = removeRTPPadding(rtpBuf,offset,length);
		
    	sequence.handleRTPPacket(rtpTrack,rtpBuf,offset,length);
		
		long timecode = BufferUtils.byteArrayToLong(rtpBuf, offset+4, 4);	// RTP timestamp
		
		// Resets the running timecode to this packet's timestamp; each slot below then adds
		// samples per frame on top of it.
		timecodeRollover.set(timecode);
		
		setAudioCodecId(rtpTrack, 10);
		
		// The fallback config leaves numLayer at 0, so payloads are then split by length prefixes
		// and no codec config is stored on the track.
		if (!configReady)
		{
			configReady = loadStreamMuxConfig(rtpTrack);
			if (!configReady)
			{
				// default timescale @ 2 channels
				streamMuxConfig = new StreamMuxConfig();

				configReady = true;
				usingFallbackConfig = true;
			}
		}
		
		try
		{
			boolean marker = (rtpBuf[offset + 1] >> 7 & 0x01) == 1;

			// 12 is the fixed RTP header size; the returned offset also skips any header
			// extension.
			int payloadOffset = skipRTPExtensions(rtpBuf,offset,length,12);

        	if (configReady)
        	{
				int timescale = rtpTrack.getTimescale();
				boolean rtpTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timecodeRollover.get());
				
        		int muxLength = 0;
				int muxLengthOffset = 0;
				// Without RTCP time sync the whole payload is dropped, since no absolute timecode
				// can be computed.
				if(!rtpTimeSyncReady)
				{
					if (!rtpTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Only numLayer 0 or 1 is split; any other value writes nothing.
					if (streamMuxConfig.numLayer <= 1)
					{
						// Counts payload bytes not yet consumed by length prefixes or slots; the
						// loop ends when it reaches zero.
						int remainingBytes = length-payloadOffset;
						while(true)
						{
							muxLength = 0;
							if (streamMuxConfig.numLayer == 0)
							{
								// mux slot length: sum of bytes up to and including the first byte below 255
								while(true)
								{
									// Prefix bytes 0xFF 0xFF 0x10 give 255 + 255 + 16 = 526 and
									// move the offset past all three bytes.
									int offsetVal = rtpBuf[offset + payloadOffset + muxLengthOffset] & 0x000000FF;
									muxLength += offsetVal;
									muxLengthOffset++;
									remainingBytes--;
									if (offsetVal != 255 || muxLength > remainingBytes || remainingBytes <= 0)
										break;
								}
							} else if (streamMuxConfig.numLayer == 1) {
								muxLength = streamMuxConfig.frameLength;
							}

				        	// A zero or oversized slot stops processing of the rest of this packet
				        	// instead of reading past the payload.
				        	if (muxLength == 0 || muxLength > remainingBytes)
				        	{
				        		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(78-54,"")+muxLength+""+remainingBytes);
				        		break;
				        	}
				        		
		    				// Converted per slot, so each slot gets the running timecode advanced
		    				// by the previous slots.
		    				long timecode2 = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

		    				// The codec config is written once, before the first frame, with that
		    				// frame's timecode.
		    				if (codecConfigSent)
		    				{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								
			    				if (codecConfig != null)
			    				{
    								if (debugLog)
    								{
    									WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 85+100)+DebugUtils.formatBytesShort(codecConfig));
    									
    									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
    									if (aacFrame != null)
    										WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(98-77,"")+aacFrame.toString());
    								}
		    						
			    					RTPUtils.writeCodecConfig(rtpTrack, timecode2, codecConfig);
			    				}

			    				codecConfigSent = false;
		    				}

	    					RTPPacket rtpPacket = new RTPPacket();
	    					rtpPacket.setType(8);
	    					rtpPacket.setCodec(10);
	    					rtpPacket.setFrameType(15);
	    					rtpPacket.setTimecode(timecodeRollover.get());
	    					// muxLengthOffset counts both length prefixes and earlier slots, so
	    					// this points at the current slot's first data byte.
	    					rtpPacket.addFragment(new PacketFragment(rtpBuf, offset+payloadOffset+muxLengthOffset, muxLength));
	    					
	    					if (debugLog)
	    						rtpPacket.setDebugLog(debugLog);
	    					
	    					rtpPacket.write(rtpTrack,timecode2);
	    					
	    					// With 1024 samples per frame, a packet stamped 1000 holding two slots
	    					// writes them at 1000 and 2024.
	    					timecodeRollover.setAbs(timecodeRollover.get() + rtpTrack.getSamplesPerFrame());
				        	
			            	muxLengthOffset+=muxLength;
							remainingBytes -= muxLength;
				            if(remainingBytes <= 0)
				            	break;
				        }
					}
				}
			}

			// Records the timecode after the last slot; if an exception occurs in the try block,
			// this is skipped and the previous value stays.
			lastTimecode = timecodeRollover.get();
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("",21-8), e);
    	}
	}
	
	/**
	 * Registers this object as the timecode provider, so RTCP events can call getAdjTimecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack) 
	{
		// Returns -1 until a packet has been processed and RTCP time sync is ready for that
		// timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
		
		return -1;
	}
	
}
