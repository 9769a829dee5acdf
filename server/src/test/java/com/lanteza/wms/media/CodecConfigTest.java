package com.lanteza.wms.media;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * Codec configurations built by hand as plain valid streams, decoded as the readers and depacketizers do.
 */
public class CodecConfigTest
{
	/** Bits written most significant first, with the Exp-Golomb codes of H.264/H.265 headers. */
	private static class Bits
	{
		private final StringBuilder bits = new StringBuilder();

		Bits u(int n, long value)
		{
			for (int i = n - 1; i >= 0; i--)
				bits.append(((value >> i) & 1) != 0 ? '1' : '0');
			return this;
		}

		Bits ue(int value)
		{
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(len - 1, 0).u(len, value + 1);
		}

		byte[] bytes()
		{
			while (bits.length() % 8 != 0)
				bits.append('0');
			byte[] out = new byte[bits.length() / 8];
			for (int i = 0; i < out.length; i++)
				out[i] = (byte)Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
			return out;
		}
	}

	// ---------------------------------------------------------------------------------------
	// H.265

	/**
	 * A 1440x1080 Main profile SPS, one short-term reference picture set, 8-bit POC LSBs,
	 * VUI with the given sample aspect ratio (0: none) and timing.
	 */
	private static byte[] h265Sps(boolean longTermRefPic, int aspectRatioIdc, long numUnitsInTick, long timeScale)
	{
		Bits b = new Bits();
		b.u(1, 0).u(6, 33).u(6, 0).u(3, 1); // NAL unit header: SPS
		b.u(4, 0).u(3, 0).u(1, 1); // vps id, max_sub_layers_minus1, temporal_id_nesting
		b.u(2, 0).u(1, 0).u(5, 1).u(32, 0x60000000L).u(4, 0x9).u(44, 0).u(8, 120); // profile_tier_level: Main, level 4
		b.ue(0).ue(1).ue(1440).ue(1080).u(1, 0); // sps id, 4:2:0, size, no conformance window
		b.ue(0).ue(0).ue(4); // bit depths, log2_max_pic_order_cnt_lsb_minus4 = 4
		b.u(1, 1).ue(4).ue(2).ue(0); // sub-layer ordering info
		b.ue(0).ue(3).ue(0).ue(3).ue(0).ue(0); // coding and transform block sizes, hierarchy depths
		b.u(1, 0).u(1, 0).u(1, 1).u(1, 0); // scaling list, amp, sao, pcm
		b.ue(1).ue(1).ue(0).ue(0).u(1, 1); // one short-term set: one negative picture, delta 1, used
		b.u(1, longTermRefPic ? 1 : 0);
		if (longTermRefPic)
			b.ue(1).u(8, 0x80).u(1, 1); // one entry: lt_ref_pic_poc_lsb_sps = 128, used
		b.u(1, 1).u(1, 1); // temporal mvp, strong intra smoothing
		b.u(1, 1); // vui_parameters_present_flag
		b.u(1, aspectRatioIdc > 0 ? 1 : 0);
		if (aspectRatioIdc > 0)
			b.u(8, aspectRatioIdc);
		b.u(1, 0).u(1, 0).u(1, 0); // overscan info, video signal type, chroma loc
		b.u(1, 0).u(1, 0).u(1, 0).u(1, 0); // neutral chroma, field_seq, frame field info, default display window
		b.u(1, 1).u(32, numUnitsInTick).u(32, timeScale).u(1, 0).u(1, 0); // timing, no poc proportional, no hrd
		b.u(1, 0); // bitstream_restriction_flag
		b.u(1, 0); // sps_extension_present_flag
		b.u(1, 1); // rbsp_stop_one_bit
		return b.bytes();
	}

