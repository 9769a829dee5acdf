/*
 * Reads an H.264/AAC/MP3 movie file through the inherited cursor and serves it as Smooth Streaming
 * fragments. indexEntry must run first: it fills the entry with per-track media info and a list of
 * fragment start points. Audio fragments are cut once at least audioDurationTarget milliseconds
 * have passed, and video fragments are cut at each key frame. getAudioFragment and
 * getVideoFragment then look up one fragment by index, seek the shared cursor under lock and
 * collect that fragment's samples. createAudioFragment or createVideoFragment serializes those
 * samples into a single moof+mdat byte buffer. Every cursor move happens inside
 * synchronized(lock), because all these methods share the one cursor position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * File reader whose open, indexing and fragment calls all work on the inherited cursor and
 * container. Any thread that moves the cursor must hold lock.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	/**
	 * Class-wide defaults; each one only seeds the matching instance field below.
	 */
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int audioGroupCount = 3;
	
	/**
	 * Read for every video sample in getVideoFragment. At 2 or higher a sample is passed on as one
	 * raw fragment; below 2 it is split into delimited NAL units.
	 */
	protected int smoothStreamingMediaMajorVersion = 1;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Copied into openVideoTrack/openAudioTrack by open, so the setters must be called before
	 * open.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When non-null, indexEntry registers the file's length and duration with it under the entry's
	 * stream name.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum span in milliseconds between audio fragment boundaries chosen by indexEntry.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	public MediaReaderH264SmoothStreamer()
	{
		super();
	}
	
	/**
	 * Chooses which tracks the parent opens from the smooth flags, then delegates the rest of
	 * opening to the parent.
	 */
	public void open(String mediaName, String mediaExt)
	{
		this.openVideoTrack = isSmoothVideo;
		this.openAudioTrack = isSmoothAudio;
		super.open(mediaName, mediaExt);
	}
	
	/**
	 * Fills the entry's audio and then video media info and fragment lists, clearing the entry's
	 * audio or video flag when that track is missing. Any exception is logged and swallowed, so
	 * the entry keeps whatever was set before the failure.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			try
			{
				// The moov atom supplies the track timescales, durations and sample tables used
				// below.
				QTAtommoov moovAtom = (QTAtommoov)this.container.getMoovAtom();
				
				QTAtomtrak audioTrak = moovAtom.getAudioTrack();
				
				if (audioTrak != null && entry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();
					long timeScale = audioTrak.getMdiaAtom().getTimescale();
					long durationSL = audioTrak.getMdiaAtom().getDuration();
			    	// Track length in seconds, for example 441000 units at a timescale of 44100
			    	// gives 10.0.
			    	double duration = (double)durationSL/(double)timeScale;
			    	long sizeInBytes = this.cursor.audioGetTotalTrackSize();
			    	if (duration >= 0) 
			    	{
			    		// Average bitrate is total bytes times 8 divided by seconds, so 160000
			    		// bytes over 10 s gives 128000.
			    		double bitrateFlt = sizeInBytes*8;
			    		bitrateFlt /= duration;
			    		int bitrate = (int)(Math.round(bitrateFlt));
			    		
			    		mediaInfoAudio.setAudioBitrate(bitrate);
			    	}
			    	
			    	// Stored in the same units as fragment start times; getAudioFragment uses it
			    	// as the end of the last fragment.
			    	mediaInfoAudio.setAudioTrackDuration(this.cursor.audioTimecodeToTimeSL(durationSL));
			    	
		    		// The list is attached to the entry before it is filled, so the entry holds it
		    		// even if a later step throws.
		    		List<SmoothStreamerIndexAudioFrag> audioFrags = new ArrayList<SmoothStreamerIndexAudioFrag>();
		    		entry.setAudioFrags(audioFrags);
		    		
					long audioSampleCount = this.cursor.getAudioSampleCount();
	    			long audioSample = 0;
	    			if (audioSampleCount >= 0)
	    			{
	    				long startTime = 0;
	    				// The first fragment always starts at sample 0 with time 0, so even an
	    				// empty track gets one entry.
	    				SmoothStreamerIndexAudioFrag audioFrag = new SmoothStreamerIndexAudioFrag(0, 0);
	    				audioFrags.add(audioFrag);
	    				audioSample = 0;
	    				// The last sample is never tested as a boundary. If each sample spans
	    				// about 23.2 ms, sample 86 is at about 1997 ms and sample 87 at about 2020
	    				// ms, so the second fragment starts at sample 87.
	    				while(audioSample<(audioSampleCount-1))
	        			{
	    					long audioFragEndTimecode = this.cursor.audioSampleToTimecode(audioSample);
	    					long audioFragEndTime = this.cursor.audioTimecodeToTimeMillis(audioFragEndTimecode);
	    					// Measured from the previous boundary rather than from fixed
	    					// multiples, so every fragment except the last spans at least the
	    					// target.
	    					if ((audioFragEndTime - startTime) >= this.audioDurationTarget)
	    					{
	    						startTime = audioFragEndTime;
	    						long startTimeSl = this.cursor.audioTimecodeToTimeSL(audioFragEndTimecode);
		    					audioFrag = new SmoothStreamerIndexAudioFrag(startTimeSl, audioSample);
		    					audioFrags.add(audioFrag);
	    					}
	    					
	        				audioSample++;
	        			}
	        		}
	    			
	    			// Stays null for codecs other than AAC and MP3, and null is what gets stored
	    			// as the wave format.
	    			byte[] waveFormat = null;
	     			
	    			// audio codec 10 = AAC
	    			if (this.audioCodec == 10)
	    			{
	    				long pts = 0;
	    				// The AAC config at presentation time 0 yields both the wave-format header
	    				// and the rate and channels.
	    				byte[] audioConfig = this.getAudioCodecConfig(pts);
	    				if (audioConfig != null)
	    				{
	    		     		waveFormat = AACUtils.codecConfigToWaveFormatEX(audioConfig, 0, audioConfig.length);
	    		     		
	    		     		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
	    		     		if (aacFrame != null)
	    		     		{
	    		         		mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
	    		         		mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
	    		         		// Output is described as 16-bit PCM, so the packet size is
	    		         		// channels times 2 bytes; stereo gives 4.
	    		         		mediaInfoAudio.setAudioBitsPerSample(16);
	    		         		mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()*(16/8));
	    		     		}
			    			mediaInfoAudio.setAudioFourCC("AACL");
			    			mediaInfoAudio.setAudioTag("5633");
	     				}
	    			}
	    			// audio codec 2 = MP3
	    			else if (this.audioCodec == 2)
	    			{
	        			long sample;
	        			boolean isAudio;
	        			int maxLen = 0;
	        			int	pkttype = 0;
	        			boolean found = false;
	    				H264ReadAheadPacket audioPacket = null;
	    				
	    				// scan forward to the first audio packet large enough to hold an MP3 frame header
	    				while(true)
	    				{
	    					isAudio = this.cursor.isCurrentAudio();
	    					// packet type 8 = audio, 9 = video
	    					pkttype = isAudio?8:9;
	    					sample = this.cursor.getSample();
	    					if (pkttype == 8)
	    					{
	    						maxLen = 0;
		    					audioPacket = this.getReadAheadPacket(pkttype, sample);
		    					if (audioPacket != null)
			    					maxLen = (int) audioPacket.getSize();
			    				// At least 4 bytes are required because exactly 4 header bytes are
			    				// copied out next.
			    				if (maxLen >=4)
			    				{
			     					byte[] buf = audioPacket.getBuffer();
			     					int offset = audioPacket.boffset;
			     					
			     					byte[] mp3Config = new byte[4];
			     					System.arraycopy(buf, offset, mp3Config, 0, mp3Config.length);
			     					
			     					waveFormat = MP3Utils.mp3FrameToWaveFormatEX(mp3Config);

			     					MP3HeaderData mp3Header = new MP3HeaderData();
			     					// A zero result means the header did not parse; then rate and
			     					// channels stay unset, but the FourCC and tag are still set
			     					// and the scan still ends.
			     					if (MP3BufferedDecoder.syncHeader((byte)0, mp3Config, mp3Header) != 0)
			     					{
			     						// Defaults to 2 for any mode outside 0 to 3.
			     						int channels = 2;
			     						int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
			     						// modes 0-2 are stereo variants, 3 is single channel
			     						switch(mp3Header.h_mode)
			     						{
			     							case 0:
			     								channels = 2;
			     								break;
			     							case 1:
			     								channels = 2;
			     								break;
			     							case 2:
			     								channels = 2;
			     								break;
			     							case 3:
			     								channels = 1;
			     								break;
			     							default:
			     								break;
			     						}
			     						
			     						mediaInfoAudio.setAudioSamplingRate(sampleRate);
			     						mediaInfoAudio.setAudioChannels(channels);
			     						mediaInfoAudio.setAudioBitsPerSample(16);
			     		        		mediaInfoAudio.setAudioPacketSize(channels*(16/8));
			     					}
			     				
					    			mediaInfoAudio.setAudioFourCC("MPEG");
					    			mediaInfoAudio.setAudioTag("0055");
					    			found = true;
			    				}
	    					}
	    					
		    				// The scan moves the shared cursor, so it is rewound before leaving.
		    				// The loop ends at the first audio packet of 4 or more bytes, or at
		    				// end of file.
		    				this.cursor.moveNextSample();
							if (found || this.cursor.isAtEnd())
							{
								this.rewind();
								break;
							}
	    				}
	    			}
					
		    		mediaInfoAudio.setAudioWaveFormatEx(waveFormat);		    		
				}
				else
					entry.setAudio(false);

				// Video indexing mirrors the audio part, except that boundaries come from key
				// frames instead of elapsed time.
				QTAtomtrak videoTrak = moovAtom.getVideoTrack();
				if (videoTrak != null && entry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoV = entry.getMediaInfoVideo();
					
					QTAtomstbl stbl = null;
					
					if (videoTrak != null)
						stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					
		    		ArrayList<SmoothStreamerIndexVideoFrag> videoFrags = new ArrayList<SmoothStreamerIndexVideoFrag>();
					entry.setVideoFrags(videoFrags);
					
	    			// One fragment per key frame, starting at that key frame's time. Negative
	    			// sample numbers are skipped. With no key frames the list stays empty, and
	    			// getVideoFragment returns null for every index.
	    			int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
	    			if (videoKeyFrameCount > 0)
	    			{
	    				for(int i=0;i<videoKeyFrameCount;i++)
	    				{
		    				long videoSample = this.cursor.getVideoKeyFrameSample(i);
		    				if (videoSample >= 0)
		    				{
		        				long videoFragEndTimecode = this.cursor.videoSampleToTimecode(videoSample);
		    		        	long videoChunkOffset = this.cursor.videoTimecodeToTimeSL(videoFragEndTimecode);
		    					SmoothStreamerIndexVideoFrag videoFrag = new SmoothStreamerIndexVideoFrag(videoChunkOffset, videoSample);
								videoFrags.add(videoFrag);
		    				}
	    				}
	    			}
	    			
					// Same bitrate formula as audio: total bytes times 8 divided by duration in
					// seconds.
					long timeScale = videoTrak.getMdiaAtom().getTimescale();
					long durationSL = videoTrak.getMdiaAtom().getDuration();
			    	double duration = (double)durationSL/(double)timeScale;
			    	long sizeInBytes = this.cursor.videoGetTotalTrackSize();
			    	
			    	if (duration >= 0) 
			    	{
			    		double bitrateFlt = sizeInBytes*8;
			    		bitrateFlt /= duration;
			    		int bitrate = (int)(Math.round(bitrateFlt));
			    		mediaInfoV.setVideoBitrate(bitrate);
			    	}
			    	
			    	mediaInfoV.setVideoTrackDuration(this.cursor.videoTimecodeToTimeSL(durationSL));
			    	
			    	mediaInfoV.setVideoFourCC("H264");
			    	
			    	// Frame size is copied only when the sample table atom was found.
			    	if (stbl != null)
			    	{
				    	mediaInfoV.setVideoWidth(stbl.getFrameWidth());
				    	mediaInfoV.setVideoHeight(stbl.getFrameHeight());
			    	}
			    	// The avcC from sample description 0 is split into parts and converted into
			    	// codec private data; a null or unparsable config leaves it unset.
			    	byte[] videoConfig = this.getVideoCodecConfig(0);
			    	if(videoConfig!=null)
			    	{
				    	H264CodecConfigParts h264CodecConfig = H264Utils.breakApartAVCC(videoConfig, 0, videoConfig.length);
				    	if (h264CodecConfig != null)
				    	{
				    		byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfig);
				    		mediaInfoV.setVideoCodecPrivateData(codecPrivateData);
				    	}
			    	}
				}
				else
					entry.setVideo(false);
				
				// Records the file length and the duration divided by 1000.0 for the session,
				// keyed by the entry's stream name.
				if(httpStreamerSession!=null)
				{
					HTTPStreamerFileInfo mediaInfo = new HTTPStreamerFileInfo(entry.getStreamName(),this.length,this.duration/1000.0);
					httpStreamerSession.putFileInfo(entry.getStreamName(), mediaInfo);
				}
			}
			catch (Exception e)
			{
				// Logging under the indexFile label is the only trace of a failed index; the
				// caller gets no exception.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexFile:" + e.toString());
			}
		}
	}
	
	/**
	 * Returns one serialized audio fragment, or null if the index is not below the list size, no
	 * packet data is read, or serialization fails. Samples are collected under the lock, and
	 * serialization runs after the lock is released.
	 */
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long index)
	{
		RTPPacketFragmentList fragmentList = null;
		long createTime = System.currentTimeMillis();
		long startSample = -1;
		long startTimeMS = -1;
		long endSample = -1;
		long endTimeMS = -1;
		
		SmoothStreamingPendingFragment pendingFragment = null;
		synchronized(lock)
		{
try
{
			List<SmoothStreamerIndexAudioFrag> audioFrags = entry.getAudioFrags();
			if (audioFrags != null && index < audioFrags.size())
			{
				SmoothStreamerIndexBaseFrag indexBaseFrag = audioFrags.get((int)index);
				startSample = indexBaseFrag.sample;
				startTimeMS = indexBaseFrag.timecode;
				// A fragment runs up to, but not including, the next fragment's first sample. For
				// boundaries at samples 0, 87 and 174, index 1 covers samples 87 to 173.
				if (index < (audioFrags.size()-1))
				{
					indexBaseFrag = audioFrags.get((int)(index+1));
					
					endSample = indexBaseFrag.sample;
					endTimeMS = indexBaseFrag.timecode;
				}
				else
				{
					// For the last fragment endSample stays -1, so the loop below runs until the
					// cursor reaches the end of the file.
					endTimeMS = entry.getMediaInfoAudio().getAudioTrackDuration();
				}
				
				
				
    			boolean isAudio;
    			long sample;
    			int maxLen = 0;
    			
				// Sets the audio position to the start sample and the video position to the sample
				// at the same millisecond time. The interleaved cursor then starts near that point
				// in both tracks.
				H264StreamPosition streamPosition = (H264StreamPosition)this.getStreamPosition();
				streamPosition.setAudioSample(startSample);
				long audioSampleTimecode = this.cursor.audioSampleToTimecode(startSample);
				long audioSampleTime = this.cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
				long videoSampleTimecode = this.cursor.videoTimeMillisToTimecode(audioSampleTime);
				long videoSample = this.cursor.videoTimecodeToSample(videoSampleTimecode);
				streamPosition.setVideoSample(videoSample);
				this.setStreamPosition(streamPosition);
				
    			int	pkttype = 0;
    			
				H264ReadAheadPacket readAheadPacket = null;
				while(true)
				{
					isAudio = this.cursor.isCurrentAudio();
					// packet type 8 = audio, 9 = video
					pkttype = isAudio?8:9;
					sample = this.cursor.getSample();
					
					// Only an audio sample at or past the next fragment's first sample ends the
					// loop; video samples are stepped over.
					if (pkttype == 8 && endSample != -1)
					{
						if (sample >= endSample)
						{
							break;
						}
					}

					if (pkttype == 8)
					{
						// Each packet's timecode uses the same units as the index start times and
						// the track duration.
						long audioChunkEndTimecode = this.cursor.audioSampleToTimecode(sample);
			        	long audioChunkOffset = this.cursor.audioTimecodeToTimeSL(audioChunkEndTimecode);
						
    					maxLen = 0;
    					
    					readAheadPacket = this.getReadAheadPacket(pkttype, sample);
    					if (readAheadPacket != null)
	    					maxLen = (int) readAheadPacket.getSize();
	    				// A missing or empty read-ahead packet adds nothing to the fragment.
	    				if (maxLen > 0)
	    				{
	    					byte[] buf = readAheadPacket.getBuffer();
	    					int offset = readAheadPacket.boffset;
	    					
							// make RTPPacketFragmentList for each media packet
    						RTPPacketFragmentList packetFragments = null;
    						
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(pkttype);
							mediaPacket.setTimecode(audioChunkOffset);
							// Audio packets are tagged with frame type 0; video uses 1 or 2.
							mediaPacket.setFrameType(0);
							packetFragments = mediaPacket.getFragmentList();
							packetFragments.addPacketFragment(new RTPPacketFragment(buf, offset, maxLen));
							
    						// add packet fragments to pending fragment
    						if (pendingFragment == null)
    						{
    							pendingFragment = new SmoothStreamingPendingFragment();
        					}
    						
    						pendingFragment.frames.add(mediaPacket);
    						// The pending fragment's size accumulates the byte size of each media
    						// packet.
    						pendingFragment.size += mediaPacket.getSize();
	    						
    						// set fragment start time if needed
	    					if(pendingFragment.startTime==-1)
	    						pendingFragment.startTime = audioChunkOffset;
	    				}
					}
					
					// Steps the shared cursor across both tracks; reaching the end also ends the
					// last fragment.
					this.cursor.moveNextSample();
					if (this.cursor.isAtEnd())
					{
						break;
					}
				}
	    		
			}
}
catch (Exception e)
{
	// A failure while collecting is logged, and any packets already gathered are still serialized
	// below.
	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getAudioFragment[1]:" + e.toString());
}
		}
		
try
{
		// Nothing is serialized when no audio packet was collected, so the method returns null.
		if (pendingFragment != null)
		{
			fragmentList = createAudioFragment(entry, pendingFragment, endTimeMS, index);
		}
}
catch (Exception e)
{
	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getAudioFragment[2]:" + e.toString());
}

		if (fragmentList != null)
		{
			// Duration is the gap between this fragment's index time and the next one, or the
			// track duration for the last fragment. Times 2020 and 4040 give 2020.
			fragmentList.setStartTime(startTimeMS);
			fragmentList.setDuration(endTimeMS - startTimeMS);
		}
		return fragmentList;
	}

	/**
	 * Same flow as getAudioFragment, but it keeps only video samples. It tracks the sample
	 * description so each sample is split with the matching codec config, and it marks each packet
	 * as a key frame or an inter frame.
	 */
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long index)
	{
		RTPPacketFragmentList fragmentList = null;
		long createTime = System.currentTimeMillis();
		long startSample = -1;
		long startTimeMS = -1;
		long endSample = -1;
		long endTimeMS = -1;
		
		SmoothStreamingPendingFragment pendingFragment = null;
		synchronized(lock)
		{
try
{
			List<SmoothStreamerIndexVideoFrag> videoFrags = entry.getVideoFrags();
			if (videoFrags != null && index < videoFrags.size())
			{
				SmoothStreamerIndexBaseFrag indexBaseFrag = videoFrags.get((int)index);
				startSample = indexBaseFrag.sample;
				startTimeMS = indexBaseFrag.timecode;
				// The end sample is the next key frame's sample, so each fragment covers one key
				// frame and the frames that follow it.
				if (index < (videoFrags.size()-1))
				{
					indexBaseFrag = videoFrags.get((int)(index+1));
					
					endSample = indexBaseFrag.sample;
					endTimeMS = indexBaseFrag.timecode;
				}
				else
				{
					endTimeMS = entry.getMediaInfoVideo().getVideoTrackDuration();
				}
				
				
				
    			boolean isAudio;
    			long sample;
    			int maxLen = 0;
    			
				// Sets the video position to the start key frame and aligns the audio position to
				// the same time, so the interleaved walk starts there.
				H264StreamPosition streamPosition = (H264StreamPosition)this.getStreamPosition();
				streamPosition.setVideoSample(startSample);
				long videoSampleTimecode = this.cursor.videoSampleToTimecode(startSample);
				long videoSampleTime = this.cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
				long audioSampleTimecode = this.cursor.videoTimeMillisToTimecode(videoSampleTime);
				long audioSample = this.cursor.audioTimecodeToSample(audioSampleTimecode);
				streamPosition.setAudioSample(audioSample);
				this.setStreamPosition(streamPosition);
				
    			long sampleDesc = 0;
    			int	pkttype = 0;
    			long lastSampleDesc = -1;
    			H264CodecConfigParts codecParts = null;
    			
				H264ReadAheadPacket readAheadPacket = null;
				while(true)
				{
					isAudio = this.cursor.isCurrentAudio();
					// packet type 8 = audio, 9 = video
					pkttype = isAudio?8:9;
					sample = this.cursor.getSample();
					// The sample description is looked up for every sample, audio included, but it
					// is used only for video.
					sampleDesc = getSampleDesc(this.cursor, sample, pkttype);
					
					if (pkttype == 9 && endSample != -1)
					{
						if (sample >= endSample)
						{
							break;
						}
					}

					if (pkttype == 9)
					{
						
			    		// The codec config is fetched and parsed only when the description
			    		// changes. With a single description it is read once per call.
			    		if(lastSampleDesc!=sampleDesc)
			    		{
				    		byte[] videoConfig = this.getVideoCodecConfig(sampleDesc);
			    	    	if(videoConfig!=null)
			    	    	{
				    			codecParts = H264Utils.breakApartAVCC(videoConfig, 0, videoConfig.length);
			    	    	}
			    	    	else
			    	    		codecParts = null;
			    	    	lastSampleDesc = sampleDesc;
			    		}
			    		
						long videoChunkEndTimecode = this.cursor.videoSampleToTimecode(sample);
			        	long videoChunkOffset = this.cursor.videoTimecodeToTimeSL(videoChunkEndTimecode);
						// frame type 1 = key frame, 2 = inter frame
						int	frameType = this.cursor.isKeyFrame()?1:2;
						
    					maxLen = 0;
    					
    					readAheadPacket = this.getReadAheadPacket(pkttype, sample);
    					if (readAheadPacket != null)
	    					maxLen = (int) readAheadPacket.getSize();
	    				
	    				if (maxLen > 0)
	    				{
	    					byte[] buf = readAheadPacket.getBuffer();
	    					int offset = readAheadPacket.boffset;
	    					
							// make RTPPacketFragmentList for each media packet
    						RTPPacketFragmentList packetFragments = null;
    						
    						// The version flag decides whether the sample bytes pass through whole
    						// or are rebuilt as delimited NAL units using the frame type and codec
    						// parts.
    						if(this.smoothStreamingMediaMajorVersion >= 2)
    						{
    							packetFragments = new RTPPacketFragmentList();
    							packetFragments.addPacketFragment(new RTPPacketFragment(buf, offset, maxLen));
    						}
    						else
    						{
    							packetFragments = 	H264Utils.breakH264PacketIntoDelimitedNALUnits(buf, offset, maxLen, frameType, codecParts);
    						}

							// The media packet carries the fragments, the timecode and the frame
							// type that the fragment writer reads.
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(pkttype);
							mediaPacket.getFragmentList().addPacketFragments(packetFragments);
							mediaPacket.setTimecode(videoChunkOffset);
							mediaPacket.setFrameType(frameType);
							
    						// add packet fragments to pending fragment
    						if (pendingFragment == null)
    						{
    							pendingFragment = new SmoothStreamingPendingFragment();
        					}
    						
    						pendingFragment.frames.add(mediaPacket);
    						pendingFragment.size += packetFragments.size();
	    						
    						// set fragment start time if needed
	    					if(pendingFragment.startTime==-1)
	    						pendingFragment.startTime = videoChunkOffset;
	    				}
					}
					
					// Advancing past the last sample ends the final fragment, which has no next
					// key frame.
					this.cursor.moveNextSample();
					if (this.cursor.isAtEnd())
					{
						break;
					}
				}
	    		
			}
}
catch (Exception e)
{
	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getVideoFragment[1]:" + e.toString());
	e.printStackTrace();
}
		}
		
try
{
		// Serialization runs outside the lock and only on packets already collected.
		if (pendingFragment != null)
		{
			fragmentList = createVideoFragment(entry, pendingFragment, endTimeMS, index);
		}
}
catch (Exception e)
{
	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getVideoFragment[2]:" + e.toString());
}

		if (fragmentList != null)
		{
			// Start and duration come from the index times, not from the packet timecodes.
			fragmentList.setStartTime(startTimeMS);
			fragmentList.setDuration(endTimeMS - startTimeMS);
		}
		return fragmentList;
	}
	
	/**
	 * Serializes the pending frames as one moof (mfhd, traf with tfhd, trun and sdtp) followed by
	 * one mdat that holds each frame's fragments in order. Returns a single-fragment list over the
	 * whole buffer, or null on failure.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment fragment, long endTimecode, long chunkID)
	{
		RTPPacketFragmentList fragmentList = null;
		
		try
		{
			SmoothStreamingFragmentWriterContext writeContext = new SmoothStreamingFragmentWriterContext();
			
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = fragment.frames;
			media.lastTimecode = endTimecode;
			media.writeUUID = false;
			media.timescale = 1;
			// The sequence number is the entry's index plus one, whatever the fragment index.
			media.sequenceNumber = (int)(entry.getIndex()+1);
			
			// The buffer size is computed up front, so the write calls must fill exactly this many
			// bytes. Each call returns the offset the next one starts at, so their order sets the
			// box layout.
			int fragSize = SmoothStreamingFragmentWriter.getFragmentSize(media);
			byte[] fragment2 = new byte[fragSize];
			
			int fragmentOffset = 0;
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartMOOF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartTRAF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(fragment2, fragmentOffset, writeContext, media);

			if (media.writeUUID) 
			{
				fragmentOffset = SmoothStreamingFragmentWriter.writeAtomUUID(fragment2, fragmentOffset, writeContext, media) ;
			}

			fragmentOffset = SmoothStreamingFragmentWriter.writeStopTRAF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStopMOOF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartMDAT(fragment2, fragmentOffset, writeContext);

			// Copies the payload bytes straight into the mdat body after its header, one frame and
			// one fragment at a time.
			int frameCnt = media.packets.size();
			for(int i=0;i<frameCnt;i++)
			{
				SmoothStreamingMediaPacket packet = (SmoothStreamingMediaPacket)media.packets.get(i);
				RTPPacketFragmentList packetFragList = packet.getFragmentList();
				List<RTPPacketFragment> packetFrags = packetFragList.getFragments();
				for(RTPPacketFragment packFrag:packetFrags)
				{
					System.arraycopy(packFrag.getBuffer(), packFrag.getOffset(), fragment2, fragmentOffset, packFrag.getLen());
					fragmentOffset+=packFrag.getLen();
				}
			}
			// The mdat is closed after the payload, once its total length is known.
			fragmentOffset = SmoothStreamingFragmentWriter.writeStopMDAT(fragment2, fragmentOffset, writeContext);
			
			fragmentList = new RTPPacketFragmentList();
			RTPPacketFragment pf = new RTPPacketFragment(fragment2,0,fragment2.length);
			fragmentList.addPacketFragment(pf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.createAudioFragment:" + e.toString());
		}
		
		return fragmentList;
	}
	
	
	/**
	 * Builds the same moof+mdat layout as createVideoFragment, but from audio frames; the two
	 * differ only in the method they are called from.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment fragment, long endTimecode, long chunkID)
	{
		RTPPacketFragmentList fragmentList = null;
		
		try
		{
			SmoothStreamingFragmentWriterContext writeContext = new SmoothStreamingFragmentWriterContext();
			
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = fragment.frames;
			media.lastTimecode = endTimecode;
			media.writeUUID = false;
			media.timescale = 1;
			media.sequenceNumber = (int)(entry.getIndex()+1);
			
			int fragSize = SmoothStreamingFragmentWriter.getFragmentSize(media);
			byte[] fragment2 = new byte[fragSize];
			
			int fragmentOffset = 0;
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartMOOF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartTRAF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(fragment2, fragmentOffset, writeContext, media);
			fragmentOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(fragment2, fragmentOffset, writeContext, media);

			if (media.writeUUID) 
			{
				fragmentOffset = SmoothStreamingFragmentWriter.writeAtomUUID(fragment2, fragmentOffset, writeContext, media) ;
			}

			fragmentOffset = SmoothStreamingFragmentWriter.writeStopTRAF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStopMOOF(fragment2, fragmentOffset, writeContext);
			fragmentOffset = SmoothStreamingFragmentWriter.writeStartMDAT(fragment2, fragmentOffset, writeContext);

			// Audio frames each hold a single fragment, so the payload is the raw samples joined
			// together.
			int frameCnt = media.packets.size();
			for(int i=0;i<frameCnt;i++)
			{
				SmoothStreamingMediaPacket packet = (SmoothStreamingMediaPacket)media.packets.get(i);
				RTPPacketFragmentList packetFragList = packet.getFragmentList();
				List<RTPPacketFragment> packetFrags = packetFragList.getFragments();
				for(RTPPacketFragment packFrag:packetFrags)
				{
					System.arraycopy(packFrag.getBuffer(), packFrag.getOffset(), fragment2, fragmentOffset, packFrag.getLen());
					fragmentOffset+=packFrag.getLen();
				}
			}
			fragmentOffset = SmoothStreamingFragmentWriter.writeStopMDAT(fragment2, fragmentOffset, writeContext);
			
			fragmentList = new RTPPacketFragmentList();
			RTPPacketFragment pf = new RTPPacketFragment(fragment2,0,fragment2.length);
			fragmentList.addPacketFragment(pf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.createAudioFragment:" + e.toString());
		}
		
		return fragmentList;
	}

	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}
	/**
	 * Takes effect on the next getVideoFragment call, because the version is read for every
	 * sample.
	 */
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}
	/**
	 * Must be called before open, which copies this flag into the track-open setting.
	 */
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}
	/**
	 * Must be called before open for the audio track to be opened.
	 */
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession() 
	{
		return httpStreamerSession;
	}
	/**
	 * Set before indexEntry for the file info to be registered.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) 
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
}
