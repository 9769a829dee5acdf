/*
 * Walks one track's samples using its sample tables: the decode time comes from stts, the
 * composition offset from ctts, and the chunk and file position from stsc, the chunk offsets and
 * stsz; key frames come from stss. moveToSample scans the tables from the start and records the
 * entry index and remaining count in each table. moveNextSample then advances those positions one
 * sample at a time, while movePrevSample falls back to a full moveToSample. The time conversion,
 * key frame and bit rate methods scan the tables on their own, without changing the current
 * sample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample tables (stts, ctts, stsc, stco/co64, stsz,
 * stss): sample number, decode time, composition offset, file position, size, sample description
 * and key frame flag. Sequential moves are incremental; moveToSample works it all out anew.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	/**
	 * findKeySample type values; any type other than 2 or 3 acts as previous.
	 */
	public static final int FINDKEY_PREVIOUS = 1;
	public static final int FINDKEY_NEXT = 2;
	public static final int FINDKEY_NEAREST = 3;

	private QTAtomtrak trakAtom = null;
	private QTAtomstbl stbl = null;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer cttsValues = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastLongBuffer syncSamples = null;
	private long constantSampleSize = 0;

	/**
	 * Used when the media header gives no positive timescale.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private int cursorType = 0;

	// current sample
	private long sample = -1;
	private long timecode = 0;
	private int ctts = 0;
	private long fileLoc = 0;
	private long size = 0;
	private long sampleDesc = 0;
	private boolean keyFrame = false;

	// table positions of the current sample
	private int sttsIndex = 0;
	private long sttsLeft = 0;
	private int cttsIndex = 0;
	private long cttsLeft = 0;
	private int stscIndex = 0;
	private int chunk = 0;
	private long sampleInChunk = 0;
	private long samplesPerChunk = 0;

	public QTMediaCursor(QTAtomtrak trakAtom)
	{
		this.trakAtom = trakAtom;
		QTAtommdia mdia = trakAtom == null ? null : trakAtom.getMdiaAtom();
		if (mdia != null)
		{
			if (mdia.getTimescale() > 0)
				timescale = mdia.getTimescale();
			QTAtomminf minf = mdia.getMinfAtom();
			if (minf != null)
				stbl = minf.getStblAtom();
		}

		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			cttsValues = stbl.getCttsValues();
			sampleToChunk = stbl.getSampleToChunk();
			sampleSizes = stbl.getSampleSizes();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			constantSampleSize = stbl.getSampleSize();
		}

		sampleCount = computeSampleCount();
		moveToSample(0);
	}

	/**
	 * Uses the stsz entries when present; otherwise it sums the stts counts, so stts (10, 1000),
	 * (5, 1001) gives 15.
	 */
	private long computeSampleCount()
	{
		if (sampleSizes != null && sampleSizes.length() > 0)
			return sampleSizes.length();

		long count = 0;
		if (timeToSample != null)
		{
			int entries = timeToSample.length();
			for (int i = 0; i < entries; i++)
				count += timeToSample.get(i, 0);
		}
		return count;
	}

	private final long chunkCount()
	{
		return chunkOffsets == null ? 0 : chunkOffsets.length();
	}

	private final long sampleSizeAt(long s)
	{
		if (sampleSizes != null && sampleSizes.length() > 0)
			return sampleSizes.get((int)s) & 0xFFFFFFFFL;
		return constantSampleSize;
	}

	/**
	 * First chunk (0 based) of the sample-to-chunk entry, or the chunk count past the last entry.
	 */
	private final long stscFirstChunk(int index)
	{
		if (sampleToChunk == null || index >= sampleToChunk.length())
			return chunkCount();
		// stsc first chunks are 1 based in the file.
		return sampleToChunk.get(index, 0) - 1;
	}

	private final boolean isSyncSample(long s)
	{
		if (syncSamples == null)
			return true;
		// stss holds 1 based sample numbers.
		return findSyncIndex(s + 1) >= 0;
	}

	/**
	 * Index in stss of the 1 based sample number, or -(insertion point) - 1.
	 */
	private final int findSyncIndex(long sampleNumber)
	{
		// The binary search needs stss sorted ascending.
		int low = 0;
		int high = syncSamples.length() - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid);
			if (value < sampleNumber)
				low = mid + 1;
			else if (value > sampleNumber)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	/**
	 * Reads from the current ctts and stsc indices, so those must be set before it runs.
	 */
	private final void fillSample()
	{
		size = sampleSizeAt(sample);
		keyFrame = isSyncSample(sample);
		ctts = 0;
		if (cttsValues != null && cttsIndex < cttsValues.length())
			ctts = cttsValues.get(cttsIndex, 1);
		sampleDesc = 1;
		if (sampleToChunk != null && stscIndex < sampleToChunk.length())
			sampleDesc = sampleToChunk.get(stscIndex, 2);
	}

	public boolean isSampleValid(long s)
	{
		return s >= 0 && s < sampleCount;
	}

	public boolean moveToSample(long s)
	{
		if (!isSampleValid(s))
			return false;

		// decode time
		long t = 0;
		long remaining = s;
		sttsIndex = 0;
		sttsLeft = 0;
		if (timeToSample != null)
		{
			int entries = timeToSample.length();
			for (int i = 0; i < entries; i++)
			{
				long count = timeToSample.get(i, 0) & 0xFFFFFFFFL;
				long duration = timeToSample.get(i, 1) & 0xFFFFFFFFL;
				if (remaining < count)
				{
					t += remaining * duration;
					sttsIndex = i;
					sttsLeft = count - remaining;
					break;
				}
				t += count * duration;
				remaining -= count;
				sttsIndex = i + 1;
			}
		}
		timecode = t;

		// composition offset
		remaining = s;
		cttsIndex = 0;
		cttsLeft = 0;
		if (cttsValues != null)
		{
			int entries = cttsValues.length();
			for (int i = 0; i < entries; i++)
			{
				long count = cttsValues.get(i, 0) & 0xFFFFFFFFL;
				if (remaining < count)
				{
					cttsIndex = i;
					cttsLeft = count - remaining;
					break;
				}
				remaining -= count;
				cttsIndex = i + 1;
			}
		}

		// chunk and file position
		remaining = s;
		stscIndex = 0;
		chunk = 0;
		sampleInChunk = 0;
		samplesPerChunk = 0;
		if (sampleToChunk != null)
		{
			int entries = sampleToChunk.length();
			for (int i = 0; i < entries; i++)
			{
				long firstChunk = stscFirstChunk(i);
				long nextFirstChunk = stscFirstChunk(i + 1);
				long spc = sampleToChunk.get(i, 1) & 0xFFFFFFFFL;
				// The samples covered by this entry's chunks. For the last entry,
				// stscFirstChunk(entries) returns the chunk count, and that entry takes whatever
				// remains.
				long runSamples = (nextFirstChunk - firstChunk) * spc;
				stscIndex = i;
				samplesPerChunk = spc;
				// With stsc (1, 4), (3, 2), 5 chunks and s = 9: the first entry covers 8 samples,
				// leaving 1, so the result is chunk 2 (0 based) and sampleInChunk 1.
				if (remaining < runSamples || i == entries - 1)
				{
					if (spc > 0)
					{
						chunk = (int)(firstChunk + remaining / spc);
						sampleInChunk = remaining % spc;
					}
					break;
				}
				remaining -= runSamples;
			}
		}

		long loc = 0;
		if (chunkOffsets != null && chunk < chunkOffsets.length())
			loc = chunkOffsets.get(chunk);
		// The position is the chunk offset plus the sizes of the earlier samples in the same
		// chunk.
		long firstInChunk = s - sampleInChunk;
		for (long i = firstInChunk; i < s; i++)
			loc += sampleSizeAt(i);
		fileLoc = loc;

		sample = s;
		fillSample();
		return true;
	}

	public boolean moveNextSample()
	{
		if (sample + 1 >= sampleCount)
			return false;

		// The duration of the entry holding the current sample is that sample's duration, and
		// adding it gives the next sample's decode time.
		long duration = 0;
		if (timeToSample != null && sttsIndex < timeToSample.length())
			duration = timeToSample.get(sttsIndex, 1) & 0xFFFFFFFFL;
		timecode += duration;
		sttsLeft--;
		// Once an entry is used up, the index skips entries with a zero count and sttsLeft takes
		// the next count.
		if (sttsLeft <= 0 && timeToSample != null)
		{
			sttsIndex++;
			while (sttsIndex < timeToSample.length() && (sttsLeft = timeToSample.get(sttsIndex, 0) & 0xFFFFFFFFL) <= 0)
				sttsIndex++;
		}

		if (cttsValues != null)
		{
			cttsLeft--;
			if (cttsLeft <= 0)
			{
				cttsIndex++;
				while (cttsIndex < cttsValues.length() && (cttsLeft = cttsValues.get(cttsIndex, 0) & 0xFFFFFFFFL) <= 0)
					cttsIndex++;
			}
		}

		long prevSize = size;
		sampleInChunk++;
		// When the next sample starts a new chunk, the stsc entry advances if the new chunk has
		// reached the next entry's first chunk. The position then comes from the chunk offset
		// table, or follows the previous sample when the offset is missing.
		if (sampleInChunk >= samplesPerChunk)
		{
			chunk++;
			sampleInChunk = 0;
			if (stscFirstChunk(stscIndex + 1) <= chunk && sampleToChunk != null && stscIndex + 1 < sampleToChunk.length())
				stscIndex++;
			if (sampleToChunk != null && stscIndex < sampleToChunk.length())
				samplesPerChunk = sampleToChunk.get(stscIndex, 1) & 0xFFFFFFFFL;
			fileLoc = (chunkOffsets != null && chunk < chunkOffsets.length()) ? chunkOffsets.get(chunk) : fileLoc + prevSize;
		}
		else
			fileLoc += prevSize;

		sample++;
		fillSample();
		return true;
	}

	public boolean movePrevSample()
	{
		if (sample <= 0)
			return false;
		// A backward step costs a full scan of the tables.
		return moveToSample(sample - 1);
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSampleDesc()
	{
		// stsc description indices are 1 based, and this returns them 0 based.
		if (sampleDesc >= 1)
			return sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSize()
	{
		return size;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// Taken as a difference of rounded times, so adding it to getTimeMillis gives the rounded
		// presentation time. At timescale 90000 with timecode 3003 and ctts 3003, the end rounds
		// to 67 and the start to 33, giving 34.
		long endTime = Math.round((timecode + ctts) * 1000.0 / timescale);
		long startTime = Math.round(timecode * 1000.0 / timescale);
		return (int)(endTime - startTime);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getTimeMillis()
	{
		return Math.round(timecode * 1000.0 / timescale);
	}

	public long getTimeSL()
	{
		// Units of 10,000,000 per second, truncated.
		return (timecode * 10000000L) / timescale;
	}

	public long getTimeScaled(int scale)
	{
		return Math.round(((double)timecode * scale) / timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round(((double)timeMillis) * timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long tc)
	{
		return Math.round(((double)tc) * 1000.0 / timescale);
	}

	public long timecodeToTimeSL(long tc)
	{
		return (tc * 10000000L) / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public long getAudioTime()
	{
		// Multiplying by 8000 and then shifting left by 2 gives units of 32000 per second.
		return ((timecode * 8000L) << 2) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round(timecode * 90000.0 / timescale);
	}

	public double getSeekPoint()
	{
		return ((double)timecode) / timescale;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public int sampleToCTTS(long s)
	{
		if (cttsValues == null || s < 0)
			return 0;
		long remaining = s;
		int entries = cttsValues.length();
		for (int i = 0; i < entries; i++)
		{
			long count = cttsValues.get(i, 0) & 0xFFFFFFFFL;
			if (remaining < count)
				return cttsValues.get(i, 1);
			remaining -= count;
		}
		return 0;
	}

	public long sampleToTimecode(long s)
	{
		// Returns the start time of sample s; with stts (3, 1000) and s = 3 it gives 3000, the end
		// of that entry.
		if (timeToSample == null || s <= 0)
			return 0;
		long t = 0;
		long remaining = s;
		int entries = timeToSample.length();
		for (int i = 0; i < entries; i++)
		{
			long count = timeToSample.get(i, 0) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, 1) & 0xFFFFFFFFL;
			if (remaining <= count)
				return t + remaining * duration;
			t += count * duration;
			remaining -= count;
		}
		return t;
	}

	/**
	 * The sample playing at the timecode (the last sample that starts at or before it).
	 */
	public long timecodeToSample(long tc)
	{
		// With stts (3, 1000), (2, 500) and tc = 3700: the first run ends at 3000, and 700 / 500
		// adds 1 to give sample 4. A time past the end gives the last sample.
		if (timeToSample == null || tc <= 0)
			return 0;
		long t = 0;
		long s = 0;
		int entries = timeToSample.length();
		for (int i = 0; i < entries; i++)
		{
			long count = timeToSample.get(i, 0) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, 1) & 0xFFFFFFFFL;
			long runTime = count * duration;
			if (tc < t + runTime)
			{
				if (duration > 0)
					s += (tc - t) / duration;
				return Math.min(s, Math.max(0, sampleCount - 1));
			}
			t += runTime;
			s += count;
		}
		return Math.max(0, sampleCount - 1);
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.length();
	}

	public long getKeyFrameSample(int keyframe)
	{
		// Without stss every sample is a key frame, so the key frame index equals the sample
		// number.
		if (syncSamples == null)
			return keyframe;
		if (keyframe < 0 || keyframe >= syncSamples.length())
			return -1;
		return syncSamples.get(keyframe) - 1;
	}

	/**
	 * Key sample for a sample: type 1 the one at or before it, 2 the one at or after it, 3 the
	 * nearest. -1 when there is none.
	 */
	public long findKeySample(long s, int type)
	{
		if (syncSamples == null)
			return isSampleValid(s) ? s : -1;

		int count = syncSamples.length();
		if (count <= 0)
			return -1;

		int index = findSyncIndex(s + 1);
		if (index >= 0)
			return syncSamples.get(index) - 1;

		// The insertion point places prev before s and next after it. A tie in NEAREST picks prev,
		// so for keys at samples 0 and 10 and s = 5 it returns 0.
		int insert = -(index + 1);
		long prev = insert > 0 ? syncSamples.get(insert - 1) - 1 : -1;
		long next = insert < count ? syncSamples.get(insert) - 1 : -1;
		switch (type)
		{
		case FINDKEY_NEXT:
			return next >= 0 ? next : prev;
		case FINDKEY_NEAREST:
			if (prev < 0)
				return next;
			if (next < 0)
				return prev;
			return (s - prev) <= (next - s) ? prev : next;
		default:
			return prev >= 0 ? prev : next;
		}
	}

	public long[] getKeyFrameTimecodes()
	{
		int count = getKeyFrameCount();
		long[] times = new long[count];
		for (int i = 0; i < count; i++)
			times[i] = sampleToTimecode(getKeyFrameSample(i));
		return times;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] times = getKeyFrameTimecodes();
		for (int i = 0; i < times.length; i++)
			times[i] = timecodeToTimeMillis(times[i]);
		return times;
	}

	public long getTotalTrackSize()
	{
		long total = 0;
		if (sampleSizes != null && sampleSizes.length() > 0)
		{
			int count = sampleSizes.length();
			for (int i = 0; i < count; i++)
				total += sampleSizes.get(i) & 0xFFFFFFFFL;
		}
		else
			total = constantSampleSize * sampleCount;
		return total;
	}

	/**
	 * Average bit rate (bits per second) of the track from the given time to its end.
	 */
	public int getTrackBiterate(long startTimeMillis)
	{
		// Counts the bytes from the sample playing at the start time to the end.
		// sampleToTimecode(sampleCount) gives the track end, so 1,000,000 bytes over 8000 ms give
		// 1,000,000 bits per second.
		long startSample = timecodeToSample(timeMillisToTimecode(startTimeMillis));
		long bytes = 0;
		for (long s = startSample; s < sampleCount; s++)
			bytes += sampleSizeAt(s);
		long durationMillis = timecodeToTimeMillis(sampleToTimecode(sampleCount)) - startTimeMillis;
		if (durationMillis <= 0)
			return 0;
		return (int)((bytes * 8000L) / durationMillis);
	}

	public QTAtomtrak getTrakAtom()
	{
		return trakAtom;
	}

	/**
	 * With sampleCount at 0, every later move returns false.
	 */
	public void close()
	{
		timeToSample = null;
		cttsValues = null;
		sampleToChunk = null;
		sampleSizes = null;
		chunkOffsets = null;
		syncSamples = null;
		sampleCount = 0;
	}
}
