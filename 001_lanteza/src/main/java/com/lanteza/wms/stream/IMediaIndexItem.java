package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * Index data of a media file kept in the media index cache, checked against the file by its checksum.
 */
public interface IMediaIndexItem
{
	public String getChecksum();
	/**
	 * Takes a reader rather than a value, because the checksum is taken from the file itself.
	 */
	public void setChecksum(IRandomAccessReader reader);
	public int getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public IMediaIndexItem clone();
}
