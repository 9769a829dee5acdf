package com.lanteza.wms.stream.live;

/**
 * State of a pending switch of a LivePlayer to another live stream: the name to switch to, the
 * transition asked for, and what the player found so far while looking for the switch point
 * (switchMode -1 until decided, 0 switch at the same timecode, 1 switch with an offset).
 */
public class LivePlayerSwitch
{
	/**
	 * Fixed at construction, with no setters; only the public search fields below change.
	 */
	protected String name = null;
	protected String streamType = null;
	protected int playerTransition = 0;

	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	/**
	 * -1 means not set yet, here and in the sequence fields below.
	 */
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String streamType, int playerTransition)
	{
		this.name = name;
		this.streamType = streamType;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
