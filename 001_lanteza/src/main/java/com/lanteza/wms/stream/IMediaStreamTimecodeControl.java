package com.lanteza.wms.stream;

/**
 * A stream whose timecodes can be reset (live streams).
 */
public interface IMediaStreamTimecodeControl
{
	/**
	 * After this call the stream's timecodes start over.
	 */
	public void resetTimecodes();
}
