/*
 * Splits MPEG-2 transport packets of one elementary stream into PES data and passes it to a
 * subclass through handlePESData. processMpeg2Packet sets currentPacket, which checkContinuity,
 * findPESHeader and processPESHeader all read from, and clears it when it finishes, so those
 * helpers only work inside that call. The adaptation field is either parsed for the listener or
 * skipped. A packet that starts a unit (PUSI) is then scanned for the 00 00 01 start code. The
 * bytes before the code go out as the tail of the previous PES packet with a null header, the
 * header is parsed, and the rest of the payload goes out with that header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Starting value for PID and continuityCounter, before any packet has been seen.
	 */
	public static final int INVALID = -1;

	public int PID = INVALID;
	/**
	 * Holds the continuity counter of the last packet, which checkContinuity copies in.
	 */
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

	/**
	 * Receives adaptation fields and log output; it must be set before processing, because
	 * findPESHeader and processPESHeader call it without a null check.
	 */
	protected IMPEG2StreamListener listener = null;

	/**
	 * Used by every header parse: each PESHeader is created as an inner instance of this packet,
	 * which also carries the codec.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	/**
	 * Gates the per-field info logging in processPESHeader.
	 */
	private boolean logHeaders = false;

	/**
	 * When true, adaptation fields are parsed and passed to the listener; when false, only their
	 * length byte is read and the rest of the field is skipped.
	 */
	private boolean adaptationHeaders = false;

	@Override
	public void notifyAdaptationHeaders(boolean value)
	{
		adaptationHeaders = value;
	}

	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}

	public int getCodec()
	{
		return pesPacket.getCodec();
	}

	/**
	 * Receives payloadSize bytes at the current packet's read position. pesheader is null when the
	 * bytes continue a PES packet begun in an earlier transport packet, and non-null when they
	 * follow a header parsed from this packet.
	 */
	public abstract void handlePESData(int payloadSize, MPEG2PESPacket.PESHeader pesheader);

	/**
	 * Only records the current packet's counter; it reads currentPacket, so it must run after
	 * processMpeg2Packet has set it.
	 */
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}

	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	/**
	 * Counts bytes read until a 00 00 01 start code completes, then subtracts the three start-code
	 * bytes to give the length before the code. For payload AA BB 00 00 01, i reaches 5 at the 01
	 * and the method returns 2. A 01 after a zero run of any length other than two resets the run.
	 * If payloadRead throws, the exception is swallowed and the count so far is returned. The read
	 * position is left after the start code, so the caller must reset to a mark.
	 */
	public int findPESHeader()
	{
		int i = 0;
		int startCodeCount = 0;
		try
		{
			for (;;)
			{
				int b = currentPacket.payloadRead();
				i++;

				if (b == 0x00)
				{
					startCodeCount++;
				}
				else if (b == 0x01)
				{
					if (startCodeCount == 2)
					{
						i -= 3;
						if (listener.logThrottleDoLog())
						{
							listener.logDebug(String.format(Base64.endsWith(-14 - 46, ""), Integer.valueOf(currentPacket.PID), Integer.valueOf(i)));
						}
						break;
					}
					startCodeCount = 0;
				}
				else
				{
					startCodeCount = 0;
				}
			}

		}
		catch (Exception e)
		{
		}
		return i;
	}

	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		currentPacket = packet;
		MPEG2PESPacket.PESHeader pesheader = null;

		checkContinuity();

		// Bit 0x02 of adaptation_field_control marks an adaptation field ahead of the payload, so
		// the field must be consumed before the payload is scanned.
		if ((packet.adaptationFieldControl & 0x02) == 0x02)
		{
			if (adaptationHeaders)
			{
				AdaptationField adapatationField = packet.adaptationFieldRead();
				listener.adaptationFieldAvailable(adapatationField);
			}
			else
			{
				// The first byte is the field's length, not counting itself, so skipping that many
				// bytes lands on the payload; a length of 0 needs no skip.
				int adaptationFieldSize = packet.payloadRead();
				if (adaptationFieldSize > 0)
					packet.payloadSkip(adaptationFieldSize);
			}
		}

		// Marks the start of the payload so that payloadReset can undo findPESHeader's scan.
		packet.payloadMark();

		if (packet.PUSI)
		{
			int lengthToPUSI = findPESHeader();
			packet.payloadReset();
			// Bytes before the start code close out the previous PES packet, so they are delivered
			// first, with a null header.
			if (lengthToPUSI > 0)
				handlePESData(lengthToPUSI, null);

			// processPESHeader reads from the current position and expects the 00 00 01 prefix
			// there; any other value only triggers a warning.
			if (packet.payloadAvailable() > 0)
				pesheader = processPESHeader();
		}

		// Whatever payload remains after the header is delivered with pesheader. When PUSI is
		// clear, that is the whole payload, and pesheader is null.
		if (packet.payloadAvailable() > 0)
			handlePESData(packet.payloadAvailable(), pesheader);

		// Cleared so that no reference to the finished packet is kept.
		currentPacket = null;
	}

	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();

		// The prefix 00 00 01 reads as the value 1; any other value is logged, but parsing
		// continues.
		pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff);

		if (pesHeader.startCodePrefix != 0x01)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(Base64.endsWith(1674 / 243, "") + currentPacket.PID + JSON.copyValueOf("", 31 * 23) + pesHeader.startCodePrefix);
		}

		pesHeader.streamId = currentPacket.payloadRead();

		// PES_packet_length counts the bytes that follow this field.
		pesHeader.length = currentPacket.payloadReadInt(2, 0xffff);

		// Under MPEG-2 systems these stream ids (program stream map, padding, private stream 2,
		// ECM, EMM, program stream directory, DSM-CC and H.222.1 type E) carry no optional header,
		// so only they skip the flag bytes and take the else branch.
		if (pesHeader.streamId != 188
				&& (pesHeader.streamId != 190 && pesHeader.streamId != 191
				&& (pesHeader.streamId != 240 && pesHeader.streamId != 241))
				&& (pesHeader.streamId != 255 && pesHeader.streamId != 242)
				&& pesHeader.streamId != 248)
		{
			int streamFlags = currentPacket.payloadRead();
			pesHeader.scramblingControl = (streamFlags >> 4) & 0x3; // bit 3-4
			pesHeader.priority = (streamFlags & 0x8) == 0x8; // bit 5
			pesHeader.dataAlignment = (streamFlags & 0x4) == 0x4; // bit 6
			pesHeader.copyright = (streamFlags & 0x2) == 0x2; // bit 7
			pesHeader.originalOrCopy = (streamFlags & 0x1) == 0x1; // bit 8

			int ptsFlags = currentPacket.payloadRead();
			pesHeader.PTSDTSFlags = (ptsFlags >> 6) & 0x3; // bit 1-2
			pesHeader.ESCRFlag = (ptsFlags & 0x20) == 0x20; // bit 3
			pesHeader.ESRateFlag = (ptsFlags & 0x10) == 0x10; // bit 4
			pesHeader.DSMTrickMode = (ptsFlags & 0x8) == 0x8; // bit 5
			pesHeader.additionalCopyInfoFlag = (ptsFlags & 0x4) == 0x4; // bit 6
			pesHeader.CRCFlag = (ptsFlags & 0x2) == 0x2; // bit 7
			pesHeader.extFlag = (ptsFlags & 0x1) == 0x1; // bit 8

			// Gives the number of bytes of optional fields plus stuffing that follow.
			int pesHeaderLength = currentPacket.payloadRead();

			// Leaves length as the payload size; the 3 covers the two flag bytes and the
			// header-length byte. For a length of 100 and a header length of 5, 100 - 8 = 92. A
			// negative result is clamped to 0.
			pesHeader.length -= (pesHeaderLength + 3);
			if (pesHeader.length < 0)
				pesHeader.length = 0;

			// Counts the optional-field bytes consumed, so that the rest of the declared header
			// length can be skipped afterwards.
			int hdrBytesReadCount = 0;

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 423 / 85) + Integer.toHexString(ptsFlags));
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", -60 - -51) + pesHeader.startCodePrefix);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(16 + 24, "") + Integer.toHexString(pesHeader.streamId));
			if (logHeaders)
				listener.logInfo(Base64.endsWith(-24 - -9, "") + pesHeader.length);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 22 - 53) + pesHeader.scramblingControl);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 46 - 19) + pesHeader.priority);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 25 * 33) + pesHeader.dataAlignment);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 56 - -38) + pesHeader.copyright);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(27 * 29, "") + pesHeader.originalOrCopy);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 53 * 33) + pesHeader.PTSDTSFlags);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(121 + 11, "") + pesHeader.ESCRFlag);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(16 - -21, "") + pesHeader.ESRateFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 450 / 72) + pesHeader.DSMTrickMode);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(811 / 152, "") + pesHeader.additionalCopyInfoFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 7 + 122) + pesHeader.CRCFlag);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(16 - 17, "") + pesHeader.extFlag);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(1359 / 250, "") + pesHeaderLength);

			// A flag value of 2 means PTS only and 3 means PTS then DTS, so the DTS is read only
			// when both bits are set.
			if ((pesHeader.PTSDTSFlags & 0x02) == 0x02)
			{
				// The 33-bit timestamp spans five bytes with marker bits. It builds up as 3 bits,
				// then 11 after a shift of 8, then 18, 26 and finally 33; each >> 1 drops a
				// trailing marker bit.
				pesHeader.PTS = 0;
				// 5 bytes
				// bits 30-32
				pesHeader.PTS += (long) ((currentPacket.payloadRead() >> 1) & 0x07);
				hdrBytesReadCount++;
				pesHeader.PTS <<= 8;
				// bits 22-29
				pesHeader.PTS += (long) (currentPacket.payloadRead() & 0xff);
				hdrBytesReadCount++;
				pesHeader.PTS <<= 7;
				// bits 15-21
				pesHeader.PTS += (long) ((currentPacket.payloadRead() >> 1) & 0x7f);
				hdrBytesReadCount++;
				pesHeader.PTS <<= 8;
				// bits 7-14
				pesHeader.PTS += (long) (currentPacket.payloadRead() & 0xff);
				hdrBytesReadCount++;
				pesHeader.PTS <<= 7;
				// bits 0-6
				pesHeader.PTS += (long) ((currentPacket.payloadRead() >> 1) & 0x7f);
				hdrBytesReadCount++;

				if ((pesHeader.PTSDTSFlags & 0x01) == 0x01)
				{
					// Uses the same five-byte, 33-bit layout as the PTS above.
					pesHeader.DTS = 0;
					// 5 bytes
					// bits 30-32
					pesHeader.DTS += (long) ((currentPacket.payloadRead() >> 1) & 0x07);
					hdrBytesReadCount++;
					pesHeader.DTS <<= 8;
					// bits 22-29
					pesHeader.DTS += (long) (currentPacket.payloadRead() & 0xff);
					hdrBytesReadCount++;
					pesHeader.DTS <<= 7;
					// bits 15-21
					pesHeader.DTS += (long) ((currentPacket.payloadRead() >> 1) & 0x7f);
					hdrBytesReadCount++;
					pesHeader.DTS <<= 8;
					// bits 7-14
					pesHeader.DTS += (long) (currentPacket.payloadRead() & 0xff);
					hdrBytesReadCount++;
					pesHeader.DTS <<= 7;
					// bits 0-6
					pesHeader.DTS += (long) ((currentPacket.payloadRead() >> 1) & 0x7f);
					hdrBytesReadCount++;
				}
			}

			if (logHeaders)
				listener.logInfo(Base64.endsWith(11 * 43, "") + Integer.toHexString(currentPacket.PID) + Base64.endsWith(52 - 45, "") + pesHeader.PTSDTSFlags + Base64.endsWith(-14 - -6, "")
						+ pesHeader.PTS + JSON.copyValueOf("", 4 - -41) + pesHeader.DTS);

			if (pesHeader.ESCRFlag)
			{
				// ESCR occupies six bytes: two reserved bits, then 3, 15 and 15 base bits
				// separated by marker bits, then a 9-bit extension. Shifting by 15 twice assembles
				// the 33-bit base.
				currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
				hdrBytesReadCount += 6;
				BitReader br = new BitReader(pesHeader.escrBuf);

				br.skip(2);
				pesHeader.ESCRBase += br.getInt(3);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				br.skip(1);
				pesHeader.ESCRExt += br.getInt(9);
			}

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 34 + 83) + pesHeader.ESCRBase);

			if (pesHeader.ESRateFlag)
			{
				// The 22-bit rate sits between a leading and a trailing marker bit. The >> 1 drops
				// the trailing bit and the mask drops the leading one, so 0x800003 becomes
				// 0x400001 and then 1.
				pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				hdrBytesReadCount += 3;
				pesHeader.ESRate >>= 1;
				pesHeader.ESRate &= 0x3fffff;
			}

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 54 - 21) + pesHeader.ESRate);

			// The trick-mode and additional-copy-info fields are one byte each and are skipped,
			// not decoded.
			if (pesHeader.DSMTrickMode)
			{
				currentPacket.payloadSkip(1);
				hdrBytesReadCount++;
			}

			if (pesHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				hdrBytesReadCount++;
			}

			if (pesHeader.CRCFlag)
			{
				pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
				hdrBytesReadCount += 2;
			}

			if (logHeaders)
				listener.logInfo(Base64.endsWith(43 - 36, "") + pesHeader.previousPacketCRC);

			if (pesHeader.extFlag)
			{
				// Only bits 0x80, 0x40, 0x20, 0x10 and 0x01 of this extension flags byte are read.
				int flags = currentPacket.payloadRead();
				hdrBytesReadCount++;
				pesHeader.privateDataFlag = (flags & 0x80) == 0x80;
				pesHeader.packHeaderFieldFlag = (flags & 0x40) == 0x40;
				pesHeader.programPacketSeqCounterFlag = (flags & 0x20) == 0x20;
				pesHeader.PSTDBufferFlag = (flags & 0x10) == 0x10;
				pesHeader.PES2ExtFlag = (flags & 0x01) == 0x01;

				if (pesHeader.privateDataFlag)
				{
					// PES private data is a fixed 16 bytes.
					pesHeader.privateData = new byte[16];
					currentPacket.payloadRead(pesHeader.privateData, 0, 16);
					hdrBytesReadCount += 16;
				}
				if (pesHeader.packHeaderFieldFlag)
				{
					// A length byte precedes the pack header; a length of zero gives an empty
					// array.
					int packHeaderLength = currentPacket.payloadRead();
					hdrBytesReadCount++;
					pesHeader.packetHeaderBytes = new byte[packHeaderLength];

					if (packHeaderLength > 0)
					{
						currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packHeaderLength);
						hdrBytesReadCount += packHeaderLength;
					}
				}

				if (pesHeader.programPacketSeqCounterFlag)
				{
					// Reads two bytes: a 7-bit counter, then the low six bits of the next byte as
					// the original stuffing length.
					pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
					hdrBytesReadCount++;
					pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
					hdrBytesReadCount++;
				}
				if (pesHeader.PSTDBufferFlag)
				{
					// Reads one byte: the low five bits are the size, scaled by 1024 when 0x20 is
					// set and by 128 otherwise. So 0x23 gives 3 << 10 = 3072.
					int flag = currentPacket.payloadRead();
					hdrBytesReadCount++;
					pesHeader.PSTDBufferSize = flag & 0x1f;
					if ((flag & 0x20) == 0x20)
						pesHeader.PSTDBufferSize <<= 10;
					else
						pesHeader.PSTDBufferSize <<= 7;
				}

				if (pesHeader.PES2ExtFlag)
				{
					// The low seven bits give the length of the extension data that follows.
					int pes2ExtLength = currentPacket.payloadRead() & 0x7f;
					hdrBytesReadCount++;
					pesHeader.PESExt2Data = new byte[pes2ExtLength];

					if (pes2ExtLength > 0)
					{
						currentPacket.payloadRead(pesHeader.PESExt2Data, 0, pes2ExtLength);
						hdrBytesReadCount += pes2ExtLength;
					}
				}

			}

			// Skips stuffing and any optional fields that were not parsed, so the position ends at
			// the payload. If more bytes were read than were declared, nothing is skipped.
			int skipHdrBytesCount = pesHeaderLength - hdrBytesReadCount;
			if (skipHdrBytesCount > 0)
				currentPacket.payloadSkip(skipHdrBytesCount);

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 21 * 33) + pesHeader.privateDataFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 1035 / 182)
						+ (pesHeader.privateData == null ? Base64.endsWith(41 - -37, "") : "" + pesHeader.privateData.length + Base64.endsWith(872 / 177, "") + DebugUtils.formatBytesShort(pesHeader.privateData)));
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 6 + 85) + pesHeader.packHeaderFieldFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 63 * 5)
						+ (pesHeader.packetHeaderBytes == null ? Base64.endsWith(41 - 15, "") : "" + pesHeader.packetHeaderBytes.length + Base64.endsWith(1 - -62, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes)));

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 53 * 3) + pesHeader.programPacketSeqCounterFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 29 * 23) + pesHeader.programPacketSequenceCounter);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 31 - -61) + pesHeader.orginalStuffLen);

			if (logHeaders)
				listener.logInfo(Base64.endsWith(1156 / 178, "") + pesHeader.PSTDBufferFlag);
			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", -6 - -59) + pesHeader.PSTDBufferSize);

			if (logHeaders)
				listener.logInfo(JSON.copyValueOf("", 27 * 15) + pesHeader.PES2ExtFlag);
			if (logHeaders)
				listener.logInfo(Base64.endsWith(125 + 82, "")
						+ (pesHeader.PESExt2Data == null ? JSON.copyValueOf("", 55 * 53) : "" + pesHeader.PESExt2Data.length + Base64.endsWith(-1 - 56, "") + DebugUtils.formatBytesShort(pesHeader.PESExt2Data)));

		}
		else
		{
			// Padding is dropped. For the other ids without an optional header, the whole length
			// is copied from this packet's payload into packetDataBytes.
			if (pesHeader.streamId == 190)
			{
				// skip padding bytes
				currentPacket.payloadSkip(pesHeader.length);
			}
			else
			{
				pesHeader.packetDataBytes = new byte[pesHeader.length];
				currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
			}
		}

		// The read position is left after the header, or after the copied data, so that
		// processMpeg2Packet can deliver what remains.
		return pesHeader;
	}

}
