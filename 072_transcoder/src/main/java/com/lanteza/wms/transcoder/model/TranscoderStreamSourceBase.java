package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data sources of a transcoder stream share: the transcoder and stream they
 * belong to, the decoder implementation and the log-once flag.
 */
public class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder transcoder = null;
	protected TranscoderStream stream = null;
	protected int implementation = 0;

	private boolean logStopped = false;
	/**
	 * The lock guards only logStopped; transcoder, stream and implementation are read and written
	 * without it.
	 */
	private Object lock = new Object();

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		this.transcoder = transcoder;
		this.stream = stream;
	}

	public LiveStreamTranscoder getTranscoder()
	{
		return transcoder;
	}

	public TranscoderStream getStream()
	{
		return stream;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStopped;
		}
	}

	public boolean getAndSetLogStop()
	{
		synchronized(lock)
		{
			// Reading and setting the flag happen in one locked step, so exactly one caller ever
			// gets false. That lets a stop be logged once even when several threads race.
			boolean isLogStopped = logStopped;
			logStopped = true;
			return isLogStopped;
		}
	}

	public void setLogStop(boolean logStopped)
	{
		synchronized(lock)
		{
			this.logStopped = logStopped;
		}
	}
}
