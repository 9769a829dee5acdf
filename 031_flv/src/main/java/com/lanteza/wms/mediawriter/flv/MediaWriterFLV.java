/*
 * Writes batches of audio, video and data packets from a stream into an FLV file. writePackets is
 * called again and again with parallel lists, one entry per packet. State such as currentTCs,
 * baseTC, hasAudio/hasVideo and the key-frame flags carries across calls, and a call with newFile
 * resets the timecodes and the completion notice. In the normal path FLVUtils.writePackets does
 * the interleaving and timecoding. In wait-for-key-frame mode this class interleaves the packets
 * itself, drops them until a video key frame, rebases timecodes and holds back codec config
 * packets. When complete is set it patches the header flags and duration in the file and notifies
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV
	implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;

	/**
	 * Three running timecodes that FLVUtils advances while writing; they all start at the last
	 * timecode of the file, and their maximum becomes the duration outside key-frame mode.
	 */
	protected long[] currentTCs = new long[3];

	protected long duration = 0;
	/**
	 * Entries here are added to the metadata tag of a new file; the application instance may add
	 * more through notifyMediaWriterOnFLVAddMetadata.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	
	/**
	 * When true, packets are written one by one with rebased timecodes instead of through
	 * FLVUtils.writePackets.
	 */
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	/**
	 * Timecode the output resumes from in key-frame mode; rebased packet times are added to it,
	 * and the largest sum is kept in waitForKeyDuration.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	/**
	 * Makes sure the write-complete notice fires once per file; it is set again each time newFile
	 * starts a file.
	 */
	protected boolean notifyWriteComplete = true;
	
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from a file being appended to, so the flags patched at completion keep
	 * what the file already declared.
	 */
	protected byte audioVideoFlags = 0;

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
    {
    	this.mediaWriterItem = mediaWriterItem;
    }

	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	@SuppressWarnings("unchecked")
	public void writePackets(List audioData, List videoData, List metaData, List timecodes, List ptsValues, List sizes, List extraData, boolean newFile, boolean complete)
	{
		File streamFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
				
		// On a new file, an existing file is continued when appending; otherwise it is versioned
		// or deleted. A missing file forces a fresh write even if append was requested.
		if (newFile)
		{
			long lastTC = 0;

			if (streamFile.exists())
			{
				if (append)
				{
					lastTC = FLVUtils.getLastTC(streamFile);
					audioVideoFlags = FLVUtils.getHeaderFlags(streamFile);
				}
				else if (versionFile)
					FileUtils.versionFile(streamFile);
				else
				{
					try{streamFile.delete();}catch(Exception e){}
				}
			}
			else
				append = false;

			// All timecodes continue from the file's last tag, so appended packets follow on; for
			// a fresh file this is 0.
			currentTCs[0] = lastTC;
			currentTCs[1] = lastTC;
			currentTCs[2] = lastTC;
			waitForKeyStartTC = lastTC;
			
			notifyWriteComplete = true;
		}
		else
			append = true;

		try
		{
			// These checks only log a warning; the FileOutputStream below still tries to open the
			// file and fails into the catch if it can't.
			if (streamFile.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(618 / 135, "") + streamFile.getPath());
			else if (!streamFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(485 / 109, "") + streamFile.getParentFile().getPath());
			else if (streamFile.exists() && !streamFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.copyValueOf("", 21 + 70) + streamFile.getPath());
			FileOutputStream fos = new FileOutputStream(streamFile, append);
			
			if (newFile)
			{
				String creator = null;
				int audioCodecId = -1;
				int videoCodecId = -1;
				
				// A header and first tags are written only for a fresh file, never when appending.
				if (!append)
				{
					boolean writeHeader = true;
					// Tries to reuse the first metadata packet as the file's metadata tag. Any
					// parse or cast failure is swallowed, and the default header from
					// FLVUtils.writeHeader is written instead.
					if (metaData.size() > 0)
					{
						try
						{
							ByteBuffer metaBB = (ByteBuffer)metaData.get(0);
							if (metaBB != null)
							{
								AMFDataList itemData = new AMFDataList(metaBB);
								if (itemData != null && itemData.size() >= 2)
								{
								String name = itemData.getString(0);
								if (name != null)
								{
									// If the first string matches one fixed name, it is dropped so
									// the next string is checked as the tag name.
									if (name.equalsIgnoreCase(Base64.endsWith(940 / 201, "")))
									{
										itemData.remove(0);
										name = itemData.getString(0);
									}
									
									if (name.equalsIgnoreCase(JSON.copyValueOf("", -22 + 48)))
									{
										// The second AMF item must be a mixed array; anything else
										// throws, which falls back to the default header.
										AMFDataMixedArray firstItem = (AMFDataMixedArray) itemData.get(1);
										if (firstItem != null)
										{
											if (!firstItem.containsKey(Base64.endsWith(51 * 53, "")))
												firstItem.put(JSON.copyValueOf("", 125 - 53), new AMFDataItem(0.0));
											
											if (!firstItem.containsKey(JSON.copyValueOf("", 264 / 73)))
											{
												Date cd = new Date();
												String dateStr = FastDateFormat.getInstance(JSON.copyValueOf("", -28 - -26), SystemUtils.defaultTimeZone, Locale.US).format(cd);
												firstItem.put(Base64.endsWith(120 + 55, ""), new AMFDataItem(dateStr));
											}
		
											if (!firstItem.containsKey(Base64.endsWith(20 - 54, "")) && audioCodecId >= 0)
												firstItem.put(JSON.copyValueOf("", 45 - -31), new AMFDataItem(audioCodecId));
											
											if (!firstItem.containsKey(JSON.copyValueOf("", 124 - 83)) && videoCodecId >= 0)
												firstItem.put(JSON.copyValueOf("", 15 * 25), new AMFDataItem(videoCodecId));

											if (!firstItem.containsKey(Base64.endsWith(5 - 32, "")) && creator != null)
												firstItem.put(Base64.endsWith(27 * 55, ""), new AMFDataItem(creator));
											
											// The application may add entries to extraMetadata
											// before they are converted to AMF and copied in.
											if (parent != null)
												parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

											if (extraMetadata != null)
											{
												Object [] tempData = new Object[1];
												// Each value is wrapped in a one-element array for
												// AMFUtils.convertParams; a null result skips that
												// key.
												for(String key: extraMetadata.keySet())
												{
													tempData[0] = extraMetadata.get(key);
													AMFData [] amfData = AMFUtils.convertParams(tempData);
													if (amfData != null)
														firstItem.put(key, amfData[0]);
												}
											}

											// Type 18 is the FLV script-data tag. It is written
											// right after the short header at timecode 0.
											int type = 18;
											byte[] metadataBytes = itemData.serialize();
											int size = metadataBytes.length;
											
											FLVUtils.writeShortHeader(fos);
											FLVUtils.writeChunk(fos, ByteBuffer.wrap(metadataBytes), size, 0, (byte)type);
											writeHeader = false;

											// Drops the consumed metadata entry and its matching
											// size and extra-data entries.
											metaData.remove(0);
											sizes.remove(0);
											if (extraData != null)
												extraData.remove(0);
										}
									}
								}
								}
							}
						}
						catch(Exception e)
						{}
					}
					
					if (writeHeader)
						FLVUtils.writeHeader(fos, 0.0, videoCodecId, audioCodecId, creator, extraMetadata);
					
					// Unless the first audio packet is empty with timecode 0, an empty audio tag
					// is written at the starting timecode and the file is marked as having audio;
					// this also happens when there is no audio at all.
					boolean hasData = true;
					if (audioData.size() != 0)
					{
						ByteBuffer audioBB0 = (ByteBuffer)audioData.get(0);
						long timeCode0 = (Long)timecodes.get(0);
						
						if (timeCode0 == 0 && audioBB0.limit() == 0)
							hasData = false;
					}
					
					if (hasData)
					{
						hasAudio = true;
						FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)8);
					}
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// The packets are merged into one list and the input lists are emptied, so the
				// caller's lists end up empty after this call.
				List inputPackets = FLVUtils.interleavePackets(audioData, videoData, metaData, timecodes, ptsValues, sizes, extraData, currentTCs);
				audioData.clear();
				videoData.clear();
				metaData.clear();
				timecodes.clear();
				ptsValues.clear();
				sizes.clear();
				if (extraData != null)
					extraData.clear();

				for(Object packetObj: inputPackets)
				{
					AMFPacket packet = (AMFPacket)packetObj;

					// Times are made relative to baseTC and clamped at 0. With baseTC 5000, a
					// packet at 5040 gives 40, and an early audio packet at 4980 gives 0.
					long timeCode = packet.getAbsTimecode()-baseTC;
					if (timeCode < 0)
						timeCode = 0;
					int packetSize = packet.getSize();
					int type = packet.getType();

					int flags = 0;
					if (packetSize > 0)
						flags = packet.getFirstByte();
					
					if (type == 8)
					{
						// While audio waits for video, audio is dropped, but the latest AAC config
						// packet is kept so it can be written before the first audio that gets
						// through.
						if (audioWaitForVideoKeyFrame)
						{
							if (packetSize > 1)
							{
								int audioCodecId = FLVUtils.getAudioCodec(flags);
								int audioPacketType = packet.getSecondByte();
								
								// AAC config packet
								if (audioCodecId == 10 && audioPacketType == 0)
									this.audioCodecConfig = packet;
							}
							continue;
						}
						
						// The first packet written sets baseTC to its own time. Starting from
						// baseTC 0, a first frame at 5000 lands at waitForKeyStartTC + 0.
						if (!hitFirstRealFrame)
						{
							baseTC = timeCode;
							timeCode = 0;
							hitFirstRealFrame = true;
						}
						
						if (audioCodecConfig != null)
						{
							writePacket(fos, audioCodecConfig, waitForKeyStartTC+timeCode);
							audioCodecConfig = null;
						}
						writePacket(fos, packet, waitForKeyStartTC+timeCode);
						waitForKeyDuration = Math.max(waitForKeyStartTC+timeCode, waitForKeyDuration);
						hasAudio = true;
					}
					else if (type == 9)
					{
						if (packetSize >= 2)
						{
							int videoAttrib = packet.getSecondByte();
							// skip two-byte end-of-sequence command packets
							if (packetSize == 2 && (flags & 0x50) == 0x50 && (videoAttrib == 0 || videoAttrib == 1))
								continue;
						}
						
						boolean videoKeyFrameHit = FLVUtils.isVideoKeyFrame(packet);
						// Video before the first key frame is dropped, keeping only the latest
						// codec config packet. The key frame also releases audio held by
						// audioWaitForVideoKeyFrame.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (videoKeyFrameHit)
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
							else
							{
								if (packetSize > 1)
								{
									int videoCodecId = FLVUtils.getVideoCodec(flags);
									boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(flags, packet.getSecondByte());
									
									if (isVideoCodecConfig)
										this.videoCodecConfig = packet;
								}
								
								continue;
							}
						}
						
						if (!hitFirstRealFrame)
						{
							baseTC = timeCode;
							timeCode = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(fos, videoCodecConfig, waitForKeyStartTC+timeCode);
							videoCodecConfig = null;
						}
						writePacket(fos, packet, waitForKeyStartTC+timeCode);
						waitForKeyDuration = Math.max(waitForKeyStartTC+timeCode, waitForKeyDuration);
						hasVideo = true;
						
					}
					else if (type == 18 || type == 15)
					{
						if (!hitFirstRealFrame)
						{
							baseTC = timeCode;
							timeCode = 0;
							hitFirstRealFrame = true;
						}
						
						// Data messages (types 18 and 15) may carry a cue point time; a rewritten
						// packet replaces the original, and a null result keeps it.
						AMFPacket retData = FLVUtils.updateOnCuePointTimecode(packet,  waitForKeyStartTC+timeCode);
						if (retData != null)
							packet = retData;
						
						writePacket(fos, packet, waitForKeyStartTC+timeCode);
						waitForKeyDuration = Math.max(waitForKeyStartTC+timeCode, waitForKeyDuration);
					}
				}

			}
			else
			{
				// hasAudio stays true once set on an earlier call, while hasVideo is taken from
				// this batch's video list only.
				hasAudio = hasAudio ? true : (audioData != null && !audioData.isEmpty());
				hasVideo = (videoData != null && !videoData.isEmpty());
				// The callback lets FLVUtils rewrite cue-point timecodes inside data packets as
				// they are written.
				FLVUtils.writePackets(fos, audioData, videoData, metaData, timecodes, ptsValues, sizes, extraData, currentTCs, new IFLVWriterAdjustTimecode() {
					
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBB, int dataType, long timeCode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBB, dataType, timeCode);
					}
				});
			}
			
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.endsWith(26 - -13, "") + streamFile.getPath(), e);
		}

		// Completion runs even if writing threw above, patching the header and duration of
		// whatever was written.
		if (complete)
		{
			// FLV header type flags: 4 marks audio and 1 marks video, ORed with the flags from an
			// appended file.
			byte flags = 0;
			if (hasAudio)
				flags |= 4;
			if (hasVideo)
				flags |= 1;
			
			FLVUtils.writeHeaderFlags(streamFile, (byte)(audioVideoFlags | flags));
			
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			// Duration is kept in milliseconds and stored in seconds; for example, 90500 ms is
			// written as 90.5.
			FLVUtils.writeDuration(streamFile, duration/1000.0);
			
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * Writes one packet as a tag of its own type at the given timecode, using the buffer limit as
	 * the size.
	 */
	final private void writePacket(OutputStream fos, AMFPacket packet, long timeCode)
	{
		ByteBuffer bb = packet.getDataBuffer();
		FLVUtils.writeChunk(fos, bb, bb.limit(), timeCode, (byte)packet.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public void putMetaData(String key, AMFData dataItem)
	{
		extraMetadata.put(key, dataItem);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForKeyFrame;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForKeyFrame;
	}
	
	private boolean useCalculatedAudioTimecodes = true;	
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	/**
	 * Absolute timecode of the first packet written in key-frame mode. It stays across calls and
	 * is not reset by newFile.
	 */
	private long baseTC = 0;
}
