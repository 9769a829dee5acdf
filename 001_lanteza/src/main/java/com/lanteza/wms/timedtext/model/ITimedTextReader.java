/*
 * Reads the timed text of one media item. init takes the application instance, stream, read type,
 * base path and media name. exists, open, isOpen and close handle the source. hasValidContents and
 * getTimedText report on the parsed TimedTextRepresentation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public boolean exists();
	public void open();
	public boolean isOpen();
	public void close();
	public void setProperties(WMSProperties props);
	public boolean hasValidContents();
	public TimedTextRepresentation getTimedText();
}
