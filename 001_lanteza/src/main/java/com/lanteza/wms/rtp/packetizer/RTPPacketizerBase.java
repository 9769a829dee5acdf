/*
 * Holds finished RTP packets as PendingBlocks, each with its first 12 bytes left free.
 * writePendingBlocks fills in those headers, sends every block through the track and counts
 * packets and bytes for RTCP. init() must run first, since it creates the rtcpSender that
 * subclasses call. The sequence number carries over between batches, and only resetSequence()
 * restarts it.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * One outgoing RTP packet: data must begin with RTPHEADERSIZE free bytes, len is the whole
	 * packet length including them, and timecode is the RTP timestamp written into the header.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int len, long timecode)
		{
			this.data = data;
			this.len = len;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.endsWith(88+27, "&?;");
	protected int sdpTypeId = 0;
		
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * Writes the fixed 12-byte RTP header: 0x80 is version 2 with no padding, extension or CSRCs,
	 * and byte 1 adds the marker as bit 7, so sdpTypeId must stay within 0-127.
	 */
	protected void fillHeader(byte[] data, boolean mbit, long sequence, long timecode, long sourceId, int sdpTypeId)
	{
		data[0] = (byte)0x80;
		data[1] = (byte)((mbit ? 0x80 : 0) + sdpTypeId);
		BufferUtils.longToByteArray(sequence,data,2,2);
		BufferUtils.longToByteArray(timecode,data,4,4);
		BufferUtils.longToByteArray(sourceId,data,8,4);
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	/**
	 * Counts payload octets only: e.g. 10 packets totalling 2000 bytes give 2000 - 10*12 = 1880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);	 
	}
	
	protected int writePendingBlocks(OutputStream outStream, RTPTrack track, int sdpTypeId)
	{
		int totalSent = 0;
		
		int pktCount = pendingBlocks.size();
		long sourceID = track.getSSRC();
		
		if(pktCount > 0)
		{
			for(int tp =0;tp < pktCount;tp++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(tp);

				// Incremented before use, so the first packet after resetSequence() carries 1; it
				// is written into a 2-byte field.
				this.sequence++;
				
				// The marker bit is set only on the last block of each batch, e.g. the final
				// fragment of a split frame.
				fillHeader(
					pendingBlock.data, tp == pktCount-1,
					sequence, pendingBlock.timecode,
					sourceID, sdpTypeId);
				
				track.sendRTPMessage(outStream, pendingBlock.data, 0, pendingBlock.len);	

				totalSent += pendingBlock.len;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.len);
			}
						
			pendingBlocks.clear();
		}
		
		return totalSent;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}

	/**
	 * Predicts the value the next packet will carry, wrapped to 16 bits: a sequence of 65535 gives
	 * 0.
	 */
	public int getNextSequence()
	{
		return (int) ((this.sequence + 1) & 0xFFFF);
	}
	
	public void extractStreamInfo(RTPTrack track, AMFPacket videoPacket, AMFPacket audioPacket)
	{				
	}
	
	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
