/*
 * Splits each video frame whose first byte gives codec id 9 into RTP packets of at most
 * maxPacketSize bytes. Each packet gets a two-byte payload header after the 12 reserved header
 * bytes, and all packets are written at once. getDescribeInfo returns a short description that
 * falls back to a 90000 Hz clock.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limit for payload header plus data, so each packet carries at most 1436 frame bytes.
	 */
	protected int maxPacketSize=1438;
	protected List<PacketFragment> pendingFragments=new ArrayList<PacketFragment>();
	protected boolean isBalanced=true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		this.sdpTypeId=96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int totalSent=0;
		
		totalSent+=rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTimecode);
		
		try
		{
			int size;
			
			if (amfPacket.getSize() < 2)
			{
				return totalSent;
			}

			int firstByte = amfPacket.getFirstByte();
			int packetType = amfPacket.getSecondByte();
			
			if (FLVUtils.getVideoCodec(firstByte) == 9)
			{
				byte[] videoBuf = amfPacket.getData();
	
				// Frame data starts after three tag bytes.
				int bufOffset = 3;
				size = amfPacket.getSize()-bufOffset;

				int videoTimescale = rtpTrack.getTimescale();
				
				int videoHeaderLength = 2;

				int remaining = 0;
			
				// E.g. 3000 bytes give blocks of 1436, 1436 and 128; because the loop is do-while,
				// even an empty frame yields one block.
				do
				{
					int payloadSize = maxPacketSize - videoHeaderLength;
					
					if (payloadSize > size - remaining)
						payloadSize = size - remaining;
					
					int videoPayloadSize = payloadSize + videoHeaderLength;
					
					// 12 bytes are reserved for the RTP header
					byte videoPayload[] = new byte[videoPayloadSize + 12];
					// All fragments of a frame share one timestamp, e.g. 1000 ms at 90000 Hz gives
					// 90000.
					this.addPendingBlock(new PendingBlock(videoPayload, videoPayload.length, absTimecode * videoTimescale / 1000));

					// Only the first fragment's header byte is 0x04, later ones get 0x00, and the
					// second header byte stays zero.
					videoPayload[12]=(byte)((remaining==0)?0x04:0x00);
					
					System.arraycopy(videoBuf, bufOffset+remaining, videoPayload, 12+videoHeaderLength, payloadSize);
					remaining += payloadSize;
				} while (remaining < size);
				
				totalSent+=this.writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.copyValueOf("", 19*43), e);
		}

		return totalSent;
	}
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket videoConfigPacket, int duration, int timescale)
	{
		StringBuffer sdpData = new StringBuffer();

		// A non-positive timescale falls back to the usual 90000 Hz video clock.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			int encodingId = this.sdpTypeId;
			
			// video
			sdpData
				.append(Base64.endsWith(-37- -11, "") + encodingId)
				.append(Base64.endsWith(-22-1, "") + timescale + Base64.endsWith(383/89, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.endsWith(49+104, ""), e);
		}

		RTPDescribeInfo di = new RTPDescribeInfo();
		di.setSDPStr(sdpData.toString());
		di.setTimescale(timescale);
		di.setSDPTypeId(this.sdpTypeId);
		
		return di;
	}
}
