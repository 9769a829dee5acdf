/*
 * A play stream base class that forwards playback control and status calls to an ILivePlayer
 * chosen by a subclass. init runs the superclass setup and then the player's, with the same stream
 * and map. setBufferTime updates the superclass before the player, so both keep the value, while
 * close goes only to the player. The two play overloads that take an explicit stream are
 * protected; the other two are public.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	
	/**
	 * Null here; init and every forwarding method dereference it, so a subclass must assign a
	 * player before init.
	 */
	protected ILivePlayer player = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		player.init(stream, streamMap);
	}

	protected int play(IMediaStream liveStream, OutputStream outStream, AMFObj conn_info, AMFObj dir1, AMFObj dir2, long[] parts)
	{
		return player.play(liveStream, outStream, conn_info, dir1, dir2, parts);
	}

	public int play(OutputStream outStream, AMFObj conn_info, AMFObj dir1, AMFObj dir2, long[] parts)
	{
		return player.play(outStream, conn_info, dir1, dir2, parts);
	}

	protected boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}
	
	public void close()
	{
		player.close();
	}

	public void reset(boolean doNotify)
	{
		player.reset(doNotify);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	@Override
	public void setBufferTime(int buffer)
	{
		// Both the inherited state and the player are given the buffer time, the superclass first.
		super.setBufferTime(buffer);
		player.setBufferTime(buffer);
	}

	/**
	 * Shutdown is passed to the player; no superclass method is called here.
	 */
	public void shutdown()
	{
		player.shutdown();
	}

	public void stopName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags)
	{
		player.stopName(name, connectType, orgPlaypath, playpath, start, len, flags);
	}

	public void switchName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags)
	{
		player.switchName(name, connectType, orgPlaypath, playpath, start, len, flags);
	}

	public void setName(String name, String connectType, String orgPlaypath, String playpath, double start, double len, int flags)
	{
		player.setName(name, connectType, orgPlaypath, playpath, start, len, flags);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public long getLastTimecodeOffset()
	{
		return player.getLastTimecodeOffset();
	}

	public long getLastSentVideoTC()
	{
		return player.getLastSentVideoTC();
	}

	public long getLastSentAudioTC()
	{
		return player.getLastSentAudioTC();
	}

	public long getLastSentDataTC()
	{
		return player.getLastSentDataTC();
	}

	public int getLastVideoFilter()
	{
		return player.getLastVideoFilter();
	}

}
