/*
 * Declares an index over the renditions of an MPEG-DASH stream. init takes the play request
 * (alias, extension, stream name, start, duration, seek, timed-text request), and open, indexFile
 * and close manage its life. The index is then asked for the stream count, names and bitrates, MPD
 * manifests and chunks by chunk id.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import java.util.Map;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import java.util.List;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * playStart, playDuration and playSeek are longs that come straight from the request; nothing
	 * here says their unit.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public String getStreamName();
	public WMSProperties getProperties();
	public IHTTPStreamerSession getHttpStreamerSession();
	public void close();
	public void open();
	/**
	 * Reports success as a boolean and takes the session again, alongside the one given to init.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String strType);
	public int getNumStreams();
	/**
	 * Bitrates come as strings and as longs, with separate audio and video string lists.
	 */
	public List<String> getBitratesStrings();
	public List<String> getStreamNames();
	public List<Long> getBitratesLongs();
	public MPEGDashProfileManifest getManifest(int d, int ct);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId info);
	public List<String> getStreamNamesRaw();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	/**
	 * Turns a bitrate string back into a stream name; the audio and video versions below do the
	 * same for their own lists.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);
}
