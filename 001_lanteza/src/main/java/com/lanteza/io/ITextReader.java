package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reading of a text file named by base path and media name.
 */
public interface ITextReader
{
	/**
	 * Takes no extension, unlike the random access readers.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public int read(char[] cbuf, int off, int len) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getPath();

	public boolean exists();
}
