/*
 * Turns FLV audio packets carrying AAC into RTP packets whose payload starts with a 16-bit
 * AU-headers length, followed by one 16-bit AU header per frame. handleAMFPacket derives an RTP
 * timestamp for each frame. It then either queues the frame in pendingFragments for a shared
 * aggregate packet or, when the frame is too big for one packet, flushes the queue and splits the
 * frame across several packets. buildAggregatePacket turns the queue into a PendingBlock, and the
 * base class's writePendingBlocks adds headers and sends it. flushPackets sends whatever is left,
 * and getDescribeInfo builds the SDP text and sets the timescale and channel count used for
 * timestamps.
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
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on payload bytes after the 12-byte RTP header; frames larger than maxPacketSize - 4
	 * are fragmented.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Maximum number of frames per aggregate packet; it can be overridden once from the stream's
	 * properties on the first packet.
	 */
	protected int maxAudioGroupSize = 4;

	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means nothing is queued; otherwise it holds the RTP timestamp of the first queued frame,
	 * which is used for the whole aggregate.
	 */
	protected long pendingTimecode = -1;

	protected int timescale = -1;
	protected int channels = -1;

	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	/**
	 * A lastAACSampleRate of -1 forces the first frame to take a fresh timestamp from the stream
	 * time.
	 */
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;		// default value
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long firstTimecode)
	{
		int totalSent = 0;

		// The group-size property is read only on the first call, so later property changes are
		// ignored.
		if (inited == false)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.copyValueOf("",78-9), maxAudioGroupSize);
			}
			inited = true;
		}

		// RTCP gets a chance to send before every packet handled here, including codec config
		// packets.
		totalSent += rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, firstTimecode);

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int flvHeader = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				FLVUtils.getAudioCodec(flvHeader);
				// Codec config packets produce no RTP output here.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// set timescale
					if (timescale < 0)
					{
						// Lazily takes the sample rate, channels and samples per frame from the
						// stream's codec config, skipping its 2-byte FLV header.
						AMFPacket codecConfig = stream.getAudioCodecConfigPacket(firstTimecode);
						if (codecConfig != null && codecConfig.getSize() >= 4)
						{
							byte[] aacData = codecConfig.getData();
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacData, 2);

							if(aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}

					// While timescale is 0 or below, the frame is dropped without output.
					if (timescale > 0)
					{
						// Converts stream time in ms to the sample clock, e.g. 1000 ms at 44100 Hz
						// gives 44100.
						long flvTimescaleFirstTimecode = Math.round(firstTimecode * timescale / 1000.0);

						// if timecode doesn't match new timecode, calculate new timecode 
						if(lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(firstTimecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							// advance by one frame; resync to the stream timecode if it drifted by more than 1ms
							lastAACTimecode += sampleCount;
							// E.g. at 44100 Hz with 1024 samples per frame, 44100 becomes 45124,
							// which maps back to 1023 ms; a frame stamped 1023 ms keeps it, while
							// one stamped 1030 ms resets it to 45423.
							long chkedAACTimecode = Math.round(lastAACTimecode * 1000.0 / lastAACSampleRate);
							if(Math.abs(chkedAACTimecode-firstTimecode)>1)
								lastAACTimecode = Math.round(firstTimecode * lastAACSampleRate / 1000.0);
							flvTimescaleFirstTimecode = lastAACTimecode;
						}

						// AAC
						byte[] aacData = amfPacket.getData();
						// Skips the 2-byte FLV audio header in front of the raw AAC frame.
						int aacOffset = 2;
						int aacLen = amfPacket.getSize() - aacOffset;
						// AU header value: the frame size in bytes shifted left by 3, leaving the
						// low 3-bit index at 0.
						int rtpSize = (aacLen << 3);

						// The 4 covers the AU-headers length and one AU header; with 1360, frames
						// over 1356 bytes are split, and queued frames are flushed first so order
						// is kept.
						if (4 + aacLen > maxPacketSize)
						{
							buildAggregatePacket(outStream, pendingCount, pendingSize, pendingTimecode);
							totalSent += writePendingBlocks(outStream, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// split an access unit too large for one packet into fragments
							int FRAG_OVERHEAD = 12+4;
							int aacChunkMaxSize = (maxPacketSize - 2 - 2);

							// E.g. 3000 bytes with a chunk limit of 1356 gives n = 3 and even
							// chunks of 1000; when the sizes don't divide evenly, the last chunk
							// is the shorter one.
							int n = aacLen / aacChunkMaxSize + (((aacLen % aacChunkMaxSize) > 0) ? 1 : 0);
							int chunkSize = aacLen / n + (((aacLen % n) > 0) ? 1 : 0);

							int offset = 0;
							int fragmentCount = 0;
							do
							{
								int len = chunkSize;
								if ((offset + len) > aacLen)
									len = aacLen - offset;

								byte[] newBuf = new byte[FRAG_OVERHEAD + len];
								// Every fragment shares the integer stream-time timestamp rather
								// than lastAACTimecode.
								addPendingBlock(new PendingBlock(newBuf,newBuf.length,firstTimecode * timescale / 1000L));

								// Each fragment is 12 header bytes, an AU-headers length of 16
								// (one header), an AU header holding the whole frame's size, and
								// then its slice of the data.
								int pos = RTPHEADERSIZE;

								// AU header
								BufferUtils.intToByteArray(16, newBuf, pos, 2);
								pos += 2;
								BufferUtils.intToByteArray(rtpSize, newBuf, pos, 2);
								pos += 2;

								// data
								System.arraycopy(aacData, aacOffset + offset, newBuf, pos, len);

								fragmentCount++;
								offset += len;
							}
							while (offset < aacLen);
							// The marker bit lands on the last fragment, because
							// writePendingBlocks marks the final block of the batch.
							totalSent += writePendingBlocks(outStream, track, sdpTypeId);
						}
						else
						{
							int rtpSizeLen = 2;
							// Payload size if this frame joined the queue: 2 + 2 per AU header +
							// all data; e.g. three 300-byte frames plus one of 400 give 2 + 8 +
							// 1300 = 1310, which fits within 1360.
							int fragSizeLen = rtpSizeLen + (pendingCount + 1) * 2 + (pendingSize + aacLen);

							// The queue is sent first when it already holds maxAudioGroupSize
							// frames or the new frame would overflow it, so no aggregate exceeds
							// maxAudioGroupSize frames.
							if (pendingCount >= maxAudioGroupSize || fragSizeLen > maxPacketSize)
							{
								buildAggregatePacket(outStream, pendingCount, pendingSize, pendingTimecode);
								totalSent += writePendingBlocks(outStream, track, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(aacData, aacOffset, aacLen));
							pendingCount++;
							pendingSize += aacLen;
							if (pendingTimecode < 0)
								pendingTimecode = flvTimescaleFirstTimecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("",23*55),e);
		}

		return totalSent;
	}

	/**
	 * n and dataSize must equal the queued frame count and byte total, which handleAMFPacket keeps
	 * in step; with an empty queue, nothing is added.
	 */
	private final void buildAggregatePacket(OutputStream outStream, int n, int dataSize, long timecode)
	{
		int fragCount = pendingFragments.size();
		if (fragCount > 0)
		{
			int FRAG_OVERHEAD = 12;

			int pos = 0;
			byte[] newBuf = new byte[FRAG_OVERHEAD+ 2 + n * 2 + dataSize];
			addPendingBlock(new PendingBlock(newBuf,newBuf.length,timecode));

			// AU header
			int auHeaderSize = ((n<<1) << 3);
			BufferUtils.intToByteArray(auHeaderSize, newBuf, FRAG_OVERHEAD+pos, 2);
			pos += 2;

			for (int i = 0; i < fragCount; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				BufferUtils.intToByteArray(pf.getLen()<<3, newBuf, FRAG_OVERHEAD+pos, 2);
				pos += 2;
			}

			// data
			for (int i = 0; i < fragCount; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), newBuf, FRAG_OVERHEAD+pos, pf.getLen());
				pos += pf.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends any queued frames as one aggregate packet and returns the bytes written, or 0 when
	 * nothing is queued.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		int totalSent = 0;
		if (pendingCount > 0)
		{
			buildAggregatePacket(outStream, pendingCount, pendingSize, pendingTimecode);
			totalSent += writePendingBlocks(outStream, track, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return totalSent;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket ampPacket, AMFPacket codecConfig, int dtsStart, int timescale)
	{
	 	StringBuffer buff = new StringBuffer();
	 	// Resets channels and takes timescale from the argument, so handleAMFPacket's timestamps
	 	// follow these values; a non-positive argument falls back to the config's sample rate.
	 	channels = 0;
	 	this.timescale = timescale;
		try
	 	{
	 		long firstTimecode = ampPacket == null ? 0 : ampPacket.getAbsTimecode();
	 		 
	    	byte[] decoderConfig = new byte[1];
	 		if (codecConfig != null && codecConfig.getSize() >= 4)
	 		{
	 			// Drops the 2-byte FLV header; without a config of at least 4 bytes, decoderConfig
	 			// stays a one-byte array.
	 			decoderConfig = new byte[codecConfig.getSize() - 2];
        		System.arraycopy(codecConfig.getData(), 2, decoderConfig, 0, decoderConfig.length);
        		
        		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(decoderConfig, 0);
        		if (aacFrame != null)
        		{
        			if (this.timescale <= 0)
        				this.timescale = aacFrame.getSampleRate();
        			channels = aacFrame.getChannels();
        		}
	 		}
	
	 		buff.append(JSON.copyValueOf("",51*63) + sdpTypeId + JSON.copyValueOf("",333/51) + this.timescale + ""+channels+Base64.endsWith(-35-(-57), ""));
	
	 		// The config bytes go into the SDP text as a hex string.
	 		String configuration = BufferUtils.encodeHexString(decoderConfig);
	 		buff.append(JSON.copyValueOf("",47-11) + sdpTypeId + Base64.endsWith(-10-(-48), "")+configuration+Base64.endsWith(57*3, ""));
	 	}
	 	catch (Exception e)
	 	{
	 		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("",51*11),e);
	 	}

		RTPDescribeInfo rtpInfo = new RTPDescribeInfo();
		rtpInfo.setSDPStr(buff.toString());
		rtpInfo.setTimescale(this.timescale);
		rtpInfo.setChannels(channels);
		rtpInfo.setSDPTypeId(sdpTypeId);

		return rtpInfo;
	}
	
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}	
}
