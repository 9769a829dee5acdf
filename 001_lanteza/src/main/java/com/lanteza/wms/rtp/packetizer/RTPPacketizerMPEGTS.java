/*
 * Turns FLV-style audio and video packets into 188-byte MPEG-2 transport stream packets and sends
 * them in blocks through the transport track, with an RTP header in front when isRTPWrapped is
 * set. handleAMFPacket drives the whole path. On its first call it reads tuning values from the
 * stream properties. After that it writes PAT and PMT on a wall-clock interval, groups audio
 * frames into one PES per group, and converts length-prefixed H.264/H.265 NAL units to start-code
 * form, adding delimiters and parameter sets, before cutting them into TS packets. Every packet
 * goes into the shared block buffer through ensureBlockSpace, which sends a block once it is full.
 * extractStreamInfo sets the codec fields that pick the PMT stream types and the PCR carrier.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-stream packetizing state (continuity counters, timing history, codec config, the open
 * block) across calls, so one instance serves a single stream and its calls must come in stream
 * order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default minimum gap in wall-clock milliseconds between PAT/PMT repeats; patInterval may
	 * override it from properties.
	 */
	public static final int PATINTERVAL = 1000;
	
	public static final int PCRINTERVAL = 36;

	/**
	 * Transport stream packet size, plus the fixed RTP header length that precedes each block when
	 * RTP wrapping is on.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;	
	/**
	 * 71 is 0x47, the MPEG-TS sync byte that starts every 188-byte packet.
	 */
	public static final int TS_SYNCBYTE = 71;
	
	/**
	 * Defaults for how many TS packets fill one block and how many audio frames share one PES;
	 * both can be overridden from properties.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	/**
	 * Track that all blocks are sent on; it is looked up by name on the first handleAMFPacket call
	 * that finds it, and until then no media is packetized.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT, -1 so that the first call always writes the tables.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	
	protected boolean disablePCRPID = false;

	/**
	 * Current outgoing block: pcount is the number of TS slots in use, and pptr is the byte offset
	 * of the slot being written. With RTP wrapping the first slot starts at 12.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;	
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Continuity counters start at -1 and jump to 1 on first use; only their low 4 bits go on the
	 * wire, so they never need wrapping.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;
	
	/**
	 * Codec configuration captured from sequence-header packets; AAC frames are dropped until
	 * aacFrame is set, and the H.264/H.265 parts supply SPS/PPS/VPS for keyframes that lack them.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	/**
	 * Collects audio frames as buffer slices until mpegtsAudioGroupCount frames are held, so that
	 * several frames go out in one PES with the first frame's timestamp.
	 */
	class WaitingAAC
	{
		WaitingAAC() {}
		
		/**
		 * Timecodes are in milliseconds and timestamps in 90 kHz units; startTimecode of -1 marks
		 * an empty group.
		 */
		long startTimecode = -1;
		long startTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int fragmentCount = 0;
		int byteCount = 0;
		
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * startTimestamp is not reset here, but the next frame overwrites it because startTimecode
		 * is back at -1.
		 */
		public void clear()
		{
			startTimecode = -1;
			lastTimecode = -1;
			fragmentCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	
	/**
	 * Amount by which the PCR is held behind the media timecode; computePCRTimecode subtracts it.
	 */
	protected int pcrBufferTime = 750;			// in milliseconds
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * lastAACTimecode holds a running position counted in audio samples at lastAACSampleRate, not
	 * milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Stream type overrides for the PMT; a negative value means the type is derived from the
	 * codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;
	
	private boolean debugEnabled = false;
	private String logPrefix = null;
	
	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams, and it is advertised in
		// the SDP from getDescribeInfo.
		sdpTypeId = 33;
	}
	
	/**
	 * Reserves the next 188-byte slot and leaves pptr at its start. When no block exists or the
	 * block is full, it first sends the full block and then allocates a new, zero-filled one.
	 * Example: with 7 packets per block and RTP wrapping, the block is 7*188+12 = 1328 bytes and
	 * the first slot starts at offset 12.
	 */
	private final void ensureBlockSpace(OutputStream outputStream, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{			
			if (block != null)
				sendBlock(outputStream, rtpTrack, false, timecode, false);

			int blockLen = (mpegtsPacketsPerBlock * TS_PACKETLEN);
			if (isRTPWrapped)
				blockLen += TS_RTPHEADER;
			
        	block = new byte[blockLen];
        	pcount = 1;
        	pptr = 0;
        	if (isRTPWrapped)
        		pptr = TS_RTPHEADER;
		}
		else
		{
			// The slot just reserved is counted in pcount, so sendBlock sends exactly the slots
			// written.
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}
	
	/**
	 * Sends any open block and drops it, so the next ensureBlockSpace starts a fresh block.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean drop, long timecode, boolean isKeyFrame)
	{
		if (block != null)
			sendBlock(outputStream, rtpTrack, drop, timecode, isKeyFrame);
		
		block = null;
	}
	
	/**
	 * Sends only the used part of the block: pcount*188 bytes plus the RTP header. The RTP header
	 * gets the next sequence number and the given 90 kHz timecode.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean drop, long timecode, boolean isKeyFrame)
	{
		if (block != null)
		{
	    	if (isRTPWrapped)
	    	{
	       		long ssrc = rtpTrack.getSSRC();
	    		fillHeader(block, isKeyFrame, sequence, timecode, ssrc, sdpTypeId);
	       		sequence++;
	    	}
			int blockLen = (pcount * TS_PACKETLEN);
			if (isRTPWrapped)
				blockLen += TS_RTPHEADER;
			rtpTrack.sendRTPMessage(outputStream, block, 0, blockLen);
		}
	}
	
	/**
	 * Writes the PAT and then the PMT into two block slots. The PMT lists the video and audio PIDs
	 * and the stream types chosen from the codec fields or the property overrides. Both tables use
	 * patCCounter, which advances once per call.
	 */
	private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int msgSize = 0;
		
		ensureBlockSpace(outputStream, transportTrack, timecode);
		msgSize += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		msgSize += TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);	
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);	

		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		if (debugEnabled)
			logInfo(Base64.endsWith(22 - 8, "") + (videoStreamType & 0xFF) + Base64.endsWith(18 - 48, "") + (audioStreamType & 0xFF));
		
		ensureBlockSpace(outputStream, transportTrack, timecode);
		msgSize += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, -1, -1, videoStreamType, audioStreamType);
		msgSize += TS_PACKETLEN;
	    
		patCCounter++;
		
		return msgSize;
	}
	
	/**
	 * Derives the PCR, in milliseconds, from the last video timecode, or from the last audio
	 * timecode when no video codec is known, held pcrBufferTime behind it.
	 */
	private final long computePCRTimecode()
	{
		long timecode = (videoCodec != -1?lastVideoTimecode:lastAudioTimecode);
		if (timecode < 0)
			timecode = 0;
		
		long pcr;
		// Example: with a 750 ms buffer and timecode 200, the PCR wraps to 95443717-550 =
		// 95443167; at timecode 2000 it is 1250.
		if (timecode >= pcrBufferTime)
		{
			pcr = timecode - pcrBufferTime;
		}
		else
		{
			// wrap below zero within the 33-bit 90kHz clock range (in milliseconds)
			pcr = 95443717L - (pcrBufferTime - timecode); 
		}
		lastPCRTimecode = pcr;

		return pcr;
	}
	
	/**
	 * Handles one media packet and returns the number of TS bytes it produced. Audio (type 8) is
	 * queued and emitted in groups, video (type 9) is emitted at once, and sequence headers only
	 * update codec state. timecode is in milliseconds and is scaled by 90 into the 90 kHz clock
	 * used by PTS, DTS and RTP.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int msgSize = 0;
		long timestamp = timecode * 90;
		long flushTimestamp = timestamp;
		// Properties are read only once, and inited is set even when no stream or properties
		// exist, so the defaults then stay in force.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.endsWith(897 / 181, ""), pcrBufferTime);
					// A second lookup for the PCR buffer time; when present it overrides the
					// first.
					pcrBufferTime = props.getPropertyInt(JSON.copyValueOf("", 45 * 19), pcrBufferTime);

					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.endsWith(10 + 120, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.endsWith(25 * 35, ""), mpegtsAudioGroupCount);
					
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.endsWith(23 - -62, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith(13 * 49, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(JSON.copyValueOf("", 109 + 24), mpegtsAlwaysSendZeroPacketLen);
					
					moreAccurateTimecodes = props.getPropertyBoolean(JSON.copyValueOf("", 450 / 81), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(JSON.copyValueOf("", -18 - 54), videoPID);
					// Stream IDs are kept to their low 8 bits because they are written as single
					// PES header bytes.
					videoStreamID = (byte)(props.getPropertyInt(JSON.copyValueOf("", 45 - -14), videoStreamID)&0xFF);
					videoStreamType = props.getPropertyInt(Base64.endsWith(5 * 49, ""), videoStreamType);
					
					audioPID = props.getPropertyInt(JSON.copyValueOf("", 53 * 59), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.endsWith(515 / 152, ""), audioStreamID)&0xFF);
					audioStreamType = props.getPropertyInt(Base64.endsWith(315 / 100, ""), audioStreamType);
					
					patInterval = props.getPropertyInt(Base64.endsWith(349 / 53, ""), patInterval);
					disablePCRPID = props.getPropertyBoolean(Base64.endsWith(906 / 140, ""), disablePCRPID);
					debugEnabled = props.getPropertyBoolean(Base64.endsWith(41 * 21, ""), debugEnabled);
					
					if (debugEnabled)
						logInfo(Base64.endsWith(23 * 49, ""));

					if (mpegtsFlushEveryPacket)
						logInfo(JSON.copyValueOf("", 5 * 49) + mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}

		// send PAT and PMT
		long time = System.currentTimeMillis();
		// PAT/PMT repetition uses the wall clock, not media time, so the gap depends on how fast
		// packets arrive.
		if (lastPAT == -1 || time-lastPAT > patInterval)
		{
			lastPAT = time;
			msgSize += writePATAndPMT(outputStream, stream, rtpTrack, timestamp);
		} 
		
		int type = amfPacket.getType();

		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(Base64.endsWith(29 + 126, ""));
		
		// Without a transport track nothing else is packetized, though any PAT/PMT just written
		// stays in the block.
		if (transportTrack == null)
			return msgSize;

		// Any case that must not produce TS output breaks out of this labeled block, so the
		// optional flush at the end still runs.
		process:
		if (amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			
			if (type == 8)
			{
				byte[] packetBytes = amfPacket.getData();
				int amfsize = amfPacket.getSize();
				
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				// For AAC, a second byte of 0 is the codec config, which is decoded and not sent;
				// other non-raw AAC packet types are skipped, and raw frames are skipped until a
				// config exists.
				if (audioCodec == 10 && secondByte != 1)
				{
					// AAC 
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(packetBytes, 2);
						if (debugEnabled && aacFrame != null)
							logInfo(Base64.endsWith(42 - -49, "") + aacFrame.toString());
					}
					break process;
				}
				else if (audioCodec == 10 && aacFrame == null)
					break process;

				if (audioCodec == 10)
				{			
					// AAC
					
					if (moreAccurateTimecodes)
					{
						// Smooths AAC timing by advancing a sample counter by each frame's sample
						// count. The computed time is used only while it stays within 1 ms of the
						// incoming timecode; otherwise, or when the sample rate changes, the
						// counter is resynced to the incoming timecode.
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{					
							long lastTS = lastAACTimecode + (long)aacFrame.getSampleCount();
							
							// timecode for this packet based on the last packet's timecode and sampleRate
							long aacTimestamp = Math.round((double)((double)(1000.0 * (double)lastTS)/(double)lastAACSampleRate));
							
							// check the 'computed' timecode vs. the timecode passed in
							int tsDiff = (int)Math.abs(aacTimestamp - timecode);
		
							if (debugAACTimecodes)
								logInfo(JSON.copyValueOf("", 13 * 35) + tsDiff + JSON.copyValueOf("", 455 / 75) + aacTimestamp + "" + timecode + "" + lastAACSampleRate);
							
							// Example: rate 48000, previous counter 48000 and 1024 samples per
							// frame give lastTS 49024, which is 1021 ms. If the incoming timecode
							// is 1021 or 1022, the timestamp becomes 90000*49024/48000 = 91920.
							if (tsDiff <= 1)
							{
								// timecode diff is small so use timecode based on the last packet's timecode 
								timestamp = Math.round((double)((double)(90000.0 * (double)lastTS)/(double)lastAACSampleRate));
								lastAACTimecode = lastTS;
							}
							else
							{
								// timecode already jumped so use the timecode passed in
								lastAACTimecode = Math.round((double)((double)((double)timecode * (double)lastAACSampleRate)/1000.0));
								
								if (debugAACTimecodes)
									logInfo(Base64.endsWith(7 - 3, "") + tsDiff + JSON.copyValueOf("", 631 / 106) + lastAACTimecode);
							}
						}
						else
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((double)((double)((double)timecode * (double)lastAACSampleRate)/1000.0));
						}
					} 

					// set packet len
					aacFrame.setSize(amfsize - 2 + 7);
					
					// Each AAC frame is sent as a 7-byte ADTS header followed by the raw frame,
					// without the two FLV header bytes; the size set above covers both parts.
					byte[] adts = new byte[7];
					int adtsLen = adts.length;
					
					// get adts
					AACUtils.frameToDTSBuffer(aacFrame, adts, 0);
					
					// collect adts
					waitingAAC.fragments.add(new PacketFragment(adts, 0, adtsLen));
					waitingAAC.byteCount += adtsLen;
					
					// collect aac data
					waitingAAC.fragments.add(new PacketFragment(packetBytes, 2, amfsize-2));
					waitingAAC.byteCount += (amfsize-2);
					// fragmentCount counts frames, not slices, so an AAC frame adds two fragments
					// but one count.
					waitingAAC.fragmentCount++;
					
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startTimestamp = timestamp;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp; 
				}
				else if (audioCodec == 1 || audioCodec == 2)
				{
					// For audio codec ids 1 and 2 the payload after the single FLV header byte is
					// sent as is, with no ADTS header.
					waitingAAC.fragments.add(new PacketFragment(packetBytes, 1, amfsize - 1));
					waitingAAC.byteCount += (amfsize - 1);
					waitingAAC.fragmentCount++;
					
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startTimestamp = timestamp;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp; 
				}
				else
					break process;
					 
				// Until the group is full the frames just wait; nothing is written for this call.
				if (waitingAAC.fragmentCount < mpegtsAudioGroupCount)
					break process;
				
				// The group's first frame gives both the audio timecode used for the PCR and the
				// PES timestamp.
				lastAudioTimecode = waitingAAC.startTimecode;
				
				int totalBytes = waitingAAC.byteCount;
				long aacTimestamp = waitingAAC.startTimestamp;
				
				long assignedTimestamp = aacTimestamp;
				// audio is never sent with a DTS
				boolean assenbleKeyframeTimestamp = false;
				// receivedBytes counts payload bytes copied so far across all fragments;
				// adtsOffset is the position within the current fragment.
				int receivedBytes = 0;
				
				PacketFragment pf = waitingAAC.fragments.remove(0);
				int adtsOffset = 0;

				int offset = pf.getOffset();
				int len = pf.getLen();
				byte[] buffer = pf.getBuffer();
				
				boolean isFirst = true;
				boolean hasVideo = videoCodec != -1;
				boolean isPCROverride = false;
				long pcrTimecode = aacTimestamp;
				
				// without video the audio stream carries the PCR
				if (!hasVideo)
				{
					// Only the first TS packet of the group carries the PCR, because isPCROverride
					// is cleared after that packet.
					pcrTimecode = computePCRTimecode();
					isPCROverride = true;
				}
				
				// assemble PES/TS from one or more audio frames
				do
				{
					// Each pass of this loop fills one 188-byte TS packet: header, optional
					// adaptation field, the PES header on the first packet, then payload.
					flushTimestamp = aacTimestamp;
					
					// make room
					ensureBlockSpace(outputStream, transportTrack, flushTimestamp);
					msgSize += TS_PACKETLEN;

					int pr = 0;
					block[pptr+pr++] = TS_SYNCBYTE;
					// 0x40 is the payload-unit-start flag, set only on the packet that begins the
					// PES; the rest of the two bytes hold the 13-bit PID.
					block[pptr+pr++] = (byte)((isFirst?0x40:0x00) + (((audioPID>>8)) & 0x1F));
					block[pptr+pr++] = (byte)(audioPID&0xFF);
					
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 means payload only; the adaptation-field bit 0x20 is ORed in later when
					// padding or a PCR is needed.
					block[pptr+pr++] =(byte)((0x10L + (audioCCounter&0xF))&0xFF);
		
					// The first packet reserves room for the 9-byte PES header plus a 5-byte PTS,
					// or 10 bytes when a DTS is added.
					int afieldpos = 0;
					if (isFirst)
					{
						// PES header size
						if (assenbleKeyframeTimestamp)
							afieldpos = 9+10; // PTS/DTS
						else
							afieldpos = 9+5; // PTS
					}

					int forpacketlen = TS_PACKETLEN - pr - afieldpos;
					
					// grab more data if we can fit it in
					if (forpacketlen > (totalBytes - receivedBytes))
						forpacketlen = (totalBytes - receivedBytes);
					
					if (isPCROverride)
					{
						// The PCR adaptation field needs 8 bytes: a length byte, a flag byte and 6
						// PCR bytes. Any room the payload cannot fill is added to it as stuffing.
						block[pptr+3] |= 0x20;
						
					    int afieldpcrpos = 8;
					    
						forpacketlen = TS_PACKETLEN - pr - afieldpos - afieldpcrpos;
						
						// grab more data if we can fit it in
						if (forpacketlen > (totalBytes - receivedBytes))
							forpacketlen = (totalBytes - receivedBytes);
						
						// need to pad the rest
						int padto = TS_PACKETLEN - (pr + forpacketlen + afieldpos + afieldpcrpos);
						// Example: 100 payload bytes on a first packet give 188-(4+100+14+8) = 62
						// stuffing bytes and an adaptation field length of 69. The header, PES
						// header and payload then fill the slot exactly.
						if (padto < 0)
							padto = 0;
							
						block[pptr+pr++] = (byte)((afieldpcrpos - 1 + padto)&0xFF);
						// 0x10 flags a PCR; 0x80 adds the discontinuity indicator on the very
						// first audio PCR packet.
						block[pptr+pr++] = (byte)((isFirstAudioPacket?0x90:0x10)&0xFF);
						
						long pcr = pcrTimecode * 90L;
						
						if (debugEnabled)
							logInfo(Base64.endsWith(23 * 43, "") + pcr);

						// pcr base
						long val = pcr;
						
						// make room
						val <<= 7;
						
						// The 90 kHz base is shifted left by 7 so that the five bytes taken from
						// the long hold its 33 bits in the top bits. 0x7E supplies the reserved
						// bits after it.
						byte[] vobufBytes = BufferUtils.longToByteArray(val);
						
						block[pptr + pr +4] = (byte)((0x7E | (vobufBytes[7] & 0x80))&0xFF);
						block[pptr + pr +3] = vobufBytes[6];
						block[pptr + pr +2] = vobufBytes[5];
						block[pptr + pr +1] = vobufBytes[4];
						block[pptr + pr +0] = vobufBytes[3];
						pr += 5;
		
						// pcr extension
						pr++;
						
						// The skipped byte is the low byte of the PCR extension and stays zero
						// because each block is freshly allocated.
						if (padto > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL,0,block,pptr+pr,padto);						
							pr += padto;
						}
						
						// Recomputed from pr, which now includes the adaptation field, so payload
						// plus PES header exactly fill the rest of the slot.
						forpacketlen = TS_PACKETLEN - pr - afieldpos;
						if (forpacketlen > (totalBytes - receivedBytes))
							forpacketlen = (totalBytes - receivedBytes);
					}
					else if ((pr+forpacketlen+afieldpos) < TS_PACKETLEN)
					{
						// When the payload cannot fill the slot, the gap becomes an adaptation
						// field. Example: pr 4 and 100 bytes leave 84, written as length 83, a
						// zero flag byte and 82 fill bytes. A gap of 1 becomes a single
						// zero-length field byte.
						int padLen = TS_PACKETLEN - (pr+forpacketlen+afieldpos);
						
						// need to add padding
						block[pptr+3] |= 0x20;							// set adaptation field
						if (padLen > 1)
						{
							padLen--;
							block[pptr+pr++] = (byte)((padLen)&0xFF);	// adaptation field length
							block[pptr+pr++] = 0x00;					// adaptation field data
							if (--padLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL,0,block,pptr+pr,padLen);
							}
							pr += padLen;
						}
						else
						{
							block[pptr+pr++] = 0x00;					// adaptation field (length)	
						}
					}

					isPCROverride = false;
					
					// PES header
					if (isFirst)
					{
						// PES start code prefix 00 00 01 followed by the stream ID.
						block[pptr + pr++] = 0;
						block[pptr + pr++] = 0;
						block[pptr + pr++] = 1;
						block[pptr + pr++] = audioStreamID;
						
						// add PTS/DTS header len
						int pesHeaderLen = 5;
						if (assenbleKeyframeTimestamp)
							pesHeaderLen += 5;
						
						// The PES length counts the payload plus the 3 bytes after the length
						// field and the timestamp bytes. Example: 600 bytes with a PTS give 608.
						// The zero-length option writes 0, meaning unbounded.
						int pesLen = totalBytes + pesHeaderLen + 3;
					    if (mpegtsAlwaysSendZeroPacketLen)
					    	pesLen = 0;
					   
					    BufferUtils.intToByteArray(pesLen, block, pptr + pr, 2); 
						
						pr += 2;			// PES len
						// 0x80 is the fixed marker bits with no flags; the next byte sets PTS only
						// (0x80) or PTS and DTS (0xC0).
						block[pptr + pr++] = (byte)0x80;
							
						block[pptr + pr++] = (byte)(assenbleKeyframeTimestamp?0xC0:0x80);
						block[pptr + pr++] = (byte)pesHeaderLen;
						
						long pes = assignedTimestamp;
						
						if (debugEnabled)
							logInfo(Base64.endsWith(117 + 10, "") + pes);
								
						// Writes the 33-bit PTS as 3, 15 and 15 bit pieces, each followed by a
						// marker bit, filling the bytes from last to first; the leading nibble is
						// 0x2 for PTS only or 0x3 when a DTS follows.
						block[pptr + pr +4] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
						pes >>= 7;
						block[pptr + pr +3] = (byte)(pes&0xFF);
						pes >>= 8;
						block[pptr + pr +2] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
						pes >>= 7;
						block[pptr + pr +1] = (byte)(pes&0xFF);
						pes >>= 8;
						block[pptr + pr +0] = (byte)((((pes & 0x07L) << 1) + 1 + (assenbleKeyframeTimestamp?0x30:0x20))&0xFF);
						pr += 5;
						
						// DTS header
						if (assenbleKeyframeTimestamp)
						{
							// The DTS uses the same layout with a leading nibble of 0x1; audio
							// never takes this branch because assenbleKeyframeTimestamp is false.
							pes = aacTimestamp;
							block[pptr + pr +4] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
							pes >>= 7;
							block[pptr + pr +3] = (byte)(pes&0xFF);
							pes >>= 8;
							block[pptr + pr +2] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
							pes >>= 7;
							block[pptr + pr +1] = (byte)(pes&0xFF);
							pes >>= 8;
							block[pptr + pr +0] = (byte)((((pes & 0x07L) << 1) + 1 + (assenbleKeyframeTimestamp?0x10:0x20))&0xFF);
							pr += 5;
						}
					}		

					// put the audio frame in the block
					do
					{
						// Copies payload from the fragment list until the slot is full or all
						// bytes are sent, moving to the next fragment whenever the current one is
						// used up.
						int toCopy = forpacketlen;
						
						if (toCopy > len - adtsOffset)
							toCopy = len - adtsOffset;
						
						System.arraycopy(buffer,offset+adtsOffset,block,pptr+pr,toCopy);
						adtsOffset += toCopy;
						pr += toCopy;
						receivedBytes += toCopy;
						forpacketlen -= toCopy; 
		
						if (adtsOffset >= len)
						{
							adtsOffset = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								pf = waitingAAC.fragments.remove(0);
								offset = pf.getOffset();
								len = pf.getLen();
								buffer = pf.getBuffer();
							}
						}
						
					}
					while (pr < TS_PACKETLEN && receivedBytes < totalBytes);

					// After the first TS packet, later packets carry no PES header or PCR, and
					// they are padded only when the data runs out.
					isFirst = false;
					isFirstAudioPacket = false;
				}
				while (receivedBytes < totalBytes);
				
				// Resets the group; fragments were already removed as they were copied.
				waitingAAC.clear();
			}
			
			if (type == 9)
			{
				// Recorded before any filtering, so config packets also move the time that
				// computePCRTimecode uses.
				lastVideoTimecode = timecode;
				
				// This local shadows the videoCodec field set by extractStreamInfo; the field
				// still decides whether audio carries the PCR and which video type the PMT lists.
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				byte[] packetBytes = amfPacket.getData();
				int amfsize = amfPacket.getSize();
		
				if (!FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					// A non-zero composition offset means PTS differs from DTS, so both timestamps
					// are written. The PTS is (timecode+cts)*90 and the DTS is the plain
					// timestamp.
					int ctsOffset = FLVUtils.getVideoTimecodeOffset(packetBytes);
		
					long assignedTimestamp = timestamp;
					if (ctsOffset == 0)
						assignedTimestamp = timestamp;
					else
						assignedTimestamp = ((long)(timecode + ctsOffset) * 90L);					// need to scale to 90000
					
					boolean assenbleKeyframeTimestamp = false;
					if (ctsOffset != 0)
						assenbleKeyframeTimestamp = true;
					
					List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
					// One shared 4-byte start code 00 00 00 01 is placed before every NAL unit in
					// place of its length prefix.
					byte[] nalueBytes = new byte[4];
					nalueBytes[3] = 1;
					
					// convert NALUs to ES
					int totalBytes = 0;
					int nals = 0;
				
					// The prefix size comes from the decoded codec config when one exists and is
					// otherwise 4; this local shadows the field of the same name.
					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
					else if (h265CodecConfigInfo != null)
						nalUnitLen = h265CodecConfigInfo.getNALUnitLen();
					
					boolean hasVPS = false;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;
					
					// Walks the length-prefixed NAL units after the 5-byte FLV video header. It
					// stops at the first zero or overrunning length, so a bad length drops the
					// rest of the packet.
					for(int i = 5; (i+nalUnitLen) <= amfsize;)
					{
						int nalLen = BufferUtils.byteArrayToInt(packetBytes, i, nalUnitLen);
						i += nalUnitLen;
		
						if (nalLen > 0 && i+nalLen <= amfsize)
						{
							switch(videoCodec)
							{
								case 7:		// H.264
									
									// H.264 types 7, 8 and 9 are SPS, PPS and access unit
									// delimiter; for H.265 the type is bits 1-6 of the first byte,
									// and 32-35 are VPS, SPS, PPS and delimiter.
									int nalType = packetBytes[i] & 0x1F;
									if (nalType == 7)
										hasSPS = true;
									else if (nalType == 8)
										hasPPS = true;
									else if (nalType == 9)
										hasAUD = true;
									
									break;

								case 12:	// H.265
									
									nalType = (packetBytes[i] >> 1) & 0x3F;
		
									if (nalType == 32)
										hasVPS = true;
									else if (nalType == 33)
										hasSPS = true;
									else if (nalType == 34)
										hasPPS = true;
									else if (nalType == 35)
										hasAUD = true;
									
									break;
							}
							
							fragments.add(new PacketFragment(nalueBytes, 0, nalueBytes.length));
							fragments.add(new PacketFragment(packetBytes, i, nalLen));
							
							totalBytes += (nalLen + nalueBytes.length);
							nals++;
							i += nalLen;
							
							if (i >= amfsize)
								break;
						}
						else
							break;
					}
					
					int frameType = FLVUtils.getFrameType(firstByte);
		
					// nalpos is the fragment index where delimiters and parameter sets are
					// inserted; each NAL unit takes two fragments (start code and data), so
					// passing one moves it by 2.
					int nalpos = 0;
				
					// add AUD
					boolean added_aud = false;
					if (hasAUD) {
						nalpos += 2;
					}
					else if (!hasAUD)
					{
						// When the packet has no delimiter, one is built with its own start code
						// and put first; its last byte is picked from the FLV frame type (1, 3 or
						// other). For H.265 the header 70, 1 is type 35 shifted left with layer 0
						// and temporal id 1.
						byte[] aud = null;
						
						switch(videoCodec)
						{
							case 7:					
								
								aud = new byte[6];

								aud[3] = 1;
								aud[4] = 9;
								
								if (frameType == 1)
									aud[5] = 0x10;
								else if (frameType == 3)
									aud[5] = 0x50;
								else
									aud[5] = 0x30;
								
								break;
								
							case 12:
								
								aud = new byte[7];

								aud[3] = 1;
								aud[4] = 70;
								aud[5] = 1;
								
								if (frameType == 1)
									aud[6] = 0x10;
								else if (frameType == 3)
									aud[6] = 0x50;
								else
									aud[6] = 0x30;
								
								break;
						}
						
						if (aud != null)
						{
							fragments.add(nalpos++, new PacketFragment(aud, 0, aud.length));
							totalBytes += aud.length;
							nals++;
							added_aud = true;
						}
					}
					
					switch(videoCodec)
					{
						case 7:										
							
							// adding SPS/PPS (at keyframe)
							if (frameType == 1 && !(hasSPS && hasPPS))
							{
								// Keyframes missing SPS or PPS get them from the stored codec
								// config, inserted after the delimiter in SPS-then-PPS order;
								// nothing is added when no config was seen.
								if (frameType == 1)
								{
									if (hasSPS)
									{
										nalpos += 2;
									}
									else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
									{
										byte[] b = new byte[4];
										b[3] = 1;
										fragments.add(nalpos++, new PacketFragment(b, 0, b.length));
										fragments.add(nalpos++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										totalBytes += (b.length + h264CodecConfigPart.sps.length);
										nals++;
									}
		
								}
		
								if (frameType == 1)
								{	
									if (hasPPS)
									{
										nalpos += 2;
									}
									else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
									{
										for(byte[] pps : h264CodecConfigPart.ppss)
										{
											byte[] b = new byte[4];
											b[3] = 1;
											fragments.add(nalpos++, new PacketFragment(b, 0, b.length));
											fragments.add(nalpos++, new PacketFragment(pps, 0, pps.length));
											totalBytes += (b.length + pps.length);
											nals++;
										}
									}
		
								}
								
							}
							
							break;
							
						case 12:

							// adding VPS/SPS/PPS (at keyframe)
							if (frameType == 1 && !(hasVPS && hasSPS && hasPPS))
							{
								// The same insertion for H.265, in VPS, SPS, PPS order, with every
								// stored SPS and PPS added.
								if (frameType == 1)
								{
									if (hasVPS)
									{
										nalpos += 2;
									}
									else if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
									{
										byte[] b = new byte[4];
										b[3] = 1;
										fragments.add(nalpos++, new PacketFragment(b, 0, b.length));
										fragments.add(nalpos++, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
										totalBytes += (b.length + h265CodecConfigPart.vps.length);
										nals++;
									}

								}
								
								if (frameType == 1)
								{	
									if (hasSPS)
									{
										nalpos += 2;
									}
									else if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
									{
										for(byte[] sps : h265CodecConfigPart.psps)
										{
											byte[] b = new byte[4];
											b[3] = 1;
											fragments.add(nalpos++, new PacketFragment(b, 0, b.length));
											fragments.add(nalpos++, new PacketFragment(sps, 0, sps.length));
											totalBytes += (b.length + sps.length);
											nals++;
										}
									}
		
								}
		
		
								if (frameType == 1)
								{	
									if (hasPPS)
									{
										nalpos += 2;
									}
									else if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null)
									{
										for(byte[] pps : h265CodecConfigPart.ppss)
										{
											byte[] b = new byte[4];
											b[3] = 1;
											fragments.add(nalpos++, new PacketFragment(b, 0, b.length));
											fragments.add(nalpos++, new PacketFragment(pps, 0, pps.length));
											totalBytes += (b.length + pps.length);
											nals++;
										}
									}
		
								}
							}
							
							break;
					}
					
					
					// A packet with no valid NAL units and no delimiter writes nothing.
					if (nals > 0)
					{
						int receivedBytes = 0;
						
						PacketFragment pf = fragments.remove(0);
						int adtsOffset = 0;
					
						int offset = pf.getOffset();
						int len = pf.getLen();
						byte[] buffer = pf.getBuffer();
						
						// Every PES of this frame uses the same PCR, computed once from the
						// timecode recorded above.
						long pcrTimecode = computePCRTimecode();
						
						int fragmentCount = 0;

						do
						{
							// Each pass of this loop emits one PES. Frames whose PES length would
							// not fit in 16 bits are split into several PES, and each one starts
							// with a PCR and a PES header carrying the same timestamps.
							boolean isFirst = true;
							int nalReceivedBytes = 0;
							
							int fragmentLen = (totalBytes - receivedBytes);
							// largest payload whose PES length (payload + 13) fits in 16 bits
							int maxFragmentLen = 65522;
							if (mpegtsAlwaysSendZeroPacketLen)
								maxFragmentLen = Integer.MAX_VALUE;
							
							if (fragmentLen > maxFragmentLen)
								fragmentLen = maxFragmentLen;
							
							fragmentCount++;
							
							do
							{
								flushTimestamp = timestamp;
								
								// make room
								ensureBlockSpace(outputStream, transportTrack, flushTimestamp);
								msgSize += TS_PACKETLEN;
								
								// start writting TS/PES packet
								int pr = 0;
								// Each pass of this loop fills one TS packet with the same layout
								// as the audio path, bounded by what is left of the current PES.
								block[pptr+pr++] = TS_SYNCBYTE;
								block[pptr+pr++] = (byte)((isFirst?0x40:0x00) + (((videoPID>>8)) & 0x1F));
								block[pptr+pr++] = (byte)(videoPID&0xFF);
				
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr+pr++] = (byte)((0x10L + (videoCCounter&0xF))&0xFF);
					
								int afieldpos = 0;
								
								if (isFirst)
								{	
									// PES header size
									if (assenbleKeyframeTimestamp)
										afieldpos = 9+10; // PTS/DTS
									else
										afieldpos = 9+5; // PTS
								}
								
								int forpacketlen = TS_PACKETLEN - pr - afieldpos;
								
								// grab more data if we can fit it in
								int nzaLen = forpacketlen;
								if (nzaLen > fragmentLen - nalReceivedBytes)
									nzaLen = fragmentLen - nalReceivedBytes;
								forpacketlen = nzaLen;
								
								// PCRTimecode
								boolean isPCROverride = false;
								// Every PES begins with a PCR packet, so a video frame carries at
								// least one PCR.
								if (isFirst)
									isPCROverride = true;

								if (isPCROverride)
								{	
									block[pptr+3] |= 0x20;
									
								    int afieldpcrpos = 8;
								    
									forpacketlen = TS_PACKETLEN - pr - afieldpcrpos - afieldpos;
									
									// grab more data if we can fit it in
									if (forpacketlen > fragmentLen - nalReceivedBytes)
										forpacketlen = fragmentLen - nalReceivedBytes;
		
									// need to pad the rest
									int padto = TS_PACKETLEN - pr - afieldpos - afieldpcrpos - forpacketlen;
									if (padto < 0)
										padto = 0;
											
									block[pptr+pr++] = (byte)((afieldpcrpos - 1 + padto)&0xFF);
									// Besides the PCR flag, 0x80 marks discontinuity on the first
									// video PCR packet ever, and 0x40 marks random access on
									// keyframes.
									block[pptr+pr++] = (byte)(((isFirstVideoPacket?0x90:0x10) | (frameType == 1?0x40:0x00))&0xFF);
									
									long pcr = pcrTimecode * 90L;
									
									if (debugEnabled)
										logInfo(JSON.copyValueOf("", 34 + 19) + pcr);
		
									// pcr base
									long val = pcr;
		
									// make room
									val <<= 7;
		
									byte[] vobufBytes = BufferUtils.longToByteArray(val);
									
									block[pptr + pr +4] = (byte)((0x7E | (vobufBytes[7] & 0x80))&0xFF);
									block[pptr + pr +3] = vobufBytes[6];
									block[pptr + pr +2] = vobufBytes[5];
									block[pptr + pr +1] = vobufBytes[4];
									block[pptr + pr +0] = vobufBytes[3];
									pr += 5;
		
									// pcr extension
									pr++;
										
									if (padto > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL,0,block,pptr+pr,padto);						
										pr += padto;
									}
										
									forpacketlen = TS_PACKETLEN - pr - afieldpos;
									
									nzaLen = forpacketlen;
									if (nzaLen > fragmentLen - nalReceivedBytes)
										nzaLen = fragmentLen - nalReceivedBytes;
									forpacketlen = nzaLen;
								}
								else if ((pr+forpacketlen+afieldpos) < TS_PACKETLEN)
								{
									int padLen = TS_PACKETLEN - (pr+forpacketlen+afieldpos);
									
									// need to add padding
									block[pptr+3] |= 0x20;							// set adaptation field
									if (padLen > 1)
									{
										padLen--;
										block[pptr+pr++] = (byte)((padLen)&0xFF);	// adaptation field length
										block[pptr+pr++] = 0x00;					// adaptation field data
										if (--padLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL,0,block,pptr+pr,padLen);
										}
										pr += padLen;
									}
									else
									{
										block[pptr+pr++] = 0x00;					// adaptation field (length)	
									}
								}
		
								// PES header
								if (isFirst)
								{
									block[pptr + pr++] = 0;
									block[pptr + pr++] = 0;
									block[pptr + pr++] = 1;
									block[pptr + pr++] = videoStreamID;
		
									// add PTS/DTS header len
									int pesHeaderLen = 5;
									if (assenbleKeyframeTimestamp)
										pesHeaderLen += 5;
									
									int pesLen = fragmentLen + pesHeaderLen + 3;
									if (mpegtsAlwaysSendZeroPacketLen)
										pesLen = 0;
									
									// Reached only with the zero-length option off when
									// fragmentLen exceeds the cap; the value is reported but still
									// written truncated to 2 bytes.
									if (pesLen >= (1<<16))
									{				
										System.out.println(Base64.endsWith(58 - -58, "") + pesLen);
									}
									
									BufferUtils.intToByteArray(pesLen, block, pptr + pr, 2); 
								    pr += 2;			// PES len
									// 0x84 adds the data-alignment flag on the first PES of a
									// frame; later pieces of a split frame use plain 0x80.
									block[pptr + pr++] = (byte)((fragmentCount>1?0x80:0x84));
									block[pptr + pr++] = (byte)(assenbleKeyframeTimestamp?0xC0:0x80);
									block[pptr + pr++] = (byte)pesHeaderLen;
									
									long pes = assignedTimestamp;
										
									if (debugEnabled)
										logInfo(JSON.copyValueOf("", 13 - 37) + pes);
											
									block[pptr + pr +4] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
									pes >>= 7;
									block[pptr + pr +3] = (byte)(pes&0xFF);
									pes >>= 8;
									block[pptr + pr +2] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
									pes >>= 7;
									block[pptr + pr +1] = (byte)(pes&0xFF);
									pes >>= 8;
									block[pptr + pr +0] = (byte)((((pes & 0x07L) << 1) + 1 + (assenbleKeyframeTimestamp?0x30:0x20))&0xFF);
									pr += 5;
									
									// DTS header
									if (assenbleKeyframeTimestamp)
									{
										// DTS is the untouched decode timestamp, while the PTS
										// above includes the composition offset.
										pes = timestamp;
										block[pptr + pr +4] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
										pes >>= 7;
										block[pptr + pr +3] = (byte)(pes&0xFF);
										pes >>= 8;
										block[pptr + pr +2] = (byte)((((pes & 0x7FL) << 1) + 1)&0xFF);
										pes >>= 7;
										block[pptr + pr +1] = (byte)(pes&0xFF);
										pes >>= 8;
										block[pptr + pr +0] = (byte)((((pes & 0x07L) << 1) + 1 + (assenbleKeyframeTimestamp?0x10:0x20))&0xFF);
										pr += 5;
									}
								}		
								
								// put the video data in the block
								do
								{
									// Copies across NAL fragments until the slot is full, the
									// current PES is complete, or the frame is done.
									int toCopy = forpacketlen;
									
									if (toCopy > len - adtsOffset)
										toCopy = len - adtsOffset;
									
									System.arraycopy(buffer,offset+adtsOffset,block,pptr+pr,toCopy);
									adtsOffset += toCopy;
									pr += toCopy;
									receivedBytes += toCopy;
									forpacketlen -= toCopy; 
									
									nalReceivedBytes += toCopy;
									
									if (adtsOffset >= len)
									{
										adtsOffset = 0;
										if (fragments.size() > 0)
										{
											pf = fragments.remove(0);
											offset = pf.getOffset();
											len = pf.getLen();
											buffer = pf.getBuffer();
										}
									}
								}
								while (pr < TS_PACKETLEN && nalReceivedBytes < fragmentLen && receivedBytes < totalBytes);
								
								isFirst = false;
								isFirstVideoPacket = false;
							}
							while (nalReceivedBytes < fragmentLen && receivedBytes < totalBytes);
						}
						while (receivedBytes < totalBytes);
					}
				}
				else
				{
					// Sequence headers (second byte 0) are parsed into the parameter-set parts
					// used for keyframes and into config info that gives the NAL length size.
					switch(videoCodec)
					{
						case 7:
							if (secondByte == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(packetBytes, 5, amfsize-5);
								h264CodecConfigInfo = H264Utils.decodeAVCC(packetBytes, 5);
							}
							break;
							
						case 12:
							if (secondByte == 0)
							{
								h265CodecConfigPart = H265Utils.breakApartHVCC(packetBytes, 5, amfsize-5);
								h265CodecConfigInfo = H265Utils.decodeHVCC(packetBytes, 5);
							}
							break;
					}
				}
			}
		}
		
		// With flush-every-packet, any output is sent at once; the keyframe argument is true for
		// any video packet, not only keyframes.
		if (msgSize > 0 && mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, flushTimestamp, type == 9);
	
		return msgSize;
	}
	
	/**
	 * Leaves any partly filled block in place; it goes out when the next block is needed or at the
	 * next per-packet flush.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Records codec ids from the stream's first audio or video packet. For AAC, the AAC config in
	 * the second packet supplies the object type that the PMT uses to pick the audio stream type.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfPacket2)
	{
		if (amfPacket == null)
			return;

		if (amfPacket.getType() == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(amfPacket);
			
			if (audioCodec == 10 && amfPacket2 != null && amfPacket2.getSize() > 2)
			{
				byte[] configBytes = amfPacket2.getData();
				
				if (configBytes != null)
				{
					AACFrame aacc = AACUtils.decodeAACCodecConfig(configBytes, 2);
					if (aacc != null)
						audioObjectType = aacc.getProfileObjectType();
				}
			}
			
			if (debugEnabled)
				logInfo(JSON.copyValueOf("", -50 - -29) + audioCodec + JSON.copyValueOf("", 15 * 49) + audioObjectType);
		}
		else if (amfPacket.getType() == 9)
		{
			videoCodec = FLVUtils.getVideoCodec(amfPacket);
		}
	}

	/**
	 * The SDP text depends only on sdpTypeId and the 90 kHz clock. If building it fails, the error
	 * is logged and the info carries whatever text was appended.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfPacket2, int timecode, int dataSize)
	{
		StringBuffer sb = new StringBuffer();
		
		int timescale = 90000;

		try
		{
			sb.append(JSON.copyValueOf("", 303 / 89) + sdpTypeId + Base64.endsWith(-63 - 52, "") + timescale + JSON.copyValueOf("", 49 - 18));
		}
		catch (Exception e)
		{
			logError(Base64.endsWith(90 + 86, ""), e);
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sb.toString());
		info.setTimescale(timescale);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}
	
	/**
	 * The prefix is built from the transport track's stream names once and then cached. It is
	 * empty until the track exists, and a failed build is retried on the next log call.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null && transportTrack != null)
		{
			try
			{
				logPrefix = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName() + Base64.endsWith(5 * 43, "");
			}
			catch (Exception e1)
			{
			}
		}
		if (logPrefix == null)
			return "";
		
		return logPrefix;
	}
	
	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix()+message);
	}

	private final void logError(String message, Throwable e)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix()+message, e);
	}
}
