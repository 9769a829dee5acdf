/*
 * Holds an FLV media stream index as a cacheable item, along with its last-use time and a checksum
 * string. Callers swap the index through the setter, set the checksum directly or from a reader,
 * and call touch to record use. The clone method copies all three fields under this object's lock.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderFLVNodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum= Base64.copyValueOf(33 - 58, "mb$#8?$ (z{");
		
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}
	
	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}
	
	@Override
	public boolean isHitEnd()
	{
		// A missing index counts as not having hit the end, rather than throwing.
		return mediaStreamIndex == null ? false : mediaStreamIndex.isHitEnd();
	}
	
	@Override
	public int getExtent()
	{
		// The extent is the index length, or 0 when no index is set.
		return mediaStreamIndex == null ? 0 : mediaStreamIndex.getLength();		
	}

	@Override
	public String getChecksum()
	{
		return checksum;
	}

	@Override
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	@Override
	public void setChecksum(IRandomAccessReader reader)
	{
		checksum = MediaIndexCacheSingleton.toChecksum(reader);
	}    
	
	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderFLVNodeData nodeData = new MediaReaderFLVNodeData();
		// Reads all three fields under this object's monitor, so code that also synchronizes on it
		// sees them copied in one step.
		synchronized(this)
		{
			nodeData.mediaStreamIndex = mediaStreamIndex.clone();
			nodeData.lastAccessed = lastAccessed;
			nodeData.checksum = checksum;
		}
	    return nodeData;
	}
	
	@Override
	public long getLastAccessed()
	{
		return lastAccessed;
	}
	
	@Override
	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}
	
	@Override
	public void touch()
	{
		// Stores the current wall-clock time in epoch milliseconds.
		lastAccessed = System.currentTimeMillis();
	}	
}
