package com.lanteza.wms.livestreamrecord.manager;

/**
 * Chooses the file name of each file a stream recorder writes.
 */
public interface IStreamRecorderFileVersionDelegate
{
	/**
	 * Called for each file the recorder opens; the result names that file.
	 */
	public String getFilename(IStreamRecorder recorder);
}
