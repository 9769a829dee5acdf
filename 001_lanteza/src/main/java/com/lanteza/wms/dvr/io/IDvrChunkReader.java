package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a stored DVR chunk (named by its path in the store's file system).
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length() throws IOException;
	/**
	 * Takes the same arguments as java.io.InputStream.read: a buffer, the offset to fill from, and
	 * the most bytes to read.
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
