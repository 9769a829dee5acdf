/*
 * Packs audio frames into RTP as LATM. handleAMFPacket drops the two leading tag bytes of each
 * frame, adds a run-length payload size and queues one pending block per frame. getDescribeInfo
 * builds the session description from the audio track's info or from the codec config packet. Both
 * methods share timescale, channels and sampleCount: handleAMFPacket fills them from the stream's
 * codec config only while timescale is still negative, and getDescribeInfo overwrites them, so
 * calling it first fixes the clock used for RTP timestamps. lastAACSampleRate and lastAACTimecode
 * carry timestamp prediction from one frame to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Clock rate in ticks per second; -1 until set, and no audio is queued while it is not
	 * positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame used to predict the next timestamp; stays 1024 until a decoded config
	 * replaces it, and getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;
	/**
	 * Rate and RTP timestamp of the previous frame; a change of rate restarts the prediction
	 * below.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1L;
	
	public RTPPacketizerMPEG4LATM()
	{
		super();
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int totalSent=0;
		
		totalSent+=rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTimecode);

		int size;
	
		try
		{
			// Packets under four bytes are dropped, after RTCP has already had its chance to send.
			if (amfPacket.getSize() < 4)
			{
				return totalSent;
			}

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();	
			
			// Frames pass when the codec id from the first byte is not 10, or when the second byte
			// is 1; with codec 10 any other second byte skips the frame.
			if (FLVUtils.getAudioCodec(firstByte) != 10 || secondByte == 0x01)
			{
				// The config is decoded at most until it succeeds, skipping its two tag bytes; if
				// it is missing or fails to decode, timescale stays -1 and the frame is dropped.
				if (this.timescale < 0)
				{
					AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(absTimecode);
					if (audioConfigPacket != null && audioConfigPacket.getSize()>=4)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);	
						if(frame != null)
						{
							this.timescale = frame.getSampleRate();
							this.channels = frame.getChannels();
							this.sampleCount = frame.getSampleCount();
						}
					}
				}
				
				if (this.timescale > 0)
				{
					// Converts milliseconds to clock ticks, e.g. 23 ms at 44100 Hz gives
					// round(1014.3) = 1014.
					long timecode = Math.round((double)(absTimecode * this.timescale) / 1000.0);
					
					if (lastAACSampleRate == -1 || lastAACSampleRate != this.timescale)
					{
						lastAACSampleRate = this.timescale;
						lastAACTimecode = Math.round((double)(absTimecode * lastAACSampleRate) / 1000.0);
					}
					else
					{
						// Predicts from the previous frame instead of the millisecond clock, to
						// avoid rounding jitter: with last = 0 and 1024 samples at 44100 Hz the
						// estimate is 1024, which maps back to round(23.22) = 23 ms, so a 23 ms
						// frame gets 1024 rather than 1014.
						long estTimecode = lastAACTimecode + sampleCount;
						int timecodeDiff = (int) Math.abs(Math.round((estTimecode * 1000.0) / (double) (lastAACSampleRate)) - absTimecode);
						if (timecodeDiff <= 1)
						{
							timecode = estTimecode;
							lastAACTimecode = timecode;
						}
						else
						{
							// Off by more than 1 ms, so the prediction restarts from this frame's
							// own rounded tick, which timecode already holds.
							lastAACTimecode = Math.round((double)(absTimecode * lastAACSampleRate) / 1000.0);
						}
					}
					
					byte[] audioBuf = amfPacket.getData();
					int bufOffset = 2;
					size = amfPacket.getSize()-bufOffset;
					
					// The payload length is written as a run of 0xFF bytes, one per 255, ended by
					// a byte below 255; e.g. 600 bytes give 0xFF, 0xFF, 90 and j = 3.
					byte lengthBytes[]=new byte[6];
					int j = 0;
					int dataLength = size;
					while (dataLength > 255)
					{
						lengthBytes[j++] = (byte) 0xff;
						dataLength -= 255;
					}
					// An exact 255 still needs a closing 0x00 so the reader knows the run has
					// ended; 510 bytes give 0xFF, 0xFF, 0x00.
					if (dataLength == 255)
					{
						lengthBytes[j++] = (byte) 0xff;
						lengthBytes[j++] = 0x00;
					}
					else
					{
						lengthBytes[j++] = (byte) dataLength;
					}
					
					int LOASLength=j+size;
					
					// 12 bytes are reserved for the RTP header
					byte LOASPayload[] = new byte[LOASLength + 12];
					// The block is queued before it is filled; the two copies then write the
					// length bytes and the frame data into the same array, after the 12 reserved
					// bytes.
					this.addPendingBlock(new PendingBlock(LOASPayload, LOASPayload.length, timecode));
					System.arraycopy(lengthBytes, 0, LOASPayload, 12, j);
					System.arraycopy(audioBuf, bufOffset, LOASPayload, 12 + j, size);
					
					totalSent+=this.writePendingBlocks(outputStream, rtpTrack, this.sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(452/127, ""), e);
		}

		return totalSent;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Every frame is written as soon as it is handled, so this has nothing to flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket audioConfigPacket, int duration, int timecodeScale)
	{
		StringBuffer sdpData = new StringBuffer();
		// Starts from zero channels and the caller's timescale; the config packet and track info
		// below may replace both.
		this.channels = 0;
		this.timescale = timecodeScale;

		try
		{
			long initialTimecode = metaDataPacket==null?0L:metaDataPacket.getAbsTimecode();

			// Defaults apply when the track's mode does not match; parameters left at -1 are
			// omitted from the format line, so with no track info sampleRate 15, indexDeltaLength
			// 2 and sizeLength 0 are still emitted.
			String mode = null;
			String streamMuxConfig = null;
			int sizeLength = 0;
			int constantDuration = -1;
			int sampleRate = 15;
			int indexDeltaLength = 2;
			int trackChannels = -1;
			int trackTimescale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					
					// prefer audio track over audio packet codec config
					if (audioTrack != null)
					{
						mode = audioTrack.getTrackInfo(Base64.endsWith(1181/201, ""));
						if (mode != null)
						{
							// For a matching mode, each value missing from the track becomes -1
							// and is left out, while a value that fails to parse keeps its
							// default.
							if (mode.equalsIgnoreCase(JSON.copyValueOf("", 111)))
							{
								String s;
								
								s = audioTrack.getTrackInfo(JSON.copyValueOf("", -55));
								if (s != null)
								{
									try
									{
										sizeLength = Integer.parseInt(s);
									}
									catch (Exception e)
									{}
								}
								else
								{
									sizeLength = -1;
								}
								
								s = audioTrack.getTrackInfo(Base64.endsWith(-18-58, ""));
								if (s != null)
									streamMuxConfig = s;
	
								s = audioTrack.getTrackInfo(Base64.endsWith(85+40, ""));
								if (s != null)
								{
									try
									{
										constantDuration = Integer.parseInt(s);
									}
									catch (Exception e)
									{}
								}
								else
								{
									constantDuration = -1;
								}
								
								s = audioTrack.getTrackInfo(JSON.copyValueOf("", 231));
								if (s != null)
								{
									try
									{
										sampleRate = Integer.parseInt(s);
									}
									catch (Exception e)
									{}
								}
								else
								{
									sampleRate = -1;
								}
								
								s = audioTrack.getTrackInfo(JSON.copyValueOf("", 482/134));
								if (s != null)
								{
									try
									{
										indexDeltaLength = Integer.parseInt(s);
									}
									catch (Exception e)
									{}
								}
								else
								{
									indexDeltaLength = -1;
								}
								
								trackTimescale = audioTrack.getTimescale();
								trackChannels = audioTrack.getChannelCount();
							}
						}
					}
				}
			}

			// Fallback values for the built mux config when there is no usable codec config
			// packet.
			int objectType = 2;
			int sampleRateIndex = 4;
			int channelIndex = 2;
			int configLength = 0;
			int bufferFullness = 255;

			byte[] aacConfigData = new byte[1];

			// A usable config overrides the defaults above; its sample rate is used only when no
			// positive timescale was passed in.
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				aacConfigData = new byte[audioConfigPacket.getSize()-2];
				System.arraycopy(audioConfigPacket.getData(), 2, aacConfigData, 0, aacConfigData.length);
				
				AACFrame frame = AACUtils.decodeAACCodecConfig(aacConfigData, 0);
				if(frame != null)
				{
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					
					this.channels = frame.getChannels();
				
					objectType = frame.getProfileObjectType();
					sampleRateIndex = frame.getRateIndex();
					channelIndex = frame.getChannelIndex();
				}
			}
			
			if (streamMuxConfig == null)
			{
				// build the stream mux config from the AAC config values
				byte[] muxConfig = new byte[6];
				// The fields add up to 48 bits (1+1+6+4+3+5+4+4+3+1+1+1+8+6), which fills the six
				// bytes exactly.
				BitWriter bw = new BitWriter(muxConfig);
			
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0); // numProgram
				bw.putInt(3, 0); // numLayer
				bw.putInt(5, objectType); // audioObjectType
				bw.putInt(4, sampleRateIndex);
				bw.putInt(4, channelIndex);
				bw.putInt(3, configLength);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, bufferFullness);
				bw.putInt(6, 0);
				streamMuxConfig = BufferUtils.encodeHexString(muxConfig);
			}

			// The track's clock wins; if it is above the current rate, e.g. 48000 against 24000,
			// sampleCount doubles from 1024 to 2048.
			if(trackTimescale > 0)
			{
				if(trackTimescale > this.timescale)
					this.sampleCount <<= 1;
				
				this.timescale = trackTimescale;
				this.channels = trackChannels;
			}
			
			sdpData
				.append(JSON.copyValueOf("", 114+34) + this.sdpTypeId)
				.append(Base64.endsWith(68+59, "") + this.timescale + "" + this.channels + JSON.copyValueOf("", 127+87));

			String fmtp = "";

			// Each present parameter is appended with its own prefix; substring(1) then drops the
			// first character of the joined text.
			if (sampleRate >= 0)
				fmtp += Base64.endsWith(8-44, "") + sampleRate;
			if (indexDeltaLength >= 0)
				fmtp += Base64.endsWith(55*49, "") + indexDeltaLength;
			if (sizeLength >= 0)
				fmtp += Base64.endsWith(17*59, "") + sizeLength;
			if (streamMuxConfig != null)
				fmtp += Base64.endsWith(55*37, "") + streamMuxConfig.toUpperCase();
			if (constantDuration >= 0)
				fmtp += JSON.copyValueOf("", 5*23) + constantDuration;
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);

			sdpData
				.append(JSON.copyValueOf("", 75+77) + this.sdpTypeId + " " + fmtp + JSON.copyValueOf("", 13*7));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.copyValueOf("", 83), e);
		}

		// Built even after an exception, so the caller gets whatever description text was appended
		// before the failure, plus the current fields.
		RTPDescribeInfo di = new RTPDescribeInfo();
		di.setSDPStr(sdpData.toString());
		di.setTimescale(this.timescale);
		di.setChannels(this.channels);
		di.setSDPTypeId(this.sdpTypeId);

		return di;
	}
}
