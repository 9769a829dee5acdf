/*
 * Decodes the data of single fragment atoms into value objects. Each parser walks a byte offset
 * through the atom's data and reads big-endian fields with readLong and readInt. Optional fields
 * are read only when their flag bit is set, so the offset of each field depends on the flags
 * before it. The uuid parsers skip the 16 byte GUID first, and most then skip 4 bytes of
 * version/flags. Some parsers clamp to the available data and return defaults; others read fixed
 * offsets and need data long enough to hold them.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of single atoms of a fragment (mfhd, tfhd, trun, sdtp) and of the uuid atoms
 * the fragment and DVR chunk writers add (duration, read-ahead, codec info, DVR header, metadata,
 * PlayReady sample data). A uuid atom's data starts with its 16 byte GUID.
 */
public class AtomDetailParser
{
	public static final int GUID_SIZE = 16;

	private static long readLong(byte[] data, int offset, int len)
	{
		long value = 0;
		// Reads big-endian without sign, for len up to 8: bytes 00 00 01 2C give 300.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	private static int readInt(byte[] data, int offset, int len)
	{
		// Only the low 32 bits are kept, so a 4 byte field with its top bit set becomes a negative
		// int.
		return (int)readLong(data, offset, len);
	}

	private static byte[] dataOf(IAtom atom)
	{
		// A null atom or null data becomes an empty array, so parsers that check lengths fall back
		// to their defaults.
		if (atom == null || atom.getData() == null)
			return new byte[0];
		return atom.getData();
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		// The sequence number is the 4 bytes after version/flags; data shorter than 8 bytes gives
		// 0.
		int sequence = data.length >= 8 ? readInt(data, 4, 4) : 0;
		return new MfhdData(sequence);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = 0;
		int version = data[pos] & 0xFF;
		// The version is the first byte and the flags are the next 3 bytes. The flag bits then
		// decide which optional fields follow the track id, so pos must advance only past fields
		// that are present.
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int trackId = readInt(data, pos, 4);
		pos += 4;

		long baseDataOffset = 0;
		int sampleDescriptionIndex = 0;
		int defaultSampleDuration = 0;
		int defaultSampleSize = 0;
		int defaultSampleFlags = 0;
		// Each optional field is present only when its flag bit is set. For example, flags 0x18
		// read the default duration at 8 and the default size at 12. The base data offset takes 8
		// bytes and every other field takes 4.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = readLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = 0;
		int version = data[pos] & 0xFF;
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int sampleCount = readInt(data, pos, 4);
		pos += 4;

		// These stay -1 when their flag is clear, so an absent field can be told apart from a
		// stored zero.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds only the fields whose flags are set, in the order duration, size,
		// flags, ctts; absent fields stay 0. For example, flags 0x301 with 2 samples put the data
		// offset at 8 and two 8 byte records at 12 and 20.
		for (int i = 0; i < sampleCount; i++)
		{
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = readInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		// Version is -1 for empty data, and the flag bytes are everything after the 4 byte
		// version/flags header.
		int version = data.length > 0 ? data[0] & 0xFF : -1;
		byte[] flags = new byte[Math.max(0, data.length - 4)];
		if (flags.length > 0)
			System.arraycopy(data, 4, flags, 0, flags.length);
		return new SdtpData(version, flags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		// Start time is at 20 and duration at 28, 8 bytes each, and the result is built with
		// duration first.
		int pos = GUID_SIZE + 4;
		long startTime = readLong(data, pos, 8);
		long duration = readLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = GUID_SIZE + 4;
		// The count is one byte at 20 and each entry takes 16 bytes. The loop stops when the data
		// runs out, and any slots not filled stay 0.
		int count = data.length > pos ? data[pos] & 0xFF : 0;
		pos++;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count && pos + 16 <= data.length; i++)
		{
			startTimes[i] = readLong(data, pos, 8);
			durations[i] = readLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Codec info uuid: version/flags, the packet type (2 bytes), the codec (4 bytes) and the
	 * serialized codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = GUID_SIZE + 4;
		int type = readInt(data, pos, 2);
		pos += 2;
		int codec = readInt(data, pos, 4);
		pos += 4;
		// A 2 byte size of the serialized info follows, so the info starts at 28.
		int codecInfoSize = readInt(data, pos, 2);
		pos += 2;

		IMediaCodecInfo codecInfo = null;
		if (codecInfoSize > 0 && pos + codecInfoSize <= data.length)
		{
			// Type 9 builds video codec info and every other type builds audio codec info;
			// codecInfo stays null when the size is 0 or runs past the data.
			if (type == 9)
				codecInfo = new MediaCodecInfoVideo();
			else
				codecInfo = new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, codecInfoSize);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * DVR chunk header uuid: version/flags, DVR start, real (UTC) start, packet start, packet start
	 * in 1/90000, two 4 byte values, and the serialized encryption info.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = dataOf(atom);
		// Here pos starts at the end of the GUID, so the version byte is read at 16 and its 3 flag
		// bytes are skipped with it. DVR start is then at 20 and bitrate at 56.
		int pos = GUID_SIZE;
		int version = data[pos] & 0xFF;
		pos += 4;
		long dvrStart = readLong(data, pos, 8);
		pos += 8;
		long realStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart90 = readLong(data, pos, 8);
		pos += 8;
		int duration = readInt(data, pos, 4);
		pos += 4;
		int bitrate = readInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: a 4 byte size at 60 with its bytes from 64. encrypts
		// stays null when the size field is missing or zero, or when the block is longer than the
		// data.
		if (pos + 4 <= data.length)
		{
			int encSize = readInt(data, pos, 4);
			pos += 4;
			if (encSize > 0 && pos + encSize <= data.length)
			{
				byte[] encBytes = new byte[encSize];
				System.arraycopy(data, pos, encBytes, 0, encSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = GUID_SIZE + 4;
		// The size is 4 bytes at 20 and the metadata starts at 24. The copy is cut to the bytes
		// present, and data shorter than 24 bytes gives empty metadata.
		int size = data.length >= pos + 4 ? readInt(data, pos, 4) : 0;
		pos += 4;
		byte[] metadata = new byte[Math.max(0, Math.min(size, data.length - pos))];
		if (metadata.length > 0)
			System.arraycopy(data, pos, metadata, 0, metadata.length);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * PlayReady sample data uuid: version/flags, with flag 1 the algorithm id, IV size and key id,
	 * then the sample count and the per sample entries.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = dataOf(atom);
		int pos = GUID_SIZE;
		int version = data[pos] & 0xFF;
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int keyLength = 0;
		int ivLength = 0;
		if ((flags & 0x01) != 0)
		{
			// With flag 1 the header grows by 20 bytes: the algorithm id, the IV size at 23 and a
			// 16 byte key id. This moves the sample count from 20 to 40.
			pos += 3; // algorithm id
			ivLength = data[pos] & 0xFF;
			pos += 1;
			keyLength = 16;
			pos += keyLength;
		}
		int count = readInt(data, pos, 4);
		pos += 4;
		// Every byte after the count is copied without parsing, and its length is passed along as
		// the entry data size.
		byte[] entries = new byte[Math.max(0, data.length - pos)];
		if (entries.length > 0)
			System.arraycopy(data, pos, entries, 0, entries.length);
		return new UUIDPlayReadyData(version, keyLength, count, ivLength, entries.length, entries);
	}
}
