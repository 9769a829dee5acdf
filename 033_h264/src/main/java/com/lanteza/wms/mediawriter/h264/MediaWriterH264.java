/*
 * Writes batches of FLV-style audio, video and data packets into one output file through a shared
 * QTWriterContext with one QTWriterContextTrack per media type, finishing with a MOOV atom.
 * writePackets hands each batch to writePacketsInternal and then empties the caller's lists. When
 * a batch starts a new file, the existing output is loaded for append, versioned or deleted, and
 * any stale temp file is removed. Each track's codec is configured once, from the first batch that
 * carries that media. Every packet is rebased against one shared base timecode before it is added
 * to its track. A finishing batch flushes the temp file, writes the MOOV atom, deletes the temp
 * file and notifies the application instance once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData; setExtraMetadata swaps in a whole new map, and later puts go into
	 * that map.
	 */
	private Map extraMetadata = new HashMap();
	
	/**
	 * When true, an existing output that is not appended to is moved aside by
	 * FileUtils.versionFile instead of being deleted.
	 */
	private boolean versionFile = false;
	/**
	 * Each pending flag is cleared after that track's codec setup runs once. The audio and video
	 * flags stay set while the first buffer of a batch is empty, so setup is retried on the next
	 * batch.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean dataInfoPending = true;

	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Count of leading tag bytes removed from each packet before its sample is written. It becomes
	 * 5 for H.264 (frame/codec byte, AVC packet type and a 24-bit composition time) and 2 for AAC
	 * (format byte and AAC packet type); MP3 and Speex keep 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int reservedInt = 1;
	
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Passed to FLVUtils.interleavePackets on every batch, so its three entries carry over from
	 * one call to the next.
	 */
	private long [] trackTimecodes = new long[3];

	/**
	 * Each flag lets an unsupported-codec warning be logged once, then it turns false.
	 */
	private boolean warnAudioUnsupported = true;
	private boolean warnVideoUnsupported = true;
	/**
	 * When set, video is dropped until the first key frame. skipUntilKeyFrame also holds back
	 * audio meanwhile, and keyFrameSeen records that the wait is over.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameSeen = false;
	
	/**
	 * Absolute timecode of the first written packet of any type. Later packets subtract it, so abs
	 * 5000 gives base 5000 and timecode 0, and abs 5040 then gives 40.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;
	private double reservedDouble = 0.0;
	
	/**
	 * Largest rebased timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	
	private boolean debugLogging = false;
	
	/**
	 * Length of existing content that loadForAppend reported, added to cue point timecodes so they
	 * follow on after the old material.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Reset for each new file and cleared after the notification, so completion is reported at
	 * most once per file.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * True until the first writePacketsInternal call reads the stream properties; it is then set
	 * false and never reset.
	 */
	private boolean propertiesLoaded = true;
	
    public MediaWriterH264()
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(null).info(JSON.startsWith("", 126 / 41));
    }
    
    @Override
    public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(80-58, "")+getClientLabel()+JSON.startsWith("", 683 / 111)+mediaWriterItem);
    	this.mediaWriterItem = mediaWriterItem;
    }

	@Override
    public void setParent(IMediaStream stream)
    {
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.startsWith("", 5 * 59)+getClientLabel()+JSON.startsWith("", 646 / 197)+stream);
    }
    
    /*
     * (non-Javadoc)
     * work flow for flush and append packets to stream file
     */
	@Override
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List metaPackets, boolean newFile, boolean finish)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.startsWith("", 23-(-59))+getClientLabel()+JSON.startsWith("", 95+16)+newFile+Base64.endsWith(27+100, "")+newFile);
		
		// The caller's lists are emptied after the write, so no batch is processed twice.
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, metaPackets, newFile, finish);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		// metaPackets is the only list checked for null, so only it may be null here.
		if (metaPackets != null)
			metaPackets.clear();
	}

	/**
	 * Used only in debug logging; falls back to a fixed label when there is no stream or the
	 * stream has no client.
	 */
	private final String getClientLabel()
	{
		String clientLabel = JSON.startsWith("", 41+124);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId()+"";
		}
		
		return clientLabel;
	}

	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List metaPackets, boolean newFile, boolean finish)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(17*61, "")+getClientLabel()+JSON.startsWith("", 61*17)+newFile+Base64.endsWith(23*33, "")+newFile+JSON.startsWith("", 11+52)+stream.isAppend());
		
		// Write out packets as seen
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.startsWith("", 13*31)+newFile+JSON.startsWith("", 15-39)+finish+Base64.endsWith(41*63, "")+audioBuffers.size()+JSON.startsWith("", 239 / 57)+videoBuffers.size()+Base64.endsWith(15*15, "")+dataBuffers.size());
		
		// setParent must have run first, because the stream supplies the output file before any
		// null check.
		File streamFileForWrite = stream.getStreamFileForWrite();
		// The temp file sits next to the output, is set on the context as its temporary output for
		// each batch, and goes with the output to QTWriterUtils.flush on finish. After that it is
		// deleted.
		File tmpFile = new File(streamFileForWrite.getAbsolutePath() + JSON.startsWith("", 119 + 99));
		
		// Only do this on the first call to writePackets.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				// Property values override anything set through setRecordData or
				// setRecordOnMetaData before the first write; the current fields serve only as
				// defaults.
				recordData = props.getPropertyBoolean(Base64.endsWith(29*23, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.endsWith(709/202, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}
		
		// Stays false for later batches of the same file; those batches still reopen both files at
		// their ends and keep writing.
		boolean append = false;

		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.startsWith("", -39-(-23))+streamFileForWrite.getAbsolutePath()+JSON.startsWith("", -42-53)+tmpFile.getAbsolutePath());

			// A local copy, so a failed append load forces versioning for this file only and
			// leaves the setVersionFile setting as it was.
			boolean versionFile = this.versionFile;
			
			append = stream.isAppend();
			
			notifyWriteComplete = true;

			context.setOutPath(streamFileForWrite.getAbsolutePath());
			
			// don't reuse a tmp file, since we're either appending to the output file or replacing it.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith(24+91, "")+getClientLabel()+JSON.startsWith("", 12-(-6)));
				// A leftover temp file would mix old samples into the new output, so it is removed
				// before anything is written.
				try	{ tmpFile.delete(); } catch (Exception ex){}
			}
			
			// prep the stream file for writing
			if (streamFileForWrite.exists())
			{
				if (append)
				{
					RandomAccessFile inraf = null;
					try
					{
						// If either file fails to open, the exception is swallowed and
						// loadForAppend is skipped, but append stays as the stream requested.
						inraf = new WowzaRandomAccessFile(streamFileForWrite, Base64.endsWith(46-(-24), "")); 
					}
					catch(Exception ex){}
					
					if (inraf != null)
					{
						RandomAccessFile tmpraf = null;
						try	{ tmpraf = new WowzaRandomAccessFile(tmpFile, Base64.endsWith(4-(-39), "")); }catch(Exception ex){}

						if (tmpraf != null)
						{
							// loadForAppend fills the context from the existing file. If it fails,
							// the writer falls back to a fresh file and versions the old one so it
							// is kept.
							if (QTWriterUtils.loadForAppend(inraf, tmpraf, context) == false)
							{
								append = false;
								versionFile = true;
							}
							// Read even when the load failed, so the context decides what value is
							// used then.
							appendDurationMillis = context.getAppendDurationMillis();
						}
						
						if (tmpraf != null)
						{
							try	{ tmpraf.close(); tmpraf = null; } catch(Exception ex){}
						}
						
						if (inraf != null)
						{
							try	{ inraf.close(); inraf = null; } catch(Exception ex){}
						}
					}
				}

				// When not appending, the old output is moved aside or deleted so that
				// writeNewFileHeader starts from an empty file.
				if (append == false)
				{
					if (versionFile)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						try	{ streamFileForWrite.delete(); } catch (Exception ex){}
					}
				}
			}
			else
				append = false;
		}

		if (audioConfigPending && audioBuffers.size() > 0)
		{
			AMFPacket configPacket = null;
			int audioBufferLen = audioBuffers.size();
			// Searches the whole batch for an AAC sequence header (codec 10, second byte 0). It is
			// wrapped as a type 8 packet at time 0 and handed to the AAC extractor.
			for (int i = 0; i < audioBufferLen; i++)
			{
				ByteBuffer audioBuffer = audioBuffers.get(i);
				if (audioBuffer.limit() < 2)
					continue;
				
				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);
				
				// AAC sequence header
				if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0)
				{
					configPacket = new AMFPacket();
					configPacket.setType(8);
					configPacket.setTimecode(0);
					configPacket.setAbsTimecode(0);
					configPacket.setDataBuffer(audioBuffer);
					break;
				}
			}


			long timecode = audioTimecodes.get(0);
			ByteBuffer audioBuffer = audioBuffers.get(0);
			if (audioBuffer.limit() > 0)
			{
				// The codec comes from the high nibble of the first buffer only. For example 0xAF
				// gives (0xAF >> 4) & 0xf = 10, which is AAC. The mask undoes sign extension of
				// the signed byte.
				audioCodecType = (audioBuffer.get(0) >> 4) & 0xf;
				String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
				
		    	WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.startsWith("", -46-(-21))+timecode+Base64.endsWith(80+93, "")+Integer.toHexString(audioCodecType)+Base64.endsWith(10-19, "")+audioCodecTypeStr+Base64.endsWith(310/53, "")+audioHeaderSize);

		    	if (audioCodecType == 10)
				{
		    		audioHeaderSize = 2;

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, configPacket);
				}
				else if (audioCodecType == 2)
				{
					// MP3 and Speex setup reads the first packet's backing array directly, tag
					// byte included.
					byte [] audiobuf = audioBuffers.get(0).array();
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audiobuf, audioTrack);
				}
				else if (audioCodecType == 11)
				{
					byte [] audiobuf = audioBuffers.get(0).array();
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(audiobuf, audioTrack);
				}
				else if (warnAudioUnsupported)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(87+18, "")+audioCodecTypeStr);
					warnAudioUnsupported = false;
				}

				audioConfigPending = false;
			}		
		}

		
		if (videoConfigPending && videoBuffers.size() > 0)
		{
			AMFPacket kfPacket = null;
			int videoBufferLen = videoBuffers.size();
			// Same search for an H.264 sequence header (codec 7, second byte 0), wrapped as a type
			// 9 packet for the H.264 extractor.
			for (int i = 0; i < videoBufferLen; i++)
			{
				ByteBuffer videoBuffer = videoBuffers.get(i);
				if (videoBuffer.limit() < 2)
					continue;
				
				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);
				
				// H.264 sequence header
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte == 0)
				{
					kfPacket = new AMFPacket();
					kfPacket.setType(9);
					kfPacket.setTimecode(0);
					kfPacket.setAbsTimecode(0);
					kfPacket.setDataBuffer(videoBuffer);
					break;
				}
			}
			
			long timecode = videoTimecodes.get(0);
			ByteBuffer videoBuffer = videoBuffers.get(0);
			if (videoBuffer.limit() > 0)
			{
				// The codec comes from the low nibble, so 0x17 gives 7, which is H.264.
				videoCodecType = videoBuffer.get(0) & 0xf;
				String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				
		    	WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.startsWith("", 10-(-23))+timecode+Base64.endsWith(670/170, "")+Integer.toHexString(videoCodecType)+JSON.startsWith("", -11-(-52))+videoCodecTypeStr+Base64.endsWith(-63-(-24), "")+videoHeaderSize);

		    	if (videoCodecType == 7)
				{

		    		videoHeaderSize = 5;
		    		
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, kfPacket);
				}
				else if (warnVideoUnsupported)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(19-(-63), "")+videoCodecTypeStr);
					warnVideoUnsupported = false;
				}

		    	videoConfigPending = false;
			}
		}
		
		if (dataConfigPending && dataBuffers.size()  > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();

			// If the context has no data track, the flag stays pending and setup is tried again on
			// the next batch that carries data.
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData codecInfo = new QTWriterTrackCodecConfigData();
				// The data sample entry gets two declared data types, sample type 3 and a
				// timescale of 1000.
				codecInfo.addDataType(JSON.startsWith("", 35-25));
				codecInfo.addDataType(JSON.startsWith("", 52-47));
				dataTrack.addCodecConfig(codecInfo, true);

				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
			
				dataConfigPending = false;
			}
		}

		if (newFile && waitForVideoKeyFrame)
			skipUntilKeyFrame = videoBuffers.size() > 2;
		
		RandomAccessFile outraf = null;
		RandomAccessFile tmpraf = null;
		try
		{
			// Both files are opened and positioned at their current ends, so each batch adds to
			// what earlier batches wrote.
			outraf = new WowzaRandomAccessFile(streamFileForWrite, Base64.endsWith(83-37, ""));
			outraf.seek(outraf.length());
			
			tmpraf = new WowzaRandomAccessFile(tmpFile, Base64.endsWith(-36-26, ""));
			tmpraf.seek(tmpraf.length());
			
			context.setTmpOut(tmpraf);
			
			// An appended file already has its header and was loaded into the context, so only a
			// fresh file gets a new header.
			if (newFile && !append)
				QTWriterUtils.writeNewFileHeader(outraf, context);
			
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, metaPackets, trackTimecodes);
			for(AMFPacket packet : packets)
			{
				// Rebasing can go negative for packets older than the base; they are clamped to 0.
				long timecode = packet.getAbsTimecode() - baseTimecode;
				if (timecode < 0)
					timecode = 0;

				int type = packet.getType();
				
				// Types 18 and 15 are data messages. All of them are dropped when recordData is
				// false, and onMetaData ones are also dropped unless recordOnMetaData is set.
				if ((type == 18 || type == 15) && !recordData)
					continue;
				
				if ((type == 18 || type == 15) && !recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))
					continue;

				byte [] data = packet.getData();
				int size = packet.getSize();
				if (size <= 0)
					continue;

				int firstByte = packet.getFirstByte();

				if (type == 18 || type == 15)
				{
					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}
					if (dataInfoPending)
					{
						// Before the first data sample of this writer, a time-coordinate packet
						// for time 0 is added at track time 0.
						byte [] onCoordBuffer = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (onCoordBuffer != null)
							dataTrack.addPacket(outraf, onCoordBuffer, 0, onCoordBuffer.length, false, dataTrack.millisToTimecode(0));
						dataInfoPending = false;
					}
					
					// For example, appending after 60000 ms of existing content turns a cue point
					// at 1500 into 61500. The packet is replaced only when the helper returns a
					// rewritten copy.
					AMFPacket cuePacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if (cuePacket != null)
					{
						packet = cuePacket;
						data = packet.getData();
						size = packet.getSize();
					}
					
					dataTrack.addPacket(outraf, data, 0, size, false, dataTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;
				}
				else if (type == 8)
				{
					int audioCodecID = FLVUtils.getAudioCodec(firstByte);
					if (audioCodecID == 10 || audioCodecID == 2 || audioCodecID == 11)
					{
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							if (audioCodecID == 10)
							{
								// Only AAC raw frames (type 1) become samples. Sequence headers
								// (type 0) were already used for codec setup.
								if (secondByte != 1)
									continue;
							}
						}
						
						if (skipUntilKeyFrame)
							continue;
						
						if (!baseTimecodeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimecodeSet = true;
						}
						
						// The first audio sample is forced to time 0 even when video set the base
						// earlier, so the track starts at zero.
						if (firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						
						// Removes the tag header bytes counted by audioHeaderSize; the remaining
						// bytes are the sample.
						audioTrack.addPacket(outraf, data, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
						
						if (timecode > duration)
							duration = timecode;
					}
					else if (warnAudioUnsupported)
					{
						String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecID);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(11*29, "")+audioCodecTypeStr);
						warnAudioUnsupported = false;
					}
				}
				else if (type == 9)
				{
					int videoCodecID = FLVUtils.getVideoCodec(firstByte);
					if (videoCodecID == 7)
					{						
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Drops two-byte packets whose first byte has both the 0x40 and 0x10
							// bits set (for example 0x57) when the AVC type is 0 or 1. The next
							// check then keeps only AVC NALU packets (type 1).
							if (size == 2 && (firstByte & 0x50) == 80 && (secondByte == 0 || secondByte == 1))
								continue;
							if (videoCodecID == 7 && secondByte != 1)
								continue;
						}
						
						boolean isIDR = false;
						
						int frameType = FLVUtils.getFrameType(firstByte);
						// FLV frame type 1 marks a key frame, and that sets the sample's sync
						// flag.
						isIDR = (frameType == 1);
							
						if (waitForVideoKeyFrame)
						{
							if (keyFrameSeen == false)
							{
								if (isIDR == false)
									continue;
								// The first key frame ends the wait for good and also clears
								// skipUntilKeyFrame, so audio resumes from here.
								keyFrameSeen = true;
								skipUntilKeyFrame = false;
							}
							// else - keyframe has previously been seen;
						}
						
						if (!baseTimecodeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimecodeSet = true;
						}
						
						if (firstVideoPacket)
						{
							timecode = 0;
							firstVideoPacket = false;
						}
						
						long compositionOffset = 0;
						if (videoCodecID == 7)
						{
							if (size > 5) // minimum video size w/ timecode data
							{
								long offset = FLVUtils.getVideoTimecodeOffset(data);
								if (offset != 0)
								{
									// The offset is converted as the difference of two track-time
									// conversions, so it rounds the same way as the sample's own
									// decode time.
									compositionOffset = videoTrack.millisToTimecode(timecode+offset) - videoTrack.millisToTimecode(timecode);
								}
							}
						}
						
						// Removes the 5-byte AVC tag header and passes the key frame flag, the
						// decode time and the composition offset together.
						videoTrack.addPacket(outraf, data, videoHeaderSize, size - videoHeaderSize, isIDR, videoTrack.millisToTimecode(timecode), compositionOffset);

						if (timecode > duration)
							duration = timecode;
					}
					else if (warnVideoUnsupported)
					{
						String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecID);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.startsWith("", 35+90)+videoCodecTypeStr);
						warnVideoUnsupported = false;
					}
				}
			}		

			if (finish)
			{
				// Flushing the temp output must come before the MOOV atom is written, because that
				// atom describes the samples collected in the context.
				QTWriterUtils.flush(outraf, tmpraf, context);
				QTWriterUtils.writeMOOVAtom(outraf, context);				
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and not rethrown; the files are still closed and the finish steps
			// below still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.startsWith("", 3+14)+streamFileForWrite.getPath()+JSON.startsWith("", 39+58)+ex.toString());
			ex.printStackTrace();
		}
		
    	if (outraf != null)
		{
			try {outraf.close(); outraf = null;} catch (Exception e) {}
			outraf = null;
		}

    	if (tmpraf != null)
		{
			try {tmpraf.close(); tmpraf = null;} catch (Exception e) {}
			tmpraf = null;
		}
    	
    	// Runs even if this batch failed. The temp file is removed and the application instance is
    	// notified once for this file.
    	if (finish)
    	{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e) {}    		
			
			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFileForWrite);
				notifyWriteComplete = false;
			}
    	}
	}

	/**
	 * @return the extraMetadata
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * @param extraMetadata the extraMetadata to set
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#isVersionFile()
	 */
	@Override
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(3*41, "")+getClientLabel()+"");
		return versionFile;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setVersionFile(boolean)
	 */
	@Override
	public void setVersionFile(boolean versionFilename)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(644/177, "")+getClientLabel()+Base64.endsWith(15*19, "")+versionFilename);
		versionFile = versionFilename;
	}
	
	/**
	 * Writes into whichever map setExtraMetadata last installed.
	 */
	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);		
	}

	/**
	 * @return the waitForVideoKeyFrame
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * @param waitForVideoKeyFrame the waitForVideoKeyFrame to set
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * @return the duration
	 */
	public long getDuration()
	{
		// Holds rebased milliseconds only; appendDurationMillis is not included.
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		// Effective before the first write only if the stream properties do not supply the value;
		// after that, the value set here is kept.
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	private boolean audioWaitForVideoKeyFrame = false;
	private boolean useCalculatedAudioTimecodes = true;

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
}
