package com.lanteza.wms.stream.record;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{

	public void trim()
	{
	}

	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);

		boolean isVersionFile = getProperties().getPropertyBoolean(JSON.indexOf("6$00-*(\u0001!%/", 73 + 119), false);
		boolean waitForVideoKeyFrameOnPublish = getProperties().getPropertyBoolean(JSON.indexOf("wcdg{n\\mdzI\u007fcDzppy\\}`\\i}p{", 13 - -24), false);

		receiver.setVersionFile(isVersionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrameOnPublish);
		receiver.init();
	}

	public boolean play()
	{
		// nothing to do here
		return false;
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	@Override
	public void reset()
	{
		// nothing to do
	}

	public void resetNoLookup()
	{
		// nothing to do
	}

	public void addVideoData(byte[] dataBuffer, int bufPos, int bufLen)
	{
		int size = 0;
		long videoTC = 0;
		synchronized (lock)
		{
			videoTC = this.videoTC;
			size = this.videoSize;
		}
		receiver.addVideoData(dataBuffer, bufPos, bufLen, size, videoTC);
	}

	public void addDataData(byte[] dataBuffer, int bufPos, int bufLen)
	{
		int size = 0;
		long dataTC = 0;
		synchronized (lock)
		{
			dataTC = this.dataTC;
			size = this.dataSize;
		}
		receiver.addDataData(dataBuffer, bufPos, bufLen, size, dataTC);
	}

	public void addAudioData(byte[] dataBuffer, int bufPos, int bufLen)
	{
		int size = 0;
		long audioTC = 0;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			size = this.audioSize;
		}
		receiver.addAudioData(dataBuffer, bufPos, bufLen, size, audioTC);
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
		{
			receiver.updateLoggingValues();
		}
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return receiver.getDataMissing(dataSize);
	}

	public void publish()
	{
		receiver.publish();
		super.reset();
	}

	public double length()
	{
		if (isPlay())
		{
			return super.length();
		}
		else
		{
			return receiver.length();
		}
	}

	public long size()
	{
		if (isPlay())
		{
			return super.size();
		}
		else
		{
			return receiver.size();
		}
	}

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean yes)
	{
		receiver.setVersionFile(yes);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		receiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		receiver.setAudioCodecId(codecId);
	}

}
