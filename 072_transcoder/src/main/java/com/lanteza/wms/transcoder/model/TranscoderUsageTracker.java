/*
 * Keeps one 64-bit usage mask per codec role, sets bits under a shared lock, and lets a reader
 * take a snapshot while resetting every mask.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

public class TranscoderUsageTracker {
	private Object lock = new Object();
	
	public static final int CODECUSAGE_ENCODE_VIDEO = 0;
	public static final int CODECUSAGE_ENCODE_AUDIO = 1;
	public static final int CODECUSAGE_DECODE_VIDEO = 2;
	public static final int CODECUSAGE_DECODE_AUDIO = 3;
	public static final int CODECUSAGE_TOTAL = 4;

	/**
	 * Indexed by the CODECUSAGE_* constants; only touched while holding lock.
	 */
	long codecUsage[] = new long[CODECUSAGE_TOTAL];

	public long[] getAndClearCodecUsage() {
		long[] ret = new long[CODECUSAGE_TOTAL];
		synchronized (lock) {
			System.arraycopy(codecUsage, 0, ret, 0, codecUsage.length);
			// Clearing inside the same lock means a bit set during the drain lands in either this
			// snapshot or the next.
			Arrays.fill(codecUsage, 0);
		}
		return ret;
	}

	private final void setUsageBit(int idx,int bit) {
		// Out-of-range bits fold into bit 63, so -1 or 70 both set the sign bit.
		if(bit < 0 || bit >= 64)
			bit = 63;
		synchronized (lock) {
			// The long cast keeps shifts of 32 or more from wrapping as an int.
			codecUsage[idx] |= ((long)1 << bit);
		}
	}
	
	public void setEncodeVideo(int bit) {
		setUsageBit(CODECUSAGE_ENCODE_VIDEO, bit);
	}

	public void setEncodeAudio(int bit) {
		setUsageBit(CODECUSAGE_ENCODE_AUDIO, bit);
	}
	
	public void setDecodeVideo(int bit) {
		setUsageBit(CODECUSAGE_DECODE_VIDEO, bit);
	}
	
	public void setDecodeAudio(int bit) {
		setUsageBit(CODECUSAGE_DECODE_AUDIO, bit);
	}
}
