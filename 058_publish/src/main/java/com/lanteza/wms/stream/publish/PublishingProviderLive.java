/*
 * Republishes packets from a live stream held in the application's stream map into a Publisher,
 * rebasing their timecodes so the output starts near zero. Each play() call looks up the stream by
 * name. On the first call that finds packets, play() picks a start point: the newest packet, or a
 * video key frame found by walking back through the buffer. After that, play() forwards every
 * packet whose sequence number is greater than lastSeq through sendPacket. sendPacket subtracts
 * lastTimecode and adds timeOffset, sends stream metadata once, and injects the codec config
 * packets before the first video and first audio packet. play() reports false once the duration
 * has elapsed, or once the stream is gone when stopIfStreamMissing is set.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0;
	private String streamName = null;
	private boolean startPending = true;
	/**
	 * Sequence number of the last forwarded packet; the forwarding loop sends only packets whose
	 * sequence is past this value.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to relative zero; sendPacket drops any packet earlier than this.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video non-key frames are skipped; it is set again when packets were lost between
	 * calls.
	 */
	private boolean awaitingVideoKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Zero means unlimited; otherwise milliseconds of wall-clock time measured from the first
	 * play() call.
	 */
	private long duration = 0;
	private boolean keepPlaying = true;
	private long playStartTime = -1;
	
	private boolean	metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video to search back through for a key frame when startOnPreviousKeyFrame is
	 * set.
	 */
	private long startOnPreviousBufferTime = 4100; // milliseconds
	/**
	 * Video time from the chosen earlier key frame up to the newest packet; play() holds back
	 * about this much at the live edge on every call.
	 */
	private long keyFrameOffset = 0;

	private boolean stopIfStreamMissing = true;

	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		
		this.streamName = streamName;
		
		// If the stream is absent or empty, lastSeq and lastTimecode stay -1 until the first
		// play() call that finds packets.
		IMediaStream liveStream = publisher.getAppInstance().getStreams().getStream(this.streamName);		
		if (liveStream == null)
			return;
		List<AMFPacket> playPackets = liveStream.getPlayPackets();		
		if (playPackets.size() == 0)
			return;
		
		AMFPacket firstPacket = playPackets.get(playPackets.size()-1);
		lastSeq = firstPacket.getSeq();
		lastTimecode = firstPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

	}
	
	@Override
	public void close() 
	{
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long currentTime = System.currentTimeMillis();
		// Example: duration 60000 with the first call at t=1000 makes play() stop at the first
		// call with currentTime at or above 61000.
		if (playStartTime < 0)
			playStartTime = currentTime;
		if (duration > 0 && currentTime-playStartTime >= duration)
		{
			keepPlaying = false;
			return keepPlaying;
		}
		
		IMediaStream liveStream = streams.getStream(streamName);
		if (liveStream == null)
		{
			if (stopIfStreamMissing)
				keepPlaying = false;
			return keepPlaying;
		}
		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		// An empty buffer is not an end; the caller keeps polling.
		if (playPackets.size() <= 0)
			return keepPlaying;
		
		if (realTimeStart < 0)
			realTimeStart = currentTime;
		
		if (startPending)
		{
			// Default start is the newest packet, preceded by the stream's last key frame so
			// decoding can begin at once.
			AMFPacket startPacket = playPackets.get(playPackets.size()-1);			
			AMFPacket lastKeyFrame = liveStream.getLastKeyFrame();
			
			// Walks back over video packets (type 9), summing gaps between neighbours with
			// negatives counted as 0 and gaps over 1500 ms as 33. The first key frame reached
			// before the sum hits startOnPreviousBufferTime becomes the start. At 33 ms per frame,
			// 4100 ms covers about 124 frames.
			if (startOnPreviousKeyFrame)
			{
				long startOnPreviousBufferTimeMS = 0;
				long lastTimeCode = -1;
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					AMFPacket amfPacket = playPackets.get(i);
					if (amfPacket == null)
						continue;
					
					if (amfPacket.getType() != 9)
						continue;
					
					long timecode = amfPacket.getAbsTimecode();
						
					if (lastTimeCode >= 0)
					{
						long delta = lastTimeCode-timecode;
						if (delta < 0)
							delta = 0;
						if (delta > 1500)
							delta = 33;
						startOnPreviousBufferTimeMS += delta;
						if (startOnPreviousBufferTimeMS >= startOnPreviousBufferTime)
							break;
					}
					lastTimeCode = timecode;
					
					if (FLVUtils.isVideoKeyFrame(amfPacket))
					{
						startPacket = amfPacket;
						// Cleared so the separate key frame send below is skipped, because the
						// start packet itself is a key frame.
						lastKeyFrame = null;

						long refTimeCode = amfPacket.getAbsTimecode();
						
						long keyFrameBufferTimeMS = refTimeCode;
						lastTimeCode = refTimeCode;
						
						// Sums the same clamped gaps forward to the newest video packet. Example:
						// a key frame at 10000 followed by 10033 and 10066 gives keyFrameOffset
						// 66; a jump from 10000 to 12000 counts as only 33.
						for (int j = i+1; j < playPackets.size(); j++)
						{
							amfPacket = playPackets.get(j);
							if (amfPacket == null)
								continue;
							
							if (amfPacket.getType() != 9)
								continue;

							long curTimecode = amfPacket.getAbsTimecode();
							long delta = curTimecode - lastTimeCode;
							if (delta < 0)
								delta = 0;
							if (delta > 1500)
								delta = 33;
							keyFrameBufferTimeMS += delta;
							lastTimeCode = curTimecode;
						}
						
						keyFrameOffset = keyFrameBufferTimeMS - refTimeCode;
						
						break;
					}
				}
			}

			if (startPacket != null)
			{
				// One less than the start packet's sequence, so the forwarding loop sends the
				// start packet itself, at relative timecode 0.
				lastSeq = startPacket.getSeq() - 1;
				lastTimecode = startPacket.getAbsTimecode();
			}
			
			if (lastKeyFrame != null)
			{
				// A null packet makes sendPacket emit an empty audio packet; both sends use
				// lastTimecode, so they go out at relative 0 plus timeOffset.
				sendPacket(liveStream, publisher, null,lastTimecode);
				sendPacket(liveStream, publisher, lastKeyFrame,lastTimecode);
			}				
			startPending = false;
		}
		
		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		if (lastPacket.getSeq() == lastSeq)
			return keepPlaying;
		
		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.indexOf(1419, "")+playPackets.size()+""+(lastPacket.getSeq())+""+lastSeq);
		
		// Index of the first unsent packet, assuming consecutive sequence numbers. Example: size
		// 100, newest seq 500, lastSeq 490 gives 90, so seqs 491–500 are sent. If lastSeq is 300,
		// the result is -100: packets fell out of the buffer, so sending restarts at index 0 and
		// waits for a key frame.
		int offset		= (int) (playPackets.size() - (lastPacket.getSeq()-lastSeq));
		
		if (offset < 0)
		{
			awaitingVideoKeyFrame = true; 
			offset = 0;
		}
		
		int endOffset = playPackets.size();
		
		// Pulls endOffset back so the newest video spanning under keyFrameOffset ms waits for a
		// later call. Example: keyFrameOffset 66 with video at 10000, 10033 and 10066 at indices
		// 7, 8 and 9 sets endOffset to 9 and withholds index 9.
		if (keyFrameOffset > 0)
		{
			long timeCodeOffset = 0;
			long lastTimeCode = -1;
			for(int i=playPackets.size()-1;i>=0;i--)
			{
				AMFPacket amfPacket = playPackets.get(i);
				if (amfPacket == null)
					continue;
				
				if (amfPacket.getType() != 9)
					continue;

				long timecode = amfPacket.getAbsTimecode();
				if (lastTimeCode >= 0)
				{
					long delta = lastTimeCode-timecode;
					if (delta < 0)
						delta = 0;
					if (delta > 1500)
						delta = 33;
					timeCodeOffset += delta;
					if (timeCodeOffset >= keyFrameOffset-1)
						break;
					endOffset = i+1;
				}
				lastTimeCode = timecode;
			}
		}
		
		for(int i=offset;i<endOffset;i++)
		{					
			AMFPacket amfPacket = playPackets.get(i);
			
			if (awaitingVideoKeyFrame)
		    {		
                // Only video is gated; audio and data packets pass even while waiting for a key
                // frame.
                if(amfPacket.getType() == 9)
                {
                	if (FLVUtils.isVideoKeyFrame(amfPacket))
    				{
                		awaitingVideoKeyFrame = false;
    				}
    				else
    				{
    					// skip packet if we haven't seen a key frame
                        continue;
    				}
                }
		    }
			
			sendPacket(liveStream, publisher, amfPacket, -1);
			
			lastSeq = amfPacket.getSeq();						        
		}
        
		
		return keepPlaying;
	}
	
	/**
	 * An absoluteTimecode of -1 means use the packet's own timecode; a null packet needs an
	 * explicit timecode.
	 */
	private final void sendPacket(IMediaStream liveStream, Publisher publisher, AMFPacket amfPacket, long absoluteTimecode)
	{
		long relativeTimecode = (absoluteTimecode < 0 ? amfPacket.getAbsTimecode() : absoluteTimecode) - lastTimecode;
		// Dropped before anything is sent, so metadata and codec config also wait for the first
		// non-negative packet.
		if (relativeTimecode < 0)
			return;
		
		relativeTimecode+=timeOffset;
		
		if (metadataPending)
		{
			try
			{
				if (sendOnMetadata == true)
				{
					IMediaStreamMetaDataProvider mdp = liveStream.getMetaDataProvider();
					if (mdp != null)
					{
						List<AMFPacket> mdpData = new ArrayList<AMFPacket>();
						// Passed absoluteTimecode as received, which is -1 when the first packet
						// came from the forwarding loop.
						mdp.onStreamStart(mdpData, absoluteTimecode);
						for (AMFPacket amfPacket2 : mdpData)
						{
							if (amfPacket2 == null || amfPacket2.getSize() <= 0)
								continue;
							byte[] pkt = amfPacket2.getData();
							if (pkt == null)
								continue;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 4)+relativeTimecode);
		
							publisher.addDataData(pkt, pkt.length, relativeTimecode);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.indexOf(27, ""), e);
			}
			// Cleared even after an exception, so metadata is attempted only once.
			metadataPending = false;
		}
		
		
		if (amfPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.indexOf(3, "")+relativeTimecode+Base64.indexOf(104, ""));												
			publisher.addAudioData(new byte[0], 0, relativeTimecode);
		}
		else
		{
			switch(amfPacket.getType())
			{
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.indexOf(82, "")+(FLVUtils.isVideoKeyFrame(amfPacket) ? "":"")+""+relativeTimecode+""+amfPacket.getSeq());												
				if (videoConfigPending)
				{
					// The config matching this packet's timecode goes out once, at the same
					// relative timecode; the flag clears even when none exists.
					AMFPacket configPacket = liveStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					if (configPacket != null)
						publisher.addVideoData(configPacket.getData(), configPacket.getSize(), relativeTimecode);					
					videoConfigPending = false;
				}
				
				publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);			
				
				break;
			case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 104)+relativeTimecode+""+amfPacket.getSeq());
				if (audioConfigPending)
				{
					AMFPacket configPacket = liveStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					if (configPacket != null)
						publisher.addAudioData(configPacket.getData(), configPacket.getSize(), relativeTimecode);					
					audioConfigPending = false;
				}
				
				publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);											
				break;
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 107)+relativeTimecode+""+amfPacket.getSeq());
				publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);			
				// Packet types other than 8, 9, 15 and 18 are ignored.
				break;
			}
		}

	}

	@Override
	public boolean seek(long timecode) 
	{
		// Seeking is not supported on a live source.
		return false;
	}
	
	@Override
	public boolean seek(long timecode, int seekOption) 
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame() 
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) 
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime() 
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) 
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing() 
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing) 
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
