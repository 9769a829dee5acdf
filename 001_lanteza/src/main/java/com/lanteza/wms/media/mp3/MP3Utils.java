/*
 * Static helpers for MPEG audio layers 1 to 3, built on javazoom's MP3BufferedDecoder. They map a
 * layer to an object type number and find where a run of real frames starts in a buffer that may
 * begin with other bytes. They also build an 18-byte wave-format header from one frame header and
 * read the layer from the second header byte. Each call uses its own MP3HeaderData, so calls share
 * no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on the frame sizes that decodeFirstChunkMP3 accepts; larger sizes are treated as
	 * false syncs.
	 */
	public final static int LARGEST_FRAMESIZE=2889;
	
	public final static int OBJECTTYPE_MPEG1_LAYER1 = 32;	// mpeg1
	public final static int OBJECTTYPE_MPEG1_LAYER2 = 33;	// mpeg1
	public final static int OBJECTTYPE_MPEG1_LAYER3 = 34;	// mpeg1
	public final static String CODECSTR_MPEG1_LAYER1 = "";	// mpeg1
	public final static String CODECSTR_MPEG1_LAYER2 = "";	// mpeg1
	public final static String CODECSTR_MPEG1_LAYER3 = "";	// mpeg1
	
	/**
	 * Unrecognised layers, including the -1 and 4 that getLayer can return, fall back to the layer
	 * 3 value 34.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}

	/**
	 * Returns an offset relative to o, or -1 when no group of frames chains together; chunkNumber
	 * is used only in the debug message.
	 */
	public static int decodeFirstChunkMP3(byte[] bytes, int o, long size, int chunkNumber)
	{
		int tmpOffset = -1;
		
		byte[] headerBytes = new byte[4];
		MP3HeaderData mp3Info = new MP3HeaderData();

		// detect the start of an mp3 stream and exclude any unknown data by searching for repeating mp3 frames.
		Map frames = new HashMap();
		// Groups every header that shares one key. It records the first offset seen, each offset
		// with its frame size in parallel lists, and the offsets again in a map for lookup, plus
		// the chain count and the first chained offset.
		class FrameInfo
		{
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int offset, int fameSize)
			{
				Integer curOffset = new Integer(offset);
				offsets.add(curOffset);
				offsetMap.put(curOffset,curOffset);
				framesizes.add(new Integer(fameSize));
			}
			
			public int count=0;
			public int offset=0;
			public int offsetGood=-1;
			
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			
			public String info;
		}
		
		FrameInfo bestMatch = null;
		
		// Tries a 4-byte header at every position i below size-4, so false syncs inside frame data
		// also get grouped.
		for (int i=0; i<size-4; i++)
		{
			System.arraycopy(bytes,i+o, headerBytes, 0, 4);
			int header=MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3Info);
			if(header!=0)
			{
				// decode the header
				MP3BufferedDecoder.decodeHeader(header, 0, mp3Info);
				int framesize = MP3BufferedDecoder.calculateFrameSize(mp3Info);
				int samplesinframe = MP3BufferedDecoder.samples_per_frame(mp3Info);
				int bitrate = mp3Info.bitrate_instant();

				if (framesize > 0 && framesize <= com.lanteza.wms.media.mp3.MP3Utils.LARGEST_FRAMESIZE && bitrate > 0 && samplesinframe > 0)
				{
					// Masking with ~0x0007F3FF clears some header bits, so headers that differ
					// only in those bits fall into the same group.
					String key = Integer.toHexString(header&~0x0007F3FF);
					FrameInfo fi = null;
	
					if (!frames.containsKey(key))
					{
						fi = new FrameInfo(i);
						fi.info = JSON.copyValueOf("",105-51)+framesize+Base64.endsWith(43-(-56),"")+samplesinframe+
								Base64.endsWith(-27-5,"")+bitrate;
						frames.put(key, fi);
					}
					else
						fi = (FrameInfo)frames.get(key);

					if (fi != null)
						fi.addFrame(i, framesize);
				}
			}
		}
	
		// scan frames to count the frames that are followed by another frame of the same kind
		for (String key : (Set<String>)frames.keySet())
		{
			FrameInfo fi = (FrameInfo)frames.get(key);
			// check for a valid frame sequence
			// calculate the next offset and see if that frame is the same
			for (int frameOffsetIndex = 0; frameOffsetIndex < fi.offsets.size()-1; frameOffsetIndex++)
			{
				int curOffset = ((Integer)fi.offsets.get(frameOffsetIndex)).intValue();
				int framesize = ((Integer)fi.framesizes.get(frameOffsetIndex)).intValue();
				Integer nextOffset = new Integer(curOffset+framesize+4);
				if (fi.offsetMap.containsValue(nextOffset))
				{
					fi.count++;
					if (fi.offsetGood == -1)
						fi.offsetGood = curOffset;
				}
			}
		}
		
		// pick the frame kind with the highest frame count
		FrameInfo selectedMatch = bestMatch;
		if (selectedMatch == null)
		{
			// Starting at 0 and requiring a strictly larger count means a group with no chained
			// frame is never picked, giving -1. Ties go to whichever group the HashMap yields
			// first.
			int bestFrameCount = 0;
			for (String key : (Set<String>)frames.keySet())
			{
				FrameInfo fi = (FrameInfo)frames.get(key);
				if (fi.count > bestFrameCount)
				{
					selectedMatch = fi;
					bestFrameCount = fi.count;
				}
			}
		}
		
		if(selectedMatch!=null)
		{
			// Prefers the first offset that starts a chained pair over the first offset where the
			// group was seen.
			tmpOffset = (selectedMatch.offsetGood == -1)?selectedMatch.offset:selectedMatch.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.copyValueOf("",99+41)+selectedMatch.info+Base64.endsWith(119+31,"")+chunkNumber+JSON.copyValueOf("",82-30)+tmpOffset+Base64.endsWith(9*45,"")+selectedMatch.count+Base64.endsWith(120+125,"")+bestMatch);
		}
		
		return tmpOffset;

	}
	
	/**
	 * Returns null when no header syncs at the start of bytes. Otherwise it lays out the 18-byte
	 * WAVEFORMATEX fields: format tag, channels, sample rate, average bytes per second (0), block
	 * align (1), bits per sample (0) and extra size (0).
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] bytes)
	{
		byte[] wavEx=null;
		MP3HeaderData mp3Info = new MP3HeaderData();
		int header=MP3BufferedDecoder.syncHeader((byte)0, bytes, mp3Info);

		if(header!=0)
		{
			wavEx = new byte[18];
	
			// decode the header
			MP3BufferedDecoder.decodeHeader(header, 0, mp3Info);
			int o=0;
	
			// formatTag
			wavEx[o++] = (byte)(mp3Info.h_layer < 3 ? 0x50 : 0x55);
			wavEx[o++] = 0x00;
	
			int freq=MP3BufferedDecoder.frequency(mp3Info);
			int samplesinframe=MP3BufferedDecoder.samples_per_frame(mp3Info);
	
			// channels
			int channels = 2;
			// Header mode 3 is single channel; the other three modes give 2 channels.
			switch(mp3Info.h_mode)
			{
			case 0:{
				channels=2;}break;
			case 1:{
				channels=2;}break;
			case 2:{
				channels=2;}break;
			case 3:{
				channels=1;}break;
			}
			BufferUtils.intToByteArray(channels, wavEx, o,2, true);o+=2;
	
			// sampleRate
			BufferUtils.intToByteArray(freq, wavEx, o,4, true);o+=4;
	
			BufferUtils.intToByteArray(0, wavEx, o,4, true);o+=4;
	
			wavEx[o++] = 0x01;
			wavEx[o++] = 0x00;
	
			wavEx[o++] = 0x00;
			wavEx[o++] = 0x00;
	
			// extra size
			BufferUtils.intToByteArray(0, wavEx, o,2, true);o+=2;
		}
		return wavEx;
	}
	
	/**
	 * Needs limit of at least 2. It reads bits 1-2 of the second header byte, so 0xFB gives 1 and
	 * layer 3, and a 0 in those bits gives 4.
	 */
	public static int getLayer(byte[] bytes, int o, int limit)
	{
		int layer = -1;
		
		if (limit >= 2)
		{
			layer = 4-((bytes[o+1] >> 1) & 3);
		}
		return layer;
	}

}
