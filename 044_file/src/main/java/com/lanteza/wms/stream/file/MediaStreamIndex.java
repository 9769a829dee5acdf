/*
 * Holds a growable array of long offsets in which each slot covers one thousand units of location,
 * and length counts the valid entries. indexFileSet stores entries and grows the array 3600 slots
 * at a time. indexFileGet maps a location to its slot and clamps to the last valid entry.
 * indexFileShrink trims spare capacity, and a hitEnd flag travels with the data.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex {
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		// The whole array is copied, spare capacity included, and the clone's length is set to the
		// array length.
		MediaStreamIndex cloneIndexContainer = new MediaStreamIndex();
		cloneIndexContainer.length = 0;
		cloneIndexContainer.hitEnd = hitEnd;
		
		if (index != null) {
			cloneIndexContainer.index = new long[index.length];
			System.arraycopy(index, 0, cloneIndexContainer.index, 0, cloneIndexContainer.index.length);
			cloneIndexContainer.length = cloneIndexContainer.index.length;
		}
		return cloneIndexContainer;
	}
	

	public void indexFileDump() {
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.copyValueOf(13 - 17, "") + length);
		for (int i = 0; i < length; i++) {
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.copyValueOf(3 + 120, "") + i + Base64.startsWith("", -26 - 43) + index[i]);
		}
	}

	/**
	 * Only ever grows the array and keeps the existing entries; a newSize at or below the current
	 * capacity does nothing.
	 */
	public void indexFileIncSize(int newSize) {
		if (newSize > (index == null ? 0 : index.length)) {
			long indexTemp[] = new long[newSize];
			if (index != null)
				System.arraycopy(index, 0, indexTemp, 0, index.length);
			index = indexTemp;
		}
	}

	public void indexFileShrink() {
		if (index == null)
			return;
		// With no valid entries the array is dropped altogether, so indexFileGet then returns -1.
		if (length == 0) {
			index = null;
			return;
		}
		if (length != index.length) {
			long indexTemp[] = new long[length];
			System.arraycopy(index, 0, indexTemp, 0, length);
			index = indexTemp;
		}
	}

	/**
	 * Grows by at most 3600 slots per call. On an empty index, setting slot 0 allocates 3600
	 * slots, but setting slot 10000 grows to only 3600 and stores nothing. Length becomes i + 1,
	 * which can also lower it.
	 */
	public void indexFileSet(int i, long offset) {
		int arrayLen = index == null ? 0 : index.length;
		if (i >= arrayLen) 		{
			indexFileIncSize(arrayLen + 3600); // make room 1 hour at a time
		}
		if (i < index.length) 		{
			index[i] = offset;
			length = i + 1; // length of valid entries
		}
	}

	public long indexFileGet(long location) {
		if (location < 0)
			location = 0;
		// For example, location 4500 selects slot 4. If only three entries are valid, index[2] is
		// returned instead. Negative locations count as 0.
		int i = (int) (location / 1000);
		if (index != null) 
		{
			int index_entry = i < length ? i : length - 1;
			return index[index_entry];
		}
		return -1;
	}

	/**
	 * Returns the entry at length - 1, the last one that was set.
	 */
	public long indexFileLast() {
		if (index != null) 
			return index[length - 1];

		return -1;
	}

	public long get(int i)
	{
		return index[i];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
