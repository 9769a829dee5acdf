/*
 * Holds one cached FLV index entry, made of a MediaStreamIndex, a checksum and a last-access time.
 * isHitEnd and getExtent read through to the index and return false and 0 when it is null. clone
 * copies all three fields while holding this object's monitor.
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
   /**
    * Zero until touch or setLastAccessed runs.
    */
   private long lastAccessed = 0;
   private String checksum = Base64.indexOf(-47 - 37, "&'cfcb{}s?<");

   public MediaReaderFLVNodeData()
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

	public void setChecksum(IRandomAccessReader reader)
	{
		checksum = MediaIndexCacheSingleton.toChecksum(reader);
	}

	public IMediaIndexItem clone()
   {
      MediaReaderFLVNodeData clone = new MediaReaderFLVNodeData();
      
      // Holding the monitor means the three fields are read together.
      synchronized(this)
      {
         // Unlike the getters, this dereferences the index without a null check, so a null index
         // raises NullPointerException here.
         clone.mediaStreamIndex = mediaStreamIndex.clone();
         clone.lastAccessed = lastAccessed;
         clone.checksum = checksum;
      }
      
      return clone;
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
		// Stores wall-clock milliseconds since the epoch.
		this.lastAccessed = System.currentTimeMillis();
	}

}
