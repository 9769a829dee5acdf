package com.lanteza.util;

/**
 * Extends a counter of a given bit width (an RTP timestamp, a 33-bit PTS...) to a long that keeps
 * counting across wraps: a new value far below the last one counts as a wrap forward, one far
 * above as a late value from before the last wrap.
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long high = 0;
	private long low = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	public void set(long value)
	{
		value &= mask;
		if (isSet)
		{
			// Half the range decides direction. With 32 bits, last 0xFFFFFF00 and new 0x100 differ
			// by more than 2^31, so high grows by 2^32 and get() gives 2^32 + 0x100.
			if (value < low && (low - value) > (range >> 1))
				high += range;
			else if (value > low && (value - low) > (range >> 1) && high >= range)
				high -= range;
		}
		low = value;
		isSet = true;
	}

	/**
	 * Sets the full extended value.
	 */
	public void setAbs(long value)
	{
		high = value & ~mask;
		low = value & mask;
		isSet = true;
	}

	/**
	 * Sets the bits above the counter's width.
	 */
	public void setHighBits(long highBits)
	{
		high = highBits & ~mask;
	}

	public long get()
	{
		return high + low;
	}

	public String toString()
	{
		return String.valueOf(get());
	}
}
