/*
 * Builds Smooth Streaming fragment indexes and MP4 fragments from an H.264 MP4 file read through
 * the base media reader. indexEntry has to run first. Under the shared lock it reads the moov atom
 * and fills the entry's audio and video media info, bitrates and codec private data. It also
 * stores sorted maps from relative start time to each fragment's first sample. getAudioFragment
 * and getVideoFragment then look a requested timecode up in those maps, gather the packets up to
 * the next boundary, apply PlayReady encryption or sample info, and pass the frames to
 * createAudioFragment or createVideoFragment, which write the moof and mdat boxes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends the base H.264 HTTP reader with Smooth Streaming indexing. Every read of the container,
 * cursor and file stream happens inside synchronized(this.lock), so concurrent index and fragment
 * requests on one instance are served one at a time.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
    public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;

	public static final int PLAYREADY_BUFFERSIZE = 2048;

	private int defaultChunkDuration = 10000;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int minChunkCount = PLAYLISTCHUNKCOUNT;
	
	/**
	 * Major version of the Smooth Streaming output. Values below 2 make getVideoFragment rewrite
	 * each video sample into delimited NAL units; 2 and above keep the length-prefixed samples.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;

	/**
	 * Copied into openVideoTrack and openAudioTrack by open, so they must be set before open to
	 * choose which tracks the base reader opens.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry publishes the file's length and its duration in seconds to this session
	 * once indexing is done.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds the first keyframe at or after a nonzero play start may lie from that start
	 * before the keyframe just before the start is indexed as well.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * Stays true until init has read its properties from a non-null application context; a missing
	 * context leaves it true, so the next indexEntry call tries again.
	 */
	protected boolean init = true;
	
	/**
	 * Adds the sample descriptor, the key-frame flag and the media packet the data belongs to; the
	 * frame number, track type, data, length and padding go to the base holder.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long frameNum,long sampleDesc,boolean isKey,int trackType,byte[] data,int len,int pad,SmoothStreamingMediaPacket pendingFrame)
		{
			super(frameNum,trackType,data,len,pad);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}
	
	public MediaReaderH264SmoothStreamer()
	{
		super();
	}

	/**
	 * Sets the track flags and cursor type before the base open runs, so they are in place when
	 * the file is opened.
	 */
	@Override
	public void open(String filePath,String cursorType)
	{
		this.openVideoTrack = isSmoothVideo;
		this.openAudioTrack = isSmoothAudio;
		this.setCursorType(0);
		super.open(filePath,cursorType);
	}
	
	/**
	 * Reads optimizeFileReads from four lookups that alternate application and server properties,
	 * each using the current value as its default, so the last lookup that finds its key wins. The
	 * buffer size is read the same way, application first, then server. Example: application says
	 * true and neither server key exists, so the value stays true.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (!this.init)
			return;
		 
		IHTTPStreamerApplicationContext httpApp = entry.getStreamerIndex().getAppContext();
		if (httpApp != null)
		{
			WMSProperties appProperties = httpApp.getProperties();
			WMSProperties serverProperties = httpApp.getAppInstance().getHTTPStreamerProperties();
            
			this.optimizeFileReads = appProperties.getPropertyBoolean(Base64.endsWith(-2 - -44, ""), this.optimizeFileReads);
			this.optimizeFileReads = serverProperties.getPropertyBoolean(JSON.startsWith("", 11 * 33), this.optimizeFileReads);
			this.optimizeFileReads = appProperties.getPropertyBoolean(JSON.startsWith("", 110 - 19), this.optimizeFileReads);
			this.optimizeFileReads = serverProperties.getPropertyBoolean(Base64.endsWith(593 / 178, ""), this.optimizeFileReads);
			
			this.optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.endsWith(1613 / 231, ""), this.optimizeFileReadsBufferSize);
			this.optimizeFileReadsBufferSize = serverProperties.getPropertyInt(Base64.endsWith(46 + 27, ""), this.optimizeFileReadsBufferSize);
						
			this.init = false;
		}
	}
		
	/**
	 * Runs init, then under the lock builds the entry's audio index before its video index. A
	 * track that is missing, or that the entry does not want, clears the entry's audio or video
	 * flag instead. Any exception is logged and swallowed, so the entry can be left partly filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		
		this.init(entry);
		
		synchronized(this.lock)
		{
			try
			{
				// Start and duration are in milliseconds, since they are compared with the
				// cursor's millisecond times below; a duration of 0 or less means play to the end.
				long start = (long)entry.getPlayStart();
				long dur = (long)entry.getPlayDuration();
				
				QTAtommoov moov = this.container.getMoovAtom();
				
				entry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
				
				QTAtomtrak atomTrakAudio = moov.getAudioTrack(this.trackIndexAudio);		
				
				if (atomTrakAudio != null && entry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();
					
					double duration = 0;
					// Track length in seconds from the mdia duration and timescale; for example,
					// 441000 units at timescale 44100 is 10.0 s.
					long timescaleAudio = atomTrakAudio.getMdiaAtom().getTimescale();
					long dtimeAudio = atomTrakAudio.getMdiaAtom().getDuration();
					duration = (double)dtimeAudio/(double)timescaleAudio;
	
					int bitrate = 0; 
					if (duration >= 0)
					{
						// Average bitrate is total track bytes × 8 divided by seconds: 1,250,000
						// bytes over 10 s gives 1,000,000 bit/s.
						bitrate = (int)Math.round((double)this.cursor.audioGetTotalTrackSize() * 8.0 / duration);
						mediaInfoAudio.setAudioBitrate(bitrate);
						entry.setEntryBitrateAudio(bitrate);
					}
					
					this.isPlayReadyEncryptedAudio = atomTrakAudio.isPlayReadySampleInfo();
					// The entry's decrypt flag depends only on the reader's enc info; the video
					// pass below sets it again with the same call.
					entry.setPlayReadyDecrypt(this.needsPlayReadyDecrypt());
					
					this.extractCodecInfoAudio(atomTrakAudio, entry.getCodecInfoAudio());
					
					// Track duration in the same units as the fragment times (timecodeSL).
					// getAudioFragment uses it as the end of the last fragment when that fragment
					// has no endTimecode of its own.
					long audioDuration = this.cursor.audioTimecodeToTimeSL(dtimeAudio);
					mediaInfoAudio.setAudioTrackDuration(audioDuration);
					
					// Keys are fragment start times relative to the first indexed fragment
					// (frameStart), so the first key is 0; getAudioFragment finds fragments with
					// tailMap on these keys.
					SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = new TreeMap<Long,SmoothStreamerIndexBaseFrag>();
					entry.setAudioFrags(audioFrags);
					
					// A negative sample count skips indexing entirely, which leaves the map empty
					// even for start 0.
					long sampleCount = this.cursor.getAudioSampleCount();
		
					// Stays -1 until the first boundary is placed; after that it is the absolute
					// start that every key is measured from.
					long frameStart = -1;
					if (sampleCount >= 0)
					{	
						long lastStartTimestamp = 0;
						long videoStartTimecode = 0;

						// With a nonzero start, audio aligns to the video start held by the
						// streamer index. In this method that value is written only by the video
						// pass, which runs later, so the value read is whatever an earlier call or
						// other code stored. With start 0, a fragment at key 0 and sample 0 is
						// added up front.
						if (start > 0)
							videoStartTimecode = entry.getStreamerIndex().getIndexVideoStartTimecode();
						else
						{
							frameStart = 0;
							SmoothStreamerIndexAudioFrag firstAudioFrag = new SmoothStreamerIndexAudioFrag(0L,0);
							audioFrags.put(new Long(0),firstAudioFrag);
						}

						boolean started = false;
						long audioTimescale = this.cursor.getAudioTimescale();
						long startSampleStart = 0;
						long startTimecodeStart = 0;
						long startTimecodeMillis = 0;
						long timecodePrev = -1;
						long sampleTimecode = -1;
						long sampleDescPrev = -1;
						long sampleRate = -1;
						long samplesPerBlock = -1;
						
						// Visits samples 0 to sampleCount-2, so the last sample is never made a
						// fragment boundary.
						for (long i = 0; i < (sampleCount-1); i++)
						{
							long timecode = this.cursor.audioSampleToTimecode(i);
							long timecodeMillis = this.cursor.audioTimecodeToTimeMillis(timecode);
							long timecodeSL = this.cursor.audioTimecodeToTimeSL(timecode);
							
							// A change of sample descriptor reloads the codec config, so
							// sampleRate and samplesPerBlock always follow the current descriptor;
							// this is done only when audioCodec is 10, whose config is decoded
							// with AACUtils.
							long sampleDesc = this.cursor.getSampleDesc();
							
							if (audioCodec == 10 && sampleDescPrev != sampleDesc)
							{
								byte[] codecConfig = this.getAudioCodecConfig(sampleDesc);
								if (codecConfig != null)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										sampleRate = aacFrame.getSampleRate();
										samplesPerBlock = aacFrame.getSampleCount();
									}	
								}
								sampleDescPrev = sampleDesc;
							}
							
							// when the AAC sample rate differs from the track timescale, rebuild the timecode from the running sample count
							if (audioCodec == 10 && sampleRate > 0 && audioTimescale != sampleRate)
							{
								// On the first pass, or after a sample rate change, sampleTimecode
								// is seeded from the millisecond time and timecodeSL keeps the
								// cursor's value. Later passes step it by one block and keep the
								// result only if it lands within 1 ms of the cursor's time;
								// otherwise it is seeded again. Example at 44100 Hz and 1024
								// samples per block: 0 steps to 1024, which is 23 ms. If the
								// cursor also says 23 ms, timecodeSL becomes 1024×10,000,000/44100
								// = 232199.
								if (timecodePrev != -1  && timecodePrev == sampleRate)
								{
									long nextSampleTimecode = sampleTimecode + samplesPerBlock;
									if ((int)Math.abs(Math.round(nextSampleTimecode*1000.0/timecodePrev)-timecodeMillis) <= 1)
									{
										timecodeSL = nextSampleTimecode*10000000L/timecodePrev;
										sampleTimecode = nextSampleTimecode;
									}								
									else
										sampleTimecode = Math.round(timecodeMillis*timecodePrev/1000.0);
								}
								else
								{
									timecodePrev = sampleRate;
									sampleTimecode = Math.round(timecodeMillis*timecodePrev/1000.0);
								}
							}
							
							// trim the start
							if (!started && start > 0)
							{
								// Samples before the video start are skipped, but the latest one
								// is remembered, so the boundary falls on whichever of it and the
								// first later sample is nearer. With a start of 1000 ms and
								// samples at 986 and 1009 ms, 1009 is kept. At 995 and 1018 ms, i
								// goes back to the 995 sample and the loop resumes after it.
								if (timecodeMillis < videoStartTimecode)
								{
									startSampleStart = i;
									startTimecodeStart = timecode;
									startTimecodeMillis = timecodeMillis;
									continue;
								}
								else
								{
									long curDiffAbs = Math.abs(timecodeMillis-videoStartTimecode);
									long prevDiffAbs = Math.abs(startTimecodeMillis-videoStartTimecode);
									if (prevDiffAbs < curDiffAbs)
									{
										i = startSampleStart;
										timecode = startTimecodeStart;
										timecodeMillis = startTimecodeMillis;
									}

									if (frameStart < 0)
										frameStart = timecodeSL;
									
									SmoothStreamerIndexAudioFrag audioFrag = new SmoothStreamerIndexAudioFrag(timecodeSL,i);
									audioFrags.put(new Long(timecodeSL-frameStart),audioFrag);
									lastStartTimestamp = timecodeMillis;
								}
							}
							
							// Set on every pass, so the start trimming above applies only until
							// the first boundary is placed.
							started = true;
							
							// trim the play duration if any
							if (dur > 0 && timecodeMillis >= (start+dur))
							{
								if (audioFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag lastfrag = audioFrags.get(audioFrags.lastKey());
									lastfrag.endTimecode = (start+dur)*10000;
								}
								break;
							}
							
							// A new boundary is placed once audioFragmentDuration ms (2000) have
							// passed since the previous one. With 23 ms samples, the first sample
							// at or past 2000 ms opens the next fragment, and lastStartTimestamp
							// moves to its time.
							if (timecodeMillis-lastStartTimestamp >= this.audioFragmentDuration)
							{
								if (frameStart < 0)
									frameStart = timecodeSL;
								
								SmoothStreamerIndexAudioFrag audioFrag = new SmoothStreamerIndexAudioFrag(timecodeSL,i);
								audioFrags.put(new Long(timecodeSL-frameStart),audioFrag);
								lastStartTimestamp = timecodeMillis;
							}
						}
					}
					
					// Codec private data for the manifest, built per codec below; it stays null
					// for any other audioCodec value.
					byte[] waveFormatEx = null;
				
					// Rate and channels come from the descriptor-0 config. The packet size is
					// channels × 2 for 16-bit samples, e.g. 4 for stereo.
					if (audioCodec == 10)
					{
						byte[] codecConfig = this.getAudioCodecConfig(0);
						if (codecConfig != null)
						{	
							waveFormatEx = AACUtils.codecConfigToWaveFormatEX(codecConfig,0,codecConfig.length);
							
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								int channels = aacFrame.getChannels();	
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels*2);			
							}
						
							mediaInfoAudio.setAudioFourCC(Base64.endsWith(1212 / 190, ""));
							mediaInfoAudio.setAudioTag(Base64.endsWith(-31 - 13, ""));
						}
					}
					else if (audioCodec == 1)
					{
						// Reads the dac3 box first and falls back to the dec3 box, remembering
						// which one was used so the FourCC can follow it.
						QTAtomstbl atomStbl = atomTrakAudio == null ? null : atomTrakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
						if (atomStbl != null)
						{
							boolean isDEC3 = false;
							byte[] codecConfig = atomStbl.getDAC3Data();
							if (codecConfig == null)
							{
								codecConfig = atomStbl.getDEC3Data();
								isDEC3 = true;
							}
						    
							if (codecConfig != null)
							{	
								AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(codecConfig, 0, codecConfig.length, isDEC3);
								if (ac3Frame != null)
								{
									waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, codecConfig);
									QTMediaCursor trakCursor = new QTMediaCursor(atomTrakAudio);
									
									mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// The packet size is whatever a fresh cursor on the audio
									// track reports as its size, not a per-channel value.
									mediaInfoAudio.setAudioPacketSize((int)trakCursor.getSize());			
				
									mediaInfoAudio.setAudioFourCC(isDEC3 ? Base64.endsWith(329 / 61, "") : JSON.startsWith("", -11 - 44));
									mediaInfoAudio.setAudioTag(Base64.endsWith(732 / 141, ""));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						// Scans samples from the cursor's current position until one of type 8
						// with at least 4 readable bytes is found, or the track ends. It then
						// calls rewind, because the scan has moved the shared cursor.
						boolean done = false;
						while (!done)
						{
							int currentType = this.cursor.getCurrentType();
							this.cursor.getSample();
							if (currentType == 8)
							{
								long moff = this.cursor.getFileLoc();
								int size = (int)this.cursor.getSize();
								int totalWritten = 0;
								byte[] buffer = null;
								if (size >= 4)
								{
									buffer = new byte[size];
									// The file stream is shared, so the seek and the read happen
									// together under its monitor. A short read drops the buffer
									// and the scan goes on.
									synchronized (this.videoFileStream)
									{
										this.videoFileStream.seek(moff);
										totalWritten = this.videoFileStream.read(buffer,0, size);
									}
									if (totalWritten != size)
										buffer = null;
								}
								
								if (buffer != null)
								{
									// Only the first 4 bytes, the MP3 frame header, feed the wave
									// format and the header decode.
									byte[] firstFrame = new byte[4];
									System.arraycopy(buffer, 0, firstFrame, 0, firstFrame.length);
									waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(firstFrame);
									
									MP3HeaderData header = new MP3HeaderData();
									int hdr = MP3BufferedDecoder.syncHeader((byte)0,firstFrame, header);
									if (hdr != 0)
									{
										MP3BufferedDecoder.decodeHeader(hdr, 0, header);

										int samplingRate = MP3BufferedDecoder.frequency(header);
										int channels = 2;
										
										// Mode 3 is reported as one channel; every other mode is
										// reported as two.
										switch (header.h_mode)
										{
											case 0: // Stereo sound
											case 1: // Joint stereo
											case 2: // Dual channel
												channels = 2;
												break;
											case 3: // Single channel
												channels = 1;
												break;
											default:
												channels = 2;
												break;
										}
										
										mediaInfoAudio.setAudioSamplingRate(samplingRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels*2);			
									}

									mediaInfoAudio.setAudioFourCC(JSON.startsWith("", 25 - -19));
									
									// The audio tag depends only on whether the header layer is
									// below 3.
									if (header.h_layer < 3)
										mediaInfoAudio.setAudioTag(JSON.startsWith("", 66 + 104));
									else
										mediaInfoAudio.setAudioTag(JSON.startsWith("", 1337 / 248));

									done = true;
								}							
							}
							
							this.cursor.moveNextSample();
							if (this.cursor.isAtEnd())
								done = true;
						}
						this.rewind();
					}
			
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
				}
				else
					entry.setAudio(false);
				
				// Video indexing runs after audio, still inside the same lock and try block.
				QTAtomtrak atomTrakVideo = moov.getVideoTrack(this.trackIndexVideo);		
	
				if (atomTrakVideo != null && entry.isVideo())
				{
					
					SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();
					
					QTAtomstbl atomStbl = atomTrakVideo == null ? null : atomTrakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					this.isPlayReadyEncryptedVideo = atomTrakVideo.isPlayReadySampleInfo();
					entry.setPlayReadyDecrypt(this.needsPlayReadyDecrypt());
					extractCodecInfoVideo(atomTrakVideo, entry.getCodecInfoVideo());

					SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = new TreeMap<Long,SmoothStreamerIndexBaseFrag>();
					entry.setVideoFrags(videoFrags);

					// loc, startTimecode and startTimecodeMillis keep the last keyframe before a
					// nonzero start. If there is none they stay 0, so a distant first keyframe
					// pulls in a fragment at sample 0, time 0.
					long prevLoc = -1;
					long loc = 0;
					long startTimecode = 0;
					long startTimecodeMillis = 0;
					long frameStart = -1;

					int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
					
					long sample = 0;
					long timecodeMillis = 0;
					long timecode = 0;
					boolean started = false;
					
					// The first boundary placed also stores the video start, in ms, on the
					// streamer index, where audio indexing reads it to align its first boundary.
					boolean setFirstTimecode = true;
					
					// Boundaries are placed only at keyframes; negative keyframe sample numbers
					// are skipped.
					if (videoKeyFrameCount > 0)
					{
						for (int i = 0; i < videoKeyFrameCount; i++)
						{	
							sample = this.cursor.getVideoKeyFrameSample(i);
							if (sample < 0)
								continue;
							timecode = this.cursor.videoSampleToTimecode(sample);
							timecodeMillis = this.cursor.videoTimecodeToTimeMillis(timecode);
							// From here timecode holds key units, while timecodeMillis keeps
							// milliseconds for the comparisons with start and dur.
							timecode = this.cursor.videoTimecodeToTimeSL(timecode);
							
							// trim the start
							if (!started && start > 0)
							{
								// Keyframes before start are passed over. If the first keyframe at
								// or after start is more than playStartTolerance away, the
								// keyframe before start is also indexed and becomes the video
								// start. Example with start 10000: keyframes at 8000 and 12000 are
								// 2000 apart from start, which is more than 500, so 8000 is
								// indexed and stored, and then 12000. With a keyframe at 10200
								// instead, only 10200 is indexed.
								if (timecodeMillis < start)
								{
									loc = sample;
									startTimecode = timecode;
									startTimecodeMillis = timecodeMillis;
									continue;
								}
								else
								{
									if (Math.abs(timecodeMillis-start) > this.playStartTolerance)
									{
										if (setFirstTimecode)
										{
											setFirstTimecode = false;
											entry.getStreamerIndex().setIndexVideoStartTimecode(startTimecodeMillis);
										}
										
										if (frameStart < 0)
											frameStart = startTimecode;
										
										SmoothStreamerIndexVideoFrag videoFrag = new SmoothStreamerIndexVideoFrag(startTimecode,loc);
										videoFrags.put(new Long(startTimecode-frameStart),videoFrag);
									}
								}
							}
	
							started = true;
	
							// trim the play duration if any
							if (dur > 0 && timecodeMillis > (start+dur))
							{
								if (videoFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag lastfrag = videoFrags.get(videoFrags.lastKey());
									lastfrag.endTimecode = (start+dur)*10000;
								}
								break;
							}
							
							if (setFirstTimecode)
							{
								setFirstTimecode = false;
								entry.getStreamerIndex().setIndexVideoStartTimecode(timecodeMillis);
							}
							
							if (frameStart < 0)
								frameStart = timecode;
							
							SmoothStreamerIndexVideoFrag videoFrag = new SmoothStreamerIndexVideoFrag(timecode,sample);
							videoFrags.put(new Long(timecode-frameStart),videoFrag);
						}
					}
	
					double duration = 0;
					long timescaleVideo = atomTrakVideo.getMdiaAtom().getTimescale();
					long dtimeVideo = atomTrakVideo.getMdiaAtom().getDuration();
					// Same bitrate formula as audio, over the video track's mdia duration.
					duration = dtimeVideo/(double)timescaleVideo;
	
					int bitrate = 0; 
					if (duration >= 0)
					{
						bitrate = (int)Math.round((double)this.cursor.videoGetTotalTrackSize() * 8 / duration);
						mediaInfoVideo.setVideoBitrate(bitrate);
						entry.setEntryBitrateVideo(bitrate);
					}
	
					long videoDuration = this.cursor.videoTimecodeToTimeSL(dtimeVideo);
					mediaInfoVideo.setVideoTrackDuration(videoDuration);
					
					mediaInfoVideo.setVideoFourCC(Base64.endsWith(1481 / 213, ""));
					// Frame and display sizes come from the sample table when it is present;
					// otherwise they are left unset.
					if (atomStbl != null)
					{
						mediaInfoVideo.setVideoWidth(atomStbl.getFrameWidth());
						mediaInfoVideo.setVideoHeight(atomStbl.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(atomStbl.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(atomStbl.getDisplayHeight());
					}
	
					// Private data comes from the descriptor-0 AVCC record; if it can't be split
					// into parts, the field is left unset.
					byte[] codecConfig = this.getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						H264CodecConfigParts realConfig = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (realConfig != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(realConfig));
					}
				}
				else
					entry.setVideo(false);
				
				if (this.httpStreamerSession != null)
				{
					// Length and duration come from the base reader; the duration is divided by
					// 1000, so 95500 becomes 95.5.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(entry.getStreamName(),this.length,(double)this.duration/1000.0);
					this.httpStreamerSession.putFileInfo(entry.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.startsWith("", 67 + 116)+e.toString());
			}
		}
	}

	/**
	 * Spacing between audio fragment boundaries, in milliseconds, used by indexEntry.
	 */
	public static final int AUDIODURATIONTARGET = 2000;
	private int audioFragmentDuration = AUDIODURATIONTARGET; 
	
	/**
	 * Returns the audio fragment whose key is the first at or after timecode, or null when there
	 * is none or when building it fails. Packets are gathered and encrypted under the lock; the
	 * MP4 boxes are written after the lock is released.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, long timecode, int chunkSize)
	{		
		PacketFragmentList buffer = null;

		SmoothStreamingPendingFragment recording = null;
		PlayReadySampleData playReadySampleData = null;
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndexFile = streamerIndex.getStreamerIndex();
		if (streamerIndexFile != null)
			httpSession = streamerIndexFile.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		synchronized(this.lock)
		{
			try
			{
				SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = streamerIndex.getAudioFrags();
				if (frags != null)
				{
					// tailMap includes timecode itself, so an exact key returns that fragment,
					// while a time between two keys returns the later one.
					SortedMap<Long,SmoothStreamerIndexBaseFrag> tailFrags = frags.tailMap(new Long(timecode));
					if (tailFrags.size() > 0)
					{
					
						SmoothStreamerIndexBaseFrag sframe = tailFrags.get(tailFrags.firstKey());
						
						chunk.startSample = sframe.sample;
						chunk.startTimecode = sframe.timecode;
						chunk.bitrate = chunkSize;
						
						// last timecode, default is to the end of the audio track
						if (tailFrags.size() <= 1)
						{
							if (sframe.endTimecode > 0)
								chunk.lastTimecode = sframe.endTimecode;	
							else
								chunk.lastTimecode = streamerIndex.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> it = tailFrags.values().iterator();

							it.next();
							SmoothStreamerIndexBaseFrag nextFrame = it.next();
							
							chunk.endSample = nextFrame.sample;
							chunk.lastTimecode = nextFrame.timecode;
						}
						chunk.endTimecode = sframe.endTimecode;
						
						// handle playready encrypt
						QTAtomtrak atomTrakAudio = this.getTrackAudioAtom(this.trackIndexAudio);
						
						// There are three PlayReady cases. If the file has sample info and is not
						// being decrypted, per-sample info is read from the file. If the file has
						// none, or is being decrypted, and the streamer index has a key, each
						// frame is encrypted here. Otherwise there is no sample data and no
						// PlayReady box.
						boolean isSampleEncrypted = atomTrakAudio.isPlayReadySampleInfo();
						
						// if we are decrypting, lets tell the client it's decrypted
						if (this.needsPlayReadyDecrypt())
							isSampleEncrypted = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!isSampleEncrypted)
						{
							playReadyKeyInfo = streamerIndex.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = streamerIndex.getStreamerIndex().getPlayReadyEncryptorAudio();
						}

						if (isSampleEncrypted || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();

						// Fills chunk.packets from the bounds set above; the loop below only turns
						// those packets into frames.
						fillChunkAudio(httpSession, chunk);
			 			
						long sample;
						for (MediaReaderH264Packet mediaCacheWriterPacket : chunk.packets)
						{
							long frameTimecode = mediaCacheWriterPacket.getTimecodeAlt();

							AMFPacket packet = mediaCacheWriterPacket.getPacket();
							sample = mediaCacheWriterPacket.getSample();
							
							// Codec-config packets are dropped. For every other packet, the
							// payload runs from getDataOffset to the end of its data.
							if (!FLVUtils.isAudioCodecConfig(packet))
							{
								byte[] buf = packet.getData();
								int len = mediaCacheWriterPacket.getDataOffset();
								int rtmpBufLen = buf.length-len;
								
								// handle playready encrypt
								if (playReadyKeyInfo != null)
								{
									// Encrypts inside the packet's own array, so the
									// PacketFragment built next refers to the encrypted bytes.
									PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, buf, len, rtmpBufLen);
									if (playReadyEncryptionResult != null)
										playReadySampleData.add(playReadyEncryptionResult);
								}
									
								// Type 8 marks audio frames, and every audio frame gets frame type
								// 0.
								SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
								frame.setType(8);
								frame.setTimecode(frameTimecode);
								frame.setFrameType(0);

								PacketFragment fragment = new PacketFragment(buf,len,rtmpBufLen);
								frame.getFragmentList().addPacketFragment(fragment);
								
								if (recording == null)
									recording = new SmoothStreamingPendingFragment();
								
								recording.frames.add(frame);
								
								if (recording.startTime == -1)
									recording.startTime = frameTimecode;
								
								// Sums payload bytes only, without any box headers.
								recording.size += rtmpBufLen;
							
								// write playready sample info atom
								if (playReadySampleData != null && playReadyKeyInfo == null)
									playReadySampleData.add(this.metaFileStream, atomTrakAudio, sample);
								
							}
							
						}
					}				
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.startsWith("", 120 + 95)+timecode+JSON.startsWith("", 18 - -53)+e.toString());
				e.printStackTrace();
			}
		}

		try
		{
			// Flushed once all samples have been added, before the fragment writer reads the
			// sample data.
			if (playReadySampleData != null)
				playReadySampleData.flush();

			if (recording != null)
				buffer = createAudioFragment(streamerIndex, recording, playReadySampleData, chunk.lastTimecode, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.startsWith("", -18 - -15)+e.toString());
		}
		
		if (buffer != null)
		{
			// The duration is the next boundary minus this one: a start of 20,000,000 and a next
			// start of 40,000,000 give 20,000,000.
			buffer.setStartTime(chunk.startTimecode);
			buffer.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return buffer;
	}
	
	/**
	 * Uses the same lookup, chunk bounds and PlayReady cases as getAudioFragment, plus per-sample
	 * rewriting. Composition offsets are scaled, NAL length fields are set to 4 bytes and, below
	 * major version 2, samples become delimited NAL units, all before any encryption.
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, long timecode, int chunkSize)
	{
		PacketFragmentList buffer = null;

		SmoothStreamingPendingFragment recording = null;
		PlayReadySampleData playReadySampleData = null;
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndexFile = streamerIndex.getStreamerIndex();
		if (streamerIndexFile != null)
			httpSession = streamerIndexFile.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		
		synchronized(this.lock)
		{
			try
			{
				SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = streamerIndex.getVideoFrags();
				if (frags != null)
				{
					SortedMap<Long,SmoothStreamerIndexBaseFrag> tailFrags = frags.tailMap(new Long(timecode));
					if (tailFrags.size() > 0)
					{
					
						SmoothStreamerIndexBaseFrag sframe = tailFrags.get(tailFrags.firstKey());
						
						chunk.startSample = sframe.sample;
						chunk.startTimecode = sframe.timecode;
						chunk.bitrate = chunkSize;
						
						// last timecode, default is to the end of the video track
						if (tailFrags.size() <= 1)
						{
							if (sframe.endTimecode > 0)
								chunk.lastTimecode = sframe.endTimecode;	
							else
								chunk.lastTimecode = streamerIndex.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> it = tailFrags.values().iterator();

							it.next();
							SmoothStreamerIndexBaseFrag nextFrame = it.next();
							
							chunk.endSample = nextFrame.sample;
							chunk.lastTimecode = nextFrame.timecode;
						}
						chunk.endTimecode = sframe.endTimecode;

						// handle playready encrypt
						QTAtomtrak atomTrakVideo = this.getTrackVideoAtom(this.trackIndexVideo);

						boolean isSampleEncrypted = atomTrakVideo.isPlayReadySampleInfo();
						
						// if we are decrypting, lets tell the client it's decrypted
						if (this.needsPlayReadyDecrypt())
							isSampleEncrypted = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!isSampleEncrypted)
						{
							playReadyKeyInfo = streamerIndex.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = streamerIndex.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
												
						if (isSampleEncrypted || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();
											
					
						fillChunkVideo(httpSession, chunk);
						
						long lastSampleDesc = -1;
						// Config state carries across packets, so a descriptor that has not
						// changed is not parsed again.
						byte[] realCodecConfig = null;

						H264CodecConfigParts realConfigParts = null;
						H264CodecConfigInfo realConfigInfo = null;
						
						long sample;
						for (MediaReaderH264Packet mediaCacheWriterPacket : chunk.packets)
						{
							long frameTimecode = mediaCacheWriterPacket.getTimecodeAlt();

							AMFPacket packet = mediaCacheWriterPacket.getPacket();

							// The composition offset in milliseconds is scaled by 10000 to key
							// units, so 40 ms becomes 400,000.
							int ctts = FLVUtils.getVideoTimecodeOffset(packet)*10000;
							
							int frameType = FLVUtils.getVideoFrameType(packet);
							sample = mediaCacheWriterPacket.getSample();
							long sampleDesc = mediaCacheWriterPacket.getSampleDesc();
							
							if (!FLVUtils.isVideoCodecConfig(packet))
							{
								byte[] buf = packet.getData();
								int len = mediaCacheWriterPacket.getDataOffset();
								int rtmpBufLen = buf.length-len;
																
								// The sample description is looked up again only when it changes
								// from the previous packet, so a file with several descriptors
								// gives each sample its own NAL length and parameter-set parts.
								if (lastSampleDesc != sampleDesc)
								{
									realCodecConfig = this.getVideoCodecConfig(sampleDesc);
									if (realCodecConfig != null)
									{
										realConfigParts = H264Utils.breakApartAVCC(realCodecConfig, 0, realCodecConfig.length);
										realConfigInfo = H264Utils.decodeAVCC(realCodecConfig, 0);
									}
									else
									{
										realConfigParts = null;
									}
									lastSampleDesc = sampleDesc;
								}

								// Samples whose NAL length field is not 4 bytes are rewritten to
								// 4-byte fields; if the rewrite returns null, the original bytes
								// are kept.
								int codecConfigNalUnitLen = 4;
								
								if (realConfigInfo != null) // use the new one
									codecConfigNalUnitLen = realConfigInfo.nalUnitLen;
									
								if (codecConfigNalUnitLen != 4)
								{
									byte[] fixedBuf = H264Utils.fixNALUnitSizeLen(buf, len, rtmpBufLen, codecConfigNalUnitLen, 4);
									if (fixedBuf != null)
									{
										len = 0;
										buf = fixedBuf;
										rtmpBufLen = buf.length;
									}
								}
								
								// Converts the sample into delimited NAL units using the current
								// config parts and frame type; the result starts at offset 0.
								if (this.smoothStreamingMediaMajorVersion < 2)
								{
									buf = H264Utils.breakH264PacketIntoDelimitedNALUnits(buf, len, rtmpBufLen, frameType, realConfigParts).toByteArray(false);
									len = 0;
									rtmpBufLen = buf.length;
								}
									
									
								SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
								frame.setType(9);
								frame.setTimecode(frameTimecode);
								frame.setCTTS(ctts);
								
								frame.setFrameType(frameType);

								// handle playready encrypt
								if (playReadyKeyInfo != null)
								{
									// Encryption runs after all rewriting, so it covers the bytes
									// that are actually sent.
									PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor,buf, len, rtmpBufLen,5);
									if (playReadyEncryptionResult != null)
										playReadySampleData.add(playReadyEncryptionResult);
								}
								
								PacketFragment fragment = new PacketFragment(buf, len, rtmpBufLen);
								frame.getFragmentList().addPacketFragment(fragment);

								// write playready sample info atom
								if (playReadySampleData != null && playReadyKeyInfo == null)
									playReadySampleData.add(this.metaFileStream, atomTrakVideo, sample);

								if (recording == null)
									recording = new SmoothStreamingPendingFragment();
								
								recording.frames.add(frame);
								
								if (recording.startTime == -1)
									recording.startTime = frameTimecode;
								
								recording.size += rtmpBufLen;
								
							}
						}
					}
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(1027 / 162, "")+timecode+JSON.startsWith("", -43 - 53)+e.toString());
				e.printStackTrace();
			}
		}

		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();

			if (recording != null)
				buffer = createVideoFragment(streamerIndex, recording, playReadySampleData, chunk.lastTimecode, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(9 * 57, "")+e.toString());
		}

		if (buffer != null)
		{
			buffer.setStartTime(chunk.startTimecode);
			buffer.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}
		
		return buffer;
	}

	/**
	 * Writes the moof box into one array: mfhd, then traf with tfhd, trun and sdtp, and the
	 * PlayReady track box when sample data exists. The mdat header and the frame bytes follow. The
	 * sequence number is the entry index + 1. Returns null if any write throws.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, SmoothStreamingPendingFragment recording, PlayReadySampleData playReadySampleData, long lastFragmentTC, long resetTimecode)
	{
		PacketFragmentList videoFragmentPacket = null;
		
		try
		{
			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4FragmentWriterMedia =  new MP4FragmentWriterMedia();
			
			mp4FragmentWriterMedia.packets = recording.frames;
			mp4FragmentWriterMedia.lastTimecode = lastFragmentTC;
			mp4FragmentWriterMedia.writeUUID = false;
			mp4FragmentWriterMedia.timescaleAdjust = 1;
			mp4FragmentWriterMedia.sequenceNumber = streamerIndex.getIndex()+1;
			mp4FragmentWriterMedia.playReadySampleData = playReadySampleData;
			mp4FragmentWriterMedia.startTimecode = recording.startTime;
			mp4FragmentWriterMedia.duration = recording.duration;
			
			int fragSize = MP4FragmentWriter.getFragmentSize(mp4FragmentWriterMedia, false);
			int mdatSize = MP4FragmentWriter.getMediaSize(mp4FragmentWriterMedia);
		
			// Up to 512000 media bytes are copied after the mdat header into the same array.
			// Larger media stays in the frames' own arrays and is appended as further list entries
			// after the header, which avoids a second copy.
			int largestFragmentSize = fragSize;
			boolean copyMediaData = true;
			
			// large media data is referenced as separate fragments instead of being copied
			if (mdatSize > 512000)
			{
				largestFragmentSize = fragSize;
				copyMediaData = false;
			}
			else
				largestFragmentSize = fragSize+mdatSize;

			byte[] buf = new byte[largestFragmentSize];

			int off = 0;
			off = MP4FragmentWriter.writeStartMOOF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeAtomMFHD(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeStartTRAF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeAtomTFHD(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeAtomTRUN(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeAtomSDTP(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			if (mp4FragmentWriterMedia.writeUUID)
				off = MP4FragmentWriter.writeAtomUUID(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
				
			if (mp4FragmentWriterMedia.playReadySampleData != null)
				off = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			
			off = MP4FragmentWriter.writeStopTRAF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeStopMOOF(buf,off,mp4FragmentWriterContext);
			// mediaOffset is where the first frame byte goes, right after the mdat header;
			// mediaLen then counts every frame byte in both modes.
			int mediaOffset = MP4FragmentWriter.writeStartMDAT(buf,off,mp4FragmentWriterContext);

			
			videoFragmentPacket = new PacketFragmentList();
			videoFragmentPacket.addPacketFragment(new PacketFragment(buf,0,buf.length));
			
			int mediaLen = 0;
			
			int size = mp4FragmentWriterMedia.packets.size();
			for(int i=0;i<size;i++)
			{
				IMP4MediaPacket mp4Packet = (IMP4MediaPacket)mp4FragmentWriterMedia.packets.get(i);
			
				PacketFragmentList fl = mp4Packet.getFragmentList();
				List<IPacketFragment> flbuf = fl.getFragments();
				for(int j=0;j<flbuf.size();j++)
				{
					IPacketFragment f = flbuf.get(j);
					if (copyMediaData)
						System.arraycopy(f.getBuffer(),f.getOffset(), buf, mediaOffset+mediaLen,f.getLen());
					else
					{
						videoFragmentPacket.addPacketFragment(new PacketFragment(f.getBuffer(),f.getOffset(),f.getLen()));
					}
					mediaLen += f.getLen();
				}	
			}

			mediaOffset += mediaLen;

			// Completes the mdat box using the offset where the media ends, which is why it runs
			// after the frame loop.
			MP4FragmentWriter.writeStopMDAT(buf,mediaOffset,mp4FragmentWriterContext);		
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.startsWith("", -16 - 32)+e.toString());
		}

		return videoFragmentPacket;
	}
	
	/**
	 * Writes the same box sequence as createVideoFragment, but always copies the frame bytes into
	 * the one array. The size from getFragmentSize therefore has to cover the headers and every
	 * frame byte. The returned list holds that single array.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, SmoothStreamingPendingFragment recording, PlayReadySampleData playReadySampleData, long lastFragmentTC, long resetTimecode)
	{
		PacketFragmentList videoFragmentPacket = null;
		
		try
		{
			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4FragmentWriterMedia =  new MP4FragmentWriterMedia();
			
			mp4FragmentWriterMedia.packets = recording.frames;
			mp4FragmentWriterMedia.lastTimecode = lastFragmentTC;
			mp4FragmentWriterMedia.writeUUID = false;
			mp4FragmentWriterMedia.timescaleAdjust = 1;
			mp4FragmentWriterMedia.sequenceNumber = streamerIndex.getIndex()+1;
			mp4FragmentWriterMedia.playReadySampleData = playReadySampleData;
			mp4FragmentWriterMedia.startTimecode = recording.startTime;
			mp4FragmentWriterMedia.duration = recording.duration;
			
			int fragSize = MP4FragmentWriter.getFragmentSize(mp4FragmentWriterMedia);

			byte[] buf = new byte[fragSize];

			int off = 0;
			off = MP4FragmentWriter.writeStartMOOF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeAtomMFHD(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeStartTRAF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeAtomTFHD(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeAtomTRUN(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			off = MP4FragmentWriter.writeAtomSDTP(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			if (mp4FragmentWriterMedia.writeUUID)
				off = MP4FragmentWriter.writeAtomUUID(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
				
			if (mp4FragmentWriterMedia.playReadySampleData != null)
				off = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf,off,mp4FragmentWriterContext,mp4FragmentWriterMedia);
			
			off = MP4FragmentWriter.writeStopTRAF(buf,off,mp4FragmentWriterContext);
			off = MP4FragmentWriter.writeStopMOOF(buf,off,mp4FragmentWriterContext);
			int mediaOffset = MP4FragmentWriter.writeStartMDAT(buf,off,mp4FragmentWriterContext);

			int mediaLen = 0;
			
			int size = mp4FragmentWriterMedia.packets.size();
			for(int i=0;i<size;i++)
			{
				IMP4MediaPacket mp4Packet = (IMP4MediaPacket)mp4FragmentWriterMedia.packets.get(i);
			
				PacketFragmentList fl = mp4Packet.getFragmentList();
				List<IPacketFragment> flbuf = fl.getFragments();
				for(int j=0;j<flbuf.size();j++)
				{
					IPacketFragment f = flbuf.get(j);
					System.arraycopy(f.getBuffer(),f.getOffset(), buf, mediaOffset+mediaLen,f.getLen());
					mediaLen += f.getLen();
				}	
			}

			mediaOffset += mediaLen;

			MP4FragmentWriter.writeStopMDAT(buf,mediaOffset,mp4FragmentWriterContext);		
			
			videoFragmentPacket = new PacketFragmentList();
			videoFragmentPacket.addPacketFragment(new PacketFragment(buf,0,buf.length));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.startsWith("", 90 + 68)+e.toString());
		}

		return videoFragmentPacket;
	}
	
public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion) {
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

public boolean isSmoothVideo() {
	return isSmoothVideo;
}

public void setSmoothVideo(boolean isSmoothVideo) {
	this.isSmoothVideo = isSmoothVideo;
}

public boolean isSmoothAudio() {
	return isSmoothAudio;
}

public void setSmoothAudio(boolean isSmoothAudio) {
	this.isSmoothAudio = isSmoothAudio;
}

public IHTTPStreamerSession getHttpStreamerSession() {
	return httpStreamerSession;
}

public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
	this.httpStreamerSession = httpStreamerSession;
}

/**
 * True only when the enc info method is 1 and the enc info carries a PlayReady decryptor key. In
 * that case, fragment requests report samples as clear and skip the file's sample info.
 */
private final boolean needsPlayReadyDecrypt()
{
	MediaReaderEncInfo encInfo = this.getEncInfo();
	PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();

	return encInfo.getEncMethod() == 1 && playReadyKeyInfo != null;
}


}
