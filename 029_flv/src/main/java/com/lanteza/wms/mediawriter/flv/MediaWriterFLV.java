/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, across repeated
 * writePackets calls that share this object's timecode, key-frame and flag state. setParent must
 * be called first, because writePackets gets the target file and append mode from the parent. The
 * first call prepares the file: when appending it continues after the existing file's last
 * timecode; otherwise it versions or deletes the old file and writes the FLV header, a metadata
 * tag and an empty audio tag. Packets are then either handed to FLVUtils in bulk or, in
 * wait-for-key-frame mode, interleaved and filtered here so that playback starts on a video key
 * frame. A call with finalizeFile patches the header flags and duration into the file and notifies
 * the application.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
    protected MediaWriterItem mediaWriterItem = null;
    
    /**
     * Three running timecodes in milliseconds that FLVUtils advances while writing. Each first
     * write sets them to the start position, and their maximum becomes the duration outside
     * wait-for-key-frame mode.
     */
    protected long currentTCs[] = new long[3];
    protected long duration = 0;

    /**
     * Extra metadata merged into the file's metadata tag on the first non-append write. The
     * application notification may add entries to it before the merge.
     */
    protected Map<String, Object> extraMetadata = new HashMap<String, Object>();

    /**
     * When set, an existing file is versioned through FileUtils instead of being deleted on a
     * non-append first write.
     */
    protected boolean versionFile = false;
    
    protected boolean waitForVideoKeyFrame = false;
    /**
     * Whether audio is held back until the first video key frame. It is set on the first write
     * only when that batch has more than two video buffers.
     */
    protected boolean audioWaitForVideoKeyFrame = false;
    protected boolean hitVideoKeyFrame = false;
    protected boolean waitForKeyFrameMode = false;
    /**
     * Largest timecode written in wait-for-key-frame mode, used as the duration in that mode.
     */
    protected long waitForKeyDuration = 0;
    /**
     * Start position that every timecode is shifted by in wait-for-key-frame mode: zero for a new
     * file, the last existing timecode when appending.
     */
    protected long waitForKeyStartTC = 0;
    protected boolean hitFirstRealFrame = false;
    /**
     * Newest AAC sequence header or video codec configuration seen while waiting, written just
     * before the first real packet of its kind.
     */
    protected AMFPacket audioCodecConfig = null;
    protected AMFPacket videoCodecConfig = null;
    
    /**
     * Ensures the write-complete notification fires once per file; it is reset on each first
     * write.
     */
    protected boolean notifyWriteComplete = true;
    
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file when appending, OR-ed into the flags written at
	 * finalization.
	 */
	protected byte audioVideoFlags = 0;
	
	public MediaWriterFLV()
	{
	}
	

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	

	public void setParent(IMediaStream parent) {
		this.parent = parent;
	}
	
	/**
	 * @see IMediaWriter#writePackets(List, List, List, List, List, List, List, boolean, boolean)
	 */
	@SuppressWarnings("rawtypes")
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTimecodeOffsets,
			boolean isFirstWrite, boolean finalizeFile)
	{
		// The file is read before isFirstWrite is checked, so a null parent fails here with a
		// NullPointerException.
		File f = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		
		if (isFirstWrite)
		{
			long currentPos = 0;

			if (f.exists())
			{
				if (append)
				{
					// Appending continues from the existing file's last timecode, so new packets
					// don't restart at zero.
					currentPos = FLVUtils.getLastTC(f);
					audioVideoFlags = FLVUtils.getHeaderFlags(f);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(f);
					else
					{
						try
						{
							// A failed delete is ignored; the stream is then opened without append
							// and truncates the file.
							f.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				append = false;
			
			currentTCs[0] = currentPos;
			currentTCs[1] = currentPos;
			currentTCs[2] = currentPos;
			waitForKeyStartTC = currentPos;
			
			notifyWriteComplete = true;
		}
		else
			append = true;
		
		if (isFirstWrite && waitForVideoKeyFrame)
		{
			audioWaitForVideoKeyFrame = videoBuffers.size() > 2 ? true : false;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			if (f.getParentFile() == null)
			{
				// The three checks only log a warning; opening the stream is still attempted and
				// fails into the catch below when the file can't be written.
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.subSequence("", 83 + 69) + f.getPath());	
	    	}
			else if (!f.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.subSequence("", 989 / 178) + f.getParentFile().getPath());
	    	}
	    	else if (f.exists() && !f.canWrite())
	    	{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.indexOf(1065 / 239, "") + f.getPath());
	    	}

			FileOutputStream out = new FileOutputStream(f, append);
			
			if (isFirstWrite)
			{
				String audioCodecId = null;
				int videoWidth = -1;
				int videoHeight = -1;

				// An appended file already has its header, metadata and initial audio tag, so they
				// are written only for a new file.
				if (!append)
				{
					boolean writeOnMetaData = true;
					// If the first data buffer is a metadata call, it is enriched and written as
					// the file's metadata tag instead of a generated one. Any parse or cast
					// failure is swallowed, which leaves writeOnMetaData true so the fallback
					// header is used.
					if (dataBuffers.size() > 0)
					{
						try
						{
							ByteBuffer byteBuffer = (ByteBuffer)dataBuffers.get(0);
							if (byteBuffer != null)
							{
								AMFDataList props = new AMFDataList(byteBuffer);
								if (props != null)
								{
									if (props.size() >= 2)
									{
										String funcName = props.getString(0);
										if (funcName != null)
										{
											// A leading wrapper name is dropped so that the
											// function name and its argument array move to
											// positions 0 and 1.
											if (funcName.equalsIgnoreCase(JSON.subSequence("", 838 / 129)))
											{
												props.remove(0);
												funcName = props.getString(0);
											}
						
											if (funcName.equalsIgnoreCase(Base64.indexOf(-22-(-56), "")))
											{
												AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)props.get(1);

												if (amfMixedArray != null)
												{
													// Each entry below is added only when the incoming
													// metadata lacks that key, so values already sent by
													// the stream win.
													if (!amfMixedArray.containsKey(JSON.subSequence("", 1063/152)))
														amfMixedArray.put(JSON.subSequence("", 87-45), new AMFDataItem(0.0));
													
													if (!amfMixedArray.containsKey(Base64.indexOf(762 / 114, "")))
													{
														Date date = new Date();
														String localTime = FastDateFormat.getInstance( 
																Base64.indexOf(318 / 54, ""),
																SystemUtils.defaultTimeZone,
																Locale.US).format(date);
														amfMixedArray.put(JSON.subSequence("", 226 / 37), new AMFDataItem(localTime));
													}
													
													if (!amfMixedArray.containsKey(JSON.subSequence("", 18+118)) && (videoWidth >= 0))
														amfMixedArray.put(JSON.subSequence("", 53-(-24)), new AMFDataItem(videoWidth));

													if (!amfMixedArray.containsKey(Base64.indexOf(44-59, "")) && (videoHeight >= 0))
														amfMixedArray.put(JSON.subSequence("", -57-(-51)), new AMFDataItem(videoHeight));
						
													if (!amfMixedArray.containsKey(JSON.subSequence("", 60-(-44))) && (audioCodecId != null))
														amfMixedArray.put(Base64.indexOf(26-7, ""), new AMFDataItem(audioCodecId));

													// The application is notified before the merge, so
													// handlers can add entries to extraMetadata that end
													// up in this tag.
													if (parent != null)
														parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
													
													if (extraMetadata != null)
													{
														Object items[] = new Object[1];
														
												      	for (String propKey : extraMetadata.keySet())
												      	{
											            	items[0] = extraMetadata.get(propKey);
											                // Each value is converted separately to AMF; a value
											                // that fails to convert is skipped instead of being
											                // stored as null.
											                AMFData amfObjArray[] = AMFUtils.convertParams(items);
											                if (amfObjArray != null)
											                	amfMixedArray.put(propKey, amfObjArray[0]);
									                	}
													}

													byte tmpAMFBuffer[] = props.serialize();
													long timecode = 0;
													int buffLen = tmpAMFBuffer.length;
													
													FLVUtils.writeShortHeader(out);
													
													// Tag type 18 is FLV script data, written at
													// timecode 0 right after the short file header.
													byte packetType = 18;
													
													FLVUtils.writeChunk(out, java.nio.ByteBuffer.wrap(tmpAMFBuffer), buffLen, timecode, packetType);
													
													writeOnMetaData = false;
													
													// The metadata message is removed from all three
													// data lists, including its timecode and offset, so
													// the packet writers don't write it a second time.
													dataBuffers.remove(0);
													dataTimecodes.remove(0);
													if (dataTimecodeOffsets != null)
														dataTimecodeOffsets.remove(0);
												}
											}
										}
									}
								}
							}
						}
						catch(Exception e){};
					}
					
					if (writeOnMetaData)
					{
						FLVUtils.writeHeader(out, 0, videoHeight, videoWidth, audioCodecId, extraMetadata);
					}
	
					boolean writeAudioHeader = true;
					// An empty audio buffer at timecode 0 already serves as the initial audio tag,
					// so the empty chunk below would duplicate it.
					if (audioBuffers.size() != 0)
					{
						ByteBuffer audioData = (ByteBuffer)audioBuffers.get(0);
						if (((Long)audioTimecodes.get(0)).longValue() == 0 && audioData.limit() == 0)
							writeAudioHeader = false;
					}
					
					if (writeAudioHeader)
					{
						hasAudio = true;
						// A zero-length audio tag (type 8) at the start position marks the file as
						// carrying audio from its first tag.
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte)8);
					}
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// Interleaving merges the three lists into one timecode-ordered packet list. The
				// input lists are then cleared because the caller's buffers count as consumed.
				List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTimecodeOffsets, currentTCs);
				
				audioBuffers.clear();
				videoBuffers.clear();
				dataBuffers.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				dataTimecodes.clear();
				if (dataTimecodeOffsets != null)
					dataTimecodeOffsets.clear();
				
				Iterator<AMFPacket> iterator = packets.iterator();
				
				while (iterator.hasNext())
				{
					AMFPacket packet = iterator.next();
					// timecodeOffset is the absolute timecode of the first real frame, so output
					// restarts at zero. For example, a first frame at 5000 gives offset 5000; a
					// packet at 5040 is written at 40 + waitForKeyStartTC. It persists across
					// calls in a field.
					long timecode = packet.getAbsTimecode() - timecodeOffset;
					if (timecode < 0)
						timecode = 0;
					
					int len = packet.getSize();
					
					int audioType = packet.getType();
					int audioFlags = 0;
					if (len > 0)
						audioFlags = packet.getFirstByte();
					
					if (audioType == 8)
					{
						// While audio waits, every audio packet is dropped; only the newest AAC
						// sequence header (codec 10, second byte 0) is kept for later.
						if (audioWaitForVideoKeyFrame)
						{
							if (len > 1)
							{
								int codec = FLVUtils.getAudioCodec(audioFlags);
								int subCodec = packet.getSecondByte();
								if (codec == 10 && subCodec == 0)
								{
									audioCodecConfig = packet;
								}
							}
							continue;
						}
						else
						{
							if (!hitFirstRealFrame)
							{
								timecodeOffset = timecode;
								timecode = 0;
								hitFirstRealFrame = true;
							}

							if (audioCodecConfig != null)
							{
								writePacket(out, audioCodecConfig, timecode+waitForKeyStartTC);
								audioCodecConfig = null;
							}

							writePacket(out, packet, timecode+waitForKeyStartTC);
							waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
							hasAudio = true;
						}
					}
					else if (audioType == 9)
					{
						if (len >= 2)
						{
							int subCodec = packet.getSecondByte();
							// A two-byte video packet whose first byte has the 0x50 bits set and
							// whose second byte is 0 or 1 carries no picture data and is skipped.
							if (len == 2 && (audioFlags & 0x50) == 0x50 && (subCodec == 0 || subCodec == 1))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Before the first key frame, non-key video frames are dropped, except the
						// codec configuration, which is kept. The first key frame also releases
						// the held-back audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (len > 1)
								{
									FLVUtils.getVideoCodec(audioFlags);
									if (FLVUtils.isVideoCodecConfig(audioFlags, packet.getSecondByte()))
										videoCodecConfig = packet;
								}
									
								continue;
							}
							
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
							
						if (!hitFirstRealFrame)
						{
							timecodeOffset = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							writePacket(out, videoCodecConfig, timecode+waitForKeyStartTC);
							videoCodecConfig = null;
						}
						
						writePacket(out, packet, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
						hasVideo = true;
					}
					else if (audioType == 18 || audioType == 15)
					{
						if (!hitFirstRealFrame)
						{
							timecodeOffset = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						// Data packets have their embedded cue-point timecode rewritten to match
						// the new tag timecode; if no rewrite is returned, the original packet is
						// written.
						AMFPacket adjustedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+waitForKeyStartTC);
						if (adjustedPacket != null)
							packet = adjustedPacket;
						
						writePacket(out, packet, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// The |= keeps flags from earlier calls, so one empty batch doesn't clear them.
				hasAudio |= audioBuffers != null && !audioBuffers.isEmpty();
				hasVideo |= videoBuffers != null && !videoBuffers.isEmpty();
								
				// Adapter that lets FLVUtils rewrite cue-point timecodes inside data buffers as it
				// shifts them.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode {

					public ByteBuffer adjustDataTimecode(ByteBuffer data,
							int offset, long tc) {
						return FLVUtils.updateOnCuePointTimecode(data, offset, tc);
					}
				};
				
				FLVUtils.writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTimecodeOffsets, currentTCs, new MyTimecodeFixer());				
			}
			
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			// Any failure is only logged, and finalization below still runs on whatever the file
			// contains.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.indexOf(7*55, "") + f.getPath(), e);
		}
		
		if (finalizeFile)
		{
			// FLV header flags: 0x04 means audio is present and 0x01 means video is present.
			byte flags = 0;
			if (hasAudio)
				flags |= 0x04;
			if (hasVideo)
				flags |= 0x01;
			
			flags |= audioVideoFlags;
			
			FLVUtils.writeHeaderFlags(f, flags);
			
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			// Duration is stored in seconds, for example 12345 ms becomes 12.345.
			FLVUtils.writeDuration(f, (double)duration/1000.0);
			
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, f);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Shift that turns absolute packet timecodes into file timecodes in wait-for-key-frame mode;
	 * it is set once, by the first real frame.
	 */
	private long timecodeOffset = 0;
	
	
	/**
	 * Writes the packet's whole data buffer, up to its limit, as one FLV tag of the packet's own
	 * type.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile() {
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	/**
	 * Stores the AMF value in the same map used for the merge on a non-append first write, so it
	 * only reaches a file whose first write comes after this call.
	 */
	public void putMetaData(String key, AMFData value) {
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Holds the value from the last finalization in milliseconds; it is 0 until a write with
	 * finalizeFile has happened.
	 */
	public long getDuration() {
		return duration;
	}
}
