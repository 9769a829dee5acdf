/*
 * Builds a chunk index for a QuickTime-style (moov/trak) H.264 media file, then fills each indexed
 * chunk with RTMP-framed samples read from that file. indexFile runs first. It loads tuning
 * properties once, fills the parent index item with duration, bitrate, size and codec fields, and
 * appends numbered sub-items. Those sub-items are cut at video keyframes when the file has any, or
 * at fixed intervals otherwise. fillChunk is then called per sub-item: it seeks the shared sample
 * cursor to the sub-item's start and walks samples until the sub-item's end marker, emitting a
 * codec config packet whenever a sample's description changes. With a transcoder session on the
 * index, packets are collected and passed to the transcoder before being written; otherwise they
 * go straight into the chunk, and the cursor work in indexFile and both fill paths runs under the
 * inherited lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * Subtracted from chunkDurationMillis to get the keyframe gap that closes a video chunk; with
	 * both defaults a chunk ends at the first keyframe at least 1850 ms after its start.
	 */
	private int startMarginMillis = 150;
	/**
	 * Target chunk length in milliseconds. It is also the step for audio-only chunks and, halved,
	 * the window in which the audio-only fill paths leave the cursor where it is.
	 */
	private int chunkDurationMillis = 2000;
	/**
	 * How far the first keyframe at or after a requested play start may lie from it and still
	 * become the start; beyond that, the last earlier keyframe is used instead.
	 */
	private int playStartToleranceMillis = 500;

	/**
	 * Guards loadProperties so the property lookups run at most once per reader.
	 */
	private boolean propertiesPending = true;

	@Override
	public void open(String mediaFileName, String mode)
	{
		// Set before calling super.open so it is already in place while the inherited open runs.
		setCursorType(0);
		super.open(mediaFileName, mode);
	}

	/**
	 * For the start margin and chunk duration, the application properties are read first and the
	 * app instance's HTTP streamer properties second, each lookup taking the previous value as its
	 * default. A streamer-level value therefore wins, and a missing key keeps the field default;
	 * the play-start tolerance is read only from the streamer-level properties.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext applicationContext = indexItem.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties applicationProperties = applicationContext.getProperties();
				WMSProperties serverProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();

				startMarginMillis = applicationProperties.getPropertyInt(FileChunk.indexOf(31 * 41, ""), startMarginMillis);
				startMarginMillis = serverProperties.getPropertyInt(FileChunk.indexOf(-43 - 54, ""), startMarginMillis);

				playStartToleranceMillis = serverProperties.getPropertyInt(FileChunk.indexOf(45 + 111, ""), playStartToleranceMillis);

				chunkDurationMillis = applicationProperties.getPropertyInt(FileChunk.indexOf(21 - -8, ""), chunkDurationMillis);
				chunkDurationMillis = serverProperties.getPropertyInt(FileChunk.indexOf(47 - 28, ""), chunkDurationMillis);
			}
			
			// Cleared outside the null check, so a missing application context leaves the defaults
			// in force for the life of this reader.
			propertiesPending = false;
		}
	}

	/**
	 * Called with the parent item for the whole file. Each sub-item it appends holds start and
	 * stop times in milliseconds, a start video sample and an end marker, which the fill methods
	 * read back. Any exception is logged and ends indexing, leaving whatever sub-items were
	 * already added.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Loaded before indexing because the chunk thresholds below depend on these values.
		loadProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(this.trackIndexVideo);

				// init variables for general info
				int width = -1;
				int height = -1;
				int frameWidth = -1;
				int frameHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;

				// Kept for files with a video track; only the no-video branch below replaces it.
				String mimeType = FileChunk.indexOf(45 + 89, "");
				int audioBitrate = 0;
				int videoBitrate = 0;

				if (audioTrack != null)
				{
					double audioDuration = 0.0D;

					long audioBytes = 0L;

					long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds: media duration in timescale units over the
					// timescale, e.g. 4,410,000 units at 44,100 per second gives 100 s.
					audioDuration = (double) audioTrack.getMdiaAtom().getDuration() / audioTimeScale;

					audioBytes = cursor.audioGetTotalTrackSize();

					// Bits per second from the total sample bytes, e.g. 1,000,000 bytes over 100 s
					// gives 8,000,000 / 100 = 80,000, rounded and cast to int.
					if (audioDuration >= 0.0D)
						audioBitrate = (int) Math.round(audioBytes * 8 / audioDuration);
				}

				if (videoTrack != null)
				{
					QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					double videoDuration = 0.0D;

					long videoBytes = 0L;

					long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
					videoDuration = (double) videoTrack.getMdiaAtom().getDuration() / videoTimeScale;

					videoBytes = cursor.videoGetTotalTrackSize();

					if (videoDuration >= 0.0D)
						videoBitrate = (int) Math.round(videoBytes * 8 / videoDuration);

					// Frame size, display size, AVC level and AVC profile stay at -1 unless the
					// sample table and its AVCC data supply them; the setters further down skip
					// any value that is not positive.
					if (videoStbl != null)
					{
						frameWidth = videoStbl.getFrameWidth();
						frameHeight = videoStbl.getFrameHeight();
						width = videoStbl.getDisplayWidth();
						height = videoStbl.getDisplayHeight();

						AVCCData avcc = videoStbl.getAVCCData();
						if (avcc != null)
						{
							avcLevel = avcc.getAvcLevel();
							avcProfile = avcc.getAvcProfile();
						}
					}
				}
				else
				{
					// Only a file without a video track gets a MIME type other than the default;
					// which one depends on whether audioCodec is 2.
					if (this.audioCodec == 2)
						mimeType = Base64.concat("", 1 + 72);
					else
						mimeType = Base64.concat("", 502 / 104);
				}

				// Metadata is stored only when the utility returns a non-null string, so an
				// earlier value on the item is otherwise left as is.
				String strMetaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (strMetaData != null)
					indexItem.setMetaData(strMetaData);

				indexItem.setDuration(duration);
				// The sum of both track bitrates; a missing track contributes 0.
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);

				if (frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if (frameHeight > 0)
					indexItem.setHeight(frameHeight);
				if (width > 0)
					indexItem.setDisplayWidth(width);
				if (height > 0)
					indexItem.setDisplayHeight(height);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);

				indexItem.setMimeType(mimeType);

				// Both are milliseconds and are compared with keyframe times below; zero or less
				// means no trim at that end of the range.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				// With any keyframes the timeline is cut at keyframes, so each chunk starts on
				// one; otherwise it is cut at fixed intervals as audio-only.
				int videoKeyframeCount = cursor.getVideoKeyFrameCount();

				if (videoKeyframeCount > 0)
				{
					// get the first index
					long startTimecode = 0L;
					long startVideoSample = 0L;
					long bestStartTimecode = 0L;
					long bestVideoSample = 0L;
					// Stays true unless the loop closes a final chunk at the play-duration limit,
					// in which case no trailing chunk is added after the loop.
					boolean videoOverrun = true;
					// Set once the start point is settled, so the play-start search runs only up
					// to the first keyframe at or after playStart.
					boolean timecodeChunkSet = false;

					int chunkCount = 0;
					for (int i = 0; i < videoKeyframeCount; i++)
					{
						long keyframeSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without affecting any chunk
						// boundary.
						if (keyframeSample < 0L)
						{
							continue;
						}

						long keyframeTime = cursor.videoSampleToTimecode(keyframeSample);
						// Converted in two steps, sample to track timecode and then timecode to
						// milliseconds, so every comparison below is in ms.
						keyframeTime = cursor.videoTimecodeToTimeMillis(keyframeTime);

						if (!timecodeChunkSet)
						{
							// With no play start the first chunk begins at time 0 and video sample
							// 0.
							if (playStart > 0L)
							{
								// Keyframes before the play start are only remembered as the
								// latest candidate; no chunk is closed for them.
								if (keyframeTime < playStart)
								{
									bestStartTimecode = keyframeTime;
									bestVideoSample = keyframeSample;
									continue;
								}
								else if (Math.abs(keyframeTime - playStart) < playStartToleranceMillis)
								{
									// Example with the default 500 ms tolerance and playStart
									// 10000: a keyframe at 10300 becomes the start.
									startTimecode = keyframeTime;
									startVideoSample = keyframeSample;
								}
								else
								{
									// Too far past the play start, e.g. a keyframe at 12000 for
									// playStart 10000, so the last earlier keyframe (say 8000)
									// becomes the start; if none came earlier, the start is 0.
									startTimecode = bestStartTimecode;
									startVideoSample = bestVideoSample;
								}
							}

							timecodeChunkSet = true;
						}

						// Once a keyframe reaches the end of the requested range, one last chunk
						// is closed with its stop clamped to the file duration, and the loop ends.
						// Its end marker -2 tells the fill methods to stop by time rather than by
						// sample number.
						if (playDuration > 0L && keyframeTime >= (playStart + playDuration))
						{
							videoOverrun = false;

							HTTPStreamerSanJoseIndexItemH264 subIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							subIndexItem.setIndex(++chunkCount);
							subIndexItem.setStartTimecode(startTimecode);
							subIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							subIndexItem.setStartVideoSample(startVideoSample);
							subIndexItem.setLastVideoSample(-2L);
							indexItem.addIndexItem(subIndexItem);
							break;
						}

						// A chunk closes at the first keyframe at least chunkDurationMillis -
						// startMarginMillis after its start. With defaults and keyframes every
						// 1000 ms from 0: 1000 - 0 < 1850, but 2000 - 0 >= 1850, so chunk 1 runs
						// 0-2000 and that keyframe starts chunk 2.
						if (keyframeTime - startTimecode >= chunkDurationMillis - startMarginMillis)
						{
							HTTPStreamerSanJoseIndexItemH264 subIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							subIndexItem.setIndex(++chunkCount);

							subIndexItem.setStartTimecode(startTimecode);
							subIndexItem.setStopTimecode(keyframeTime);
							subIndexItem.setStartVideoSample(startVideoSample);
							// The closing keyframe is the end marker: filling stops when the video
							// sample reaches it, so that keyframe is sent with the next chunk, not
							// this one.
							subIndexItem.setLastVideoSample(keyframeSample);
							indexItem.addIndexItem(subIndexItem);

							startTimecode = keyframeTime;
							startVideoSample = keyframeSample;
						}
					}
					// Covers the tail after the last closed chunk, up to the play-duration limit
					// or the file end. Its end marker -1 makes the fill methods read until the
					// cursor reaches its end.
					if (videoOverrun && videoKeyframeCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 subIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						subIndexItem.setIndex(++chunkCount);
						subIndexItem.setStartTimecode(startTimecode);
						if (playDuration > 0L)
							subIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							subIndexItem.setStopTimecode(duration);
						subIndexItem.setStartVideoSample(startVideoSample);
						subIndexItem.setLastVideoSample(-1L);
						indexItem.addIndexItem(subIndexItem);
					}
				}
				else
				{
					// is audio only
					long startTimecode = 0L;
					// Audio-only chunks are fixed slices of chunkDurationMillis from the play
					// start to the range end, the last one shorter. Example: duration 5000 with
					// the default 2000 gives 0-2000, 2000-4000 and 4000-5000.
					if (playStart > 0L)
						startTimecode = playStart;

					long stopTimecode = duration;
					if (playDuration > 0L)
						stopTimecode = Math.min(duration, playStart + playDuration);

					int chunkCount = 0;
					do
					{
						long tempDuration = chunkDurationMillis;
						if (startTimecode + tempDuration > stopTimecode)
							tempDuration = stopTimecode - startTimecode;
						// Stops before adding an empty or negative slice, e.g. when the play start
						// is already at or past the stop time.
						if (tempDuration <= 0L)
							break;

						HTTPStreamerSanJoseIndexItemH264 subIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						subIndexItem.setIndex(++chunkCount);
						subIndexItem.setStartTimecode(startTimecode);
						subIndexItem.setStopTimecode(startTimecode + tempDuration);
						// A start sample of -1 sends the fill methods down their audio-only
						// branch.
						subIndexItem.setStartVideoSample(-1L);
						subIndexItem.setLastVideoSample(-1L);
						indexItem.addIndexItem(subIndexItem);
						startTimecode += tempDuration;
					}
					while (startTimecode < stopTimecode);
				}

				// File length and duration (converted from ms to seconds) are registered under the
				// stream name only when the index has an HTTP session.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo httpFile = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration / 1000.0D);
					httpSession.putFileInfo(indexItem.getStreamName(), httpFile);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.concat("", 819 / 150) + e.toString());
			}
		}
	}

	/**
	 * Picks the fill path by whether the parent index has a transcoder session; a null index
	 * counts as having none.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem subIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		TranscoderVODSession transcoderSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			transcoderSession = index.getTranscoderSession();
		if (transcoderSession != null)
			this.fillChunkTranscode(indexItem, subIndexItem, chunk);
		else
			this.fillChunkFromFile(indexItem, subIndexItem, chunk);
	}

	/**
	 * Follows the same sample walk as fillChunkFromFile, but every packet is first collected in
	 * rawPackets, passed to the transcoder with the item's bitrate, and then written to the chunk
	 * from that list. Each of the three stages has its own catch, so a failure while reading still
	 * lets the packets gathered so far be transcoded and written.
	 */
	public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem subIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			List<AMFPacket> rawPackets = new ArrayList<AMFPacket>();
			try
			{
				long startTimecode = subIndexItem.getStartTimecode();
				long stopTimecode = subIndexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264) subIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264) subIndexItem).getLastVideoSample();

				// Chunk timing comes from the sub-item, not from the samples actually read.
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				// A non-negative start sample marks a keyframe-cut chunk; -1 marks the audio-only
				// case handled in the else branch.
				if (startVideoSample >= 0L)
				{
					// The cursor is moved only when it is not already on the start keyframe, so
					// chunks read in order continue without a seek.
					if (cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						// Audio and data positions are derived from the keyframe's time in ms,
						// since each track has its own timescale.
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long audioTimecode1 = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0L)
						{
							// Moves the data sample forward, at most 10 steps, until its time is
							// at or after the keyframe time; an invalid next sample gives -1
							// instead.
							for (int i = 0; i < 10; i++)
							{
								long dataTimecode1 = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataTimecode1) >= videoTime)
									break;
								if (cursor.getDataSampleValid(dataSample + 1L))
								{
									dataSample++;
								}
								else
								{
									dataSample = -1L;
									break;
								}
							}
						}
						// When the mapped audio sample's time is strictly before the keyframe time
						// and a next sample is valid, audio starts one sample later.
						if (cursor.audioTimecodeToTimeMillis(audioTimecode1) < videoTime && cursor.getAudioSampleValid(audioSample + 1L))
						{
							audioSample++;
							audioTimecode1 = cursor.audioSampleToTimecode(audioSample);
						}
						// All three track positions are applied together through setStreamPosition
						// before reading resumes.
						H264StreamPosition s = new H264StreamPosition(audioSample, startVideoSample, dataSample);
						this.setStreamPosition(s);
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					// Hold the last description id sent per track; a config packet goes out
					// whenever a sample's id differs, which includes the first audio and video
					// sample of the chunk unless its id is -1.
					long audioCodecDescId = -1;
					long videoCodecDescId = -1;
					do
					{
						int sampleType = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						long curSample = cursor.getSample();
						long sampleDescId = cursor.getSampleDesc();
						// Bytes prefixed to the sample data: 1 by default, 2 for type 8 audio when
						// audioCodec is 10, and 5 for type 9 samples.
						int amfDeltaBytes = 1;
						int videoCTime = 0;
						boolean writeSample = true;

						switch (sampleType)
						{
							case 8:
								if (audioCodecDescId != sampleDescId)
								{
									// Audio config packet: a two-byte header (getFirstByte, then
									// 0) followed by the codec config bytes, stamped with the
									// sample's time.
									byte[] audioSampleDesc = this.getAudioCodecConfig(sampleDescId);
									if (audioSampleDesc != null)
									{
										byte[] header = new byte[2];
										header[0] = this.getFirstByte(cursor);
										header[1] = 0;

										AMFPacket amfPacket = new AMFPacket(sampleType, 1, header.length + audioSampleDesc.length);
										amfPacket.addData(header, 0, header.length);
										amfPacket.addData(audioSampleDesc, 0, audioSampleDesc.length);
										amfPacket.setAbsTimecode(timecode);
										rawPackets.add(amfPacket);
									}
									audioCodecDescId = sampleDescId;
								}
								if (this.audioCodec == 10)
									amfDeltaBytes += 1;
								break;
							case 9:
								if (videoCodecDescId != sampleDescId)
								{
									byte[] videoSampleDesc = this.getVideoCodecConfig(sampleDescId);
									if (videoSampleDesc != null)
									{
										// Video config packet: a fixed five-byte header whose last
										// four bytes are zero, followed by the codec config bytes.
										byte[] header = new byte[5];
										header[0] = 23;
										header[1] = 0;
										header[2] = 0;
										header[3] = 0;
										header[4] = 0;
										AMFPacket amfPacket = new AMFPacket(sampleType, 1, header.length + videoSampleDesc.length);
										amfPacket.addData(header, 0, header.length);
										amfPacket.addData(videoSampleDesc, 0, videoSampleDesc.length);
										amfPacket.setAbsTimecode(timecode);
										rawPackets.add(amfPacket);
									}
									videoCodecDescId = sampleDescId;
								}

								// Composition offset in ms for this sample, written into the
								// sample's prefix below.
								videoCTime = cursor.getCTTSMillis();
								amfDeltaBytes += 4;
								break;

							case 15:
							case 18:
								// Type 15 and 18 samples are sent, except the one at
								// onMetadataSample when that field is non-negative.
								if (onMetadataSample >= 0L)
								{
									if (curSample == onMetadataSample)
										writeSample = false;
								}
								break;

							default:
								break;
						}

						if (writeSample)
						{
							long sampleLoc = cursor.getFileLoc();
							int sampleSize = (int) cursor.getSize();

							if (sampleSize > 0)
							{
								// Prefix layout: the getFirstByte value, then 1, then for
								// five-byte prefixes the composition offset in three big-endian
								// bytes, e.g. 66 ms gives 0, 0, 66.
								byte[] amfBytes = new byte[amfDeltaBytes];
								amfBytes[0] = this.getFirstByte(cursor);

								if (amfDeltaBytes > 1)
								{
									amfBytes[1] = 1;
									if (amfDeltaBytes > 2)
									{
										// unsigned char(24)
										amfBytes[2] = (byte) ((videoCTime >> 16) & 0xff);
										amfBytes[3] = (byte) ((videoCTime >> 8) & 0xff);
										amfBytes[4] = (byte) (videoCTime & 0xff);
									}
								}

								byte[] sampleBytes = new byte[sampleSize];
								int offset = 0;
								int readBytes = 0;
								// Seek and read happen under the stream's own monitor, so no other
								// user of videoFileStream can move its position between them.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(sampleLoc);
									readBytes = videoFileStream.read(sampleBytes, offset, sampleSize);
								}

								// A short read drops the sample instead of sending a truncated
								// packet.
								if (sampleSize == readBytes)
								{
									AMFPacket amfPacket = new AMFPacket(sampleType, 1, sampleSize + amfBytes.length);
									amfPacket.addData(amfBytes, 0, amfBytes.length);
									amfPacket.addData(sampleBytes, 0, sampleSize);
									amfPacket.setAbsTimecode(timecode);
									rawPackets.add(amfPacket);
								}
							}
						}

						// End tests run after advancing, so the sample the cursor starts on is
						// processed before any of them.
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						curSample = cursor.getVideoSample();
						// Marker -2 ends the chunk when the next sample's time is past
						// stopTimecode; a marker of 0 or more ends it when the video sample number
						// reaches the closing keyframe; -1 runs until the cursor ends.
						if (lastVideoSample == -2L)
						{
							if (cursor.getTimeMillis() > stopTimecode)
								break;
						}
						else if (lastVideoSample >= 0L && curSample >= lastVideoSample)
						{
							break;
						}
					}
					while (true);
				}
				else
				{
					chunk.setStreamMode(this.audioCodec == 2 ? 2 : 3);
					long timecode = 0L;
					// An exhausted cursor counts as time 0 for the reposition check.
					if (cursor.isAtEnd())
						timecode = 0L;
					else
						timecode = cursor.getTimeMillis();

					// reposition the cursor unless it is already near the chunk start
					if (timecode < startTimecode || timecode >= startTimecode + chunkDurationMillis / 2)
					{
						// Example with the default 2000 ms: for a chunk starting at 4000, a cursor
						// at 4500 is left alone, while one at 3900 or 5000 is moved.
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						// The value derived here from the chosen audio sample is what the data
						// track is aligned to below.
						long audioTimecode1 = cursor.audioTimecodeToTimeMillis(audioSample);
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimecode1);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0L)
						{
							// Same bounded forward search as in the video path; when it finds no
							// valid data sample, the data track is set to its end state.
							for (int lp2 = 0; lp2 < 10; lp2++)
							{
								long dataTimecode1 = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataTimecode1) >= audioTimecode1)
									break;
								if (cursor.getDataSampleValid(dataSample + 1L))
								{
									dataSample++;
								}
								else
								{
									dataSample = -1L;
									break;
								}
							}
						}
						if (dataSample >= 0L)
						{
							cursor.setDataSample(dataSample);
						}
						else
						{
							cursor.setDataAtEnd();
						}
					}

					long audioCodecDescId = -1L;

					do
					{
						int sampleType = cursor.getCurrentType();
						long curTimecode = cursor.getTimeMillis();

						cursor.getTimeScaled(90000);

						long curSample = cursor.getSample();
						// Here the description id comes from getSampleDesc with the sample and its
						// type, not straight from the cursor.
						long sampleDescId = getSampleDesc(cursor, curSample, sampleType);
						int amfDeltaBytes = 1;
						int videoCTime = 0;
						boolean writeSample = true;
						if (sampleType == 8)
						{
							if (audioCodecDescId != sampleDescId)
							{
								byte[] audioSampleDesc = getAudioCodecConfig(sampleDescId);
								if (audioSampleDesc != null)
								{
									byte[] header = new byte[2];
									header[0] = getFirstByte(cursor);
									header[1] = 0;
									AMFPacket amfPacket = new AMFPacket(sampleType, 1, header.length + audioSampleDesc.length);
									amfPacket.addData(header, 0, header.length);
									amfPacket.addData(audioSampleDesc, 0, audioSampleDesc.length);
									amfPacket.setAbsTimecode(curTimecode);
									rawPackets.add(amfPacket);
								}
								audioCodecDescId = sampleDescId;
							}
							if (this.audioCodec == 10)
								amfDeltaBytes += 1;
						}
						else if (sampleType == 18 || sampleType == 15)
						{
							if (onMetadataSample >= 0L && curSample == onMetadataSample)
								writeSample = false;
						}
						else
						{
							// Anything other than type 8 audio or type 15/18 data, including type
							// 9 video samples, is skipped on this path.
							writeSample = false;
						}

						if (writeSample)
						{
							long sampleLoc = cursor.getFileLoc();
							int sampleSize = (int) cursor.getSize();

							if (sampleSize > 0)
							{
								byte[] amfBytes = new byte[amfDeltaBytes];
								amfBytes[0] = this.getFirstByte(cursor);
								if (amfDeltaBytes > 1)
								{
									amfBytes[1] = 1;
									if (amfDeltaBytes > 2)
									{
										// unsigned char(24)
										amfBytes[2] = (byte) ((videoCTime >> 16) & 0xff);
										amfBytes[3] = (byte) ((videoCTime >> 8) & 0xff);
										amfBytes[4] = (byte) (videoCTime & 0xff);
									}
								}

								byte[] sampleBytes = new byte[sampleSize];
								int offset = 0;
								int readBytes = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(sampleLoc);
									readBytes = videoFileStream.read(sampleBytes, offset, sampleSize);
								}
								if (sampleSize == readBytes)
								{
									AMFPacket amfPacket = new AMFPacket(sampleType, 1, sampleSize + amfBytes.length);
									amfPacket.addData(amfBytes, 0, amfBytes.length);
									amfPacket.addData(sampleBytes, 0, sampleSize);
									amfPacket.setAbsTimecode(curTimecode);
									rawPackets.add(amfPacket);
								}
							}
						}
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						// Audio-only chunks end at the first sample whose time reaches
						// stopTimecode, leaving that sample for the next chunk.
						curTimecode = cursor.getTimeMillis();
						if (curTimecode >= stopTimecode)
							break;
					}
					while (true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(11 + 76, "") + e.toString());
				e.printStackTrace();
			}

			try
			{
				// The index is read again here; the packet list goes to the transcoder only when a
				// session exists.
				IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
				if (index != null)
				{
					TranscoderVODSession transcoderSession = index.getTranscoderSession();
					if (transcoderSession != null)
					{
						// The bitrate is passed as its decimal string together with the collected
						// packet list.
						transcoderSession.transcode(indexItem.getBitrate() + "", rawPackets);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(1408 / 213, "") + e.toString());
				e.printStackTrace();
			}

			try
			{
				// Each packet in the list after transcoding is framed with an RTMP header and
				// footer, using its type, size and absolute time.
				for (AMFPacket amfPacket : rawPackets)
				{
					int length = amfPacket.getSize();
					chunk.addRTMPHeader(amfPacket.getType(), length, amfPacket.getAbsTimecode());
					chunk.addBlock(amfPacket.getData(), 0, length);
					chunk.addRTMPFooter(length);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(886 / 246, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the same samples as fillChunkTranscode but writes each packet into the chunk as soon
	 * as it is read. An exception is logged and ends the chunk with whatever was already written.
	 */
	public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem subIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = subIndexItem.getStartTimecode();
				long stopTimecode = subIndexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264) subIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264) subIndexItem).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				if (startVideoSample >= 0L)
				{
					if (cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long audioTimecode1 = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0L)
						{
							for (int i = 0; i < 10; i++)
							{
								long dataTimecode1 = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataTimecode1) >= videoTime)
									break;
								if (cursor.getDataSampleValid(dataSample + 1L))
								{
									dataSample++;
								}
								else
								{
									dataSample = -1L;
									break;
								}
							}
						}

						// Unlike the transcode path, audio also moves forward one sample when its
						// time equals the keyframe time.
						if (cursor.audioTimecodeToTimeMillis(audioTimecode1) <= videoTime && cursor.getAudioSampleValid(audioSample + 1L))
						{
							audioSample++;
							audioTimecode1 = cursor.audioSampleToTimecode(audioSample);
						}
						H264StreamPosition s = new H264StreamPosition(audioSample, startVideoSample, dataSample);
						this.setStreamPosition(s);
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					long audioCodecDescId = -1;
					long videoCodecDescId = -1;
					do
					{
						int sampleType = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						long curSample = cursor.getSample();
						long sampleDescId = cursor.getSampleDesc();
						int amfDeltaBytes = 1;
						int videoCTime = 0;
						boolean writeSample = true;

						switch (sampleType)
						{
							case 9:
								if (videoCodecDescId != sampleDescId)
								{
									byte[] videoSampleDesc = getVideoCodecConfig(sampleDescId);
									if (videoSampleDesc != null)
									{
										byte[] header = new byte[5];
										header[0] = 23;
										header[1] = 0;
										header[2] = 0;
										header[3] = 0;
										header[4] = 0;
										// Config packets are framed straight into the chunk, ahead
										// of the sample that introduced the new description.
										chunk.addRTMPHeader(sampleType, header.length + videoSampleDesc.length, timecode);
										chunk.addBlock(header, 0, header.length);
										chunk.addBlock(videoSampleDesc, 0, videoSampleDesc.length);
										chunk.addRTMPFooter(header.length + videoSampleDesc.length);
									}
									videoCodecDescId = sampleDescId;
								}
								videoCTime = cursor.getCTTSMillis();
								amfDeltaBytes += 4;
								break;
							case 8:
								if (audioCodecDescId != sampleDescId)
								{
									byte[] audioSampleDesc = getAudioCodecConfig(sampleDescId);
									if (audioSampleDesc != null)
									{
										byte[] header = new byte[2];
										header[0] = getFirstByte(cursor);
										header[1] = 0;
										chunk.addRTMPHeader(sampleType, header.length + audioSampleDesc.length, timecode);
										chunk.addBlock(header, 0, header.length);
										chunk.addBlock(audioSampleDesc, 0, audioSampleDesc.length);
										chunk.addRTMPFooter(header.length + audioSampleDesc.length);
									}
									audioCodecDescId = sampleDescId;
								}
								if (audioCodec == 10)
									amfDeltaBytes += 1;
								break;
							case 15:
							case 18:
								if (onMetadataSample >= 0L)
								{
									if (curSample == onMetadataSample)
										writeSample = false;
								}
								break;
							default:
								break;
						}

						if (writeSample)
						{
							long sampleLoc = cursor.getFileLoc();
							int sampleSize = (int) cursor.getSize();

							if (sampleSize > 0)
							{
								byte[] amfBytes = new byte[amfDeltaBytes];
								amfBytes[0] = getFirstByte(cursor);

								if (amfDeltaBytes > 1)
								{
									amfBytes[1] = 1;
									if (amfDeltaBytes > 2)
									{
										// unsigned char(24)
										amfBytes[2] = (byte) ((videoCTime >> 16) & 0xff);
										amfBytes[3] = (byte) ((videoCTime >> 8) & 0xff);
										amfBytes[4] = (byte) (videoCTime & 0xff);
									}
								}

								byte[] sampleBytes = new byte[sampleSize];
								int offset = 0;
								int readBytes = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(sampleLoc);
									readBytes = videoFileStream.read(sampleBytes, offset, sampleSize);
								}
								if (sampleSize == readBytes)
								{
									chunk.addRTMPHeader(sampleType, sampleSize + amfBytes.length, timecode);
									chunk.addBlock(amfBytes, 0, amfBytes.length);
									chunk.addBlock(sampleBytes, 0, sampleSize);
									chunk.addRTMPFooter(sampleSize + amfBytes.length);
								}
							}
						}
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;

						curSample = cursor.getVideoSample();
						// The type is re-read after advancing, so a sample-number end triggers
						// only on a type 9 sample at or past the closing keyframe; audio and data
						// samples before it are still written.
						sampleType = cursor.getCurrentType();
						if (lastVideoSample == -2L)
						{
							if (cursor.getTimeMillis() > stopTimecode)
							{
								break;
							}
						}
						else if (lastVideoSample >= 0L)
						{
							if (sampleType == 9 && curSample >= lastVideoSample)
								break;
						}
					}
					while (true);
				}
				else
				{
					// The audio-only branch below matches fillChunkTranscode's, except that
					// packets go directly into the chunk.
					chunk.setStreamMode(this.audioCodec == 2 ? 2 : 3);
					long timecode = 0L;
					if (cursor.isAtEnd())
						timecode = 0L;
					else
						timecode = cursor.getTimeMillis();

					// reposition the cursor unless it is already near the chunk start
					if (timecode < startTimecode || timecode >= startTimecode + chunkDurationMillis / 2)
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long audioTimecode1 = cursor.audioTimecodeToTimeMillis(audioSample);
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimecode1);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0L)
						{
							for (int lp2 = 0; lp2 < 10; lp2++)
							{
								long dataTimecode1 = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataTimecode1) >= audioTimecode1)
									break;
								if (cursor.getDataSampleValid(dataSample + 1L))
								{
									dataSample++;
								}
								else
								{
									dataSample = -1L;
									break;
								}
							}
						}
						if (dataSample >= 0L)
						{
							cursor.setDataSample(dataSample);
						}
						else
						{
							cursor.setDataAtEnd();
						}
					}

					long audioCodecDescId = -1L;

					do
					{
						int sampleType = cursor.getCurrentType();
						long curTimecode = cursor.getTimeMillis();

						cursor.getTimeScaled(90000);

						long curSample = cursor.getSample();
						long sampleDescId = getSampleDesc(cursor, curSample, sampleType);
						int amfDeltaBytes = 1;
						int videoCTime = 0;
						boolean writeSample = true;
						if (sampleType == 8)
						{
							if (audioCodecDescId != sampleDescId)
							{
								byte[] audioSampleDesc = getAudioCodecConfig(sampleDescId);
								if (audioSampleDesc != null)
								{
									byte[] header = new byte[2];
									header[0] = getFirstByte(cursor);
									header[1] = 0;
									chunk.addRTMPHeader(sampleType, header.length + audioSampleDesc.length, curTimecode);
									chunk.addBlock(header, 0, header.length);
									chunk.addBlock(audioSampleDesc, 0, audioSampleDesc.length);
									chunk.addRTMPFooter(header.length + audioSampleDesc.length);
								}
								audioCodecDescId = sampleDescId;
							}
							if (this.audioCodec == 10)
								amfDeltaBytes += 1;
						}
						else if (sampleType == 18 || sampleType == 15)
						{
							if (onMetadataSample >= 0L && curSample == onMetadataSample)
								writeSample = false;
						}
						else
						{
							writeSample = false;
						}

						if (writeSample)
						{
							long sampleLoc = cursor.getFileLoc();
							int sampleSize = (int) cursor.getSize();

							if (sampleSize > 0)
							{
								byte[] amfBytes = new byte[amfDeltaBytes];
								amfBytes[0] = getFirstByte(cursor);
								if (amfDeltaBytes > 1)
								{
									amfBytes[1] = 1;
									if (amfDeltaBytes > 2)
									{
										// unsigned char(24)
										amfBytes[2] = (byte) ((videoCTime >> 16) & 0xff);
										amfBytes[3] = (byte) ((videoCTime >> 8) & 0xff);
										amfBytes[4] = (byte) (videoCTime & 0xff);
									}
								}

								byte[] sampleBytes = new byte[sampleSize];
								int offset = 0;
								int readBytes = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(sampleLoc);
									readBytes = videoFileStream.read(sampleBytes, offset, sampleSize);
								}
								if (sampleSize == readBytes)
								{
									chunk.addRTMPHeader(sampleType, sampleSize + amfBytes.length, curTimecode);
									chunk.addBlock(amfBytes, 0, amfBytes.length);
									chunk.addBlock(sampleBytes, 0, sampleSize);
									chunk.addRTMPFooter(sampleSize + amfBytes.length);
								}
							}
						}
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						curTimecode = cursor.getTimeMillis();
						// Ends at the first sample at or past stopTimecode, which is left for the
						// next chunk.
						if (curTimecode >= stopTimecode)
							break;
					}
					while (true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.indexOf(49 - -18, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
