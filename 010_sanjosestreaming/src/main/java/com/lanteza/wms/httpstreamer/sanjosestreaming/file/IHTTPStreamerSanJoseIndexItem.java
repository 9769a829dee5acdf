/*
 * Declares the start and stop timecodes of an HDS index item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStopTimecode();
	public long getStartTimecode();
}
