package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter 
{
	/**
	 * Write flv tags files
	 * @param audioPackets a list of audio packets to write
	 * @param videoPackets a list of video packets to write
	 * @param dataPackets a list of data packets to write
	 * @param audioTags the list of tags used to write audio 
	 * @param videoTags the list of tags used to write video
	 * @param dataTags the list of tags used to write data
	 * @param packetSizes the list of packet sizes (or other per packet info) the writer uses
	 * @param lastRecPrevTimestamp
	 * @param lastRecPrevVideoTag
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTags, List videoTags, List dataTags, List packetSizes, boolean lastRecPrevTimestamp, boolean lastRecPrevVideoTag);	
	
	/**
	 * Set the media writer item for this object
	 * @param item
	 */
	public void setMediaWriterItem(MediaWriterItem item);
	
	/**
	 * Set the parent of this media writer
	 * @param stream
	 */
	public void setParent(IMediaStream stream);
	
	/**
	 * Returns true if this is a version file
	 * @return true if this is a version file
	 */
	public boolean isVersionFile();
	
	/**
	 * Sets this file to be a version file
	 * @param isVersionFile
	 */
	public void setVersionFile(boolean isVersionFile);
	
	/**
	 * Returns true if this file should not write data until a key frame is available
	 * @return Returns true if this file should not write data until a key frame is available
	 */
	public boolean isWaitForVideoKeyFrame();
	
	/**
	 * Set whether this file should not write data until a key frame is available
	 * @param waitForKeyFrame waitForKeyFrame
	 */
	public void setWaitForVideoKeyFrame(boolean waitForKeyFrame);
	
	/**
	 * Set the medta data into the file
	 * @param name the name of the meta data
	 * @param amfObj the meta data object to be set
	 */
	public void putMetaData(String name, AMFData amfObj);
	
	/**
	 * Returns the duration of this file based on the last timestamp received
	 * @return the duration of this file based on the last timestamp received
	 */
	public long getDuration();
	
	/**
	 * Returns true if audio writing should be triggered based on the timecode of the video
	 */
	public boolean isAudioWaitForVideoKeyFrame();
	
	/**
	 * set whether audio writing should be triggered based on the timecode of the video
	 * @param audioWaitForVideoKeyFrame
	 */
	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame);
	
	/**
	 * Returns true if audio timecode sequence should be continuous and in sync with video timecode
	 */
	public boolean isUseCalculatedAudioTimecodes();
	
	/**
	 * Sets whether audio timecode sequence should be continuous and in sync with video timecode
	 * @param useCalculatedAudioTimecodes
	 */
	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes);
}
