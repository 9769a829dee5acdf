/*
 * Packetizes FLV Speex audio into RTP payloads padded to 4-byte boundaries, and builds the SDP
 * line with sample rate and channel count. handleAMFPacket sends RTCP, splits the Speex data that
 * follows the 1-byte FLV audio header into chunks of at most maxPacketSize, queues them with
 * addPendingBlock and writes them all at once. getDescribeInfo records the timescale and channel
 * count in fields and returns them in the describe info.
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Set only by getDescribeInfo. handleAMFPacket declares its own local timescale taken from the
	 * track.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long sendTime)
	{
		int byteCount = 0;
		
		byteCount += this.rtcpSender.sendRTCP(os, this, stream, rtpTrack, packet, sendTime);

		try
		{
			if (packet.getSize() >= 2)
			{
				// FLV audio codec 11 = Speex
				if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 11)
				{
					// Only packets whose FLV audio codec id is 11 are packetized. Other codecs are
					// skipped, and only the RTCP bytes are counted.
					byte data[] = packet.getData();
					// Here packetSize is the length of the FLV audio header byte and serves as the
					// offset where Speex data starts.
					int packetSize = 1;
					int speexSize = packet.getSize() - packetSize;
					int chunkSize = 0;
					int timescale = rtpTrack.getTimescale();

					int getReadB = 0;

					// Because this is a do-while, a packet holding only the header byte still
					// produces one 12-byte packet with an empty payload.
					do
					{
						chunkSize = this.maxPacketSize;
						if (chunkSize > (speexSize - getReadB))
							chunkSize = speexSize - getReadB;

						// Determine padding
						int padLen = 0;
						// Padding rounds the payload up to a multiple of 4. A 42-byte chunk gets 2
						// pad bytes, so the packet is 12 + 42 + 2 = 56 bytes, filled with 0x7F and
						// then 0xFF.
						if (chunkSize % 4 > 0)
							padLen = 4 - chunkSize % 4;

						int rtpPacketSize = 12 + chunkSize + padLen;
						byte rtpData[] = new byte[rtpPacketSize];

						// Every chunk of one packet shares the same timestamp. For example, 500 ms
						// at 16000 Hz gives 8000.
						PendingBlock pendingBlock = new PendingBlock(rtpData, rtpPacketSize, sendTime * timescale / 1000L);

						addPendingBlock(pendingBlock);

						System.arraycopy(data, getReadB + packetSize, rtpData, 12, chunkSize);
						// pad the payload to a 4-byte boundary
						for (int p = 0; p < padLen; p++)
							rtpData[12 + chunkSize + p] = (byte) (p == 0 ? 0x7F : 0xFF);

						getReadB += chunkSize;
					}
					while (getReadB < speexSize);

					byteCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith(19 * 7, ""), e);
		}

		return byteCount;
	}

	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Each packet is written as soon as it is split, so nothing is held back for a flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioSpeexCodec, AMFPacket audioMP4Codec, int groupType, int sampleRate)
	{
		StringBuffer sb = new StringBuffer();
		// The channel count defaults to 1 and becomes 2 when the low bit of the codec packet's
		// first byte is set.
		channels = 1;
		timescale = sampleRate;

		try
		{
			if (audioSpeexCodec != null)
			{
				byte data[] = audioSpeexCodec.getData();
				int packetSize = audioSpeexCodec.getSize() - 1;

				// The 16 kHz default applies only when a codec packet is supplied. Otherwise a
				// non-positive sampleRate is passed through unchanged.
				if (timescale <= 0)
					timescale = 16000;

				if ((data[0] & 0x01) == 1)
				{
					channels = 2;
				}
			}

			sb.append(Base64.endsWith(35 * 3, "") + sdpTypeId + JSON.copyValueOf("", 33 * 33) + timescale + "" + channels + JSON.copyValueOf("", 312 / 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith(25 + 126, ""), e);
		}
		
		RTPDescribeInfo rtp = new RTPDescribeInfo();
		rtp.setSDPStr(sb.toString());
		rtp.setTimescale(timescale);
		rtp.setChannels(channels);
		rtp.setSDPTypeId(sdpTypeId);
		return rtp;
	}

}
