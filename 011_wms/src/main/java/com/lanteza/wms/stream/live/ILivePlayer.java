/*
 * Declares the contract for a live playback engine: it is initialized with a source stream and the
 * stream map, plays either to an OutputStream using AMF connection and direction objects or
 * directly against a stream, and takes pause, seek, buffer and name-switch controls.
 * MediaStreamLivePlayAbstract forwards each of its calls to an implementation held in its player
 * field, calling init from its own init. The getters report the last timecodes sent for each track
 * and the last video filter used.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public abstract interface ILivePlayer
{

	/**
	 * The filter levels step down 7, 3, 1, 0, and each one clears the highest set bit of the one
	 * before it.
	 */
	public static final int FILTER_OUTPUTALL = 7;
	public static final int FILTER_NODFRAMES = 3;
	public static final int FILTER_NOPFRAMES = 1;
	public static final int FILTER_NOKFRAMES = 0;

	public static final int BEHINDRESET=1000*60;

	public abstract void init(IMediaStream stream, MediaStreamMap streamMap);

	public abstract int play(IMediaStream stream, OutputStream outStream, AMFObj conn_info, AMFObj dir1, AMFObj dir2, long[] parts);
	public abstract int play(OutputStream outStream, AMFObj conn_info, AMFObj dir1, AMFObj dir2, long[] parts);
	public abstract boolean play(IMediaStream stream);
	public abstract boolean play();
	public abstract void close();
		
	public abstract void resetNoLookup();
	public abstract void reset(boolean doNotify);
	public abstract void pause(int pause, long timecode);
	public abstract void pauseRaw(int pause, long timecode);
	public abstract void seek(int timecode);
	public abstract void setBufferTime(int buffer);
	public abstract void shutdown();
	public abstract void setName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags);
	public abstract void switchName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags);
	public abstract void stopName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags);
	
	public abstract void interruptPlay();
	public abstract void startPlay();
	public abstract void updateLoggingValues();
	public abstract double length();
	public abstract long size();
	
	public abstract long getLastTimecodeOffset();
	public abstract long getLastSentVideoTC();
	public abstract long getLastSentAudioTC();
	public abstract long getLastSentDataTC();
	public abstract int getLastVideoFilter();
}
