/*
 * Reads and writes FLV data: a 13-byte file start (signature, version, flags, header length, first
 * previous-tag size) followed by tags, each an 11-byte header, a body and a 4-byte trailing tag
 * size. Readers turn a tag into an AMFPacket, or into an int array indexed by the
 * FLV_CHUNKHEADER_* constants, and leave a file pointer at a known position. Writers emit the file
 * start, an onMetaData-style script tag and single tags. The interleave and writePackets methods
 * merge per-stream queues of delta timecodes by absolute time, carrying running totals between
 * calls in an offsets array. Further helpers decode the first two body bytes and patch duration or
 * flags inside existing files.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Stateless holder of static helpers; every method works only on its arguments, so calls can be
 * made in any order except where a method documents a required file pointer position.
 */
public final class FLVUtils
{
	/**
	 * Indexes 0 to 4 below address the int values array filled by readChunkHeader and
	 * readPrevChunkHeader, not byte offsets in the raw header.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;			// FLV chunk header, byte 1 -> chunk type
	public static final int FLV_CHUNKHEADER_ISIZE = 1;			// FLV chunk header, byte 2-4 -> chunk size
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;		// FLV chunk header, byte 5-8 -> chunk timecode
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;		// FLV first body byte
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;		// FLV second body byte
	
	/**
	 * Tag header length: 1 type byte, 3 size bytes, 3 timecode bytes, 1 extended timecode byte and
	 * 3 stream id bytes.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;	// FLV chunk header size
	/**
	 * Readers fetch 13 bytes so that the first two body bytes, which hold frame type and codec
	 * information, come in the same read as the header.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;	// FLV chunk header size + first two body bytes
	/**
	 * Length the int values array must have, one slot for each FLV_CHUNKHEADER_I* and body-byte
	 * index above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame type values as returned by getFrameType, which keeps only two bits, so results are
	 * always in the range 0 to 3.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	
	/**
	 * Indexes into the offsets array shared by interleavePackets and writePackets, which keeps the
	 * last absolute timecode of each stream.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Returns one fixed name for codec id 0 and a fixed default name for any other id.
	 */
	public static String streamCodecToString(int videoCodecId)
	{
		String ret = Base64.endsWith(88 - 1,"");
		switch (videoCodecId)
		{
			case 0:
				ret = Base64.endsWith(18 + 27,"");
				break;
		}
		return ret;
	}

	/**
	 * Maps a codec name to its numeric audio codec id by case-insensitive comparison, checking the
	 * names in order and returning -1 when nothing matches; three different names all map to id
	 * 10. A null argument throws NullPointerException because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int audioCodecId = -1;
		if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",37*43))
			|| audioCodec.equalsIgnoreCase(Base64.endsWith(712 / 156,""))
			|| audioCodec.equalsIgnoreCase(Base64.endsWith(903 / 173,"")))
			audioCodecId = 10;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(39*51,"")))
			audioCodecId = 2;
		else if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",-55-46)))
			audioCodecId = 9;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(30 + 82,"")))
			audioCodecId = 11;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(887 / 232,"")))
			audioCodecId =  0;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(15*59,"")))
			audioCodecId = 1;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(1297 / 221,"")))
			audioCodecId = 3;
		else if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",-25-(-18))))
			audioCodecId = 4;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(116-33,"")))
			audioCodecId = 5;
		else if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",-66-54)))
			audioCodecId = 6;
		else if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",13*27)))
			audioCodecId = 7;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith(393 / 76,"")))
			audioCodecId = 8;
		else if (audioCodec.equalsIgnoreCase(JSON.copyValueOf("",12+101)))
			audioCodecId = 15;
		
		return audioCodecId;
	}

	/**
	 * Returns the name used in metadata for a video codec id; ids 2 through 12 have their own
	 * names and any other id, including 0, 1 and negatives, gets the default assigned first.
	 */
	public static String videoCodecToMetaDataString(int videoCodecId)
	{
		String ret = JSON.copyValueOf("", 82 + 113);
		switch (videoCodecId)
		{
			case 2:
				ret = JSON.copyValueOf("",968/192);
				break;
			case 3:
				ret = Base64.endsWith(3 + 92,"");
				break;
			case 4:
				ret = Base64.endsWith(40 - (-39),"");
				break;
			case 5:
				ret = JSON.copyValueOf("",118+18);
				break;
			case 6:
				ret = Base64.endsWith(54 + 126,"");
				break;
			case 7:
				ret = Base64.endsWith(-44-62,"");
				break;
			case 8:
				ret = JSON.copyValueOf("",782/123);
				break;
			case 9:
				ret = Base64.endsWith(759/236,"");
				break;
			case 10:
				ret = JSON.copyValueOf("",37*55);
				break;
			case 11:
				ret = Base64.endsWith(251/48,"");
				break;
			case 12:
				ret = JSON.copyValueOf("",55*19);
				break;
		}
		return ret;
	}

	/**
	 * Returns the metadata name of an audio codec id; ids 0 to 11 and 15 are mapped and every
	 * other id keeps the default.
	 */
	public static String audioCodecToMetaDataString(int audioCodecId)
	{
		String ret = JSON.copyValueOf("",73+65);
		switch (audioCodecId)
		{
			case 0:
				ret = JSON.copyValueOf("", 57-15);
				break;
			case 1:
				ret = Base64.endsWith(217/63,"");
				break;
			case 2:
				ret = JSON.copyValueOf("",33*3);
				break;
			case 3:
				ret = JSON.copyValueOf("",39*55);
				break;
			case 4:
				ret = Base64.endsWith(14 + 87,"");
				break;
			case 5:
				ret = Base64.endsWith(57*37,"");
				break;
			case 6:
				ret = JSON.copyValueOf("",13*53);
				break;
			case 7:
				ret = JSON.copyValueOf("",39*21);
				break;
			case 8:
				ret = JSON.copyValueOf("",43-14);
				break;
			case 9:
				ret = Base64.endsWith(-59-(-28),"");
				break;
			case 10:
				ret = Base64.endsWith(41*19,"");
				break;
			case 11:
				ret = Base64.endsWith(27-1,"");
				break;
			case 15:
				ret = JSON.copyValueOf("",346/96);
				break;
		}
		return ret;
	}

	/**
	 * Readable name of an audio codec id; unmapped ids get a prefix followed by the number itself,
	 * so 13 becomes that prefix plus "13".
	 */
	public static String audioCodecToString(int videoCodecId)
	{
		String ret = Base64.endsWith(964 / 176, "") + videoCodecId + "";
		switch (videoCodecId)
		{
			case 0:
				ret = JSON.copyValueOf("",766/142);
				break;
			case 1:
				ret = Base64.endsWith(4-(-48),"");
				break;
			case 2:
				ret = JSON.copyValueOf("",111+18);
				break;
			case 3:
				ret = JSON.copyValueOf("",17*41);
				break;
			case 4:
				ret = JSON.copyValueOf("",17+65);
				break;
			case 5:
				ret = JSON.copyValueOf("",33*11);
				break;
			case 6:
				ret = Base64.endsWith(13*13,"");
				break;
			case 7:
				ret = Base64.endsWith(578/112,"");
				break;
			case 8:
				ret = Base64.endsWith(1001/167,"");
				break;
			case 9:
				ret = Base64.endsWith(63+86,"");
				break;
			case 10:
				ret = JSON.copyValueOf("",-42-21);
				break;
			case 11:
				ret = Base64.endsWith(23*45,"");
				break;
			case 15:
				ret = JSON.copyValueOf("",98+41);
				break;
		}
		return ret;
	}

