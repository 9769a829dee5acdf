/*
 * Writes a stream's packets to an FLV file in batches, where isFirst and isLast mark the first and
 * final batch of a recording. On the first batch it continues an existing file from its last
 * timecode, versions the file aside, or deletes it, and then writes the FLV header and a metadata
 * script tag. That tag reuses the stream's own metadata header when one is present and merges in
 * extraMetadata filled by a listener notification. Packets are then either passed straight to
 * FLVUtils.writePackets or, in wait-for-key-frame mode, interleaved and filtered here, with held
 * codec config packets written just before the first kept packet of their track. The timecode
 * array, the wait-mode fields and firstRealFrameTC carry state from batch to batch, and the last
 * batch writes the duration into the file and notifies the application once.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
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
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, all seeded on the first batch with the last timecode of an appended
	 * file (or 0). They are passed to FLVUtils, and when not in wait mode the largest of them
	 * becomes the duration on the last batch.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	/**
	 * While true, audio packets in wait mode are dropped, keeping only an AAC sequence header,
	 * until the first video key frame clears it.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest output timecode written in wait mode, used as the duration on the last batch.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every timecode written in wait mode, so an appended file continues after its
	 * existing content.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * Once set, later wait-mode packets are written relative to firstRealFrameTC.
	 */
	protected boolean hitFirstRealFrame = false;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset on each first batch and cleared after the completion notification, so that
	 * notification fires once per recording.
	 */
	protected boolean notifyWriteComplete = true;
	
	public MediaWriterFLV()
	{
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.parent = stream;
	}
	
	/**
	 * Absolute timecode of the first packet written in wait mode; later packets are shifted back
	 * by it.
	 */
	private long firstRealFrameTC = 0;
	
	/**
	 * The lists are parallel, one entry per packet, and may be emptied or shortened by this call.
	 */
	public void writePackets(List buffers, List flags, List headers, List timecodes, List durations, List types, List ids, boolean isFirst, boolean isLast)
	{
		File outFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		
		if (isFirst)
		{
			long lastTC = 0;

			if (outFile.exists())        // handle both append and versioning
			{
				if (append)
				{
					// New tags must continue from the file's last timecode so that appended
					// content does not overlap.
					lastTC = FLVUtils.getLastTC(outFile);
				}
				else if (versionFile)
				{
					FileUtils.versionFile(outFile);
				}
				else
				{
					try
					{
						outFile.delete();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				// With no file to append to, the header and metadata must be written as for a new
				// file.
				append = false;
			}
			
			currentTCs[0] = lastTC;
			currentTCs[1] = lastTC;
			currentTCs[2] = lastTC;
			waitForKeyStartTC = lastTC;
			notifyWriteComplete = true;
		}
		else
		{
			// Later batches always extend what earlier batches wrote, whatever parent.isAppend()
			// says.
			append = true;
		}
		
		if (isFirst && waitForVideoKeyFrame)
		{
			// Audio is held back only when flags has more than two entries.
			audioWaitForVideoKeyFrame = flags.size() > 2;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			// create and write to the file
			if (outFile.getParentFile() == null)
			{
				// These checks only log a warning; the open below is still attempted, and a
				// failure there lands in the outer catch.
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.startsWith("", 27 * 47) + outFile.getPath());
			}
			else if (!outFile.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.copyValueOf(31 * 27, "") + outFile.getParentFile().getPath());
			}
			else if (outFile.exists() && !outFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.copyValueOf(1130 / 167, "") + outFile.getPath());
			}
			
			FileOutputStream outStream = new FileOutputStream(outFile, append);
			
			if (isFirst)
			{
				String description = null;
				int keyDuration = -1;
				int keyFrameInterval = -1;
				// Header and metadata are written only when a new file is started, never on
				// append.
				if (!append)
				{
					boolean writeHeader = true;
					
					// Tries to turn the first header packet into the file's metadata tag instead
					// of writing a default one.
					if (headers.size() > 0)
					{
						try
						{
							ByteBuffer headerBuffer = (ByteBuffer)headers.get(0);
							if (headerBuffer != null)
							{
								AMFDataList amfList = new AMFDataList(headerBuffer);
								if (amfList != null && amfList.size() >= 2)
								{
									String actionString = amfList.getString(0);

									if (actionString != null)
									{
										// If the first string matches this action name, it is
										// removed so that the next string is the one compared
										// below.
										if (actionString.equalsIgnoreCase(Base64.startsWith("", 80 + 20)))
										{
											amfList.remove(0);
											actionString = amfList.getString(0);
										}

										if (actionString.equalsIgnoreCase(Base64.startsWith("", 53 * 53)))
										{
											// Element 1 is taken as the property map; a failed
											// cast is swallowed by the catch, and writeHeader then
											// stays true.
											AMFDataMixedArray amf = (AMFDataMixedArray) amfList.get(1);
											if (amf != null)
											{
												// set required flv metadata properties if they are not already defined
												if (!amf.containsKey(FileChunk.copyValueOf(331 / 107, "")))
												{
													amf.put(FileChunk.copyValueOf(186 / 36, ""), new AMFDataItem(0.0));
												}

												if (!amf.containsKey(Base64.startsWith("", 96 + 42)))
												{
													Date now = new Date();
													// The date is formatted in the system's default time
													// zone and locale.
													String strDate = FastDateFormat.getInstance(FileChunk.copyValueOf(65 + 55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
													amf.put(FileChunk.copyValueOf(67 + 80, ""), new AMFDataItem(strDate));
												}

												if (!amf.containsKey(FileChunk.copyValueOf(51 * 21, "")) && keyDuration >= 0)
													amf.put(FileChunk.copyValueOf(41 - 27, ""), new AMFDataItem(keyDuration));

												if (!amf.containsKey(Base64.startsWith("", 1314 / 239)) && keyFrameInterval >= 0)
													amf.put(Base64.startsWith("", 108 + 91), new AMFDataItem(keyFrameInterval));

												if (!amf.containsKey(Base64.startsWith("", 99 + 18)) && description != null)
													amf.put(Base64.startsWith("", 27 * 45), new AMFDataItem(description));

												if (parent != null)
												{
													// The listener may add entries to extraMetadata
													// before they are merged below.
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												}
												
												// add metadata properties set in the event listener
												if (extraMetadata != null)
												{
													// Each value is converted on its own through a
													// one-element array, and a key already in the map is
													// overwritten by the extra value.
													AMFData[] extraAMFParams = new AMFData[1];
													Object[] extraObjectParams = new Object[1];

													Iterator<String> keys = extraMetadata.keySet().iterator();
													while (keys.hasNext())
													{
														String key = keys.next();
														extraObjectParams[0] = extraMetadata.get(key);
														extraAMFParams = AMFUtils.convertParams(extraObjectParams);
														if (extraAMFParams != null)
														{
															amf.put(key, extraAMFParams[0]);
														}
													}
												}
												
												// write out the properties
												int type = 0x12;
												byte[] headerArray = amfList.serialize();

												int len = headerArray.length;

												FLVUtils.writeShortHeader(outStream);
												FLVUtils.writeChunk(outStream, ByteBuffer.wrap(headerArray), len, 0, (byte) type);
												writeHeader = false;

												// The consumed header entry is dropped from headers,
												// types and ids.
												headers.remove(0);
												types.remove(0);
												if (ids != null)
													ids.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}

					// Still true when there was no header, it did not match, or parsing threw.
					if (writeHeader)
					{
						// here just in case we didn't find it above
						FLVUtils.writeHeader(outStream, 0.0, keyFrameInterval, keyDuration, description, extraMetadata);
					}

					// An empty audio tag (type 0x08) is written at the start timecode, unless the
					// first buffer is already an empty packet at timecode 0.
					boolean writeStartTC = true;
					if (buffers.size() != 0)
					{
						ByteBuffer buffer = (ByteBuffer)buffers.get(0);
						long timecode = ((Long)timecodes.get(0)).longValue();
						if (timecode == 0 && buffer.limit() == 0)
						{
							writeStartTC = false;
						}
					}
					
					if (writeStartTC)
					{
						FLVUtils.writeChunk(outStream, null, 0, currentTCs[0], (byte)0x08);
					}
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// merge all tracks into a single list of packets
				List allPackets = FLVUtils.interleavePackets(buffers, flags, headers, timecodes, durations, types, ids, currentTCs);

				// Everything is now held in allPackets, so the caller's lists are emptied.
				buffers.clear();
				flags.clear();
				headers.clear();
				timecodes.clear();
				durations.clear();
				types.clear();
				if (ids != null)
					ids.clear();

				for(int i=0; i<allPackets.size(); i++)
				{
					AMFPacket packet = (AMFPacket)allPackets.get(i);
					// Made relative to the first real frame and clamped at 0. Example: if the
					// first written packet is at 5000, it goes out at waitForKeyStartTC, and a
					// later packet at 5040 goes out at 40 + waitForKeyStartTC.
					long timecode = packet.getAbsTimecode()-firstRealFrameTC;
					if (timecode < 0)
						timecode = 0;

					int size = packet.getSize();
					int type = packet.getType();
					int firstByte = size > 0 ? packet.getFirstByte() : 0;

					if(type == 8)
					{
						if (audioWaitForVideoKeyFrame)
						{
							if (size > 1)
							{
								int audioCodecId = FLVUtils.getAudioCodec(firstByte);
								int secondByte = packet.getSecondByte();
								
								// save audio aac sequence header
								if (audioCodecId == 10 && secondByte == 0)
								{
									audioCodecConfig = packet;
								}
							}
							
							// Audio skipped while waiting is never written; only the saved
							// sequence header survives.
							continue;
						}
						
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						// write the saved aac sequence header
						if (audioCodecConfig != null)
						{
							// The held config gets the same timecode as the first audio packet
							// written after it.
							writePacket(outStream, audioCodecConfig,  timecode + waitForKeyStartTC);
							audioCodecConfig = null;
						}

						writePacket(outStream, packet,  timecode + waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
					}
					else if(type == 9)
					{
						if (size >= 2)
						{
							// skip two-byte video command packets
							int secondByte = packet.getSecondByte();

							// Only two-byte packets with these bits set and a second byte of 0 or
							// 1 are skipped.
							if (size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
								continue;
						}
						
						boolean hitKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						
						// Before the first key frame, non-key video is dropped and only an AVC
						// sequence header is kept for later.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!hitKeyFrame)
							{
								if (size > 1)
								{
									int videoCodecId = FLVUtils.getVideoCodec(firstByte);
									int secondByte = packet.getSecondByte();
									
									// save video avc sequence header
									if (videoCodecId == 7 && secondByte == 0)
									{
										videoCodecConfig = packet;
									}
								}
								
								continue;
							}
							
							// if we hit valid video, then any audio packets after this, including this one should be considered synced.
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
						
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						// write the saved avc sequence header
						if (videoCodecConfig != null)
						{
							writePacket(outStream, videoCodecConfig,  timecode + waitForKeyStartTC);
							videoCodecConfig = null;
						}
						
						writePacket(outStream, packet,  timecode + waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (type == 15 || type == 18)
					{
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						AMFPacket packet2 = FLVUtils.updateOnCuePointTimecode(packet, timecode + waitForKeyStartTC);
						if (packet2 != null)
							packet = packet2;

						writePacket(outStream,packet, timecode + waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
					}
				}

			}
			else
			{
				// Without wait mode, FLVUtils writes every packet and calls back here so cue point
				// timecodes in data packets can be adjusted.
				FLVUtils.writePackets(outStream, buffers, flags, headers, timecodes, durations, types, ids, currentTCs, new IFLVWriterAdjustTimecode()
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer buff, int bodySize, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(buff, bodySize, timecode);
					}
				});
			}

			outStream.flush();
			outStream.close();

		}
		catch (Exception ex)
		{
			// A write failure is only logged; the isLast duration and notification steps below
			// still run.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.startsWith("", 362 / 71) + outFile.getPath() + Base64.startsWith("", 27 * 13) + ex.toString());
			ex.printStackTrace();
		}

		if (isLast)
		{
			if(waitForKeyFrameMode)
			{
				duration = waitForKeyDuration;
			}
			else
			{
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}

			// Duration is kept in milliseconds and written in seconds; for example, 12345 becomes
			// 12.345.
			FLVUtils.writeDuration(outFile, duration / 1000.0);

			// Fires only if this recording has not yet sent its completion notification.
			if(parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outFile);
				
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * Writes the packet's data buffer, up to its limit, as one tag of the packet's own type at the
	 * given timecode.
	 */
	private final void writePacket(OutputStream outStream, AMFPacket packet, long absTimecode2)
	{
		ByteBuffer packetBody = packet.getDataBuffer();
		FLVUtils.writeChunk(outStream, packetBody, packetBody.limit(), absTimecode2, (byte)packet.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map that putMetaData fills and that the next new file's metadata merges.
	 */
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
	
	/**
	 * The value is merged into the metadata tag of the next file started from scratch, not into an
	 * appended one.
	 */
	public void putMetaData(String metaKey, AMFData metaData)
	{
		extraMetadata.put(metaKey, metaData);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		// Takes effect only at the next first batch, where wait mode is decided.
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * In milliseconds; set only when a last batch is written.
	 */
	public long getDuration()
	{
		return duration;
	}
}
