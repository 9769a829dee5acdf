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

/**
 * A publishing provider that sends live streams to rtmp streams.
 *
 */
public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needsInit = true;
	private long lastSeq = -1L;
	private long baseTimecode = -1;
	private long realTimeStart = -1L;
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;	// default to 4 seconds (plus a little extra)
	private long keyFrameLeadTime = 0;

	private boolean stopIfStreamMissing = true;

	/**
	 * Creates a publishing provider that sends live streams to rtmp streams.
	 * @param publisher The publisher
	 * @param timeOffset Time offset for published stream (in milliseconds)
	 * @param streamName The name of the stream to send
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;

		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		AMFPacket packet = playPackets.get(playPackets.size()-1);
		lastSeq = packet.getSeq();
		baseTimecode = packet.getAbsTimecode();

		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long now = System.currentTimeMillis();
		if (playStartTime < 0)
		{
			playStartTime = now;
		}

		// check to see if we are done
		if (duration > 0 && (now - this.playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}

		// get the media stream
		IMediaStream mediaStream = streams.getStream(streamName);
		if (mediaStream == null)
		{
			if (stopIfStreamMissing)
				playing = false;
			return playing;
		}

		// is there stuff in the buffer yet?
		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() <= 0)
			return playing;

		// initialize the first time
		if (realTimeStart < 0)
		{
			realTimeStart = now;
		}

		// find the first key frame
		if (needsInit)
		{
			AMFPacket packet = playPackets.get(playPackets.size()-1);
			AMFPacket keyFramePacket = mediaStream.getLastKeyFrame();
			if (startOnPreviousKeyFrame)
			{
				long tc1 = -1;
				long curBufferTC = 0;
				long keyFrameTC = -1;
				long maxBuffer = startOnPreviousBufferTime;
				for (int i=playPackets.size()-1; i >= 0; i--)
				{
					AMFPacket tempPacket = playPackets.get(i);
					if (tempPacket != null && tempPacket.getType() == 9)
					{
						long tc2 = tempPacket.getAbsTimecode();
						if (tc1 >= 0)
						{
							long bufferDiff = tc1-tc2;
							if (bufferDiff < 0)
								bufferDiff = 0;
							if (bufferDiff > 1500)
								bufferDiff = (int)(1000.0/30.0);

							curBufferTC += bufferDiff;
							if (curBufferTC >= maxBuffer)
								break;
						}

						tc1 = tc2;

						if (FLVUtils.isVideoKeyFrame(tempPacket))
						{
							packet = tempPacket;

							keyFramePacket = null;

							keyFrameTC = tempPacket.getAbsTimecode();
							tc1 = tc2 = keyFrameTC;

							for (int j=i+1; j < playPackets.size(); j++)
							{
								tempPacket = playPackets.get(j);
								if (tempPacket == null || tempPacket.getType() != 9)
									continue;
								tc2 = tempPacket.getAbsTimecode();
								long bufferDiff = tc2-tc1;
								if (bufferDiff < 0)
									bufferDiff = 0;
								if (bufferDiff > 1500)
									bufferDiff = (int)(1000.0/30.0);

								keyFrameTC += bufferDiff;

								tc1 = tc2;
							}

							keyFrameLeadTime = keyFrameTC - packet.getAbsTimecode();

							break;
						}
					}
				}

			}

			if (packet != null)
			{
				lastSeq = packet.getSeq() - 1;
				baseTimecode = packet.getAbsTimecode();
			}

			if (keyFramePacket != null)
			{
				sendPacket(mediaStream, publisher, null, baseTimecode);
				sendPacket(mediaStream, publisher, keyFramePacket, baseTimecode);
			}

			needsInit = false;
		}

		// send the buffered data
		AMFPacket packet = playPackets.get(playPackets.size()-1);
		if (packet.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", 545 / 149)+playPackets.size()+""+packet.getSeq()+""+lastSeq);

			int startIndex = (int) (playPackets.size()-(packet.getSeq() - lastSeq));
			if (startIndex < 0)
			{
				startIndex = 0;
				waitingForKeyFrame = true;
			}
			int endIndex = playPackets.size();

			// hold back the newest packets by the key frame lead time
			if (keyFrameLeadTime > 0)
			{
				long tc1 = -1;
				long curBufferTC = 0;
				for (int k=playPackets.size()-1; k >= 0; k--)
				{
					AMFPacket tempPacket = playPackets.get(k);
					if (tempPacket != null && tempPacket.getType() == 9)
					{
						long tc2 = tempPacket.getAbsTimecode();
						if (tc1 >= 0)
						{
							long bufferDiff = tc1-tc2;
							if (bufferDiff < 0)
								bufferDiff = 0;
							if (bufferDiff > 1500)
								bufferDiff = (int)(1000.0/30.0);

							curBufferTC += bufferDiff;

							if (curBufferTC >= (keyFrameLeadTime-1))
								break;

							endIndex = k+1;
						}
						tc1 = tc2;
					}
				}
			}

			for (int i = startIndex; i <endIndex; i++)
			{
				AMFPacket amfPacket = playPackets.get(i);
				if (waitingForKeyFrame && amfPacket.getType() == 9)
				{
					if (!FLVUtils.isVideoKeyFrame(amfPacket))
						continue;
					waitingForKeyFrame = false;
				}
				sendPacket(mediaStream, publisher, amfPacket, -1);
				lastSeq = amfPacket.getSeq();
			}
		}

		return playing;
	}

	private final void sendPacket(IMediaStream mediaStream, Publisher publisher, AMFPacket packet, long tc)
	{
		long newTC = (tc < 0 ? packet.getAbsTimecode() : tc);
		long relativeTimecode = newTC - this.baseTimecode;
		if (relativeTimecode < 0)
			return;

		long timecode = relativeTimecode + timeOffset;

		// send the meta data
		if (metadataPending)
		{
			if (this.sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> outPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(outPackets, tc);

						for (AMFPacket outPacket : outPackets)
						{
							if (outPacket == null || outPacket.getSize() <= 0)
								continue;
							byte[] metaData = outPacket.getData();
							if (metaData == null)
								continue;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(10 - 58, "")+timecode);
							publisher.addDataData(metaData, metaData.length, timecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.endsWith(-23 - -43, ""), e);
				}
			}
			this.metadataPending = false;
		}

		if (packet == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(234 / 75, "")+timecode+JSON.copyValueOf("", -41 - -9));
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}

		switch(packet.getType())
		{
		case 8:
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(43 + 125, "")+timecode+""+packet.getSeq());
			// send the audio codec config packet prior to the first audio frame
			if (this.sendAudioConfig)
			{
				AMFPacket audioCodecConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if (audioCodecConfigPacket != null)
					publisher.addAudioData(audioCodecConfigPacket.getData(), audioCodecConfigPacket.getSize(), timecode);
				this.sendAudioConfig = false;
			}
			publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
			break;
		case 9:
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.copyValueOf("", -1 - 12)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode+""+packet.getSeq());
			// send the video codec config packet prior to the first video frame
			if (this.sendVideoConfig)
			{
				AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if (videoCodecConfigPacket != null)
					publisher.addVideoData(videoCodecConfigPacket.getData(), videoCodecConfigPacket.getSize(), timecode);
				this.sendVideoConfig = false;
			}
			publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
			break;
		case 15:
		case 18:
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(41 * 39, "")+timecode+""+packet.getSeq());
			publisher.addDataData(packet.getData(), packet.getSize(), timecode);
			break;
		}
	}

	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int flag)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	/**
	 * Sets the maximum play time in milliseconds. The duration of 0 means
	 * that the stream is published forever. 
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Sets the start time for the rtmp stream.
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	/**
	 * Returns true if the rtmp stream starts on a previous key frame
	 * found in the buffer of the live stream.
	 * @return true, if the rtmp stream should start on a previous key frame
	 */
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * If true, the rtmp stream should start on a previous key frame
	 * found in the buffer of the live stream.
	 * @param startOnPreviousKeyFrame true, if the rtmp stream should start on a previous key frame
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * Returns the maximum amount of time (in milliseconds) to look back in the buffer
	 * for a previous key frame.
	 * @return the time to look back in the buffer
	 */
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * Sets the maximum amount of time (in milliseconds) to look back in the buffer for a previous key frame.
	 * @param startOnPreviousBufferTime the time to look back in the buffer
	 */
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
