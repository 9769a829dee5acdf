package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the server's readers and writers open media files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * The mode goes to RandomAccessFile as is, such as "r" or "rw"; a file that cannot be opened
	 * throws FileNotFoundException.
	 */
	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}

	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
