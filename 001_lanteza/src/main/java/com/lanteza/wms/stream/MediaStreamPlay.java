package com.lanteza.wms.stream;

/**
 * Base of the players of play streams: it keeps the stream it plays for and the stream's buffer
 * time; the subclasses do the playing.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected String contextStr = "";
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// With no parent, contextStr stays empty.
		if (parent != null)
		{
			String str = parent.getContextStr();
			// Kept non-null, so code that uses contextStr needs no null check.
			contextStr = str == null ? "" : str;
		}
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Only records the names; the subclasses act on them.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Called after the player switched to another stream; nothing to do here.
	 */
	public void switchPlay()
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
		// A raw pause is treated here like a normal pause; subclasses can override this.
		pause(pause, timecode);
	}
}
