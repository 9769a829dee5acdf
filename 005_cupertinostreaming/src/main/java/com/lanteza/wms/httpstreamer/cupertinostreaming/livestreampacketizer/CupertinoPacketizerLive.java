/*
 * Packetizes FLV-style audio, video and ID3 data packets for HTTP live streaming, either into
 * MPEG-2 transport stream bytes or into raw AAC, MP3 and AC3 elementary streams. Codec
 * configuration packets go first through audioCodecConfigIngest and videoCodecConfigIngest, which
 * store the AAC frame template and the H.264/H.265 parameter sets that later frames need.
 * getTSHeader emits the PAT and PMT, and the per-frame methods then fill a PID context with
 * timestamps and flags and hand fragments to CupertinoTransportStreamUtils.tsWrap. Each PID
 * context keeps its continuity state across calls until resetCounters. An optional encryptor may
 * rewrite frame payloads, adjust PID contexts and supply ECM packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerLive
{
	/**
	 * Copied into the video frame context on every videoPacketToTS call, so a change applies from
	 * the next video frame onward.
	 */
	private boolean forceH264BaselineProfile = false;
	/**
	 * A negative value leaves the profile decoded from the AAC config alone; zero or more
	 * overwrites the profile on the shared aacFrame before each ADTS header is written.
	 */
	private int forceAACProfile = -1;

	/**
	 * Shared by the PAT and the PMT of one header and incremented once per getTSHeader call.
	 */
	private long tableContinuityCounter = 0;
	/**
	 * When false, getTSHeader passes -1 instead of dataPID to fillPMT, so the PMT carries no data
	 * stream entry.
	 */
	private boolean enableDataEvents = true;
	/**
	 * Applied only to the video PID context; audio, data and ECM contexts always clear
	 * sendZeroLengthPES.
	 */
	private boolean alwaysSendZeroPacketLen = false;

	/**
	 * These PIDs are written into the PMT by getTSHeader and into each PID context on every
	 * packetizing call, so setters should run before the header is built to keep both in
	 * agreement.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	private ICupertinoEncryptor encryptor = null;
	/**
	 * Holds the codec config parts stored by videoCodecConfigIngest, which prepareVideoFrame reads
	 * for every later video frame.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * One context per PID keeps that PID's continuity state from one tsWrap call to the next.
	 */
	private CupertinoTransportStreamPIDContext videoPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext ecmPIDContext = new CupertinoTransportStreamPIDContext();

	/**
	 * AAC frame template decoded from the last AAC sequence header, shared by audioPacketsToAAC
	 * and audioPacketsToTS; raw AAC frames are dropped while it is null.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * Clears the table counter and the video, audio and data continuity state; the ECM context is
	 * not touched here.
	 */
	public void resetCounters()
	{
		tableContinuityCounter = 0;
		videoPIDContext.resetContinuity();
		audioPIDContext.resetContinuity();
		dataPIDContext.resetContinuity();
	}

	/**
	 * Uses the encryptor passed in, not the field, to build ECM PES buffers, and wraps each
	 * returned fragment into its own TS buffer. Returns null when the encryptor gives null or an
	 * empty list, so callers must check for null rather than for an empty list.
	 */
	public List<PacketFragment> getECMPESBytes(ICupertinoEncryptor encryptor)
	{
		List<PacketFragment> ecmPESBufferList = null;
		this.ecmPIDContext.isMediaData = false;
		this.ecmPIDContext.sendZeroLengthPES = false;
		this.ecmPIDContext.pts =-1;
		this.ecmPIDContext.dts =-1;
		this.ecmPIDContext.pcr =-1;
		this.ecmPIDContext.pid = ecmPID;
		this.ecmPIDContext.streamId = -16;
		this.ecmPIDContext.signalSyncFrame = true;
		this.ecmPIDContext.signalDiscontinuity = false;
		List<PacketFragment> bufList = encryptor.getECMPESBytes(this.ecmPIDContext,videoPID,audioPID,dataPID,ecmPID);
		if (bufList != null)
		{
    		// A one-element scratch list reused for each fragment, because tsWrap takes a list;
    		// clearing it after each wrap keeps one fragment per TS buffer.
    		List<PacketFragment> pesBufferList = new ArrayList<PacketFragment>();
			for(PacketFragment pesBuffer:bufList)
			{
				pesBufferList.add(pesBuffer);
				byte tsDataBuffer[] = CupertinoTransportStreamUtils.tsWrap(this.ecmPIDContext,pesBufferList,pesBuffer.getLen());
				if (ecmPESBufferList == null)
					ecmPESBufferList = new ArrayList<PacketFragment>();
				ecmPESBufferList.add(new PacketFragment(tsDataBuffer,0,tsDataBuffer.length));
				pesBufferList.clear();
			}
		}
		return ecmPESBufferList;
	}
	
	/**
	 * Static pass-through, so it needs no packetizer state and is independent of the PIDs and
	 * counters set on this instance.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90kHz,int id3TagVersion,MediaCodecInfoAudio mediaCodecInfoAudio,ICupertinoEncryptor encryptor)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90kHz,id3TagVersion,mediaCodecInfoAudio, encryptor);
	}
	
	/**
	 * Short form with no codec details and no encryptor.
	 */
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, null);
	}

	/**
	 * Builds a 376-byte buffer holding a PAT followed by a PMT that lists the configured video,
	 * audio, optional data and ECM PIDs with stream types mapped from the codec ids.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo mediaCodecInfoVideo, int audioCodecId, MediaCodecInfoAudio mediaCodecInfoAudio, ICupertinoEncryptor encryptor)
	{
		// Assigned before any table is filled, so if fillPAT or fillPMT throws, the logged failure
		// still returns the allocated buffer, possibly only partly filled.
		byte tsData[] = null;
		try
		{
			int pos = 0;
			
			// room for one PAT and one PMT packet of 188 bytes each
			tsData = new byte[188 * 2];

			TransportStreamUtils.fillPAT(tsData, pos, tableContinuityCounter);

			int videoStreamId = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioStreamId = TransportStreamUtils.audioCodecToStreamType(audioCodecId);
			
			pos += 188;
			TransportStreamUtils.fillPMT(tsData, pos, this.tableContinuityCounter,false,videoPID,audioPID,enableDataEvents?dataPID:-1,ecmPID,videoStreamId,audioStreamId,mediaCodecInfoVideo,mediaCodecInfoAudio,encryptor);
			// Incremented only after both tables are written; an exception leaves the counter
			// unchanged for the next header.
			tableContinuityCounter++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(59 * 11, ""), e);
		}

		return tsData;
	}

	/**
	 * Serializes ID3 frames as-is; returns null for null or empty frames or when serialization
	 * fails.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte packetData[] = null;
		try
		{
			if (id3Frames!=null && id3Frames.getSize() > 0)
			{				
				packetData = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 846 / 210), e);
		}

		return packetData;
	}
	
	/**
	 * Concatenates the packets with the first byte of each dropped, that is the one-byte FLV audio
	 * header. Packets of size 418 and 419 give 417 + 418 = 835 bytes. The codec is not checked, an
	 * empty list gives null, and a null list fails inside the try and also gives null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> packetList)
	{
		byte packetData[] = null;
		try
		{
			int totalSize = 0;
			for(CupertinoPacketHolder packetHolder:packetList)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				int len = amfPacket.getSize();
				totalSize += len-1;
			}
			
			if (totalSize > 0)
			{
				packetData = new byte[totalSize];
		
				int destPos = 0;
				for(CupertinoPacketHolder packetHolder:packetList)
				{
					AMFPacket amfPacket = packetHolder.getPacket();

					int len = amfPacket.getSize();
					System.arraycopy(amfPacket.getData(), 1, packetData, destPos, len-1);
					destPos += len-1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(-46 - -26, ""), e);
		}
		return packetData;
	}


	/**
	 * Same ID3 serialization as dataPacketsToMP3, returning null for null or empty input.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte packetData[] = null;
		try
		{
			if (id3Frames!=null && id3Frames.getSize()> 0)
			{				
				packetData = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(47 * 47, ""), e);
		}

		return packetData;
	}
	
	/**
	 * Same ID3 serialization as dataPacketsToMP3, returning null for null or empty input.
	 */
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte packetData[] = null;
		try
		{
			if (id3Frames!=null && id3Frames.getSize()> 0)
			{				
				packetData = id3Frames.serialize(true, false, 0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(760 / 190, ""), e);
		}

		return packetData;
	}


	/**
	 * Same byte stripping and concatenation as audioPacketsToMP3; each packet contributes its size
	 * minus one byte.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> packetList)
	{
		byte packetData[] = null;
		try
		{
			int totalSize = 0;
			for(CupertinoPacketHolder packetHolder:packetList)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				int len = amfPacket.getSize();
				totalSize += len-1;
			}
			
			if (totalSize > 0)
			{
				packetData = new byte[totalSize];
		
				int destPos = 0;
				for(CupertinoPacketHolder packetHolder:packetList)
				{
					AMFPacket amfPacket = packetHolder.getPacket();

					int len = amfPacket.getSize();
					System.arraycopy(amfPacket.getData(), 1, packetData, destPos, len-1);
					destPos += len-1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(35 * 63, ""), e);
		}	
		return packetData;
	}

	
	/**
	 * Builds a raw ADTS AAC stream from FLV AAC packets: non-AAC packets are skipped, sequence
	 * headers refresh aacFrame, and every raw frame becomes a 7-byte ADTS header followed by its
	 * payload, optionally encrypted. Returns null when no frame survives.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> packetList)
	{
		byte packetData[] = null;
		try
		{
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			for(CupertinoPacketHolder packetHolder:packetList)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long timecode90kHz = packetHolder.getTimecode90();

				int byteAtZero = amfPacket.getFirstByte();
				int byteAtOne = amfPacket.getSecondByte();
				byte[] buffer = amfPacket.getData(); 
				int len = amfPacket.getSize();

				int audioCodecId = FLVUtils.getAudioCodec(byteAtZero);

				if (audioCodecId == 10)	// AAC
				{
					// A second byte of 0 is the AAC sequence header and 1 a raw frame; the
					// sequence header updates aacFrame and, like any other value, contributes no
					// output.
					if (byteAtOne != 1)
					{
						if (byteAtOne == 0)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(buffer, 2);
						}
						continue;
					}
				}
				else // only AAC is handled here
					continue;
				
				if (audioCodecId == 10 && aacFrame == null)
					continue;
				
				int bufferDataLen = len - 2;
				PacketFragment aacHeaderBuffer = null;
				// AAC ADTS header
				if (audioCodecId == 10)
				{
					// The ADTS frame length counts the 7-byte header: a 300-byte packet has a
					// 298-byte payload after the 2-byte FLV prefix, so 305 is written.
					aacFrame.setSize(bufferDataLen+7);
					byte aacHeader[] = new byte[7];
					
					if (forceAACProfile >= 0)
					{
						// This changes the shared aacFrame, so the forced profile remains on it
						// for later frames and for the TS path too.
						aacFrame.setProfileObjectType(forceAACProfile);
					}
					
					AACUtils.frameToDTSBuffer(aacFrame, aacHeader, 0);					
					
					aacHeaderBuffer = new PacketFragment(aacHeader, 0, aacHeader.length);
				}

				int dataOffset = 2;
				int dataLen = len-dataOffset;
				int adtsLen = 0;
				byte[] encryptedData = null;
				if (aacHeaderBuffer != null)
					adtsLen = aacHeaderBuffer.getLen();

				if (this.encryptor != null)
				{
					// The ADTS length lets the encryptor account for the header that precedes the
					// payload; if it returns a new buffer, that buffer replaces the payload in
					// full.
					encryptedData = encryptor.encryptAudioFrame(audioCodecId, buffer, dataOffset, dataLen, adtsLen);
					if (encryptedData != null)
					{
						buffer = encryptedData;
						dataOffset = 0;
						dataLen = buffer.length;
					}
				}

				// save the ADTS header
				if (aacHeaderBuffer != null)
				{
					waitingAudio.fragments.add(new PacketFragment(aacHeaderBuffer.getBuffer(), aacHeaderBuffer.getOffset(), aacHeaderBuffer.getLen()));
					waitingAudio.size += aacHeaderBuffer.getLen();
				}

				// save the retained buffer and offset
				waitingAudio.fragments.add(new PacketFragment(buffer, dataOffset, dataLen));
				waitingAudio.size += dataLen;

				waitingAudio.codec = audioCodecId;
				waitingAudio.count++;
				waitingAudio.lastTimecode = timecode90kHz;
				if (waitingAudio.timecode == -1)
				{
					waitingAudio.timecode = timecode90kHz;
				}
			}
			

			// Only the fragments and their total size shape the output; the header and payload
			// fragments are copied in order into a single array.
			int size = waitingAudio.size;
			
			if (size > 0)
			{				
				packetData = new byte[size];
		
				int destPos = 0;
				for(PacketFragment fragment:waitingAudio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetData, destPos, fragment.getLen());
					destPos += fragment.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 49 * 39), e);
		}	
		return packetData;
	}

	/**
	 * Wraps serialized ID3 frames into TS packets on the data PID with only a PTS set; null is
	 * returned for null or empty frames or when serialization yields null.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames,long timecode90kHz)
	{
		byte tsDataBuffer[] = null;
		try
		{
			if (id3Frames != null && id3Frames.getSize()> 0)
			{
				byte packetData[] = id3Frames.serialize(true, false, 0);
				
				if (packetData != null)
				{
					List<PacketFragment> bufList = new ArrayList<PacketFragment>();

					bufList.add(new PacketFragment(packetData,0,packetData.length));
			
					dataPIDContext.sendZeroLengthPES = false;
					dataPIDContext.pts = timecode90kHz;
					dataPIDContext.dts = -1;
					dataPIDContext.pcr = -1;
					dataPIDContext.pid = dataPID;
					dataPIDContext.streamId = -67;
					dataPIDContext.signalSyncFrame = true;
					if (encryptor != null)
					{
						// Lets the encryptor adjust the data context before wrapping.
						encryptor.setupPIDContextForEncryption(dataPIDContext, 18);
					}
					
					tsDataBuffer = CupertinoTransportStreamUtils.tsWrap(dataPIDContext, bufList, packetData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 73 + 124), e);
		}

		return tsDataBuffer;
	}

	/**
	 * Collects AAC, MP3 and ADPCM frames from the list into one audio PES on the audio PID and
	 * returns its TS bytes, or null when nothing qualifies. The PTS is the timecode of the first
	 * frame kept.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> packetList)
	{
		byte tsDataBuffer[] = null;
		// Declared outside the loop so the encryptAudioFrames call after it receives the codec id
		// of the last packet examined.
		int audioCodecId = -1;
		try
		{
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			for(CupertinoPacketHolder packetHolder:packetList)
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				long timecode90kHz = packetHolder.getTimecode90();

				int byteAtZero = amfPacket.getFirstByte();
				int byteAtOne = amfPacket.getSecondByte();
				byte[] buffer = amfPacket.getData(); 
				int len = amfPacket.getSize();

				audioCodecId = FLVUtils.getAudioCodec(byteAtZero);

				int bufferDataOffset = 0;
				int bufferDataLen = 0;
				
				if (audioCodecId == 10)	// AAC
				{
					if (byteAtOne != 1)
					{
						if (byteAtOne == 0)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(buffer, 2);
						}
						continue;
					}
					
					// AAC payload starts after the FLV audio header byte and the AAC packet type
					// byte.
					bufferDataOffset = 2;
					bufferDataLen = len - bufferDataOffset;
				}
				else if (audioCodecId == 2 || audioCodecId == 1) // MP3 or ADPCM
				{
					// MP3 and ADPCM have only the one-byte FLV audio header to skip.
					bufferDataOffset = 1;
					bufferDataLen = len - bufferDataOffset;
				}
				else // other codecs are skipped
					continue;
				
				if (audioCodecId == 10 && aacFrame == null)
					continue;
				
				PacketFragment aacHeaderBuffer = null;
				// AAC ADTS header
				if (audioCodecId == 10)
				{
					// As in audioPacketsToAAC, the ADTS length is the payload plus the 7 header
					// bytes.
					aacFrame.setSize(bufferDataLen+7);
					byte aacHeader[] = new byte[7];
					
					if (forceAACProfile >= 0)
					{
						aacFrame.setProfileObjectType(forceAACProfile);
					}
					
					AACUtils.frameToDTSBuffer(aacFrame, aacHeader, 0);					
					
					aacHeaderBuffer = new PacketFragment(aacHeader, 0, aacHeader.length);
				}

				int adtsLen = 0;
				byte[] encryptedData = null;
				if (aacHeaderBuffer != null)
					adtsLen = aacHeaderBuffer.getLen();

				if (this.encryptor != null)
				{
					// Per-frame encryption runs here, before the frames are gathered; the whole
					// fragment list is passed to encryptAudioFrames again just before wrapping.
					encryptedData = encryptor.encryptAudioFrame(audioCodecId, buffer, bufferDataOffset, bufferDataLen, adtsLen);
					if (encryptedData != null)
					{
						buffer = encryptedData;
						bufferDataOffset = 0;
						bufferDataLen = buffer.length;
					}
				}

				// save the ADTS header
				if (aacHeaderBuffer != null)
				{
					waitingAudio.fragments.add(new PacketFragment(aacHeaderBuffer.getBuffer(), aacHeaderBuffer.getOffset(), aacHeaderBuffer.getLen()));
					waitingAudio.size += aacHeaderBuffer.getLen();
				}

				// save the retained buffer and offset
				waitingAudio.fragments.add(new PacketFragment(buffer, bufferDataOffset, bufferDataLen));
				waitingAudio.size += bufferDataLen;

				waitingAudio.codec = audioCodecId;
				waitingAudio.count++;
				waitingAudio.lastTimecode = timecode90kHz;
				if (waitingAudio.timecode == -1)
				{
					waitingAudio.timecode = timecode90kHz;
				}
			}
			

			int size = waitingAudio.size;
			
			if (size > 0)
			{
				audioPIDContext.sendZeroLengthPES = false;
				// The first accepted frame's timecode is used as the PTS for the whole PES; later
				// frames carry no timestamps of their own.
				audioPIDContext.pts = waitingAudio.timecode;
				audioPIDContext.dts = -1;
				audioPIDContext.pcr = -1;
				audioPIDContext.pid = audioPID;
				audioPIDContext.streamId = -64;
				audioPIDContext.signalSyncFrame = true;
				if (encryptor != null)
				{
					encryptor.setupPIDContextForEncryption(audioPIDContext, 8);
					encryptor.encryptAudioFrames(audioCodecId, audioPIDContext.pts, waitingAudio.fragments);
				}
				tsDataBuffer = CupertinoTransportStreamUtils.tsWrap(audioPIDContext, waitingAudio.fragments, size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.copyValueOf("", 4 + 119), e);
		}	
		return tsDataBuffer;
	}

	/**
	 * Converts one FLV H.264 frame into TS bytes on the video PID; returns null for packets
	 * shorter than 5 bytes, for other codecs, for config packets, or when prepareVideoFrame yields
	 * no fragments.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{		
		byte tsDataBuffer[] = null;
		try
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			
			int len = amfPacket.getSize();
			// Five bytes cover the FLV video header, the packet type and the 3-byte composition
			// time offset that is read below.
			if (len < 5)
				return null;

			int byteAtZero = amfPacket.getFirstByte();
			int byteAtOne = amfPacket.getSecondByte();
			
			int videoCodecId = FLVUtils.getVideoCodec(byteAtZero);
		
			// only H.264 frame data is packetized
			if (videoCodecId != 7 || byteAtOne != 1)
				return null;

			byte videoDataBuffer[] = amfPacket.getData();
			long packetTimecode = packetHolder.getTimecode90();
			
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
			// The composition offset is read in milliseconds and multiplied by 90 into 90 kHz
			// ticks; with dts 900000 and an offset of 40 ms, pts becomes 900000 + 3600 = 903600.
			int timecodeOffset = FLVUtils.getVideoTimecodeOffset(videoDataBuffer)*90;
			long dts = packetTimecode;
			long pts = dts+timecodeOffset;	// pts is displayed (PTS=DTS+TSO)
			
			videoFrameContext.forceH264BaselineProfile = this.forceH264BaselineProfile;
			videoFrameContext.encryptor = encryptor;
			// prepareVideoFrame depends on the codec config stored earlier by
			// videoCodecConfigIngest in the same frame context.
			CupertinoTransportStreamVideoFrameResult videoFrameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, amfPacket);
			
			if (videoFrameResult != null && videoFrameResult.fragCount > 0)
			{
				videoPIDContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
				videoPIDContext.pts = pts;
				videoPIDContext.dts = dts;
				// PCR is set to the DTS, so every video PES carries the decode time as the clock
				// reference.
				videoPIDContext.pcr = dts;
				videoPIDContext.pid = videoPID;
				videoPIDContext.streamId = -32;
				// Keyframes are signalled as sync points so tsWrap can mark them.
				videoPIDContext.signalSyncFrame = isKeyFrame;
			
				if (videoFrameContext.encryptor != null)
				{
					// Payload encryption happens before the PID context is prepared and before
					// wrapping, so tsWrap sees the encrypted fragments.
					videoFrameContext.encryptor.encryptVideoFrame(videoCodecId, videoPIDContext.pts, videoPIDContext.dts, videoFrameResult.pendingFragments);
				}
				
				if (encryptor != null)
				{
					encryptor.setupPIDContextForEncryption(videoPIDContext, 9);
				}
				
				tsDataBuffer = CupertinoTransportStreamUtils.tsWrap(videoPIDContext,videoFrameResult.pendingFragments,videoFrameResult.fragSize);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(45 - 47, ""), e);
		}
		return tsDataBuffer;
	}
	
	/**
	 * Updates aacFrame from an AAC sequence header outside the audio packetizing loops; the
	 * condition reduces to the second byte being 0, and every other packet is ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket amfPacket)
	{
		try
		{
			int len = amfPacket.getSize();
			if (len < 2)
				return;

			int byteAtZero = amfPacket.getFirstByte();
			int byteAtOne = amfPacket.getSecondByte();
			
			int audioCodecId = FLVUtils.getAudioCodec(byteAtZero);
		
			byte[] data = amfPacket.getData();
			
			if (audioCodecId == 10)	// AAC
			{
				if (byteAtOne != 1 && byteAtOne == 0)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(31 - -2, ""), e);
		}
	}

	/**
	 * Stores H.264 or H.265 decoder configuration for later frames; only packets that FLVUtils
	 * reports as codec config are used.
	 */
	public void videoCodecConfigIngest(AMFPacket amfPacket)
	{
		try
		{
			int len = amfPacket.getSize();
			if (len < 2)
				return;

			int byteAtZero = amfPacket.getFirstByte();
			int byteAtOne = amfPacket.getSecondByte();
			
			int videoCodecId = FLVUtils.getVideoCodec(byteAtZero);
		
			byte[] data = amfPacket.getData();
			int size = amfPacket.getSize();			

			if (FLVUtils.isVideoCodecConfig(byteAtZero, byteAtOne))
			{
				switch(videoCodecId)
				{
					case 7:		// H.264
						// The configuration record starts at offset 5, after the FLV header byte,
						// packet type and 3-byte composition time, and runs to the end of the
						// packet.
						videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(data,5,size-5);
						videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(data,5,size-5);
						break;
					case 12:	// H.265
						videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(data,5,size-5);
						// Both codecs write the same h26xCodecConfigInfo field, so the most recent
						// config packet of either codec determines it.
						videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(data,5,size-5);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.endsWith(27 * 53, ""), e);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	/**
	 * This field drives encryption for audio, video and data; getECMPESBytes uses only the
	 * encryptor passed to it.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}


	public void setVideoPID(int value)
	{
		videoPID = value;
	}
	public void setAudioPID(int value)
	{
		audioPID = value;
	}
	public void setDataPID(int value)
	{
		dataPID = value;
	}
	public void setECMPID(int value)
	{
		ecmPID = value;
	}
	
	/**
	 * Affects only video PES packets and takes effect from the next videoPacketToTS call.
	 */
	public void setAlwaysSendZeroPacketLen(boolean value)
	{
		alwaysSendZeroPacketLen = value;
	}
	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}
}
