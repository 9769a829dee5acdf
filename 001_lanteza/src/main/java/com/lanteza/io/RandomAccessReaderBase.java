package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of random access readers: keeps the names given to init, the read position and the
 * direction; subclasses do the opening and reading.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	/**
	 * Starts at 1 until setDirecton changes it; the base keeps it but does not use it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	/**
	 * Only records the position, with no bounds check; subclasses read from pos.
	 */
	public void seek(long position)
	{
		this.pos = position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * The base path and media name joined by a slash (either may be empty).
	 */
	public String getPath()
	{
		// Example: base path "content" and media name "a.mp4" give "content/a.mp4". An empty or
		// null base path gives the media name alone, which may be null.
		if (basePath == null || basePath.length() == 0)
			return mediaName;
		if (mediaName == null)
			return basePath;
		return basePath + "/" + mediaName;
	}
}
