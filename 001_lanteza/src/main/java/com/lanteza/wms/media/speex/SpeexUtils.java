/*
 * Checks whether a byte range holds a well-formed sequence of Speex frames by reading it bit by
 * bit. validatePacket wraps the bytes in a bit reader and calls validateFrame repeatedly. Each
 * call walks one frame's optional wideband layers and its mode field, skipping payload bits by
 * lengths taken from the skip tables. It then returns a result code that the packet loop acts on.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public final static int SPEEX_MODES_NARROWBAND = 0;
	public final static int SPEEX_MODES_WIDEBAND = 1;
	public final static int SPEEX_MODES_ULTRAWIDEBAND = 2;
	public final static int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public final static int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public final static int SPEEX_CHANNELS_MONO = 1;
	public static final int NB_SUBMODES=16;
	public static final int NB_SUBMODE_BITS=4;
	public static final int SB_SUBMODES=8;
	public static final int SB_SUBMODE_BITS=3;

	public static final int[] INBAND_SKIP_TABLE={};
	public static final int[] WB_SKIP_TABLE = {};
	public static final int[] NB_SKIP_TABLE = {};

	public final static int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	public static int validateFrame(IBitReader bitReader)
	{	
		if (bitReader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		int frameCount = 0;
		while(bitReader.remaining() >= 5)
		{
			int wbCount = 0;
			int wbSubmode=0;
			int wbSkip=0;
			// Each wideband layer starts with a set flag bit and a 3-bit submode, and the table
			// length is reduced by those 4 bits already read. More than two layers, a negative
			// table entry or too few bits left makes the frame invalid.
			while(bitReader.remaining() >= 4 && bitReader.getInt(1) != 0) {
			   wbSubmode = bitReader.getInt(3);
			   wbSkip = WB_SKIP_TABLE[wbSubmode];
			   if (wbSkip < 0)
				   return VALIDFRAMERESULT_ERROR;
			   wbSkip -= 4;

			   if (bitReader.remaining() < wbSkip)
				   return VALIDFRAMERESULT_ERROR;
			   bitReader.skip(wbSkip);
			   
			   wbCount++;
			   if (wbCount>2)
				   return VALIDFRAMERESULT_ERROR;
			   if (bitReader.remaining() < 1 || bitReader.peekInt(1) == 0)
				   break;
			}
			
			// Getting here with a frame already counted means the loop came back after a
			// narrowband frame and read the wideband bits that follow it, so the frame is reported
			// as good.
			if (frameCount>0)
				return VALIDFRAMERESULT_GOODFRAME;

			if (bitReader.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			int mode = bitReader.getInt(4);
			if (mode == 15) {
				// stop
				return VALIDFRAMERESULT_ENDSEQUENCE;
			} 
			else if (mode == 14) {
				if (bitReader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				int submode = bitReader.getInt(4);
				
				int skip = INBAND_SKIP_TABLE[submode];
				if (bitReader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
					
				bitReader.skip(skip);
			}
			else if (mode == 13) {
				if (bitReader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				// The 5-bit field counts bytes, so a value of 5 skips 40 bits.
				int skip = bitReader.getInt(5) << 3;
				if (bitReader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				bitReader.skip(skip);
			}
			else if (mode > 8) {
				return VALIDFRAMERESULT_ERROR;
			}
			else
			{
				int skip = NB_SKIP_TABLE[mode];
				skip -= 5;

				if (bitReader.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				bitReader.skip(skip);
				frameCount++;

				// With no bits left, or a zero next bit, the narrowband frame is complete and
				// good. Otherwise the outer loop goes round again to read the wideband data that
				// follows it.
				if (bitReader.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME;
				if (bitReader.peekInt(1) == 0)
					return VALIDFRAMERESULT_GOODFRAME;
			}
		}
		
		return VALIDFRAMERESULT_OK;
	}

	public static boolean validatePacket(byte[] packetBytes, int packetOffset, int packetLength)
	{
		boolean ret = true;
		
		try
		{
			IBitReader bitReader = new BitReaderFast(packetBytes, packetOffset, packetLength);
			
			int x = VALIDFRAMERESULT_OK;
			boolean foundEndSequence = false;
			int numFrames = 0;

			while(true)
			{
				// Frames are only checked while at least 43 bits remain. Once fewer are left, more
				// than 8 spare bits make the packet invalid, while 8 or fewer are accepted.
				if (bitReader.remaining() >= 43)
				{
					x = validateFrame(bitReader);
					if (x == VALIDFRAMERESULT_ERROR)
					{
						return false;
					}
					else if (x == VALIDFRAMERESULT_ENDSEQUENCE)
					{
						foundEndSequence = true;
						continue;
					}
					else if (x == VALIDFRAMERESULT_GOODFRAME)
						numFrames++;
				}
				else
				{
					if (bitReader.remaining() > 8)
					{
						ret = false;
						break;
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
			// An exception from the reader is logged and leaves the result true.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.endsWith(14+13,""),e);
		}
		
		return ret;
	}
	
}
