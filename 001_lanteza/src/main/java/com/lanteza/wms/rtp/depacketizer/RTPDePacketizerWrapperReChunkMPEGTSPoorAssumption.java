/*
 * Realigns MPEG-TS payloads carried in RTP so that the wrapped depacketizer receives whole
 * 188-byte transport packets. The lifecycle, property and RTCP methods forward to the
 * IRTPDePacketizer given to setDePacketizer, which must be set before any of them is called.
 * handleRTPPacket buffers incoming packets, and once more than maxQueued are held it releases one
 * per call. The released packet is either the queued packet that continues the transport packet
 * split at the end of the previous one, found through the continuity state, or else the head of
 * the queue if it looks like a clean start. The split tail of each released packet is kept in
 * pendingChunk and completed from the front of the next released packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Expected continuation: soffset is how many bytes at the front of the next packet complete
	 * the split transport packet, and continuity is the 4-bit counter expected in the header that
	 * follows them.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			return soffset == nc.soffset && continuity == nc.continuity;
		}
	}
	
	/**
	 * Keeps a reference to the caller's array plus a window into it, with no copy, so queued bytes
	 * are read later from that same array; offset and len move forward when a pending chunk is
	 * completed.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private NextContinuity continuity = null;
	/**
	 * Packets held back before output begins; after that each incoming packet releases one, so
	 * output lags input by 40 packets.
	 */
	private int maxQueued = 40;
	/**
	 * Partial 188-byte transport packet from the end of the last released packet; pendingFill is
	 * how many bytes it still lacks.
	 */
	private byte[] pendingChunk = null;
	private int pendingFill = 0;
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack videoTrack)
	{
		return dePacketizer.canHandle(videoTrack);
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack videoTrack, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(addr, videoTrack, data, offset, length);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
	}

	public void shutdown(RTPTrack videoTrack)
	{
		dePacketizer.shutdown(videoTrack);
	}

	public void startup(RTPTrack videoTrack)
	{
		dePacketizer.startup(videoTrack);
	}
	
	/**
	 * A payload counts as a start when it holds at least one full transport packet and either its
	 * length is a multiple of 188 or a 0x47 sync byte sits at every 188-byte boundary of its full
	 * packets; len 1400 checks bytes 0, 188, … 1128.
	 */
	public boolean isStart(byte[] data, int offset, int len)
	{
		if (len < 188)
			return false;
		
		if (len % 188 == 0)
			return true;

		if ((data[offset] & 0xFF) != 0x47)
			return false;
		
		int lenChecked = len / 188;
		if (lenChecked == 0)
			return false;
		
		for(int i=0; i<lenChecked; i++)
		{
			if ((data[offset + i*188] & 0xFF) != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Accepts a packet that either consists exactly of the soffset missing bytes, or carries them
	 * followed by a transport packet with its sync byte at soffset and a matching counter in the
	 * low nibble of its fourth byte; soffset 104 needs len of at least 292, 0x47 at byte 104 and
	 * the counter in byte 107.
	 */
	public boolean isNext(byte[] data, int offset, int len, int soffset, int continuity)
	{
		if (len == soffset)
			return true;
		
		if (len < (188 + soffset))
			return false;

		if ((data[offset + soffset] & 0xFF) != 0x47)
			return false;
		
		int toffset = 188 - soffset;
		
		if (toffset > 3)
		{
			int next = data[offset + soffset + 3] & 0x0F;
			if (next != continuity)
				return false;
		}
		else
		{
			int next = data[offset - toffset + 3] & 0x0F;
			if (next != continuity)
				return false;
		}

		
		return true;
	}
	
	/**
	 * Derives the expectation for the following packet from the last transport packet in this one.
	 * Example: len 1400 and soffset 0 give 7 whole packets and an 84-byte tail, so the next packet
	 * must supply 104 bytes, and its counter must be one more, modulo 16, than the tail's counter
	 * at byte 1319. Returns null when len lies strictly between soffset and soffset+188, which
	 * sends the next call into the start search.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int len, int soffset, int continuity)
	{
		NextContinuity ret = null;
		// A packet made only of the missing bytes advances the counter and leaves no split.
		if (len == soffset)
		{
			continuity++;
			continuity %= 16;
			ret = new NextContinuity(0,continuity);
		}
		else if (len >= (188 + soffset))
		{	
			int tlen = len - soffset;
			int lenExt = tlen/188;
			int remainder = tlen % 188;
			
			int first = 0;
			int last = lenExt;
			int continuitySet = continuity;
			int edgeSet = 188 - remainder;

			if (remainder > 3)
			{
				continuitySet = data[offset + soffset + (last-first)*188 + 3] & 0x0F;	
			}
			else
			{
				// A tail of 3 bytes or fewer lacks its counter byte, so the last whole packet's
				// counter is used.
				continuitySet = data[offset + soffset + (last-first-1)*188 + 3] & 0x0F;	
			}
			
			continuitySet++;
			continuitySet %= 16;

			ret = new NextContinuity(edgeSet,continuitySet);
		}
		
		return ret;
	}
	
	/**
	 * Detects a packet whose tail is split at the same point as the previous released one and
	 * carries the same counter, continuity minus one with 0 wrapping to 15, so it awaits the same
	 * successor. Example: toffset 104 means an 84-byte tail, checked for 0x47 at len-84 and for
	 * the counter at len-81.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int len, int toffset, int continuity)
	{
		int cOffset = 188 - toffset;
		if (len < cOffset)
			return false;
		int continuityPrev = continuity-1;
		int continuityCheck = continuityPrev;
		if (continuityCheck < 0)
			continuityCheck = 15;
		if (cOffset > 3)
		{
			if ((data[offset + len - cOffset] & 0xFF) != 0x47)
				return false;
			int item = data[offset + len - cOffset + 3] & 0x0F;	
			if (item == continuityCheck)
				return true;
		}
		else
		{
			// With a tail of 3 bytes or fewer the counter is taken from the whole packet just
			// before it.
			if (len < (cOffset+188))
				return false;
			
			if ((data[offset + len - 188 - cOffset] & 0xFF) != 0x47)
				return false;
			
			int item = data[offset + len - 188 - cOffset + 3] & 0x0F;	
			if (item == continuityCheck)
				return true;
		}
		return false;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack videoTrack, byte[] data, int offset, int len)
	{
		// Nothing is forwarded until the queue exceeds maxQueued.
		packetQueue.add(new PacketHolder(data, offset, len));
		
		if (packetQueue.size() > maxQueued)
		{	
			PacketHolder item = null;
			boolean lookForStart = true;
			
			if (continuity != null)
			{
				int i = 0;
				int foundAt = -1;
				
				// dump
				System.out.println(Base64.endsWith(13*27,""));
				// Scans in arrival order; a continuation is only accepted if it is queued before
				// any packet that awaits the same successor.
				for(Iterator<PacketHolder> iter = packetQueue.iterator(); iter.hasNext(); ) 
				{
					PacketHolder ph = iter.next();
					
					boolean foundNext = isNext(ph.bytes, ph.offset, ph.len,continuity.soffset, continuity.continuity);
					System.out.println(JSON.startsWith("",518/151)+i+""+foundNext);
					
					// check if we found the next
					if (foundNext)
					{
						foundAt = i;
						break;
					}

					// stop searching at a packet that ends with the same split packet as the last one (it looks for the same next packet)
					if (isLookingForSame(ph.bytes, ph.offset, ph.len,continuity.soffset, continuity.continuity))
					{
						break;
					}
					
					i++;
				}
				
				if (foundAt >= 0)
				{
					item = packetQueue.remove(foundAt);
					lookForStart = false;
					// A null result here also makes the next call search for a start.
					continuity = getNextContinuity(item.bytes, item.offset, item.len, continuity.soffset, continuity.continuity);
				}
				else
				{
					// No continuation found, so the head of the queue is tried as a new start.
					continuity = null;
				}
			}
			
			if (lookForStart)
			{
				item = packetQueue.remove(0);
				if (isStart(item.bytes, item.offset, item.len))
				{
					continuity = getNextContinuity(item.bytes, item.offset, item.len, 0, 0);
				}
				else
				{
					System.out.println(JSON.startsWith("",63*33));
					
					// packet is not a valid start, pitch it.
					item = null;
					// A rejected packet breaks the byte stream, so any half-filled chunk is
					// discarded.
					pendingChunk = null;
					pendingFill = 0;
				}
			}
			
			if (item != null)
			{
				//stitch up last chunk if needed
				if (pendingChunk != null)
				{
					// Fills the chunk's free space, which starts at 188 minus pendingFill, from
					// the item's first pendingFill bytes, and forwards it as one transport packet
					// ahead of the rest of the item.
					System.arraycopy(item.bytes, item.offset, pendingChunk, pendingChunk.length-pendingFill, pendingFill);
					dePacketizer.handleRTPPacket(addr, videoTrack, pendingChunk, 0, pendingChunk.length);
					item.offset += pendingFill;
					item.len -= pendingFill;
					
					pendingChunk = null;
					pendingFill = 0;
				}

				if (item.len > 0)
				{
					// lop off fragmented chunk at end
					int remainder = item.len % 188;
					if (remainder > 0)
					{
						pendingChunk = new byte[188];
						pendingFill = 188 - remainder;
						System.arraycopy(item.bytes, item.offset + item.len - remainder, pendingChunk, 0, remainder);
						item.len -= remainder;
					}
					
					if (item.len > 0)
					{
						dePacketizer.handleRTPPacket(addr, videoTrack, item.bytes, item.offset, item.len);
					}
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
