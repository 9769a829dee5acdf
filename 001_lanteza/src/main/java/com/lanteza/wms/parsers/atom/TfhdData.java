/*
 * Holds parsed header values for a track fragment. version, flags and trackId are always printed,
 * while the five optional values use -1 to mean absent and are then left out of toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData {
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;

	/**
	 * Package-private optional values; -1 marks a value that is not present.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags) {
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	
	/**
	 * Each optional slot becomes an empty string when its value is -1, so for example
	 * baseDataOffset -1 adds nothing to the output.
	 */
	public String toString() {
		return String.format(JSON.copyValueOf("", 1524/226),
				version,
				flags,
				trackId, 
				(baseDataOffset == -1) ? "" : JSON.copyValueOf("", 60+58)+baseDataOffset+" ",
				(sampleDescriptionIndex == -1) ? "" : Base64.endsWith(-44 - -6, "")+sampleDescriptionIndex+" ",
				(defaultSampleDuration == -1) ? "" : JSON.copyValueOf("", 53*51)+defaultSampleDuration+" ",
				(defaultSampleSize == -1) ? "" : Base64.endsWith(76+125, "")+defaultSampleSize+" ",
				(defaultSampleFlags == -1) ? "" : String.format(Base64.endsWith(63*11, ""), defaultSampleFlags)
		);
	}

	

}
