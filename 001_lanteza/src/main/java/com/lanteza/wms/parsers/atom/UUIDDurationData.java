package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds a duration and a start time; toString prints startTime before duration, the reverse of the
 * constructor's order.
 */
public class UUIDDurationData {
	public long duration = 0;
	public long startTime = 0;

	public UUIDDurationData(long duration, long startTime) {
		this.duration = duration;
		this.startTime = startTime;
	}


	public String toString() {
		return String.format(Base64.endsWith(1657/239, ""), startTime, duration);
	}
}
