package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample encryption records of one fragment (IV and sub-samples of each sample), as
 * written into the fragment's protection box. Samples are added as they are encrypted
 * (or read from a protected file); flush() lays the records out as bytes.
 */
public class PlayReadySampleData
{
	private static final Class<PlayReadySampleData> logClass = PlayReadySampleData.class;

	private static class SampleRecord
	{
		byte[] iv = null;
		List<PlayReadySubSampleInfo> subSamples = null;
	}

	private List<SampleRecord> records = new ArrayList<SampleRecord>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	/**
	 * Defaults stay until a sample read from a protected file brings a local key id; flush may
	 * also reset ivLen.
	 */
	private int algorithmId = 1;
	private int ivLen = 8;
	private boolean subSamples = false;
	private int size = 0;
	private int count = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		// Null results are skipped and add no record.
		if (result == null)
			return;
		SampleRecord record = new SampleRecord();
		record.iv = result.getIv();
		if (result.isSubSamples())
			record.subSamples = new ArrayList<PlayReadySubSampleInfo>(result.getSegments());
		records.add(record);
	}

	/**
	 * Adds the encryption record of a sample of an already protected file.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sample)
	{
		try
		{
			PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sample);
			if (info == null)
				return;
			// Only a local key id replaces key, algorithm and IV size; the last such sample wins.
			if (info.isLocalKeyId && info.keyID != null)
			{
				keyId = info.keyID;
				algorithmId = info.algorithmID;
				ivLen = info.ivSize;
			}
			SampleRecord record = new SampleRecord();
			record.iv = info.iv;
			if (info.subSample != null)
			{
				record.subSamples = new ArrayList<PlayReadySubSampleInfo>();
				for (PlayReadySubSampleInfo subSample : info.subSample)
					record.subSamples.add(subSample);
			}
			records.add(record);
		}
		catch (Exception e)
		{
			// A failed read is logged and the sample gets no record.
			WMSLoggerFactory.getLogger(logClass).error("", e);
		}
	}

	/**
	 * Lays out the records added so far: per sample the IV, then (when any sample has
	 * sub-samples) a 2 byte count and 2 byte clear / 4 byte encrypted sizes.
	 */
	public void flush()
	{
		// Recomputed from all records on each flush: once any sample has sub-samples, every sample
		// gets a count field, 0 for those without.
		subSamples = false;
		for (SampleRecord record : records)
		{
			if (record.subSamples != null)
				subSamples = true;
			// Without a key id from the file, the IV length follows the records; the last non-null
			// IV sets it.
			if (record.iv != null && keyId == null)
				ivLen = record.iv.length;
		}

		// Fragments and size are rebuilt from scratch, so flush can run again after more adds.
		fragments = new ArrayList<PacketFragment>();
		size = 0;
		for (SampleRecord record : records)
		{
			int subCount = record.subSamples == null ? 0 : record.subSamples.size();
			int ivBytes = record.iv == null ? 0 : record.iv.length;
			// E.g. an 8 byte IV with 2 sub-samples: 8 + 2 + 2 * 6 = 22 bytes; with no sub-samples
			// in the fragment, just 8.
			byte[] buf = new byte[ivBytes + (subSamples ? 2 + subCount * 6 : 0)];
			int pos = 0;
			if (ivBytes > 0)
			{
				System.arraycopy(record.iv, 0, buf, 0, ivBytes);
				pos += ivBytes;
			}
			if (subSamples)
			{
				BufferUtils.intToByteArray(subCount, buf, pos, 2);
				pos += 2;
				for (int i = 0; i < subCount; i++)
				{
					PlayReadySubSampleInfo subSample = record.subSamples.get(i);
					BufferUtils.intToByteArray(subSample.bytesClear, buf, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(subSample.bytesEncrypted, buf, pos, 4);
					pos += 4;
				}
			}
			fragments.add(new PacketFragment(buf, 0, buf.length));
			size += buf.length;
		}
		// Count is the number of records, including any with no IV.
		count = records.size();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
