package com.lanteza.wms.stream;

/**
 * A position in a media file, as a media reader records it for seeking.
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * Check this before restoring a saved position.
	 */
	public boolean isValid();
}
