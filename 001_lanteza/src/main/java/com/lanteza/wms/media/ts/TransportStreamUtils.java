/*
 * Writes single 188-byte MPEG transport stream packets into a caller's byte array at a given
 * offset and maps codec ids to stream_type values. Each writer lays down header bytes, puts the
 * low four bits of dts into the continuity counter, and pads the rest of the packet through
 * fillBlock. The PMT writers build the section in order, compute section_length only after the
 * stream entries, then append a CRC32 over the section. The ten-argument fillPMT patches the PCR
 * PID afterwards and recomputes that CRC. The buffer must hold offset + 188 bytes.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{

	/**
	 * Padding lengths are this value minus the bytes already written, so the header bytes must
	 * never exceed it.
	 */
	static public final int TS_PACKETLEN = 188;

	/**
	 * Both unknown values are 0, so the PMT writers read 0 as no stream and can test either
	 * constant.
	 */
	static public final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	static public final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	static public final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
	static public final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
	static public final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
	static public final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;
	static public final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
	static public final int STREAM_TYPE_PRIVATE_DATA = 0x06;
	static public final int STREAM_TYPE_AUDIO_AAC = 0x0F;
	static public final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
	static public final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	static public final int STREAM_TYPE_VIDEO_H264 = 0x1B;
	static public final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	static public final int STREAM_TYPE_AUDIO_DTS = 0x8a;

	/**
	 * Only codec id 7 maps to 0x1B; every other id gives 0, and fillPMT then uses the audio PID as
	 * PCR PID and writes no video entry.
	 */
	public static int videoCodecToStreamType(int codecid)
	{
		int streamtype = STREAM_TYPE_VIDEO_UNKNOWN;
		switch (codecid)
		{
		case 7:
			streamtype = STREAM_TYPE_VIDEO_H264;
			break;
		}
		return streamtype;
	}

	public static int audioCodecToStreamType(int codecid)
	{
		// Passes -1 as objectType, which the mapping below does not read.
		return audioCodecToStreamType(codecid, -1);
	}

	/**
	 * Codec id 10 gives 0x0F and id 2 gives 0x04; any other id gives 0, which leaves audio out of
	 * the PMT.
	 */
	public static int audioCodecToStreamType(int codecid, int objectType)
	{
		int streamtype = STREAM_TYPE_AUDIO_UNKNOWN;
		switch (codecid)
		{
		case 10:
			streamtype = STREAM_TYPE_AUDIO_AAC;
			break;
		case 2:
			streamtype = STREAM_TYPE_AUDIO_MPEG2;
			break;
		}
		return streamtype;
	}

	/**
	 * Copies len bytes from index 0 of the shared fill array, so that array must be at least len
	 * long.
	 */
	public static void fillBlock(byte[] buffer, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buffer, offset, len);
	}

	/**
	 * Sets the continuity counter and, when bFirst, the discontinuity flag in the adaptation flags
	 * byte, then writes a PCR computed from frameCounter at six bytes in. For example,
	 * frameCounter 2 gives 180 << 7 = 23040 before it is split into bytes.
	 */
	public static void fillPCR(byte[] buffer, int blockoffset, long dts, boolean bFirst, long frameCounter)
	{
		byte[] PCR = {};
		int offset = blockoffset;
		System.arraycopy(PCR, 0, buffer, offset, PCR.length);

		// continuity counter (low four bits of byte 3)
		buffer[offset + 3] &= 0xFF - 0x0F;
		// dts 0x23 gives counter 3; the counter wraps every 16 calls.
		buffer[offset + 3] |= (byte) (dts & 0x0F);
		// discontinuity indicator
		if (bFirst)
			buffer[offset + 5] |= 0x80;

		// Steps past the 4-byte header, the adaptation length byte and the flags byte to the PCR
		// field.
		offset += 6;

		// The shift by 7 leaves the low seven bits of the value free. Bytes 3 to 6 are copied
		// whole. Byte 7 keeps only its top bit, and 0x7E fills its other bits.
		byte[] pcrBytes = BufferUtils.longToByteArray((frameCounter * 90) << 7);
		buffer[offset + 4] = (byte) (0x7E | (pcrBytes[7] & 0x80));
		buffer[offset + 3] = (byte) (pcrBytes[6] & 0xFF);
		buffer[offset + 2] = (byte) (pcrBytes[5] & 0xFF);
		buffer[offset + 1] = (byte) (pcrBytes[4] & 0xFF);
		buffer[offset + 0] = (byte) (pcrBytes[3] & 0xFF);

		// Pads from the end of the template to the end of the packet.
		fillBlock(buffer, blockoffset + PCR.length, TransportStreamUtils.TS_PACKETLEN - PCR.length);

	}

	public static void fillPATWrong(byte[] buffer, int offset, long dts, int pmt, int serviceType)
	{
		int o = offset;

		buffer[o] = 0x47;
		o += 1;

		byte[] PAT;
		// The template depends only on whether pmt is 0.
		if (pmt == 0)
			PAT = BufferUtils.decodeHexString(FileChunk.indexOf(107 - 9, ""));
		else
			PAT = BufferUtils.decodeHexString(FileChunk.indexOf(707 / 127, ""));

		System.arraycopy(PAT, 0, buffer, offset, PAT.length);

		// continuity counter (1 byte)
		buffer[o + 3] &= 0xFF - 0x0f;
		buffer[o + 3] |= (byte) (dts & 0x0f);

		// Pads after the template so the packet totals 188 bytes.
		fillBlock(buffer, offset + PAT.length, TS_PACKETLEN - PAT.length);
	}

	public static void fillPAT(byte[] buffer, int offset, long dts)
	{
		int o = offset;

		// The packet bytes come from a hex string read through FileChunk and decoded, so
		// PAT.length is whatever that string yields and must stay at or below 188.
		byte[] PAT = BufferUtils.decodeHexString(FileChunk.indexOf(51 * 55, ""));
		System.arraycopy(PAT, 0, buffer, o, PAT.length);

		// continuity counter (1 byte)
		buffer[o + 3] &= 0xFF - 0x0f;
		buffer[o + 3] |= (byte) (dts & 0x0f);

		fillBlock(buffer, o + PAT.length, TS_PACKETLEN - PAT.length);
	}

	public static void fillPMT(byte[] buffer, int offset, long dts, int avcPid, int audioPid, int avcStreamType, int audioStreamType)
	{
		fillPMT(buffer, offset, dts, avcPid, audioPid, -1, avcStreamType, audioStreamType);
	}

	/**
	 * The PMT PID is fixed at 0x0FFF and program_number at 1. When id3Pid is above 0, a 17-byte
	 * program descriptor and a stream_type 0x15 entry with a 15-byte descriptor are added ahead of
	 * the video and audio entries.
	 */
	public static void fillPMT(byte[] buffer, int offset, long dts, int avcPid, int audioPid, int id3Pid, int avcStreamType, int audioStreamType)
	{
		int o = offset;
		int pmt_pid = 0x0FFF;
		int sectionLengthPos = 0;
		int sectionLength = 0;
		int pid = 0x0000;
		int len = 0;
		int i = 0;

		buffer[o++] = 0x47;

		// PID
		buffer[o++] = (byte) (0x40 | ((pmt_pid >> 8) & 0x1F));
		buffer[o++] = (byte) (pmt_pid & 0xFF);

		// adaption + payload: 0x10
		buffer[o++] = (byte) (0x10 + (dts & 0x0F));

		// pointer field size
		buffer[o++] = 0x00;

		// Table id
		buffer[o++] = 0x02;

		// 0xB0 sets the section syntax and reserved bits with a zero high nibble for
		// section_length. The low byte written next is raised once the section size is known.
		buffer[o++] = (byte) (0x80 | 0x30);
		buffer[o++] = 0x00;
		sectionLengthPos = o;
		sectionLength = 0;

		buffer[o++] = 0x00;
		buffer[o++] = 0x01;
		// 0xC1 sets version 0 and current_next_indicator 1.
		buffer[o++] = (byte) (0xC0 | 0x01);

		buffer[o++] = 0x00;
		buffer[o++] = 0x00;

		// The PCR PID is the video PID, or the audio PID when no video type is given.
		pid = avcPid;
		if (avcStreamType == STREAM_TYPE_VIDEO_UNKNOWN)
			pid = audioPid;

		buffer[o++] = (byte) (0xE0 + (pid >> 8));
		buffer[o++] = (byte) (pid & 0xFF);
		// len stays 0 throughout, so every info-length high nibble is zero.
		buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

		// program_info_length covers the descriptor written below
		buffer[o++] = (byte) (id3Pid > 0 ? 17 : 0);

		if (id3Pid > 0)
		{
			buffer[o++] = 0x25;
			buffer[o++] = 0x0F;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = 0x49;
			buffer[o++] = 0x44;
			buffer[o++] = 0x33;
			buffer[o++] = 0x20;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = 0x49;
			buffer[o++] = 0x44;
			buffer[o++] = 0x33;
			buffer[o++] = 0x20;
			buffer[o++] = 0x00;
			buffer[o++] = 0x1F;
			buffer[o++] = 0x00;
			buffer[o++] = 0x01;
			buffer[o++] = 0x15; // Stream type 0x15
			buffer[o++] = (byte) (0xE0 + (id3Pid >> 8));
			buffer[o++] = (byte) (id3Pid & 0xFF);
			buffer[o++] = (byte) (0xF0 | 0x00); // ES_info_length=0x000F
			buffer[o++] = (byte) 0x0F;

			buffer[o++] = 0x26;
			buffer[o++] = 0x0D;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = 0x49;
			buffer[o++] = 0x44;
			buffer[o++] = 0x33;
			buffer[o++] = 0x20;
			buffer[o++] = (byte) 0xFF;
			buffer[o++] = 0x49;
			buffer[o++] = 0x44;
			buffer[o++] = 0x33;
			buffer[o++] = 0x20;
			buffer[o++] = 0x00;
			buffer[o++] = 0x0F;
		}

		// Each stream entry is 5 bytes: type, two PID bytes with reserved bits 0xE0, and a zero
		// ES_info_length.
		if (avcStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buffer[o++] = (byte) avcStreamType;
			buffer[o++] = (byte) (0xE0 + (avcPid >> 8));
			buffer[o++] = (byte) (avcPid & 0xFF);
			buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

			buffer[o++] = (byte) (len & 0xFF);
		}

		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buffer[o++] = (byte) audioStreamType;
			buffer[o++] = (byte) (0xE0 + (audioPid >> 8));
			buffer[o++] = (byte) (audioPid & 0xFF);
			buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

			buffer[o++] = (byte) (len & 0xFF);
		}

		// Counts the bytes after the length field plus the 4-byte CRC. With video and audio but no
		// id3Pid this is 9 + 10 + 4 = 23. With id3Pid it is 60. The value is added into a single
		// byte, so it must stay under 256.
		sectionLength = o - sectionLengthPos + 4;
		buffer[sectionLengthPos - 1] += sectionLength;
		// Covers table_id, the two length bytes and sectionLength - 4 body bytes, which is
		// sectionLength - 1 bytes from offset + 5.
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, buffer, offset + 5, sectionLength - 1);

		// Writes the CRC low byte first, since each pass takes the low 8 bits and then shifts
		// right.
		for (i = 0; i < 4; i++)
		{
			buffer[o++] = (byte) (crc & 0xFF);
			crc = crc >> 8;
		}

		// Pads from the CRC end to the packet end.
		fillBlock(buffer, o, TS_PACKETLEN - (o - offset));

	}

	/**
	 * PMT with the data (ID3) stream at dataPID when it is above 0. With disablePCRPID the PCR_PID
	 * is 0x1FFF (no PCR). The ECM PID, codec infos and encryptor add nothing to the table.
	 */
	public static void fillPMT(byte[] buffer, int offset, long dts, boolean disablePCRPID, int avcPid, int audioPid, int dataPid, int ecmPid, int avcStreamType, int audioStreamType)
	{
		fillPMT(buffer, offset, dts, avcPid, audioPid, dataPid, avcStreamType, audioStreamType);
		if (disablePCRPID)
		{
			// PCR_PID follows the 5 byte TS/pointer header and the 8 byte section header
			buffer[offset + 13] = (byte)(0xE0 | 0x1F);
			buffer[offset + 14] = (byte)0xFF;
			// Reads section_length back to find where the CRC starts, 8 bytes past the offset plus
			// the body length.
			int sectionLength = ((buffer[offset + 6] & 0x0F) << 8) | (buffer[offset + 7] & 0xFF);
			int crcPos = offset + 8 + sectionLength - 4;
			// Recomputes the CRC over the same range as before, sectionLength - 1 bytes, because
			// the PCR PID bytes changed.
			int crc = BufferUtils.doCRC32(0xFFFFFFFF, buffer, offset + 5, crcPos - (offset + 5));
			for (int i = 0; i < 4; i++)
			{
				buffer[crcPos + i] = (byte)(crc & 0xFF);
				crc = crc >> 8;
			}
		}
	}

	/**
	 * Delegates to the ten-argument form.
	 */
	public static void fillPMT(byte[] buffer, int offset, long dts, boolean disablePCRPID, int avcPid, int audioPid, int dataPid, int ecmPid, int avcStreamType, int audioStreamType, MediaCodecInfoVideo codecInfoVideo, MediaCodecInfoAudio codecInfoAudio, ICupertinoEncryptor encryptor)
	{
		fillPMT(buffer, offset, dts, disablePCRPID, avcPid, audioPid, dataPid, ecmPid, avcStreamType, audioStreamType);
	}

	/**
	 * Lays out the same section as the eight-argument fillPMT without a data PID. Its
	 * program_info_length low byte comes from len, which is 0.
	 */
	public static void fillPMT2(byte[] buffer, int offset, long dts, int avcPid, int audioPid, int avcStreamType, int audioStreamType)
	{
		int o = offset;
		int pmt_pid = 0x0FFF;
		int sectionLengthPos = 0;
		int sectionLength = 0;
		int pid = 0x0000;
		int len = 0;
		int i = 0;

		buffer[o++] = 0x47;

		// PID
		buffer[o++] = (byte) (0x40 | ((pmt_pid >> 8) & 0x1F));
		buffer[o++] = (byte) (pmt_pid & 0xFF);

		// adaption + payload: 0x10
		buffer[o++] = (byte) (0x10 + (dts & 0x0F));

		// pointer field size
		buffer[o++] = 0x00;

		// Table id
		buffer[o++] = 0x02;

		buffer[o++] = (byte) (0x80 | 0x30);
		buffer[o++] = 0x00;
		sectionLengthPos = o;
		sectionLength = 0;

		buffer[o++] = 0x00;
		buffer[o++] = 0x01;
		buffer[o++] = (byte) (0xC0 | 0x01);

		buffer[o++] = 0x00;
		buffer[o++] = 0x00;

		pid = avcPid;
		if (avcStreamType == STREAM_TYPE_VIDEO_UNKNOWN)
			pid = audioPid;

		buffer[o++] = (byte) (0xE0 + (pid >> 8));
		buffer[o++] = (byte) (pid & 0xFF);
		buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

		buffer[o++] = (byte) (len & 0xFF);

		if (avcStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{

			buffer[o++] = (byte) avcStreamType;
			buffer[o++] = (byte) (0xE0 + (avcPid >> 8));
			buffer[o++] = (byte) (avcPid & 0xFF);
			buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

			buffer[o++] = (byte) (len & 0xFF);
		}

		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buffer[o++] = (byte) audioStreamType;
			buffer[o++] = (byte) (0xE0 + (audioPid >> 8));
			buffer[o++] = (byte) (audioPid & 0xFF);
			buffer[o++] = (byte) (0xF0 | ((len >> 8) & 0xFF));

			buffer[o++] = (byte) (len & 0xFF);
		}

		// With both streams present, 9 fixed bytes plus two 5-byte entries plus the CRC give 23.
		sectionLength = o - sectionLengthPos + 4;
		buffer[sectionLengthPos - 1] += sectionLength;
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, buffer, offset + 5, sectionLength - 1);

		for (i = 0; i < 4; i++)
		{
			buffer[o++] = (byte) (crc & 0xFF);
			crc = crc >> 8;
		}

		fillBlock(buffer, o, TS_PACKETLEN - (o - offset));

	}

}
