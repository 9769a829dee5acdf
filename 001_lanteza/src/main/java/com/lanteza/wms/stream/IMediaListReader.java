/*
 * Declares the calls a media list reader takes: setup through init, setMediaReaderItem and
 * setProperties, then open with a base path and media name, getMediaList for the parsed result,
 * and close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Reader of a media list file (such as SMIL).
 */
public interface IMediaListReader
{
	/**
	 * Unlike IMediaReader.init, this init also takes the HTTP streamer session the list is read
	 * for.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public MediaList getMediaList();
	public void close();
}
