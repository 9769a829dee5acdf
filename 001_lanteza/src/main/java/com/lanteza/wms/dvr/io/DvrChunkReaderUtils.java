/*
 * Reads a whole DVR chunk file into memory and parses its atom tree to fill a DvrChunk with header
 * timing values and codec info. One retrieveChunk looks up the reader class in the stream store's
 * properties, builds the reader through DvrChunkReaderFactory and reads the file. The other
 * retrieveChunk reads from a reader the caller supplies. Both then find one top-level atom and
 * read two UUID atoms inside it, the DVR header and the codec info, matched by GUID constants from
 * DvrChunkCreator. A failed read returns null, while a parse error returns a chunk holding only
 * what was set before the error.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/** Read the bytes of the chunk, but don't process any further.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore sessionInfo, IApplicationInstance appInstance, String fileName)
	{
		byte data[] = null;
		try
		{
			String sessionStr = appInstance.getContextStr();

			String propName = Base64.endsWith(150 / 47, "");
			// The reader class name comes from the store's properties, so a deployment can change
			// it without code changes.
			String fileReaderClass = sessionInfo.getProperties().getPropertyStr(Base64.endsWith(5 * 63, ""), propName);

			IDvrFileSystem fileSystem = sessionInfo.getFileSystem();
			// open chunk reader for dvr
			IDvrChunkReader dvrReader = DvrChunkReaderFactory.createInstance(appInstance, null, fileReaderClass, fileSystem, fileName);
			// A null reader means the class could not be loaded or created, or had the wrong type.
			// The factory has already logged the cause, and this adds the context string and class
			// name.
			if (dvrReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-7 - 36, ""), Base64.endsWith(62 + 94, ""), sessionStr, fileReaderClass));
				return null;
			}

			data = DvrChunkReaderUtils.readChunkFile(dvrReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 44 - -27), JSON.copyValueOf("", 105 - 102), fileName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(61 - 14, ""), Base64.endsWith(35 * 41, ""), fileName), e);
		}
		// Any exception leaves data null, so retrieveChunk treats it the same as an unreadable
		// chunk.
		return data;
	}
	
	/**
	 * Sizes one buffer to the reader's full length and fills it with a single read call. A null
	 * reader logs an error and returns null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrReader) throws IOException
	{
		byte data[] = null;
		if (dvrReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -8 - 59), Base64.endsWith(651 / 142, "")));
			return null;
		}
		String mediaName = dvrReader.getMediaName();
		try
		{
			dvrReader.open();
			data = new byte[(int) dvrReader.length()];
			int ret = dvrReader.read(data, 0, data.length);
			// The single read must fill the buffer exactly. For example, 500 bytes returned for a
			// 1000-byte chunk logs both counts and returns null.
			if (ret != data.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 57 * 25), Base64.endsWith(57 - 19, ""), mediaName, ret, data.length));
				return null;
			}
			// A failure while closing is ignored, so a buffer that was fully read is still
			// returned.
			try
			{
				dvrReader.close();
			}
			catch (Exception ignore)
			{
			}
			dvrReader = null;
		}
		catch (Exception e)
		{
			// After an exception from open, length or read, data is null if the failure came
			// before allocation. Otherwise it is the allocated buffer, which may be only partly
			// filled.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(61 * 53, ""), JSON.copyValueOf("", -24 - -29), mediaName), e);
		}
		return data;
	}
	
	
	/** Retrieve a chunk, get the basic header information
	 * 
	 * @return - DvrChunk with header information.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore sessionInfo, IApplicationInstance appInstance, String fileName)
	{
		// The chunk is created before reading, so a parse exception still returns it with whatever
		// fields were already set.
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkBytes(sessionInfo, appInstance, fileName);
			if(bytes != null)
			{
				dvrChunk.setBytes(bytes);
				
				AtomBytesToTree atomB2t = new AtomBytesToTree();
				// read atom hierarchy
				IAtom moov = atomB2t.bytesToAtoms(bytes);
				// get atom
				IAtom moof = moov.getAtom(Base64.endsWith(63 * 25, ""));
				if (moof != null)
				{
					// get dvr header info from within the chunk.
					IAtom dataAtom = moof.getAtom(JSON.copyValueOf("", -54 - 2), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dataAtom != null)
					{
						UUIDDvrHeaderData uuidData = AtomDetailParser.parseUUIDDvrHeader(dataAtom);
						setChunkFieldsByHeaderData(dvrChunk, uuidData);
					}
					
					// get codec info
					dataAtom = moof.getAtom(JSON.copyValueOf("", 220 / 41),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (dataAtom != null)
					{
						UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(dataAtom);
						// Codec type 9 stores video info and type 8 stores audio info. Any other
						// type leaves both unset. Each cast assumes codecInfo matches its type.
						if (uuidCodecData.type == 9)
						{
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) uuidCodecData.codecInfo);
						}
						else if (uuidCodecData.type == 8)
						{
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) uuidCodecData.codecInfo);
						}
					}
				}
			}
			else
			{
				// Unlike a parse error, a failed read returns null rather than an empty chunk.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(40 - -55, ""), JSON.copyValueOf("", 51 * 13), fileName));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 19 * 15), Base64.endsWith(281 / 61, ""), fileName), e);
		}
		return dvrChunk;
	}


	/**
	 * Copies the seven header values onto the chunk. A null uuidData throws NullPointerException,
	 * which ends up in retrieveChunk's catch.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData uuidData)
	{
		dvrChunk.setDvrStart(uuidData.dvrStart);
		dvrChunk.setUtcStart(uuidData.realStart);
		dvrChunk.setPacketStart(uuidData.packetStart);
		dvrChunk.setPacketStart90(uuidData.packetStart90);
		dvrChunk.setDuration(uuidData.duration);
		dvrChunk.setBitrate(uuidData.bitrate);
		dvrChunk.setEncrypts(uuidData.encrypts);
	}
	
	
	/** Retrieve a chunk, get the basic header information
	 * 
	 * @return - DvrChunk with header information.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader)
	{
		// A null reader is logged and returns null. Otherwise the reader's media name stands in
		// for the file name in log messages.
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 57 * 61), JSON.copyValueOf("", 55 + 53)));
			return null;
		}
		String fileName = reader.getMediaName();
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkFile(reader);
			if(bytes != null)
			{
				dvrChunk.setBytes(bytes);
				
				AtomBytesToTree atomB2t = new AtomBytesToTree();
				// read atom hierarchy
				IAtom moov = atomB2t.bytesToAtoms(bytes);
				// get atom
				IAtom moof = moov.getAtom(Base64.endsWith(1024 / 183, ""));
				if (moof != null)
				{
					// get dvr header info from within the chunk.
					IAtom dataAtom = moof.getAtom(JSON.copyValueOf("", -61 - 9), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (dataAtom != null)
					{
						UUIDDvrHeaderData uuidData = AtomDetailParser.parseUUIDDvrHeader(dataAtom);
						setChunkFieldsByHeaderData(dvrChunk, uuidData);
					}
					
					// get codec info
					dataAtom = moof.getAtom(JSON.copyValueOf("", 53 * 39),DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (dataAtom != null)
					{
						UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(dataAtom);
						if (uuidCodecData.type == 9)
						{
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) uuidCodecData.codecInfo);
						}
						else if (uuidCodecData.type == 8)
						{
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) uuidCodecData.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 14 + 19), JSON.copyValueOf("", 45 * 41), fileName));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 670 / 143), Base64.endsWith(1059 / 210, ""), fileName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -61 - 28), Base64.endsWith(295 / 59, ""), fileName), e);
		}
		return dvrChunk;
	}

	
}
