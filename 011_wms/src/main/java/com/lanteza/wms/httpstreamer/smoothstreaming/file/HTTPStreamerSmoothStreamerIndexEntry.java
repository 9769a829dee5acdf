/*
 * Represents one source file of the index, used as audio, video or both, and owns the media reader
 * that serves its fragments. open builds a disconnected stream for the file and asks the factory
 * for the reader registered under the extension plus "smooth". When that reader implements the
 * smooth-streaming interface, open configures it, opens it and hands this entry to it. A reader
 * that is missing, of another type, or failing leaves the entry closed with both kind flags
 * cleared, which is how the index detects and drops it. Fragment requests go through the reader
 * and return null while the entry is closed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Kind flags set by the index at registration, read by open to configure the reader, and
	 * cleared when open fails.
	 */
	private boolean isVideo = false;
	private boolean isAudio = false;
	
	private String streamName = null;
	private String streamExt = null;
	/**
	 * Bitrate string given at construction; the index keys entries by the bitrate from the media
	 * info instead.
	 */
	private String bitrate = null;
	
	/**
	 * Start as empty objects, so the index can read them even for an entry whose reader never
	 * replaced them.
	 */
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	/**
	 * Stay null until set; the manifest calls size() on the primary entry's lists, so they must be
	 * set before it is built.
	 */
	private List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	private List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	/**
	 * baseReader is the factory's reader; mediaReader is the same object cast to the
	 * smooth-streaming interface, non-null only after a successful cast, which is what isOpen
	 * reports.
	 */
	private IMediaReader baseReader = null;
	private IMediaStream stream = null;
	private IMediaReaderSmoothStreamer mediaReader = null;
	
	/**
	 * Position assigned by the index's setIndexes, counting from 0 for each kind.
	 */
	private int index = 0;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Returns false if this entry lacks a name or an extension; otherwise both must equal the
	 * other entry's.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (this.streamName == null)
			return false;
		if (this.streamExt == null)
			return false;
		return this.streamName.equals(indexEntry.streamName) && this.streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}
	
	public IMediaReaderSmoothStreamer getMediaReader() {
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader) {
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags() {
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags) {
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags() {
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags) {
		this.audioFrags = audioFrags;
	}

	/**
	 * Nulling mediaReader makes isOpen false and fragment lookups return null afterwards; the
	 * inner catch keeps a failing reader close from reaching the log.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try { baseReader.close(); } catch (Exception e) { }
			}
			
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error("HTTPStreamerSmoothStreamerIndexEntry.close: "+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isOpen()
	{
		return mediaReader != null;
	}
	
	public	void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion) 
	{
		try
		{
			String curStreamName = getStreamName();
			String curStreamExt = getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();
			
			// The disconnected stream, initialised against the application's stream map and named
			// after the file, supplies the app instance and virtual host the factory needs.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(curStreamName, null, curStreamExt, null, 0.0, -1.0, 1);
			// The reader name is the extension followed by "smooth", e.g. extension ismv gives
			// ismvsmooth.
			String sourceStreamReaderName = streamExt+"smooth";
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), sourceStreamReaderName);
			
			if (baseReader != null)
			{
		        // A reader of any other type leaves mediaReader null, so the entry is treated as
		        // failed below.
		        if (baseReader instanceof IMediaReaderSmoothStreamer)
		        {
		        	String storageDir = appInstance.getStreamStoragePath();
		        	mediaReader = (IMediaReaderSmoothStreamer)baseReader;
		        	// Settings go in before init and open, and indexEntry(this) runs last, once
		        	// the file is open.
		        	mediaReader.setSmoothVideo(isVideo);
		        	mediaReader.setSmoothAudio(isAudio);
		        	mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
		        	mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);
		        	mediaReader.setHttpStreamerSession(httpStreamerSession);
		        	mediaReader.init(appInstance, stream, sourceStreamReaderName, storageDir, curStreamName);
		
		        	mediaReader.open(storageDir, curStreamName);
		        	mediaReader.indexEntry(this);
		        }
			}
			
			// Clearing both flags is the signal that indexFile checks to drop the entry.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			// On any exception the reader is released and both flags are cleared, the same outcome
			// as a missing reader.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error("HTTPStreamerSmoothStreamerIndexEntry.open: "+e.toString());
			e.printStackTrace();
			close();
			setVideo(false);
			setAudio(false);
		}
	}
	
	public RTPPacketFragmentList getAudioFragment(long timecode)
    {
        if (mediaReader != null)
			return mediaReader.getAudioFragment(this, timecode);
    	return null;
    }
    
    public RTPPacketFragmentList getVideoFragment(long timecode)
    {
        if (mediaReader != null)
			return mediaReader.getVideoFragment(this, timecode);
    	return null;
    }

   	public int getIndex()
	{
		return index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
}
