/*
 * Writes batches of stream packets into an FLV file, one writePackets call per batch, using the
 * stream from setParent for the target file and the append setting. On a batch flagged
 * startOfStream it decides whether to append to, version or delete an existing file, seeds the
 * running timecodes, and for a new file writes the header (from the first onMetaData packet if
 * there is one, else a default) plus an empty audio tag. Each batch then goes through one of two
 * paths. The plain path is FLVUtils.writePackets. The wait-for-key-frame path interleaves packets,
 * drops media until the first video key frame, holds back codec config packets and rebases
 * timecodes. The fields carry state from one call to the next, and with updateDuration the
 * duration is rewritten into the file.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, all seeded with the start timecode when a stream starts and handed
	 * to FLVUtils; in the plain path the duration is the largest of the three.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	/**
	 * Raw values merged into the onMetaData object, or passed to the default header, only when a
	 * new file is started.
	 */
	protected Map extraMetadata = new HashMap();
	/**
	 * When true, an existing file that is not appended to is versioned through FileUtils instead
	 * of deleted.
	 */
	protected boolean versionFile = false;

	protected boolean waitForVideoKeyFrame = false;
	/**
	 * Set only at stream start; while true, audio is dropped except for an AAC sequence header.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;

	/**
	 * Latched at stream start when waitForVideoKeyFrame is set, and never cleared afterwards, so
	 * every later batch takes the interleaving path.
	 */
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode in the interleaving path: 0 for a new file, or the last
	 * timecode of the appended file.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;

	/**
	 * Config packets held back while waiting; each is written just before the next packet of its
	 * kind and then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;

	private long timecodeOffset = 0;		// absolute timecode of the first written packet; later timecodes are made relative to it

	public MediaWriterFLV()
	{
	}

	@Override
	public void setMediaWriterItem(MediaWriterItem item)
	{
		this.mediaWriterItem = item;
	}

	@Override
	public void setParent(IMediaStream provider)
	{
		this.parent = provider;
	}

	@Override
	public void writePackets(List audioBuffers, List videoBuffers, List metadataBuffers, List audioTimecodes, List videoTimecodes, List metadataTimecodes, List flags, boolean startOfStream, boolean updateDuration)
	{
		File streamFileForWrite = this.parent.getStreamFileForWrite();
		boolean append = this.parent.isAppend();
		if (startOfStream)
		{
			long startTC = 0;
			if (streamFileForWrite.exists())
			{
				// Appending continues from the file's last timecode, so new tags follow the
				// existing ones without overlap.
				if (append)
				{
					// get the duration from the file so we can append properly
					startTC = FLVUtils.getLastTC(streamFileForWrite);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						// delete the file if append == false
						try
						{
							streamFileForWrite.delete();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			else
			{
				// reset append if the file does not already exist
				append = false;
			}
			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
		}
		else
			append = true;

		if (startOfStream)
		{
			if (waitForVideoKeyFrame)
			{
				// Audio is held back only if the first batch has more than two video buffers; with
				// 0 to 2 it flows from the start.
				audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
				waitForKeyFrameMode = true;
			}
		}

		// write out the file
		try
		{
			// These checks only log; a path that cannot be opened still fails in the constructor
			// below and reaches the error log in the catch.
			if (streamFileForWrite.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn("MediaWriterFLV: File path does not exist: " + streamFileForWrite.getPath());
			else if (!streamFileForWrite.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn("MediaWriterFLV: Folder does not exist: " + streamFileForWrite.getParentFile().getPath());
			else if (streamFileForWrite.exists() && !streamFileForWrite.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn("MediaWriterFLV: Cannot write to file (permission error): " + streamFileForWrite.getPath());

			FileOutputStream stream = new FileOutputStream(streamFileForWrite, append);

			if (startOfStream)
			{
				// A header is written only when a new file is started, never when appending.
				if (!append)
				{
					boolean includeFLVVar = true;

					if (metadataBuffers.size() > 0)
					{
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer) metadataBuffers.get(0);
							if (dataBuffer != null)
							{
								AMFDataList dataList = new AMFDataList(dataBuffer);
								if (dataList != null && dataList.size() >= 2)
								{
									String type = dataList.getString(0);
									if (type != null)
									{
										// Unwraps the wrapper so the name sits at index 0 and the
										// object at index 1, e.g.
										// ["@setDataFrame","onMetaData",{...}] becomes
										// ["onMetaData",{...}].
										if (type.equalsIgnoreCase("@setDataFrame"))
										{
											dataList.remove(0);
											type = dataList.getString(0);
										}

										if (type.equalsIgnoreCase("onMetaData"))
										{
											AMFDataMixedArray metaData = ((AMFDataMixedArray) dataList.get(1));
											if (metaData != null)
											{
												if (!metaData.containsKey("duration"))
													metaData.put("duration", new AMFDataItem(0.0));
												
												// add the creationdate meta data
												if (!metaData.containsKey("creationdate"))
												{
													Date date = new Date();
													// The pattern has no year, so the stored date looks
													// like "Mon Mar 3 14:05:09".
													FastDateFormat df = FastDateFormat.getInstance("EEE MMM d HH:mm:ss");
													String formatedDateTime = df.format(date);
													metaData.put("creationdate", new AMFDataItem(formatedDateTime));
												}

												// extra metadata
												if (extraMetadata != null)
												{
													// Values are converted one at a time; a key whose
													// conversion returns null is left out.
													Object[] objArray = new Object[1];
													for (String key : (Set<String>) extraMetadata.keySet())
													{
														objArray[0] = extraMetadata.get(key);
														AMFData[] dataArray = AMFUtils.convertParams(objArray);
														if (dataArray != null)
															metaData.put(key, dataArray[0]);
													}
												}

												// 18 is the FLV script-data tag type; the packet is
												// written at timecode 0 right after the short
												// header.
												byte dataType = 18;
												byte[] dataBytes = dataList.serialize();
												int dataSize = dataBytes.length;
												FLVUtils.writeShortHeader(stream);
												FLVUtils.writeChunk(stream, ByteBuffer.wrap(dataBytes), dataSize, (long) 0, dataType);

												includeFLVVar = false;

												// remove the first meta data packet from all the lists
												metadataBuffers.remove(0);
												metadataTimecodes.remove(0);
												if(flags != null)
													flags.remove(0);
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

					// no onMetaData packet was written, so write a default header
					if (includeFLVVar)
						FLVUtils.writeHeader(stream, 0, extraMetadata);

					// Add an empty audio frame unless the first audio packet already is
					// an empty packet at timecode 0.
					boolean addEmptyAudioFrame = true;
					// An empty packet is one whose buffer limit is 0.
					if (audioBuffers.size() != 0)
					{
						ByteBuffer dataBuffer = (ByteBuffer) audioBuffers.get(0);
						long timecode = (Long) audioTimecodes.get(0);
						boolean isEmptyPacket = dataBuffer.limit() == 0;
						if (timecode == 0 && isEmptyPacket)
							addEmptyAudioFrame = false;
					}

					if (addEmptyAudioFrame)
						FLVUtils.writeChunk(stream, null, 0, currentTCs[0], (byte) 8);
				}
			}

			if (waitForKeyFrameMode)
			{
				// All three kinds are merged into one ordered list of AMFPackets; the input lists
				// are then cleared, so callers see them emptied.
				List orderedPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, metadataBuffers, audioTimecodes, videoTimecodes, metadataTimecodes, flags, currentTCs);
				audioBuffers.clear();
				videoBuffers.clear();
				metadataBuffers.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				metadataTimecodes.clear();
				if(flags != null)
					flags.clear();

				for (int i = 0; i < orderedPackets.size(); i++)
				{
					AMFPacket amfPacket = (AMFPacket)orderedPackets.get(i);
					// Timecodes are made relative to the first written packet and clamped so they
					// never go negative.
					long tc= amfPacket.getAbsTimecode()-timecodeOffset; 
					if (tc < 0)
						tc = 0;
					int size = amfPacket.getSize();
					int type = amfPacket.getType();
					int firstByte = 0;
					if (size > 0)
						firstByte = (int)amfPacket.getFirstByte();
					if (type == 8)
					{
						// While waiting, only the latest AAC sequence header (codec 10, second
						// byte 0) is kept; every other audio packet is dropped.
						if (audioWaitForVideoKeyFrame)
						{
							// hold back the AAC sequence header until audio may be written
							if (size > 1)
							{
								int codecId = FLVUtils.getAudioCodec(firstByte);
								int secondByte = (int)amfPacket.getSecondByte();
								if (codecId == 10 && secondByte == 0)
									audioCodecConfig = amfPacket;
								else
									continue;
							}
							else
								continue;
							continue;
						}
						else if (!hitFirstRealFrame)
						{
							// The first written packet of any type fixes the offset. Example:
							// first packet at absolute 5000 gives offset 5000, so a packet at 5040
							// is written at 40 + waitForKeyStartTC.
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						// A held AAC config is written first, at the same timecode as the packet
						// that follows it.
						if (audioCodecConfig != null)
						{
							writePacket(stream, audioCodecConfig, tc + waitForKeyStartTC);
							audioCodecConfig = null;
						}

						writePacket(stream, amfPacket, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (type == 9)
					{
						// skip two-byte command packets
						if (size >= 2)
						{
							int secondByte = (int)amfPacket.getSecondByte();
							// Example: a two-byte packet with first byte 0x57 and second byte 1 is
							// dropped.
							if (size == 2 && (firstByte & 0x50) == 0x50)
							{
								if (secondByte == 0 || secondByte == 1)
									continue;
							}
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

						// Before the first key frame, only an AVC sequence header (codec 7, second
						// byte 0) is kept. The key frame itself ends the waiting for both audio
						// and video.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (isKeyFrame)
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
							else
							{
								// hold back the AVC sequence header until the first key frame
								if (size > 1)
								{
									int codecId = FLVUtils.getVideoCodec(firstByte);
									int secondByte = (int)amfPacket.getSecondByte();
									if (codecId == 7 && secondByte == 0)
										videoCodecConfig = amfPacket;
									else
										continue;
								}
								else
									continue;
								continue;
							}
						}

						if (!hitFirstRealFrame)
						{
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							writePacket(stream, videoCodecConfig, tc + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(stream, amfPacket, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (type == 18 ||
							 type == 15)
					{
						if (!hitFirstRealFrame)
						{
							timecodeOffset = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						// The timecode inside the data payload is rewritten to match the tag; when
						// the helper returns null, the original packet is written.
						AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, tc + waitForKeyStartTC);
						if (newPacket != null)
							amfPacket = newPacket;

						writePacket(stream, amfPacket, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// Adapter that lets the plain path rewrite data payload timecodes in the same way
				// as the interleaving path.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long tc)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, type, tc);
					}
				};

				// Plain path: FLVUtils writes the tags using currentTCs, which the duration below
				// depends on.
				FLVUtils.writePackets(stream, audioBuffers, videoBuffers, metadataBuffers, audioTimecodes, videoTimecodes, metadataTimecodes, flags, currentTCs, new MyTimecodeFixer());
			}

			stream.flush();
			stream.close();
		}
		catch (Exception e)
		{
			// Any failure while opening or writing ends the batch with only a log entry; duration
			// is still updated below.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error("MediaWriterFLV: Error writing to file: " + streamFileForWrite.getPath() + " :" + e.toString());
			e.printStackTrace();
		}

		if (updateDuration)
		{
			// The two paths track time differently: waitForKeyDuration holds the largest rebased
			// timecode, currentTCs the plain path's running values.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			// Milliseconds are converted to seconds for the file, e.g. 12500 becomes 12.5.
			FLVUtils.writeDuration(streamFileForWrite, (double) duration / 1000.0);
		}
	}

	private void writePacket(OutputStream stream, AMFPacket amfPacket, long timecode)
	{
		// The tag gets the packet's own type and the buffer up to its limit.
		ByteBuffer dataBuffer = amfPacket.getDataBuffer();
		FLVUtils.writeChunk(stream, dataBuffer, dataBuffer.limit(), timecode, (byte)amfPacket.getType());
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

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * The entry is used only when the next new file's header is written.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForKeyFrame;
	}

	/**
	 * Milliseconds, refreshed only by batches that pass updateDuration.
	 */
	public long getDuration()
	{
		return duration;
	}
}
