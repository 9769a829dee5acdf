/*
 * Gathers per-sample data from track runs into big-endian byte streams laid out like the stts,
 * stsz, stss, ctts, stsc and co64 tables. Durations and composition offsets are run-length coded:
 * a repeat of the last value only raises its count, and a (count, value) pair is written when the
 * value changes. toStbl writes the pending runs, wraps each stream in a direct buffer with its
 * entry and value widths, and sets only the tables that hold data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The sample tables of one track of a fragmented file, gathered from the track runs of all its
 * movie fragments. toStbl writes them into the track's sample table atom in the form the moov
 * tables have, so the track reads like an unfragmented one.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	private long currentSample = 0;

	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	/**
	 * No run is open yet; with a count of 0 the flush writes nothing.
	 */
	private long lastDuration = -1;
	private int lastDurationCount = 0;

	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private int sampleCount = 0;
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private int syncSampleCount = 0;

	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	/**
	 * No int offset can equal Long.MIN_VALUE, so the first addCTTS always opens a new run.
	 */
	private long lastCTTS = Long.MIN_VALUE;
	private int lastCTTSCount = 0;
	private boolean hasCTTS = false;

	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private int chunkCount = 0;
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	/**
	 * Writes the low bytes of value, most significant first, so value 0x0102 with bytes 4 gives 00
	 * 00 01 02; higher bytes are dropped.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value, int bytes)
	{
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xFF));
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Durations 1000, 1000 and 1001 write the pair (2, 1000), and (1, 1001) stays open until the
	 * next change or flush.
	 */
	public void addTimeToSample(int duration)
	{
		if (duration == lastDuration)
		{
			lastDurationCount++;
			return;
		}
		flushTimeToSample();
		lastDuration = duration;
		lastDurationCount = 1;
	}

	private void flushTimeToSample()
	{
		if (lastDurationCount > 0)
		{
			writeInt(timeToSample, lastDurationCount, 4);
			writeInt(timeToSample, lastDuration, 4);
		}
		lastDurationCount = 0;
	}

	public void addSampleSize(int size)
	{
		writeInt(sampleSizes, size, 4);
		sampleCount++;
	}

	/**
	 * sample is the 0 based number of the sample in the whole track.
	 */
	public void addSyncSample(long sample)
	{
		// stss sample numbers are 1 based, so sample 0 is written as 1.
		writeInt(syncSamples, sample + 1, 4);
		syncSampleCount++;
	}

	public void addCTTS(int offset)
	{
		// The ctts table is only set when some offset is non-zero; all-zero offsets produce no
		// table.
		if (offset != 0)
			hasCTTS = true;
		if (offset == lastCTTS)
		{
			lastCTTSCount++;
			return;
		}
		flushCTTS();
		lastCTTS = offset;
		lastCTTSCount = 1;
	}

	private void flushCTTS()
	{
		if (lastCTTSCount > 0)
		{
			writeInt(ctts, lastCTTSCount, 4);
			writeInt(ctts, lastCTTS, 4);
		}
		lastCTTSCount = 0;
	}

	/**
	 * Each track run is one chunk of sampleCount samples.
	 */
	public void addChunk(int count, int sampleDescriptionIndex)
	{
		chunkCount++;
		// Each entry holds the first chunk (1 based), the samples per chunk and the description
		// index, and an index of 0 or less is written as 1. There is one entry per chunk even when
		// neighbouring chunks match.
		writeInt(sampleToChunk, chunkCount, 4);
		writeInt(sampleToChunk, count, 4);
		writeInt(sampleToChunk, sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1, 4);
	}

	public void addChunkFileOffset(long fileOffset)
	{
		writeInt(chunkOffsets, fileOffset, 8);
	}

	private static IFastIntBuffer intBuffer(byte[] data, int entrySize, int dataSize)
	{
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer longBuffer(byte[] data, int entrySize, int dataSize)
	{
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Writes the gathered tables into the sample table atom.
	 */
	public void toStbl(QTAtomstbl stbl)
	{
		// The flushes must come first, or the last open duration and offset runs would be missing
		// from the tables.
		flushTimeToSample();
		flushCTTS();

		// Each entry is 8 bytes (count, duration) made of 4 byte values.
		if (timeToSample.size() > 0)
			stbl.setTimeToSample(intBuffer(timeToSample.toByteArray(), 8, 4));
		if (sampleCount > 0)
		{
			stbl.setSampleSizes(intBuffer(sampleSizes.toByteArray(), 4, 4));
			stbl.setSampleCount(sampleCount);
			// A sample size of 0 means the sizes come from the table.
			stbl.setSampleSize(0);
		}
		// When no samples or all samples are sync, stss is set to null, which the cursor reads as
		// every sample being a key frame.
		if (syncSampleCount > 0 && syncSampleCount < sampleCount)
			stbl.setSyncSamples(longBuffer(syncSamples.toByteArray(), 4, 4));
		else
			stbl.setSyncSamples(null);
		if (hasCTTS)
			stbl.setCttsValues(intBuffer(ctts.toByteArray(), 8, 4));
		if (sampleToChunk.size() > 0)
			stbl.setSampleToChunk(intBuffer(sampleToChunk.toByteArray(), 12, 4));
		if (chunkOffsets.size() > 0)
			stbl.setChunkOffsets(longBuffer(chunkOffsets.toByteArray(), 8, 8));
	}
}
