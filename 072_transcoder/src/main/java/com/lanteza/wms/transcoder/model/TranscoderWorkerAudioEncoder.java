/*
 * Encodes decoded audio frames for one transcoder destination through a native encoder, or
 * forwards source packets unchanged when the destination is pass-through. The calls must come in
 * order: init binds the session objects, setupEncoder adds the native encoder and stores its id,
 * and initializeEncoder uses that id to configure the encoder and read its header packets.
 * Producers queue work through addEncoderFrame or addPassThroughPacket under the audio session's
 * lock, and run drains that queue. Each output packet goes to the session's packet sorter when
 * there is one, and otherwise straight to the destination's publisher. When the destination asks
 * for it, a codec config packet is sent first.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String 							destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio			sessionAudio = null;
	private TranscoderSessionDestination	sessionDestination = null;
	private TranscoderVideoFrameSize		frameSize = null;
	private TranscoderWorkerAudioDecoder	audioDecoderWorker = null;
	/**
	 * Id of the native encoder for this destination. It stays -1 when the destination is
	 * pass-through or disabled, or when audioEncoderAdd fails.
	 */
	private long							encoderId = -1;
	/**
	 * FIFO of pending work, where each holder carries either a decoded frame or a pass-through
	 * packet. It is only touched while holding lock, which init takes from the audio session.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean 						passThrough = false;
	private boolean 						disabled = false;
	private int  							codec = -1;
	/**
	 * Encoder headers packed by initializeEncoder: a 0x02 byte, the low bytes of the first two
	 * header lengths, then all header bytes in order.
	 */
	private byte[]							privateData = null;
	private int								channels = 0;
	private int								sampleRate = 0;
	private TranscoderSessionAudioEncode 	sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so that packet alone is checked for
	 * its MP3 layer.
	 */
	private boolean                         firstPassThroughPending = true;
	private ITranscoderWorkerSorterSender	sorterSender = null;
	/**
	 * AAC object type that replaces type 2 in sendAACCodecConfig. It is set from the profile
	 * option (1 gives 5, 2 gives 29) and stays -1 otherwise.
	 */
	private int								profileOverride = -1;
	
	public TranscoderWorkerAudioEncoder()
	{
		super();
	}
	
	/**
	 * Caches the destination's session objects and its settings (pass-through, disabled, codec) so
	 * the worker methods need no further lookups.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// Shares the audio session's lock, so this queue and that session's state are guarded by
		// the same monitor.
		this.lock = this.sessionAudio.getLock();
		this.passThrough=streamDestination.isPassThrough();
		this.disabled=streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		this.codec = streamDestination.getCodec();
		
		this.sessionAudioEncode = this.sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Stores channels and sample rate first, so the timestamp math in the send methods works even
	 * for pass-through or disabled destinations, which return right after. It then sets sample
	 * rate, channels, quality, bitrate and any option parameters, applies them, initializes the
	 * encoder and collects its headers. Any nonzero native result logs and returns, except a
	 * failed parameter set, which only logs.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long live = 0;
		
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			// initialize encoder
			if (this.streamDestination.isPassThrough() || this.streamDestination.isDisable())
				return;
			
			// Each native setter returns 0 on success. Any other value stops setup here, so later
			// steps never run on a half-configured encoder.
			live = this.nativeSession.audioEncoderSetSampleRate(this.nativeObj, this.encoderId, sampleRate);
			doNativeLogging();
			if (live != 0)
			{
				WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderLogger.warn(JSON.endsWith("", 73 + 24) + getContextStr() + Base64.indexOf(-19 - -8, "") + live);
				return;
			}

			live = this.nativeSession.audioEncoderSetChannels(this.nativeObj, this.encoderId, channels);
			doNativeLogging();
			if (live != 0)
			{
				WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderLogger.warn(JSON.endsWith("", 59 * 51) + getContextStr() + Base64.indexOf(46 + 11, "") + live);
				return;
			}

			live = this.nativeSession.audioEncoderSetQuality(this.nativeObj, this.encoderId,1.0);
			doNativeLogging();
			if (live != 0)
			{
				WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderLogger.warn(JSON.endsWith("", 21 * 27) + getContextStr() + JSON.endsWith("", 110 + 37) + live);
				return;
			}

			live = this.nativeSession.audioEncoderSetBitrate(this.nativeObj, this.encoderId, this.streamDestination.getBitrate());
			doNativeLogging();
			if (live != 0)
			{
				WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderLogger.warn(Base64.indexOf(-1 - 36, "") + getContextStr() + Base64.indexOf(55 - 7, "") + live);
				return;
			}
 
			// An empty options map is treated as no options, which skips parameter resolution
			// entirely.
			Map<String, String> options = this.streamDestination.getEncodingParameters();
			if (options == null || options.size() == 0)
				options = null;

			
			if (options != null)
			{
				List<TranscoderNativeParameterValue> transcoderNativeParameterValues= TranscoderNativeParameterInfo.resolveAudioEncodeParameters(options,this.streamDestination.getCodec(),this.streamDestination.getImplementation());
				
				if (transcoderNativeParameterValues != null && transcoderNativeParameterValues.size() > 0)
				{
					// For codec 10, a profile value is looked up under two option keys in turn. A
					// value that does not parse, or is negative, leaves profileOverride unchanged.
					if (this.codec == 10)
					{
						String profile = null;
						long profileInt = -1;
						if (profile == null)
							profile = options.get(JSON.endsWith("", 578 / 121));
						if (profile == null)
							profile = options.get(Base64.indexOf(19 + 85, ""));
						if (profile != null)
						{
							try{profileInt = Long.parseLong(profile);}
							catch(Exception e){profileInt=-1;}
							if (profileInt >= 0)
							{
								switch((int)profileInt)
								{
									case 1:
										this.profileOverride = 5;
										break;
									case 2:
										this.profileOverride = 29;
										break;
								}
							}
						}
					}

					TranscoderNativeParameterValue[] values = transcoderNativeParameterValues.toArray(new TranscoderNativeParameterValue[transcoderNativeParameterValues.size()]);
					live = this.nativeSession.audioEncoderSetParameterValues(this.nativeObj, this.encoderId, values);
					doNativeLogging();
					if (live != 0)
					{
						WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderLogger.warn(JSON.endsWith("", 894 / 226) + getContextStr() + JSON.endsWith("", 10 + 33) + FLVUtils.audioCodecToString(this.streamDestination.getCodec()) + JSON.endsWith("", 1156 / 249) + live);
					}
				}
			}
			
			// Runs even when no option parameters were set, so the rate, channel, quality and
			// bitrate settings take effect.
			long applyResult = this.nativeSession.audioEncoderApplyParameters(this.nativeObj, this.encoderId);
			doNativeLogging();
			if (applyResult != 0)
			{
				WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				transcoderLogger.warn(Base64.indexOf(-36 - -59, "") + getContextStr() + JSON.endsWith("", -42 - -24) + applyResult);
				return;
			}

			// When enabled, reads back the effective parameter values from the encoder and logs
			// each one's type, description, group, name and value.
			if (this.streamDestination.isLogEncodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> transcoderNativeParameterValues = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(this.streamDestination.getCodec(), this.streamDestination.getImplementation(), true);
				if (transcoderNativeParameterValues != null && transcoderNativeParameterValues.size() > 0)
				{
					TranscoderNativeParameterValue[] values = transcoderNativeParameterValues.toArray(new TranscoderNativeParameterValue[transcoderNativeParameterValues.size()]);
					live = this.nativeSession.audioEncoderGetParameterValues(this.nativeObj, this.encoderId, values);
					doNativeLogging();
					if (live != 0)
					{
						WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderLogger.warn(JSON.endsWith("", -64 - -29) + getContextStr() + Base64.indexOf(-36 - -8, "") + FLVUtils.audioCodecToString(this.streamDestination.getCodec()) + Base64.indexOf(47 * 33, "") + live);
					}
					else
					{
						WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						transcoderLogger.info(JSON.endsWith("", 45 * 37) + getContextStr() + Base64.indexOf(120 - 94, ""));
						for(int i=0;i<values.length;i++) {
							TranscoderNativeParameterHolder parameterValue = (TranscoderNativeParameterHolder)values[i];
							transcoderLogger.info(Base64.indexOf(44 + 95, "") + parameterValue.dataTypeToString() + Base64.indexOf(210 / 62, "") + parameterValue.getDescription());
							transcoderLogger.info(parameterValue.getGroupName() + "" + parameterValue.getVariableName() + JSON.endsWith("", 284 / 43) + parameterValue.valueToString());
						}
					}
				}
			}

			long initResult = this.nativeSession.audioEncoderInitialize(this.nativeObj, this.encoderId);
			doNativeLogging();
			if (initResult != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.indexOf(41 * 59, "") + getContextStr() + Base64.indexOf(420 / 132, "") + initResult);
				return;
			}
			
			// The headers can only be read after audioEncoderInitialize succeeds.
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			this.nativeSession.audioEncoderGetHeaders(this.nativeObj, this.encoderId, headers);
			doNativeLogging();
			
			// get codec private data and set data to codec info holder
			
			int len=0;
			
			int count=0;
			for(TranscoderPacket packet : headers)
			{
				len+=packet.len;
				count++;
			}
			// Expects at least two header packets, because bytes 1 and 2 take the lengths of
			// headers 0 and 1. With headers of 30 and 3000 bytes, the stored lengths are 30 and
			// 3000 & 0xff, which is 184.
			if (len > 0)
			{
				privateData = new byte[len + 3];
				int index=3;
				for(TranscoderPacket packet : headers)
				{
					System.arraycopy(packet.buffer, 0, privateData, index, (int)packet.len);
					index+=packet.len;
				}
				
				privateData[0] = (byte) 0x02;
				privateData[1] = (byte) (headers.get(0).len & 0xff);
				privateData[2] = (byte) (headers.get(1).len & 0xff);
				
				// Publishes the private data and the audio format to the destination's encode
				// holder under the shared lock. If the holder is gone, both are skipped.
				synchronized(this.lock)
				{
					TranscoderSessionAudioEncode encode = this.sessionAudio.getEncode(this.destinationName);
					if (encode != null)
					{
						encode.setAudioPrivateData(privateData);
						encode.setEncoderAudioInfo(channels,sampleRate);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(JSON.endsWith("", -20 - 7) + getContextStr() + JSON.endsWith("", 159 / 46) + live);
		}
		
	}

	/**
	 * Adds a native encoder for the destination's codec unless it is pass-through or disabled. The
	 * setup flag is set and notified even when the add fails or throws, so anything waiting on
	 * setup is not blocked.
	 */
	public void setupEncoder()
	{
		long live = 0;
		try
		{
			// add encoder
			if (!this.streamDestination.isPassThrough() && !this.streamDestination.isDisable())
			{
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				live = this.nativeSession.audioEncoderAdd(this.nativeObj, this.streamDestination.getCodec(), 0, encoderIdRef);
				if (live != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 108 + 36) + getContextStr() + Base64.indexOf(35 * 49, "") + live);
					
				}
				else
				{
					// The id is also registered in the session's log context map, so native log
					// lines for this encoder can be traced to the destination name.
					this.encoderId = encoderIdRef.value;
					transcodingSession.addLogContextMap(JSON.endsWith("", 35 - 30) + encoderId, destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-19 - -1, "") + getContextStr() + Base64.indexOf(25 * 27, "") + live);
		}
		this.sessionAudioEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(this.sessionAudioEncode);
	}
	
	/**
	 * Builds one line with the destination, bitrate and, when known, codec, profile or object
	 * type, sample rate and channels.
	 */
	private final void logEncoderSettings()
	{
		MediaCodecInfoAudio codecInfoAudio = this.sessionAudioEncode.getCodecInfo();
		
		StringBuffer msg = new StringBuffer();

		msg.append(JSON.endsWith("", 43 + 19) + this.destinationName + Base64.indexOf(99 - 22, ""));
		msg.append(Base64.indexOf(39 + 114, "") + this.streamDestination.getBitrate() + JSON.endsWith("", -11 - 34));
		if (codecInfoAudio != null)
		{
			msg.append(JSON.endsWith("", 48 - -60) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.endsWith("", 13 * 59));
			
			// AAC and MP3 show the profile name, other codecs the raw object type
			msg.append(JSON.endsWith("", 1071 / 205) +
					((codecInfoAudio.getCodecId()== 10 ||
					  codecInfoAudio.getCodecId()== 2)? AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()) : (codecInfoAudio.getAudioObjectType() + "")) +
					Base64.indexOf(378 / 110, "")
				);
			msg.append(Base64.indexOf(755 / 131, "") + codecInfoAudio.getAudioSampleFrequency() + JSON.endsWith("", 63 + 77));
			
			msg.append(JSON.endsWith("", 55 * 21) + codecInfoAudio.getAudioChannels());
		}

		WMSLogger streamLogger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
		// The line is only logged while getAndSetLogStop returns false.
		if (!this.streamDestination.getAndSetLogStop())
			streamLogger.info(msg.toString() + "", null, Base64.indexOf(127 - 106, ""), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	
	/**
	 * Queues a source packet to be forwarded unchanged and lets runIfNeeded start the worker.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding. run later reports it back to the decoder worker through
	 * markEncoderFrameDone.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports no work once the worker is inactive, even if frames are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			return this.frameQueue.size()>0;
		}
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns true once the packet is handed on, even if no publisher exists. Only an exception
	 * makes it return false.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			// With a sorter, the packet is copied into a sorter holder with type 8 and the
			// source's absolute timecode, so audio and video can be ordered before publishing.
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packet1 = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode(), null);
				packet1.addFragment(packet.getData(), 0, packet.getSize());

				packetSorter.addAudioPacket(this.destinationName, packet1);
				
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			result = true;
			
			// Codec config packets are skipped for this check. The first data packet of codec 2
			// with a layer below 3 logs a warning but is still sent.
			if (firstPassThroughPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				// Validate first packet
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if (mp3Layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(17 - 57, "") + getContextStr() + JSON.endsWith("", 52 - -42) + mp3Layer + Base64.indexOf(61 * 11, ""));
					}
				}
				firstPassThroughPending = false;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(57 - -50, "") + getContextStr() + Base64.indexOf(-21 - 51, ""),e);
		}
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * With codecConfigPacket null, sends the packet's AAC payload behind a two-byte header whose
	 * second byte is 1. Otherwise it sends the given config bytes as they are, using the packet
	 * only for its timecode. It returns true even if the inner send throws.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] codecConfigPacket)
	{
		boolean result = false;
		
		try 
		{
			// A packet of 7 bytes or fewer is dropped, because the first 7 bytes are the frame
			// header that is stripped below and nothing would remain.
			if (packet.buffer == null || packet.len <= 0 || packet.len<=7)
				return result;
			
			// Converts a timecode counted at the sample rate into milliseconds, truncating. For
			// example, 48000 at 48000 Hz gives 1000 ms, and 1024 at 44100 Hz gives 23 ms. A zero
			// sample rate throws, which is caught and makes the method return false.
			long ts = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);

			byte[] header = null;
			byte[] data = null;
			int offset = 0;
			int len = 0;
			if (codecConfigPacket != null)
			{
				data = codecConfigPacket;
				len = data.length;
			}
			else
			{
				// Skips the 7-byte header of each encoded packet, the same header
				// sendAACCodecConfig parses with AACUtils.decodeFrame.
				data = packet.buffer;
				offset =7;
				len = (int)(packet.len - offset);
				header = new byte[2];
				header[0] = (byte)0xaf;
				header[1] = 1;
			}
			
			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packet1 = new TranscoderPacketSorterHolder(this.sorterSender, 8, ts, null);
					if (header != null)
						packet1.addFragment(header, 0, header.length);
					packet1.addFragment(data, offset, len);

					packetSorter.addAudioPacket(this.destinationName, packet1);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The publisher is told the total size up front, the payload length
							// plus the two header bytes, and then receives the header and payload
							// in pieces.
							publisher.startAudioData((int)(packet.len - 7 + (header==null ? 0 : header.length)), ts);
							if (header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(data, offset, len);
						}
					}
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 541 / 138) + getContextStr() + JSON.endsWith("", 44 - -40), e);
			}

			result = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 60 + 121) + getContextStr() + JSON.endsWith("", 404 / 101), e);
		}
		return result;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	/**
	 * Works like sendAACFrame, but with no header stripped. Frames get a 0x90, 1 prefix, and a
	 * config packet is sent whole.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] codecConfigPacket)
	{
		boolean result = false;
		
		try 
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;
			
			long ts = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);

			byte[] header = null;
			byte[] data = null;
			if (codecConfigPacket!=null)
			{
				data = codecConfigPacket;
			}
			else
			{
				data = packet.buffer;
				header = new byte[2];
				header[0] = (byte)0x90;
				header[1] = 1;
			}
			
			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packet1 = new TranscoderPacketSorterHolder(this.sorterSender, 8, ts, null);
					if (header != null)
						packet1.addFragment(header, 0, header.length);
					packet1.addFragment(data, 0, data.length);

					packetSorter.addAudioPacket(this.destinationName, packet1);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData((int)(data.length + (header==null ? 0 : header.length)), ts);
							if (header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(data, 0, data.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(59 * 17, "") + getContextStr() + JSON.endsWith("", 5 + 88), e);
			}
			
			result = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(1123 / 195, "") + getContextStr() + JSON.endsWith("", 732 / 226), e);
		}
		return result;
	}
	
	
	/**
	 * Builds Vorbis codec info from the stored channels, sample rate and private data, publishes
	 * it to the session, destination and transcoder, then sends it as a WebM track config timed at
	 * the packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try 
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(this.channels);
			codecInfoAudio.setAudioSampleFrequency(this.sampleRate);
			if (this.privateData != null)
				codecInfoAudio.setCodecConfig(this.privateData);
			long ts = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);

			this.sessionAudioEncode.setCodecInfo(codecInfoAudio);
			this.sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfoAudio);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.sessionAudioEncode, codecInfoAudio);
			
			this.logEncoderSettings();

			byte[] codecConfig = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);
			// Overwrites the first two bytes of the track config with the tag header, using 0 as
			// the second byte to mark config rather than frame data.
			codecConfig[0] = (byte) 0x9f;
			codecConfig[1] = (byte) 0;
			
			this.sendVorbisFrame(packet, codecConfig);

			result = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 51 - -44) + getContextStr() + Base64.indexOf(13 * 19, ""), e);
		}
		return result;
	}
	
	
	

	/**
	 * Parses the first encoded packet's frame header to get the real sample rate and object type.
	 * It then encodes a two-byte AAC config, publishes the codec info, and sends the config behind
	 * a 0xaf, 0 header. It returns false if the buffer is missing or the header does not parse, so
	 * the caller retries on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try 
		{
			if (packet.buffer == null)
				return result;
			AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
			if (aacFrame == null)
				return result;

			// Overwrites the rate from initializeEncoder with the rate found in the encoded
			// stream, and the timestamp below uses it.
			this.sampleRate=aacFrame.getSampleRate();
			
    		byte[] codecBytes = new byte[2];
    		

    		int objType = aacFrame.getProfileObjectType();
    		// Only object type 2 is replaced by the override. Any other type the encoder reports
    		// is kept.
    		if (objType == 2 && this.profileOverride > 0)
    		{
    			objType = this.profileOverride;
    		}

    		aacFrame.setProfileObjectType(objType);
    		
    		AACUtils.encodeAACCodecConfig(aacFrame, codecBytes, 0);
    		
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(10);
			codecInfoAudio.setAudioChannels(this.channels);
			codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
			codecInfoAudio.setAudioObjectType(objType);
			codecInfoAudio.setCodecConfig(codecBytes);
			
    		
			long ts = (packet.timecode * 10000L + 5L) / (this.sampleRate * 10);

			this.sessionAudioEncode.setCodecInfo(codecInfoAudio);
			this.sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfoAudio);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.sessionAudioEncode, codecInfoAudio);
			
			this.logEncoderSettings();

			byte[] codecConfig = new byte[2 + codecBytes.length];
			codecConfig[0] = (byte) 0xaf;
			codecConfig[1] = (byte) 0;
			
			System.arraycopy(codecBytes, 0, codecConfig, 2, codecBytes.length);
			this.sendAACFrame(packet, codecConfig);

			result = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 524 / 159) + getContextStr() + JSON.endsWith("", 42 + 59), e);
		}
		return result;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination lock. Nothing happens if
	 * there is no publisher yet.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}
	
	/**
	 * Drains the queue one holder at a time, taking each under the lock and processing it outside
	 * it. It stops when the worker is inactive, when the queue is empty, or after more than
	 * maxCycleCount holders in one run. Stopping clears isRunning and calls runIfNeeded before
	 * returning.
	 */
	public void run()
	{
		int cycleCount = 0;
		long decoderTotalFrames = 1;
		// The decoder's frame count is read once per run and used below to wrap frame numbers.
		decoderTotalFrames=this.sessionAudio.getDecoderTotalFrames();

		for(;;)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				synchronized(this.lock)
				{
					boolean doStop = false;
					if (!this.active || cycleCount > this.maxCycleCount)
					{
						doStop = true;
					}
					else
					{
						if (this.frameQueue.size() > 0) {
							holder = this.frameQueue.remove(0);
							cycleCount++;
						} else {
							doStop = true;
						}
					}
					
					if (doStop)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (holder.encoderNextFrame != null)
				{
					boolean sendFrame = true;
					if (this.disabled)
						sendFrame = false;
					
					if (sendFrame)
					{
						try
						{
							this.incFrameCount();
							
							List<TranscoderPacket> pktList=new ArrayList<TranscoderPacket>();
							// Wraps the decoder's running frame number into 0 to
							// decoderTotalFrames-1. For example, with 8 frames, frame 19 becomes
							// 3. Every packet the encoder produces for this sample is collected
							// into pktList.
							this.nativeSession.audioEncoderAddSampleBuffer(this.nativeObj, this.encoderId, (holder.encoderNextFrame.decoderNextFrame % decoderTotalFrames), pktList);
							doNativeLogging();
								
							for(TranscoderPacket pkt:pktList)
							{
								// While the destination wants a codec config, the first packet is
								// used to send one. The flag is cleared only when that succeeds;
								// otherwise the packet is not sent and the next packet retries.
								// Codecs other than 10 and 9 clear the flag without sending
								// anything.
								boolean sendPublisherCodecConfigAudio = this.sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendPublisherCodecConfigAudio)
								{
									this.setPublishCodec(this.codec);
									
									switch(this.codec)
									{
									case 10:
										if (this.sendAACCodecConfig(pkt))
											sendPublisherCodecConfigAudio = false;
										break;
									case 9:
										if (this.sendVorbisCodecConfig(pkt))
											sendPublisherCodecConfigAudio = false;
										break;
									default:
										sendPublisherCodecConfigAudio = false;
										break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfigAudio);
								}
								
								// Once the config is out, the same packet is sent as data, so the
								// first frame follows its config.
								if (!sendPublisherCodecConfigAudio)
								{
									switch(this.codec)
									{
									case 10:
										this.sendAACFrame(pkt);
										break;
									case 9:
										this.sendVorbisFrame(pkt);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(48 - -54, "") + getContextStr() + Base64.indexOf(-60 - 8, ""), e);
						}
					}
						
					// Runs even when the destination is disabled or encoding threw, so the decoder
					// worker is always told the frame is finished.
					this.audioDecoderWorker.markEncoderFrameDone(holder.encoderNextFrame.decoderNextFrame);
				}
				
				// Pass-through packets skip the encoder entirely and are forwarded as they are.
				if (holder.packet != null)
					this.sendPassThroughPacket(holder.packet);
				
				{
					// check for on meta data
					this.sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 55 * 13) + getContextStr() + Base64.indexOf(28 - -8, ""), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}


}
