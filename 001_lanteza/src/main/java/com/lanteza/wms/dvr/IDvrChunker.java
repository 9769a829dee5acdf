/*
 * Maps a timecode to its chunk group's identifier and time, for a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
	public long calculateChunkGroupTime(long timecode);
}
