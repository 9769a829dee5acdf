/*
 * Describes one playlist item: the source URL and name, the play window (start, length, reset
 * mode), the stream extension and query string, plus timecodes and flags that are set during
 * playback. Sentinel defaults mark fields as not yet given; for start and stop timecodes, -1 means
 * unset.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name;
	private String id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	
	/**
	 * These defaults apply only until a caller sets them; MediaStreamFilePlay.setName overwrites
	 * playStart, playLen, playReset, streamExt and queryStr on every node it creates.
	 */
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	private String streamExt = FileChunk.copyValueOf(493 / 111, "");
	private String queryStr = "";
	/**
	 * An opaque slot for whatever a reader attaches to this item; it is only stored and returned
	 * here.
	 */
	private Object readerData = null;
	
	/**
	 * -1 marks a timecode as not yet known; isStartTCValid and isStopTCValid test for exactly that
	 * value.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		extra = null;	
		readerData = null;	
	}
	
	public Object getExtra()
	{
		return extra;
	}
	
	public void setExtra(Object extra)
	{
		this.extra = extra;
	}
	
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	public String getID()
	{
		return id;
	}
	public void setID(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public URL getURL()
	{
		return url;
	}
	public void setURL(URL url)
	{
		this.url = url;
	}
	public double getPlayLen()
	{
		return playLen;
	}
	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}
	public int getPlayReset()
	{
		return playReset;
	}
	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}
	public double getPlayStart()
	{
		return playStart;
	}
	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public Object getReaderData()
	{
		return readerData;
	}
	
	public void setReaderData(Object readerData)
	{
		this.readerData =readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}

	/**
	 * Any value other than -1, including other negative numbers, counts as valid.
	 */
	public boolean isStartTCValid()
	{
		if (startTC != -1)
			return true;
		return false;
	}
	
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		if (stopTC != -1)
			return true;
		return false;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
