package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access writing of a media file, named by base path, media name and extension.
 */
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	/**
	 * Writes at the file pointer that seek sets.
	 */
	public void write(byte[] buffer, int offset, int length);

	public String getPath();

	public boolean exists();

	public long length();
}
