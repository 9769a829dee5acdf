/*
 * Reads a media list from a named source by picking a list reader that matches the file extension
 * and running it against a placeholder disconnected stream, then closing it. The existence check
 * runs the same full parse and reports only whether a list came back.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

/**
 * Utilities for IMediaList and IMediaReader
 *
 */
public class MediaListUtils
{
	/**
	 *	Parse IMediaList from a given media source  
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String sourceName, String fileExtension, IHTTPStreamerSession httpSession)
	{
		// Stays null when no reader matches the extension, so callers get null rather than an
		// exception.
		MediaList outMediaList = null;	
		
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		// The reader is chosen from the virtual host's media readers by file extension alone.
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), fileExtension);
		if (mediaListReader != null)
		{
			// The disconnected stream only carries the source name, HTTP session and stream map to
			// the reader.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setHTTPStreamerSession(httpSession);
			stream.setName(sourceName, null, fileExtension, null, 0.0, -1.0, 1);
			String offlinePath = appInstance.getStreamStoragePath();
			// Init gets the same storage path and source name that open uses next.
			mediaListReader.init(appInstance, stream, fileExtension, offlinePath, sourceName, httpSession);
			mediaListReader.open(offlinePath, sourceName);
			
			// The list is taken before close is called.
			outMediaList = mediaListReader.getMediaList();
			
			mediaListReader.close();
		}
	
		return outMediaList;
	}

	/**
	 *	True when the media list source can be read and holds a media list
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String sourceName, String fileExtension, IHTTPStreamerSession httpSession)
	{
		// Also returns false when a matching reader yields no list.
		return parseMediaList(appInstance, sourceName, fileExtension, httpSession) != null;
	}
}
