package com.lanteza.wms.transport.mpeg2;

import static com.lanteza.wms.media.CodecConfigTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * Descriptors of a program map table, as ISO/IEC 13818-1 and the AC-3 annex of the DVB SI standard lay them out.
 */
public class MPEG2DescriptorTest
{
	private static byte[] toBin(Descriptor d)
	{
		ByteBuffer bb = ByteBuffer.allocate(64);
		d.toBin(bb);
		assertEquals("binarySize", d.binarySize(), bb.position());
		return Arrays.copyOf(bb.array(), bb.position());
	}

	@Test
	public void ac3DescriptorsAreWrittenWithTheirPayload()
	{
		// component_type and bsid flags, component_type 0x42, bsid 8, one byte of additional_info
		byte[] ac3 = bytes(0x6a, 0x04, 0xc0, 0x42, 0x08, 0xaa);
		Descriptor decoded = Descriptor.decodeDescriptor(ByteBuffer.wrap(ac3));
		assertTrue(decoded instanceof AC3Descriptor);
		assertArrayEquals(ac3, toBin(decoded));

		EnhancedAC3Descriptor built = new EnhancedAC3Descriptor();
		built.bsidFlag = true;
		built.bsid = 16;
		built.mixInfoExistsFlag = true;
		built.substream1Flag = true;
		built.subStream1 = 0x22;
		assertArrayEquals(bytes(0x7a, 0x03, 0x4c, 0x10, 0x22), toBin(built));
	}

	@Test
	public void videoStreamDescriptorReadsProfileAndLevelOnlyWhenNotMpeg1Only()
	{
		// MPEG-1 only, 25 Hz; then a registration descriptor "HEVC"
		ByteBuffer bb = ByteBuffer.wrap(bytes(0x02, 0x01, 0x1c, 0x05, 0x04, 'H', 'E', 'V', 'C'));
		VideoStreamDescriptor mpeg1 = (VideoStreamDescriptor)Descriptor.decodeDescriptor(bb);
		assertEquals(3, bb.position());
		assertTrue(mpeg1.mpeg1Only);
		assertEquals(RegistrationDescriptor.REG_IDENTIFICATION_HEVC, ((RegistrationDescriptor)Descriptor.decodeDescriptor(bb)).formatIdentifier);
		assertArrayEquals(bytes(0x02, 0x01, 0x1c), toBin(mpeg1));

		// MPEG-2, 25 Hz, main profile at main level, 4:2:0
		byte[] mpeg2 = bytes(0x02, 0x03, 0x18, 0x48, 0x40);
		VideoStreamDescriptor d = (VideoStreamDescriptor)Descriptor.decodeDescriptor(ByteBuffer.wrap(mpeg2));
		assertEquals(0x48, d.mpeg1ProfileLevel);
		assertEquals(1, d.mpeg1ChromaFormat);
		assertArrayEquals(mpeg2, toBin(d));
	}
}
