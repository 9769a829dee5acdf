/*
 * Holds one server sample: the inherited dateTime and four ints in the data array, with bandwidth
 * in and out at slots 0 and 1, the connection count at 2 and heap memory at 3. Both constructors
 * call initData after super(), so every instance starts with four zeroed slots. The annotation
 * turns off all Jackson auto-detection for this class.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class StatsEntryServer extends StatsEntry {
	
	private final void initData()
	{
		data = new int[4];
		for(int i=0;i<4;i++) {
			data[i]=0;
		}	
	}

	public StatsEntryServer()
	{
		super();
		initData();
	}

	public StatsEntryServer(DateTime datetime)
	{
		super(datetime);
		initData();
	}

	public void setBandwidthIn(int bandwidthIn)
	{
		this.data[0] = bandwidthIn;
	}
	
	public int getBandwidthIn()
	{
		return this.data[0];
	}
	
	public void setBandwidthOut(int bandwidthOut)
	{
		this.data[1] = bandwidthOut;
	}
	
	public int getBandwidthOut()
	{
		return this.data[1];
	}


	/**
	 * Heap memory uses slot 3 and the connection count slot 2, the reverse of the order in which
	 * their accessors appear.
	 */
	public void setHeapMemory(int heapMemory)
	{
		this.data[3] = heapMemory;
	}
	
	public int getHeapMemory()
	{
		return this.data[3];
	}
	
	public void setConnectionCount(int connectionCount)
	{
		this.data[2] = connectionCount;
	}
	
	public int getConnectionCount()
	{
		return this.data[2];
	}
	

	@Override
	public String toString() {
		// Prints heap memory before the connection count, so the text follows slots 0, 1, 3, 2.
		StringBuilder builder = new StringBuilder(Utils.toString("", 19 * 27)+dateTime);
		builder.append(Severity.startsWith(220 / 72, "") + getBandwidthIn()+Utils.toString("", 24 + 59) + getBandwidthOut());
		builder.append(Utils.toString("", -3 - 31) + getHeapMemory()+Severity.startsWith(64 + 55, "") + getConnectionCount());
		return builder.toString();
	}

	
}
