/*
 * Turns a list of FLV-style media packets into the byte blocks of one segment chunk. Except for
 * audio-only MP3, fillChunk writes an MPEG-2 transport stream: a PAT/PMT pair when the chunk asks
 * for one, AAC or MP3 audio gathered into multi-frame PES packets, and H.264 video converted from
 * length-prefixed NAL units to start-code form and split into PES packets that each open with a
 * PCR. TS packets are packed eight to a block by nextBlock and handed to the chunk by flushBlock,
 * and every writer fills the packet slot that nextBlock last opened at pptr. Continuity counters,
 * first-packet flags, codec configuration and last timecodes persist in fields from chunk to
 * chunk, and stopChunk must end each chunk to write leftover audio and the partial last block.
 * Audio-only MP3 skips the transport stream and copies raw frame bytes into 4096-byte blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance carries a single stream's muxing state across chunks; fillChunk drives a whole
 * chunk and handleAMFPacket is the per-packet step it calls.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	public final static int PATINTERVAL = 90;
	public final static int PCRINTERVAL = 36;
	public final static int TS_PACKETLEN = 188;
	public final static int TS_RTPHEADER = 12;
	public final static int TS_SYNCBYTE = 0x47;
	/**
	 * Eight 188-byte packets make a 1504-byte block, or 1516 bytes when RTP header room is
	 * reserved.
	 */
	public final static int TS_PACKETPERBLOCK = 8;	
	/**
	 * Size of each raw block on the audio-only MP3 path; addMP3Frame splits frames across blocks
	 * of this size.
	 */
	public final static int MP3BLOCKSIZE = 4096;

	/**
	 * When true, each block starts with TS_RTPHEADER free bytes before its first TS packet, and
	 * flushBlock counts them in the block size.
	 */
	private boolean isRTPWrapped = false;
	// timecodes
	private long lastPAT=-1;
	private long lastPCR=-1;
	private long startPCRRT=-1;
	private long startPCRTimecode=-1;    
	// buffer
	private byte[] block = null;
	private int pcount=0;
	private int pptr=0;
	// stream ids and continuity counters
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	/**
	 * PES stream_id values for the first video and first audio elementary stream.
	 */
	private byte videoStreamID = (byte) 0xe0;
	private byte audioStreamID = (byte) 0xc0;
	/**
	 * -1 means no packet sent yet, so the first packet on each PID gets counter 1; only the low 4
	 * bits reach the header, so the count wraps every 16 packets.
	 */
	private long videoCCounter=-1;
	private long audioCCounter=-1;
	/**
	 * Shared by the PAT and PMT packets of each pair.
	 */
	private long patCCounter=0;
	// aac
	private AACFrame aacFrame=null;
	// h.264
	private H264CodecConfigParts h264CodecConfigPart = null;
	
	/**
	 * Timecodes of the latest audio group and video packet, read by getPCRTimecode;
	 * lastPCRTimecode keeps the PCR from moving backward.
	 */
	private long lastAudioTimecode=-1;
	private long lastVideoTimecode=-1;
	private long lastPCRTimecode=-1;
	/**
	 * Cleared after the first TS packet of that kind, so the discontinuity bit can appear only in
	 * a PCR field written in the stream's very first audio or video packet.
	 */
	private boolean isFirstAudioPacket=true;
	private boolean isFirstVideoPacket=true;

	/**
	 * Audio frames gathered for the next audio PES; handleAMFPacket fills it and writeAudioPackets
	 * drains it.
	 */
	private WaitingAudio waitingAudio = new WaitingAudio();
	private int nextChunkId = 0;
	private boolean sendAudio = true;
	/**
	 * Frames per audio PES; fillChunk adds the chunk's remainder to the last group. fillChunk
	 * divides by this value.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile=false;
	
	/**
	 * Fragments point into the packets' own data buffers, plus a new ADTS header array per AAC
	 * frame, and size sums their bytes so the PES length is known before anything is written.
	 */
	class WaitingAudio 
	{
		long timecode = -1;
		long lastTimecode = -1;
		int count = 0;
		int size = 0;
		int codec = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		
		/**
		 * Leaves codec untouched; every other field returns to its empty state.
		 */
		public void clear()
		{
			timecode = -1;
			lastTimecode = -1;
			count = 0;
			size = 0;
			fragments.clear();
		}
		
		/**
		 * Emptiness is judged by byte count, not by fragment count.
		 */
		public boolean isEmpty()
		{
			return size==0;
		}
		
		public int size()
		{
			return size;
		}
	}
	
	
	/**
	 * Moves pptr to the next free TS packet slot. On the first call, or once all eight slots are
	 * used, the old block goes to the chunk and a new zeroed array is allocated, so a handed-off
	 * array is never written again here. Example: after the eighth packet pcount is 8, so the next
	 * call flushes and resets pcount to 1 and pptr to 0, or 12 when RTP wrapped.
	 */
	private void nextBlock(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (block == null || pcount >= TS_PACKETPERBLOCK)
		{
			if (block != null)
				flushBlock(chunk, false);
			
			block = new byte[((isRTPWrapped) ? TS_RTPHEADER : 0) + TS_PACKETLEN * TS_PACKETPERBLOCK];
			pcount = 1; 
			pptr = (isRTPWrapped) ? TS_RTPHEADER : 0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}    	
	}
	
	/**
	 * Hands over only the opened packets, so a last block with three packets is passed as 564
	 * bytes (576 when RTP wrapped) rather than the whole array.
	 */
	private void flushBlock(LiveStreamPacketizerCupertinoChunk chunk, boolean isEnd)
	{
		if (block != null)
		{
			int blockSize = ((isRTPWrapped) ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
			if (blockSize > 0)
				chunk.addBlock(block, 0, blockSize);
		}
	}

	/**
	 * Without dropping the reference, the next chunk's nextBlock would keep writing into the array
	 * already given to the previous chunk.
	 */
	private void resetBlocks()
	{
		block=null;
		pcount=0;    	
	}

	/**
	 * Takes two TS packet slots, PAT then PMT, both stamped with the same counter, which advances
	 * once per pair; the PMT stream types come from the codec ids passed in.
	 */
	private void sendPAT(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec)
	{
		nextBlock(chunk);
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		
		nextBlock(chunk);
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType); 
		patCCounter++;
	}

	/**
	 * Uses the smaller of the latest audio and video timecodes, or whichever one exists, then
	 * clamps so the result is never below the previous PCR or below zero. Example: audio 9000 and
	 * video 12000 give 9000; if audio later reads 8000 while video is 15000, the result stays
	 * 9000.
	 */
	private long getPCRTimecode()
	{
    	long timecode = -1;
    	
    	if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
    		timecode = Math.min(lastAudioTimecode, lastVideoTimecode);
    	else if (lastAudioTimecode >= 0)
    		timecode = lastAudioTimecode;
    	else if (lastVideoTimecode >= 0)
    		timecode = lastVideoTimecode;
    	    	
    	if (lastPCRTimecode != -1 && timecode < lastPCRTimecode)
    		timecode = lastPCRTimecode;

    	if (timecode < 0)
    		timecode = 0;

    	lastPCRTimecode = timecode;
    	
    	return timecode;
	}
	
	/**
	 * Writes the whole gathered group as one PES whose PTS is the group's first timecode, spread
	 * over as many TS packets as it needs. It expects at least one fragment and consumes them from
	 * the front; the caller clears the rest of the state afterwards. pcrTimecode is read only when
	 * isLast asks for a PCR.
	 */
	private void writeAudioPackets(LiveStreamPacketizerCupertinoChunk chunk, WaitingAudio waitingAudio, long pcrTimecode, boolean isLast)
	{
		int dataLenToWrite = waitingAudio.size;
		long pesTimecode = waitingAudio.timecode;
		
		// Audio carries PTS only, so its PES header has 5 timestamp bytes.
		boolean isDTS = false;
		int srcDataLen = 0;
				
		RTPPacketFragment fragment = waitingAudio.fragments.remove(0);
		int fragmentPtr = 0;
		int fragmentBufPtr = fragment.getOffset();
		int fragmentLen = fragment.getLen();
		byte[] fragmentBuf = fragment.getBuffer();
		
		boolean isPESStart = true;
		
		do // write a new packet
		{
			// write position inside the current TS packet
			int packetPtr = 0;

			nextBlock(chunk);

			block[pptr+packetPtr] = (byte)0x47; // sync byte
			packetPtr++;

			// 0x40 is payload_unit_start_indicator, set only where the PES begins; the top 5 PID
			// bits share this byte.
			block[pptr+packetPtr] = (byte)(((isPESStart) ? 0x40 : 0x00) + (0x1F & (audioPID >> 8)));	// PUSI + PID
			packetPtr++;
			block[pptr+packetPtr] = (byte)(audioPID & 0xff); // PID
			packetPtr++;

			if (audioCCounter == -1)
				audioCCounter = 1;
			else
				audioCCounter++;

			// 0x10 marks payload present; the adaptation field bit 0x20 may be ORed into this same
			// byte further down.
			block[pptr+packetPtr] = (byte)(0x10 + (audioCCounter & 0xF)); // payload flag + continuity counter
			packetPtr++;

			int neededDataLen=0;
			// The PES header needs 9 fixed bytes (start code, stream id, length, two flag bytes,
			// header length) plus 5 for PTS, so the first packet has 14 fewer payload bytes.
			if (isPESStart)
				neededDataLen = 9+(isDTS?10:5);

			// Payload room is 184 after the header, less the PES header on the first packet,
			// capped at what is left of the group.
			int thisDataLenToWrite = 188-packetPtr-neededDataLen;
			if (thisDataLenToWrite > dataLenToWrite-srcDataLen)
				// all the data will fit into this block
				thisDataLenToWrite = dataLenToWrite-srcDataLen;			

			// Inserts an 8-byte adaptation field (length, flags, 6 PCR bytes) plus any stuffing
			// the short payload leaves, then recomputes the payload room around it.
			if (isLast)
			{
				block[pptr+3] |= (byte)0x20;								
				int adaptationFieldLen = 8;
				int pcrDataLen = 188-packetPtr-neededDataLen-adaptationFieldLen;
				if (pcrDataLen > dataLenToWrite-srcDataLen)
					pcrDataLen = dataLenToWrite-srcDataLen;			

				int fillLen = 188-(packetPtr+pcrDataLen+neededDataLen+adaptationFieldLen);
				if (fillLen < 0)
					fillLen = 0; 
				
				// adaptation_field_length counts the bytes after itself: the flags byte, the 6 PCR
				// bytes and the stuffing.
				block[pptr+packetPtr] = (byte)((adaptationFieldLen-1+fillLen)&0xff);
				packetPtr++;

				block[pptr+packetPtr] = (byte)((isFirstAudioPacket)?0x90:0x10); //0x80 - discontinuity, 0x10 - PCR
				packetPtr++;

                // Shifting by 7 lines up the 33-bit PCR base so its lowest bit becomes the 0x80
                // bit of the fifth byte written; 0x7e sets the six reserved bits, and the sixth
                // byte, the low extension bits, stays at the zero of the fresh array.
                byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode<<7);
                
                block[pptr+packetPtr+4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);	// last PCR base bit + reserved bits
                block[pptr+packetPtr+3] = (byte)(pcrBytes[6] & 0xff);
                block[pptr+packetPtr+2] = (byte)(pcrBytes[5] & 0xff);
                block[pptr+packetPtr+1] = (byte)(pcrBytes[4] & 0xff);
                block[pptr+packetPtr+0] = (byte)(pcrBytes[3] & 0xff);
				
				packetPtr+=6;

				if (fillLen > 0)
				{
					System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPtr, fillLen);
					packetPtr+=fillLen;
				}
				
				thisDataLenToWrite = 188-packetPtr-neededDataLen;
				if (thisDataLenToWrite > dataLenToWrite-srcDataLen)
					thisDataLenToWrite = dataLenToWrite-srcDataLen;
			}
			else if (packetPtr+thisDataLenToWrite+neededDataLen < 188)
			{
				// stuff the rest of the packet through the adaptation field
				int fillLen = 188-(packetPtr+thisDataLenToWrite+neededDataLen);
				// When the payload leaves a gap, it is filled by an adaptation field: one length
				// byte, one zero flags byte, the rest stuffing. Example: 10 bytes left in a later
				// packet gives fillLen 174, length 173, flags 0, then 172 stuffing bytes. A gap of
				// exactly one byte is an adaptation_field_length of 0.
				block[pptr+3] |= (byte)0x20;
				if (fillLen > 1)
				{
					fillLen-=1;
					block[pptr+packetPtr] = (byte)(fillLen&0xff); 
					packetPtr++;
					block[pptr+packetPtr] = (byte)(0x00); 
					packetPtr++;
					fillLen-=1;
					if (fillLen > 0)
					{
						System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPtr, fillLen);						
					}
					packetPtr+=fillLen;					
				}
				else
				{
					block[pptr+packetPtr]=(byte)0x00;					
					packetPtr++;
				}
			}

			if (isPESStart)
			{							
				block[pptr+packetPtr] = (byte)(0x00); // packet_start_code_prefix
				packetPtr++;
				block[pptr+packetPtr] = (byte)(0x00); // packet_start_code_prefix
				packetPtr++;
				block[pptr+packetPtr] = (byte)(0x01); // packet_start_code_prefix
				packetPtr++;

				block[pptr+packetPtr] = (byte) audioStreamID; // stream_id
				packetPtr++;

				// write PES
				int PTSDTSDataLen = isDTS?10:5;
				// PES_packet_length counts everything after this field: 3 header bytes, 5 PTS
				// bytes and the whole group's data, even though the data runs on into later TS
				// packets.
				BufferUtils.intToByteArray(dataLenToWrite+PTSDTSDataLen+3, block, pptr+packetPtr, 2); // PES len
				packetPtr+=2;
				block[pptr+packetPtr] = (byte)(0x80); // marker bits
				packetPtr++;
				block[pptr+packetPtr] = (byte)(isDTS?0xC0:0x80); // PTS/DTS flags
				packetPtr++;

				block[pptr+packetPtr] = (byte)(PTSDTSDataLen); // PES header data length
				packetPtr++;

				// Lays the 33-bit PTS out as 3, 15 and 15 bits, each followed by a marker bit of
				// 1, writing from the last byte backward; the leading 4-bit prefix is 0x20 for PTS
				// only or 0x30 when a DTS follows.
				long pts = pesTimecode;
				
				block[pptr+packetPtr+4] = (byte)(((pts & 0x7f) << 1) + 0x01);
				pts >>= 7;
				block[pptr+packetPtr+3] = (byte)(pts & 0xff);
				pts >>= 8;
				block[pptr+packetPtr+2] = (byte)(((pts & 0x7f) << 1) + 0x01);
				pts >>= 7;					
				block[pptr+packetPtr+1] = (byte)(pts & 0xff);
				pts >>= 8;					
				block[pptr+packetPtr+0] = (byte)((((pts) & 0x7) << 1) + 0x01 + ((isDTS)?0x30:0x20));

				packetPtr+=5;	
				
				if (isDTS)
				{
					long dts = pesTimecode;
					
					block[pptr+packetPtr+4] = (byte)(((dts & 0x7f) << 1) + 0x01);
					dts >>= 7;					
					block[pptr+packetPtr+3] = (byte)(dts & 0xff);
					dts >>= 8;					
					block[pptr+packetPtr+2] = (byte)(((dts & 0x7f) << 1) + 0x01);
					dts >>= 7;					
					block[pptr+packetPtr+1] = (byte)(dts & 0xff);
					dts >>= 8;					
					block[pptr+packetPtr+0] = (byte)((((dts) & 0x7) << 1) + 0x01 + 0x20);
					
					packetPtr+=5;	
				}
			}
			
			// Copies payload across fragment boundaries until the packet is full or the group is
			// written; when a fragment runs out the next one is taken from the front of the list.
			do
			{
				int dstDataLen=thisDataLenToWrite;
				if (dstDataLen > fragmentLen-fragmentPtr)
				{
					// all the data in the fragment
					dstDataLen=fragmentLen-fragmentPtr;
				}
				
				chunk.incDataSize(dstDataLen);
				
				System.arraycopy(fragmentBuf, fragmentBufPtr+fragmentPtr, block, pptr+packetPtr, dstDataLen);
				fragmentPtr+=dstDataLen;
				packetPtr+=dstDataLen;				
				srcDataLen+=dstDataLen;
				thisDataLenToWrite-=dstDataLen;

				if (fragmentPtr >= fragmentLen)
				{
					fragmentPtr = 0;
					if (waitingAudio.fragments.size() > 0)
					{
						fragment = waitingAudio.fragments.remove(0);						
						fragmentBufPtr = fragment.getOffset();
						fragmentLen = fragment.getLen();
						fragmentBuf = fragment.getBuffer();
					}
				}
			}
			while(packetPtr < 188 && srcDataLen < dataLenToWrite);
						
			isPESStart = false;
			isFirstAudioPacket = false;
		}
		while(srcDataLen < dataLenToWrite);
	}	

	/**
	 * Works on a copy so the incoming packet's buffer keeps its original SPS; byte 1 follows the
	 * one-byte NAL header and holds profile_idc. An SPS of one byte or less is copied unchanged.
	 */
	private LiveStreamingCupertinoBlock rewriteH264Profile(byte[] buffer, int offset, int len)
	{
		// force profile_idc to Baseline (66)
		
		byte[] spsCopy = new byte[len];
		System.arraycopy(buffer, offset, spsCopy, 0, len);
		
		if (spsCopy.length > 1)
			spsCopy[1] = (byte)66; 
			
		return new LiveStreamingCupertinoBlock(spsCopy, 0, len);
	}
		
	/**
	 * Returns 0 on every path. The PAT/PMT pair goes out first when the chunk asks for it, even if
	 * the packet is then ignored. Type 8 packets join the audio group, which is written once it
	 * reaches waitingAudioCount frames; type 9 H.264 NALU packets are written at once as video PES
	 * packets.
	 */
	public int handleAMFPacket(LiveStreamPacketizerCupertinoChunk chunk, AMFPacket thisAMFPacket, long timecode, int videoCodec, int audioCodec, int waitingAudioCount)
	{
		// write PAT
		if (chunk.isWritePAT())
		{
			lastPAT = timecode;
			
			sendPAT(chunk, videoCodec, audioCodec);
			
			chunk.setWritePAT(false);
		}

		if (thisAMFPacket.getSize() < 2)
			return 0;
		
		int packetId = thisAMFPacket.getType();
		int tag0 = thisAMFPacket.getFirstByte();
		int tag1 = thisAMFPacket.getSecondByte();
		
		if (packetId == 8) // audio
		{
			if (!sendAudio)
				return 0;
			
			byte[] data = thisAMFPacket.getData();
			int len = thisAMFPacket.getSize();

			int audioCodecId = FLVUtils.getAudioCodec(tag0);
			// AAC packets whose second byte is not 1 hold no frame data; type 0 carries the codec
			// configuration, decoded from byte 2 and needed to build every later ADTS header.
			if (audioCodecId == 10 && tag1 != 0x01) // AAC, not raw data
			{
				if (tag1 == 0x00)
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
				return 0;
			}

			// only AAC (10) and MP3 (2) are supported
			if ((audioCodecId != 10 && audioCodecId != 2) || (audioCodecId==10 && aacFrame==null))
				return 0;

			if (audioCodecId==10)
			{
				// ADTS frame length includes its own 7-byte header, so a 302-byte packet (2 tag
				// bytes, 300 payload) is announced as 307.
				aacFrame.setSize(len - 2 + 7);
	        	byte[] adtsHeader = new byte[7];
	        	AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
	        	waitingAudio.fragments.add(new RTPPacketFragment(adtsHeader, 0, adtsHeader.length));
		        waitingAudio.size+=adtsHeader.length;
	        	
	    		waitingAudio.fragments.add(new RTPPacketFragment(data, 2, len - 2));
		        waitingAudio.size+=len - 2;
		        
		        waitingAudio.codec = audioCodecId;
			}
			else if (audioCodecId==2)
			{
	    		// MP3 frames keep everything after the single FLV tag byte.
	    		waitingAudio.fragments.add(new RTPPacketFragment(data, 1, len - 1));
		        waitingAudio.size+=len - 1;

		        waitingAudio.codec = audioCodecId;
			}
			
			waitingAudio.count++;			
			// The group's PTS is the timecode of its first frame.
			if (waitingAudio.timecode == -1)
				waitingAudio.timecode = timecode;
			waitingAudio.lastTimecode = timecode;
			// Until the group reaches the requested count nothing is written, so audio waits in
			// waitingAudio across calls.
			if (waitingAudio.count < waitingAudioCount)
			{
				return 0;
			}
			
			// Set to the group's first timecode, which getPCRTimecode later weighs against video.
			lastAudioTimecode = waitingAudio.timecode;
			writeAudioPackets(chunk, waitingAudio, timecode, false);
        	waitingAudio.clear();
		}
		
		if (packetId == 9) // video
		{
			// Updated for every video packet, configuration packets included.
			lastVideoTimecode = timecode;

			int videoCodecId = FLVUtils.getVideoCodec(tag0);
			byte[] data = thisAMFPacket.getData();
			int len = thisAMFPacket.getSize();
	    	   
			// Type 0 is the AVC decoder configuration record, read from after the 5-byte tag
			// header; its SPS and PPS are kept for insertion before later key frames that lack
			// them.
			if (videoCodecId == 7 && tag1 != 1) // H.264, not a NALU packet
			{
				if (tag1 == 0x00)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, len-5);
			        H264Utils.decodeAVCC(data, 5);
				}
			}
			else if (videoCodecId == 7)
			{
				// The 3-byte composition offset is in milliseconds; times 90 gives 90 kHz ticks,
				// so 40 ms adds 3600 to PTS while DTS stays at the timecode.
				int CompTime = BufferUtils.byteArrayToInt(data, 2, 3);
				long PTS = timecode;
		        long DTS = PTS;
		        if (CompTime != 0)
		        	PTS += CompTime*90;
				// NAL data starts after the tag byte, the packet type byte and the 3-byte
				// composition offset.
				int baseLen = 5;

				// Video always carries both PTS and DTS, so its PES header holds 10 timestamp
				// bytes.
				boolean isDTS = true;
				int PTSDTSDataLen = 5+(isDTS?5:0);				
				
				List<RTPPacketFragment> fragmentList = new ArrayList<RTPPacketFragment>();

				// One 00 00 00 01 start code array is referenced by every fragment in the loop,
				// since nothing modifies it.
				byte[] startCode = new byte[4];
				startCode[3] = 1;
				
				int packetSize = 0;
				int countFragments = 0;
				
				boolean foundSPS = false;
				boolean foundPPS = false;
				boolean foundAUD = false;
				
				int pcktPtr = baseLen;
				int pcktLen = len;
				
				// Splits the 4-byte length-prefixed NAL units into start code plus NAL fragments,
				// noting whether an SPS (7), PPS (8) or access unit delimiter (9) is already
				// present. A length of zero or less, or one running past the packet, ends the scan
				// and drops the rest.
				while(pcktPtr+4 <= pcktLen)
				{
					int frameSizeLenBytes = BufferUtils.byteArrayToInt(data, pcktPtr, 4);
					pcktPtr+=4;
					if (frameSizeLenBytes <= 0 || pcktPtr+frameSizeLenBytes > pcktLen)
						break;
				    
				    int nfz = (data[pcktPtr] & 0x1f); 

				    if(nfz == 7)
				    	foundSPS = true;
				    else if(nfz == 8)
				    	foundPPS = true;
				    else if(nfz == 9)
				    	foundAUD = true;
				    
				    fragmentList.add(new RTPPacketFragment(startCode, 0, startCode.length));
				    packetSize+=startCode.length;										    
					
				    byte[] nalBuf = data; 
				    int nalOffset = pcktPtr;
				    int nalLen= frameSizeLenBytes;

				    if(nfz == 7 && forceH264BaselineProfile)
				    {
				    	LiveStreamingCupertinoBlock nalBlock = rewriteH264Profile(nalBuf, nalOffset, nalLen);
				    	nalBuf = nalBlock.buffer;
				    	nalOffset = nalBlock.offset;
				    	nalLen = nalBlock.len;
				    }

				    fragmentList.add(new RTPPacketFragment(nalBuf, nalOffset, nalLen));
				    // The rewritten SPS keeps the original length, so adding the source size stays
				    // correct.
				    packetSize += frameSizeLenBytes;
				    countFragments++;
				    
				    pcktPtr+=frameSizeLenBytes;
				    if (pcktPtr >= pcktLen)
				    	break;
				}
				
				int frameType = FLVUtils.getFrameType(tag0);
				
			    // Insertion point at the front of the list; each insert advances it, so the order
			    // becomes AUD, SPS, PPS, then the packet's own NAL units.
			    int pos = 0;
			    if (!foundAUD)
			    {		        
			    	// prepend an access unit delimiter
			    	byte[] audBuf = new byte[6];
			    	audBuf[3] = 0x1;						        
			    	audBuf[4] = 0x9;
					if (frameType == 1)	    	
						audBuf[5] = 0x10;
					else if (frameType == 3)
						audBuf[5] = 0x50;
					else
						audBuf[5] = 0x30;

					fragmentList.add(pos, new RTPPacketFragment(audBuf, 0, audBuf.length));
					pos++;									
			    	
					packetSize+=audBuf.length;
					countFragments++;
			    }
			    
			    // key frames get the SPS/PPS from the codec config when missing
			    if (frameType == 1 && (!foundPPS || !foundAUD))	    	
			    {
			    	if (!foundSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
			    	{
				    	startCode = new byte[4];
				    	startCode[3] = 1;	
				    	    
	    				fragmentList.add(pos, new RTPPacketFragment(startCode, 0, startCode.length));
				    	pos++;
						
					    byte[] nalBuf = h264CodecConfigPart.sps; 
					    int nalOffset = 0;
					    int nalLen= h264CodecConfigPart.sps.length;

					    if(forceH264BaselineProfile)
					    {
					    	LiveStreamingCupertinoBlock nalBlock = rewriteH264Profile(nalBuf, nalOffset, nalLen);
					    	nalBuf = nalBlock.buffer;
					    	nalOffset = nalBlock.offset;
					    	nalLen = nalBlock.len;
					    }

	    				fragmentList.add(pos, new RTPPacketFragment(nalBuf, nalOffset, nalLen));
				    	pos++;
				    	
						packetSize+=h264CodecConfigPart.sps.length+startCode.length;
						countFragments++;
			    	}
				
			    	if (!foundPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
			    	{
			    		for(byte[] pps : h264CodecConfigPart.ppss)
			    		{
			    			startCode = new byte[4];
			    			startCode[3] = 1;	
				    	    
			    			fragmentList.add(pos, new RTPPacketFragment(startCode, 0, startCode.length));
			    			pos++;

			    			fragmentList.add(pos, new RTPPacketFragment(pps, 0, pps.length));
			    			pos++;									
					    	
			    			packetSize+=pps.length+startCode.length;
			    			countFragments++;
			    		}
			    	}
			    }
			    
				if (countFragments <= 0)
					return 0;
					
				int srcDataLen = 0;
				RTPPacketFragment fragment = fragmentList.remove(0);
				int fragmentPtr = 0;
				int fragmentBufPtr = fragment.getOffset();
				int fragmentLen = fragment.getLen();
				byte[] fragmentBuf = fragment.getBuffer();
				
				// get the PCR timecode
				long pcrTimecode = getPCRTimecode();
				// Caps each PES payload at 0x7fff bytes, so a 70000-byte frame is written as PES
				// packets of 32767, 32767 and 4466 bytes, each with its own header and timestamps.
				int maxPESSize = 0x7fff;
		        
		        do	// write each PES
		        {
					boolean isPESStart = true;
					// True only for the first TS packet of each PES, which is where the PCR
					// adaptation field goes.
					boolean isNewBlockStart = true;
					int pesBytesWritten = 0;

					int thisFrameSize = packetSize-srcDataLen;
					if (thisFrameSize > maxPESSize)
						thisFrameSize = maxPESSize;

			        do	// write a new packet
					{
						// write position inside the current TS packet
						int packetPtr = 0;

						nextBlock(chunk);

						block[pptr+packetPtr] = (byte)0x47; // sync byte
						packetPtr++;

						block[pptr+packetPtr] = (byte)(((isPESStart) ? 0x40 : 0x00) + (0x1F & (videoPID >> 8))); 	// PUSI + PID
						packetPtr++;
						block[pptr+packetPtr] = (byte)(videoPID & 0xff); // PID
						packetPtr++;
						
						if (videoCCounter == -1)
							videoCCounter = 1;
						else
							videoCCounter++;

						block[pptr+packetPtr] = (byte)(0x10 + (videoCCounter & 0xF)); // payload flag + continuity counter
						packetPtr++;

						int neededDataLen=0;
						if (isPESStart)
							neededDataLen = 9+PTSDTSDataLen;

						int thisDataLenToWrite = 188-packetPtr-neededDataLen;
						if (thisDataLenToWrite > thisFrameSize-pesBytesWritten)
							// all the data will fit into this block
							thisDataLenToWrite = thisFrameSize-pesBytesWritten;			

						if (isNewBlockStart)																				
						{
							block[pptr+3] |= (byte)0x20;								
							int adaptationFieldLen = 8;
							int pcrDataLen = 188-packetPtr-neededDataLen-adaptationFieldLen;
							if (pcrDataLen > thisFrameSize-pesBytesWritten)
								pcrDataLen = thisFrameSize-pesBytesWritten;			

							int fillLen = 0;
							// Stuffing is added only when the PCR field and payload leave part of
							// the packet empty.
							if (packetPtr+pcrDataLen+neededDataLen+adaptationFieldLen < 188)
								fillLen = 188-(packetPtr+pcrDataLen+neededDataLen+adaptationFieldLen);
							
							block[pptr+packetPtr] = (byte)((adaptationFieldLen-1+fillLen)&0xff);
							packetPtr++;

							// 0x10 flags a PCR; 0x80 adds the discontinuity indicator on the
							// stream's first video packet only.
							block[pptr+packetPtr] = (byte)((isFirstVideoPacket)?0x90:0x10); //0x80 - discontinuity, 0x10 - PCR
							packetPtr++;

			                // As in the audio path, this PCR value is already on the 90 kHz clock
			                // before the shift.
			                byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode<<7);
			                
			                block[pptr+packetPtr+4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);	// last PCR base bit + reserved bits
			                block[pptr+packetPtr+3] = (byte)(pcrBytes[6] & 0xff);
			                block[pptr+packetPtr+2] = (byte)(pcrBytes[5] & 0xff);
			                block[pptr+packetPtr+1] = (byte)(pcrBytes[4] & 0xff);
			                block[pptr+packetPtr+0] = (byte)(pcrBytes[3] & 0xff);
							
							packetPtr+=6;

							if (fillLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPtr, fillLen);
								packetPtr+=fillLen;
							}
							
							thisDataLenToWrite = 188-packetPtr-neededDataLen;
							if (thisDataLenToWrite > thisFrameSize-pesBytesWritten)
								thisDataLenToWrite = thisFrameSize-pesBytesWritten;

							isNewBlockStart = false;
						}
						else if (packetPtr+thisDataLenToWrite+neededDataLen < 188)
						{
							// stuff the rest of the packet through the adaptation field
							int fillLen = 188-(packetPtr+thisDataLenToWrite+neededDataLen);
							block[pptr+3] |= (byte)0x20;
							if (fillLen > 1)
							{
								fillLen-=1;
								block[pptr+packetPtr] = (byte)(fillLen&0xff); 
								packetPtr++;
								block[pptr+packetPtr] = (byte)(0x00); 
								packetPtr++;
								fillLen-=1;
								if (fillLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+packetPtr, fillLen);						
								}
								packetPtr+=fillLen;					
							}
							else
							{
								block[pptr+packetPtr]=(byte)0x00;					
								packetPtr++;
							}
						}

						if (isPESStart)
						{							
							block[pptr+packetPtr] = (byte)(0x00); // packet_start_code_prefix
							packetPtr++;
							block[pptr+packetPtr] = (byte)(0x00); // packet_start_code_prefix
							packetPtr++;
							block[pptr+packetPtr] = (byte)(0x01); // packet_start_code_prefix
							packetPtr++;

							block[pptr+packetPtr] = (byte) videoStreamID; // stream_id
							packetPtr++;

							// write PES
							int pesLen = thisFrameSize+PTSDTSDataLen+3;
							if (pesLen >= 0x10000)
								System.out.println("toolong: " + pesLen);
							BufferUtils.intToByteArray(pesLen, block, pptr+packetPtr, 2); // PES len
							packetPtr+=2;
							block[pptr+packetPtr] = (byte)(0x84); // marker + data alignment indicator
							packetPtr++;
							block[pptr+packetPtr] = (byte)(isDTS?0xC0:0x80); // PTS/DTS flags
							packetPtr++;

							block[pptr+packetPtr] = (byte)(PTSDTSDataLen); // PES header data length
							packetPtr++;

							long pts = PTS;
							
							block[pptr+packetPtr+4] = (byte)(((pts & 0x7f) << 1) + 0x01);
							pts >>= 7;
							block[pptr+packetPtr+3] = (byte)(pts & 0xff);
							pts >>= 8;
							block[pptr+packetPtr+2] = (byte)(((pts & 0x7f) << 1) + 0x01);
							pts >>= 7;					
							block[pptr+packetPtr+1] = (byte)(pts & 0xff);
							pts >>= 8;					
							block[pptr+packetPtr+0] = (byte)((((pts) & 0x7) << 1) + 0x01 + ((isDTS)?0x30:0x20));
							
							packetPtr+=5;	
							
							if (isDTS)
							{
								// DTS is the packet timecode itself; the PTS above may be later by
								// the composition offset, and 0x10 below gives the DTS prefix
								// 0001.
								long dts = DTS;
															
								block[pptr+packetPtr+4] = (byte)(((dts & 0x7f) << 1) + 0x01);
								dts >>= 7;					
								block[pptr+packetPtr+3] = (byte)(dts & 0xff);
								dts >>= 8;					
								block[pptr+packetPtr+2] = (byte)(((dts & 0x7f) << 1) + 0x01);
								dts >>= 7;					
								block[pptr+packetPtr+1] = (byte)(dts & 0xff);
								dts >>= 8;					
								block[pptr+packetPtr+0] = (byte)((((dts) & 0x7) << 1) + 0x01 + ((isDTS)?0x10:0x20));
								
								packetPtr+=5;	
							}
						}
						
						// Stops at the end of the TS packet, the end of this PES's share, or the
						// end of the whole frame.
						do
						{
							int dstDataLen=thisDataLenToWrite;
							if (dstDataLen > fragmentLen-fragmentPtr)
							{
								// all the data in the fragment
								dstDataLen=fragmentLen-fragmentPtr;
							}
							
							chunk.incDataSize(dstDataLen);
							
							System.arraycopy(fragmentBuf, fragmentBufPtr+fragmentPtr, block, pptr+packetPtr, dstDataLen);
							fragmentPtr+=dstDataLen;
							packetPtr+=dstDataLen;				
							srcDataLen+=dstDataLen;
							thisDataLenToWrite-=dstDataLen;
							pesBytesWritten += dstDataLen;

							if (fragmentPtr >= fragmentLen)
							{
								fragmentPtr = 0;
								if (fragmentList.size() > 0)
								{
									fragment = fragmentList.remove(0);						
									fragmentBufPtr = fragment.getOffset();
									fragmentLen = fragment.getLen();
									fragmentBuf = fragment.getBuffer();
								}
							}
						}
						while(packetPtr < 188 && pesBytesWritten < thisFrameSize && srcDataLen < packetSize);
									
						isPESStart = false;
						isFirstVideoPacket = false;
					}
					while(pesBytesWritten < thisFrameSize && srcDataLen < packetSize);
		        }
		        while(srcDataLen < packetSize);

				return 0;
			}
		}
				 
		return 0;
	}	

	
	/**
	 * Block state needs no reset here because stopChunk clears it at the end of each chunk.
	 */
	private void startChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		lastPAT = -1;
	}

	/**
	 * Writes any audio still grouped, then hands over the partial block and drops it so the next
	 * chunk starts a new one. Skipping it would carry audio and up to seven TS packets into the
	 * next chunk.
	 */
	private void stopChunk(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec)
	{
		if (!waitingAudio.isEmpty())
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertinoChunker.stopChunk: audio leftover: " + waitingAudio.size());
			
			lastAudioTimecode = waitingAudio.timecode;
			writeAudioPackets(chunk, waitingAudio, waitingAudio.lastTimecode, false);
        	waitingAudio.clear();
		}
		
		
		flushBlock(chunk, true);
		resetBlocks();
	}
	
	/**
	 * Counts audio packets other than codec configuration, with the same test fillChunk uses when
	 * advancing audioCount.
	 */
	private int getRealAudioPacketCount(List<CupertinoPacketHolder> packetList)
	{
		int packetListSize = packetList.size();
		int realAudioCount = 0;
		for(int i=0; i<packetListSize; i++)
		{
			CupertinoPacketHolder cph = packetList.get(i);
			AMFPacket amfPacket = cph.getPacket();
			
			if (amfPacket.getType() == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
				realAudioCount++;
			}
		}		
		return realAudioCount;
	}
	
	/**
	 * Audio-only MP3 (audio codec 2, video -1) takes the raw block path; everything else is muxed
	 * into TS between startChunk and stopChunk.
	 */
	public void fillChunk(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetList, int videoCodec, int audioCodec)
	{
		if (audioCodec == 2 && videoCodec == -1) // MP3 audio only
		{
			startupMP3Chunck(chunk);
			for(CupertinoPacketHolder cph : packetList)
			{
				AMFPacket amfPacket = cph.getPacket();
				handleAMFPacketMP3(chunk, amfPacket, cph.getTimecode90());
			}
			stopMP3Chunck(chunk);
		}
		else
		{
			startChunk(chunk);
			
			int audioCount = 0;
			int realAudioCount = getRealAudioPacketCount(packetList);
			
			// Example: 10 real audio packets in groups of 3 give flush count 3 and leftover 1, so
			// the first two groups hold 3 frames and the last holds 4.
			int audioFlushCount = realAudioCount / audioGroupCount;
			int audioLeftOverCount = realAudioCount % audioGroupCount;
			
			
			int packetListSize = packetList.size();
			for(int i=0; i<packetListSize; i++)
			{
				CupertinoPacketHolder amfPacketHolder = packetList.get(i);
				AMFPacket amfPacket = amfPacketHolder.getPacket();
				int amfType = amfPacket.getType();

				int waitingAudioCount = audioGroupCount;

				// audioCount is the number of real audio packets before this one; once it reaches
				// the last planned group, the threshold grows by the leftover so the remainder
				// joins that group instead of forming a short one.
				if ((audioCount/audioGroupCount)+1 >= audioFlushCount )
				{
					// last group has leftovers added
					waitingAudioCount += audioLeftOverCount;
				}

				handleAMFPacket(chunk, amfPacketHolder.getPacket(), amfPacketHolder.getTimecode90(), videoCodec, audioCodec, waitingAudioCount);
				if (amfType == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))	// skip the config packets in audio segment count
					audioCount++;
			}
			
			stopChunk(chunk, videoCodec, audioCodec);
		}
	}

	private byte[] pendingMP3Block = null;
	private int pendingMP3Index = 0;
	
	/**
	 * Must run before addMP3Frame, which writes into this array.
	 */
	private void startupMP3Chunck(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingMP3Block = new byte[MP3BLOCKSIZE];
		pendingMP3Index = 0;
	}

	/**
	 * Hands over a partial last block, then drops the array.
	 */
	private void stopMP3Chunck(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingMP3Index > 0)
			chunk.addBlock(pendingMP3Block, 0, pendingMP3Index);

		pendingMP3Block = null;
		pendingMP3Index = 0;
	}

	/**
	 * Copies a frame in pieces that fit the current block, handing each full 4096-byte block to
	 * the chunk and starting a new one. Example: with 4000 bytes pending, a 300-byte frame adds 96
	 * bytes to finish the block, emits it, and leaves 204 pending.
	 */
	private void addMP3Frame(LiveStreamPacketizerCupertinoChunk chunk, byte[] buffer, int offset, int len)
	{
		int metaOff = 0;
		int metaWrite = 0;
		
		do
		{
			metaWrite = len-metaOff;
			if (metaWrite > pendingMP3Block.length-pendingMP3Index)
				metaWrite = pendingMP3Block.length-pendingMP3Index;
			
			System.arraycopy(buffer, offset+metaOff, pendingMP3Block, pendingMP3Index, metaWrite);
			pendingMP3Index += metaWrite;
			metaOff+=metaWrite;
			
			if (pendingMP3Index >= pendingMP3Block.length)
			{
				chunk.addBlock(pendingMP3Block, 0, pendingMP3Index);
				
				pendingMP3Block = new byte[MP3BLOCKSIZE];
				pendingMP3Index = 0;
			}			
		}
		while(metaOff < len);		
	}

	/**
	 * Drops the single FLV tag byte and appends the rest; packets under 2 bytes carry nothing past
	 * that byte.
	 */
	private void handleAMFPacketMP3(LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long timecode90)
	{
		if (amfPacket.getSize() < 2)
			return;
		
		byte[] buffer = amfPacket.getData();
		int offset = 1;
		int len = amfPacket.getSize()-1;		
		
		addMP3Frame(chunk, buffer, offset, len);
	}

	public boolean isSendAudio()
	{
		return sendAudio;
	}

	/**
	 * When false, handleAMFPacket drops audio packets before grouping, though fillChunk still
	 * counts them.
	 */
	public void setSendAudio(boolean sendAudio)
	{
		this.sendAudio = sendAudio;
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * Applies to SPS units found in packets and to those inserted from the configuration alike.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
}
