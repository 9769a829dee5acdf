/*
 * Char-based reader for one named file: init binds it to an application, stream, file system and
 * name. Then exists, open, length, read into a char buffer slice, and close, most of which can
 * throw IOException.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a DVR manifest text file from the store's file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public boolean exists();
	public void open() throws IOException;
	public long length() throws IOException;
	public int read(char[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
