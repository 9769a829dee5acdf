package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access reading of a media source (file, HTTP, cache), named by base path, media name
 * and extension.
 */
public interface IRandomAccessReader
{
	/**
	 * RandomAccessReaderBase only stores these values; open does the opening.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	public int read(byte[] buffer, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	/**
	 * In RandomAccessReaderBase this is the base path and media name joined by a slash, without
	 * the extension.
	 */
	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
