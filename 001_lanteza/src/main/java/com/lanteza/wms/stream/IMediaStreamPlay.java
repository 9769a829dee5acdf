package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import java.io.OutputStream;

/**
 * The player of a play stream: it writes the media of the stream (file, live or repeated) to the client and takes the play, seek, pause and switch requests.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	/**
	 * Writes the next media to out and returns a status; the three state objects carry audio,
	 * video and data state between calls.
	 */
	public int play(OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, long[] sendResults);
	public boolean play();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void close();
	public void shutdown();
	public void resetNoLookup();
	public void reset(boolean fullReset);
	/**
	 * pause is an int flag, not a boolean; timecode is the position at which it happened.
	 */
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	/**
	 * setName starts a name, switchName moves to another and stopName ends one. playStart, playLen
	 * and playTransition come from the play request.
	 */
	public void setName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void updateLoggingValues();
	public double length();
	public long size();
}
