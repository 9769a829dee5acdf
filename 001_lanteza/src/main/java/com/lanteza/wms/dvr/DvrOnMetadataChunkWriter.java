/*
 * Writes a metadata atom into an MP4 fragment buffer. After startAtom it places a fixed GUID, a
 * version byte of 1, three zero bytes, a four-byte payload length and the packet's data, then
 * closes the atom with stopAtom; getFragmentSize gives the space this needs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(15 * 7,
			""));
	
	public static int getFragmentSize(AMFPacket packet)
	{
		// The fixed 40 bytes cover everything but the payload: a packet carrying 100 bytes of data
		// needs 140, and a null packet or null data needs 40.
		int size = 8;
		size += 32;

		if (packet != null)
		{
			byte[] fragBuffer = packet.getData();

			if (fragBuffer != null)
				size += fragBuffer.length;
		}

		return size;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] outBuffer, int outPos, MP4FragmentWriterContext writerContext, AMFPacket packet)
	{
		outPos = startAtom(outBuffer, outPos, writerContext);
		int atomStartOffset = outPos;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, outBuffer, outPos, METADATA_INFO_GUID_BYTES.length);
		outPos += METADATA_INFO_GUID_BYTES.length;
		
		outBuffer[outPos++] = (byte)1;
		BufferUtils.intToByteArray(0, outBuffer, outPos, 3);
		outPos += 3;

		int fragSize = 0;
		byte[] fragBuffer = null;

		if (packet != null)
		{
			fragBuffer = packet.getData();

			if (fragBuffer != null)
				fragSize = fragBuffer.length;
		}

		BufferUtils.intToByteArray(fragSize, outBuffer, outPos, 4);
		outPos += 4;
		if (fragSize > 0 && fragBuffer != null)
		{
			System.arraycopy(fragBuffer, 0, outBuffer, outPos, fragSize);
			outPos += fragSize;
		}
		
		stopAtom(outBuffer, outPos, writerContext, Base64.endsWith(474 / 98, ""), atomStartOffset);

		// The returned position is just past the payload, where the caller can continue writing.
		return outPos;
	}
}
