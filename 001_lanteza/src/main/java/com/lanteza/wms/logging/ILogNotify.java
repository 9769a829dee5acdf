package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each message the server logs (the notifier class is set in the server configuration).
 */
public interface ILogNotify
{
	/**
	 * level is a log4j Level; stream ties the message to a media stream.
	 */
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int status, String context);
}
