/*
 * Declares a reader that serves Smooth Streaming from a media file. It is set up with Smooth audio
 * and video flags, media version numbers, session, and init with application instance, stream and
 * paths. open takes a file path and cursor type, then indexEntry fills index entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaReaderSmoothStreamer
{
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void open(String filePath,String cursorType);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	/**
	 * Audio and video are fetched by separate calls, each from an index entry at a timecode with a
	 * chunk size, as a fragment list.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, long timecode, int chunkSize);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndex, long timecode, int chunkSize);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String basePath, String mediaName);
}
