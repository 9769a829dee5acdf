/*
 * Writes a media stream's buffered audio, video and data packets to an FLV file in batches,
 * through repeated writePackets calls flagged as first and/or final write. The first batch
 * prepares the file: it appends after the last timecode, or versions or deletes an existing file.
 * For a new file it then writes the header and a metadata tag and seeds the per-kind timecodes in
 * currentTCs. In wait-for-key-frame mode packets are interleaved and written one at a time,
 * holding back audio and video until a video key frame and rebasing timecodes to the first written
 * frame; otherwise the batch is handed to FLVUtils.writePackets. The final batch patches the
 * header audio/video flags and the duration, then notifies the application instance.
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

/**
 * State carries across writePackets calls, so one instance serves one output file; a first write
 * resets only currentTCs, waitForKeyStartTC and notifyWriteComplete, while the key-frame and
 * first-frame flags carry over.
 */
public class MediaWriterFLV implements IMediaWriter {

	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, all seeded with the same creation timecode and advanced by
	 * FLVUtils; outside wait mode the largest becomes the duration.
	 */
	protected long currentTCs[] = new long[3];
	protected long duration = 0;
	
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;

	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest timecode written in wait mode, used as the duration at the final write.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode: the file's last timecode when appending, else 0.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * AAC sequence header (codec 10, second byte 0) kept while audio waits, written just before
	 * the first audio packet let through.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Cleared after the completion notification so another final write does not repeat it until
	 * the next first write.
	 */
	protected boolean notifyWriteComplete = true;
	
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file when appending, ORed with this session's flags at
	 * the final write.
	 */
	protected byte audioVideoFlags = 0;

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

