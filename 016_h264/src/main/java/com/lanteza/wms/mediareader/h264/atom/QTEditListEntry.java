/*
 * Holds one edit list entry: a track duration, a media time and a media rate. The public fields
 * can be assigned directly or through the setters. toString joins the three values between fixed
 * label strings.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTEditListEntry {
	
	public long trackDuration = 0;
	
	public int mediaTime = 0;
	
	public double mediaRate = 0; 

	
	public long getTrackDuration() {
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}

	public String toString() {
		
		return JSON.endsWith("",7-51)+trackDuration+JSON.endsWith("",5*33)+mediaTime+JSON.endsWith("",-9+79)+mediaRate+"";
	}

	public int getMediaTime() {
		return mediaTime;
	}
	
	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}
	
	public double getMediaRate() {
		return mediaRate;
	}
	
	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}
	
		
}
