/*
 * Declares the same contract as the int buffer, but get returns long values and binarySearch takes
 * long keys. Positions, lengths, sizes and search results stay int, so length can report at most
 * an int-sized count of entries.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
    public long get(int position);
    public long get(int position, int dataChunkSize);
    public int binarySearch(long value);
    public int binarySearch(long value, int position);
    public void generateIndex();
    public void generateIndex(int numEntries);
    public int length();
    public void allocateBuffer();
    public void setBufferSize(int bufferSize);
    public void setRandomAccessReaderStartPos(long startPos);
    public void setRandomAccessReader(IRandomAccessReader rar);
    public void setEntrySize(int entrySize);
    public void setDataSize(int dataSize);
    public void setData(byte[] data);
    public void setTotalSize(int totalRead);
    public String getName();
    public void setName(String name);
    public int itemsPerChunk();
    public int chunkCount();
}
