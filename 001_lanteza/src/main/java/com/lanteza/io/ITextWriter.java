package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writing of a text file named by base path and media name.
 */
public interface ITextWriter
{
	/**
	 * Takes no extension, unlike the random access writers.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public void setAppend(boolean append);

	public void write(String str) throws IOException;

	public String getPath();

	public boolean exists();
}
