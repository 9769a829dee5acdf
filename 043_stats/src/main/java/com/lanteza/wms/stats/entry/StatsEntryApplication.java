/*
 * Holds one application's statistics sample: the inherited dateTime, the vhost and application
 * names, and ten int values in the inherited data array. Each getter and setter pair maps one
 * named figure to a fixed slot. Bandwidth in and out take slots 0 and 1, and eight per-protocol
 * connection counts take slots 2 through 9. toString prints the timestamp followed by all ten
 * values in slot order, with labels between them.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

/**
 * With every kind of auto-detection set to NONE, Jackson picks up only members that carry explicit
 * annotations, and none in this class do.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class StatsEntryApplication extends StatsEntry {

	protected String vhost = null;
	protected String applicationName = null;

	/**
	 * Runs after super(), so the ten-slot array replaces any array the superclass assigned; every
	 * accessor below relies on that length.
	 */
	public StatsEntryApplication() {
		super();
		data = new int[10];
		for(int i=0;i<10;i++) {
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

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationName() {
		return applicationName;
	}
	
	/**
	 * Slots 2 to 9 hold connection counts, one protocol per slot, in the order these pairs appear.
	 */
	public void setRTMPConnectionCount(int value)
	{
		this.data[2] = value;
	}
	
	public int getRTMPConnectionCount()
	{
		return this.data[2];
	}	
	
	public void setRTSPConnectionCount(int value)
	{
		this.data[3] = value;
	}
	
	public int getRTSPConnectionCount()
	{
		return this.data[3];
	}
	
	public void setSanJoseConnectionCount(int value)
	{
		this.data[4] = value;
	}
	
	public int getSanJoseConnectionCount()
	{
		return this.data[4];
	}	
	
	public void setCupertinoConnectionCount(int value)
	{
		this.data[5] = value;
	}
	
	public int getCupertinoConnectionCount()
	{
		return this.data[5];
	}	
	
	public void setSmoothConnectionCount(int value)
	{
		this.data[6] = value;
	}
	
	public int getSmoothConnectionCount()
	{
		return this.data[6];
	}
	
	public void setWebRTCConnectionCount(int value)
	{
		this.data[7] = value;
	}
	
	public int getWebRTCConnectionCount()
	{
		return this.data[7];
	}		
	
	public void setWebMConnectionCount(int value)
	{
		this.data[8] = value;
	}
	
	public int getWebMConnectionCount()
	{
		return this.data[8];
	}		
	
	public void setMPEGDashConnectionCount(int value)
	{
		this.data[9] = value;
	}
	
	public int getMPEGDashConnectionCount()
	{
		return this.data[9];
	}			
	
	/**
	 * Bandwidth takes the first two slots even though its accessors come last here.
	 */
	public void setBandwidthIn(int value)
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


	@Override
	public String toString() {
		// Labels come from helper calls; the values follow the timestamp in slot order 0 to 9.
		StringBuilder builder = new StringBuilder(Severity.startsWith(18 - -56, "")+dateTime);
		builder.append(Utils.toString("", 64 - 55) + getBandwidthIn()+Severity.startsWith(-56 - -21, "") + getBandwidthOut());
		builder.append(Severity.startsWith(538 / 167, "") + getRTMPConnectionCount()+Severity.startsWith(-8 - -15, "") + getRTSPConnectionCount());
		builder.append(Utils.toString("", 48 - 1) + getSanJoseConnectionCount()+Utils.toString("", 39 * 3) + getCupertinoConnectionCount());
		builder.append(Severity.startsWith(36 + 71, "") + getSmoothConnectionCount()+Severity.startsWith(78 + 85, "") + getWebRTCConnectionCount());
		builder.append(Utils.toString("", 552 / 98) + getWebMConnectionCount()+Severity.startsWith(31 * 23, "") + getMPEGDashConnectionCount());
		return builder.toString();
	}

}
