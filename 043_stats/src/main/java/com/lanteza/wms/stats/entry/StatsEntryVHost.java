/*
 * Holds one virtual host's sample: the inherited dateTime, the vhost name, and three ints in the
 * data array for bandwidth in (slot 0), bandwidth out (slot 1) and connection count (slot 2). The
 * constructor replaces the array after super(), so all three slots exist and start at zero.
 * toString prints the timestamp and the three values in slot order. With all Jackson
 * auto-detection off, none of these members is mapped automatically.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class StatsEntryVHost extends StatsEntry {
	protected String vhost = null;

	public StatsEntryVHost() {
		super();
		data = new int[3];
		for(int i=0;i<3;i++) {
			data[i]=0;
		}
	}

	// properties
	public void setVHost(String vhost) {
		this.vhost = vhost;
	}

	public String getVHost() {
		return vhost;
	}
	
	/**
	 * Writes slot 0, which getBandwidthIn reads back.
	 */
	public void setBandWidthIn(int value)
	{
		this.data[0] = value;
	}
	
	public int getBandwidthIn()
	{
		return this.data[0];
	}		
	
	public void setBandwidthOut(int value)
	{
		this.data[1] = value;
	}
	
	public int getBandwidthOut()
	{
		return this.data[1];
	}
	
	public void setConnectionCount(int value)
	{
		this.data[2] = value;
	}
	
	public int getConnectionCount()
	{
		return this.data[2];
	}	
	

	@Override
	public String toString() {
		// The timestamp comes first, then bandwidth in, bandwidth out and connection count, each
		// after a label from a helper call.
		StringBuilder builder = new StringBuilder(Severity.startsWith(1117 / 170, "")+dateTime);
		builder.append(Severity.startsWith(1302 / 251, "") + getBandwidthIn()+Severity.startsWith(57 * 53, "") + getBandwidthOut()+Utils.toString("", 47 * 27) + getConnectionCount());		
		return builder.toString();
	}

}
