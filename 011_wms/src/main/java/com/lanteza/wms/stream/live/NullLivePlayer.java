/*
 * Acts as an ILivePlayer that does nothing: every method body is empty or returns a fixed value, 0
 * for numbers and false for booleans. It keeps no state, so its methods can be called in any order
 * with no effect.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{

	@Override
	public void close()
	{
	}

	@Override
	public long getLastSentAudioTC()
	{
		return 0;
	}

	@Override
	public long getLastSentDataTC()
	{
		return 0;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return 0;
	}

	@Override
	public long getLastTimecodeOffset()
	{
		return 0;
	}

	@Override
	public int getLastVideoFilter()
	{
		return 0;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}

	@Override
	public void interruptPlay()
	{
	}

	@Override
	public double length()
	{
		// Length and size are both 0, as for an empty source.
		return 0;
	}

	@Override
	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public boolean play()
	{
		// Both boolean play overloads report false, and no playback takes place.
		return false;
	}
	
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj command, AMFObj result, AMFObj status, long[] subscribeInfo)
	{
		// Both int play overloads return 0 and ignore the output stream and the AMF command,
		// result and status objects, so nothing is written to them.
		return 0;
	}

	@Override
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public int play(OutputStream out, AMFObj command, AMFObj result, AMFObj status, long[] subscribeInfo)
	{
		return 0;
	}
	
	public void reset(boolean clearSoloSubscriber)
	{
	}

	@Override
	public void resetNoLookup()
	{
	}

	@Override
	public void seek(int position)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	@Override
	public void setName(String name, String type, String host, String port, double start, double len, int mode)
	{
	}
	
	@Override
	public void shutdown()
	{
	}

	@Override
	public long size()
	{
		return 0;
	}

	@Override
	public void startPlay()
	{
	}

	@Override
	public void stopName(String name, String type, String host, String port, double start, double len, int mode)
	{
	}

	@Override
	public void switchName(String name, String type, String host, String port, double start, double len, int mode)
	{
	}

	@Override
	public void updateLoggingValues()
	{
	}

}
