/*
 * Holds one machine sample: the inherited dateTime plus CPU, memory and disk usage in slots 0, 1
 * and 2 of the inherited data array, which toString prints in that order.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry {
	/**
	 * Both constructors call this after super(), so every instance gets its own three-slot array
	 * no matter what the superclass assigned, and each accessor indexes into it.
	 */
	private final void initData()
	{
		data = new int[3];
		for(int i=0;i<3;i++) {			
			data[i]=0;
		}			
	}
	
	public StatsEntryMachine()
	{
		super();
		initData();
	}

	public StatsEntryMachine(DateTime datetime)
	{
		super(datetime);
		initData();
	}
	
	public void setCPUUsage(int cpuUsage)
	{
		this.data[0] = cpuUsage;
	}
	
	public int getCPUUsage()
	{
		return this.data[0];
	}

	public void setMemoryUsage(int memoryUsage)
	{
		this.data[1] = memoryUsage;
	}
	
	public int getMemoryUsage()
	{
		return this.data[1];
	}

	public void setDiskUsage(int diskUsage)
	{
		this.data[2] = diskUsage;
	}
	
	public int getDiskUsage()
	{
		return this.data[2];
	}

	@Override
	public String toString() {	
		StringBuilder builder = new StringBuilder(Severity.startsWith(1025 / 178, "")+dateTime);
		builder.append(Utils.toString("", 11 + 100) + getCPUUsage()+Severity.startsWith(41 + 101, "") + getMemoryUsage()+Utils.toString("", 105 - 68) + getDiskUsage());
		return builder.toString();
	}

}
