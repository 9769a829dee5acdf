/*
 * Sends MP3 frames (FLV audio codec id 2) over RTP with the MPEG audio framing of static payload
 * type 14. Each frame, minus its one tag byte, is cut into fragments, each with a four-byte header
 * that holds the fragment's byte offset, and all fragments are written at once. getDescribeInfo
 * decodes the frame header found in the metadata packet with the javazoom decoder to get the
 * channel count and, when no positive timescale is passed, the clock rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Each packet holds the four-byte header plus up to 1356 frame bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		super();
		this.sdpTypeId = 14;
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
			
			if (FLVUtils.getAudioCodec(firstByte) == 2)
			{
				byte[] audioBuf = amfPacket.getData();
				int bufOffset = 1;
				size = amfPacket.getSize()-bufOffset;

				int audioTimescale = rtpTrack.getTimescale();

				int remainingSize = 0;

				// E.g. 3000 bytes give fragments of 1356, 1356 and 288 at offsets 0, 1356 and
				// 2712; an empty frame still yields one block.
				do
				{
					// 4-byte MPEG audio header precedes the payload
					int payloadSize = this.maxPacketSize - 4;
					if (payloadSize > size - remainingSize)
						payloadSize = size - remainingSize;

					int mp3PayloadSize = payloadSize + 4;

					// 12 bytes are reserved for the RTP header
					byte mp3Payload[] = new byte[mp3PayloadSize + 12];
					// Integer division truncates, e.g. 26 ms at 44100 Hz gives 1146 rather than
					// 1146.6.
					this.addPendingBlock(new PendingBlock(mp3Payload, mp3Payload.length, absTimecode * audioTimescale / 1000));

					// Bytes 14 and 15 hold this fragment's offset in the frame; bytes 12 and 13
					// stay zero.
					BufferUtils.intToByteArray(remainingSize, mp3Payload, 12 + 2, 2);
					System.arraycopy(audioBuf, bufOffset + remainingSize, mp3Payload, 12 + 4, payloadSize);
					remainingSize += payloadSize;
				}
				while (remainingSize < size);

				totalSent+=this.writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("", -6 - 40), e);
		}

		return totalSent;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket audioConfigPacket, int duration, int timecodeScale)
	{
		StringBuffer sdpData = new StringBuffer();
		this.channels = 0;
		this.timescale = timecodeScale;

		try
		{
			// Without a metadata packet, the timescale stays as passed and channels stay 0.
			if (metaDataPacket != null)
			{
				byte[] audioBuf = metaDataPacket.getData();
				int bufOffset = 1;
				int size = metaDataPacket.getSize()-bufOffset;

				// decode the MP3 frame header that follows the FLV audio tag byte
				byte[] headerBytes = new byte[4];
				System.arraycopy(audioBuf, bufOffset, headerBytes, 0, headerBytes.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// A result of 0 means no frame header was matched, and timescale and channels keep
				// their earlier values.
				int h = MP3BufferedDecoder.syncHeader((byte) 0x00, headerBytes, mp3HeaderData);
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);

					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);

					this.channels = 0;

					// Modes 0 to 2 count as two channels and mode 3 as one; any other value leaves
					// 0.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							this.channels = 2;
							break;
						case 1:
							this.channels = 2;
							break;
						case 2:
							this.channels = 2;
							break;
						case 3:
							this.channels = 1;
							break;
					}

				}
			}

			sdpData.append(Base64.endsWith(664 / 98, "") + this.sdpTypeId).append(Base64.endsWith(-45 - -27, "") + this.timescale + "" + this.channels + Base64.endsWith(78 + 21, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.endsWith(-15 - -26, ""), e);
		}

		// Filled even after an exception, using whatever text and fields were set before it.
		RTPDescribeInfo di = new RTPDescribeInfo();
		di.setSDPStr(sdpData.toString());
		di.setTimescale(this.timescale);
		di.setChannels(this.channels);
		di.setSDPTypeId(this.sdpTypeId);

		return di;
	}
}
