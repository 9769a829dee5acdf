package com.lanteza.wms.stream;

/**
 * Settings of a fast (trick) play request: play rate multiplier, direction (1 forward, -1 backward),
 * frame rate of the generated key frames and the timecode the fast play starts from.
 */
public class FastPlaySettings
{
	/**
	 * 1.0 is normal speed. fps stays 0.0 and the start timecodes stay 0 until a fast play request
	 * sets them.
	 */
	protected double multiplier = 1.0;
	/**
	 * 1 plays forward and -1 backward; the setter does not check for other values.
	 */
	protected int direction = 1;
	protected double fps = 0.0;
	protected long startTC = 0;
	protected long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public double getFps()
	{
		return fps;
	}

	public void setFps(double fps)
	{
		this.fps = fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
