/*
 * Holds the settings of one audio encode and guards them with a lock. The getters and setters for
 * the codec info, the private data, the channel and sample-rate pair and the setup flag all
 * synchronize on that lock. A caller can swap the lock out with setLock, so that several objects
 * share one monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * State of one audio encode of a transcoder session: the encoder's lock, its codec info, its private
 * (codec configuration) data, channels and sample rate, and whether it is set up.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	/**
	 * The object starts with its own monitor. setLock can replace it with a shared one.
	 */
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Not synchronized itself: call it before other threads touch the object, or threads may lock
	 * different monitors and stop excluding each other.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public byte[] getAudioPrivateData()
	{
		synchronized(lock)
		{
			return audioPrivateData;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	/**
	 * Both values are written in one locked step. Reading them back through the two getters takes
	 * the lock twice, so a caller needing a matching pair should hold getLock() around both reads.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public int getEncoderChannels()
	{
		synchronized(lock)
		{
			return encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized(lock)
		{
			return encoderSampleRate;
		}
	}

	/**
	 * False until setSetup(true) is called.
	 */
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
