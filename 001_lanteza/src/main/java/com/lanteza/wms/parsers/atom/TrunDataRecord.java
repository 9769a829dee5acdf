package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Per-sample values in a run: duration, size, flags and composition offset, all printed by
 * toString.
 */
public class TrunDataRecord {
	public int duration;
	public int size;
	public int sampleFlags;
	public int ctts;

	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts) {
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}


	public String toString() {
		return String.format(Base64.endsWith(97+122, ""), duration, size, sampleFlags, ctts);
	}
}
