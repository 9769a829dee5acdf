/*
 * Decodes one splice event from a ByteBuffer positioned at its event ID, reading every field in
 * wire order inside the constructor. isInsert chooses between two layouts. The insert layout has
 * an immediate flag and SpliceTime's flagged encoding, while the other layout stores times as a
 * raw 32-bit int. Per-component times go into componentSplices keyed by component tag, and an
 * optional break duration is read before the program ID and avail counts.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent 
{
	public int eventID = 0;
	
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	
	public boolean spliceImmediate = false;
	
	public SpliceTime spliceTime;
	public class ComponentSpliceTime
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;

		public ComponentSpliceTime(ByteBuffer bb, boolean isInsert)
		{
			componentTag = bb.get();
			if(isInsert)
				spliceTime = new SpliceTime(bb);
			else
				spliceTime = new SpliceTime(bb.getInt());
		}
	}
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();
	
	public class BreakDuration
	{
		boolean autoReturn = false;
		long duration = 0;

		public BreakDuration(ByteBuffer bb)
		{
			byte b = bb.get();
			autoReturn = (b & 0x80) == 0x0080;
			// Builds a 33-bit value: bit 0 of the flag byte becomes bit 32, and the following four
			// bytes are then added.
			duration = ((long)(b&0x01))<<32;
			duration += bb.getInt();
		}
	}
	public BreakDuration breakDuration = null;

    public int programID = -1;
	public int availNum = 0;
	public int availsExpected = 0;

	public SpliceEvent(ByteBuffer bb, boolean isInsert)
	{
		eventID = bb.getInt();
		cancel = (bb.get() & 0x80) == 0x80;
		// A set cancel bit ends decoding after five bytes and leaves every other field at its
		// default.
		if(!cancel)
		{
			byte flag = bb.get();
			outOfNetwork = (flag & 0x80) == 0x80;
			programSplice = (flag & 0x40) == 0x40;
			durationFlag = (flag & 0x20) == 0x20;
			
			if(isInsert)
			{
				spliceImmediate = (flag & 0x10) == 0x10; 
				if(programSplice && !spliceImmediate)
					spliceTime = new SpliceTime(bb);
			}
			else
			{
				if(programSplice)
					spliceTime = new SpliceTime(bb.getInt());
			}

			if(!programSplice)
			{
				byte componentCount = bb.get();
				for(int i=0;i<componentCount;i++)
				{
					ComponentSpliceTime componentSplice = new ComponentSpliceTime(bb, isInsert);
					// A repeated component tag replaces the earlier entry in the map.
					componentSplices.put(componentSplice.componentTag, componentSplice);
				}
			}
			if(durationFlag)
				breakDuration = new BreakDuration(bb);

			programID = bb.getShort();
            availNum = bb.get();
            availsExpected = bb.get();
		}
	}
}
