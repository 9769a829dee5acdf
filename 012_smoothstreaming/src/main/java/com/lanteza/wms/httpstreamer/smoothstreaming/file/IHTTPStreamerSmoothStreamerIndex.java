/*
 * Declares an index over a VOD Smooth Streaming presentation. init takes the session, application
 * context, extension, stream name and play range, then open and indexFile build the index. It is
 * then queried for the playlist text, stream names, PlayReady key info and separate audio and
 * video encryptors, and fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void close();
	public boolean isReloadMediaList();
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP);
	public void open();
	public void indexFile();
	public IHTTPStreamerApplicationContext getAppContext();
	public long getIndexVideoStartTimecode();
	/**
	 * The video start timecode is settable, so the index's time origin can be changed from
	 * outside.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	public IHTTPStreamerSession getHttpStreamerSession();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	/**
	 * Returns one fragment, chosen by media type, track id and timecode, as a fragment list.
	 */
	public PacketFragmentList getFragment(int mediaType, int trackId, long timecode, boolean forceAudioKeyFrame);
}
