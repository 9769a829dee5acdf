/*
 * Declares an index item's position and its start and stop timecodes, each readable and settable.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public interface IHTTPStreamerSmoothStreamerIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
}
