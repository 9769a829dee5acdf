package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Parses the bits after every sequence header start code found below offset len-5. A later
	 * match overwrites earlier fields, so the last header wins, and the display size is derived
	 * once after the scan.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int index, int len)
	{
		MPEG2CodecConfigInfo codecinfo = new MPEG2CodecConfigInfo();
		for (int i = 0; i < len-5; i++)
		{
			if (data[i + index + 0] == 0 && data[i + index + 1] == 0 && data[i + index + 2] == 1 && ((data[i + index + 3] & 0xFF) == 0xB3))
			{
				int seqlen = len - (i + 4);
				if (seqlen <= 0)
					break;
				byte[] seqData = new byte[seqlen];
				System.arraycopy(data, i + index + 4, seqData, 0, seqData.length);
				BitReader br = new BitReader(seqData);
				// Example: the bytes 2D 02 40 give width 0x2D0 = 720 and height 0x240 = 576.
				codecinfo.frameWidth = br.getInt(12);
				codecinfo.frameHeight = br.getInt(12);
				codecinfo.aspect_ratio_info = br.getInt(4);
				if (codecinfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					codecinfo.aspect_num = ff_mpeg2_aspect[codecinfo.aspect_ratio_info][0];
					codecinfo.aspect_den = ff_mpeg2_aspect[codecinfo.aspect_ratio_info][1];
				}
				codecinfo.frame_rate_index = br.getInt(4);
				if(codecinfo.frame_rate_index<ff_frame_rate_tab.length && ff_frame_rate_tab[codecinfo.frame_rate_index][1] >0)
				{
					// Example: code 4 gives 30000 / 1001, about 29.97. Code 0 has denominator 0
					// and leaves frameRate at 0.0.
					codecinfo.frameRate = (double) (ff_frame_rate_tab[codecinfo.frame_rate_index][0]/(double) ff_frame_rate_tab[codecinfo.frame_rate_index][1]);
				}

				br.skip(29);	// bit_rate_value, marker bit & vbv_buffer_size
				br.skip(1);		// constrained_parameters_flag
				if (br.getInt(1) > 0)		// load_intra_quantizer_matrix
					br.skip(512);
				if (br.getInt(1) > 0)		// load_non_intra_quantizer_matrix
					br.skip(512);
				if (br.remaining() <= 0)
					break;

				// The first 16 bits are dropped. The extension fields are read only if the next 16
				// bits are 0x01B5 and the following 4 bits are 1; because of &&, those 4 bits are
				// read only when the code matches.
				br.getInt(16);// extension start code
				if (br.getInt(16) == 0x01B5 && br.getInt(4) == 0x01)
				{
					codecinfo.escx = br.getInt(1);
					codecinfo.profile = br.getInt(3);		// profile & level
					codecinfo.level = br.getInt(4);

					codecinfo.progressive = br.getInt(1)>0;
					br.skip(2);
					// Each 2-bit size extension supplies bits 12 and 13, e.g. w = 1 on a width of
					// 0x780 gives 0x1780.
					int w = br.getInt(2);	// horizontal_size_extension
					if(w>0)
                        codecinfo.frameWidth |= (w<<12);
					int h = br.getInt(2);	// vertical_size_extension
					if(h>0)
						codecinfo.frameHeight |= (h<<12);
					br.skip(12);	// bit_rate_extension 
					br.skip(1);     // marker bit
					br.skip(8);     // vbv_buffer_size
					br.skip(1);
					codecinfo.ext_frame_num=br.getInt(2) + 1;	// frame_rate_ext_n
					codecinfo.ext_frame_den=br.getInt(5) + 1;    // frame_rate_ext_d
                } 
			}
		}
		
		// Example: height 576 with aspect code 3 gives a display width of 576 * 16 / 9 = 1024,
		// using integer division.
		codecinfo.displayWidth = codecinfo.frameWidth;
		codecinfo.displayHeight = codecinfo.frameHeight;
		if (codecinfo.aspect_num > 0 && codecinfo.aspect_den > 0)
			codecinfo.displayWidth = (codecinfo.displayHeight * codecinfo.aspect_num) / codecinfo.aspect_den;

		return codecinfo;
	}	
	

	// {num, den} pairs indexed by aspect_ratio_information
	// (display aspect ratios; 1 means square samples, so the display keeps the frame size)
    public static final  int[][] ff_mpeg2_aspect = {{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}};

    public static final  double[] ff_mpeg1_aspect = 
    {
        0, 1, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157,
        0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015
    };	
	
    // {num, den} pairs indexed by frame_rate_code
    public static final int[][] ff_frame_rate_tab = {
        {0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
    };

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
		{
			return null;
		}

		return extractCodecBytes(data);
	}

	/**
	 * Copies each sequence header unit into a single array in order, together with the one unit
	 * right after it when that unit is an extension. A unit runs from its start code to the next
	 * start code this scan matches, or to the buffer end. Returns null unless a sequence header
	 * was found.
	 */
	public static byte[] extractCodecBytes(byte[] data)
	{
		if (data == null)
			return null;

		int len = data.length;

		int validate = 0;
		int start = -1;

		List<PacketFragment> seqHdr = new ArrayList<PacketFragment>();
		int seqLen = 0;
		boolean keyframe = false;
		for (int i = 0; i < len-5; i++)
		{
			// find header
			if (data[i + 0] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && ((data[i + 3] & 0xF0) == 0xB0 || data[i + 3] == 0x00
					|| data[i + 3] == 0x01 || data[i + 3] == (byte) 0xAF))
			{
				// validate end of last header
				if (start >= 0)
				{
					if (data[start + 0] == 0 && data[start + 1] == 0 && data[start + 2] == 1 && (data[start + 3] == (byte) 0xB3 || data[start + 3] == (byte) 0xB5))
					{
						if (data[start + 3] == (byte) 0xB3)
							validate = 1;

						if (data[start + 3] == (byte) 0xB3 || keyframe)
						{
							seqHdr.add(new PacketFragment(data, start, i - start));
							seqLen += i - start;
						}
						// keyframe is true only right after a sequence header. So a second
						// extension in a row is dropped, and any other unit clears the flag.
						keyframe = (data[start + 3] == (byte) 0xB3) ?true:false;
					}
					else
					{
						keyframe = false;
					}
				}
				
				start = i;
			}

		}

		if (start >= 0 && data[start + 0] == 0 && data[start + 1] == 0 && data[start + 2] == 1 && (data[start + 3] == (byte) 0xB3 || data[start + 3] == (byte) 0xB5))
		{
			if (data[start + 3] == (byte) 0xB3)
				validate = 1;

			if (data[start + 3] == (byte) 0xB3 || keyframe)
			{
				seqHdr.add(new PacketFragment(data, start, len - start));
				seqLen += len - start;
			}
		}

		byte[] seqBytes = null;
		if (validate != 0 && seqHdr.size() >= 1)
		{
			seqBytes = new byte[seqLen];
			int pos = 0;
			for (PacketFragment seq : seqHdr)
			{
				System.arraycopy(seq.getBuffer(), seq.getOffset(), seqBytes, pos, seq.getLen());
				pos += seq.getLen();
			}
		}

		return seqBytes;
	}


	static long lastTimecode = -1;
	/**
	 * Prints the packet's timecode and offset, then a line with each mapped start code's name and
	 * byte offset. Last, it replaces a fixed piece of the text with the name FLVUtils gives the
	 * picture type found.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
		{
			return;
		}

		Map map = new HashMap();
		map.put(new Long(0x000001b7),Base64.endsWith(38 + 13, "")); //$NON-NLS-1$
		map.put(new Long(0x000001b3),JSON.copyValueOf("", 63 - 9)); //$NON-NLS-1$
		map.put(new Long(0x000001b8),JSON.copyValueOf("", 41 - 21)); //$NON-NLS-1$
		map.put(new Long(0x00000100),Base64.endsWith(59*59, "")); //$NON-NLS-1$
		map.put(new Long(0x00000101),Base64.endsWith(416 / 75, "")); //$NON-NLS-1$
		map.put(new Long(0x000001AF),JSON.copyValueOf("", 331 / 55)); //$NON-NLS-1$
		map.put(new Long(0x000001B5),JSON.copyValueOf("", 7 * 61)); //$NON-NLS-1$
		map.put(new Long(0x000001B2),Base64.endsWith(674 / 124, "")); //$NON-NLS-1$
		
		int frametype = 2;
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 60 + 117)+packet.getTimecode()+JSON.copyValueOf("", 15 + 86)+packet.getTimeoffset()+JSON.copyValueOf("", 34 - 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (int i = 0; i < len-3; i++)
		{
				long key = BufferUtils.byteArrayToLong(data, i, 4);
				String desc = (String)map.get(new Long(key));
				if(desc!=null)
				{
					sb.append(desc+JSON.copyValueOf("", 331 / 92)+i+ //$NON-NLS-1$
						"\n"); //$NON-NLS-1$
				}
				if(data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==0)
				{
					BitReader br = new BitReader(data,i+4,data.length-(i+4));
					br.skip(10);

					int frameType =br.getInt(3);
                    if(frameType==1)        // MPEG2_I_PICTURE
                    	frametype = 1;
                    else if(frameType==3 || frameType==4)     // MPEG2 B or D picture
       					frametype = 3;
				}
		}
		sb.append(Base64.endsWith(51 * 37, "")); //$NON-NLS-1$
		System.out.println(sb.toString().replace(Base64.endsWith(243 / 44, ""), FLVUtils.frameTypeToString(frametype))); //$NON-NLS-1$
	}

	/**
	 * A picture runs from its header to the next counted picture header. With one picture, the
	 * packet itself is returned whole with its own timing, and with none the list is empty. With
	 * more, clones are returned, each timed one frame period apart from timecode.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long timecode)
	{
        List<RTPPacket> frames = new ArrayList<RTPPacket>();

		int len = packet.getSize();
		byte[] data = packet.toArray();

		if (data == null)
			return frames;

		int fps_num = 0;
		int fps_den = 0;

		int validate = 0;
		int frametype = 2;

		int frameCount = 0;
		int start = 0;
		int frameIdx = -1;
		int hasTopField = 0;
		int hasBottomField = 0;
		int hasFramePicture = 0;
		// Steps three bytes at a time. Every 00 00 01 has all three bytes at most 1 and one of
		// them is always visited, and the look-back then moves i onto the code. For example, a
		// code at bytes 10 to 12 reached at i = 12 is found with j = 2.
		for (int i = 0; i < len-3; i+=3)
		{
			if((data[i] & 0xff)<=1)
			{
				// find header
				boolean frameFound = false;
				for(int j = 0; j<=2; j++)
				{
					if(i>=j && data[i-j+0] == 0 && data[i-j+1] == 0 && data[i-j+2] == 1)
					{
						i = i-j;
						frameFound = true;
						break;
					}
				}
				
				if(!frameFound)
					continue;
				
				if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == (byte)0xB3)
				{
					if(len-i>=8)
					{
						// Byte 7 holds the aspect code in its high nibble and the frame rate code
						// in its low nibble. frameIdx marks the header so the next emitted piece
						// can start there.
						int ratioIdx = (data[i + 7] & 0xf);
						if(ratioIdx<ff_frame_rate_tab.length)
						{
							fps_num = ff_frame_rate_tab[ratioIdx][0];
							fps_den = ff_frame_rate_tab[ratioIdx][1];
						}
					}
					frameIdx = i;
				}
					
				if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == (byte)0xB5)
				{
					int ext_type = 0;
					if(len-i>=5)
						ext_type = (data[i + 4] >> 4) & 0xf;
					if (ext_type == 1)
					{
						if (len - i >= 6)
						{
							byte profile_fmt = (byte)((data[i + 4] >> 3) & 1);
							byte profile_lv = (byte)(data[i + 4] & 7);
							byte progressive_seq = (byte)((data[i + 5] >> 4) & 0xf);
							byte chroma_format = (byte)((data[i + 5] >> 3) & 1);
						}
					} 
					else if (ext_type == 0x8)
					{
						int pos = 4;
						if(len-i>=9)
						{
							pos++;
							pos++;
							// Uses the low 2 bits of byte 6 (picture_structure in the picture
							// coding extension). A value of 1 sets hasTopField, 2 sets
							// hasBottomField, and any other value sets hasFramePicture.
							byte top_field_first = (byte)(data[i + pos] & 3);
							pos++;
							pos++;
							byte frame_field = (byte)(((data[i + pos] >> 7) & 1));

							if(top_field_first==0x01)
								hasTopField = 1;
							else if(top_field_first==0x02)
								hasBottomField = 1;
							else
								hasFramePicture = 1;
						}


					}
				}

				if(data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==0)
				{
					int pictureType = 2;
					if(len-i>=6)
					{
						int ft = (data[i + 5] >> 3) & 0x07;
		                if(ft==1)        // MPEG2_I_PICTURE
		                	pictureType = 1;
		                else if(ft==3 || ft==4)     // MPEG2 B or D picture
		       					pictureType = 3;
					}

					// only one field of a field pair seen so far: keep it with the next field
					if(hasFramePicture==0 && (hasTopField==0 || hasBottomField==0) && (hasTopField!=0 || hasBottomField!=0))
						continue;

					// Example: a top-field header, its extension, then a bottom-field header. The
					// second header is skipped, so both fields go into one piece closed by the
					// next header.
					frameCount++;
					// Each counted picture after the first closes the previous one, and that piece
					// takes the previous picture's type.
					if (frameCount > 1)
					{
						RTPPacket clone = packet.clone();

						// A sequence header seen before the first picture makes the first piece
						// start at that header.
						if(frameIdx>=0)
							start = frameIdx;
						frameIdx = -1;

						clone.setFrameType(frametype);
						clone.clearFragments();
						clone.addFragment(new PacketFragment(data, (int)start, (int)i - start));
		
						frames.add(clone);
					}
					hasFramePicture = 0;
					hasTopField = 0;
					hasBottomField = 0;
					frametype = pictureType;
					start = i;					
				}
			}
		}

		if (frameCount == 1)
		{
			packet.setFrameType(frametype);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(data, 0, len));
			frames.add(packet);
		}
		else if (frameCount > 1)
		{
			RTPPacket clone = packet.clone();
			clone.setFrameType(frametype);
			clone.clearFragments();
			clone.addFragment(new PacketFragment(data, (int)start, (int)len - start));
			frames.add(clone);
			
			// Falls back to 25 fps when no usable rate was read, which also keeps the divisor
			// nonzero.
			if(fps_num<=0 || fps_den<=0)
			{
				fps_num = 25;
				fps_den = 1;
			}
						
			int skippedFrames = 0;
			int timecodeVal = 0;
							
			// Walks from the last piece down to index 1, so piece 0 keeps the packet's own timing.
			// Decode time steps in whole milliseconds, e.g. at 25 fps piece 3 gets timecode + 120.
			for(int i=frames.size()-1; i>=1; i--)
			{
				RTPPacket pkt = (RTPPacket)frames.get(i);
				int ft = pkt.getFrameType();
				long tc = timecode+(i*fps_den*1000/fps_num);
				long dts = tc;
				if(ft == 3)
				{
					skippedFrames++;
				}
				else
				{
					// Example at 25 fps with pieces I, P, B, B: the two B pieces get offset 0 and
					// leave skippedFrames = 2. Piece 1 then gets timecodeVal 1 + 3 = 4, a
					// presentation time of timecode + 160 and an offset of 160 - 40 = 120.
					timecodeVal = i+(skippedFrames>0?skippedFrames+1:0);
					tc = timecode+(timecodeVal*fps_den*1000/fps_num);
					skippedFrames = 0;
				}

				pkt.setTimecodeMillis(dts);
				pkt.setTimeoffset(tc-dts);             			
			}
		}

		return frames;    				
	}

	/**
	 * Tags the packet with the type of its first picture header, or 2 if there is none, and resets
	 * its fragments to the whole buffer. Returns false only when the packet gives no byte array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] unused)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
		{
			return false;
		}

		int frametype = 2;
		for (int i = 0; i < len-5; i++)
		{
			if(data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && data[i+3]==0)
			{
				if(len-i>=6)
				{
					int ft = (data[i + 5] >> 3) & 0x07;
	                if(ft==1)        // MPEG2_I_PICTURE
	                	frametype = 1;
	                else if(ft==3 || ft==4)     // MPEG2 B or D picture
	       					frametype = 3;
				}
				break;
			}
		}
		packet.setFrameType(frametype);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(data, 0, len));
		return true;
	}	
	
}
