/*
 * Holds the cached index data for one MP3 source as an IMediaIndexItem: a main MediaStreamIndex, a
 * samples MediaStreamIndex, a checksum and a last-access time. isHitEnd and getExtent delegate to
 * the main index and return false and 0 when it is null. clone copies all four fields while
 * holding this object's lock, but the setters and touch take no lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();	
	private MediaStreamIndex mediaStreamSamples = new MediaStreamIndex();	
	/**
	 * Milliseconds since the epoch, as written by touch, or 0 until set.
	 */
	private long lastAccessed = 0l;
	private String checksum = Base64.concat(").hot{`dl&'", 246/82);

	public MediaReaderMP3NodeData()
	{
	}

	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}

	public MediaStreamIndex getMediaStreamSamples()
	{
		return mediaStreamSamples;
	}

	public void setMediaStreamSamples(MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}

	public boolean isHitEnd()
	{
		return mediaStreamIndex == null ? false : mediaStreamIndex.isHitEnd();
	}

	public int getExtent()
	{
		return mediaStreamIndex == null ? 0 : mediaStreamIndex.getLength();
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	/**
	 * Replaces the checksum with one computed from the reader's content by
	 * MediaIndexCacheSingleton.
	 */
	public void setChecksum(IRandomAccessReader ra)
	{
		checksum = MediaIndexCacheSingleton.toChecksum(ra);
	}
	
	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData msi = new MediaReaderMP3NodeData();
		synchronized(this)
		{
			// The copy gets clones of both indexes rather than references to this object's
			// indexes.
			msi.mediaStreamIndex = mediaStreamIndex.clone();
			msi.mediaStreamSamples = mediaStreamSamples.clone();
			msi.lastAccessed = lastAccessed;
			msi.checksum = checksum;
		}
		
		return msi;
	}
	
	public long getLastAccessed()
	{
		return lastAccessed;
	}
	
	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}
	
	public void touch()
	{
		lastAccessed = System.currentTimeMillis();
	}
}
