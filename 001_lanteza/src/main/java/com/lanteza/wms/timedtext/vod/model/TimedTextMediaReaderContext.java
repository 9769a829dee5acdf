/*
 * Holds the values one timed-text lookup on a media file needs: the reader and its random-access
 * reader class name, the application instance, base path, media name and extension, the stream and
 * the caption request.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public class TimedTextMediaReaderContext implements ITimedTextContext
{
	/**
	 * Fields are public and mutable, so callers can read or replace any of them directly,
	 * including the five that have no getter.
	 */
	public IMediaReader mediaReader;
	public String randomAccessReaderClass;
	public IApplicationInstance appInstance;
	public String basePath;
	public String mediaName;
	public String mediaExtension;
	public IMediaStream stream;
	public TimedTextRequest captionRequest;
	
	/**
	 * Stores each argument unchanged, with no null or format checks, so a null here comes back
	 * from the matching getter.
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IMediaStream getMediaStream()
	{
		return stream;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		return captionRequest;
	}
}