	/**
	 * Inverse of videoCodecToString for parsing names: case-insensitive, first match wins, -1 when
	 * no name matches. Several aliases share ids 7, 12, 10, 11 and 9, so converting an id back to
	 * a string does not always return the original alias.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int videoCodecId = -1;
		if (videoCodec.equalsIgnoreCase(JSON.copyValueOf("",836/129))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(79+37,""))
				|| videoCodec.equalsIgnoreCase(JSON.copyValueOf("",-55-18)))
			videoCodecId = 7;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(51*51,"")) ||
				videoCodec.equalsIgnoreCase(Base64.endsWith(10 + 68,"")) ||
				videoCodec.equalsIgnoreCase(Base64.endsWith(119 + 24,"")) ||
				videoCodec.equalsIgnoreCase(Base64.endsWith(1267 / 209,"")))
			videoCodecId = 12;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(249/37,"")))
			videoCodecId = 2;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(41-(-43),"")))
			videoCodecId = 3;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(39*29,"")))
			videoCodecId = 4;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(115+115,"")))
			videoCodecId = 5;
		else if (videoCodec.equalsIgnoreCase(JSON.copyValueOf("",-35-(-12))))
			videoCodecId = 6;
		else if (videoCodec.equalsIgnoreCase(JSON.copyValueOf("",1434/242)))
			videoCodecId = 8;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(57-(-34),""))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(23+6,""))
				|| videoCodec.equalsIgnoreCase(JSON.copyValueOf("",51*63))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(47*47,"")))
			videoCodecId = 10;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(-50-(-53),""))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(23*57,""))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(79-14,""))
				|| videoCodec.equalsIgnoreCase(JSON.copyValueOf("",-25-49)))
			videoCodecId = 11;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith(-41-(-25),""))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith(56-(-51),"")))
			videoCodecId = 9;
		
		return videoCodecId;
	}

	/**
	 * Readable name of a video codec id, with unmapped ids rendered as a prefix plus the number,
	 * e.g. id 1 gives that prefix followed by "1".
	 */
	public static String videoCodecToString(int videoCodecId)
	{
		String ret = JSON.copyValueOf("",-44+ 93)+videoCodecId+"";
		switch (videoCodecId)
		{
			case 2:
				ret = Base64.endsWith(77 + 34,"");
				break;
			case 3:
				ret = JSON.copyValueOf("",-41-(-12));
				break;
			case 4:
				ret = Base64.endsWith(-62-33,"");
				break;
			case 5:
				ret = Base64.endsWith(34 + 126,"");
				break;
			case 6:
				ret = Base64.endsWith(-14-(-25),"");
				break;
			case 7:
				ret = JSON.copyValueOf("",49*13);
				break;
			case 8:
				ret = Base64.endsWith(957/150,"");
				break;
			case 9:
				ret = JSON.copyValueOf("",937/243);
				break;
			case 10:
				ret = JSON.copyValueOf("",21*57);
				break;
			case 11:
				ret = JSON.copyValueOf("",122+3);
				break;
			case 12:
				ret = JSON.copyValueOf("",67 + 86);
				break;
		}
		return ret;		
	}
	
	public static String frameTypeToString(int frameType)
	{
		String ret = "";
		switch (frameType)
		{
			case 1:
				ret = "";
				break;
			case 2:
				ret = "";
				break;
			case 3:
				ret = "";
				break;	
		}
		return ret;
	}
   
