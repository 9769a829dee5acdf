/*
 * Reads a WAV file through a RandomAccessFile in two steps. readWAVHeader parses the RIFF header
 * and the first sub-chunk from the current file pointer, then seeks past that header data.
 * readSamples then reads whole sample blocks from wherever the pointer stands. Both methods catch
 * every exception, log it at debug level and return what they have, so callers must check for
 * default fields or a null array rather than expect an exception.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile rafile)
	{
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();
		try
		{
			// One 8-byte buffer is reused for every field, and each read overwrites only the first
			// 2 or 4 bytes it needs.
			byte[] buffer = new byte[8];

			rafile.readFully(buffer, 0, 4);
			String riffChunkID = BufferUtils.byteArrayToString(buffer, 0, 4);
			rafile.readFully(buffer, 0, 4);
			// The RIFF chunk id and size are read only to advance the pointer; neither is checked
			// or stored.
			long riffChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
			rafile.readFully(buffer, 0, 4);
			headerInfo.riffType = BufferUtils.byteArrayToString(buffer, 0, 4);
			
			long subStart = rafile.getFilePointer();
			
			rafile.readFully(buffer, 0, 4);
			String strWaveFmtChunkID = BufferUtils.byteArrayToString(buffer, 0, 4);

			// Only a sub-chunk whose id matches this fixed value has its format fields parsed.
			if(strWaveFmtChunkID.equals(Base64.endsWith(1015/186,"")))
			{ 
				rafile.readFully(buffer, 0, 4);
				long waveFmtChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				
				long subSectionStart = rafile.getFilePointer();
				
				rafile.readFully(buffer, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				rafile.readFully(buffer, 0, 2);
				headerInfo.channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				rafile.readFully(buffer, 0, 4);
				headerInfo.sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				rafile.readFully(buffer, 0, 4);
				headerInfo.byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				rafile.readFully(buffer, 0, 2);
				headerInfo.blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				rafile.readFully(buffer, 0, 2);
				headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				
				// Skips the rest of the format chunk body plus another 8 bytes, the id and size of
				// the chunk that follows. With the body starting at offset 20 and a chunk size of
				// 16, this seeks to 20 + 16 + 8 = 44.
				rafile.seek(subSectionStart+waveFmtChunkSize+8);
			}
			else if(strWaveFmtChunkID.equals(Base64.endsWith(650/123,""))) 
			{
				// Steps over just this chunk's 8-byte id and size, leaving the format fields at
				// their defaults.
				rafile.seek(subStart+8);
			}
			else
				System.out.println(Base64.endsWith(122+108,"")+strWaveFmtChunkID);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(3*37,"")+e.toString());
		}
		return headerInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile rafile, WAVHeaderInfo headerInfo, int numberofblocks)
	{
		byte[] buffer = null;
		try
		{
			// Example: blockAlign 4 and 1024 blocks ask for 4096 bytes. With 1000 bytes left in
			// the file only 1000 are read, and with none left the result stays null.
			int readsize = headerInfo.blockAlign * numberofblocks;
			if (rafile.getFilePointer() + readsize > rafile.length())
				readsize = (int) (rafile.length() - rafile.getFilePointer());
		
			if (readsize > 0)
			{
				buffer = new byte[readsize];
				rafile.readFully(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(31*57,"") + e.toString());
		}
	
		return buffer;
	}
	
}
