/*
 * Writes the QuickTime/MP4 atom tree of a recording through a RandomAccessFile, and loads an
 * existing recording so that new media can be appended to it. Each atom is written in three steps:
 * startAtom reserves an 8-byte header, the payload is written, and stopAtom fills in the size and
 * type. Container atoms push their start onto the context's stack in a writeStart method and pop
 * it in the matching writeStop, so starts and stops must nest strictly. A new file begins with
 * writeNewFileHeader; flush closes the media-data atom and writeMOOVAtom emits the movie and
 * per-track tables. To append, loadForAppend copies the old movie atom to outFile, runs the
 * PARSETEMP_OPEN pass over that copy to rebuild track state, and truncates the source after its
 * media data; flushForAppend later patches the media-data size and runs the PARSETEMP_CLOSE pass.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder of static helpers with no mutable state of its own; all state lives in the
 * QTWriterContext and QTWriterContextTrack objects passed in, and every method reads and moves the
 * file pointer of the RandomAccessFile it receives.
 */
public class QTWriterUtils
{
	/**
	 * Action for the loadForAppendParse methods: the open pass, run by loadForAppend on the copied
	 * movie atom, reads movie and media timing, handler type, track size, sample descriptions,
	 * time-to-sample and sample-to-chunk data into fresh track state.
	 */
	public final static int PARSETEMP_OPEN = 0;
	/**
	 * Close pass, run by flushForAppend, which registers the old sync-sample, sample-size,
	 * composition-offset and chunk-offset tables as blocks to be copied when the tables are
	 * rewritten.
	 */
	public final static int PARSETEMP_CLOSE = 1;
	
