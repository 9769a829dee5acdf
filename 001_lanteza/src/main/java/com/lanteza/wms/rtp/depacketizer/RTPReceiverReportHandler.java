/*
 * Tracks the RTP sequence numbers of one incoming stream and turns them into the fields of an RTCP
 * receiver report block. handleRTPPacket reads the sequence number and SSRC from each RTP header
 * and passes the sequence to RTCPInformation, which applies probation, wrap-around and resync
 * rules. fillInRTCP then computes cumulative and interval loss from that state and writes it out.
 * Both methods hold the same lock, so they may run on different threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPReceiverReportHandler
{
	/**
	 * cycles counts wraps in units of 65536, so cycles+maxSeq is the extended highest sequence,
	 * and the Prior fields keep the totals from the previous report.
	 */
	class RTCPInformation
	{
		public static final int RTP_SEQ_MOD = 1<<16;
		public static final int MAX_DROPOUT = 3000;
		public static final int MAX_MISORDER = 100;
		public static final int MIN_SEQUENTIAL = 2;

		long maxSeq;
		long cycles;
		long baseSeq;
		long badSeq;	    
		long probation;
		long received;
		long expectedPrior;
		long receivedPrior;
		
		public void init_seq(int seq)
		{
		    baseSeq = seq;
		    maxSeq = seq;
		    // badSeq starts outside the 16-bit range, so no sequence number matches it until a
		    // large jump sets it.
		    badSeq = RTP_SEQ_MOD + 1;
		    cycles = 0;
		    received = 0;
		    receivedPrior = 0;
		    expectedPrior = 0;
		}
		
		/**
		 * Returns 1 when the packet is counted. Example: maxSeq 65534 and seq 2 give delta 4,
		 * below MAX_DROPOUT, so cycles gains 65536 and maxSeq becomes 2. A delta above 65436 marks
		 * a late or duplicate packet, which is counted but leaves maxSeq alone.
		 */
		final int updateSeq(int seq) 
		{
		    long delta = (seq - maxSeq) & 0xFFFF;

		    // Consecutive numbers must end probation before counting starts; init_seq then makes
		    // the packet that ended probation the base.
		    if (probation > 0) 
		    {
		        /* packet is in sequence */
		        if (seq == maxSeq + 1) 
		        {
		            probation--;
		            maxSeq = seq;
		            if (probation == 0) 
		            {
		                init_seq(seq);
		                received++;
		                return 1;
		            }
		        } 
		        else 
		        {
		            probation = MIN_SEQUENTIAL - 1;
		            maxSeq = seq;
		        }
		        return 0;
		    } 
		    else if (delta < MAX_DROPOUT) 
		    {
		        // in order, with permissible gap
		        if (seq < maxSeq) 
		        {
		            // Sequence number wrapped - count another 64K cycle.
		            cycles += RTP_SEQ_MOD;
		        }
		        maxSeq = seq;
		    } 
		    else if (delta <= RTP_SEQ_MOD - MAX_MISORDER) 
		    {
		        // the sequence number made a very large jump
		        if (seq == badSeq) 
		        {
		            /*
		             * Two sequential packets -- assume that the other side
		             * restarted without telling us so just re-sync
		             * (i.e., pretend this was the first packet).
		             */
		            init_seq(seq);
		        } 
		        else 
		        {
		            // A large jump is accepted only if the very next packet follows it, and that
		            // packet restarts all counts through init_seq.
		            badSeq = (seq + 1) & (RTP_SEQ_MOD - 1);
		            return 0;
		        }
		    } 
		    else 
		    // duplicate or reordered packet
		    {
		    }
		    received++;
		    return 1;
		}
	}
	
	private Object lock = new Object();
	private long ssrc = -1;
	private RTCPInformation rtcpInfo = null;

	public void handleRTPPacket(SocketAddress addr, RTPTrack videoTrack, byte[] data, int offset, int len)
	{
		// Input shorter than the 12-byte RTP fixed header is ignored.
		if (data == null || offset < 0 || len < 12 || offset + 12 > data.length)
			return;

		synchronized(lock)
		{
			int seq = (int)BufferUtils.byteArrayToInt(data, offset + 2, 2);
			if (rtcpInfo == null)
			{
				rtcpInfo = new RTCPInformation();
				rtcpInfo.init_seq(seq);
				// Setting maxSeq one below the first number lets this same packet count as the
				// first in-sequence probation step when seq is above 0.
				rtcpInfo.maxSeq = seq > 0 ? seq-1 : 65535;
				rtcpInfo.probation = RTCPInformation.MIN_SEQUENTIAL;
			}
			
			rtcpInfo.updateSeq(seq);
			// The SSRC comes from header bytes 8 to 11 and is rewritten on every packet.
			ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
		}
	}

	/**
	 * Writes 24 bytes starting at offset: SSRC, fraction lost, cumulative lost, extended highest
	 * sequence, a zero, timerNanos shifted right by 16 bits, and another zero. Returns false and
	 * writes nothing until probation ends. Example: baseSeq 101, maxSeq 200, cycles 0 and 95
	 * received give expected 100 and lost 5.
	 */
	public boolean fillInRTCP(byte[] rtcpBuffer, int offset, long timerNanos)
	{
		boolean rtcpFilled = false;
		synchronized(lock)
		{
			if (rtcpInfo == null || rtcpInfo.probation > 0)
				return false;

			long expected = rtcpInfo.cycles + rtcpInfo.maxSeq - rtcpInfo.baseSeq + 1;
			long expected_interval = expected - rtcpInfo.expectedPrior;
			// Each call moves the Prior values forward, so the fraction covers only packets since
			// the previous successful call.
			rtcpInfo.expectedPrior = expected;
			long received_interval = rtcpInfo.received - rtcpInfo.receivedPrior;
			rtcpInfo.receivedPrior = rtcpInfo.received;
			
			long lost = expected - rtcpInfo.received;
			long lost_interval = expected_interval - received_interval;
			
			long fraction = 0;
			// The fraction is lost over expected in units of 1/256, and zero when nothing was
			// expected or more packets arrived than were expected; 3 lost of 50 gives 768/50 = 15.
			if (expected_interval == 0 || lost_interval <= 0)
				fraction = 0;
			else
				fraction = (lost_interval << 8) / expected_interval;
			
			int tmpOffset = 0;

			BufferUtils.longToByteArray(ssrc,rtcpBuffer, offset + tmpOffset,4);
			tmpOffset += 4;
			
			BufferUtils.longToByteArray(fraction,rtcpBuffer, offset + tmpOffset,1);
			tmpOffset += 1;
			BufferUtils.longToByteArray(lost,rtcpBuffer, offset + tmpOffset,3);
			tmpOffset += 3;

			BufferUtils.longToByteArray(rtcpInfo.cycles + rtcpInfo.maxSeq,rtcpBuffer, offset + tmpOffset,4);
			tmpOffset += 4;

			BufferUtils.longToByteArray(0,rtcpBuffer, offset + tmpOffset,4);
			tmpOffset += 4;

			if (timerNanos < 0)
				timerNanos = 0;
			BufferUtils.longToByteArray(timerNanos >> 16,rtcpBuffer, offset + tmpOffset,4);
			tmpOffset += 4;

			BufferUtils.longToByteArray(0,rtcpBuffer, offset + tmpOffset,4);
			tmpOffset += 4;

			
			rtcpFilled = true;
		}
		return rtcpFilled;
	}
}