	/** An hvcC record holding the given SPS as its only parameter set, with emulation prevention bytes. */
	private static byte[] hvcc(byte[] sps)
	{
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		int zeros = 0;
		for (byte v : sps)
		{
			if (zeros >= 2 && (v & 0xff) <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			nal.write(v);
			zeros = v == 0 ? zeros + 1 : 0;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		for (int i = 1; i < 21; i++)
			out.write(0);
		out.write(0x0f); // lengthSizeMinusOne = 3
		out.write(1); // numOfArrays
		out.write(0x80 | 33);
		out.write(0);
		out.write(1);
		out.write(nal.size() >> 8);
		out.write(nal.size() & 0xff);
		out.write(nal.toByteArray(), 0, nal.size());
		return out.toByteArray();
	}

	@Test
	public void h265FrameRateIsTimeScaleOverUnitsInTick()
	{
		H265CodecConfigInfo info = H265Utils.decodeHVCC(hvcc(h265Sps(false, 0, 1, 25)));
		assertEquals(1440, info.getFrameWidth());
		assertEquals(25.0, info.getFrameRate(), 0.0);
	}

	@Test
	public void h265LongTermReferencePicturesKeepTheVuiInPlace()
	{
		H265CodecConfigInfo info = H265Utils.decodeHVCC(hvcc(h265Sps(true, 0, 1001, 30000)));
		assertEquals(29.97, info.getFrameRate(), 0.0);
	}

	@Test
	public void h265SampleAspectRatioWidensTheDisplayWithoutOverscanInfo()
	{
		H265CodecConfigInfo info = H265Utils.decodeHVCC(hvcc(h265Sps(false, 14, 1, 25))); // SAR 4:3
		assertEquals(1440, info.getFrameWidth());
		assertEquals(1920, info.getDisplayWidth());
	}

	// ---------------------------------------------------------------------------------------
	// MPEG-2 video

	/** 720x480 4:3 at 30000/1001 frames per second, main profile: an I and a P frame picture (headers only). */
	private static final byte[] MPEG2_STREAM = bytes(
		0x00, 0x00, 0x01, 0xb3, 0x2d, 0x01, 0xe0, 0x24, 0xff, 0xff, 0xe0, 0x80, // sequence header, frame_rate_code 4
		0x00, 0x00, 0x01, 0xb5, 0x14, 0x82, 0x00, 0x01, 0x00, 0x00, // sequence extension
		0x00, 0x00, 0x01, 0x00, 0x00, 0x0f, 0xff, 0xf8, // picture header: I
		0x00, 0x00, 0x01, 0xb5, 0x8f, 0xff, 0xf3, 0x41, 0x80, // picture coding extension: frame picture
		0x00, 0x00, 0x01, 0x00, 0x00, 0x57, 0xff, 0xfb, 0x80, // picture header: P
		0x00, 0x00, 0x01, 0xb5, 0x81, 0x1f, 0xf3, 0x41, 0x80); // picture coding extension: frame picture

	public static byte[] bytes(int... values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	@Test
	public void mpeg2FrameRateCodeGivesTheFrameRateAndTheFrameSpacing()
	{
		assertEquals(30000 / 1001.0, MPEG2Utils.decodeConfigBytes(MPEG2_STREAM, 0, MPEG2_STREAM.length).getFrameRate(), 1e-9);

		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(MPEG2_STREAM, 0, MPEG2_STREAM.length));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(1033, frames.get(1).getTimecodeMillis());
	}

	@Test
	public void mpeg2AspectRatioCodeGivesTheDisplayWidth()
	{
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(MPEG2_STREAM, 0, MPEG2_STREAM.length);
		assertEquals(720, info.getFrameWidth());
		assertEquals(640, info.getDisplayWidth()); // 4:3 display of 720x480
	}

	// ---------------------------------------------------------------------------------------
	// H.263 picture headers as RTP carries them (RFC 4629, P bit set: the first two zero bytes of the start code left out)

	@Test
	public void h263StandardSourceFormatGivesSizeAndPictureType()
	{
		Bits b = new Bits();
		b.u(6, 0x20).u(8, 5); // rest of the picture start code, temporal reference
		b.u(1, 1).u(1, 0).u(3, 0).u(3, 2); // PTYPE: marker, H.263, no split/camera/freeze, QCIF
		b.u(1, 0).u(4, 0).u(5, 8).u(1, 0).u(1, 0); // INTRA, no options, PQUANT 8, CPM, PEI
		byte[] data = b.bytes();

		H263Frame frame = H263Utils.decodeH263Header(data, 0, data.length);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(8, frame.qscale);
	}

	@Test
	public void h263ExtendedHeaderWithoutCustomClockHasTheCifClockTimeBase()
	{
		Bits b = new Bits();
		b.u(6, 0x20).u(8, 5); // rest of the picture start code, temporal reference
		b.u(1, 1).u(1, 0).u(3, 0).u(3, 7); // PTYPE: marker, H.263, no split/camera/freeze, extended PTYPE
		b.u(3, 1).u(3, 6).u(11, 0).u(4, 8); // UFEP 1, OPPTYPE: custom format, no custom clock, no options
		b.u(3, 0).u(3, 0).u(3, 1).u(1, 0); // MPPTYPE: INTRA, no RPR/RRU/rounding; CPM
		b.u(4, 1).u(9, 320 / 4 - 1).u(1, 1).u(9, 240 / 4); // CPFMT: square pixels, 320x240
		b.u(5, 8).u(1, 0); // PQUANT 8, PEI
		byte[] data = b.bytes();

		H263Frame frame = H263Utils.decodeH263Header(data, 0, data.length);
		assertEquals(320, frame.width);
		assertEquals(240, frame.height);
		assertEquals(1, frame.aspect_ratio_num);
		assertEquals(1, frame.aspect_ratio_den);
		assertEquals(1001, frame.time_base_num);
		assertEquals(30000, frame.time_base_den);
		assertEquals(8, frame.qscale);
	}
}
