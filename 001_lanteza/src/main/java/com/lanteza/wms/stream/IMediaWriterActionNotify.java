package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Listener for media writers: metadata added to an FLV file, and a file written.
 */
public interface IMediaWriterActionNotify
{
	/**
	 * Entries put in extraMetadata are added to the FLV file's metadata.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
	public void onWriteComplete(IMediaStream stream, File file);
}
