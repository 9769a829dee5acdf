/*
 * Carries the settings and running state of one QuickTime index parse: the reader, buffer size,
 * reference count, client id, which track kinds to read, a track counter and a reusable atom
 * buffer. Fields are plain mutable values with no synchronization.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	IRandomAccessReader indexFilePtr = null;
	int indexBufferSize = 65536;
	int indexRefCount = 0;
	int clientId = 0;
	boolean parseVideoTrack = true;
	boolean parseAudioTrack = true;
	int trackIndex = 0;
	byte[] atomBuffer = null;

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void setIndexRefCount(int indexRefCount)
	{
		this.indexRefCount = indexRefCount;
	}

	public int incIndexRefCount()
	{
		// Pre-increment, so the new count is returned: from 0 the first call returns 1.
		return ++indexRefCount;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	/**
	 * The index for the next track read from the moov atom (0 for the first).
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	/**
	 * A buffer of at least size bytes, kept and reused for the fragment atoms of one parse.
	 */
	public byte[] getAtomBuffer(int size)
	{
		// Grows only when too small and never clears, so after a 4096-byte request a call for 100
		// returns the old 4096-byte array with stale bytes; use just the first size bytes.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