	/**
	 * Copy buffer size for moving the old movie atom, 48 KiB; a 100,000-byte atom is copied as
	 * 49152 + 49152 + 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
	
	/**
	 * Fills in the header reserved by startAtom. startLoc is the payload start that startAtom
	 * returned, and the file pointer must be at the payload end; on normal return the pointer is
	 * back at that end so writing can continue. atomSize counts only the payload, so the stored
	 * 32-bit size adds the 8 header bytes: a 100-byte payload stores 108.
	 */
	public static void stopAtom(RandomAccessFile file, QTWriterContext context, String atomType, long startLoc)
	{
		try 
		{		
			long atomSize = file.getFilePointer() - startLoc;
			
			// Scratch buffer owned by the context; it must hold at least 16 bytes for the
			// large-size header.
			byte[] buf = context.getWorkBuffer();
			
			// check the largesize flag
			if (atomSize+8L > 4294967295L)
			{
				// Payload too big for a 32-bit size: move to startLoc - 12, the type field of the
				// 8 bytes just before the placeholder. The 16-byte form (size 1 plus a 64-bit
				// size) fits only by taking over those 8 bytes as well as the placeholder's 8.
				file.seek(file.getFilePointer()-atomSize-16L+4L);
				byte[] atomTypeBuf = new byte[4];
				file.read(atomTypeBuf, 0, 4);
				// Default kept if decoding the 4 bytes throws, so the comparison below never sees
				// null.
				String type = Base64.endsWith(539 / 122, "");
				try
				{
					type = new String(atomTypeBuf,Base64.endsWith(-17 - -4, ""));
				}
				catch (Exception e) {}

				// After reading 4 bytes the pointer is at startLoc - 8; stepping back 8 more lands
				// at startLoc - 16, the start of the preceding 8-byte atom.
				file.seek(file.getFilePointer()-8L);
				
				// The preceding atom is overwritten only when its type matches one of these two
				// strings; the new header then begins 16 bytes before the payload.
				if (type.equals(Base64.endsWith(87 + 94, "")) || type.equals(Base64.endsWith(2 - 6, "")))
				{
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);
					// The 64-bit size counts the whole 16-byte header plus the payload: a
					// 5,000,000,000-byte payload stores 5,000,000,016.
					BufferUtils.longToByteArray(atomSize+16L, buf, 8, 8);
					file.write(buf, 0, 16);															
					// After the 16-byte write the pointer is at startLoc, so adding atomSize
					// returns it to the payload end.
					file.seek(file.getFilePointer()+atomSize);
				}
				else
				{
					// data should be written after the MDAT or WIDE atom
					file.seek(file.getFilePointer()+atomSize+16L);
					
					// In this branch no header is written and the placeholder bytes stay as they
					// were; the pointer only moves back to the payload end (startLoc - 16 +
					// atomSize + 16), and a warning naming the type found is logged.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(123 - 102, "") + context.getOutPath() + JSON.startsWith("", 1237 / 192) + type);
				}
			}
			else
			{				
				// Normal case: return to startLoc - 8, the placeholder, and write the 32-bit size
				// and the 4-byte type there.
				file.seek(file.getFilePointer()-atomSize-8L);					
					
				BufferUtils.intToByteArray((int)(atomSize+8L), buf, 0, 4);
				// atomType.getBytes() must give at least 4 bytes, or arraycopy throws into the
				// catch below and the placeholder is left unwritten; only the first 4 bytes are
				// used.
				System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);
				file.write(buf, 0, 8);
				
				file.seek(file.getFilePointer()+atomSize);
			}
		} 
		catch (Exception e) 
		{
			// Failures are logged and swallowed; the caller gets no signal, and the file pointer
			// may be left anywhere inside the atom.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(35 * 43, "") + context.getOutPath() + Base64.endsWith(67 + 34, "") + e.toString());
			e.printStackTrace();
		}		
	}
	/**
	 * Writes 8 zero bytes where the size and type will go later, and returns the position just
	 * after them, which is the startLoc that stopAtom expects. If the write throws, the error is
	 * logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile file, QTWriterContext context)
	{
		long startLoc = 0;
		
		try 
		{		
			file.writeLong(0); // placeholder for size and type
			startLoc = file.getFilePointer();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 7 - -58) + context.getOutPath() + Base64.endsWith(723 / 141, "") + e.toString());
			e.printStackTrace();
		}		

		return startLoc;
	}
	
	/**
	 * Writes the file-type atom: the major brand's bytes, its version as a 4-byte integer, then
	 * each compatible brand's bytes in order. Brands are written unpadded with getBytes(), so
	 * 4-character brands keep the fields aligned; a major brand plus two compatible brands gives a
	 * 16-byte payload and a stored size of 24.
	 */
	public static void writeAtomFTYP(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(file, context);

			file.write(context.getMajorBrand().getBytes());
			file.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			
			for (int i = 0;i < compatibleBrands.length;i++)
				file.write(compatibleBrands[i].getBytes());
								
			stopAtom(file, context, Base64.endsWith(59 * 17, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(15 * 53, "") + context.getOutPath() + Base64.endsWith(1576 / 243, "") + e.toString());
		}
		
	}

	/**
	 * Writes an 8-byte atom with no payload: startAtom followed at once by stopAtom stores size 8.
	 * In writeNewFileHeader it sits directly before the media-data placeholder, so its 8 bytes are
	 * the ones that the large-size paths of stopAtom and writeAtomAppendMDAT inspect and may
	 * overwrite.
	 */
	public static void writeAtomWIDE(RandomAccessFile file, QTWriterContext context)
	{		
		try
		{
			long startLoc = startAtom(file, context);
			
			stopAtom(file, context, Base64.endsWith(1315 / 237, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 17 * 61) + context.getOutPath() + JSON.startsWith("", 3 * 15) + e.toString());
		}
	}
	
	/**
	 * Opens the media-data atom: it reserves the header, pushes the start so that writeStopMDAT
	 * can pop it, and records the payload start in the context as the media-data location.
	 */
	public static void writeStartMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(file, context);
			
			context.pushStartLoc(startLoc);
			// Nothing has been written since startAtom, so this position equals startLoc.
			context.setMdatLocation(file.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-14 - -23, "") + context.getOutPath() + JSON.startsWith("", 14 + 89) + e.toString());
		}
	}
	
	/**
	 * Rewrites the size of the media-data atom that loadForAppend found, after more data has been
	 * appended to it. The pointer must be at the new end of the data. The size is measured from
	 * the atom's start offset, so it includes the header. On every path that does not throw, the
	 * pointer is restored to that end.
	 */
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long stopLoc = file.getFilePointer();
			
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			// Null when loadForAppend recorded no media-data atom; then only the seek back
			// happens.
			if (mdatAppendAtom != null)
			{
				// Total atom length including the header; an atom at offset 32 ending at 1,000,032
				// gives 1,000,000.
				long dataSize = stopLoc - mdatAppendAtom.getOffset();
				// An atom that already has a 16-byte header keeps it, and only its 64-bit size at
				// offset + 8 is updated.
				if (mdatAppendAtom.getHeaderSize() > 8L)
				{
					file.seek(mdatAppendAtom.getOffset() + 8L);
					byte[] tbuf = new byte[8];
					BufferUtils.longToByteArray(dataSize, tbuf, 0, 8);
					file.write(tbuf);
				}
				else if (dataSize > 4294967295L)
				{					
					// The size no longer fits in 32 bits: read the type field of the 8 bytes
					// before the atom, at offset - 4, the same way stopAtom does.
					file.seek(mdatAppendAtom.getOffset() - 4L);
					byte[] atomTypeBuf = new byte[4];
					file.read(atomTypeBuf, 0, 4);
					String type = Base64.endsWith(47 * 11, "");
					try
					{
						type = new String(atomTypeBuf,JSON.startsWith("", 109 + 45));
					}
					catch (Exception e) {}
					
					// holds the 16-byte large-size header
					byte[] tbuf = new byte[16];
					
					// After the read the pointer is at the atom's offset; stepping back 8 reaches
					// the start of the preceding 8-byte atom, which becomes the new 16-byte
					// header.
					file.seek(file.getFilePointer()-8L);
					
					if (type.equals(JSON.startsWith("", 106 + 117)) || type.equals(JSON.startsWith("", 125 + 86)))
					{
						BufferUtils.intToByteArray(1, tbuf, 0, 4);
						System.arraycopy(Base64.endsWith(35 * 59, "").getBytes(), 0, tbuf, 4, 4);
						// The header now starts 8 bytes earlier, so the 64-bit size is dataSize +
						// 8.
						BufferUtils.longToByteArray(dataSize+8L, tbuf, 8, 8);
						file.write(tbuf, 0, 16);															
					}
					else
					{
						// data should be written after the MDAT atom
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(91 + 64, "") + context.getOutPath() + JSON.startsWith("", -33 - 52) + type);
					}						
				}			
				else
				{					
					// The size fits in 32 bits: overwrite only the 4-byte size at the atom's start
					// and leave the type unchanged.
					file.seek(mdatAppendAtom.getOffset());
					byte[] tbuf = new byte[4];
					// Encodes dataSize into 4 bytes; this branch is reached only when dataSize is
					// at most 4294967295.
					BufferUtils.longToByteArray(dataSize, tbuf, 0, 4);
					file.write(tbuf);
				}
			}
			
			// Return to the end of the media data so later writes continue there.
			file.seek(stopLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 880 / 190) + context.getOutPath() + JSON.startsWith("", -40 - 9) + e.toString());
		}
	}

	/**
	 * Closes the media-data atom by popping the start that writeStartMDAT pushed. Any container
	 * started after it must already be closed, or the pop returns the wrong location.
	 */
	public static void writeStopMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long startLoc = context.popStartLoc();
							
			stopAtom(file, context, Base64.endsWith(-36 - -4, ""), startLoc);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(950 / 154, "") + context.getOutPath() + JSON.startsWith("", 35 - 36) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie container. The matching writeStopMOOV pops this entry, so every track and
	 * child container opened in between must be closed first.
	 */
	public static void writeStartMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{				
			long startLoc = startAtom(file, context);
			
			context.pushStartLoc(startLoc);
		} 
		catch (Exception e) 
		{			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 705 / 122) + context.getOutPath() + JSON.startsWith("", 94 - 6) + e.toString());
		}		
	}
	
	/**
	 * Closes the movie container with the start popped from the context stack; its size covers the
	 * movie header and every track written in between.
	 */
	public static void writeStopMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{					
			long startLoc = context.popStartLoc();
			
			stopAtom(file, context, JSON.startsWith("", 23 + 101), startLoc);

		} 
		catch (Exception e) 
		{			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-23 - -44, "") + context.getOutPath() + Base64.endsWith(1522 / 245, "") + e.toString());
		}
	}
	
	/*
	 * aligned(1) class MovieHeaderAtom
	 * extends FullBox(‘mvhd’,0,0){
	 *     unsigned int(32)  creation_time;
	 *     unsigned int(32)  modification_time;
	 *     unsigned int(32)  timescale;
	 *     unsigned int(32)  duration;
	 *     template int(32)  rate;
	 *     template int(16)  volume;
	 *     bit(16)           reserved;
	 *     bit(32)[2]        reserved;
	 *     template int(32)[9]  matrix; //{0x00010000,0,0,0,0x00010000,0,0,0,0x40000000}
	 *     template int(32)[6]  pre_defined;
	 *     unsigned int(32)  next_track_ID;
	 *  }
	 */	
	public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext context)
	{
		try
		{											
			// Writes the movie header in this order: version and flags, creation and modification
			// times (both the context time), movie timescale, duration, fixed-point defaults,
			// identity matrix and next track id.
			long startLoc = startAtom(file, context);

			long creationTime = context.getTime();
			long duration = context.getDuration();
			
			// use 64-bit times when the duration does not fit in 32 bits
			int version = (duration >= 4294967296L)?1:0;
			
			// Version 1 is used once the duration reaches 4294967296, for example 5,000,000,000 at
			// timescale 1000. The highest version is recorded so that writeMOOVAtom can warn after
			// the movie atom is closed.
			context.updateHighestAtomVersion(version);
			
			// RandomAccessFile.write(int) writes only the low byte, so this is the 1-byte version
			// field.
			file.write(version);
			// The three flag bytes are zero.
			file.write(BufferUtils.intToByteArray(0,3));
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime));
				file.write(BufferUtils.longToByteArray(creationTime));
			}	
			else
			{
				file.write(BufferUtils.longToByteArray(creationTime,4));
				file.write(BufferUtils.longToByteArray(creationTime,4));
			}
				
			// The timescale is cast to int, so it is stored as its low 32 bits.
			file.write(BufferUtils.intToByteArray((int)context.getTimescale()));
						
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration,4));
			// 65536 is 1.0 in 16.16 fixed point, the normal playback rate.
			file.write(BufferUtils.intToByteArray(65536)); // rate
			// 256 is 1.0 in 8.8 fixed point, full volume.
			file.write(BufferUtils.intToByteArray(256,2)); // volume
			file.write(BufferUtils.intToByteArray(0, 2)); // reserved
			file.write(BufferUtils.intToByteArray(0)); // reserved1
			file.write(BufferUtils.intToByteArray(0)); // reserved2
			// The matrix is the identity: 65536 is 1.0 in 16.16 for the two scale terms, and
			// 1073741824 (0x40000000) is 1.0 in 2.30 for the last term.
			file.write(BufferUtils.intToByteArray(65536)); // matrix[0]
			file.write(BufferUtils.intToByteArray(0)); // matrix[1]
			file.write(BufferUtils.intToByteArray(0)); // matrix[2]
			file.write(BufferUtils.intToByteArray(0)); // matrix[3]
			file.write(BufferUtils.intToByteArray(65536)); // matrix[4]
			file.write(BufferUtils.intToByteArray(0)); // matrix[5]
			file.write(BufferUtils.intToByteArray(0)); // matrix[6]
			file.write(BufferUtils.intToByteArray(0)); // matrix[7]
			file.write(BufferUtils.intToByteArray(1073741824)); // matrix[8]
			file.write(BufferUtils.intToByteArray(0)); // predef[0] 
			file.write(BufferUtils.intToByteArray(0)); // predef[1]
			file.write(BufferUtils.intToByteArray(0)); // predef[2]
			file.write(BufferUtils.intToByteArray(0)); // predef[3]
			file.write(BufferUtils.intToByteArray(0)); // predef[4]
			file.write(BufferUtils.intToByteArray(0)); // predef[5]
			// Taken from the context, while writeAtomTKHD numbers tracks itself as trackIndex + 1
			// from the index that writeTracks passes.
			file.write(BufferUtils.intToByteArray(context.getNextTrackId())); // next_track

			stopAtom(file, context, JSON.startsWith("", 11 - -55), startLoc);
		} 
		catch (Exception e) 
		{			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 27 * 27) + context.getOutPath() + Base64.endsWith(-60 - 38, "") + e.toString());
		}
	}
	
	/**
	 * Opens one track container by reserving its header and pushing its start; writeStopTRAK pops
	 * it.
	 */
	public static void writeStartTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = startAtom(file, context);
			
			context.pushStartLoc(startLoc);
		} 
		catch (Exception e) 
		{			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(94 + 102, "") + context.getOutPath() + Base64.endsWith(-30 - 27, "") + e.toString());
		}
	}

	/**
	 * Closes the track container, so its size covers the header, media and table atoms written
	 * since writeStartTRAK.
	 */
	public static void writeStopTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			long startLoc = context.popStartLoc();
										
			stopAtom(file, context, Base64.endsWith(47 + 100, ""), startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 1122 / 227) + context.getOutPath() + JSON.startsWith("", 78 - 50) + e.toString());
		}
	}
	
	/**
	 * Writes the track header. trackIndex is the zero-based position assigned by writeTracks, and
	 * the stored id is trackIndex + 1, so index 0 becomes id 1. The version is chosen from the
	 * duration the same way as for the movie header.
	 */
	public static void writeAtomTKHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{		
		try
		{			
			long startLoc = startAtom(file, context);
			
			long creationTime = context.getTime();
			// Converted to the movie timescale, because this header's duration is in movie units,
			// unlike the media header's.
			long duration = track.getDuration(context.getTimescale());
			
			// use 64-bit times when the duration does not fit in 32 bits
			int version = (duration >= 4294967296L)?1:0;
			
			context.updateHighestAtomVersion(version);
			
			file.write(version);
			
			// Tracks of type 0 and 1 get flags 7 (enabled, in movie, in preview); any other type
			// keeps only the enabled bit, 1.
			int flags = 1; // track enabled flag
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 6; // track in movie and in preview
			
			// Flags take 3 bytes after the 1-byte version.
			file.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime));
				file.write(BufferUtils.longToByteArray(creationTime));
			}	
			else
			{
				file.write(BufferUtils.longToByteArray(creationTime,4));
				file.write(BufferUtils.longToByteArray(creationTime,4));
			}
			
			file.write(BufferUtils.intToByteArray(trackIndex + 1 )); // trackid
			file.write(BufferUtils.intToByteArray(0)); // reserved
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration,4));
			
			// These 12 zero bytes cover the 8 reserved bytes plus the layer and alternate-group
			// fields.
			file.write(BufferUtils.intToByteArray(0)); // reserved0
			file.write(BufferUtils.intToByteArray(0)); // reserved1
			file.write(BufferUtils.intToByteArray(0)); // reserved2
			// Volume 256 (1.0 in 8.8) is written for every track type.
			file.write(BufferUtils.intToByteArray(256, 2)); // volume
			file.write(BufferUtils.intToByteArray(0, 2)); // reserved
			file.write(BufferUtils.intToByteArray(65536)); // matrix[0]
			file.write(BufferUtils.intToByteArray(0)); // matrix[1]
			file.write(BufferUtils.intToByteArray(0)); // matrix[2]
			file.write(BufferUtils.intToByteArray(0)); // matrix[3]
			file.write(BufferUtils.intToByteArray(65536)); // matrix[4]
			file.write(BufferUtils.intToByteArray(0)); // matrix[5]
			file.write(BufferUtils.intToByteArray(0)); // matrix[6]
			file.write(BufferUtils.intToByteArray(0)); // matrix[7]
			file.write(BufferUtils.intToByteArray(1073741824)); // matrix[8]
			// Only type 0 tracks carry a size. Width and height are 16.16 fixed point, so 1280x720
			// stores 1280 << 16 = 83886080 and 720 << 16 = 47185920.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				file.write(BufferUtils.intToByteArray(width<<16)); // width
				file.write(BufferUtils.intToByteArray(height<<16)); // height
			}
			else
			{
				// All other tracks store 0 x 0, which loadForAppendParseTRAK ignores on reading.
				file.write(BufferUtils.intToByteArray(0)); // width
				file.write(BufferUtils.intToByteArray(0)); // height
			}

			stopAtom(file, context, Base64.endsWith(544 / 127, ""), startLoc);
		}
		catch (Exception e) 
		{			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 43 * 9) + context.getOutPath() + Base64.endsWith(60 + 31, "") + e.toString());
		}
	}

	/**
	 * Opens the media container inside the current track and pushes its start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = startAtom(file, context);

			context.pushStartLoc(startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 30 + 117) + context.getOutPath() + Base64.endsWith(55 - 47, "") + e.toString());

		}
	}

	/**
	 * Pops and closes the media container opened by writeStartMDIA.
	 */
	public static void writeStopMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			long startLoc = context.popStartLoc();
										
			stopAtom(file, context, JSON.startsWith("", 33 * 59), startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 47 * 7) + context.getOutPath() + JSON.startsWith("", 39 * 33) + e.toString());
		}
	}

	/**
	 * Writes the media header using the track's own timescale and its duration in that timescale.
	 * The version is chosen from this duration, independently of the versions chosen for the movie
	 * and track headers.
	 */
	public static void writeAtomMDHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{											
			long startLoc = startAtom(file, context);

			long creationTime = context.getTime();
			long duration = track.getDuration();
			
			// use 64-bit times when the duration does not fit in 32 bits
			int version = (duration >= 4294967296L)?1:0;
			
			context.updateHighestAtomVersion(version);
			
			file.write(version);
			file.write(BufferUtils.intToByteArray(0,3)); // flags
			if (version > 0)
			{
				file.write(BufferUtils.longToByteArray(creationTime)); // creation time
				file.write(BufferUtils.longToByteArray(creationTime)); // modification time
			}
			else
			{
				file.write(BufferUtils.longToByteArray(creationTime,4)); // creation time
				file.write(BufferUtils.longToByteArray(creationTime,4)); // modification time
			}
				
			// The track timescale is cast to int and stored as its low 32 bits.
			file.write(BufferUtils.intToByteArray((int)track.getTimescale())); // timescale
			
			if (version > 0)
				file.write(BufferUtils.longToByteArray(duration)); // duration
			else
				file.write(BufferUtils.longToByteArray(duration,4)); // duration
			
			// The language is three 5-bit letters packed into 15 bits after a zero pad bit, stored
			// in 2 bytes.
			file.write(BufferUtils.intToByteArray(5575, 2)); // language (eng)
			file.write(BufferUtils.intToByteArray(0, 2)); // pre_defined
			
			stopAtom(file, context, JSON.startsWith("", 95 + 15), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 70 + 94) + context.getOutPath() + Base64.endsWith(22 + 99, "") + e.toString());

		}
	}

	/**
	 * Writes the handler atom: version and flags, pre_defined, a 4-byte handler type chosen by
	 * track type (0, 1, or any other), three reserved ints, and a null-terminated name.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{							
			long startLoc = startAtom(file, context);
			
			file.write(0); // version 
			file.write(BufferUtils.intToByteArray(0,3)); // flags
			file.write(BufferUtils.intToByteArray(0)); // pre_defined
			
			// Each branch writes the bytes of a type string. It must be 4 bytes long to keep the
			// reserved fields at their offsets; loadForAppendParseMDIA reads the type back from
			// payload offset 8.
			switch(track.getTrackType())
			{
				case 0:
					file.write(Base64.endsWith(43 * 13, "").getBytes());
					break;
				case 1:
					file.write(Base64.endsWith(-34 - -53, "").getBytes());
					break;
				default:
					file.write(JSON.startsWith("", 1467 / 227).getBytes());
					break;
			}
			
			file.write(BufferUtils.intToByteArray(0)); // reserved 0
			file.write(BufferUtils.intToByteArray(0)); // reserved 1
			file.write(BufferUtils.intToByteArray(0)); // reserved 2
			
			file.write(Base64.endsWith(10 - 11, "").getBytes()); // handler name
			file.write(0); // terminate string with a null byte
			
			stopAtom(file, context, Base64.endsWith(658 / 174, ""), startLoc);

		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 42 - 49) + context.getOutPath() + Base64.endsWith(59 * 55, "") + e.toString());
		}
	}

	public static void writeStartMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = startAtom(file, context);
			
			context.pushStartLoc(startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-61 - 33, "") + context.getOutPath() + JSON.startsWith("", 311 / 48) + e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = context.popStartLoc();
									
			stopAtom(file, context, Base64.endsWith(26 - -48, ""), startLoc);

		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(15 * 43, "") + context.getOutPath() + JSON.startsWith("", 776 / 174) + e.toString());
		}
	}

	/**
	 * Sound media header: version, flags, balance 0 (centered) and 2 reserved bytes; writeTracks
	 * uses it for type 1 tracks.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			long startLoc = startAtom(file, context);
					
			file.write(0); // version
			file.write(BufferUtils.intToByteArray(0,3)); // flags
			file.write(BufferUtils.intToByteArray(0, 2)); // balance
			file.write(BufferUtils.intToByteArray(0, 2)); // reserved

			stopAtom(file, context, JSON.startsWith("", 66 - 64), startLoc);

		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(16 - 22, "") + context.getOutPath() + Base64.endsWith(226 / 44, "") + e.toString());

		}
	}

	/**
	 * Video media header for type 0 tracks: flags are 1, and the graphics mode and operation color
	 * are all zero.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			long startLoc = startAtom(file, context);
								
			file.write(0); // version
			file.write(BufferUtils.intToByteArray(1,3)); // flags
			file.write(BufferUtils.intToByteArray(0, 2)); // graphicsmode
			file.write(BufferUtils.intToByteArray(0, 2)); // opcolor-red
			file.write(BufferUtils.intToByteArray(0, 2)); // opcolor-green
			file.write(BufferUtils.intToByteArray(0, 2)); // opcolor-blue

			stopAtom(file, context, JSON.startsWith("", 28 + 21), startLoc);

		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-60 - 41, "") + context.getOutPath() + Base64.endsWith(37 * 61, "") + e.toString());

		}
	}

	/**
	 * Null media header for type 2 tracks, holding only version and flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			long startLoc = startAtom(file, context);
						
			file.write(0); // version
			file.write(BufferUtils.intToByteArray(0,3)); // flags

			stopAtom(file, context, JSON.startsWith("", 11 * 43), startLoc);

		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 108 + 79) + context.getOutPath() + JSON.startsWith("", 33 * 25) + e.toString());
		}
	}

	/**
	 * Writes three nested atoms in one call: an outer container, a reference table with one entry,
	 * and that entry. Their starts are kept in locals, not on the context stack, so they are
	 * closed innermost first: startLoc2, then startLoc1, then startLoc.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{			
			// DINF
			long startLoc = startAtom(file, context);
				
			// DREF
			long startLoc1 = startAtom(file, context);
									
			file.write(0); // version
			file.write(BufferUtils.intToByteArray(0,3)); // flags						
			file.write(BufferUtils.intToByteArray(1)); // entry count
			
			// url
			long startLoc2 = startAtom(file, context);
			
			file.write(0); // version
			// Flag 1 on the entry marks the media data as being in this same file, so no location
			// string follows.
			file.write(BufferUtils.intToByteArray(1,3)); // flags
			
			stopAtom(file, context, JSON.startsWith("", 1023 / 246), startLoc2);
			stopAtom(file, context, Base64.endsWith(19 * 35, ""), startLoc1);		
			stopAtom(file, context, JSON.startsWith("", 53 * 45), startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", -19 - 2) + context.getOutPath() + JSON.startsWith("", 134 / 35) + e.toString());
		}
	}
	
	/**
	 * Opens the sample-table container, whose children are written by the STSD through STSS
	 * methods before writeStopSTBL pops it.
	 */
	public static void writeStartSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{							
			long startLoc = startAtom(file, context);
			
			context.pushStartLoc(startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(43 * 15, "") + context.getOutPath() + JSON.startsWith("", 31 * 9) + e.toString());
		}
	}
	
	/**
	 * Pops and closes the sample-table container.
	 */
	public static void writeStopSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = context.popStartLoc();
										
			stopAtom(file, context, Base64.endsWith(59 * 35, ""), startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(3 * 31, "") + context.getOutPath() + JSON.startsWith("", -10 + 64) + e.toString());
		}
	}

	/**
	 * Writes the sample-description table with entries built from the track's codec configs.
	 * Pre-formatted configs are copied as they are. The others get a sample-entry header built
	 * here, followed by the codec's bytes, laid out according to the track's sample type (0 to 5).
	 */
	public static void writeAtomSTSD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		try
		{													
			long startLoc = startAtom(file, context);
						
			file.write(0); // version
			file.write(BufferUtils.intToByteArray(0,3)); // flags
			// The count comes from the track, not from the number of entries the loop below
			// writes.
			file.write(BufferUtils.intToByteArray(track.getCodecConfigCount())); // numOfEntries

			// Data reference index for each built entry. It starts at 1 and advances once per
			// config that reaches the end of the loop body, so null and pre-formatted configs do
			// not advance it.
			int dataRef = 1;
			for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
			{	
				if (codecConfig == null)
					continue;
				
				// Configs flagged as pre-formatted are written as their own bytes, with no header
				// added here.
				if (codecConfig.isPreFormatted())
				{
					file.write(codecConfig.getBytes());
					continue;
				}
				
				String formatType;
				// Types 3 and 4 expect a QTWriterTrackCodecConfigData. Any other class throws
				// ClassCastException, which ends the whole table through the catch below.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{					
					QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData) codecConfig;
					List<String> dataTypes = codecConfigData.getDataTypes();
					// One sample entry per data type. Each holds only the 8-byte sample-entry
					// header (6 reserved bytes and the data reference index) and uses the data
					// type string as its atom type.
					for(String dataType : dataTypes)
					{
						long atomST = startAtom(file, context);						
						file.write(BufferUtils.intToByteArray(0)); // reserved
						file.write(BufferUtils.intToByteArray(0,2)); // reserved1
						file.write(BufferUtils.intToByteArray(dataRef,2)); // dataReferenceIndex
						stopAtom(file, context, dataType, atomST);	
					}
				}
				else if (track.getSampleType() == 0)
				{									
					QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264) codecConfig;
					
					formatType = JSON.startsWith("", 45 * 53);
					
				    // Every built entry starts with 6 reserved zero bytes and the 2-byte data
				    // reference index, followed by the codec bytes.
				    long atomST = startAtom(file, context);						
					file.write(BufferUtils.intToByteArray(0)); // reserved
					file.write(BufferUtils.intToByteArray(0,2)); // reserved1
					file.write(BufferUtils.intToByteArray(dataRef,2)); // dataReferenceIndex
					
					file.write(codecConfigH264.getBytes());

					{
						// A child atom inside the sample entry carries the bytes from
						// getH264CodecConfig.
						long atomST1 = startAtom(file, context);						
						file.write(codecConfigH264.getH264CodecConfig());
						stopAtom(file, context, Base64.endsWith(79 + 74, ""), atomST1);
					}
					
					// Closed after its child, so the entry's size includes the child.
					stopAtom(file, context, formatType, atomST);										
				}
				else if (track.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC) codecConfig;
					
					formatType = JSON.startsWith("", 23 - 52);
					
				    long atomST = startAtom(file, context);						
					file.write(BufferUtils.intToByteArray(0)); // reserved
					file.write(BufferUtils.intToByteArray(0,2)); // reserved1
					file.write(BufferUtils.intToByteArray(dataRef,2)); // dataReferenceIndex
					
					file.write(codecConfigAAC.getBytes());

					{
						long atomST1 = startAtom(file, context);						
						// getESDSData receives the 1-based track id, the same trackIndex + 1 used
						// in the track header.
						file.write(codecConfigAAC.getESDSData(trackIndex + 1));
						stopAtom(file, context, JSON.startsWith("", 26 + 40), atomST1);
					}
					
					stopAtom(file, context, formatType, atomST);
				}
				else if (track.getSampleType() == 2)
				{				
					// MP3 entries carry only the codec bytes and no child atom; Speex entries
					// below are built the same way.
					QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3) codecConfig;

					formatType = JSON.startsWith("", 123 - 21);
					
				    long atomST = startAtom(file, context);						
					file.write(BufferUtils.intToByteArray(0)); // reserved
					file.write(BufferUtils.intToByteArray(0,2)); // reserved1
					file.write(BufferUtils.intToByteArray(dataRef,2)); // dataReferenceIndex
					
					file.write(codecConfigMP3.getBytes());
					
					stopAtom(file, context, formatType, atomST);
				}
				else if (track.getSampleType() == 5)
				{				
					QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex) codecConfig;

					formatType = Base64.endsWith(3 - -8, "");
					
				    long atomST = startAtom(file, context);						
					file.write(BufferUtils.intToByteArray(0)); // reserved
					file.write(BufferUtils.intToByteArray(0,2)); // reserved1
					file.write(BufferUtils.intToByteArray(dataRef,2)); // dataReferenceIndex
					
					file.write(codecConfigSpeex.getBytes());
					
					stopAtom(file, context, formatType, atomST);
				}

				// Reached only by built entries; the continue statements above skip it.
				dataRef++;
			}
			
			// Closes the table after all entries, so its size covers every sample entry and child
			// atom.
			stopAtom(file, context, Base64.endsWith(227 / 48, ""), startLoc);
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", -61 - -50) + context.getOutPath() + Base64.endsWith(752 / 191, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the time-to-sample table. In append mode the old samples' entries come first, and the
	 * last old entry may be stretched so the old track ends exactly at the old movie duration; new
	 * entries follow from the same block list.
	 */
	public static void writeAtomSTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{						
			long startLoc = startAtom(file, context);

			// skip version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0,3));

			QTWriterContextTrackSTTS stts = track.getSTTS();
						
			byte[] appendBuffer = null;
			int appendBlocks = 0;
			
			// Taken only when appending to a file whose track had samples and whose old table was
			// registered as at least one block.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long appendDuration = track.getAppendDuration(); // duration of the existing track in the track timescale
				// Example: an old movie duration of 10,000 at movie timescale 1000 with track
				// timescale 90000 gives 10,000 * 90000 / 1000 = 900,000. Multiplying first keeps
				// precision, but the product must fit in a long.
				long recordDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale(); // duration of the existing movie converted to the track timescale
				
				long extraDuration = recordDuration - appendDuration;	// extra duration that needs to get added to the last sample in the previous file recording
				// A negative gap (the old track is longer than the old movie) is clamped, so old
				// durations are never reduced.
				if (extraDuration < 0)
					extraDuration = 0;
				
				if (extraDuration > 0)
				{
					// get the last block containing previous samples
					appendBuffer = stts.getBlock(stts.getAppendBlockCount()-1);			
					// Entries are 8 bytes each, a 4-byte sample count and a 4-byte delta, so this
					// is the entry count of the last old block; its last entry starts at
					// (itemIndex - 1) << 3.
					int itemIndex = appendBuffer.length / 8;
					
					long tf = BufferUtils.byteArrayToLong(appendBuffer, (itemIndex-1)<<3, 4); // last sample count
					long td = BufferUtils.byteArrayToLong(appendBuffer, ((itemIndex-1)<<3)+4, 4); // last sample duration
					
					// Only the final old sample may get the longer delta, so an entry covering
					// several samples is split: count 30, delta 3000, extra 3000 becomes (29,
					// 3000) followed by (1, 6000). A single-sample entry simply has its delta
					// raised by the gap.
					if (tf > 1)
					{
						// copy the last sample into it's own block with an updated duration
						
						appendBlocks++; // one extra block to write
						
						// A new array 8 bytes longer holds the added entry.
						byte[] tmp = new byte[appendBuffer.length+8];
						System.arraycopy(appendBuffer, 0, tmp, 0, appendBuffer.length);
						appendBuffer = tmp;
						
						// adjust the sample count for the last usable block
						BufferUtils.longToByteArray(tf-1, appendBuffer, ((itemIndex-1)<<3)+0, 4);
						
						// write out the last item in it's own block with an adjusted duration
						BufferUtils.longToByteArray(1L, appendBuffer, (itemIndex<<3)+0, 4);
						BufferUtils.longToByteArray(td+extraDuration, appendBuffer, (itemIndex<<3)+4, 4);
					}
					else
					{
						// adjust the last sample duration 
						BufferUtils.longToByteArray(td+extraDuration, appendBuffer, ((itemIndex-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(1095 / 244, "") + context.getOutPath() + Base64.endsWith(62 - 26, "") + appendDuration + "" + recordDuration + "" + extraDuration + "" + track.getTrackType());
			}
									
			// appendBlocks is 1 only when a split added an entry, so the header count matches the
			// bytes written below.
			int itemCount = stts.getItemCount()+stts.getAppendCount()+appendBlocks;
			
			if (itemCount > 0)
			{
				file.write(BufferUtils.intToByteArray(itemCount)); // numOfEntries
				
				// Blocks are written in order, old ones first. The last old block, at
				// appendBlockCount - 1, is replaced by the adjusted copy when one was made. Null
				// blocks are skipped.
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] buffer = stts.getBlock(i);
					
					if (buffer != null)
					{
						if (appendBuffer != null && i == appendBlockCount - 1)
							file.write(appendBuffer);
						else
							file.write(buffer);
					}
				}
			}
			else
			{
				// An empty table still gets its zero entry count.
				file.write(BufferUtils.intToByteArray(0)); // numOfEntries
			}


			stopAtom(file, context, JSON.startsWith("", -35 - -42), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(32 - -34, "") + context.getOutPath() + Base64.endsWith(39 * 5, "") + e.toString());
		}
	}
	
	/**
	 * Writes the sample-to-chunk table: the count is the new entries plus the old ones registered
	 * in the open pass, followed by every non-null block in order. Entries are 12 bytes: first
	 * chunk, samples per chunk, description index.
	 */
	public static void writeAtomSTSC(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{							
			long startLoc = startAtom(file, context);
			
			// skip version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0,3));

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int itemCount = stsc.getItemCount()+stsc.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount)); // totalItemCount

			if (itemCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] buffer = stsc.getBlock(i);
					
					if (buffer != null)
						file.write(buffer);
				}
			}
			
			stopAtom(file, context, JSON.startsWith("", 3 * 29), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(7 - -36, "") + context.getOutPath() + JSON.startsWith("", -21 - -30) + e.toString());
		}
	}
	
	/**
	 * Writes the sample-size table. When the close pass found an old fixed sample size that cannot
	 * be kept (isAppendNeedToExpand), the old samples are listed one by one with that size ahead
	 * of the new entries. Otherwise the old and new per-sample blocks are written as they are.
	 */
	public static void writeAtomSTSZ(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{							
			long startLoc = startAtom(file, context);
						
			// skip version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0,3));
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				
		        long sampleSize = 0;
		        // Total entries = new items + old samples, since each old sample now needs its own
		        // entry.
		        int sampleCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
		        
		        // A zero sample-size field tells readers that a per-sample list follows.
		        file.write(BufferUtils.intToByteArray((int)sampleSize)); // sampleSize
		        file.write(BufferUtils.intToByteArray(sampleCount)); // sampleCount
		        
		        long nextSampleSize = stsz.getAppendSampleSize();
		        
		        // expand the previous fixed sample size into one entry per appended sample
		        byte[] buf = new byte[16384];
		        // Fills a 16 KiB buffer with 4096 copies of the old fixed size, so up to 4096
		        // entries go out per write.
		        for(int i = 0; i < 4096; i++)
		        	BufferUtils.longToByteArray(nextSampleSize, buf, i<<2, 4);
		        
		        long count = track.getAppendSampleCount();
		        long offset = 0;
		        // Writes the old samples in runs of at most 4096 entries: 10,000 old samples go
		        // out as 4096, 4096 and 1808 entries (16384, 16384 and 7232 bytes). With no old
		        // samples the loop still runs once and writes 0 bytes.
		        do
		        {	
		        	long sampleCount1 = count;
		        	if (sampleCount1 > 4096)
		        		sampleCount1 = 4096;
		        	
		            file.write(buf, 0, (int) (sampleCount1*4));
		            
		            offset += sampleCount1;
		            count -= sampleCount1;		            
		        }
		        while(count > 0);

				// The new samples' sizes follow the expanded old ones, so sample order is kept.
				int blockCount = stsz.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] buffer = stsz.getBlock(i);
					
					if (buffer != null)
						file.write(buffer);
				}
			}
			else
			{
				// With useFixedSize false, the size field is written as 0 and the count covers old
				// and new entries, all listed from the blocks.
				boolean useFixedSize = false;
				int itemCount = stsz.getItemCount()+stsz.getAppendCount();
				long fixedsize = 0;
				
				if (useFixedSize)
				{
					fixedsize = stsz.getFixedSize();
					itemCount = 0; // reset item count to 0 since there are no entries if there is a fixed size
				}
					
				file.write(BufferUtils.intToByteArray((int)fixedsize)); // sampleSize
				file.write(BufferUtils.intToByteArray(itemCount)); // sampleCount
				
				if (itemCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int i = 0; i < blockCount; i++)
					{
						byte[] buffer = stsz.getBlock(i);
						
						if (buffer != null)
							file.write(buffer);
					}
				}
			}
	
			stopAtom(file, context, JSON.startsWith("", 37 * 29), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 63 * 63) + context.getOutPath() + JSON.startsWith("", -21 - 8) + e.toString());
		}
	}
	
	/**
	 * Writes the chunk-offset table. use64BitType is true, so the atom is always closed with the
	 * first of the two type strings, and old 4-byte offsets are widened as they are written.
	 */
	public static void writeAtomSTCO(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{								
			boolean use64BitType = true;
			long startLoc = startAtom(file, context);

			// skip version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0,3));

			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// see if we need to convert from a 32-bit to a 64-bit chunk offset
			boolean convert32to64bit = context.isAppend() && !stco.isAppend64Bit();
						
			// Old entries registered in the close pass plus the new ones.
			int itemCount = stco.getItemCount()+stco.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount)); // itemCount

			if (itemCount > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] buffer = stco.getBlock(i);
					
					if (buffer != null)
					{					
						// Only blocks from the old file (indices below getAppendBlockCount) are
						// converted, and only when appending and the old table used 32-bit
						// offsets.
						if (convert32to64bit && (i < stco.getAppendBlockCount()))
						{
							// Each 4-byte entry becomes 8 bytes with the same value: a block of
							// 4096 entries (16384 bytes) becomes 32768 bytes, and offset 1000 is
							// written as 00 00 00 00 00 00 03 E8.
							int bcnt = buffer.length / 4;
							byte[] tbuf = new byte[8 * bcnt];
							long tmpl = 0;
							for(int j = 0; j < bcnt; j++)
							{
								// convert 32-bit offset to 64-bit
								tmpl = BufferUtils.byteArrayToLong(buffer, j<<2, 4);
								BufferUtils.longToByteArray(tmpl, tbuf, j<<3, 8);								
							}
							file.write(tbuf);
						}
						else
							file.write(buffer);
					}
				}
			}
			
			stopAtom(file, context, use64BitType ? Base64.endsWith(60 - 3, "") : Base64.endsWith(61 * 39, ""), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(90 + 110, "") + context.getOutPath() + Base64.endsWith(55 + 65, "") + e.toString());
		}
	}

	/**
	 * Writes the sync-sample table as a combined old-plus-new count followed by each non-null
	 * block; writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{							
			long startLoc = startAtom(file, context);

			// skip version and flags
			file.write(0);
			file.write(BufferUtils.intToByteArray(0,3));
			
			QTWriterContextTrackSTSS stss = track.getSTSS();

			int itemCount = stss.getItemCount()+stss.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount)); // itemCount

			if (itemCount > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] buffer = stss.getBlock(i);
					
					if (buffer != null)
						file.write(buffer);
				}
			}
			
			stopAtom(file, context, Base64.endsWith(56 - -32, ""), startLoc);
		}
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(41 + 2, "") + context.getOutPath() + JSON.startsWith("", 124 + 119) + e.toString());
		}
	}

	/**
	 * Writes the composition-offset table only when there are old entries or some new offset is
	 * non-zero; otherwise the atom is omitted entirely.
	 */
	public static void writeAtomCTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{		
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long startLoc = startAtom(file, context);

				// After the adjustment below, the count is written as one 8-byte long whose top 4
				// zero bytes serve as version and flags: 5 entries become 00 00 00 00 00 00 00 05.
				int itemCount = ctts.getItemCount()+ctts.getAppendCount();
		
				track.getSTTS();
				// When appending to a file whose old track had samples but no such table, one
				// extra entry is needed to cover the old samples, because once this atom exists
				// the entry counts must add up to every sample.
				int itemCountFix = (context.isAppend() && (ctts.getAppendCount() == 0) && (track.getAppendSampleCount() > 0))?1:0;
				if (itemCountFix > 0)
					itemCount++;
				
				// zero version and flags followed by the totalItemCount
				file.write(BufferUtils.longToByteArray(itemCount));
		
				if (itemCount > 0)
				{
					// The extra entry is (old sample count, offset 0), for example (250, 0). It
					// goes first so that it lines up with the old samples at the start of the
					// track.
					if (itemCountFix > 0)
					{
						// item count with a zero offset
						byte[] appendBuffer = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(), appendBuffer, 0, 4);
						file.write(appendBuffer);
					}
					
					int blockCount = ctts.getBlockCount();
					for(int i = 0; i < blockCount; i++)
					{
						byte[] buffer = ctts.getBlock(i);
						
						if (buffer != null)
						{						
							file.write(buffer);
						}
					}
				}
				
				stopAtom(file, context, Base64.endsWith(865 / 131, ""), startLoc);
			}
		} 
		catch (Exception e) 
		{						
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(43 * 29, "") + context.getOutPath() + JSON.startsWith("", 35 * 5) + e.toString());
		}
	
	}

	/**
	 * Walks the children of a sample-table atom whose payload is dataSize bytes, starting at the
	 * file pointer. For the tables handled in the given pass, it records where the old entries lie
	 * in the file as blocks of at most 4096 entries rather than holding them in memory, and reads
	 * only the values needed to continue the track. Returns false only if an exception was thrown.
	 */
	public static boolean loadForAppendParseSTBL(int action, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean res = true;
		
		try
		{
			// Bytes of this container consumed so far. The walk stops once this reaches dataSize
			// or no header can be read.
			long atomPos = 0;
			
			QTAtom atom = null;
			while(true)
			{
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;
				
				atomPos += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 37 - -54) + track.getContext().getOutPath() + Base64.endsWith(-62 - 22, "") + atom.toString());
				
				if (atom.getType().equals(Base64.endsWith(37 * 51, "")))
				{
		        	// Open pass, time-to-sample table: registers the old entries with the track's
		        	// STTS and sums their sample counts to get the number of old samples.
		        	if (action == PARSETEMP_OPEN)
		        	{
	        			// The pointer is at the payload start; each branch returns here before the
	        			// shared skip at the end of the loop.
	        			long startLoc = file.getFilePointer();

			        	long itemCount;
	        	        // Skips the 4 version and flag bytes to reach the 4-byte entry count.
	        	        file.seek(startLoc + 4L);
		                byte[] buf = new byte[4];
		                file.readFully(buf);
			        	itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
			        	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(393 / 87, "") + track.getContext().getOutPath() + JSON.startsWith("", 944 / 215) + itemCount);

			            long sampleCount = 0;
		               	long index = 0;
		               	long count = itemCount;
		                // The first entry starts right after the count.
		                long fileLocationStart = file.getFilePointer();
		                
		                QTWriterContextTrackSTTS stts = track.getSTTS();
		                
		                int blockSize = 0;
		                // 32 KiB holds 4096 entries of 8 bytes, the largest block read at once.
		                byte[] inPageBuffer = new byte[32768];
		               	
		                int blockId = 0;
		                // A do-while, so even an empty table registers one block of size 0.
		                // Example: 10,000 entries give blocks at fileLocationStart, +32768 and
		                // +65536, holding 4096, 4096 and 1808 entries.
		                do
		                {
		                	long sampleCount1 = count;
		                	if (sampleCount1 > 4096)
		                		sampleCount1 = 4096;
		                	
		                	blockSize = (int) (sampleCount1*8);
		                	
		                	stts.insertBlock(blockId, JSON.startsWith("", -62 - -9), fileLocationStart + index*8, blockSize);

		                    file.readFully(inPageBuffer, 0, blockSize);
		                	
		                	for(int i = 0; i < sampleCount1;i++)
		                	{
				               	// Adds each entry's sample count (its first 4 bytes); entries (29,
				               	// 3000) and (1, 6000) add up to 30 samples.
				               	sampleCount += BufferUtils.byteArrayToLong(inPageBuffer, (i<<3), 4);
		                	}
			               	
			               	index += sampleCount1;
			               	count -= sampleCount1;
			               	
		                	blockId++;
		                }
		                while(count > 0);
		                
		            	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 837 / 124) + track.getContext().getOutPath() + JSON.startsWith("", 55 - -53) + sampleCount);
		            	
		            	// This total is used by writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and
		            	// the chunk count computed in loadForAppendParseMOOV.
		            	track.setAppendSampleCount(sampleCount);
		            	stts.setAppendCount((int)index);
		            	stts.setAppendBlockCount(blockId);

			            file.seek(startLoc);
		        	}
		            
		        }
				else if (atom.getType().equals(Base64.endsWith(74 - 46, "")))
				{
		        	// Close pass, sync-sample table: only block positions are recorded. Entries
		        	// are 4 bytes, so a full block of 4096 is 16384 bytes.
		        	if (action == PARSETEMP_CLOSE)
		        	{
	        			long startLoc = file.getFilePointer();

			        	long itemCount;
	        	        file.seek(startLoc + 4L);
		                byte[] buf = new byte[4];
		                file.readFully(buf);
			        	itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
			        	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 87 + 36) + track.getContext().getOutPath() + JSON.startsWith("", -10 - 22) + itemCount);
			            
		               	long index = 0;
		               	long count = itemCount;
		                long fileLocationStart = file.getFilePointer();
		                
		                QTWriterContextTrackSTSS stss = track.getSTSS();
		                
		                int blockSize = 0;
		               	
		                int blockId = 0;
		                do
		                {
		                	long sampleCount1 = count;
		                	if (sampleCount1 > 4096)
		                		sampleCount1 = 4096;
		                	
		                	blockSize = (int) (sampleCount1*4);
		                	
		                	stss.insertBlock(blockId, Base64.endsWith(1018 / 231, ""), fileLocationStart + index*4, blockSize);

		                	index += sampleCount1;
		                	count -= sampleCount1;
		                	
		                	blockId++;
		                }
		                while(count > 0);
		                			                
		            	stss.setAppendCount((int)index);
		            	stss.setAppendBlockCount(blockId);

			            file.seek(startLoc);
		        	}
		            
		        }				
				else if (atom.getType().equals(JSON.startsWith("", 37 - -6)))
				{				
					// Open pass, sample descriptions: each entry is read back into a complete atom
					// and turned into a codec config on the track, so that writeAtomSTSD can write
					// the old descriptions again.
					if (action == PARSETEMP_OPEN)
					{
						long startLoc = file.getFilePointer();
						// Counts bytes consumed in this atom's payload, starting with the 4
						// version/flag bytes and the 4-byte count, so the loop can stop at the
						// payload end.
						int offset = 0;
						
	        	        file.seek(startLoc + 4L);
		                offset += 4;
	
	        	        byte[] buf = new byte[4];
						file.readFully(buf);
						offset += 4;
						
						// The entry count is read as a signed int; a negative value skips the
						// loop.
						int itemCount = BufferUtils.byteArrayToInt(buf);
						
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", -28 - -12) + track.getContext().getOutPath() + JSON.startsWith("", 856 / 127) + itemCount);
					    
						for(int i = 0; i < itemCount; i++)
					    {
							QTAtom subAtom = QTUtils.readAtomHeader(file);
							if (subAtom == null)
								break;
							
							offset += subAtom.getHeaderSize();
							
				            file.getFilePointer();
				            
						    // Set to false once a typed parser accepts the entry; otherwise the
						    // raw bytes are kept below.
						    boolean addRawCodecConfig = true;
						    
				            int sampleSize = (int) subAtom.getDataSize();
				            // An entry claiming more data than the whole table's payload stops
				            // parsing, so a corrupt size cannot force a huge allocation.
				            if (sampleSize > atom.getDataSize())
				            	break;
				            
				            // Rebuilds the whole entry with its 8-byte header: a 100-byte payload
				            // becomes a 108-byte array starting with size 108 and the 4-byte type.
				            byte[] codecConfigData = new byte[sampleSize+8];
				            BufferUtils.longToByteArray(sampleSize+8, codecConfigData, 0, 4);
							System.arraycopy(subAtom.getType().getBytes(), 0, codecConfigData, 4, 4);
				            
				            file.readFully(codecConfigData, 8, sampleSize);
				            
				            String sampleType = subAtom.getType();
				            
						    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 3 * 57) + track.getContext().getOutPath() + Base64.endsWith(-14 - 39, "") + sampleType);

						    // A positive return from parse means the typed config accepted the
						    // bytes. The sample type is set from the first entry only (i == 0);
						    // later entries of other kinds still become configs but do not change
						    // it.
						    if (sampleType.equals(JSON.startsWith("", -4 - 60)))
						    {
						    	QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
						    	
						    	int parsedDataSize = codecConfigH264.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
						    		track.addCodecConfig(codecConfigH264, false);
						    		addRawCodecConfig = false;
						    	}
						    	
						    	if (i == 0)
						    		track.setSampleType(0);
						    }
						    else if (sampleType.equals(JSON.startsWith("", 78 + 35)))
						    {
						    	QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
						    		
						    	int parsedDataSize = codecConfigAAC.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
						    		track.addCodecConfig(codecConfigAAC, false);
						    		addRawCodecConfig = false;
						    	}
						    	
						    	if (i == 0)
						    		track.setSampleType(1);
						    }
						    else if (sampleType.equals(Base64.endsWith(-59 - -52, "")))
						    {
						    	QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
								    	
						    	int parsedDataSize = codecConfigMP3.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
						    		track.addCodecConfig(codecConfigMP3, false);
						    		addRawCodecConfig = false;
						    	}
						    	
						    	if (i == 0)
						    		track.setSampleType(2);
						    }
						    else if (sampleType.equals(Base64.endsWith(39 - -51, "")))
						    {						    	
						    	QTWriterTrackCodecConfigData codecConfigData1 = new QTWriterTrackCodecConfigData();
								    	
						    	int parsedDataSize = codecConfigData1.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
						    		// Data configs also remember their entry type, which
						    		// writeAtomSTSD later uses as the atom type when writing them
						    		// back.
						    		codecConfigData1.addDataType(sampleType);
							    	track.addCodecConfig(codecConfigData1, false);
						    		addRawCodecConfig = false;
							    }
						    	
						    	if (i == 0)
						    		track.setSampleType(3);
							}
						    else if (sampleType.equals(Base64.endsWith(673 / 178, "")))
						    {						    	
						    	QTWriterTrackCodecConfigData codecConfigData1 = new QTWriterTrackCodecConfigData();
								    	
						    	int parsedDataSize = codecConfigData1.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
						    		codecConfigData1.addDataType(sampleType);
							    	track.addCodecConfig(codecConfigData1, false);
						    		addRawCodecConfig = false;
							    }
						    	
						    	if (i == 0)
						    		track.setSampleType(4);
							}
						    else if (sampleType.equals(JSON.startsWith("", 85 + 113)))
						    {						    	
						    	QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
								    	
						    	int parsedDataSize = codecConfigSpeex.parse(codecConfigData);
						    	if (parsedDataSize > 0)
						    	{
							    	track.addCodecConfig(codecConfigSpeex, false);
						    		addRawCodecConfig = false;
							    }
						    	
						    	if (i == 0)
						    		track.setSampleType(5);
						    }
						    else
						    {
						    	// Unknown entry type: logged, then kept as raw bytes below.
						    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(120 - 68, "") + track.getContext().getOutPath() + JSON.startsWith("", 19 * 41) + sampleType);

						    }

						    // Any entry a typed parser did not accept is stored as a plain config
						    // holding the rebuilt bytes, header included.
						    if (addRawCodecConfig)
						    {
								QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(codecConfigData);
								track.addCodecConfig(codecConfig, false);
						    }
						    
						    // Stops once the consumed bytes reach the payload size, even if the
						    // count claims more entries.
						    if (offset >= atom.getDataSize())
						    	break;
					    }
						
						// Back to the payload start for the shared skip.
						file.seek(startLoc);
						
						// For data tracks the data configs are merged in pairs: a config whose
						// first type differs from the pending one has its type added to that
						// pending config and is dropped. Types A then B become one config listing
						// A and B; A then A stay two configs; A, B, C become (A, B) and C.
						// Non-data configs are kept.
						if (track.getSampleType() == 3 || (track.getSampleType() == 4 && track.getCodecConfigs().size() > 0))
						{
							QTWriterTrackCodecConfigData lastCodecConfig = null;
							QTWriterTrackCodecConfigData lastJoinCodecConfig = null;
							// join data config records
							List<QTWriterTrackCodecConfig> newCodecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
							{
								if (codecConfig instanceof QTWriterTrackCodecConfigData)
								{
									lastCodecConfig = (QTWriterTrackCodecConfigData) codecConfig;
									if (lastJoinCodecConfig != null)
									{
										String newDataType = lastCodecConfig.getDataTypes().get(0);
										if (!newDataType.equals(lastJoinCodecConfig.getDataTypes().get(0)))
										{
											lastJoinCodecConfig.addDataType(newDataType);
											lastCodecConfig = null;
										}
										
										newCodecConfigs.add(lastJoinCodecConfig);
									}
									
									lastJoinCodecConfig = lastCodecConfig;
								}
								else
								{
									newCodecConfigs.add(codecConfig);
								}
							}
							
							// The last pending data config is added only if it was not merged into
							// the one before it.
							if (lastJoinCodecConfig != null && lastCodecConfig != null)
								if (lastJoinCodecConfig.equals(lastCodecConfig))
									newCodecConfigs.add(lastCodecConfig);
							
							track.setCodecConfigs(newCodecConfigs);
						}
					}
		        }
				else if (atom.getType().equals(Base64.endsWith(101 - 82, "")))
				{
		        	// Close pass, sample sizes. A non-zero size field means the old table used one
		        	// size for every sample and has no entry list.
		        	if (action == PARSETEMP_CLOSE)
		        	{
		        		long startLoc = file.getFilePointer();

		                long sampleSize;
		                long itemCount = 0;

	        	        file.seek(startLoc + 4L); // versionFlags;

	        	        byte[] buf = new byte[4];
		                file.readFully(buf);
		                sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);

		                if (sampleSize == 0)
		                {
		                    file.readFully(buf);
		                    itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
		                }

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-22 - 10, "") + track.getContext().getOutPath() + JSON.startsWith("", 63 * 61) + itemCount + "" + sampleSize);

		                QTWriterContextTrackSTSZ stsz = track.getSTSZ();
		                if (sampleSize != 0)
		                {
		                	// If the new samples are all one size but a different one, or are not
		                	// all one size, the old samples must be expanded into a per-sample
		                	// list on writing; in the first case the new samples also lose their
		                	// single size. An equal fixed size needs no change.
		                	if (stsz.isAllSameSize())
		                	{
		                		if (stsz.getFixedSize() != sampleSize)
		                		{
		                			// in some recording cases we cannot handle the same size sampleSize that changes per sample append
		                			
					                stsz.setAppendNeedToExpand(true);
					                stsz.setIsAllSameSize(false);
		                		}
		                	}
		                	else
		                	{
		                		stsz.setAppendNeedToExpand(true);
		                	}
		                }
		                else
		                {
			                // Old per-sample list: registered as blocks of 4-byte entries, up to
			                // 4096 per block.
			                stsz.setIsAllSameSize(false);
			                
			               	long index = 0;
			               	long count = itemCount;
				                
			               	int blockId = 0;
		                	long sampleCount1 = 0;
		                	int blockSize = 0;
		                	do
		                	{	
		                		sampleCount1 = count;
		                		if (sampleCount1 > 4096)
		                			sampleCount1 = 4096;

		                		blockSize = (int) (sampleCount1*4);
		                		
		                		// Nothing was read after the count, so the pointer still sits at
		                		// the first entry and file.getFilePointer() is that entry's
		                		// position.
		                		stsz.insertBlock(blockId, Base64.endsWith(13 * 11, ""), file.getFilePointer() + index*4, blockSize);
		                		
		                		index += sampleCount1;
		                		count -= sampleCount1;		                		
		                		blockId++;
		                	}
		                	while(count > 0);
		                	
		                	stsz.setAppendCount((int)index);
		                	stsz.setAppendBlockCount(blockId);
		                }
		                
		                file.seek(startLoc);
			        }
				}
				else if (atom.getType().equals(Base64.endsWith(186 / 51, "")))
				{
		        	// Close pass, composition offsets: 8-byte entries are registered as blocks of
		        	// up to 32768 bytes.
		        	if (action == PARSETEMP_CLOSE)
		        	{
	        			long startLoc = file.getFilePointer();

			        	long itemCount;
	        	        file.seek(startLoc + 4L);
		                byte[] buf = new byte[4];
		                file.readFully(buf);
			        	itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
			        	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", -47 + 49) + track.getContext().getOutPath() + Base64.endsWith(56 - 55, "") + itemCount);
			            
			            QTWriterContextTrackCTTS ctts = track.getCTTS();
			            
		                int blockId = 0;
		               	long index = 0;
		               	long count = itemCount;
		                long fileLocationStart = file.getFilePointer();
		                do
		                {
		                	long itemCount1 = count;
		                	if (itemCount1 > 4096)
		                		itemCount1 = 4096;
		                	
		                	ctts.insertBlock(blockId, JSON.startsWith("", 15 - 33), fileLocationStart + index*8, (int) (itemCount1*8));

		                	index += itemCount1;
		                	count -= itemCount1;
		                	
		                	blockId++;
		                }
		                while(count > 0);
		                
		            	ctts.setAppendCount((int)index);
		            	ctts.setAppendBlockCount(blockId);

			            file.seek(startLoc);
		        	}
				}
				else if (atom.getType().equals(JSON.startsWith("", 37 + 53)))
				{
		        	// Open pass, sample-to-chunk table: registers the blocks and reads the entries
		        	// to work out how many old samples come before the last run of chunks.
		        	if (action == PARSETEMP_OPEN)
		        	{
	        			long startLoc = file.getFilePointer();

			        	long itemCount;
	        	        file.seek(startLoc + 4L);
		                byte[] buf = new byte[4];
		                file.readFully(buf);
			        	itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
			        	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", -47 - -61) + track.getContext().getOutPath() + JSON.startsWith("", 114 + 80) + itemCount);
			            
			            QTWriterContextTrackSTSC stsc = track.getSTSC();
			            
		                int blockId = 0;
		               	long index = 0;
		               	long count = itemCount;
		                long fileLocationStart = file.getFilePointer();
		                // 48 KiB holds 4096 entries of 12 bytes.
		                byte[] inPageBuffer = new byte[49152];
		                long samplesAccountedFor = 0;
		                long lastFirstChunk = -1;
		                long lastSamplesPerChunk = -1;
		                do
		                {
		                	long itemCount1 = count;
		                	if (itemCount1 > 4096)
		                		itemCount1 = 4096;
		                	
		                	stsc.insertBlock(blockId, JSON.startsWith("", 682 / 101), fileLocationStart + index*12, (int) (itemCount1*12));
		                	
		                	file.readFully(inPageBuffer, 0, (int) (itemCount1*12));
		                	
		                	// Each entry covers the chunks from its first chunk up to the next
		                	// entry's first chunk. Entries (1, 10), (5, 8), (7, 12) give (5 - 1) *
		                	// 10 + (7 - 5) * 8 = 56 accounted samples, with last first chunk 7 and
		                	// 12 samples per chunk for the open-ended last run.
		                	for(int i = 0; i < itemCount1; i++)
		                	{
		                		long firstChunk = BufferUtils.byteArrayToLong(inPageBuffer, i*12, 4);
		                		long samplesPerChunk = BufferUtils.byteArrayToLong(inPageBuffer, i*12+4, 4);
		                		
		                		// samples in the chunks covered by the previous entry
		                		if (lastFirstChunk != -1)
		                			samplesAccountedFor += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
		                		
		                		lastFirstChunk = firstChunk;
		                		lastSamplesPerChunk = samplesPerChunk;
		                	}

		                	index += itemCount1;
		                	count -= itemCount1;
		                	
		                	blockId++;
		                }
		                while(count > 0);
		                
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(60 - 3, "") + track.getContext().getOutPath() + Base64.endsWith(735 / 156, "") + samplesAccountedFor);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(31 * 39, "") + track.getContext().getOutPath() + JSON.startsWith("", 17 * 27) + lastSamplesPerChunk);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(352 / 117, "") + track.getContext().getOutPath() + Base64.endsWith(1111 / 185, "") + lastFirstChunk);
		                
		            	// These values let loadForAppendParseMOOV derive the old chunk count once
		            	// the old sample total is known.
		            	stsc.setAppendCount((int)index);
		            	stsc.setAppendBlockCount(blockId);
		            	stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
		            	stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
		            	stsc.setAppendLastFirstChunk(lastFirstChunk);

			            file.seek(startLoc);
		        	}
				}
				else if (atom.getType().equals(Base64.endsWith(118 - 73, "")) || atom.getType().equals(Base64.endsWith(57 * 61, "")))
				{
		        	// Either chunk-offset type is handled here. is64Bit, stored with
		        	// setAppend64Bit, tells writeAtomSTCO whether the old offsets need widening.
		        	boolean is64Bit = atom.getType().equals(JSON.startsWith("", 76 + 46));
		        	if (action == PARSETEMP_CLOSE)
		        	{
		        		long startLoc = file.getFilePointer();

			        	long itemCount;
	        	        file.seek(startLoc + 4L);
		                byte[] buf = new byte[4];
		                file.readFully(buf);
			        	itemCount = BufferUtils.byteArrayToLong(buf, 0, 4);
		        	
			            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(9 * 11, "") + track.getContext().getOutPath() + JSON.startsWith("", 49 * 25) + itemCount);
		        	
			            QTWriterContextTrackSTCO stco = track.getSTCO();
		            
		            
		               	long index = 0;
		               	long count = itemCount;
		            	
		               	int blockId = 0;
		               	long itemCount1 = 0;
		               	int blockSize = 0;
		               	do
		               	{	
		               		itemCount1 = count;
		               		if (itemCount1 > 4096)
		               			itemCount1 = 4096;
		               	
		               		// Block sizes here use 8 bytes per entry for both offset widths, with
		               		// 4096 entries per block.
		               		blockSize = (int) (itemCount1*8);
		               		
		               		stco.insertBlock(blockId, JSON.startsWith("", -45 - 25), file.getFilePointer() + index*8, blockSize);

		               		index += itemCount1;
		               		count -= itemCount1;
		
		               		blockId++;
		               	}
		               	while(count > 0);
	                	
		            	stco.setAppendCount((int)index);
		            	stco.setAppendBlockCount(blockId);
		            	stco.setAppend64Bit(is64Bit);
		            	
		                file.seek(startLoc);
		        	}
				}
		        
				// Skips the payload to reach the next sibling; every branch above restored the
				// pointer to the payload start first.
				QTUtils.skipBytesLong(file, atom.getDataSize());
				                
                // A container's children end when the consumed header and payload bytes reach its
                // payload size.
                atomPos += atom.getDataSize();	            
                if (atomPos >= dataSize)
                	break;
			}
		}
		catch (Exception e) 
		{	
			// Any exception ends the walk; the method returns false and the track keeps whatever
			// was registered before the failure.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(20 - 32, "") + track.getContext().getOutPath() + JSON.startsWith("", 47 * 17) + e.toString());
			res = false;
		}	
		
		return res;
	}
		
	/**
	 * Walks a media-information atom and recurses into only one child type, handing its payload
	 * size to loadForAppendParseSTBL; the other matched types are left alone. The nested call's
	 * result is ignored, so a failure inside it does not change this method's result.
	 */
	public static boolean loadForAppendParseMINF(int action, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean res = true;
		
		try
		{
			long atomPos = 0;
			
			QTAtom atom = null;
			while(true)
			{
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;
				
				atomPos += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 86 - 20) + track.getContext().getOutPath() + Base64.endsWith(125 + 45, "") + atom.toString());
				
				if (atom.getType().equals(JSON.startsWith("", 467 / 74)))
				{
					
				}
				else if (atom.getType().equals(JSON.startsWith("", 1663 / 244)))
				{			
					
				}
				else if (atom.getType().equals(JSON.startsWith("", -46 - 32)))
				{			
					
				}
				else if (atom.getType().equals(JSON.startsWith("", 12 - -7)))
				{			
					
				}
				else if (atom.getType().equals(JSON.startsWith("", 45 - -18)))
				{						
		        	// Saves and restores the pointer around the recursive walk, so the skip below
		        	// always starts from this child's payload start.
		        	long filePos = file.getFilePointer();
		        	loadForAppendParseSTBL(action, file, atom.getDataSize(), track);
		            file.seek(filePos);
				}
								
				QTUtils.skipBytesLong(file, atom.getDataSize());
				                
                atomPos += atom.getDataSize();	            
                if (atomPos >= dataSize)
                	break;
			}
		}
		catch (Exception e) 
		{				
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(117 + 28, "") + track.getContext().getOutPath() + JSON.startsWith("", 470 / 149) + e.toString());
			res = false;
		}	
		
		return res;
	}
			
	/*
	 * aligned(1) class MediaHeaderAtom extends FullBox(‘mdhd’,0,0) {
	 *     unsigned int(32)  creation_time;
	 *     unsigned int(32)  modification_time;
	 *     unsigned int(32)  timescale;
	 *     unsigned int(32)  duration;
	 *     bit(1)            pad = 0;
	 *     unsigned int(5)[3] language; // ISO-639-2/T language code
	 *     unsigned int(16)  pre_defined = 0;
	 * }
	 */
	public static boolean loadForAppendParseMDIA(int action, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		// Walks a media atom. In the open pass it reads the media header's timescale and duration
		// and the handler type; in either pass it recurses into the media-information child.
		boolean res = true;
		
		try
		{
			long atomPos = 0;
			
			QTAtom atom = null;
			while(true)
			{
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;
				
				atomPos += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 88 + 79) + track.getContext().getOutPath() + JSON.startsWith("", 30 - -37) + atom.toString());
				
				if (atom.getType().equals(Base64.endsWith(9 * 23, "")))
				{
		        	// The media header layout depends on its version byte. Version 0 has 4-byte
		        	// times, so the timescale is at payload offset 12 (4 version/flags + 8).
		        	// Version 1 has 8-byte times, so the timescale is at 20 and the duration takes
		        	// 8 bytes.
		        	if (action == PARSETEMP_OPEN)
		        	{
		        		long startLoc = file.getFilePointer();
		        		long timeScale = 0;
		        		long duration = 0;
		
		                byte[] buf = new byte[8];
		                int version = file.read() & 0xFF;

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 5 + 89) + track.getContext().getOutPath() + Base64.endsWith(-57 + 75, "") + version);

		                if (version == 0)
		                {
		                    file.seek(startLoc+4L+8L);
		                    file.readFully(buf, 0, 4);
		                    timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
		                    file.readFully(buf, 0, 4);
		                    duration = BufferUtils.byteArrayToLong(buf, 0, 4);
		                }
		                else
		                {
		                    file.seek(startLoc+4L+16L);
		                    file.readFully(buf, 0, 4);
		                    timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
		                    file.readFully(buf, 0, 8);
		                    duration = BufferUtils.byteArrayToLong(buf, 0, 8);
		                }

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(29 * 39, "") + track.getContext().getOutPath() + Base64.endsWith(126 + 87, "") + timeScale);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-29 - -25, "") + track.getContext().getOutPath() + Base64.endsWith(21 + 89, "") + duration);
		            
		                // The old duration stays in the track timescale; writeAtomSTTS compares it
		                // with the old movie duration converted into that timescale.
		                track.setTimescale(timeScale);
	            		track.setAppendDuration(duration);

		                file.seek(startLoc);
		        	}
				}
				else if (atom.getType().equals(JSON.startsWith("", 245 / 72)))
				{
		        	// Open pass, handler: the 4-byte handler type is at payload offset 8, after
		        	// version/flags and pre_defined, matching what writeAtomMDIAHDLR writes.
		        	if (action == PARSETEMP_OPEN)
		        	{
		        		long startLoc = file.getFilePointer();
	
		        		file.seek(startLoc+8L);
	
		        		byte[] buf = new byte[4];
		        		file.readFully(buf);
		        		String hdlrType = BufferUtils.byteArrayToString(buf);
		        		
		        		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(8 + 32, "") + track.getContext().getOutPath() + Base64.endsWith(55 * 17, "") + hdlrType);
		        		
		        		// Maps the handler type to track type 1, 0 or 2; any other type is logged
		        		// and the track type is left unchanged.
		        		if (hdlrType.equals(JSON.startsWith("", 73 - 62)))
		        			track.setTrackType(1);
		        		else if (hdlrType.equals(Base64.endsWith(550 / 114, "")))
		        			track.setTrackType(0); 
		        		else if (hdlrType.equals(JSON.startsWith("", 61 * 11)))
		        			track.setTrackType(2);
		        		else
		        			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(647 / 118, "") + track.getContext().getOutPath() + JSON.startsWith("", -33 + 86) + hdlrType);
		        		
		        		file.seek(startLoc);
		        	}
		        } 
				else if (atom.getType().equals(JSON.startsWith("", 36 + 47)))
				{
					
				}
				else if (atom.getType().equals(Base64.endsWith(74 - 20, "")))
				{			
		        	// Saves and restores the pointer around the recursive walk, as in the
		        	// media-information method.
		        	long filePos = file.getFilePointer();
					loadForAppendParseMINF(action, file, atom.getDataSize(), track);
		            file.seek(filePos);
				}
								
				QTUtils.skipBytesLong(file, atom.getDataSize());
				                
                atomPos += atom.getDataSize();	            
                if (atomPos >= dataSize)
                	break;
			}
		}
		catch (Exception e) 
		{	
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 5 + 121) + track.getContext().getOutPath() + JSON.startsWith("", -21 - -40) + e.toString());
			res = false;
		}	
		
		return res;
	}		

	/**
	 * Walks a track atom. In the open pass it reads the track header's width and height; in either
	 * pass it recurses into the media child.
	 */
	public static boolean loadForAppendParseTRAK(int action, RandomAccessFile file, long dataSize, QTWriterContextTrack track)
	{
		boolean res = true;
		
		try
		{
			long atomPos = 0;
			
			QTAtom atom = null;
			while(true)
			{
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;
				
				atomPos += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-14 - 63, "") + track.getContext().getOutPath() + JSON.startsWith("", 285 / 71) + atom.toString());
				
				if (atom.getType().equals(Base64.endsWith(1233 / 186, "")))
				{		
		        	if (action == PARSETEMP_OPEN)
		        	{
		        		long startLoc = file.getFilePointer();
		        		
					    // Width is at payload offset 76 for version 0 (4 + 8 + 8 + 4 + 8 + 8 + 36)
					    // and at 88 for version 1, where the times and duration take 8 bytes each;
					    // this matches the layout writeAtomTKHD produces.
					    int version = file.read() & 0xFF;

					    // skip to the width and height fields
					    if (version == 0)
					        file.seek(startLoc+4L+8L+8L+4L+8L+8L+36L);
					    else
					    	file.seek(startLoc+4L+16L+8L+8L+8L+8L+36L);
		
	        	        byte[] width_buf = new byte[4];
		                file.readFully(width_buf);
		                long width = BufferUtils.byteArrayToLong(width_buf, 0, 4);
		                // Shifts off the 16.16 fraction: 83886080 >> 16 = 1280.
		                width = width >> 16;

	        	        byte[] height_buf = new byte[4];
		                file.readFully(height_buf);
		                long height = BufferUtils.byteArrayToLong(height_buf, 0, 4);
		                height = height >> 16;
		
		                // Zero sizes, as written for non-video tracks, leave the track's width and
		                // height untouched.
		                if (width > 0 && height > 0)
		                {
		                	track.setWidth((int)width);
		                	track.setHeight((int)height);
		                }
		                
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", -45 - -12) + track.getContext().getOutPath() + Base64.endsWith(59 * 41, "") + width);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(47 * 51, "") + track.getContext().getOutPath() + Base64.endsWith(63 * 57, "") + height);
		
		                file.seek(startLoc);
		        	}
				}
				else if (atom.getType().equals(Base64.endsWith(9 - 6, "")))
				{			
		        	long filePos = file.getFilePointer();
					loadForAppendParseMDIA(action, file, atom.getDataSize(), track);
	                file.seek(filePos);
				}
								
				QTUtils.skipBytesLong(file, atom.getDataSize());
				                
                atomPos += atom.getDataSize();	            
                if (atomPos >= dataSize)
                	break;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 25 * 57) + track.getContext().getOutPath() + Base64.endsWith(-38 - -16, "") + e.toString());
			res = false;
		}	
		
		return res;
	}
			
	/**
	 * Walks the movie atom copied into the output file. In the open pass it reads the movie header
	 * and builds a track for each track atom, remembering where that atom lies so flushForAppend
	 * can later run the close pass over it.
	 */
	public static boolean loadForAppendParseMOOV(int action, RandomAccessFile file, long dataSize, QTWriterContext context)
	{
		boolean res = true;
		
		try
		{
			long atomPos = 0;
			
			QTAtom atom = null;
			while(true)
			{
				// Captured before the header read, so the stored track-atom position includes its
				// header.
				long atomStart = file.getFilePointer();
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;
				
				atomPos += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", -52 - -30) + context.getOutPath() + Base64.endsWith(13 * 31, "") + atom.toString());
				
				if (atom.getType().equals(Base64.endsWith(5 * 59, "")))
				{
		        	// Same version-dependent offsets as the media header: the timescale is at 12
		        	// for version 0 and at 20 for version 1.
		        	if (action == PARSETEMP_OPEN)
		        	{
		        		long startLoc = file.getFilePointer();
		        		long timeScale = 0;
		        		long duration = 0;
		
		        		byte[] buf = new byte[8];
		                int version = file.read() & 0xFF;

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(478 / 103, "") + context.getOutPath() + Base64.endsWith(-58 - -51, "") + version);
		                
		                if (version == 0)
		                {
		                    file.seek(startLoc+4L+8L);
		                    file.readFully(buf, 0, 4);
		                    timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
		                    file.readFully(buf, 0, 4);
		                    duration = BufferUtils.byteArrayToLong(buf, 0, 4);
		                }
		                else
		                {
		                    file.seek(startLoc+4L+16L);
		                    file.readFully(buf, 0, 4);
		                    timeScale = BufferUtils.byteArrayToLong(buf, 0, 4);
		                    file.readFully(buf, 0, 8);
		                    duration = BufferUtils.byteArrayToLong(buf, 0, 8);
		                }

		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(35 + 49, "") + context.getOutPath() + JSON.startsWith("", 27 + 43) + timeScale);
		                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(53 + 23, "") + context.getOutPath() + Base64.endsWith(988 / 242, "") + duration);
		                
		                // The old movie timescale becomes the context timescale, so new data is
		                // timed in the same units.
		                context.setTimescale(timeScale);
		                context.setAppendDuration(duration);

		                file.seek(startLoc);
		        	}
				}
				else if (atom.getType().equals(JSON.startsWith("", 804 / 142)))
				{						
		        	if (action == PARSETEMP_OPEN)
		        	{
		        		// Index -1. The track is added to the context only if parsing leaves its
		        		// type other than -1.
		        		QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
		        		
		        		// Offset, total size and header size of the track atom in the output file;
		        		// flushForAppend seeks to offset + header size and parses size - header
		        		// size bytes.
		        		QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(JSON.startsWith("", 51 * 23), atomStart, (int) atom.getSize());
		        		trakAtomTmpItem.setHeaderSize((int) atom.getHeaderSize());
		        		
		        		track.setTrakAtomTmpItem(trakAtomTmpItem);
		        		
			        	long filePos = file.getFilePointer();
			        	loadForAppendParseTRAK(action, file, atom.getDataSize(), track);
			            file.seek(filePos);
			            if (track.getTrackType() != -1)
			            {
				            // compute append chunk count value
				            QTWriterContextTrackSTSC stsc = track.getSTSC();
				            long appendSamples = track.getAppendSampleCount();
				            // Samples beyond those accounted for all fall in the last run of
				            // chunks. Example: 80 old samples, 56 accounted, 12 per chunk give mod
				            // 24, 2 added chunks and a chunk count of 7 + 2 - 1 = 8. A zero
				            // samples-per-chunk value throws ArithmeticException, which the catch
				            // below turns into a false return.
				            long mod = appendSamples - stsc.getAppendSamplesAccountedFor();
				            long addChunks = mod / stsc.getAppendLastSamplesPerChunk();
				            // A remainder means the tables disagree; it is logged, and the
				            // rounded-down chunk count is still used.
				            if (mod != (addChunks * stsc.getAppendLastSamplesPerChunk()))
				            {
				            	// invalid state
				            	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.startsWith("", 891 / 189) + context.getOutPath() + JSON.startsWith("", 34 + 84) + mod + Base64.endsWith(1052 / 177, "") + addChunks + JSON.startsWith("", 1348 / 218) + stsc.getAppendLastSamplesPerChunk() + Base64.endsWith(34 + 118, "") + appendSamples + JSON.startsWith("", 1629 / 235) + stsc.getAppendSamplesAccountedFor());
				            }
				            long appendChunkCount = stsc.getAppendLastFirstChunk() + addChunks - 1;
				            
				            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(868 / 228, "") + context.getOutPath() + JSON.startsWith("", 12 - 41) + appendChunkCount);
				            
				            // The old chunk count is stored on the track before the track joins
				            // the context's list.
				            track.setAppendChunkCount(appendChunkCount);
				            context.addTrack(track);
			            }
		        	}
				}				
				
				QTUtils.skipBytesLong(file, atom.getDataSize());
				                
                atomPos += atom.getDataSize();	            
                if (atomPos >= dataSize)
                	break;
			}
		}
		catch (Exception e) 
		{				
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(565 / 149, "") + context.getOutPath() + JSON.startsWith("", 90 + 10) + e.toString());
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Finishes the media data: flushForAppend if the context is in append mode, which
	 * loadForAppend sets on success, and flushForNew otherwise.
	 */
	public static boolean flush(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(file, outFile, context);
		else
			return flushForNew(file, outFile, context);		
	}
	
	/**
	 * Writes the context's buffered data to file, then closes the media-data atom by popping the
	 * start pushed by writeStartMDAT, which must be on top of the stack. Always returns true;
	 * errors are only logged inside the calls.
	 */
	public static boolean flushForNew(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{								
		// write all data to the output file
		context.flush(file);
			
		writeStopMDAT(file, context);
			
		return true;
	}
	
	/**
	 * Writes the buffered data after the old media data and patches the media-data size in place.
	 * It then runs the close pass over each old track atom in outFile, so the remaining old tables
	 * are registered as blocks. Returns true even if a track fails to parse.
	 */
	public static boolean flushForAppend(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{					
		// write all data to the output file
		context.flush(file);
		
		// update the mdat size
		writeAppendMDAT(file, context);
		
		// parse the trak atoms so we update track info
		for(QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
	        if (trakAtomTmpItem != null)
	        {		           				
		  		try
		  		{		
		  			// Skips the track atom's header so the walk starts at its first child.
		  			outFile.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
		  		
		  			loadForAppendParseTRAK(PARSETEMP_CLOSE, outFile, trakAtomTmpItem.getSize()-trakAtomTmpItem.getHeaderSize(), track);
		  		}
		  		catch (Exception e) 
		  		{						
		  			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 53 * 27) + context.getOutPath() + Base64.endsWith(652 / 99, "") + e.toString());
		  		}
	        }
		}
		
		return true;
	}
	
	/**
	 * Prepares an existing recording in file for appending. It scans the top-level atoms for the
	 * media-data and movie atoms, copies the movie atom to the end of outFile and parses that
	 * copy, then truncates file right after the media data. Returns true only if every step
	 * succeeds and the new length matches; only then is the context switched to append mode.
	 */
	public static boolean loadForAppend(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		boolean success = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
	
		try 
		{
	        long fileSize = file.length();

	        // An empty file cannot be appended to, so the method returns false at once.
	        if (fileSize == 0)
	        {
	        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.startsWith("", 118 - 103) + context.getOutPath() + Base64.endsWith(59 * 37, ""));
	        	return success;
	        }
	        
	        file.seek(0);
	        int linenumber = 0;
	        // Reads headers from the start of the file, skipping each payload. The scan stops at
	        // the end of the file, on an unreadable header, on a negative payload size, or after
	        // 100 atoms.
	        do
	        {
	            QTAtom atom = QTUtils.readAtomHeader(file);
	            if (atom == null)
	                break;

	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.startsWith("", 1207 / 200) + context.getOutPath() + Base64.endsWith(15 * 39, "") + atom.toString());
	            
	            if (atom.getType().equals(JSON.startsWith("", 35 + 52)))
	            {	            
	            	// The context keeps this header for writeAppendMDAT, which rewrites its size
	            	// later; if several are found, the last one wins.
	            	context.setMdatAppendOffset(atom.getOffset());
	            	context.setMdatAppendAtom(atom);

	            	mdatAtom = atom;
	            }	            
	            else if (atom.getType().equals(Base64.endsWith(673 / 118, "")))
	            {

	            	context.setMoovAppendOffset(atom.getOffset());
	            	moovAtom = atom;
	            }
	            
	            if (atom.getDataSize() < 0)
	            {
	            	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(31 * 33, "") + context.getOutPath() + Base64.endsWith(59 * 29, "") + atom.getDataSize());
	            	break;
	            }
	            
	            linenumber++;

	            if (linenumber > 100)
	            {
	            	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-65 - -9, "") + context.getOutPath() + JSON.startsWith("", 48 - 14) + linenumber);
	                break;
	            }

	            QTUtils.skipBytesLong(file, atom.getDataSize());
	        }
	        while (file.getFilePointer() < fileSize);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(876 / 210, "") + context.getOutPath() + Base64.endsWith(127 + 53, "") + e.toString());
		}
		
		
		// Failure cases each log a warning and leave success false: no media-data atom, no movie
		// atom, or a movie atom that the context reports as lying above the media data.
		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.startsWith("", 61 - 48) + context.getOutPath() + Base64.endsWith(802 / 150, ""));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(-90 + 119, "") + context.getOutPath() + Base64.endsWith(1571 / 239, ""));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.startsWith("", -50 - 1) + context.getOutPath() + JSON.startsWith("", 414 / 114));
		}
		else
		{
		
            // Size of the whole movie atom, header plus payload. The copy below moves exactly this
            // many bytes, starting at its header.
            long optimized_moov_data_size = moovAtom.getHeaderSize() + moovAtom.getDataSize();
            long packetSize = optimized_moov_data_size; 

            try
            {
	            file.seek(moovAtom.getOffset());
		        outFile.seek(outFile.length());
	                
		        // write moov atom header
		        {
		        	// An 8-byte header is written first: bytes 0-3 hold a type string and bytes
		        	// 4-7 hold the copied atom's length as 32 bits. The original atom, with its
		        	// own header, follows it.
		        	byte[] optimized_moov_header = new byte[8];		
		        	System.arraycopy(JSON.startsWith("", 343 / 103).getBytes(), 0, optimized_moov_header, 0, 4);
		        	BufferUtils.intToByteArray((int) optimized_moov_data_size, optimized_moov_header, 4, 4);
		        	outFile.write(optimized_moov_header);
		        }
		        
		        // Position of the copied original atom in outFile.
		        long startPos = outFile.getFilePointer();
		        
		        // write moov atom data
		        int payloadSize = 0;
		        int bufferSize = MOOVCOPYBUFFERSIZE;
		        byte[] buffer = new byte[bufferSize];
		        // Copies in chunks of MOOVCOPYBUFFERSIZE; a 100,000-byte atom takes 49152, 49152
		        // and 1696 bytes. readFully throws at end of file, which leaves packetSize above 0
		        // and blocks the truncation below.
		        do
		        {
		        	int writePayloadSize = (int)packetSize;
		        	
		        	if (writePayloadSize > buffer.length)
		        		writePayloadSize = buffer.length;
		        	
		            file.readFully(buffer, 0, writePayloadSize);
		            outFile.write(buffer, 0, writePayloadSize);
		            
		            packetSize -= writePayloadSize;
		            payloadSize += writePayloadSize;		            
		        }
		        while(packetSize > 0);
		        
		        // store the position of the new moov atom
		        QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.startsWith("", 32 + 78), startPos, payloadSize);
		        // The stored item points at the copied original atom, so its header size is the
		        // original one.
		        moovAtomTmpItem.setHeaderSize((int) moovAtom.getHeaderSize());
		        context.setMoovAtomTmpItem(moovAtomTmpItem);

		        // Parsing starts at the first child of the copy, so every offset recorded from
		        // here on refers to outFile.
		        outFile.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());		            
		        
		        // scan through all tracks and extract the track state information		        	
		        loadForAppendParseMOOV(PARSETEMP_OPEN, outFile, moovAtom.getDataSize(), context);
            }
        	catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 43 - 20) + context.getOutPath() + Base64.endsWith(25 * 13, "") + e.toString());
			}
	            
            // Leaves outFile positioned at its end even if parsing failed partway.
            try
            {
            	// move to the end of the output file
            	outFile.seek(outFile.length());
            }
        	catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(36 + 28, "") + context.getOutPath() + Base64.endsWith(19 * 29, "") + e.toString());
			}

            // A non-zero value means the copy did not finish; the source is then not truncated and
            // the method returns false.
            if (packetSize != 0)
            {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(-20 - 61, "") + context.getOutPath() + Base64.endsWith(4 + 30, ""));
            }
            else
            {
            	// End of the old media data: offset 32, header 8 and payload 1,000,000 give
            	// 1,000,040.
            	long mdatEnd = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
            	long newFileSize = 0;
	            try
	            {
	            	// truncate the source after the mdat atom
			        file.seek(mdatEnd);
	            	// Cuts off everything after the media data, including the old movie atom,
	            	// which now lives in outFile. If this throws, newFileSize stays 0 and the
	            	// check below fails.
	            	file.setLength(mdatEnd);
	            	newFileSize = file.length();
	            }
            	catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 7 - -46) + context.getOutPath() + JSON.startsWith("", -3 + 84) + e.toString());
				}            
	
            	// at this point we can only handle the case where the mdat is the last atom
            	if (newFileSize != mdatEnd)
            	{
    				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(23 - 49, "") + context.getOutPath() + Base64.endsWith(1079 / 253, ""));	
            	}
            	else
            	{
            		// Only now is the context put in append mode, so flush takes the
            		// flushForAppend path.
            		context.setIsAppend(true);
    		        
            		success = true;
            	}
            }
		}
		
		return success;
	}
	
	/**
	 * Starts a new file: the file-type atom, then the 8-byte atom from writeAtomWIDE, then the
	 * open media-data atom, whose start stays on the context stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(file, context);			
			writeAtomWIDE(file, context);
			writeStartMDAT(file, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.startsWith("", 56 - 5) + context.getOutPath() + Base64.endsWith(113 + 83, "") + e.toString());
		}
	}
	
	/**
	 * Writes one complete track atom for each track of trackType that has at least one sample, and
	 * returns the next index. The index carries across calls: writing types 0, 1 and 2 in turn
	 * with one video and two audio tracks gives indexes 0, 1, 2 and track ids 1, 2, 3.
	 */
	public static int writeTracks(int iid, RandomAccessFile file, QTWriterContext context, int trackType)
	{							
		int iid2 = iid;

		for(QTWriterContextTrack track : context.getTracks())
		{
			// write out only track types that are valid
			if (track.getTrackType() != trackType)
				continue;
			
	        if (track.getTotalSampleCount() <= 0)
	        	continue;
				
			// Start and stop calls nest strictly: track, media, media information and sample table
			// open in that order and close in reverse, matching the context's start stack.
			writeStartTRAK(file, context, track);
			writeAtomTKHD(file, context, track, iid2);
			writeStartMDIA(file, context, track);
			writeAtomMDHD(file, context, track);
			writeAtomMDIAHDLR(file, context, track);
			writeStartMINF(file, context, track);
			
			// Media header by type: video for 0, sound for 1, null for 2; any other type gets
			// none.
			switch(track.getTrackType())
			{
				case 0:
					writeAtomMINFVMHD(file, context, track);
					break;
				case 1:
					writeAtomMINFSMHD(file, context, track);
					break;
				case 2:
					writeAtomMINFNMHD(file, context, track);
					break;
			}
			
			writeAtomMINFDINF(file, context, track);
			writeStartSTBL(file, context, track);
			writeAtomSTSD(file, context, track, iid2);

			writeAtomSTTS(file, context, track); // decoding timestamps (dts) durations
			writeAtomCTTS(file, context, track); // composition timestamps (pts-dts)
			
			writeAtomSTSC(file, context, track);
			writeAtomSTSZ(file, context, track);
			writeAtomSTCO(file, context, track);

			// The sync-sample table is written only for video tracks.
			if (track.isVideo())
				writeAtomSTSS(file, context, track);
			
			writeStopSTBL(file, context, track);
			writeStopMINF(file, context, track);
			writeStopMDIA(file, context, track);
			writeStopTRAK(file, context, track);
			
			// Advances only for tracks actually written, so track ids have no gaps.
			iid2++;
		}	
			
		return iid2;
	}

	/**
	 * Writes the movie atom at the current position: the movie header, then tracks grouped by type
	 * 0, 1 and 2, then the close. The movie header takes its next-track id from the context, not
	 * from the index returned by writeTracks.
	 */
	public static void writeMOOVAtom(RandomAccessFile file, QTWriterContext context)
	{						
		try
		{
			int iid = 0;
			
			writeStartMOOV(file, context);
			writeAtomMVHD(file, context);
			
			// video, audio, then data tracks
			iid = writeTracks(iid, file, context, 0);
			iid = writeTracks(iid, file, context, 1);
			iid = writeTracks(iid, file, context, 2);
			
			writeStopMOOV(file, context);	
			
			// Logs a warning when any header needed the 64-bit version 1 layout.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(854 / 135, "") + context.getOutPath() + JSON.startsWith("", 500 / 101));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(3 * 33, "") + context.getOutPath() + Base64.endsWith(1026 / 205, "") + e.toString());
		}
	}
	
	/**
	 * Delegates to the static method of the same name on QTWriterCodecConfigMP3.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packet, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, track);
	}
	
	/**
	 * Delegates to QTWriterCodecConfigAAC, passing null as the last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
	}

	/**
	 * Delegates to QTWriterCodecConfigH264, passing null as the last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
	}
	
}
