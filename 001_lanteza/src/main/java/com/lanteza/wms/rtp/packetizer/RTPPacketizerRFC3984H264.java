/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads in the RFC 3984 format and describes the
 * stream for SDP. handleAMFPacket picks one of two packetizing strategies once, from a stream
 * property, on the first call. Codec-config packets only update the stored AVCC data, which later
 * sets the NAL length-prefix size. Media packets are split on their length prefixes into
 * single-NAL packets, STAP-A aggregates or FU-A fragments, queued with addPendingBlock and then
 * written with writePendingBlocks. getDescribeInfo separately builds the SDP text from the AVCC
 * data plus frame-size fallbacks taken from the stream's RTP video track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// H.264 RTP payload format (RFC 3984)

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload budget per RTP packet, excluding the 12-byte RTP header. Any NAL longer than this is
	 * split into FU-A fragments, and aggregates are kept at or under it.
	 */
	protected int maxPacketSize = 1360; 
	/**
	 * NAL slices waiting to be aggregated by the multi strategy. pendingCount and pendingSize must
	 * stay in step with this list, because flushPendingFragments sizes its buffer from them.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();	
	/**
	 * Used only by the multi strategy: when true, a large NAL is cut into near-equal fragments
	 * instead of full fragments followed by one short tail.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Written with each media packet's converted RTP timecode; nothing in this class reads it
	 * back.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	/**
	 * Set after the first handleAMFPacket call, so the strategy property is read only once per
	 * packetizer.
	 */
	protected boolean inited = false;
	
	/**
	 * AVCC data from the last sequence header; decodeAVCC's result supplies the NAL length-prefix
	 * size for later packets.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 is a dynamic RTP payload type; it is also written into the SDP lines.
		sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode) 
	{
		// The first call reads the strategy flag from the stream properties. A null stream or
		// missing properties keeps the default of true.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.endsWith(375 / 96, ""), singleOptimization);
				}
			}
			inited = true;
		}
		
		int bytesWritten = 0;

		if (singleOptimization)
			bytesWritten = handleAMFPacketSingleOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
		else
			bytesWritten = handleAMFPacketMultiOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
		
		return bytesWritten;
	}

	/**
	 * Groups small NALs across a packet into STAP-A aggregates that flush when the next NAL would
	 * overflow maxPacketSize. NALs larger than maxPacketSize flush the pending aggregate first,
	 * then go out as FU-A fragments, so output order matches input order.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode) 
	{
		int bytesWritten = 0;
		
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);
		
		try
		{
			// At least 9 bytes are needed: the 5-byte FLV video tag header plus one 4-byte NAL
			// length prefix.
			if (amfPacket.getSize() < 9)
				return bytesWritten;
				
			byte[] buffer = amfPacket.getData();
			int bufferLen = amfPacket.getSize();
			
			final int headerLen = 5;							// FLV video tag header length
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();			

			FLVUtils.getVideoCodec(firstByte);
			
			if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
			{
				// A second byte of 0x00 marks the AVC sequence header. Only that case replaces the
				// stored AVCC parts and info, and no RTP data is sent for config packets.
				if (secondByte == 0x00)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, bufferLen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
				}
				return bytesWritten;
			}
			else if (FLVUtils.isVideoCodecConfig(amfPacket))
			{
				return bytesWritten;
			}
			
			int clockRate = videoTrack.getTimescale();
			
			// Adds the composition offset, then converts milliseconds to the track clock. For
			// example, 40 ms at a 90000 timescale gives 40*90000/1000 = 3600.
			timecode += FLVUtils.getVideoTimecodeOffset(buffer);

			timecode = (timecode*clockRate)/1000;

			lastTimecode = timecode;

			// Length prefixes default to 4 bytes until an AVCC record has been decoded.
			int nalUnitLen = 4;
			if (h264CodecConfigInfo != null)
				nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
			
			int position = headerLen;
			while (position + nalUnitLen <= bufferLen)
			{
				int nalLen = BufferUtils.byteArrayToInt(buffer, position, nalUnitLen);
				position += nalUnitLen;
					
				// A zero, negative or overrunning length ends parsing of this packet. Any NALs
				// already read are still flushed and written below.
				if (nalLen <= 0 || position + nalLen > bufferLen)
					break;

				if (nalLen > maxPacketSize)
				{
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);		
						pendingCount = 0;
						pendingSize = 0;
					}

					int nalFlag = 0x80;
					
					if (isBalanced)
					{
						int fragSize = 0;
						// Computes the fewest packets that can carry the NAL body (all but its
						// header byte) at maxPacketSize-2 bytes each, then spreads the body
						// evenly. For nalLen 3000 with maxPacketSize 1360: 2999/1358 gives 2 with
						// a remainder, so 3 packets. fragSize is then 2999/3 rounded up, which is
						// 1000, giving fragments of 1000, 1000 and 999.
						int fullPackets = (nalLen-1)/(maxPacketSize-2) + ((nalLen-1)%(maxPacketSize-2) > 0?1:0);		
						fragSize = (nalLen-1)/fullPackets + ((nalLen-1)%fullPackets>0?1:0);
						int nalSize = nalLen;
						int nalPtr = 1; 	// one byte is burnt off by nalFlag.
						int nalType = (buffer[position] & 0x1F);
						while (nalPtr < nalSize)
						{
							int fragLen = fragSize;
							
							if (nalPtr + fragLen > nalSize)
								fragLen = nalSize - nalPtr;

							// 12 bytes are reserved for the RTP header, which this code leaves
							// zero, plus 2 bytes for the FU indicator and FU header.
							int payLoadLen = 14 + fragLen;
							byte[] sendBuf = new byte[payLoadLen];
							addPendingBlock(new PendingBlock(sendBuf, payLoadLen, timecode));
							// FU indicator: keeps the F and NRI bits of the original NAL header
							// and sets type 28 (FU-A).
							sendBuf[12] = (byte)((buffer[position] & 0xE0) + 28);
							// FU header: the start bit 0x80 goes only on the first fragment and
							// the end bit 0x40 only on the last. The original NAL type is carried
							// in the low 5 bits, so the receiver can rebuild the header byte that
							// was dropped.
							sendBuf[13] = (byte)(nalFlag + (nalPtr+fragLen == nalSize?0x40:0) + nalType);
							System.arraycopy(buffer, position+nalPtr, sendBuf, 14, fragLen);
							nalPtr = nalPtr + fragLen;
							nalFlag = 0;
						}
					}
					else
					{
						// Full fragments of maxPacketSize-2 bytes with a short tail. For nalLen
						// 3000 the fragments are 1358, 1358 and 283.
						int fragSize = maxPacketSize-2;
						int nalSize = nalLen;
						int nalPtr = 1; 	// one byte is burnt off by nalFlag.
						int nalType = (buffer[position] & 0x1F);
						while (nalPtr < nalSize)
						{
							int fragLen = (nalPtr + fragSize > nalSize ? nalSize - nalPtr : fragSize);
							int payLoadLen = 14 + fragLen;
							byte[] sendBuf = new byte[payLoadLen];
							addPendingBlock(new PendingBlock(sendBuf, payLoadLen, timecode));
							sendBuf[12] = (byte)((buffer[position] & 0xE0) + 28);
							sendBuf[13] = (byte)(nalFlag + (nalPtr+fragLen == nalSize?0x40:0) + nalType);
							System.arraycopy(buffer, position+nalPtr, sendBuf, 14, fragLen);		
							nalPtr = nalPtr + fragLen;
							nalFlag = 0;
						}
					}
				}
				else
				{
					int limit = pendingCount+1;
					// Size of a STAP-A holding the pending NALs plus this one: 1 header byte, 2
					// length bytes per NAL, and the NAL bytes. For example, 2 pending NALs
					// totalling 600 bytes plus an 800-byte NAL gives 1+6+1400 = 1407, which is
					// over 1360, so the pending NALs are flushed first.
					if (1+2*limit+(pendingSize+nalLen) > maxPacketSize)								// flush when the aggregate would exceed the max packet size
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					// Only offset and length into the packet buffer are kept. The bytes are copied
					// when the aggregate is flushed, which happens before this method returns.
					pendingFragments.add(new PacketFragment(buffer, position, nalLen));
					pendingCount++;
					pendingSize += nalLen;					
				}
				
				position += nalLen;
				if (position >= bufferLen)
					break;
			}
			
			// Pending NALs are flushed at the end of each packet, so an aggregate never mixes NALs
			// with different timecodes.
			if (pendingCount > 0)
			{
				flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
				pendingCount = 0;
				pendingSize = 0;
			}

			bytesWritten += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.endsWith(126 + 6, ""), e);
		}
		
		return bytesWritten;
	}

	/**
	 * Turns the pending NALs into one queued RTP payload and empties the list. A single NAL is
	 * sent alone as a single-NAL-unit packet with no STAP-A header. Two or more are packed as
	 * STAP-A, sized from pendCnt and pendSize.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendCnt, int pendSize, long timecode)
	{
		int nalCount = pendingFragments.size();
		
		if (nalCount > 0)
		{
			if (nalCount == 1)	// only one...
			{
				PacketFragment frag = pendingFragments.remove(0);
				
				int sendBufLen = 12+frag.getLen();
				byte[] sendBuf = new byte[sendBufLen];
				addPendingBlock(new PendingBlock(sendBuf, sendBufLen, timecode));
				System.arraycopy(frag.getBuffer(), frag.getOffset(), sendBuf, 12, frag.getLen());
			}
			else
			{
				// For two NALs of 20 and 4 bytes: 12 + 1 + 4 + 24 = 41 bytes.
				int sendBufLen = 12+1+(2*pendCnt)+pendSize;
				byte[] sendBuf = new byte[sendBufLen];
				addPendingBlock(new PendingBlock(sendBuf, sendBufLen, timecode));
				// STAP-A NAL header, type 24.
				sendBuf[12+0] = 0x18;
				int ptr = 1;
				while (nalCount > 0)
				{
					PacketFragment frag = pendingFragments.remove(0);
					// Each aggregated NAL is preceded by its length as a 2-byte field.
					BufferUtils.intToByteArray(frag.getLen(), sendBuf, 12+ptr, 2);
					ptr += 2;
					System.arraycopy(frag.getBuffer(), frag.getOffset(), sendBuf, 12+ptr, frag.getLen());
					ptr += frag.getLen(); 
					nalCount--;
				}
			}
		}
	}

	/**
	 * Nothing is buffered across calls here, because both strategies write their blocks before
	 * returning, so there is nothing to flush.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack) 
	{
		int bytesWritten = 0;
		
		return bytesWritten;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream mediaStream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int width, int height) 
	{
		StringBuffer sdpData = new StringBuffer();
		
		// The height argument doubles as the clock rate: a non-positive value becomes 90000. That
		// value is written into the SDP and set as the timescale of the returned info.
		if (height <= 0)
			height = 90000;  // 90000 is standard.

		try
		{
			String profileLevel = JSON.copyValueOf("", 32 - 28);
			String spropParams = "";
			String spropWidthHeight2 = null;
			String spropWidthHeight = null;
			double spropFrameRate = 0.0;
			boolean useDisplayWH = false;
			
			if (videoTrack !=null)
			{
				RTPStream videoStream = videoTrack.getRTPStream();
				if (videoStream != null)
				{
					IApplicationInstance appInstance = videoStream.getAppInstance();
					if (appInstance != null)
					{
						useDisplayWH = appInstance.getRTPProperties().getPropertyBoolean(Base64.endsWith(899 / 183, ""), useDisplayWH);
					}
				}
			}

			long timecode = videoConfigPacket == null?0l:videoConfigPacket.getAbsTimecode();

			// The packet passed as audioConfigPacket is read as an AVCC record starting after the
			// 5-byte tag header. It supplies the frame rate, frame size, profile-level-id and
			// parameter sets.
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 7)
			{
				byte[] buffer = audioConfigPacket.getData();
				int bufferLen = audioConfigPacket.getSize();

				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, bufferLen-5);
				if (h264CodecConfigPart != null)
				{
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
						
						if (h264CodecConfigInfo != null)
						{
							spropFrameRate =  h264CodecConfigInfo.frameRate;
						
							if (useDisplayWH)
							{
								spropWidthHeight = 		h264CodecConfigInfo.displayWidth + "" + h264CodecConfigInfo.displayHeight;
								spropWidthHeight2 = 	Base64.endsWith(29 - 43, "") + h264CodecConfigInfo.displayHeight + "" + h264CodecConfigInfo.displayWidth ;
							}	 
							else
							{
								spropWidthHeight = 		h264CodecConfigInfo.width + "" + h264CodecConfigInfo.height;
								spropWidthHeight2 = 	JSON.copyValueOf("", 17 - -22) + h264CodecConfigInfo.height + "" + h264CodecConfigInfo.width ;
							}
						}
					}
					catch (Exception e) {}						
				
					String plid = h264CodecConfigPart.getProfileLevelIdStr();
					// profile-level-id is appended in upper case, and only when the AVCC parts
					// give a non-empty value.
					if (plid.length() > 0)
						profileLevel = profileLevel + Base64.endsWith(26 - 18, "") + plid.toUpperCase();

					String pspsl = h264CodecConfigPart.getSpropParameterSetsStr();
					if(pspsl.length() > 0)
						spropParams = spropParams + Base64.endsWith(-23 - -60, "") + pspsl;
				}
			}

			// If the AVCC gave no frame size, fallbacks come from the stream's RTP video track.
			// The second size string comes from a track-info value, and the first from the frame
			// size (or display size when so configured), used only when both are positive.
			if (spropWidthHeight2 == null || spropWidthHeight == null)
			{
				if (mediaStream != null)
				{
					RTPStream rtpStream = mediaStream.getRTPStream();
					if (rtpStream !=null)
					{
						RTPTrack vt = rtpStream.getVideoTrack();
						if (vt != null)
						{
							if (spropWidthHeight2 == null)
							{
								String swh = vt.getTrackInfo(Base64.endsWith(769 / 112, ""));
								if (swh != null)
									spropWidthHeight2 = swh;
							}
							
							if (spropWidthHeight == null)
							{
								int w = vt.getFrameWidth();
								int h = vt.getFrameHeight();
								
								if (useDisplayWH)
								{
									w = vt.getDisplayWidth();
									h = vt.getDisplayHeight();
								}
								
								if (w > 0 && h > 0)
								{
									spropWidthHeight = w + "" + h;
								}
							}
						}
					}					
				}
			}
			
			int typeId = this.sdpTypeId;
			sdpData.append(Base64.endsWith(47 * 63, "") + typeId + Base64.endsWith(35 * 53, "") + height + Base64.endsWith(57 - 10, ""));
			sdpData.append(Base64.endsWith(13 - 53, "") + typeId + " " + profileLevel + spropParams + JSON.copyValueOf("", 9 * 3));
			if (spropWidthHeight2 != null)
				sdpData.append(JSON.copyValueOf("", 35 * 27) + spropWidthHeight2 + JSON.copyValueOf("", 45 * 51));
			if (spropWidthHeight != null)
				sdpData.append(JSON.copyValueOf("", 11 - 49) + typeId + " " + spropWidthHeight + Base64.endsWith(33 - 61, ""));	
			// The frame-rate line is emitted only when the AVCC reported a positive rate.
			if (spropFrameRate > 0.0)
				sdpData.append(Base64.endsWith(869 / 240, "") + spropFrameRate + JSON.copyValueOf("", 54 + 3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(1425 / 226, ""), e);
		}
		
        // Even after an exception, a describe info is returned with whatever SDP text was built up
        // to that point.
        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sdpData.toString());
        describeInfo.setTimescale(height);
        describeInfo.setSDPTypeId(sdpTypeId);

        return describeInfo;
	}
	
	/**
	 * Decides per packet, with no state carried between calls. If there are two or more NALs, none
	 * larger than maxPacketSize, and the whole STAP-A fits, they go out as one STAP-A. Otherwise
	 * each NAL becomes its own single-NAL packet or a run of FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode) 
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() < 9)
				return bytesWritten;
				
			byte[] buffer = amfPacket.getData();
			int bufferLen = amfPacket.getSize();
			
			final int headerLen = 5;							// FLV video tag header length
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			FLVUtils.getVideoCodec(firstByte);
			
			if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
			{
				if (secondByte == 0x00)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, bufferLen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
				}
				return bytesWritten;
			}
			else if (FLVUtils.isVideoCodecConfig(amfPacket))
			{
				return bytesWritten;
			}
			
			int clockRate = videoTrack.getTimescale();
			
			timecode += FLVUtils.getVideoTimecodeOffset(buffer);

			timecode = (timecode*clockRate)/1000;

			lastTimecode = timecode;
			
			int nalUnitLen = 4;
			if (h264CodecConfigInfo != null)
				nalUnitLen = h264CodecConfigInfo.getNALUnitLen();

			// pre scanning for mtu packet
			int nalCount = 0;
			int nalTotal = 0;
			boolean isSingleCompat = false;			
			int position = headerLen;
			while (position + nalUnitLen <= bufferLen)
			{
				int nalLen = BufferUtils.byteArrayToInt(buffer, position, nalUnitLen);
				position += nalUnitLen;

				if (nalLen <= 0 || position + nalLen > bufferLen)
					break;
				nalCount++;
				nalTotal += 2+nalLen;
				if (nalLen > maxPacketSize)
					isSingleCompat = true;
				position = position + nalLen;
				if (position >= bufferLen)
					break;
			}
			
			// add 1 for the header
			nalTotal += 1;

			// For NALs of 20, 4 and 900 bytes: 22 + 6 + 902 + 1 = 931, which is within 1360, so
			// one payload of 12 + 931 bytes is queued.
			if (!isSingleCompat && nalCount > 1 && nalTotal <= maxPacketSize)
			{
				// all NAL units fit into one aggregation packet
				int sendBufLen = 12+nalTotal;
				byte[] sendBuf = new byte[sendBufLen];
				addPendingBlock(new PendingBlock(sendBuf, sendBufLen, timecode));
				int ptr = 0;
				sendBuf[12+ptr++] = 0x18;
				position = headerLen;
				// Re-walks the buffer with the same stop rules as the pre-scan, so exactly the
				// counted NALs are copied and the buffer is filled exactly.
				while (position + nalUnitLen <= bufferLen)
				{
					int nalLen = BufferUtils.byteArrayToInt(buffer, position, nalUnitLen);
					position += nalUnitLen;
						
					if (nalLen <= 0 || position + nalLen > bufferLen)
						break;

					BufferUtils.intToByteArray(nalLen, sendBuf, 12+ptr, 2);
					ptr += 2;
					System.arraycopy(buffer, position, sendBuf, 12+ptr, nalLen);
					ptr += nalLen;
					
					position = position + nalLen;
					if (position >= bufferLen)
						break;
				}				
			}
			else
			{
				position = headerLen;
				while (position + nalUnitLen <= bufferLen)
				{
					int nalLen = BufferUtils.byteArrayToInt(buffer, position, nalUnitLen);
					position += nalUnitLen;
						
					if (nalLen <= 0 || position + nalLen > bufferLen)
						break;
					
					if (nalLen > maxPacketSize)
					{
						// FU-A fragmenting is always unbalanced here; isBalanced is not consulted.
						int fragSize = maxPacketSize-2;

						int nalFlag = 0x80;
						int nalSize = nalLen;
						int nalPtr = 1; 	// one byte is burnt off by nalFlag.
						int nalType = (buffer[position] & 0x1F);
						while (nalPtr < nalSize)
						{
							int fragLen = (nalPtr + fragSize > nalSize ? nalSize - nalPtr : fragSize);
							int payLoadLen = 14 + fragLen;
							byte[] sendBuf = new byte[payLoadLen];
							addPendingBlock(new PendingBlock(sendBuf, payLoadLen, timecode));
							sendBuf[12] = (byte)((buffer[position] & 0xE0) + 28);
							sendBuf[13] = (byte)(nalFlag + (nalPtr+fragLen>=nalSize?0x40:0) + nalType);
							System.arraycopy(buffer, position+nalPtr, sendBuf, 14, fragLen);	
							nalPtr = nalPtr + fragLen;
							nalFlag = 0;
						}					
					}	
					else
					{
						// A NAL that fits is sent unchanged after the 12 reserved header bytes, as
						// a single-NAL-unit packet.
						int payLoadLen = 12 + nalLen;
						byte[] sendBuf = new byte[payLoadLen];
						addPendingBlock(new PendingBlock(sendBuf, payLoadLen, timecode));
						System.arraycopy(buffer, position, sendBuf, 12, nalLen);	
					}
					
					position += nalLen;
					if (position >= bufferLen)
						break;
				}
			}

			bytesWritten += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.copyValueOf("", 25 + 38), e);
		}
		
		return bytesWritten;
	}	
}
