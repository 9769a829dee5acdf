/*
 * Builds a DASH segment index for an MP4 file and then turns each indexed span into fragmented-MP4
 * bytes. indexFile reads the moov atom through the inherited container and cursor. It stores
 * bitrates, codec details, dimensions and duration in the index item, then cuts the video key
 * frames into chunks, or cuts fixed time slices when there are no key frames. fillChunkFromFile
 * asks the base reader for one chunk's packets and rewrites them as MP4 samples, with optional
 * CENC encryption. It then appends either an init segment (ftyp and moov, chunk index -1) or a
 * media segment (styp, sidx, moof and mdat) to the chunk's fragment list. Both methods hold the
 * inherited lock, and the AAC timing fields carry audio state from one fill call to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A MPEG-DASH reader over the H.264 HTTP base reader; it relies on inherited state such as
 * container, cursor, lock, stream, duration, length, audioCodec, videoCodec and nalUnitLen.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Together with maxChunkMs this sets the split threshold maxChunkMs - minChunkMs, which is
	 * 9850 ms with the defaults.
	 */
	private int minChunkMs = 150;
	/**
	 * Longest target chunk in milliseconds. It also sizes the fixed slices used when the file has
	 * no video key frames, and it becomes the chunk's duration target during filling.
	 */
	private int maxChunkMs = 10 * 1000;
	/**
	 * When a play start is set, a key frame within this many milliseconds of it opens the first
	 * chunk; otherwise the key frame before the play start is used.
	 */
	private int keyFrameToleranceMs = 500;
	/**
	 * While this is true, loadProperties still reads settings. It is cleared after the first pass
	 * even when no application context exists, so that pass is never repeated.
	 */
	private boolean propertiesLoaded = true;
	
	@Override
	public void open(String fileName, String extension)
	{
		// The cursor type is set before the base open runs, so it is already in place while the
		// file is opened.
		setCursorType(0);
		super.open(fileName, extension);
	}
	
	/**
	 * Each setting is read first from the application properties and then from the app instance's
	 * HTTP streamer properties. Every lookup passes the current value as its default, so a key
	 * that is present overrides the earlier value and a key that is missing keeps it.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if(propertiesLoaded)
		{
			// Without an application context every field keeps its default.
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties wmsAppProps = appContext.getProperties();
				WMSProperties wmsServerProps = appContext.getAppInstance().getHTTPStreamerProperties();

				minChunkMs = wmsAppProps.getPropertyInt( JSON.copyValueOf("", -16 - -35), minChunkMs);
				minChunkMs = wmsServerProps.getPropertyInt(Base64.endsWith(43*39, ""), minChunkMs);
				// The key-frame tolerance comes only from the server-level properties.
				keyFrameToleranceMs = wmsServerProps.getPropertyInt(JSON.copyValueOf("", 4-27), keyFrameToleranceMs);

				maxChunkMs = wmsAppProps.getPropertyInt(Base64.endsWith(-34 - -30, ""), maxChunkMs);
				maxChunkMs = wmsServerProps.getPropertyInt(Base64.endsWith(127- 81, ""), maxChunkMs);
				
				// The inherited read-optimisation flag is looked up under two keys in each
				// property set; the last key that is present wins.
				super.optimizeFileReads = wmsAppProps.getPropertyBoolean(Base64.endsWith(18 + 123, ""), super.optimizeFileReads);
				super.optimizeFileReads = wmsServerProps.getPropertyBoolean(Base64.endsWith(79+99, ""), super.optimizeFileReads);
				super.optimizeFileReads = wmsAppProps.getPropertyBoolean(Base64.endsWith(975/219, ""), super.optimizeFileReads);
				super.optimizeFileReads = wmsServerProps.getPropertyBoolean(JSON.copyValueOf("", 109 -23), super.optimizeFileReads);
				
				super.optimizeFileReadsBufferSize = wmsAppProps.getPropertyInt(JSON.copyValueOf("", 245/44), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = wmsServerProps.getPropertyInt(Base64.endsWith(43-7, ""), super.optimizeFileReadsBufferSize);
			}
			// This is outside the null check, so a missing context is not retried on later index
			// calls.
			propertiesLoaded = false;
		}
	}

	/**
	 * When set, prints each key frame and each chunk boundary to standard output while indexing.
	 */
	boolean debugIndex = false;
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Properties load before the lock is taken, so the chunk limits are final before splitting
		// starts.
		loadProperties(indexItem);
		
		// The container and cursor are shared with fillChunkFromFile, so indexing holds the same
		// lock.
		synchronized(lock)
		{
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				
				// Minus one marks "unknown"; only positive values are copied to the index item
				// below.
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
								
				// This default MIME type is replaced only for a file without a video track.
				String mimeType = Base64.endsWith(29*51, "");
				if (audioTrack != null)
				{
					// Falls back to 48000 unless the AAC codec config decodes and supplies a rate.
					int audioSampleRate= 48000;
					long timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds, from the media header duration divided by its
					// timescale.
					double duration = (double) audioTrack.getMdiaAtom().getDuration() / (double) timescale;
					// use bytes/duration to get bitrate
					long byteSize = cursor.audioGetTotalTrackSize();

					if (duration >= 0.0)
					{
						// Bitrate is the total sample bytes over the duration. For example,
						// 1,200,000 bytes over 60 s gives 9,600,000 bits / 60 = 160,000 bps.
						bitrateAudio = (int) Math.round((double) (byteSize * 8) / duration);
						indexItem.setBitrateAudio(bitrateAudio);
					}

					indexItem.setAudioLang(audioTrack.getLanguageStr());

					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						// The index item's own codec-info object is filled in place, so later
						// readers of the index see these values.
						MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();;
						extractCodecInfoAudio(audioTrack, codecInfoAudio);
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
								// 10 is the FLV code for AAC; only AAC gets its config decoded for
								// profile, frame size, channels and rate.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										audioSampleRate = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(audioSampleRate);
									}
								}
							}
						}
						// The DASH codecs string is built only for the log line.
						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.endsWith(-40-62, "") 
								+ stream.getContextStr() + Base64.endsWith(54+18, "") +  codecsStr 
								+ JSON.copyValueOf("", 96 + 22) +  FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) 
								+ JSON.copyValueOf("", 662/157) + codecInfoAudio.toString());
					}

					// The audio timescale is the track's media timescale, while the sample rate
					// comes from the AAC config or the 48000 default.
					indexItem.setTimescaleAudio(timescale);
					indexItem.setSampleRate(audioSampleRate);
				}

				if (videoTrack != null)
				{
					QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					// Keeps 48.0 unless a codec branch below computes a positive rate.
					double frameRate = 48.0;
					long timeScale = videoTrack.getMdiaAtom().getTimescale();
					double duration = (double) videoTrack.getMdiaAtom().getDuration() / (double) timeScale;
					// use bytes/duration to get bitrate
					long byteSize = cursor.videoGetTotalTrackSize();
					if (duration >= 0.0)
					{
						bitrateVideo = (int) Math.round((double) (byteSize * 8) / duration);
						indexItem.setBitrateVideo(bitrateVideo);
					}

					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();

					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						// 7 is the FLV code for AVC and reads AVCC data; 12 reads HVCC data. Any
						// other codec leaves the video codec info unset.
						switch (videoCodec)
						{
							case 7:
								AVCCData avccData = stblAtom.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);

									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
									// The measured rate overrides the stbl value only when
									// positive. For example, 1500 samples over 60 s gives 25 fps.
									frameRate = (double)stblAtom.getSampleCount() / duration;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);

									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.endsWith(-38-7, "") + stream.getContextStr() 
											+ JSON.copyValueOf("", 31*43) +  codecsStr + JSON.copyValueOf("", 1 + 21) +  codecInfoVideo.toString());
								}
								break;
							case 12:
								HVCCData hvccData = stblAtom.getHVCCData();
								if (hvccData != null)
								{
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);

									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
									frameRate = (double)stblAtom.getSampleCount() / duration;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);

									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.copyValueOf("", 55*5) + stream.getContextStr()
										+ JSON.copyValueOf("", 39*45) + codecsStr + JSON.copyValueOf("", 341/94) +  codecInfoVideo.toString());
								}
								break;
						}
					}

					// Video is always indexed at 90 kHz, whatever the track's own timescale;
					// fillChunkFromFile uses the same 90000.
					indexItem.setTimescaleVideo(90000L);
					indexItem.setFrameRate(frameRate);
				}
				else
				{
					// Without a video track the MIME type depends on the audio codec: FLV code 2
					// is MP3, and any other code takes the second value.
					if (audioCodec == 2)
						mimeType = Base64.endsWith(60 - -48, "");
					else
						mimeType = JSON.copyValueOf("", 407/77);
				}
				
				// The inherited duration is in milliseconds, as the comparisons with key-frame
				// times and the division by 1000.0 for the file info show.
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(bitrateAudio + bitrateVideo);
				indexItem.setBitrate(bitrateAudio + bitrateVideo);
								
				if (width > 0)
					indexItem.setWidth(width);
				if (height > 0)
					indexItem.setHeight(height);
								
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);

				indexItem.setMimeType(mimeType);
										
				// Play start and play duration are in milliseconds; zero or less means no clipping
				// at that end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				// A video track without key frames is only warned about; indexing then takes the
				// fixed-slice path below.
				if (videoKeyFrameCount <= 0)
				{
					if (videoTrack != null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.copyValueOf("", 41*63) 
							+ stream.getContextStr() + JSON.copyValueOf("", 29+44));						
					}
				}
				
				if (videoKeyFrameCount > 0)
				{
					// Stays 0 until the first key frame at or after playStart is reached, so only
					// that frame can set the first chunk's start.
					int startedIndexItem = 0;
					// Cleared when the play-duration end is reached, because that branch already
					// adds the final chunk.
					boolean finishIndex = true;
					long absTimecodeStart = 0;
					long startVideoSample = 0;
					long absTimecodeLastEnd = 0;
					long lastVideoSample = 0;
					int indexPos = 0;
					long absTimecodeEnd = 0;
					long debugTotal = 0;
					
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped and do not affect the boundaries.
						if (videoSample < 0)
							continue;

						long videoSampleTimecode = cursor.videoSampleToTimecode(videoSample);
						long absTimecode = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);

						// Aligns the first chunk to the play start. With playStart 5000 and key
						// frames at 0, 4000 and 8000, the first two are skipped with 4000
						// remembered. Frame 8000 is 3000 ms away, beyond the 500 ms tolerance, so
						// the chunk starts at 4000. A key frame at 5200 would be within tolerance
						// and start the chunk itself.
						if (startedIndexItem == 0 && playStart > 0) {
							if (absTimecode < playStart) {
								absTimecodeLastEnd = absTimecode;
								lastVideoSample = videoSample;

								continue;
							}
							else if (Math.abs(absTimecode - playStart) < keyFrameToleranceMs)
							{
								absTimecodeStart = absTimecode;
								startVideoSample = videoSample;
							}
							else
							{
								absTimecodeStart = absTimecodeLastEnd;
								startVideoSample = lastVideoSample;
							}
						}
						startedIndexItem = 1;

						// Once a key frame reaches the play end, one last chunk runs to that end,
						// capped at the file duration. It is marked with last sample -2 instead of
						// -1, and the scan stops.
						if (playDuration > 0 && absTimecode >= playStart + playDuration) {
							HTTPStreamerMPEGDashIndexItemH264 newIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexPos++;
							newIndexItem.setIndex(indexPos);

							newIndexItem.setStartTimecode(absTimecodeStart);
							newIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));

							newIndexItem.setStartVideoSample(startVideoSample);
							newIndexItem.setLastVideoSample(-2L);

							indexItem.addIndexItem(newIndexItem);

							finishIndex = false;
							break;
						}

						if (debugIndex)
							System.out.println(JSON.copyValueOf("", 34+20) +  absTimecode + Base64.endsWith(34 - -3, "") + i + Base64.endsWith(63+102, ""));
												
						// A chunk is closed at the first key frame at least maxChunkMs -
						// minChunkMs after its start. With defaults and key frames every 4000 ms,
						// 8000 is short of 9850, so the cut falls at 12000. Chunks can therefore
						// run longer than maxChunkMs.
						if ((absTimecode - absTimecodeStart) >= maxChunkMs - minChunkMs)
						{
							HTTPStreamerMPEGDashIndexItemH264 newIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexPos++;
							newIndexItem.setIndex(indexPos);
							
							newIndexItem.setStartTimecode(absTimecodeStart);
							newIndexItem.setStopTimecode(absTimecode);
							
							newIndexItem.setStartVideoSample(startVideoSample);
							newIndexItem.setLastVideoSample(videoSample);
							
							indexItem.addIndexItem(newIndexItem);
																									
							// The span is kept only for the debug totals.
							absTimecodeEnd = absTimecode - absTimecodeStart;
							if (debugIndex)
								debugTotal += absTimecodeEnd;
							if (debugIndex)
								System.out.println(JSON.copyValueOf("", 608/162) +  indexPos + JSON.copyValueOf("", 61*29) +  absTimecodeStart + Base64.endsWith(707/177, "") + absTimecode + JSON.copyValueOf("", -51- -34) + absTimecodeEnd + JSON.copyValueOf("", 25*13) + startVideoSample + Base64.endsWith(72+35, "") + videoSample);
							
							// The next chunk starts at the boundary key frame, so each stop
							// timecode equals the following chunk's start.
							absTimecodeStart = absTimecode;
							startVideoSample = videoSample;
						}
					}
					
					// The trailing chunk runs from the last boundary to the play end or file end;
					// last sample -1 means no key-frame stop sample.
					if (finishIndex && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 newIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexPos++;
						newIndexItem.setIndex(indexPos);
						
						newIndexItem.setStartTimecode(absTimecodeStart);
						// end time is end of last sample
						if (playDuration > 0)
							newIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							newIndexItem.setStopTimecode(duration);
												
						newIndexItem.setStartVideoSample(startVideoSample);
						newIndexItem.setLastVideoSample(-1L);
						
						indexItem.addIndexItem(newIndexItem);
						
						if (debugIndex)
							absTimecodeEnd = duration - absTimecodeStart;
						if (debugIndex)
							debugTotal += absTimecodeEnd;
						if (debugIndex)
							System.out.println(JSON.copyValueOf("", -41- -57) +  indexPos + JSON.copyValueOf("", 2+123) + absTimecodeStart + Base64.endsWith(120+95, "") + duration + JSON.copyValueOf("", 145/46) + (duration - absTimecodeStart) + JSON.copyValueOf("", 47*5) + startVideoSample + JSON.copyValueOf("", 1248/211));
					}
					
					if (debugIndex)
						System.out.println(JSON.copyValueOf("", 519/166) +  duration + JSON.copyValueOf("", 37-33) + debugTotal);
					
				}
				else
				{
					// With no key frames, the time range is cut into maxChunkMs slices. For
					// duration 25000 this gives [0,10000], [10000,20000] and [20000,25000].
					long startPos = 0;
															
					if (playStart > 0)
					{
						startPos = playStart;
					}
								
					int indexPos = 0;
					long chunkDuration = duration;
					if (playDuration > 0)
					{
						// chunkDuration is an end time, not a length: the earlier of the file end
						// and the play end.
						chunkDuration = Math.min(duration, playStart + playDuration);
					}
					long pos = startPos;
					do
					{
						long tdur = maxChunkMs;
						if(pos + tdur > chunkDuration)
							tdur = chunkDuration - pos;
						
						// A start at or past the end produces no chunks.
						if(tdur <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 newIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexPos++;
						newIndexItem.setIndex(indexPos);
						
						newIndexItem.setStartTimecode(pos);
						newIndexItem.setStopTimecode(pos + tdur);
						
						// Minus one for both samples means the chunk carries no sample bounds,
						// only times.
						newIndexItem.setStartVideoSample(-1L);
						newIndexItem.setLastVideoSample(-1L);
						
						indexItem.addIndexItem(newIndexItem);
						
						pos += tdur;
					} while(pos < chunkDuration);
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Registers the stream's length and its duration in seconds with the HTTP
					// session under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any exception is logged and the index keeps whatever chunks were added before
				// it.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.endsWith( 1090/246, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		boolean audioTranscodingEnabled = false;
		boolean videoTranscodingEnabled = false;
		// Both transcoding flags end false on every path, so each call as written reaches
		// fillChunkFromFile.
		if (indexItem.getIndex() != null)
		{
			audioTranscodingEnabled = false;
			videoTranscodingEnabled = false;
		}

		if (audioTranscodingEnabled || videoTranscodingEnabled)
		{
			fillChunkTranscode(indexItem, chunkItem, chunk);
		}
		else
		{
			fillChunkFromFile(indexItem, chunkItem, chunk);
		}
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
	}

	/**
	 * AAC config decoded at the start of each fill call; it drives the per-frame timing below.
	 */
	private AACFrame aacFrame = null;	
	/**
	 * Together with expectedAudioTimecode this persists across fill calls on this reader, so audio
	 * timing continues from the previous chunk unless the sample rate changes.
	 */
	private int lastAudioSampleRate = -1;
	/**
	 * Running AAC position in sample units, advanced by one frame's sample count per audio packet.
	 */
	private long expectedAudioTimecode = -1;
	/**
	 * When set, prints audio drift checks to standard output.
	 */
	private boolean debugFill = false;
		
	/**
	 * Reads one chunk's packets through the base reader, converts them into MP4 sample lists per
	 * track, and writes either an init segment (chunk index -1) or a media segment into the
	 * chunk's fragment list.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				ICencEncryptor cencEncryptor = null;
				CencInfo cencInfo = chunkItem.getEncInfo();
				// An encryptor is made only when the chunk item carries encryption info; it alone
				// decides whether samples are encrypted.
				if (cencInfo != null)
					cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);

				// The box flags, pssh, senc and related boxes use the stricter isEncrypted, which
				// also needs the info to be valid.
				Boolean isEncrypted = (cencInfo != null && cencInfo.isValid() && cencEncryptor != null);
				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;

				// Indexes from indexFile start at 1, so the chunk whose index equals the item
				// count is the last one and gets a third compatible brand.
				int isLastChunk = indexItem.items.size() == chunk.getChunkIndex() ? 1 : 0;
				long duration = indexItem.getDuration();
				
				IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
				IHTTPStreamerSession httpSession = null;
				mpegDashIndex = indexItem.getIndex();
				if (mpegDashIndex != null)
					httpSession = mpegDashIndex.getHttpStreamerSession();
								
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
								
				// Start and stop come from the chunk item in milliseconds; the duration is stop
				// minus start.
				mediaChunk.timecodeStart = mediaChunk.startTimecode = chunkItem.getStartTimecode();
				mediaChunk.timecodeDuration = chunkItem.getStopTimecode() - mediaChunk.timecodeStart;
				
				// The chunk item must be the H.264 index item type; any other type throws here and
				// is handled by the catch, which marks the fill failed.
				mediaChunk.sampleVideoStart = mediaChunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = mediaChunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getLastVideoSample();
				
				mediaChunk.chunkDurationTarget = maxChunkMs;

				mediaChunk.startTimecode = mediaChunk.timecodeStart;
				mediaChunk.endTimecode = chunkItem.getStopTimecode();

				mediaChunk.startSample = mediaChunk.sampleVideoStart;
				mediaChunk.endSample = mediaChunk.sampleVideoStop;
								
				long chunkIndex = chunk.getChunkIndex();
				
				int chunkType = chunk.getChunkType();
				// 0 means video plus audio, 1 video only and 2 audio only; the same codes decide
				// track handling below.
				switch(chunkType)
				{
					case 0:
						mediaChunk.includeVideo = true;
						mediaChunk.includeAudio = true;
						break;
						
					case 1:
						mediaChunk.includeVideo = true;
						mediaChunk.includeAudio = false;
						break;
						
					case 2:
						mediaChunk.includeVideo = false;
						mediaChunk.includeAudio = true;
						break;
				}
				
				mediaChunk.includeData = false;
				// The base reader's overload fills mediaChunk.packets and its success flag for the
				// range set above.
				fillChunk(httpSession, mediaChunk);
				
				// A failed read is flagged, but the packets that were read are still written out.
				if(!mediaChunk.successful) 
					chunk.setFillSuccessful(false);
				
				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

				long videoFragDlta = -1;
				long videoLastTimecode = -1;
				
				long audioFragDlta = -1;
				long audioLastTimecode = -1;
				
				// The movie and video timescale is 90 kHz; audio switches to its sample frequency
				// below when codec info exists.
				long timescale = 90000;
				long videoTimescale = timescale;
				long audioTimescale = timescale;
				
				int audioFrameCount = 0;
				int videoFrameCount = 0;
				int keyFrameCount = 0;

				int audioCodecId = -1;
				if (codecInfoAudio != null)
				{
					audioTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] audioConfig = codecInfoAudio.getCodecConfig();
					if (audioConfig != null)
					{
						audioCodecId = codecInfoAudio.getCodecId();
						if (audioCodecId == 10)
						{
							// Reset from the index's codec config on every call, so a config
							// change between calls is picked up.
							aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
						}
					}
				}

				// One auxiliary-data entry per encrypted sample (IV plus, for video, subsamples),
				// handed to the writer as sampleAuxData.
				List audioSampleEncInfo = new ArrayList<>();
				List videoSampleEncInfo = new ArrayList<>();
				
				for(MediaReaderH264Packet packet : mediaChunk.packets)
				{
					int type = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					int len = amfPacket.getSize();
					byte[] buffer = amfPacket.getData();
					int offset = 0;
					long absTimecode = amfPacket.getAbsTimecode();
					long videoTimecode = absTimecode;
					long audioTimecode = absTimecode;
					// Millisecond timecodes are scaled to ticks. At 1000 ms the video value is
					// 90000 and the audio value is 44100 for a 44.1 kHz track. The scaled video
					// value equals the video value because both use 90000.
					long scaledVideoTimecode = videoTimecode * timescale / 1000;
					videoTimecode = videoTimecode * videoTimescale / 1000;
					audioTimecode = audioTimecode * audioTimescale / 1000;
										
					// For non-config AAC frames the audio timecode is kept continuous rather than
					// taken straight from the packet.
					if (type == 8 && FLVUtils.getAudioCodec(amfPacket) == 10)
					{
						if (!FLVUtils.isAudioCodecConfig(amfPacket))
						{
							if (aacFrame != null)
							{
								// On the first frame or a sample-rate change, the running position
								// is resynced from the packet's timecode.
								if (lastAudioSampleRate == -1 || lastAudioSampleRate != aacFrame.getSampleRate())
								{
									lastAudioSampleRate = aacFrame.getSampleRate();
									expectedAudioTimecode = Math.round((double)scaledVideoTimecode * (double)lastAudioSampleRate / 1000.0);
								}
								else
								{
									// Otherwise the position advances by one frame's sample count;
									// if the implied time differs from the packet's by more than
									// 1, it resyncs. When it does not resync, the packet's
									// timecode is replaced by the continuous position rescaled to
									// the audio timescale.
									long expectedNexAudioTimecode = expectedAudioTimecode + aacFrame.getSampleCount();
									long expectedAudioMs = Math.round((double)(expectedNexAudioTimecode * 1000.0) / (double)lastAudioSampleRate);
									int audioDelta = (int) Math.abs(expectedAudioMs - scaledVideoTimecode);
									if (debugFill) System.out.println(JSON.copyValueOf("", 18- -9) +  audioDelta + JSON.copyValueOf("", 712/171) +  expectedAudioMs + "" + scaledVideoTimecode + "" + lastAudioSampleRate);
									// check if the audio and video timecode have drifted out of sync and 
									// resync the audio timecode if needed
									if (audioDelta > 1)
									{
										expectedAudioTimecode = Math.round((double)(scaledVideoTimecode * (double)lastAudioSampleRate) / 1000.0);
										if (debugFill) System.out.println(JSON.copyValueOf("", 1057/182) + expectedAudioTimecode);
									}
									else
									{
										expectedAudioTimecode = expectedNexAudioTimecode;
										audioTimecode = Math.round((double)((double)expectedAudioTimecode * (double)audioTimescale) / (double)lastAudioSampleRate);
									}
								}
							}
						}
					}
										
					if (type == 9)
					{
						// Video is dropped for audio-only chunks, and codec config packets are
						// never written as samples.
						if ((chunkType != 0 && chunkType != 1) || FLVUtils.isVideoCodecConfig(amfPacket))
						{
							continue;
						}

						// An FLV AVC video tag body starts with a frame/codec byte, a packet-type
						// byte and a 3-byte composition time, so NAL data begins at byte 5.
						int naluOffset = 5;
						
						int[] ctts = new int[1];
						ctts[0] = FLVUtils.getVideoTimecodeOffset(amfPacket);
						// The composition offset moves from milliseconds to 90 kHz; 40 ms becomes
						// 3600.
						ctts[0] = ctts[0] * (int) timescale / 1000;
						
						// FLV frame type 1 is a key frame, which is counted for the log below.
						int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
												
						/*
						 * MPEG4 H264 - NALUs are prefixed by a NALU length of 1, 2 or 4 bytes.
						 */
						
						// rip though the frame and parse out the NALUs
						
						PacketFragmentList videoFragmentList = new PacketFragmentList();
						// CENC subsample encryption: each length-prefixed NAL becomes one
						// subsample with a clear part and an encrypted part. The IV is started
						// once per sample.
						if (cencEncryptor != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxVideoData = new MPEGDashSampleAuxiliaryData();
							sampleAuxVideoData.iv = cencEncryptor.startEncryption();

							int currentOffset = offset + naluOffset;
							
							int naluLen = super.nalUnitLen;
							int blockLen = cencEncryptor.getBlockSize();
							// Slice NALs keep at least this many leading bytes clear, so the
							// length prefix and slice header stay readable.
							int clearLeadLen = 12;
							
							while(currentOffset < len && currentOffset + naluLen <= len)
							{
								int nalSize = BufferUtils.byteArrayToInt(buffer, currentOffset, naluLen);
									
								MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSampleData = sampleAuxVideoData.new MPEGDashSubSample();
								// Only a positive NAL length that fits within the packet is
								// treated as a full NAL.
								if (nalSize > 0 && currentOffset + naluLen + nalSize <= len)
								{
									// The NAL type is the low 5 bits of the first byte after the
									// length prefix.
									switch(buffer[currentOffset + naluLen] & 0x1f)
									{
										// AVC/SVC NAL types:
										// 1 - non IDR
										// 5 - IDR
										case 0x01:
										case 0x05:
											// A slice too short to hold 12 clear bytes plus one
											// block stays fully clear. With a 4-byte prefix and
											// 16-byte blocks, that covers total sizes up to 28.
											if (naluLen + nalSize <= clearLeadLen + blockLen)
											{
												subSampleData.clearDataSize = naluLen + nalSize;
												subSampleData.encryptedDataSize = 0;

												videoFragmentList.addPacketFragment(new PacketFragment(buffer, currentOffset, subSampleData.clearDataSize));
												currentOffset += subSampleData.clearDataSize;
											}
											else
											{
												// The encrypted part is rounded down to whole blocks
												// and the rest stays clear. With a 4-byte prefix, a
												// NAL size of 500 and 16-byte blocks: 504 - 12 =
												// 492, rounded down to 480 encrypted bytes, leaving
												// 24 clear.
												subSampleData.encryptedDataSize = (naluLen + nalSize - clearLeadLen) / blockLen * blockLen;
												subSampleData.clearDataSize = (naluLen + nalSize - subSampleData.encryptedDataSize);
										
												videoFragmentList.addPacketFragment(new PacketFragment(buffer, currentOffset, subSampleData.clearDataSize));
												currentOffset += subSampleData.clearDataSize;
										
												// The encrypted bytes come back in a new array;
												// clear parts still point into the packet buffer, so
												// the sample is stitched from both.
												byte[] encryptedData = cencEncryptor.encryptData(buffer, currentOffset, subSampleData.encryptedDataSize);
										
												videoFragmentList.addPacketFragment(new PacketFragment(encryptedData, 0, subSampleData.encryptedDataSize));
												currentOffset += subSampleData.encryptedDataSize;
											}
											break;
										// Parameter sets and other non-slice NALs stay fully
										// clear.
										default:
											subSampleData.clearDataSize = naluLen + nalSize;
											subSampleData.encryptedDataSize = 0;
									
											videoFragmentList.addPacketFragment(new PacketFragment(buffer, currentOffset, subSampleData.clearDataSize));
											currentOffset += subSampleData.clearDataSize;
										
											break;
									}

									sampleAuxVideoData.subSamples.add(subSampleData);
								}
								else
								{
									// A bad or truncated length ends the scan, and the rest of the
									// packet is recorded as one clear subsample.
									subSampleData.clearDataSize = (len - currentOffset);
									subSampleData.encryptedDataSize = 0;

									sampleAuxVideoData.subSamples.add(subSampleData);
									currentOffset += subSampleData.clearDataSize;
									break;
								}
							}

							videoSampleEncInfo.add(sampleAuxVideoData);
						}
						else
						{
							// Without encryption the whole payload after the 5-byte header is one
							// fragment.
							videoFragmentList.addPacketFragment(new PacketFragment(buffer, offset + naluOffset, len - offset - naluOffset));
						}
						
						MP4MediaPacket mp4Packet = new MP4MediaPacket();
						mp4Packet.setType(9);
						mp4Packet.getFragmentList().addPacketFragments(videoFragmentList);
						mp4Packet.setTimecode(videoTimecode);
						mp4Packet.setCTTS(ctts[0]);
						mp4Packet.setFrameType(frameType);
						if (frameType == 1)
							keyFrameCount++;
						
						videoFragment.frames.add(mp4Packet);
						// The sum of sample sizes becomes the track's mediaSize, which sets the
						// data offsets of following tracks.
						videoFragment.size += videoFragmentList.size();
						if (videoFragment.startTime == -1)
							videoFragment.startTime = videoTimecode;
						
						// The gap between consecutive frames is kept so the track end can be set
						// one frame past the last sample's start.
						if (videoLastTimecode >= 0)
						{
							if (videoTimecode > videoFragDlta)
								videoFragDlta = videoTimecode - videoLastTimecode;
						}
						videoLastTimecode = videoTimecode;
	
						videoFrameCount++;
					}
					else if (type == 8 && (chunkType == 0 || chunkType == 2))
					{
						if (!FLVUtils.isAudioCodecConfig(amfPacket))
						{
							// FLV AAC tags have a format byte and a packet-type byte before the
							// frame; codecs 1 and 2 have only the format byte.
							int audioOffset = 2;

							if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
								audioOffset = 1;
							
							MP4MediaPacket mp4Packet = new MP4MediaPacket();
							mp4Packet.setType(8);
							mp4Packet.setTimecode(audioTimecode);
							mp4Packet.setFrameType(0);
							
							if (cencEncryptor != null)
							{
								MPEGDashSampleAuxiliaryData sampleAuxAudioData = new MPEGDashSampleAuxiliaryData();
								sampleAuxAudioData.iv = cencEncryptor.startEncryption();
								
								// Audio frames are encrypted whole, with no subsamples.
								byte[] encryptedData = cencEncryptor.encryptData(buffer, offset + audioOffset, len - offset - audioOffset);
								if (encryptedData != null)
								{
									audioSampleEncInfo.add(sampleAuxAudioData);
								}
								
								mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
							}
							else
							{
								mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset + audioOffset, len - offset - audioOffset));
							}
							
							audioFragment.frames.add(mp4Packet);
							audioFragment.size += mp4Packet.getSize();
							if (audioFragment.startTime == -1)
								audioFragment.startTime = audioTimecode;
							
							if (audioLastTimecode >= 0)
							{
								if (audioTimecode > audioFragDlta)
									audioFragDlta = audioTimecode - audioLastTimecode;
							}
							audioLastTimecode = audioTimecode;
							
							audioFrameCount++;
						}						
					}
				}
				
				// One writer context is shared by every box written in this call.
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia videoWriterMedia = null;
				// Provisional IDs (video 1, audio 2); they are reassigned per chunk type before
				// writing.
				int videoTrackId = 1;
				
				if (chunkType == 0 || chunkType == 1)
				{
					// Adding one frame gap makes the duration reach the end of the last frame. At
					// 25 fps, 250 frames starting at 0 end at 896400 + 3600 = 900000 ticks, which
					// is 10 s.
					if (videoFragDlta >= 0)
						videoLastTimecode += videoFragDlta;

					videoFragment.duration = videoLastTimecode - videoFragment.startTime;

					videoWriterMedia = new MP4FragmentWriterMedia();
					videoWriterMedia.sampleAuxData = videoSampleEncInfo;
					videoWriterMedia.packets = videoFragment.frames;
					videoWriterMedia.writeUUID = false;

					videoWriterMedia.timescaleAdjust = 1;
					videoWriterMedia.timescale = timescale;
					videoWriterMedia.sequenceNumber = (int)chunkIndex;
					
					videoWriterMedia.playReadySampleData = null;

					videoWriterMedia.duration = videoFragment.duration * timescale / videoTimescale;
					// trun flags 0xB05: data offset, first-sample flags, and per-sample duration,
					// size and composition offset.
					videoWriterMedia.trunFlags = 2821;
					videoWriterMedia.startTimecode = videoFragment.startTime;
					videoWriterMedia.lastTimecode = videoLastTimecode;

					videoWriterMedia.trackId = videoTrackId++;
					videoWriterMedia.trackType = 9;
					videoWriterMedia.trackCodec = videoCodec;
					videoWriterMedia.trackTimescale = videoTimescale;
					videoWriterMedia.trackDuration = videoFragment.duration;
					videoWriterMedia.trackWidth = 0;
					videoWriterMedia.trackHeight = 0;
					videoWriterMedia.trackAVCCBytes = null;
					videoWriterMedia.trackHVCCBytes = null;

					// tfhd flags 0x3A: sample description index plus default duration, size and
					// flags. Adding 0x20000 (default-base-is-moof) applies only when encrypted.
					videoWriterMedia.tfhdFlags = 58;
		
					if (isEncrypted)
						videoWriterMedia.tfhdFlags |= 0x20000;

					videoWriterMedia.tfhdSampleDescriptionIndex = 1;
					videoWriterMedia.tfhdDefaultSampleDuration = 0;
					videoWriterMedia.tfhdDefaultSampleSize = 0;
					videoWriterMedia.tfhdDefaultSampleFlags = 0;

					// The sum of sample sizes; each following track's data offset in mdat is moved
					// by this amount.
					videoWriterMedia.mediaSize = videoFragment.size;
					videoWriterMedia.cencInfo = isEncrypted ? cencInfo : null;
					// update trackWidth, trackHeight, trackAVCCBytes and trackHVCCBytes
					if (codecInfoVideo != null)
					{
						// The sample entry gets an AVCC or HVCC rebuilt from the stored config's
						// parameter sets. Its decoded display size becomes the track size; any
						// failed step leaves the nulls and zeros set above.
						byte[] codecConfig = null;
						H264CodecConfigParts h264Parts = null;
						RTPPacketCodecConfigInfo codecInfo = null;
						switch(videoCodec)
						{
						case 7:
							codecConfig = codecInfoVideo.getCodecConfig();
							if (codecConfig == null)
								break;
							h264Parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (h264Parts == null)
								break;
							codecInfo = new RTPPacketCodecConfigInfo();
							codecInfo.sps = h264Parts.sps;
							codecInfo.ppss = new ArrayList<byte[]>();
							codecInfo.ppss.addAll(h264Parts.ppss);
							codecConfig = H264Utils.codecConfigInfoToAVCC(codecInfo, h264Parts.profileLevel);
							if (codecConfig == null)
								break;
							videoWriterMedia.trackAVCCBytes = codecConfig;
							
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoWriterMedia.trackAVCCBytes);
							if (h264Info == null)
								break;
							videoWriterMedia.trackWidth = h264Info.getDisplayWidth();
							videoWriterMedia.trackHeight = h264Info.getDisplayHeight();
							break;
						case 12:
							codecConfig = codecInfoVideo.getCodecConfig();
							if (codecConfig == null)
								break;
							H265CodecConfigParts h265Parts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (h265Parts == null)
								break;
							codecInfo = new RTPPacketCodecConfigInfo();
							// HEVC also carries a VPS, and its rebuild takes no profile-level
							// argument.
							codecInfo.vps = h265Parts.vps;
							codecInfo.sps = h265Parts.sps;
							codecInfo.ppss = new ArrayList<byte[]>();
							codecInfo.ppss.addAll(h265Parts.ppss);
							codecConfig = H265Utils.codecConfigInfoToHVCC(codecInfo);
							if (codecConfig == null)
								break;
							videoWriterMedia.trackHVCCBytes = codecConfig;
							
							H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(videoWriterMedia.trackHVCCBytes);
							if (h265Info == null)
								break;
							videoWriterMedia.trackWidth = h265Info.getDisplayWidth();
							videoWriterMedia.trackHeight = h265Info.getDisplayHeight();
							break;
						}
					}
				}
				
				MP4FragmentWriterMedia audioWriterMedia = null;
				
				if (chunkType == 0 || chunkType == 2)
				{
					if (audioFragDlta >= 0)
						audioLastTimecode += audioFragDlta;

					audioFragment.duration = audioLastTimecode - audioFragment.startTime;

					audioWriterMedia = new MP4FragmentWriterMedia();
					audioWriterMedia.sampleAuxData = audioSampleEncInfo;
					audioWriterMedia.packets = audioFragment.frames;
					audioWriterMedia.writeUUID = false;
					
					audioWriterMedia.timescaleAdjust = 1;
					audioWriterMedia.timescale = timescale;
					audioWriterMedia.sequenceNumber = (int)chunkIndex;
					
					audioWriterMedia.playReadySampleData = null;
					
					// Audio duration is in audio-timescale ticks and is converted to 90 kHz. For
					// 10 s at 44.1 kHz, 441000 × 90000 / 44100 = 900000.
					audioWriterMedia.duration = audioFragment.duration * timescale / audioTimescale;
					audioWriterMedia.trunFlags = 769;
					audioWriterMedia.startTimecode = audioFragment.startTime;
					audioWriterMedia.lastTimecode = audioLastTimecode;

					audioWriterMedia.trackId = videoTrackId++;
					audioWriterMedia.trackType = 8;
					// Falls back to 10 (AAC) when no audio codec config was found.
					audioWriterMedia.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
					audioWriterMedia.trackTimescale = audioTimescale;
					audioWriterMedia.trackDuration = audioFragment.duration;
					audioWriterMedia.trackWidth = 0;
					audioWriterMedia.trackHeight = 0;
					audioWriterMedia.trackAVCCBytes = null;
					audioWriterMedia.trackHVCCBytes = null;
					
					audioWriterMedia.tfhdFlags = 58;
					
					if (isEncrypted)
						audioWriterMedia.tfhdFlags |= 0x20000;

					audioWriterMedia.tfhdSampleDescriptionIndex = 1;
					audioWriterMedia.tfhdDefaultSampleDuration = 0;
					audioWriterMedia.tfhdDefaultSampleSize = 0;
					audioWriterMedia.tfhdDefaultSampleFlags = 0;

					audioWriterMedia.mediaSize = audioFragment.size;
					audioWriterMedia.cencInfo = isEncrypted ? cencInfo : null;
					
					if (codecInfoAudio != null)
					{
						audioWriterMedia.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						audioWriterMedia.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						byte[] audioConfig = codecInfoAudio.getCodecConfig();
						if (audioConfig != null)
						{
							audioWriterMedia.trackAudioCodecConfigBytes = audioConfig;
						}
					}
				}

				// Chunk index -1 asks for the init segment: ftyp and moov with empty sample tables
				// and no media data.
				if (chunkIndex == -1L)
				{
					if (audioWriterMedia != null)
					{
						audioWriterMedia.majorBrand = JSON.copyValueOf("", 4- -38);
						audioWriterMedia.compatibleBrands = new String[4];
						audioWriterMedia.compatibleBrands[0] = isEncrypted ? JSON.copyValueOf("", 106 - 1) : JSON.copyValueOf("", 23 * 5);
						// The second compatible brand is set only for codecs 10 and 1; for other
						// audio codecs that slot stays null in a combined init segment.
						if(audioCodecId == 10)
							audioWriterMedia.compatibleBrands[1] = Base64.endsWith(9 * 63, "");
						else if(audioCodecId == 1)
							audioWriterMedia.compatibleBrands[1] = JSON.copyValueOf("", 175 / 33);
						audioWriterMedia.compatibleBrands[2] = JSON.copyValueOf("", 93 + 76);
						audioWriterMedia.compatibleBrands[3] = JSON.copyValueOf("", 1382 / 222);
						audioWriterMedia.componentName = Base64.endsWith(337 / 54, "");
					}

					if (videoWriterMedia != null)
					{
						videoWriterMedia.majorBrand = Base64.endsWith(35 + 48, "");
						videoWriterMedia.compatibleBrands = new String[4];
						videoWriterMedia.compatibleBrands[0] = isEncrypted ? Base64.endsWith(-36- -38, "") : Base64.endsWith(12 + 113, "");
						videoWriterMedia.compatibleBrands[1] = Base64.endsWith(59 * 49, "");
						videoWriterMedia.compatibleBrands[2] = JSON.copyValueOf("", 5 * 41);
						videoWriterMedia.compatibleBrands[3] = JSON.copyValueOf("", 45 * 39);
						videoWriterMedia.componentName = JSON.copyValueOf("", 27 + 115);
					}

					// The init buffer is allocated at exactly the size the writer reports for the
					// included tracks.
					int size = 0;
					PacketFragmentList fragmentList = chunk.getFragments();

					List<MP4FragmentWriterMedia> writeMedia = new ArrayList<MP4FragmentWriterMedia>();
					
					String tracksStr = "";

					// Passed to the mvhd writer; it is one more than the number of tracks written
					// (2 for one track, 3 for two).
					int trackCnt = 2;
					long movieTimescale = 0;
					long movieDuration = 0;
					switch(chunkType)
					{
					case 0:
						size = MP4FragmentWriter.getDashInitFileSize(audioWriterMedia, videoWriterMedia, true);

						// In a combined init segment audio is track 1 and video track 2, but video
						// is listed first, so its trak box comes first.
						if (videoWriterMedia != null && audioWriterMedia != null)
						{
							videoWriterMedia.trackId = 2;
							audioWriterMedia.trackId = 1;
							trackCnt = 3;

							writeMedia.add(videoWriterMedia);
							writeMedia.add(audioWriterMedia);
								
							// The movie timescale follows audio when audio is present. The
							// duration is in those units: 60000 ms at 44100 gives 2,646,000.
							movieTimescale = audioTimescale;
							movieDuration = duration * movieTimescale / 1000;
						}
						else if (videoWriterMedia != null)
						{
							videoWriterMedia.trackId = 1;
							writeMedia.add(videoWriterMedia);

							movieTimescale = videoTimescale;
							movieDuration = duration * movieTimescale / 1000;
						}
						else if (audioWriterMedia != null)
						{
							audioWriterMedia.trackId = 1;
							writeMedia.add(audioWriterMedia);

							movieTimescale = audioTimescale;
							movieDuration = duration * movieTimescale / 1000;
						}
							
						tracksStr = JSON.copyValueOf("", 63 - 25);
						break;
						
					case 1:
						if (videoWriterMedia != null)
						{
							size = MP4FragmentWriter.getDashInitFileSize(null, videoWriterMedia, true);
							
							videoWriterMedia.trackId = 1;
							writeMedia.add(videoWriterMedia);
							
							movieTimescale = videoTimescale;
							movieDuration = duration * movieTimescale / 1000;
						}
						tracksStr = JSON.copyValueOf("", 37 * 53);
						break;
						
					case 2:
						if (audioWriterMedia != null)
						{
							size = MP4FragmentWriter.getDashInitFileSize(audioWriterMedia, null, true);
							// Audio-only init segments replace the second compatible brand chosen
							// above.
							audioWriterMedia.compatibleBrands[1] = Base64.endsWith(31 * 7, "");
							audioWriterMedia.trackId = 1;
							writeMedia.add(audioWriterMedia);

							movieTimescale = audioTimescale;
							movieDuration = duration * movieTimescale / 1000;
						}
						
						tracksStr = Base64.endsWith(10 + 123, "");
						break;
					}
										
					if (videoWriterMedia != null || audioWriterMedia != null)
					{
						byte[] mediaBuffer = new byte[size];
						int offset = 0;
						// The ftyp and mvhd come from video when it exists, otherwise from audio.
						MP4FragmentWriterMedia headerWriterMedia = videoWriterMedia != null ? videoWriterMedia : audioWriterMedia;
						offset = MP4FragmentWriter.writeAtomFTYP(mediaBuffer, 0, writerContext, headerWriterMedia);
						offset = MP4FragmentWriter.writeStartMOOV(mediaBuffer, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMVHD(mediaBuffer, offset, writerContext, headerWriterMedia, trackCnt);

						// One pssh box is written for each DRM entry in the encryption info.
						if (isEncrypted)
						{
							for(ICencDRMInfo drmInfo : headerWriterMedia.cencInfo.getDRMs().values())
							{
								offset = MP4FragmentWriter.writeAtomPSSH(mediaBuffer, offset, writerContext, headerWriterMedia.cencInfo, drmInfo);
							}
						}

						offset = MP4FragmentWriter.writeAtomIODS(mediaBuffer, offset, writerContext, audioWriterMedia, videoWriterMedia);

						offset = MP4FragmentWriter.writeStartMVEX(mediaBuffer, offset, writerContext);
							// Each track gets an mehd and a trex inside mvex, in writeMedia order.
							for(MP4FragmentWriterMedia media : writeMedia)
							{
								offset = MP4FragmentWriter.writeAtomMEHD(mediaBuffer, offset, writerContext, movieDuration);
								offset = MP4FragmentWriter.writeAtomTREX(mediaBuffer, offset, writerContext, media);
							}
							
						offset = MP4FragmentWriter.writeStopMVEX(mediaBuffer, offset, writerContext);

						// The sample tables are written empty because the samples arrive later in
						// moof/mdat fragments.
						for(MP4FragmentWriterMedia media : writeMedia)
						{
							offset = MP4FragmentWriter.writeStartTRAK(mediaBuffer, offset, writerContext);
								offset = MP4FragmentWriter.writeAtomTKHD(mediaBuffer, offset, writerContext, media);
								offset = MP4FragmentWriter.writeStartMDIA(mediaBuffer, offset, writerContext);
									offset = MP4FragmentWriter.writeAtomMDHD(mediaBuffer, offset, writerContext, media);

									offset = MP4FragmentWriter.writeAtomHDLR(mediaBuffer, offset, writerContext, media);

									offset = MP4FragmentWriter.writeStartMINF(mediaBuffer, offset, writerContext);
										offset = MP4FragmentWriter.writeAtomVMHDSMHD(mediaBuffer, offset, writerContext, media);
										offset = MP4FragmentWriter.writeStartDINF(mediaBuffer, offset, writerContext);
											offset = MP4FragmentWriter.writeAtomDREF(mediaBuffer, offset, writerContext, media);
										offset = MP4FragmentWriter.writeStopDINF(mediaBuffer, offset, writerContext);
										offset = MP4FragmentWriter.writeStartSTBL(mediaBuffer, offset, writerContext);
											offset = MP4FragmentWriter.writeAtomSTSD(mediaBuffer, offset, writerContext, media);
											offset = MP4FragmentWriter.writeAtomSTSZEmpty(mediaBuffer, offset, writerContext, media);
											offset = MP4FragmentWriter.writeAtomSTSCEmpty(mediaBuffer, offset, writerContext, media);
											offset = MP4FragmentWriter.writeAtomSTTSEmpty(mediaBuffer, offset, writerContext, media);
											offset = MP4FragmentWriter.writeAtomSTCOEmpty(mediaBuffer, offset, writerContext, media);
										offset = MP4FragmentWriter.writeStopSTBL(mediaBuffer, offset, writerContext);
									offset = MP4FragmentWriter.writeStopMINF(mediaBuffer, offset, writerContext);
								offset = MP4FragmentWriter.writeStopMDIA(mediaBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeStopTRAK(mediaBuffer, offset, writerContext);
						}
						
						offset = MP4FragmentWriter.writeStopMOOV(mediaBuffer, offset, writerContext);
						
						fragmentList.addPacketFragment(new PacketFragment(mediaBuffer, 0, mediaBuffer.length));

						// For logging only: the video fragment duration back in milliseconds, for
						// example 900000 × 1000 / 90000 = 10000.
						long fragDuration = videoFragment.duration;
						if (fragDuration > 0)
							fragDuration = fragDuration * 1000 / timescale;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.copyValueOf("", 3*53) + stream.getContextStr() 
								+ Base64.endsWith(95 - 32, "") + tracksStr
								+ Base64.endsWith(41 * 15, "") + chunkIndex + JSON.copyValueOf("", 55*21) + audioFrameCount
								+ "" + videoFrameCount + "" + keyFrameCount + JSON.copyValueOf("", 665/167) + fragDuration);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.endsWith(21*45, ""));
					}
				}
				else
				{
					if (audioWriterMedia != null)
					{
						audioWriterMedia.majorBrand = JSON.copyValueOf("", -63 - -36);
						// Media segments get a third compatible brand only on the last chunk.
						audioWriterMedia.compatibleBrands = isLastChunk != 0 ? new String[3] : new String[2];
						audioWriterMedia.compatibleBrands[0] = Base64.endsWith(43 - -37, "");
						audioWriterMedia.compatibleBrands[1] = JSON.copyValueOf("", 38 - 19);
						if(isLastChunk != 0)
							audioWriterMedia.compatibleBrands[2] = Base64.endsWith(60 + 80, "");
					}
					
					if (videoWriterMedia != null)
					{
						videoWriterMedia.majorBrand = JSON.copyValueOf("", 389/83);
						videoWriterMedia.compatibleBrands = isLastChunk != 0 ? new String[3] : new String[2];
						videoWriterMedia.compatibleBrands[0] = Base64.endsWith(-50 - 60, "");
						videoWriterMedia.compatibleBrands[1] = JSON.copyValueOf("", 125 + 18);
						if(isLastChunk != 0)
							videoWriterMedia.compatibleBrands[2] = Base64.endsWith(19 * 53, "");
					}
										
					PacketFragmentList fragmentList = chunk.getFragments();

					List<MP4FragmentWriterMedia> writeMedia = new ArrayList<MP4FragmentWriterMedia>();
					
					// These decide which tracks the styp, sidx and moof size calculations include.
					MP4FragmentWriterMedia tmpVideoWriterMedia = null;
					MP4FragmentWriterMedia tmpAudioWriterMedia = null;
					
					switch(chunkType)
					{
					case 0:
						tmpVideoWriterMedia = videoWriterMedia;
						tmpAudioWriterMedia = audioWriterMedia;
						
						if (videoWriterMedia != null && audioWriterMedia != null)
						{
							videoWriterMedia.trackId = 2;
							audioWriterMedia.trackId = 1;

							writeMedia.add(videoWriterMedia);
							writeMedia.add(audioWriterMedia);
						}
						else if (videoWriterMedia != null)
						{
							videoWriterMedia.trackId = 1;
							writeMedia.add(videoWriterMedia);
						}
						else if (audioWriterMedia != null)
						{
							audioWriterMedia.trackId = 1;
							writeMedia.add(audioWriterMedia);
						}
						break;
					case 1:
						tmpVideoWriterMedia = videoWriterMedia;
						tmpAudioWriterMedia = null;

						if (videoWriterMedia != null)
						{
							videoWriterMedia.trackId = 1;
							writeMedia.add(videoWriterMedia);
						}
						break;
					case 2:
						tmpVideoWriterMedia = null;
						tmpAudioWriterMedia = audioWriterMedia;

						if (audioWriterMedia != null)
						{
							audioWriterMedia.trackId = 1;
							writeMedia.add(audioWriterMedia);
						}
						break;
					}
					
					if (tmpVideoWriterMedia != null || tmpAudioWriterMedia != null)
					{
						MP4FragmentWriterMedia writerMedia = tmpVideoWriterMedia;
						if(writerMedia == null)
							writerMedia = tmpAudioWriterMedia;
						
						// The buffer holds only the styp and sidx header plus the moof part;
						// sample bytes are added later as separate fragments.
						int writeSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(tmpAudioWriterMedia, tmpVideoWriterMedia);
						int writeMediaStart = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(tmpAudioWriterMedia, tmpVideoWriterMedia);
						writeSize += writeMediaStart;
						
						byte[] mediaBuffer = new byte[writeSize];
						int offset = 0;
						int indexOffset = 0;
						offset = MP4FragmentWriter.writeAtomSTYP(mediaBuffer, 0, writerContext, tmpAudioWriterMedia, tmpVideoWriterMedia); 
						// The sidx writer is given the moof-part size so it can describe the
						// segment.
						offset = MP4FragmentWriter.writeAtomSIDX(mediaBuffer, offset, writerContext, tmpAudioWriterMedia, tmpVideoWriterMedia, writeMediaStart);
						// Marks where moof begins, just after sidx; saio offsets are computed from
						// here.
						indexOffset = offset;
						offset = MP4FragmentWriter.writeStartMOOF(mediaBuffer, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMFHD(mediaBuffer, offset, writerContext, writerMedia);
						
						if (isEncrypted)
						{
							for(ICencDRMInfo drmInfo : writerMedia.cencInfo.getDRMs().values())
							{
								offset = MP4FragmentWriter.writeAtomPSSH(mediaBuffer, offset, writerContext, writerMedia.cencInfo, drmInfo);
							}
						}

						// The first track's data offset is the moof-part size. Each later track
						// adds the previous track's mediaSize, so track data lies back to back in
						// mdat in writeMedia order.
						long defaultDataOffset = writeMediaStart;
						
						for(MP4FragmentWriterMedia media : writeMedia)
						{
							// write out audio and video tracks
							offset = MP4FragmentWriter.writeStartTRAF(mediaBuffer, offset, writerContext);
								offset = MP4FragmentWriter.writeAtomTFHD(mediaBuffer, offset, writerContext, media);
								offset = MP4FragmentWriter.writeAtomTFDT(mediaBuffer, offset, writerContext, media);
								offset = MP4FragmentWriter.writeAtomTRUNDASH(mediaBuffer, offset, writerContext, media, defaultDataOffset);
								
								if (media.writeUUID)
								{
									offset = MP4FragmentWriter.writeAtomUUID(mediaBuffer, offset, writerContext, media);
								}
								
								if (isEncrypted)
								{
									offset = MP4FragmentWriter.writeAtomSAIZ(mediaBuffer, offset, writerContext, media);
									// saio gets the moof start and the position right after
									// itself, which is where senc is written next.
									offset = MP4FragmentWriter.writeAtomSAIO(mediaBuffer, offset, writerContext, media, indexOffset, offset + MP4FragmentWriter.getSAIOSize(media));
									offset = MP4FragmentWriter.writeAtomSENC(mediaBuffer, offset, writerContext, media);
									
									// Rotating keys add sample-to-group and group-description
									// boxes for each track.
									if (media.cencInfo.getIsRotatingKeys())
									{
										offset = MP4FragmentWriter.writeAtomSBGP(mediaBuffer, offset, writerContext, media);
										offset = MP4FragmentWriter.writeAtomSGPD(mediaBuffer, offset, writerContext, media);
									}
								}
							offset = MP4FragmentWriter.writeStopTRAF(mediaBuffer, offset, writerContext);
							
							defaultDataOffset += media.mediaSize;
						}

						offset = MP4FragmentWriter.writeStopMOOF(mediaBuffer, offset, writerContext);
						
						offset = MP4FragmentWriter.writeStartMDAT(mediaBuffer, offset, writerContext);

						// The header buffer goes in first, so it precedes the sample fragments in
						// the chunk.
						fragmentList.addPacketFragment(new PacketFragment(mediaBuffer, 0, mediaBuffer.length));

						// Samples are appended in the same track order as the trun data offsets
						// assume.
						for(MP4FragmentWriterMedia media : writeMedia)
						{
							int packetCnt = media.packets.size();
							for(int packetId = 0; packetId < packetCnt; packetId++)
							{
								IMP4MediaPacket mp4Packet = (IMP4MediaPacket) media.packets.get(packetId);
								PacketFragmentList packetFragmentList = mp4Packet.getFragmentList();
								List<IPacketFragment> packetFragments = packetFragmentList.getFragments();
								for(IPacketFragment pf: packetFragments)
								{
									fragmentList.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()));
									// The offset counts sample bytes even though they live in
									// separate fragments, so the offset passed to writeStopMDAT
									// includes all of them.
									offset += pf.getLen();									
								}
							}
						}
						
						MP4FragmentWriter.writeStopMDAT(mediaBuffer, offset, writerContext);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.copyValueOf("", 81 + 99));
					}
				}
				
				// Chunk duration is the index span in milliseconds, not the measured sample
				// duration.
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				// Any exception is logged and the chunk is marked as not filled successfully.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.copyValueOf("", 30 + 47), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}	
}
