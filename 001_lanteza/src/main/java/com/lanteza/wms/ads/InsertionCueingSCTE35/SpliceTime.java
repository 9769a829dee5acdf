package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime 
{
	boolean timeSpecified = false;
	boolean timeFixed = false;
	long ptsTime = 0;

	public SpliceTime(int ptsTime)
	{
		timeSpecified = true;
		timeFixed = true;
		this.ptsTime = ptsTime;
	}
	
	public SpliceTime(ByteBuffer bb)
	{
		byte b = bb.get();
		timeSpecified = (b & 0x80) == 0x80;
		if(timeSpecified)
		{
			// 33-bit time: low bit of the flag byte followed by 32 unsigned bits
			ptsTime = ((long)(b&0x01))<<32;
			ptsTime |= bb.getInt() & 0xFFFFFFFFL;
		}
	}
}