	@SuppressWarnings("rawtypes")
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List timecodes, List types, List flags, List absTimecodes, boolean firstWrite, boolean finalWrite)
	{
		File wf = this.parent.getStreamFileForWrite();
		boolean append = this.parent.isAppend();

		if (firstWrite)
		{
			long creationTC = 0;
			// Appending continues from the file's last tag timecode; without append the old file
			// is versioned or deleted and a new one is written.
			if (wf.exists())
			{
				if (append)
				{
					creationTC = FLVUtils.getLastTC(wf);
					this.audioVideoFlags = FLVUtils.getHeaderFlags(wf);
				}
				else
				{
					if (this.versionFile)
					{
						FileUtils.versionFile(wf);
					}
					else
					{
						try
						{
							wf.delete();
						}
						catch (Exception e)
						{}
					}
				}
			}
			else
			{
				// There is nothing to append to, so the file is written fresh with a header.
				append = false;
			}
			this.currentTCs[0] = creationTC;
			this.currentTCs[1] = creationTC;
			this.currentTCs[2] = creationTC;
			this.waitForKeyStartTC = creationTC;
			this.notifyWriteComplete = true;
		}
		else
		{
			// Later batches always append to what the first write produced.
			append = true;
		}

		if (firstWrite && this.waitForVideoKeyFrame)
		{
			// Audio waits for the key frame only when the first batch holds more than two video
			// packets; otherwise audio is written at once.
			this.audioWaitForVideoKeyFrame = videoPackets.size() > 2;

			this.waitForKeyFrameMode = true;
		}

		try
		{
			// These checks only log warnings; if the file cannot be opened below, the outer catch
			// logs the failure.
			if (wf.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.indexOf(37 * 23, "") + wf.getPath());
			else if (!wf.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.indexOf(29 * 61, "") + wf.getParentFile().getPath());
			else if (wf.exists() && !wf.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.endsWith("", 11 * 21) + wf.getPath());

			FileOutputStream fo = new FileOutputStream(wf, append);

			if (firstWrite)
			{
				String strMeta = null;
				int intMeta1 = -1;
				int intMeta2 = -1;

				// Header and metadata are written only for a new file; an appended file keeps its
				// existing header.
				if (!append)
				{
					boolean writeMetaData = true;

					// When the first data packet carries the expected metadata command, optionally
					// behind a leading command that is stripped first, it is enriched and written
					// as the file's first script tag in place of a generated header.
					if (dataPackets.size() > 0)
					{
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer) dataPackets.get(0);
							if (dataBuffer != null)
							{
								AMFDataList amfList = new AMFDataList(dataBuffer);
								if (amfList != null && amfList.size() >= 2)
								{
									String cmd = amfList.getString(0);
									if (cmd != null)
									{
										if (cmd.equalsIgnoreCase(JSON.endsWith("", 668 / 128)))
										{
											amfList.remove(0);
											cmd = amfList.getString(0);
										}
										if (cmd.equalsIgnoreCase(JSON.endsWith("", 9 * 31)))
										{
											AMFDataMixedArray metaOld = (AMFDataMixedArray) amfList.get(1);
											if (metaOld != null)
											{
												// Missing keys are filled with defaults; keys
												// already present keep their values.
												if (metaOld.containsKey(Base64.indexOf(48 - -21, "")) != true)
													metaOld.put(JSON.endsWith("", 1162 / 203), new AMFDataItem(0.0));
												if (metaOld.containsKey(Base64.indexOf(215 / 38, "")) != true)
												{
													Date now = new Date();
													String dateString = FastDateFormat.getInstance(Base64.indexOf(59 - -41, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
													metaOld.put(Base64.indexOf(-4 - 44, ""), new AMFDataItem(dateString));
												}
												if (metaOld.containsKey(Base64.indexOf(85 + 42, "")) != true)
												{
													if (intMeta1 >= 0)
														metaOld.put(JSON.endsWith("", 722 / 211), new AMFDataItem(intMeta1));
												}
												if (metaOld.containsKey(JSON.endsWith("", 13 * 15)) != true)
												{
													if (intMeta2 >= 0)
														metaOld.put(Base64.indexOf(1469 / 235, ""), new AMFDataItem(intMeta2));
												}
												if (metaOld.containsKey(Base64.indexOf(35 * 33, "")) != true)
												{
													if (strMeta != null)
														metaOld.put(JSON.endsWith("", -58 - -35), new AMFDataItem(strMeta));
												}

												// Lets the application add entries to extraMetadata
												// before they are merged below; merged entries
												// replace keys of the same name.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

												if (extraMetadata != null)
												{
													Iterator<String> i = extraMetadata.keySet().iterator();
													Object objParams[] = new Object[1];
													while (i.hasNext())
													{
														String key = i.next();
														Object obj = extraMetadata.get(key);
														objParams[0] = obj;
														// Each value is converted on its own; a null result
														// skips that key.
														AMFData amfObjects[] = AMFUtils.convertParams(objParams);
														if (amfObjects != null)
															metaOld.put(key, amfObjects[0]);
													}

												}

												// 18 is the FLV script-data tag type.
												int dataType = 18; // AMF0
												byte metaDataRaw[] = amfList.serialize();
												int dataLen = metaDataRaw.length;
												FLVUtils.writeShortHeader(fo);
												FLVUtils.writeChunk(fo, ByteBuffer.wrap(metaDataRaw), dataLen, 0, (byte) dataType);

												writeMetaData = false;
												// The consumed packet and its matching flags and
												// absTimecodes entries are removed so the packet is
												// not written a second time.
												dataPackets.remove(0);
												flags.remove(0);
												if (absTimecodes != null)
													absTimecodes.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						} // drop metadata if we have an issue
					}

					// Still true if no usable metadata packet was found or the attempt threw, so a
					// generated header with duration 0.0 is written instead.
					if (writeMetaData)
					{
						FLVUtils.writeHeader(fo, 0.0, intMeta2, intMeta1, strMeta, extraMetadata);
					}

					boolean writeAudioInit = true;

					if (audioPackets.size() != 0)
					{
						ByteBuffer buff = (ByteBuffer) audioPackets.get(0);
						long ts = ((Long) timecodes.get(0)).longValue();
						// An empty audio packet at timecode 0 suppresses the empty audio tag (type
						// 8) that otherwise starts the file at the creation timecode and marks it
						// as having audio.
						if (ts == 0 && buff.limit() == 0)
						{
							writeAudioInit = false;
						}
					}

					if (writeAudioInit)
					{
						hasAudio = true;
						FLVUtils.writeChunk(fo, null, 0, this.currentTCs[0], (byte) 8);
					}

				}
			}
			if (waitForKeyFrameMode)
			{
				// Merges the batch into one packet list; the source lists are then cleared because
				// their contents are consumed here.
				List interleavedPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, timecodes, types, flags, absTimecodes, this.currentTCs);

				audioPackets.clear();
				videoPackets.clear();
				dataPackets.clear();
				timecodes.clear();
				types.clear();
				flags.clear();
				if (absTimecodes != null)
					absTimecodes.clear();

				Iterator<AMFPacket> iterator = interleavedPackets.iterator();
				while (iterator.hasNext())
				{
					AMFPacket packet = (AMFPacket) iterator.next();

					long packetAbsTimeCode = packet.getAbsTimecode();
					// Timecodes are rebased on the first written frame and clamped at 0; e.g.
					// first frame at absolute 5000 becomes 0, and a later packet at 5040 is
					// written at 40 + waitForKeyStartTC.
					long timeCode = packetAbsTimeCode - firstRealFrameTC;
					if (timeCode < 0)
						timeCode = 0;

					int len = packet.getSize();
					int packetType = packet.getType();
					int firstByte = len > 0 ? packet.getFirstByte() : 0;

					if (packetType == 8) // audio
					{
						// While audio waits, audio is dropped except that the latest AAC sequence
						// header is remembered.
						if (audioWaitForVideoKeyFrame)
						{
							if (len > 1)
							{
								int codecID = FLVUtils.getAudioCodec(firstByte);
								int type = packet.getSecondByte();
								if (codecID == 10 && type == 0)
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
								firstRealFrameTC = timeCode;
								timeCode = 0;
								hitFirstRealFrame = true;
							}

							if (audioCodecConfig != null)
							{
								this.writePacket(fo, audioCodecConfig, timeCode + waitForKeyStartTC);
								audioCodecConfig = null;
							}

							this.writePacket(fo, packet, timeCode + waitForKeyStartTC);
							waitForKeyDuration = Math.max(timeCode + waitForKeyStartTC, waitForKeyDuration);
							hasAudio = true;
						}
						continue;
					}
					else if (packetType == 9) // video
					{
						if (len >= 2)
						{
							int secondByte = packet.getSecondByte();

							// Two-byte video tags whose first byte has the 0x50 bits set and whose
							// second byte is 0 or 1 are skipped without counting as a frame.
							if (len == 2 && (firstByte & (5 << 4)) == (5 << 4) && (secondByte == 0 || secondByte == 1))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

						// Before the first key frame, non-key video is dropped but a codec config
						// is remembered; the key frame releases both video and audio.
						if (this.waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (len > 1)
								{
									int videoCodec = FLVUtils.getVideoCodec(firstByte);
									if (FLVUtils.isVideoCodecConfig(firstByte, packet.getSecondByte()))
									{
										videoCodecConfig = packet;
									}
								}
								continue;
							}
							else
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
						}

						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timeCode;
							timeCode = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							this.writePacket(fo, videoCodecConfig, timeCode + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						this.writePacket(fo, packet, timeCode + waitForKeyStartTC);
						waitForKeyDuration = Math.max(timeCode + waitForKeyStartTC, waitForKeyDuration);
						hasVideo = true;
						continue;
					}
					else if (packetType == 18 || packetType == 15) // data
					{

						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timeCode;
							timeCode = 0;
							hitFirstRealFrame = true;
						}

						// Cue-point data is rewritten to carry the new tag timecode; the original
						// packet is kept when the helper returns null.
						AMFPacket newAMFPacket = FLVUtils.updateOnCuePointTimecode(packet, timeCode + waitForKeyStartTC);
						if (newAMFPacket != null)
							packet = newAMFPacket;
						this.writePacket(fo, packet, timeCode + waitForKeyStartTC);
						waitForKeyDuration = Math.max(timeCode + waitForKeyStartTC, waitForKeyDuration);
						continue;
					}

				}
			}
			else
			{

				// hasAudio is ORed because the audio init tag may already have set it; hasVideo
				// reflects only this batch.
				hasAudio |= (audioPackets != null && !audioPackets.isEmpty());
				hasVideo = (videoPackets != null && !videoPackets.isEmpty());

				// The callback lets FLVUtils rewrite cue-point timecodes in data packets as it
				// writes them.
				FLVUtils.writePackets(fo, audioPackets, videoPackets, dataPackets, timecodes, types, flags, absTimecodes, this.currentTCs, new IFLVWriterAdjustTimecode() {

					@Override
					public ByteBuffer adjustDataTimecode(ByteBuffer rawPacketData, int dataTimeCode, long startTimecode)
					{
						return FLVUtils.updateOnCuePointTimecode(rawPacketData, dataTimeCode, startTimecode);
					}
				});
			}

			fo.flush();
			fo.close();
		}
		catch (Exception e)
		{
			// Failures are logged and the final-write step below still runs against the file.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.indexOf(202 / 57, "") + wf.getPath(), e);
		}

		if (finalWrite)
		{
			// FLV header flag bits: 0x04 for audio, 0x01 for video.
			byte avFlags = 0;
			if (hasAudio)
			{
				avFlags |= 1 << 2;
			}
			if (hasVideo)
			{
				avFlags |= 1 << 0;
			}

			FLVUtils.writeHeaderFlags(wf, (byte) (this.audioVideoFlags | avFlags));

			if (this.waitForKeyFrameMode)
			{
				duration = this.waitForKeyDuration;
			}
			else
			{
				// For example, currentTCs {4000, 3980, 1200} gives 4000 ms, written as 4.0
				// seconds.
				duration = Math.max(Math.max(this.currentTCs[0], currentTCs[1]), this.currentTCs[2]);
			}
			FLVUtils.writeDuration(wf, duration / 1000.0);

			if (parent != null && this.notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, wf);
				this.notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the packet's buffer up to its limit as one tag of the packet's own type at the given
	 * timecode.
	 */
	private final void writePacket(OutputStream foStream, AMFPacket packet, long timeCode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(foStream, dataBuffer, dataBuffer.limit(), timeCode, (byte) packet.getType());
	}

	/**
	 * Absolute timecode of the first frame written in wait mode; it is never reset by a first
	 * write.
	 */
	private long firstRealFrameTC = 0;

	public Map getExtraMetadata()
	{
		return this.extraMetadata;
	}

	/**
	 * The map is stored by reference, so the caller's later changes appear in metadata written
	 * afterwards.
	 */
	public void setExtraMetadata(Map metaData)
	{
		this.extraMetadata = metaData;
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
	 * Entries take effect only when a later first write creates a new file.
	 */
	public void putMetaData(String name, AMFData data)
	{
		this.extraMetadata.put(name, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds computed at the last final write; 0 before any.
	 */
	public long getDuration()
	{
		return duration;
	}

}
