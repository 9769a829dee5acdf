package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * A reader that writes a range of its source straight into an output stream.
 */
public interface IRandomAccessWriter
{
	/**
	 * Copies length bytes of the source, starting at offset, into out.
	 */
	public int write(IFasterByteArrayOutputStream out, int offset, int length, int chunkSize, int flags);
}
