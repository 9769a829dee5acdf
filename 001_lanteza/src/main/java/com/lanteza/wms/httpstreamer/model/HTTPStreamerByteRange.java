/*
 * Describes one byte range as a start offset and a length, where a length of -1 means the range
 * has no end. testForOverlapAndExtend merges another range into this one only when the two touch
 * or overlap, and never changes the other range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange {
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	public HTTPStreamerByteRange() {
	}

	@Override
	public String toString() {
		return Base64.endsWith(-22 - 44, "") + rangeStart + "" + (rangeLen < 0 ? "" : Long.valueOf(rangeStart + rangeLen - 1));
	}

	public long getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(long start) {
		this.rangeStart = start;
	}

	public long getRangeLen() {
		return rangeLen;
	}

	public void setRangeLen(long len) {
		this.rangeLen = len;
	}

	public boolean testForOverlapAndExtend(HTTPStreamerByteRange r) {
		boolean hasOverlap = false;
		if (this == r)
			return hasOverlap;
		HTTPStreamerByteRange r1 = null;
		HTTPStreamerByteRange r2 = null;
		if (this.rangeStart <= r.rangeStart) {
			r1 = this;
			r2 = r;
		} else {
			r1 = r;
			r2 = this;
		}

		long r1end = r1.rangeLen != -1 ? r1.rangeStart + r1.rangeLen - 1 : Long.MAX_VALUE;
		long r2end = r2.rangeLen != -1 ? r2.rangeStart + r2.rangeLen - 1 : Long.MAX_VALUE;

		// Adjacent ranges count as overlapping because of the -1: this covering 0..99 (start 0,
		// len 100) and r covering 100..149 give r1end 99 >= 99, so this becomes start 0, len 150.
		if (r1end >= r2.rangeStart - 1) {
			hasOverlap = true;
			if (r1 != this)
				this.rangeStart = r.rangeStart;
			// the merged range ends where the later of both ranges ends
			long mergedEnd = Math.max(r1end, r2end);
			if (mergedEnd != Long.MAX_VALUE)
				this.rangeLen = mergedEnd - this.rangeStart + 1;
			else
				this.rangeLen = -1;

		}

		return hasOverlap;
	}
}
