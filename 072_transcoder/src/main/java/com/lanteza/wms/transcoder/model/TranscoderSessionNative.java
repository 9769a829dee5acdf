/*
 * Binds Java to a native transcoding library. When the class is first initialized, a static block
 * loads native libraries named in a list file under the native library path, and in each matching
 * file of that folder, then calls nativeInitialize once. Everything after that is native method
 * declarations for session setup, licensing, VOD transcoding, and video and audio decoding and
 * encoding. Most of them take a long instance value as their first argument, and createInstance
 * and destroyInstance produce and release that value. Every native method returns a long.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Sample buffer sizes per audio codec, declared as long to match the long size parameters the
	 * native audio calls take.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;
	
	/**
	 * Default value for the implType argument of videoDecoderCreate and audioDecoderCreate.
	 */
	public static final long CODEC_IMPL_DEFAULT = 0;
	/**
	 * Each result constant holds a distinct single bit, so several can be combined in one value
	 * and tested with a bitwise AND. For example, 2 | 4 = 6 carries both FRAMEREADY and
	 * FRAMEVALID. The shifts are done as int and widened to long, which is exact for bits 0
	 * through 6.
	 */
	public static final long DECODERESULT_FRAMEDONE = (1 << 0);
	public static final long DECODERESULT_FRAMEREADY = (1 << 1);
	public static final long DECODERESULT_FRAMEVALID = (1 << 2);
	public static final long DECODERESULT_FRAMESKIP = (1 << 3);
	public static final long DECODERESULT_FRAMEERROR = (1 << 4);
	public static final long DECODERESULT_SEQHEADER  =(1 << 5);
	public static final long DECODERESULT_ERROR = (1 << 6);
	
	/**
	 * H.264 type identifiers run 0 through 26 with no gaps. LAST_H264_TYPE = 27 sits one past the
	 * last of them, and HD_DVD_BD_MV = 64 lies outside that run.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;
	
	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	/**
	 * Starts true and is cleared on the first pass of the static block, so the loading body runs
	 * at most once per class loader.
	 */
	private static boolean nativeLibsLoaded=true;
	private static Object loadLock = new Object();

	/**
	 * Runs at class initialization, so the libraries are loaded before any caller can reach a
	 * native method. nativeInitialize runs after the try block, even when loading logged an error.
	 */
	static
	{
		synchronized (loadLock)
		{
			if (nativeLibsLoaded)
			{
				nativeLibsLoaded=false;
				
				// The file names below are appended to libPath by plain concatenation with no
				// separator added, so the path has to end with one.
				String libPath = Bootstrap.getNativeLibPath();

				// Load the libraries named in the list file
				try
				{
					String listFilename = "" + Base64.indexOf(1082 / 238, ""); 
					File listfObj = new File(libPath +  listFilename);
					// A missing primary list only produces a warning; the folder scan below still
					// runs.
					if (!listfObj.exists()) 
					{ 
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.indexOf(276 / 52, "") + libPath);
					}
					else
					{
						loadLibrariesFromList(libPath, listfObj);
					}

					// Also load the libraries named in each matching file of the library folder
					File libFolder = new File(libPath);
					if (libFolder.exists())
					{
						// Names are lowercased with Locale.ENGLISH, which makes the match
						// case-insensitive and independent of the default locale. One specific
						// name is excluded from the match.
						FilenameFilter filter = new FilenameFilter() 
						{
							@Override
							public boolean accept(File folder, String name) {
								name = name.toLowerCase(Locale.ENGLISH);
								return (name.endsWith(Base64.indexOf(33 * 63, ""))
										&& !name.equals(JSON.endsWith("", -16 - -39)));
							}
						};
						// Each accepted file is read as a list of library paths, in the order
						// listFiles returns them. That order is not guaranteed to be sorted.
						for (File f : libFolder.listFiles(filter))
						{
							// A directory can pass the name filter, so entries are checked again
							// here and directories are skipped.
							if (f.isDirectory())
								continue;
							
							loadLibrariesFromList(libPath, f);
						}
					}
				}		
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", -64 - -29) + libPath);
				}
				// nativeInitialize is an instance method, so a throwaway object is created just to
				// call it. Its return value is ignored.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}
	
	/**
	 * Reads listfObj line by line and passes each resolved path to System.load. A missing or
	 * failing library is logged and skipped, so the later lines are still tried. A read failure
	 * stops the loop, and the reader is closed afterward either way.
	 */
	private static void loadLibrariesFromList(String libPath, File listfObj)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.endsWith("", 1524 / 230) + listfObj.getAbsolutePath());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(listfObj));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Trimming drops surrounding whitespace, so a line that is only spaces becomes
				// empty and is skipped just below.
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				// Lines not starting with the prefix are relative to the library folder
				String libFilePath = line.startsWith("") ? line : libPath + "" + line;

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.indexOf(24 + 103, "") + libFilePath);

				File libFile = new File(libFilePath);
				try
				{
					// A listed file that does not exist only produces a warning; it is not treated
					// as fatal.
					if (!libFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.indexOf(2 - -41, "") + libFilePath);
						continue;
					}
					// System.load requires an absolute path name, which is why relative lines get
					// libPath prefixed above.
					System.load(libFilePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.indexOf(89 + 15, "") + libPath + "" + line);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.indexOf(3 * 49, ""), e);
		}

		// Closing happens after the read try block has finished, so the reader is released whether
		// reading completed or was cut short by a logged exception.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 60 - 4), e);
		}
	}
	
	/**
	 * Called once from the static block after the libraries have been loaded.
	 */
	public native long nativeInitialize();
	
	/**
	 * The long returned here is the instance value that the other methods take as their first
	 * argument. destroyInstance takes the same value back.
	 */
	public native long createInstance();
	public native long destroyInstance(long instance);
	
	/**
	 * Takes a TranscoderLongByReference alongside the instance for the challenge size.
	 * setLicenseResponse takes the response as a long.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference pLicenseChallengeSize);
	public native long setLicenseResponse(long instance, long pLicenseResponse);
	public native long setNativeLibPath(long instance, String pNativeLibPath);

	public native long initInstance(long instance);
	
	/**
	 * Takes transcoder settings and an array of input video packets, plus a list for the resulting
	 * packets.
	 */
	public native long vodTranscoderTranscodeFrames(long instance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] videoPackets, List<TranscoderPacket> outPackets);
	public native long vodTranscoderGetCodecConfig(long nativeInstance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket pPacketsOut);
	
	public native long vodEncoderRun(long nativeInstance);
	
	/**
	 * Two overloads; the shorter one leaves out threadCount. Later decoder calls refer to buffers
	 * by a bufferIndex, and videoDecoderBuffersCreate is given the buffer count.
	 */
	public native long videoDecoderCreate(long instance, long implType, long codecType, long threadCount);
	public native long videoDecoderCreate(long instance, long implType, long codecType);
	public native long videoDecoderBuffersCreate(long instance, long bufferCount);
	public native long videoDecoderBufferGetVideoFrame(long instance, long bufferIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instance, long bufferIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long instance, long gpuId);
	public native long videoDecoderApplyParameters(long instance);
	public native long videoDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] pParams);
	public native long videoDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] pParams);
	public native long videoDecoderInitialize(long instance);
	public native long videoDecoderDecodeCodecConfig(long instance, byte[] srcData, long srcSize, long srcChannelId);
	public native long videoDecoderAddFrame(long instance, byte[] srcData, long srcSize, long sourceTimecodeReal, long renderTimecode, long bufferIndex);
	/**
	 * statFlags and videoBufferPTS are passed as TranscoderLongByReference objects for the given
	 * buffer index.
	 */
	public native long videoDecoderDecode(long instance, long bufferIndex, TranscoderLongByReference statFlags, TranscoderLongByReference videoBufferPTS);
	/**
	 * Both transfer calls take a source bufferIndex and a newBufferIndex; the Single variant adds
	 * a srcBufferIndex.
	 */
	public native long videoDecoderTransferFrame(long instance, long bufferIndex, long newBufferIndex);
	public native long videoDecoderTransferFrameSingle(long instance, long bufferIndex, long newBufferIndex, long srcBufferIndex);
	public native long videoDecoderSetFrameSizeLimits(long instance, long minWidth, long minHeight, long maxWidth, long maxHeight);
	
	/**
	 * Encoder buffers are grouped into sets. videoEncoderBufferAdd takes a set index and a frame
	 * size, with an optional format, and a TranscoderLongByReference for the buffer index.
	 */
	public native long videoEncoderBufferSetsCreate(long instance, long bufferSetCount);
	public native long videoEncoderBufferAdd(long instance, long videoBufferSetIndex, long width, long height, long format, TranscoderLongByReference videoBufferIndex);
	public native long videoEncoderBufferAdd(long instance, long videoBufferSetIndex, long width, long height, TranscoderLongByReference videoBufferIndex);
	public native long videoEncoderBufferGetVideoFrame(long instance, long videoBufferIndex, long frameIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instance, long videoBufferIndex, long frameIndex, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array
	 * for one buffer index.
	 */
	public native long videoEncoderBufferSetCrop(long instance, long videoBufferIndex, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long instance, long videoBufferIndex, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long instance, long videoBufferIndex, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long instance, long videoBufferIndex, long[] destinationRect);
	/**
	 * videoEncoderAdd ties a codec to a buffer set and takes a TranscoderLongByReference for the
	 * encoder. The encoder value then selects the encoder in the calls that follow.
	 */
	public native long videoEncoderAdd(long instance, long codecType, long videoBufferSetIndex, TranscoderLongByReference encoder);
	public native long videoEncoderSetDefaults(long instance, long encoder, long averageBitrate, long maxKeyFrameInterval);
	public native long videoEncoderSetBitrate(long instance, long encoder, long videoBitrate);
	public native long videoEncoderSetFrameSize(long instance, long encoder, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instance, long encoder, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long instance, long encoder, double frameRate);
	public native long videoEncoderSetGPUID(long instance, long encoder, long gpuId);
	public native long videoEncoderApplyParameters(long instance, long encoder);
	public native long videoEncoderGetParameterValues(long instance, long encoder, TranscoderNativeParameterValue[] pParams);
	public native long videoEncoderSetParameterValues(long instance, long encoder, TranscoderNativeParameterValue[] pParams);
	public native long videoEncoderInitialize(long instance, long encoder);
	public native long videoEncoderPreprocessFrame(long instance, long encoder, long videoBufferIndex, long frameIndex);
	public native long videoEncoderAddFrame(long instance, long encoder, long videoBufferIndex, long frameIndex, long renderTimecode);
	/**
	 * Takes a list for the encoded packets of the given encoder.
	 */
	public native long videoEncoderGetEncodedFrames(long instance, long encoder, List<TranscoderPacket> pPackets);
	
	/**
	 * Audio decoder calls mirror the video ones: two create overloads, parameter get and set,
	 * apply, and initialize.
	 */
	public native long audioDecoderCreate(long instance, long implType, long codecType, long threadCount);
	public native long audioDecoderCreate(long instance, long implType, long codecType);	
	public native long audioDecoderApplyParameters(long instance);
	public native long audioDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] pParams);
	public native long audioDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] pParams);
	public native long audioDecoderInitialize(long instance);
	public native long audioDecoderDecodeCodecConfig(long instance, byte[] srcData, long srcSize, long srcChannelId);
	public native long audioDecoderIsFirstFrameDecoded(long instance);
	/**
	 * Decodes the first audio frame, with a separate method reporting whether that has already
	 * happened. audioDecoderResetDecodedFrameState takes only the instance.
	 */
	public native long audioDecoderDecodeFirstFrame(long instance, byte[] pData, long pDataLengthOut, long pSampleCountDecompressedOut);
	public native long audioDecoderDecodeFrame(long instance, byte[] pData, long pDataLength, long pDataTimecode, long pSampleCountDecompressedOut, long index);
	public native long audioDecoderResetDecodedFrameState(long instance);
	public native long audioDecoderGetSampleRate(long nativeInstance, TranscoderLongByReference pSampleRateOut);
	public native long audioDecoderGetChannels(long nativeInstance, TranscoderLongByReference pChannelsOut);
	public native long audioDecoderBuffersCreate(long instance, long bufferCount);
	/**
	 * Takes a buffer index, a sample buffer size and a sample buffer count.
	 */
	public native long audioDecoderBuffersAllocate(long instance, long index, long sampleBufferSize, long sampleBufferCount);

	/**
	 * Adds an audio encoder to an output group and takes a TranscoderLongByReference for the
	 * encoder index used by the calls below.
	 */
	public native long audioEncoderAdd(long instance, long codecType, long audioOutputGroup, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long instance, long encoder, long audioSampleRate);
	public native long audioEncoderSetChannels(long instance, long encoder, long audioChannels);
	public native long audioEncoderSetQuality(long instance, long encoder, double audioQuality);
	public native long audioEncoderSetBitrate(long instance, long encoder, long audioBitrate);
	public native long audioEncoderApplyParameters(long instance, long encoder);
	public native long audioEncoderSetParameterValues(long instance, long encoder, TranscoderNativeParameterValue[] pParams);
	public native long audioEncoderGetParameterValues(long instance, long encoder, TranscoderNativeParameterValue[] pParams);
	public native long audioEncoderInitialize(long instance, long encoder);
	/**
	 * Headers and encoded sample buffers are delivered through the TranscoderPacket lists passed
	 * in.
	 */
	public native long audioEncoderGetHeaders(long instance, long encoder, List<TranscoderPacket> headers);
	public native long audioEncoderAddSampleBuffer(long instance, long encoder, long bufferIndex, List<TranscoderPacket> packet);
	/**
	 * Takes a list for the log statements of the given instance.
	 */
	public native long getLogStatements(long instance, List<TranscoderLogStatement> logStatements);
}
