package com.lanteza.wms.stream;

/**
 * A media reader that can tell the encryption info of its media.
 */
public interface IMediaReaderEncInfo
{
	/**
	 * Implemented alongside IMediaReader; callers check for it before asking for encryption info.
	 */
	public MediaReaderEncInfo getEncInfo();
}