	/**
	 * Reads the frame type from the first body byte stored in a values array filled by
	 * readChunkHeader.
	 */
	public static int getFrameType(int[] header)
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 3;
	}
	
	/**
	 * Frame type is bits 4 and 5 of the first video body byte; for 0x17, (0x17 >> 4) & 3 = 1,
	 * FLV_KFRAME.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 3;
	}
	
	/**
	 * Audio codec id is the whole upper nibble of the first audio body byte; for 0xAF, (0xAF >> 4)
	 * & 15 = 10.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 15;
	}
	
	/**
	 * Video codec id is the lower nibble of the first video body byte; for 0x17 it is 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 15;
	}
	
	/**
	 * Byte overload: a negative byte sign-extends before the shift, but the & 3 mask keeps the
	 * result in 0 to 3, so 0x17 as a byte still yields 1.
	 */
	public static  int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 3;
	}
	
	/**
	 * Reads one whole tag from a stream positioned at a tag header, including its trailing 4-byte
	 * size, so successive calls walk the tags in order. Returns null at end of stream or for a
	 * null stream; on an exception it logs and returns whatever packet had already been built,
	 * which may be null.
	 */
	public static AMFPacket readChunk(InputStream input)
	{
		byte[] bytes = new byte[4];
		if (input == null)
			return null;
		
		AMFPacket amfPacket = null;
		int bytesavail = 0;
		
		try
		{
			// The first byte is the tag type; masking with 0xff turns signed bytes such as 0x92
			// into 146 instead of a negative value.
			bytesavail = input.read(bytes,0,1);
			if (bytesavail == -1)
				return null;

			int chunkType = 0xff & bytes[0];
			
			// Next come three bytes of body size, which is also used below to size the body array.
			bytesavail = input.read(bytes,0,3);
			if (bytesavail == -1)
				return null; 
			int chunkSize = BufferUtils.byteArrayToInt(bytes, 0, 3, false);
			
			bytesavail = input.read(bytes,0,3);
			if (bytesavail == -1)
				return null; 
			long chunkTimecode = BufferUtils.byteArrayToInt(bytes, 0, 3, false);
			
			// These four bytes are the extended timecode byte followed by three stream id bytes;
			// only the first is used.
			bytesavail = input.read(bytes,0,4);
			if (bytesavail == -1)
				return null; 
			amfPacket = new AMFPacket(chunkType, 0, chunkSize);
			// The extended byte supplies bits 24 to 31 of the timecode: lower bytes 0x00 0x10 0x00
			// with extended byte 0x01 give 0x01001000, i.e. 16781312.
			amfPacket.setTimecode(chunkTimecode | ((0xffL & bytes[0]) << 24));
			
			byte[] chunkBuffer = new byte[chunkSize];
			// The body is read into a buffer of exactly chunkSize bytes; only end of stream (-1)
			// is treated as failure here.
			bytesavail = input.read(chunkBuffer);
			if (bytesavail == -1)
				return null;
			amfPacket.addData(chunkBuffer, 0, chunkSize);
			
			// Consumes the trailing previous-tag size so the stream is left at the next tag
			// header.
			bytesavail = input.read(bytes,0,4);
			if (bytesavail == -1)
				return null; 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(65 + 113,""),e);
		}
		
		return amfPacket;
	}

	/**
	 * DataInput variant of readChunk using readFully, which blocks until each field is complete;
	 * any exception, including end of file, returns null, so callers cannot tell a clean end from
	 * a read error.
	 */
	public static AMFPacket readChunk(DataInput file)
	{
		byte[] bytes = new byte[4];
		if (file == null)
			return null;
		
		AMFPacket amfPacket = null;
		try
		{
			file.readFully(bytes, 0, 1);
			int chunkType = 0xff & bytes[0];
			
			file.readFully(bytes, 0, 3);
			int chunkSize = BufferUtils.byteArrayToInt(bytes, 0, 3, false);
			
			file.readFully(bytes, 0, 3);
			long chunkTimecode = BufferUtils.byteArrayToInt(bytes, 0, 3, false);
			
			// Extended timecode byte plus the three stream id bytes, as in the stream variant.
			file.readFully(bytes, 0, 4);

			amfPacket = new AMFPacket(chunkType, 0, chunkSize);
			amfPacket.setTimecode(chunkTimecode | ((0xffL & bytes[0]) << 24));
			
			byte[] chunkBuffer = new byte[chunkSize];
			file.readFully(chunkBuffer);
			amfPacket.addData(chunkBuffer, 0, chunkSize);
			
			// Skips the trailing tag size so the next call starts on a tag header.
			file.readFully(bytes, 0, 4);
		}
		catch (Exception e)
		{
			return null;
		}
		
		return amfPacket;
	}
	
	/**
	 * Steps one tag backwards: expects the file pointer just after a tag's trailing size (the
	 * start of the following tag or the end of file) and leaves it at the body of the preceding
	 * tag, with its header decoded into values. values[0] stays 127 when the stored size is zero
	 * or negative, e.g. before the first tag, whose previous size is written as 0.
	 */
	public static void readPrevChunkHeader(RandomAccessFile file, byte[] header, int[] values)
	{
		values[0] = 127;			// always set first byte to invalid chunk type
		if (file == null)
			return;
		
		try
		{
			// Reading the 4 bytes returns the pointer to where it was, so the next seek is
			// relative to the original position.
			file.seek(file.getFilePointer() - 4);		// go back four bytes to read previous chunk size
			file.readFully(header, 0, 4);				// read chunk size
			int chunkSize = BufferUtils.byteArrayToInt(header, 0, 4, false);

			if (chunkSize > 0)
			{
				// The stored size covers header plus body (11 + body), so going back that amount
				// plus the 4 size bytes lands on the tag type byte; for a stored size of 111 the
				// pointer moves back 115 bytes.
				file.seek(file.getFilePointer() - (chunkSize + 4));
														// go back number of bytes for chunk size
														// and previous chunk size
				file.readFully(header, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				// Size is the 24-bit big-endian value in bytes 1 to 3 of the raw header, assembled
				// one byte at a time.
				values[FLV_CHUNKHEADER_ITYPE] = header[FLV_CHUNKHEADER_ITYPE] & 0xff;
				values[FLV_CHUNKHEADER_ISIZE] = header[FLV_CHUNKHEADER_ISIZE] & 0xff;
				values[FLV_CHUNKHEADER_ISIZE] <<= 8;
				values[FLV_CHUNKHEADER_ISIZE] |= header[FLV_CHUNKHEADER_ISIZE + 1] & 0xff;
				values[FLV_CHUNKHEADER_ISIZE] <<= 8;
				values[FLV_CHUNKHEADER_ISIZE] |= header[FLV_CHUNKHEADER_ISIZE + 2] & 0xff;
				
				// the extended timecode byte is the most significant one
				values[FLV_CHUNKHEADER_ITIMECODE] = header[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xff;
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xff;
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xff;
				values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xff;
		
				// Raw bytes 11 and 12 are the first two body bytes, just past the 11-byte header.
				values[FLV_CHUNKHEADER_FIRSTBYTE] = header[FLV_CHUNKHEADER_FIRSTBYTE + 8] & 0xff;
				values[FLV_CHUNKHEADER_SECONDBYTE] = header[FLV_CHUNKHEADER_SECONDBYTE + 8] & 0xff;
				file.seek(file.getFilePointer()-2);	// move file pointer back to the start
													// of the chunk body
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(3*57,""),e);
		}
	}
	
	/**
	 * Decodes the tag header at the current file pointer into values and leaves the pointer at the
	 * start of the body, 11 bytes on, even though 13 bytes were read. On a failed read values[0]
	 * is reset to 127 so callers can test for a missing tag.
	 */
	public static void readChunkHeader(RandomAccessFile file, byte[] header, int[] values)
	{
		values[0] = 127;			// always set first byte to invalid chunk type
		if (file == null)
			return;
		
		try
		{
			// The position is saved so the pointer can be put back to the body start after the
			// 13-byte read.
			long pos = file.getFilePointer();
			// Raw layout: bytes 0 to 10 are the header and bytes 11 and 12 the first two body
			// bytes.
			file.readFully(header, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			values[FLV_CHUNKHEADER_ITYPE] = header[FLV_CHUNKHEADER_ITYPE] & 0xff;;
			values[FLV_CHUNKHEADER_ISIZE] = header[FLV_CHUNKHEADER_ISIZE] & 0xff;
			values[FLV_CHUNKHEADER_ISIZE] <<= 8;
			values[FLV_CHUNKHEADER_ISIZE] |= header[FLV_CHUNKHEADER_ISIZE + 1] & 0xff;
			values[FLV_CHUNKHEADER_ISIZE] <<= 8;
			values[FLV_CHUNKHEADER_ISIZE] |= header[FLV_CHUNKHEADER_ISIZE + 2] & 0xff;
			
			// the extended timecode byte is the most significant one
			values[FLV_CHUNKHEADER_ITIMECODE] = header[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xff;
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xff;
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xff;
			values[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			values[FLV_CHUNKHEADER_ITIMECODE] |= header[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xff;
			
			// Unlike readPrevChunkHeader these two body bytes are stored without the 0xff mask, so
			// values above 127 are kept as negative ints.
			values[FLV_CHUNKHEADER_FIRSTBYTE] = header[FLV_CHUNKHEADER_FIRSTBYTE + 8];
			values[FLV_CHUNKHEADER_SECONDBYTE] = header[FLV_CHUNKHEADER_SECONDBYTE + 8];
			
			// Rewinds the two extra body bytes so the caller can read the full body next.
			file.seek(pos + FLVUtils.FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			// Sets the sentinel again because parts of values may already have been filled before
			// the failure.
			values[0] = 127;
		}
	}
	

	/**
	 * Skips the 13-byte file start (4 + 1 + 4 + 4 bytes) without checking its contents. Returns
	 * false only when a read reports end of stream; an exception is logged and still returns true.
	 */
	public static boolean readHeader(InputStream input)
	{
		byte[] bytes = new byte[4];
		boolean ok = true;
		if (input == null)
			return false;
		
		try
		{
			int bytesavail = 0;
			// Each read runs only if the previous one did not hit end of stream, so bytesavail
			// keeps the first -1 seen.
			bytesavail = input.read(bytes,0,4);
			if (bytesavail != -1)
			{
				bytesavail = input.read(bytes,0,1);
				if (bytesavail != -1)
				{
					bytesavail = input.read(bytes,0,4);
					if (bytesavail != -1)
						bytesavail = input.read(bytes,0,4);
				}
			}
			if (bytesavail == -1)
				ok = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(118+6,""),e);
		}
		
		return ok;
	}
	
	/**
	 * DataInput variant of readHeader: the same 13 bytes are skipped with readFully, and any
	 * exception, end of file included, makes the result false.
	 */
	public static boolean readHeader(DataInput file)
	{
		byte[] bytes = new byte[4];
		boolean ok = true;
		if (file == null)
			return false;
		
		try
		{
			file.readFully(bytes, 0, 4);
			file.readFully(bytes, 0, 1);
			file.readFully(bytes, 0, 4);
			file.readFully(bytes, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(127+35,""),e);
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Writes the 13-byte file start with no metadata tag; a null stream is logged and nothing is
	 * written.
	 */
	public static void writeShortHeader(OutputStream output)
	{
		byte[] bytes = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",81+83));
			return;
		}
		
		try
		{
			// Signature bytes 'F', 'L', 'V' and version 1.
			bytes[0] = 'F';
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1;
			output.write(bytes);
			// Flags byte 5 sets bits 0 and 2, which the FLV header uses to mark video and audio as
			// present.
			bytes[0] = 5;
			output.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			// Header length field, 9, counts the bytes written so far.
			bytes[3] = 9;
			output.write(bytes);
			// First previous-tag size, always 0 because no tag precedes it.
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0;
			output.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",589/117),e);
		}		
	}

	/**
	 * Same 13 bytes as the OutputStream overload, for a DataOutput such as a RandomAccessFile.
	 */
	public static void writeShortHeader(DataOutput output)
	{
		byte[] bytes = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(190/44,""));
			return;
		}
		
		try
		{
			bytes[0] = 'F';
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1;
			output.write(bytes);
			bytes[0] = 5;
			output.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 9;
			output.write(bytes);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0;
			output.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",120 - 89),e);
		}
	}

	/**
	 * Convenience form leaving frame rate, key frame frequency and audio codec config out of the
	 * metadata.
	 */
	public static void writeHeader(OutputStream output, double duration, Map extraMetadata)
	{
		writeHeader(output, duration, -1, -1, null, extraMetadata);
	}

	/**
	 * Writes the 13-byte file start followed by one script-data tag at timecode 0 holding a name
	 * string and a mixed array of metadata. The duration goes in at its first position so
	 * writeDuration can patch it later. Negative frameRate or keyFrameFrequency and a null
	 * audioCodecConfig leave those entries out.
	 */
	public static void writeHeader(OutputStream output, double duration, int frameRate, int keyFrameFrequency, String audioCodecConfig, Map extraMetadata)
	{
		byte[] bytes = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",88+28));
			return;
		}
		
		try
		{
			bytes[0] = 'F';
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1;
			output.write(bytes);
			bytes[0] = 5;
			output.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 9;
			output.write(bytes);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0; 
			output.write(bytes);
	
			// Tag type 18 is the AMF0 script-data tag, the type checked by getLastTC and
			// writeDuration when looking for metadata.
			int onMetaDataType = 18;
			Date createDate = new Date();
			// Creation time is formatted in the configured default time zone and the US locale, so
			// its text does not change with the host locale.
			FastDateFormat formatter = FastDateFormat.getInstance(Base64.endsWith(1 - -49,""), SystemUtils.defaultTimeZone, Locale.US);
			String createDateString = formatter.format(createDate);
				
			AMFDataList onMetaDataAMFList = new AMFDataList();
			AMFDataMixedArray meta = new AMFDataMixedArray();
			meta.put(Base64.endsWith(47*31,""), new AMFDataItem(duration));
			meta.put(JSON.copyValueOf("",29 * 45), new AMFDataItem(createDateString));
			if (keyFrameFrequency >= 0)
				meta.put(Base64.endsWith(53*53,""), new AMFDataItem(keyFrameFrequency));
			if (frameRate >= 0)
				meta.put(Base64.endsWith(55-22,""), new AMFDataItem(frameRate));
			if (audioCodecConfig != null)
				meta.put(JSON.copyValueOf("",47-13), new AMFDataItem(audioCodecConfig));
			
			// Each extra value is converted on its own through a one-element array; values for
			// which convertParams returns null are skipped.
			if (extraMetadata != null)
			{
				Object[] tempArray = new Object[1];
				AMFData[] amfparams = null;
				Iterator<?> iterator = extraMetadata.keySet().iterator();
				String key = null;
				while(iterator.hasNext())
				{
					// Keys must be Strings; any other key type throws ClassCastException, which
					// ends the metadata write after the 13-byte file start has already been
					// written.
					key = (String)iterator.next();
					tempArray[0] = extraMetadata.get(key);
					amfparams = AMFUtils.convertParams(tempArray);
					if (amfparams != null)
						meta.put(key, amfparams[0]);				
				}
			}		
	
			onMetaDataAMFList.add(new AMFDataItem(JSON.copyValueOf("",910/232)));
			onMetaDataAMFList.add(meta);
			
			// The tag body is the serialized list; its length becomes both the tag size and the
			// size handed to writeChunk.
			byte[] buff = onMetaDataAMFList.serialize();
			int size = buff.length;
			writeChunk(output, ByteBuffer.wrap(buff), size, 0, (byte)onMetaDataType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(966/214,""),e);
		}
	}

	/**
	 * Writes one tag: type, 24-bit size, 24-bit timecode plus extended byte, three zero stream id
	 * bytes, size bytes of body taken from the backing array of src starting at its arrayOffset
	 * (position is ignored), then the trailing size 11 + size. Failures are reported through the
	 * returned status instead of being thrown.
	 */
	public static MediaWriterStatus writeChunk(OutputStream output, ByteBuffer src, int size, long timecode, byte type)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] bytes = new byte[4];
		
		// With a null stream nothing is written and the freshly created status is returned.
		if (output == null)
			return status;

		try
		{
			bytes[0] = type;
			output.write(bytes, 0, 1);
			// Shift binds tighter than the mask, so this is 0xff & (size >> 16); size 70000
			// (0x011170) gives 0x01 0x11 0x70.
			bytes[0] = (byte)(0xff & (size) >> 16);
			bytes[1] = (byte)(0xff & (size) >> 8);
			bytes[2] = (byte)(0xff & size);
			output.write(bytes, 0, 3);
			// Timecode 0x01234567 is written as 0x23 0x45 0x67 followed by 0x01, the extended byte
			// for bits 24 to 31.
			bytes[0] = (byte)(0x00FF & (timecode >> 16));
			bytes[1] = (byte)(0x00FF & (timecode >> 8));
			bytes[2] = (byte)(0x00FF & (timecode));
			bytes[3] = (byte)(0x00FF & (timecode >> 24));
			output.write(bytes, 0, 4);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			output.write(bytes, 0, 3);
			if (src != null)
			{
				// array() only works for buffers backed by a heap array; for others it throws and
				// the catch below records the failure.
				byte[] array = src.array();
				int arrayOffset = src.arrayOffset();
				if (array != null)
					output.write(array, arrayOffset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(742/231,"")+size);
			}
			// Trailing size counts header and body, so a 100-byte body is followed by 0x0000006F,
			// i.e. 111, which readPrevChunkHeader uses to step back.
			int tagSize = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + size;
			bytes[0] = (byte)(0xff & (tagSize) >> 24);
			bytes[1] = (byte)(0xff & (tagSize) >> 16);
			bytes[2] = (byte)(0xff & (tagSize) >> 8);
			bytes[3] = (byte)(0xff & tagSize);
			output.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-4 - -31,""),e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",96-50)+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",47-35)+src);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",-15-19)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",11*33)+size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",47+17)+bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",80+31)+output);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(247/70,""), e);
			// Marks the write failed and keeps the exception so callers can react without catching
			// it themselves.
			status.setSuccess(false);
			status.setException(e);	
		}
		
		return status;
	}
	
	/**
	 * DataOutput twin of the OutputStream writeChunk with the same layout, byte order and failure
	 * reporting.
	 */
	public static MediaWriterStatus writeChunk(DataOutput output, ByteBuffer src, int size, long timecode, byte type)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] bytes = new byte[4];
		
		if (output == null)
			return status;

		try
		{
			bytes[0] = type;
			output.write(bytes, 0, 1);
			bytes[0] = (byte)(0xff & (size) >> 16);
			bytes[1] = (byte)(0xff & (size) >> 8);
			bytes[2] = (byte)(0xff & size);
			output.write(bytes, 0, 3);
			bytes[0] = (byte)(0x00FF & (timecode >> 16));
			bytes[1] = (byte)(0x00FF & (timecode >> 8));
			bytes[2] = (byte)(0x00FF & (timecode));
			bytes[3] = (byte)(0x00FF & (timecode >> 24));
			output.write(bytes, 0, 4);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			output.write(bytes, 0, 3);
			if (src != null)
			{
				byte[] array = src.array();
				int arrayOffset = src.arrayOffset();
				if (array != null)
					output.write(array, arrayOffset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",57*29)+size);
			}
			int tagSize = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + size;
			bytes[0] = (byte)(0xff & (tagSize) >> 24);
			bytes[1] = (byte)(0xff & (tagSize) >> 16);
			bytes[2] = (byte)(0xff & (tagSize) >> 8);
			bytes[3] = (byte)(0xff & tagSize);
			output.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(1255/228,""),e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(560/113,"")+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",9 - -21)+src);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(615/202,"")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",-42 -(-57))+size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",106-90)+bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",-19 -57)+output);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",814/121), e);
			status.setSuccess(false);
			status.setException(e);	
		}
		
		return status;
	}

	/**
	 * Form without per-packet data types, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioBuffers,
			List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, long offsets[])
	{
		return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}
	
	/** offsets[] in/out values = {audioTimecodeOffset, videoTimecodeOffset, dataTimecodeOffset} */
	public static List<AMFPacket> interleavePackets(List audioBuffers,
			List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long offsets[])
	{
		// Merges three delta-timecode queues into one list of packets ordered by absolute timecode
		// without modifying the input lists. Absolute time is the running sum of deltas starting
		// from offsets, and the last absolute timecode of each stream is written back to offsets
		// so a later call continues the same timeline. Example with audio deltas [0, 23], video
		// [0, 33] and offsets {1000, 1000, 0}: video 1000, audio 1000, audio 1023, video 1033, and
		// offsets end as {1023, 1033, 0}.
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		try
		{			
			// each timecode is relative to the previous packet of the same kind
			long previousAudioAbsTimecode = offsets[FLV_TCINDEXAUDIO];
			long previousVideoAbsTimecode = offsets[FLV_TCINDEXVIDEO];
			long previousDataAbsTimecode = offsets[FLV_TCINDEXDATA];

			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;
			
			long audioDeltaTimecode = 0;
			long videoDeltaTimecode = 0;
			long dataDeltaTimecode = 0;
			long audioAbsTimecode = 0;
			long videoAbsTimecode = 0;
			long dataAbsTimecode = 0;
			
			// The loop ends only once every timecode list has been fully consumed; buffer lists
			// are indexed in step, so each must be at least as long as its timecode list.
			while (true)
			{
				if (audioTimecodes.size() == audioIndex && videoTimecodes.size() == videoIndex && dataTimecodes.size() == dataIndex)
					break;

				// A stream that is used up gets Long.MAX_VALUE, which keeps it from being picked
				// while any other stream still has packets.
				audioAbsTimecode = Long.MAX_VALUE;
				videoAbsTimecode = Long.MAX_VALUE;
				dataAbsTimecode = Long.MAX_VALUE;
				audioDeltaTimecode = 0;
				videoDeltaTimecode = 0;
				dataDeltaTimecode = 0;
				
				if (audioTimecodes.size() > audioIndex)
				{
					audioDeltaTimecode = (Long)audioTimecodes.get(audioIndex);
					audioAbsTimecode = audioDeltaTimecode + previousAudioAbsTimecode;
				}

				if (videoTimecodes.size() > videoIndex)
				{
					videoDeltaTimecode = (Long)videoTimecodes.get(videoIndex);
					videoAbsTimecode = videoDeltaTimecode + previousVideoAbsTimecode;
				}

				if (dataTimecodes.size() > dataIndex)
				{
					dataDeltaTimecode = (Long)dataTimecodes.get(dataIndex);
					dataAbsTimecode = dataDeltaTimecode + previousDataAbsTimecode;
				}

				AMFPacket amfPacket = null;
				
				// On equal absolute timecodes data wins over video and video over audio, so
				// metadata or cue data stays ahead of the media at the same time.
				if (dataAbsTimecode <= videoAbsTimecode && dataAbsTimecode <= audioAbsTimecode)
				{
					ByteBuffer dataBuffer = (ByteBuffer)dataBuffers.get(dataIndex);
					// dataTypes, when given, is read at the same index as dataBuffers and holds
					// Integer tag types, e.g. 15 for AMF3 data.
					byte packetType = dataTypes==null?(byte)18:((Integer)dataTypes.get(dataIndex)).byteValue();
					amfPacket = new AMFPacket();
					amfPacket.setType(packetType);
					// The packet keeps the delta in its timecode and the running total in its
					// absolute timecode.
					amfPacket.setTimecode(dataDeltaTimecode);
					amfPacket.setAbsTimecode(dataAbsTimecode);
					amfPacket.setDataBuffer(dataBuffer);
					previousDataAbsTimecode = dataAbsTimecode;
					dataIndex++;
				}
				else if (videoAbsTimecode <= audioAbsTimecode && videoAbsTimecode <= dataAbsTimecode)
				{
					// Video packets always get tag type 9.
					ByteBuffer dataBuffer = (ByteBuffer)videoBuffers.get(videoIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(9);
					amfPacket.setTimecode(videoDeltaTimecode);
					amfPacket.setAbsTimecode(videoAbsTimecode);
					amfPacket.setDataBuffer(dataBuffer);
					previousVideoAbsTimecode = videoAbsTimecode;
					videoIndex++;
				}
				else
				{
					// Reached only when audio has the strictly smallest timecode; audio packets
					// always get tag type 8.
					ByteBuffer dataBuffer = (ByteBuffer)audioBuffers.get(audioIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(8);
					amfPacket.setTimecode(audioDeltaTimecode);
					amfPacket.setAbsTimecode(audioAbsTimecode);
					amfPacket.setDataBuffer(dataBuffer);
					previousAudioAbsTimecode = audioAbsTimecode;
					audioIndex++;
				}

				if (amfPacket != null)
					amfPackets.add(amfPacket);
			}

			// Only reached without an exception; after a failure offsets keep their input values
			// and the packets built so far are returned.
			offsets[FLV_TCINDEXAUDIO] = previousAudioAbsTimecode;
			offsets[FLV_TCINDEXVIDEO] = previousVideoAbsTimecode;
			offsets[FLV_TCINDEXDATA] = previousDataAbsTimecode;
		}
		catch(Exception e)
		{
			// The log message includes the sizes of the three timecode lists to help match them
			// against their buffer lists.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(39*13,"")+audioTimecodes.size() 
					+ Base64.endsWith(228/49,"")+videoTimecodes.size() + Base64.endsWith(-58-23,"") +dataTimecodes.size()+ Base64.endsWith(31-35,""),e);
		}
		
		return amfPackets;
	}
	
	/**
	 * Writes packets built by interleavePackets with their absolute timecodes moved back by
	 * baseTimecode, so baseTimecode becomes time 0. A packet earlier than the base is logged and
	 * written at 0. The status from writeChunk is not checked, and an exception stops the
	 * remaining packets.
	 */
	public static void writePackets(OutputStream output, List amfPackets, long baseTimecode)
	{
		try
		{
			for (AMFPacket amfPacket : (List<AMFPacket>)amfPackets)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				// For example absolute 5040 with base 5000 is written as 40.
				long absTimecode = amfPacket.getAbsTimecode() - baseTimecode;
				if (absTimecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.copyValueOf("",10+126) + amfPacket.getAbsTimecode() + "" + baseTimecode);
					absTimecode = 0;
				}
				// limit() is the body size, so a buffer whose position is not 0 still has all
				// bytes up to limit written from the array offset.
				writeChunk(output, dataBuffer, dataBuffer.limit(), absTimecode, (byte)amfPacket.getType());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(937/189,""),e);
		}
	}

	/**
	 * Form that gives every data packet type 18.
	 */
	public static void writePackets(OutputStream output, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, long offsets[])
	{
		writePackets(output, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}

	/**
	 * Form without a timecode adjustment hook.
	 */
	public static void writePackets(OutputStream output, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long offsets[])
	{
		writePackets(output, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, offsets, null);
	}

	/**
	 * Writes tags straight to the stream in absolute-timecode order, using the same running-sum
	 * and tie rules as interleavePackets but consuming the lists: the head entry of the chosen
	 * stream is removed from its buffer, timecode and (when given) type list after writing. On
	 * success all lists end empty and offsets hold each stream's last absolute timecode; on an
	 * exception the lists stay partly consumed and offsets are unchanged.
	 */
	public static void writePackets(OutputStream output, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long offsets[], IFLVWriterAdjustTimecode flvWriterAdjustTimecode)
	{
		try
		{			
			// each timecode is relative to the previous packet of the same kind
			long previousAudioAbsTimecode = offsets[FLV_TCINDEXAUDIO];
			long previousVideoAbsTimecode = offsets[FLV_TCINDEXVIDEO];
			long previousDataAbsTimecode = offsets[FLV_TCINDEXDATA];

			long audioAbsTimecode = 0;
			long videoAbsTimecode = 0;
			long dataAbsTimecode = 0;
			
			// The loop ends only when all three timecode lists are empty; buffer lists must shrink
			// in step with them.
			while (true)
			{
				// Every iteration removes one entry, so the loop runs exactly as many times as
				// there are timecode entries in total.
				if (audioTimecodes.size() == 0 && videoTimecodes.size() == 0 && dataTimecodes.size() == 0)
					break;

				audioAbsTimecode = Long.MAX_VALUE;
				videoAbsTimecode = Long.MAX_VALUE;
				dataAbsTimecode = Long.MAX_VALUE;
				
				if (audioTimecodes.size() > 0)
				{
					// Only the head is read, because earlier entries are removed as they are
					// written.
					audioAbsTimecode = ((Long)audioTimecodes.get(0)) + previousAudioAbsTimecode;
				}

				if (videoTimecodes.size() > 0)
				{
					videoAbsTimecode = ((Long)videoTimecodes.get(0)) + previousVideoAbsTimecode;
				}

				if (dataTimecodes.size() > 0)
				{
					dataAbsTimecode = ((Long)dataTimecodes.get(0)) + previousDataAbsTimecode;
				}

				// Data goes first on a tie, then video, then audio.
				if (dataAbsTimecode <= videoAbsTimecode && dataAbsTimecode <= audioAbsTimecode)
				{
					ByteBuffer dataBuffer = (ByteBuffer)dataBuffers.get(0);
					byte packetType = dataTypes==null?(byte)18:((Integer)dataTypes.get(0)).byteValue();
					// The hook may return a replacement buffer, for instance with timecodes inside
					// the payload rewritten to dataAbsTimecode; a null return keeps the original
					// buffer.
					if (flvWriterAdjustTimecode != null)
					{
						ByteBuffer modifiedBuffer = flvWriterAdjustTimecode.adjustDataTimecode(dataBuffer, packetType, dataAbsTimecode);
						if (modifiedBuffer != null)
							dataBuffer = modifiedBuffer;
					}

					// Unlike interleavePackets, the tag timecode written here is the absolute one,
					// not the delta.
					writeChunk(output, dataBuffer, dataBuffer.limit(), dataAbsTimecode, packetType);
					previousDataAbsTimecode = dataAbsTimecode;
					// The type list is kept in step with the data lists when it is given.
					if (dataTypes != null)
						dataTypes.remove(0);
					dataBuffers.remove(0);
					dataTimecodes.remove(0);
				}
				else if (videoAbsTimecode <= audioAbsTimecode && videoAbsTimecode <= dataAbsTimecode)
				{
					ByteBuffer dataBuffer = (ByteBuffer)videoBuffers.get(0);
					// Video tags are written with type 9 and removed from both video lists.
					writeChunk(output, dataBuffer, dataBuffer.limit(), videoAbsTimecode, (byte)9);
					previousVideoAbsTimecode = videoAbsTimecode;
					videoBuffers.remove(0);
					videoTimecodes.remove(0);
				}
				else
				{
					ByteBuffer dataBuffer = (ByteBuffer)audioBuffers.get(0);
					// Audio tags are written with type 8.
					writeChunk(output, dataBuffer, dataBuffer.limit(), audioAbsTimecode, (byte)8);
					previousAudioAbsTimecode = audioAbsTimecode;
					audioBuffers.remove(0);
					audioTimecodes.remove(0);
				}
			}

			offsets[FLV_TCINDEXAUDIO] = previousAudioAbsTimecode;
			offsets[FLV_TCINDEXVIDEO] = previousVideoAbsTimecode;
			offsets[FLV_TCINDEXDATA] = previousDataAbsTimecode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",1416/209)+audioTimecodes.size() 
					+ Base64.endsWith(653/116,"")+videoTimecodes.size() + Base64.endsWith(14-6,"") +dataTimecodes.size()+ Base64.endsWith(59-17,""),e);
		}
	}

	// adjust first packet timecodes, return offset value
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
	{
		// Only the first entry of each list is absolute relative to the others; later entries are
		// deltas from their predecessor, so shifting the first entries moves the whole merged
		// timeline. Example: audio first 5000 and video first 5040 give offset 5000, and the
		// entries become 0 and 40.
		long packetTCOffset = 0;

		long audioTC = (audioTimecodes.size()>0)?(Long)audioTimecodes.get(0):Long.MAX_VALUE;
		long videoTC = (videoTimecodes.size()>0)?(Long)videoTimecodes.get(0):Long.MAX_VALUE;
		long dataTC = (dataTimecodes.size()>0)?(Long)dataTimecodes.get(0):Long.MAX_VALUE;

		// Empty lists count as Long.MAX_VALUE; if all three are empty the method returns
		// Long.MAX_VALUE and changes nothing.
		packetTCOffset = Math.min(audioTC, Math.min(videoTC, dataTC));
		
		if (audioTimecodes.size()>0)
		{
			long origFirstAudioTC = (Long)audioTimecodes.get(0);
			audioTimecodes.set(0, new Long(origFirstAudioTC-packetTCOffset));
		}
		
		if (videoTimecodes.size()>0)
		{
			long origFirstVideoTC = (Long)videoTimecodes.get(0);
			videoTimecodes.set(0, new Long(origFirstVideoTC-packetTCOffset));
		}
		
		if (dataTimecodes.size()>0)
		{
			long origFirstDataTC = (Long)dataTimecodes.get(0);
			dataTimecodes.set(0, new Long(origFirstDataTC-packetTCOffset));
		}
		
		// Callers can add the returned offset back to recover the original absolute times.
		return packetTCOffset;
	}
	
	// Updates the .flv header with the correct duration
	public static void writeDuration(File flvFile, double duration)
	{
		// Overwrites the duration double inside an existing file in place. It first tries a fixed
		// position and then falls back to searching the first script tag for the duration key.
		// Errors are logged and the file is closed in either case.
		RandomAccessFile wf = null;
		try
		{
			wf = new WowzaRandomAccessFile(flvFile.toString(),JSON.copyValueOf("",31*27));

			// check the header at its fixed position
			wf.seek(44);
			// The 8 bytes at offset 44 are compared as text against a fixed key; 53 lies 9 bytes
			// later, past those 8 bytes and one value marker byte, where the 8-byte double begins.
			byte[] bytes = new byte[8];
			wf.read(bytes);
			String str = "";
			try
			{
				str = new String(bytes);
			}
			catch(Exception e)
			{			
			}
			
			boolean updateDone = false;
				
			if (!updateDone && str != null && str.equals(JSON.copyValueOf("",25*11)))
			{
				wf.seek(53);
				// writeDouble writes 8 bytes big-endian, replacing the old value without changing
				// the file length.
				wf.writeDouble(duration);
				updateDone = true;
			}
			
			// otherwise search the first data chunk
			if (!updateDone)
			{
				wf.seek(13); // skip the file header and the first previous chunk size
				int[] header = new int[5];
				// readChunkHeader leaves the pointer at the body start, so the read below fetches
				// exactly the body.
				FLVUtils.readChunkHeader(wf,new byte[13],header);
			
				// Only script-data tags, AMF0 type 18 or AMF3 type 15, are searched.
				if (header[0] == 18 || header[0] == 15)
				{
					byte[] data = new byte[header[1]];
					wf.read(data, 0, data.length);
					// The pattern is the low byte of a 2-byte key length (8), the 8 key bytes and
					// the 0x00 number marker; the bound keeps i + 9 inside the array.
					for (int i = 0; i < data.length - 10; i++)
					{
						if (data[i + 0] == 0x08
							&& data[i + 1] == 0x64	// 'd'
							&& data[i + 2] == 0x75	// 'u'
							&& data[i + 3] == 0x72	// 'r'
							&& data[i + 4] == 0x61	// 'a'
							&& data[i + 5] == 0x74	// 't'
							&& data[i + 6] == 0x69	// 'i'
							&& data[i + 7] == 0x6F	// 'o'
							&& data[i + 8] == 0x6E	// 'n'
							&& data[i + 9] == 0x00)
						{
							// After reading the body the pointer is header[1] bytes past the body
							// start, so subtracting header[1] and adding i + 10 points at the
							// double following the marker.
							wf.seek(wf.getFilePointer() - header[1] + i + 10);
							wf.writeDouble(duration);
							updateDone = true;
							break;
						}
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(35*9,""),e);
		}
		// Closing runs whether or not the update succeeded, and a failure to close is only logged.
		try
		{
			if (wf != null)
				wf.close();
			wf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.copyValueOf("",24-38),e);
		}
		
	}
	
	// returns the last time code in the file (0 if none was found)
	public static long getLastTC(File file)
	{		
		// Returns the duration or last timecode in milliseconds. It first looks for a duration
		// value in the first metadata tag and, if none is found, reads the timecode of the last
		// tag through the trailing size at end of file.
		long tc = 0;

		boolean updateDone = false;

		if (!updateDone)
		{
			InputStream input = null;
			try
			{
				tc = 0;
				// The stream is read from the start, so readHeader skips the 13-byte file start
				// before the first tag.
				input = new BufferedInputStream(new FileInputStream(file));
				readHeader(input);
				// For an empty file readChunk returns null and the type check throws; the
				// exception is logged and the file-end method below still runs.
				AMFPacket amfPacket = FLVUtils.readChunk(input);
				if (amfPacket.getType() == 18)
				{
					byte buffer[] =  amfPacket.getData();
					AMFDataList amfList = new AMFDataList(buffer);
					// Item 1 must have type 8, the mixed array written by writeHeader, since it is
					// cast to AMFDataMixedArray.
					if (amfList.size() > 1 && amfList.get(1).getType() == 8)
					{
						AMFDataMixedArray amfObj = (AMFDataMixedArray) amfList.get(1);
						if (amfObj.containsKey(JSON.copyValueOf("",33 + 23)))
						{
							// The value is in seconds and is rounded to milliseconds: 12.3456
							// becomes 12346.
							tc = Math.round(amfObj.getDouble(Base64.endsWith(81+38,"")) * 1000);
							updateDone = true;
						}
					}	
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(23*47,""),e);
			}
			
			try
			{
				if (input != null)
					input.close();
				input = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(15 - -37,""),e);
			}
		}
		
		if (!updateDone)
		{
			RandomAccessFile wf = null;
			try
			{
				wf = new WowzaRandomAccessFile(file.toString(),"");
				long flen = wf.length();
				// Files of 17 bytes or fewer skip this step and return 0.
				if (flen > 17)
				{
					tc = 0;
					// The last 4 bytes hold the size of the last tag, header included.
					wf.seek(flen-4);
					int len = wf.readInt();
					if (len > 0)
					{
						// For a 1000-byte file whose last size is 111 the seek goes to 885, the
						// type byte of the last tag.
						wf.seek(flen - (len+4));
						int[] chunkHeader = new int[5];
						FLVUtils.readChunkHeader(wf,new byte[13],chunkHeader);
						// Masking with 0xFFFFFFFFL turns the int timecode, which includes the
						// extended byte, into an unsigned value, so timecodes above 2^31 do not
						// become negative.
						tc = 0xFFFFFFFFL & (long) chunkHeader[FLV_CHUNKHEADER_ITIMECODE];
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(26 - -44,""),e);
			}
		
			try
			{
				if (wf != null)
					wf.close();
				wf = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-34-4,""),e);
			}
		}
		
		return tc;
	}
	
	/**
	 * A video packet counts as a key frame when its frame type is 1; for codecs 7 and 12 the
	 * second body byte must also be 1, so a 0x17 0x00 packet, the codec configuration, is excluded
	 * while 0x17 0x01 qualifies. Non-video and packets shorter than 2 bytes return false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean isKeyFrame = false;
		if (amfPacket.getType() == 9)
		{
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				isKeyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
				if (isKeyFrame)
				{
					int secondByte = amfPacket.getSecondByte();
					int videoCodec = getVideoCodec(firstByte);
					if (videoCodec == 7 || videoCodec == 12)
					{
						if (secondByte != 1)
							isKeyFrame = false;
					}
				}
			}
		}
		
		return isKeyFrame;
	}
	
	/**
	 * True only for codecs 7, 12, 10, 11 and 8 when the second body byte is 0, e.g. first byte
	 * 0x17 with second byte 0x00.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		
		int videoCodec = getVideoCodec(firstByte);
	
		if (videoCodec == 7 || videoCodec == 12 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8)
		{
			if (secondByte == 0)
				isCodecConfig = true;
		}	
	
		return isCodecConfig;
	}

	/**
	 * Packet form of isVideoCodecConfig, limited to video tags (type 9) with at least two body
	 * bytes.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
        if (amfPacket.getType() == 9)
        {
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
			
				int videoCodec = getVideoCodec(firstByte);
			
				if (videoCodec == 7 || videoCodec == 12 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8)
				{
					if (secondByte == 0)
						isCodecConfig = true;
				}	
			}
        }
        
        return isCodecConfig;
	}
	
	/**
	 * True for audio tags whose codec is 10 or 9 and whose second body byte is 0, e.g. 0xAF 0x00;
	 * any other audio codec always returns false.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
        if (amfPacket.getType() == 8)
        {
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
			
				int audioCodec = getAudioCodec(firstByte);
			
				if (audioCodec == 10 || audioCodec == 9)
				{
					if (secondByte == 0)
						isCodecConfig = true;
				}	
			}
        }
        
        return isCodecConfig;
	}

	/**
	 * Returns the MP3 layer for codec 2 audio, or -1 for other codecs, non-audio tags or too-short
	 * bodies.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
		int ret = -1;
        if (amfPacket.getType() == 8)
        {
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
			
				int audioCodec = getAudioCodec(firstByte);
				if (audioCodec == 2)
				{
					// At least 5 bytes are needed: 1 audio flag byte plus the 4-byte frame header
					// that getLayer reads from offset 1.
					if (amfPacket.getSize() >= 5)
					{
						ret = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize()-1);
					}
				}
			}
        }
        
        return ret;
	}

	/**
	 * -1 for non-audio tags or empty bodies, otherwise the upper nibble of the first body byte.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
	{
		int ret = -1;
		if (amfPacket.getType() == 8)
		{
			if (amfPacket.getSize() >= 1)
			{
				ret = getAudioCodec(amfPacket.getFirstByte());
			}
		}
		return ret;
	}
	
	/**
	 * -1 for non-video tags or empty bodies, otherwise the lower nibble of the first body byte.
	 */
	public static int getVideoCodec(AMFPacket amfPacket)
	{
		int ret = -1;
		if (amfPacket.getType() == 9)
		{
			if (amfPacket.getSize() >= 1)
			{
				ret = getVideoCodec(amfPacket.getFirstByte());
			}
		}
		return ret;
	}

	/**
	 * Non-video or empty packets report FLV_PFRAME rather than an error value.
	 */
	public static int getVideoFrameType(AMFPacket amfPacket)
	{
		int ret = FLV_PFRAME;
		if (amfPacket.getType() == 9)
		{
			if (amfPacket.getSize() >= 1)
			{
				ret = getFrameType(amfPacket.getFirstByte());
			}
		}
		return ret;
	}

	/**
	 * Only video tags with at least 5 body bytes are examined; everything else returns offset 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
	{
		int offset = 0;
		if (amfPacket.getType() == 9)
		{
			if (amfPacket.getSize() >= 5)
			{
				byte[] buffer = amfPacket.getData();
				int videoCodecType = getVideoCodec(buffer[0]);
				if (videoCodecType == 7 || videoCodecType == 12 || videoCodecType == 11 || videoCodecType == 10 || videoCodecType == 8)
				{
					offset = getVideoTimecodeOffset(buffer);
				}
			}
		}
		return offset;
	}
	
	/**
	 * For codecs 7, 12, 11, 10 and 8, body bytes 2 to 4 hold a signed 24-bit timecode offset;
	 * other codecs and buffers under 5 bytes give 0.
	 */
	public static int getVideoTimecodeOffset(byte[] buffer)
	{
		int offset = 0;
		if (buffer.length >= 5)
		{
			// buffer[0] goes to the int overload; sign extension does not matter because only the
			// low 4 bits are kept.
			int videoCodecType = getVideoCodec(buffer[0]);
			if (videoCodecType == 7 || videoCodecType == 12 || videoCodecType == 11 || videoCodecType == 10 || videoCodecType == 8)
			{
				offset = BufferUtils.byteArrayToInt(buffer, 2, 3);
				// Sign-extends from bit 23: bytes 0xFF 0xFF 0xF6 read as 0xFFFFF6 and become -10
				// after the upper byte is filled.
				if ((offset & 0x800000) == 0x800000)
					offset |= 0xff000000;
			}
		}
	
		return offset;
	}
	
	/**
	 * ByteBuffer form of isVideoKeyFrame with the same rules; it reads absolute indexes 0 and 1
	 * regardless of position and does not check the tag type.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer dataBuffer)
	{
		boolean isKeyFrame = false;
		if (dataBuffer.limit() >= 2)
		{
			// Masking gives 0 to 255 so the nibble helpers get an unsigned value.
			int firstByte = dataBuffer.get(0) & 0xff;
			isKeyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int secondByte = dataBuffer.get(1) & 0xff;
				int videoCodec = getVideoCodec(firstByte);
				if (videoCodec == 7 || videoCodec == 12)
				{
					if (secondByte != 1)
						isKeyFrame = false;
				}
			}
		}
		
		return isKeyFrame;
	}

	/**
	 * Array form with the same key frame rules; the tag type is not checked either, so callers
	 * must pass a video body.
	 */
	public static boolean isVideoKeyFrame(byte[] buffer)
	{
		boolean isKeyFrame = false;
		if (buffer.length >= 2)
		{
			int firstByte = buffer[0] & 0xff;
			isKeyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int secondByte = buffer[1] & 0xff;
				int videoCodec = getVideoCodec(firstByte);
				if (videoCodec == 7 || videoCodec == 12)
				{
					if (secondByte != 1)
						isKeyFrame = false;
				}
			}
		}
		
		return isKeyFrame;
	}
	
	/**
	 * Works on a values array from readChunkHeader, so key frames can be found while scanning
	 * headers without reading whole bodies; values[0] must be 9.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean isKeyFrame = false;
		if (header[0] == 0x9)
		{
			isKeyFrame = (getFrameType(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int secondByte = header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
				int videoCodec = getVideoCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
				if (videoCodec == 7 || videoCodec == 12)
				{
					if (secondByte != 1)
						isKeyFrame = false;
				}
			}
		}
		
		return isKeyFrame;
	}
	
	/**
	 * Returns a new packet whose payload timecode field is replaced by timecode, or null when the
	 * payload has no such field or cannot be parsed; the original packet is not changed.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket modifiedPacket = null;
	
		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer modifiedBuffer = updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), timecode);
					if (modifiedBuffer != null)
					{
						// Copies the buffer from its current position up to limit and then
						// restores the position, so the buffer is left as it was.
						byte[] barray = new byte[modifiedBuffer.limit()];
						int initialPos = modifiedBuffer.position();
						modifiedBuffer.get(barray);
						modifiedBuffer.position(initialPos);
						
						// The copy keeps type, source, timecode and absolute timecode; only the
						// body differs.
						modifiedPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), barray.length);
						modifiedPacket.setTimecode(amfPacket.getTimecode());
						modifiedPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						modifiedPacket.addData(barray, 0, barray.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(608/119,""),e);
		}
		
		return modifiedPacket;
	}
	
	/**
	 * Parses a data body as an AMF list and, when it starts with the expected name string and an
	 * object (type 3) or mixed array (type 8) holding the time key, writes timecode in seconds
	 * there and re-serializes the list. Returns null when nothing was changed or on any error.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int packetType, long timecode)
	{
		ByteBuffer modifiedBuffer = null;
	
		try
		{
			if (dataBuffer != null)
			{
				if (dataBuffer.limit() > 0)
				{
					// The list is parsed from the buffer; the changes below are applied to this
					// parsed copy, not to the buffer.
					AMFDataList amfList = new AMFDataList(dataBuffer);
					// Item 0 must have type 2 so that getString can read it before the name is
					// compared without regard to case.
					if (amfList != null && amfList.size() >= 2 && amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(Base64.endsWith(975/153,"")))
					{
						int payloadType = amfList.get(1).getType() ;
						if (payloadType == 3 || payloadType == 8)
						{
							boolean modifiedTS = false;
							switch(payloadType)
							{
								case 3:
									AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
									if (amfObj.containsKey(JSON.copyValueOf("",106-48)))
									{
										// Milliseconds become seconds: 2500 is stored as 2.5.
										amfObj.put(JSON.copyValueOf("",55*23), new AMFDataItem((double)timecode/1000.0));
										modifiedTS = true;
									}
									break;
								
								case 8:
									
									AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)amfList.get(1);
									if (amfMixedArray.containsKey(Base64.endsWith(59*27,"")))
									{
										amfMixedArray.put(JSON.copyValueOf("",37-56), new AMFDataItem((double)timecode/1000.0));
										modifiedTS = true;
									}
									break;
							}
							
							// Serializing only when a value was replaced lets callers keep the
							// original buffer unchanged.
							if (modifiedTS)
							{
								// data chunk type 15 is serialized as AMF3, otherwise AMF0
								byte[] b = amfList.serialize(packetType == 15?3:0);
								if (b != null)
									modifiedBuffer = ByteBuffer.wrap(b);
							}
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-3 - -58,""),e);
		}
		
		return modifiedBuffer;
	}

	/**
	 * Detects a metadata tag in type 18 or 15 bodies: after skipping a leading 0 byte, item 0 must
	 * be a string; if it is the wrapper name the check moves to item 1, and that item must be a
	 * string with the metadata name followed by at least one more item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
		int packetType = amfPacket.getType();
		if (packetType == 18 || packetType == 15)		// AMF0 or AMF3
		{
			byte buffer[] = amfPacket.getData();
			if (buffer != null && buffer.length > 0)
			{
				int offset = 0;
				if (buffer[0] == 0) // strip out AMF3 designator
					offset++;
				
				// Parsing starts after the skipped byte and covers the rest of the body.
				AMFDataList amfList = new AMFDataList(buffer,offset,buffer.length-offset);
				if (amfList != null && amfList.size() > 1)
				{
					if (amfList.get(0).getType() == 2)
					{
						int nextOffset = 0;
						String onCuePoint = amfList.getString(0);
						if (onCuePoint.equals(Base64.endsWith(-53 - -32,"")))
						{
							nextOffset++;
						}
				
						// Requires an item after the name so there is a payload to read.
						if (amfList.size() > nextOffset+1)
						{
							if (amfList.get(nextOffset).getType() == 2 && amfList.getString(nextOffset).equalsIgnoreCase(JSON.copyValueOf("",53*31)))
							{
								ret = true;
							}							
						}
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * Extracts common metadata fields into an OnMetadataBasic, or returns null when the body is
	 * empty, lacks the metadata name, or its payload is neither an object (type 3) nor a mixed
	 * array (type 8). Unlike isOnMetadataPacket it does not check the tag type.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic meta = null;
		
		try
		{
			byte buffer[] = amfPacket.getData();
			if (buffer != null && buffer.length > 0)
			{
				int offset = 0;
				if (buffer[0] == 0) // strip out AMF3 designator
					offset++;
				AMFDataList amfList = new AMFDataList(buffer,offset,buffer.length-offset);
				if (amfList != null && amfList.size() > 1)
				{
					if (amfList.get(0).getType() == 2)
					{
						String onCuePoint = amfList.getString(0);
						if (onCuePoint.equals(Base64.endsWith(53+94,"")))
						{
							// Dropping the wrapper item moves the metadata name to index 0, so the
							// checks below can always use nextOffset 0.
							amfList.remove(0);
						}
						
						if (amfList != null && amfList.size() > 1)
						{
							int nextOffset = 0;
							// Item 0 must be a string equal, ignoring case, to the metadata name.
							if (amfList.get(nextOffset).getType() != 2 || !amfList.getString(nextOffset).equalsIgnoreCase(JSON.copyValueOf("",1066/159)))
								return null;
											
							// The payload is the item right after the name; a payload of any other
							// type returns null.
							int onMetadataType = amfList.get(nextOffset+1).getType() ;
							if (onMetadataType != 3 && onMetadataType != 8)
								return null;
							
							// Both payload kinds are copied into one map so the field extraction
							// below is written once.
							Map<String, Object> map = new HashMap<String, Object>();
							
							switch(onMetadataType)
							{
								case 3:
									String key = null;
									AMFDataObj amfObj = (AMFDataObj)amfList.get(nextOffset+1);
									Iterator it = amfObj.getKeys().iterator();
									while(it.hasNext())
									{
										key = (String)it.next();
										map.put(key, amfObj.get(key));
									}
									break;
								
								case 8:
									key = null;
									AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)amfList.get(nextOffset+1);
									it = amfMixedArray.getKeys().iterator();
									while(it.hasNext())
									{
										key = (String)it.next();
										map.put(key, amfMixedArray.get(key));
									}
									break;
							}			
							
							meta = new OnMetadataBasic();
	
							// Each field is read in its own try block, so a missing key or a value
							// of the wrong AMF type only leaves that field at its default. Text
							// fields use toString on the AMF value.
							try{if (map.containsKey(JSON.copyValueOf("",15-(-20))))		meta.author = ((AMFData)map.get(JSON.copyValueOf("",63-40))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",18+39)))		meta.copyright = ((AMFData)map.get(Base64.endsWith(230/37,""))).toString();}catch(Exception ignore) {} 
							try{if (map.containsKey(JSON.copyValueOf("",11-2)))			meta.description = ((AMFData)map.get(JSON.copyValueOf("",41+119))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",33*3)))			meta.keywords = ((AMFData)map.get(JSON.copyValueOf("",834/227))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",36-44)))		meta.rating = ((AMFData)map.get(Base64.endsWith(141,""))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",925/219)))		meta.title = ((AMFData)map.get(JSON.copyValueOf("",204/33))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(24-7,"")))			meta.presetname = ((AMFData)map.get(Base64.endsWith(1002/177,""))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(58+104,"")))		meta.creationdate = ((AMFData)map.get(JSON.copyValueOf("",323/71))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(265/75,"")))		meta.videodevice = ((AMFData)map.get(Base64.endsWith(31+84,""))).toString();}catch(Exception ignore) {}
							// Numeric fields require an AMFDataItem; any other AMF type throws
							// ClassCastException, which is ignored, leaving the field unset.
							try{if (map.containsKey(JSON.copyValueOf("",-40-39)))		meta.framerate = ((AMFDataItem)map.get(Base64.endsWith(178/41,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",33*45)))		meta.width = ((AMFDataItem)map.get(Base64.endsWith(8+42,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(120+19,"")))		meta.height = ((AMFDataItem)map.get(JSON.copyValueOf("",30-14))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(112-17,"")))		meta.displayWidth = ((AMFDataItem)map.get(JSON.copyValueOf("",1440/243))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(53*25,"")))			meta.displayHeight = ((AMFDataItem)map.get(Base64.endsWith(55*15,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",5+36)))			meta.frameWidth = ((AMFDataItem)map.get(Base64.endsWith(49*51,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",51*23)))		meta.frameHeight = ((AMFDataItem)map.get(Base64.endsWith(263/63,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(2-16,"")))			meta.videocodecid = ((AMFData)map.get(JSON.copyValueOf("",548/129))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",25*43)))		meta.videodatarate = ((AMFDataItem)map.get(Base64.endsWith(29-35,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(24+96,"")))			meta.avclevel = ((AMFDataItem)map.get(JSON.copyValueOf("",832/131))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",188/51)))		meta.avcprofile = ((AMFDataItem)map.get(JSON.copyValueOf("",-8-(-44)))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",53-15)))		meta.videokeyframe_frequency = ((AMFDataItem)map.get(Base64.endsWith(13*61,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",171)))			meta.audiodevice = ((AMFData)map.get(Base64.endsWith(21+28,""))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",849/145)))		meta.audiosamplerate = ((AMFDataItem)map.get(Base64.endsWith(53*27,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",477/92)))		meta.audiochannels = ((AMFDataItem)map.get(Base64.endsWith(37*33,""))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",45-54)))		meta.audioinputvolume = ((AMFDataItem)map.get(JSON.copyValueOf("",50+52))).doubleValue();}catch(Exception ignore) {}
							try{if (map.containsKey(Base64.endsWith(1116/217,"")))		meta.audiocodecid = ((AMFData)map.get(JSON.copyValueOf("",11*7))).toString();}catch(Exception ignore) {}
							try{if (map.containsKey(JSON.copyValueOf("",-6- -15)))		meta.audiodatarate = ((AMFDataItem)map.get(Base64.endsWith(416/83,""))).doubleValue();}catch(Exception ignore) {}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(991/175,""),e);
		}
		
		return meta;
	}
	
	/**
	 * Returns the flags byte of the file header, e.g. 5 when both audio and video bits are set; 0
	 * is returned if the file cannot be opened or read.
	 */
	public static byte getHeaderFlags(File file)
	{
		RandomAccessFile wf = null;
		byte flag = 0;
		try
		{
			wf = new WowzaRandomAccessFile(file.toString(),"");
			// The flags byte follows the 3 signature bytes and the version byte.
			wf.seek(4);
			flag = wf.readByte();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(91+79,""),e);
		}
	
		try
		{
			if (wf != null)
				wf.close();
			wf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(1050/236,""),e);
		}
	
		return flag;
	}
	
	/**
	 * Overwrites the flags byte at offset 4 in place; the rest of the file is untouched and errors
	 * are only logged.
	 */
	public static void writeHeaderFlags(File file, byte flag)
	{
		RandomAccessFile wf = null;
		try
		{
			wf = new WowzaRandomAccessFile(file.toString(),JSON.copyValueOf("",77 + 85));

			wf.seek(4);
			wf.writeByte(flag);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(43*15,""),e);
		}
	
		try
		{
			if (wf != null)
				wf.close();
			wf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith(-23-55,""),e);
		}
	}
}
