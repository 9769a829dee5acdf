/*
 * Byte writer for one chunk: init names the media in a file system for an application and stream,
 * then open, write byte slices and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a DVR chunk into the store's file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
