/*
 * Contract for an index over a requested stream: it is set up with init, opened, indexed, queried
 * for chunks, stream names and bitrates, and closed. HTTPStreamerSanJoseIndexBase supplies the
 * context, session, name and play window accessors, and HTTPStreamerSanJoseLiveIndex supplies the
 * rest for live playback.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	public LiveStreamPacketizerSanJoseChunk getChunk(int offset, long segment);
	
	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	
	/**
	 * Names after alias resolution, with unresolved ones dropped in the live index;
	 * getStreamNamesRaw gives the names as stored.
	 */
	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();
	
	public List<Long> getBitrates();

	public String getPlaylistStr();

	public byte[] getABSTData(String streamNameStr);

	public String bitrateStrToStreamName(String bitrateStr);
	
	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
	
	public TranscoderVODSession getTranscoderSession();
}
