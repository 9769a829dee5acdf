package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps stream names to the files they are read from and written to.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	/**
	 * These overloads map a given name, extension and query instead of the stream's own.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
