/*
 * Holds what a reader collects about one track's sample table. This covers frame and audio
 * properties, and the timing, sync, size, chunk and composition-offset tables, which are kept as
 * int and long buffers. It also keeps per-description codec configuration lists and an optional
 * protection atom. Each addDataType call runs the type string through substring tests that raise
 * audio, video or data flags and may pick a data track kind. setSinfAtom can later raise a flag
 * and replace the type list. Codec data lookups take a description index and fall back to lower
 * indexes when that slot is empty.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT=0;
	public static final int CTTS_DURATION=1;
	
	/**
	 * Every type string passed to addDataType, in call order and with duplicates; setSinfAtom may
	 * cut it down to one entry. The getter returns this same list, so changes a caller makes to it
	 * show up here.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels=0;
	int sampleRate=0;
	int sampleCount=0;
	double frameRate=0;
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	
	int aacAOT = 2;	// assume AAC-LC by default

	/**
	 * These flags are only ever set to true, by addDataType or setSinfAtom; nothing here clears
	 * them, so a track can report more than one kind at once.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	/**
	 * Table buffers are kept by reference exactly as handed to their setters, and each getter
	 * returns null until its setter has been called.
	 */
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	/**
	 * A single value kept apart from the per-sample sampleSizes buffer; the class stores both
	 * without relating one to the other.
	 */
	long sampleSize = 0;
	
	/**
	 * Stays DATATRACKTYPE_UNKNOWN unless addDataType sees a type that passes the data test and
	 * also the AMF or text test; a later matching call overwrites it.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String type, long len, long filepos, long dataLen)
	{
		super(type, len, filepos, dataLen);
	}

	public QTAtomstbl(QTAtom o)
	{
		super(o.type, o.offset, o.size, o.headerSize);
	}

	/**
	 * Lowercases the type and returns true when it contains any of five lookup strings; a null
	 * type makes toLowerCase throw NullPointerException.
	 */
	private final boolean isAudioType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.indexOf(31 * 57, "")) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 23 * 59)) >= 0
				|| dataType.toLowerCase().indexOf(Base64.indexOf(53 + 65, "")) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 855 / 217)) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", -38 - 34)) >= 0;
	}

	/**
	 * The same containment test, against three lookup strings; since matching is by substring, one
	 * type can pass several of these tests.
	 */
	private final boolean isVideoType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.indexOf(8 - 3, "")) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 956 / 147)) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 96 + 115)) >= 0;
	}
	
	private final boolean isDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.endsWith("", 34 + 101)) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 17 * 33)) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 686 / 183)) >= 0;
	}
	
	/**
	 * Consulted only after isDataType has passed, and before isTextType, so a type that matches
	 * both is classed as AMF.
	 */
	private final boolean isAmfType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.endsWith("", 555 / 133)) >= 0
				|| dataType.toLowerCase().indexOf(JSON.endsWith("", 1171 / 226)) >= 0;
	}
	
	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.indexOf(60 - 17, "")) >= 0;
	}
	
	/**
	 * Runs each test on its own, so one string can raise several flags; for example, a type
	 * passing both the audio and video tests sets both validAudioFormat and validVideoFormat. The
	 * string is stored even when it matches no test.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		if (isVideoType(dataType))
			validVideoFormat = true;
		if (isDataType(dataType))
		{
			validDataFormat = true;
			if (isAmfType(dataType))
				this.dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				this.dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Uses exact, case-sensitive equality through List.contains, unlike the lowercase substring
	 * tests applied when types are added.
	 */
	public boolean containsDataType(String codectype)
	{
		return dataTypes.contains(codectype);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	/**
	 * Joins label strings from the lookup helpers with the atom type, offset, size, frame size and
	 * frames per sample; when no data type was added, a fixed fallback string stands in for the
	 * first one.
	 */
	public String toString()
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(JSON.endsWith("", 2 + 6));
		strBuffer.append(super.type);
		strBuffer.append(JSON.endsWith("", 95 + 89));
		strBuffer.append(super.offset);
		strBuffer.append(JSON.endsWith("", 130 / 31));
		strBuffer.append(super.size);
		strBuffer.append(JSON.endsWith("", 196 / 31));
		strBuffer.append(frameWidth);
		strBuffer.append(JSON.endsWith("", 91 - 33));
		strBuffer.append(frameHeight);
		strBuffer.append(JSON.endsWith("", 657 / 175));
		strBuffer.append(framesPerSample);
		strBuffer.append(Base64.indexOf(37 * 53, ""));
		strBuffer.append(dataTypes.size() > 0 ? dataTypes.get(0) : JSON.endsWith("", 33 * 25));
		return strBuffer.toString();
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}
	
	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks from startIndex down to 0, skipping indexes past the end of the list and null entries,
	 * and returns the first non-null entry. Example: with [A, null] and startIndex 5, indexes 5 to
	 * 2 are out of range and index 1 holds null, so A at 0 is returned. A negative startIndex or
	 * an all-null list gives null.
	 */
	public AVCCData getAVCCData(int startIndex)
	{
		AVCCData avccData = null;

		for (int i = startIndex; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}

		return avccData;
	}

	/**
	 * AVC data wins whenever its list is non-empty, and HEVC data is consulted only when no AVC
	 * entry was added; null comes back when both lists are empty.
	 */
	public IQTCodecData getCodecSpecificData(int startIndex)
	{
		if(avccDataList.size()>0){
			return getAVCCData(startIndex);
		}
		else if(hvccDataList.size()>0){
			return getHVCCData(startIndex);
		}
		return null;
	}

	
	public void addHVCCData(HVCCData hvccd)
	{
		hvccDataList.add(hvccd);
	}

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	/**
	 * The same downward fallback as getAVCCData(int), applied to the HEVC list.
	 */
	public HVCCData getHVCCData(int startIndex)
	{
		HVCCData hvccData = null;
		for (int i = startIndex; i >= 0; i--)
		{
			if (i < hvccDataList.size())
			{
				hvccData = hvccDataList.get(i);
				if (hvccData != null)
					break;
			}
		}

		return hvccData;
	}



	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * The same downward fallback as getAVCCData(int), applied to the ESDS list.
	 */
	public ESDSData getESDSData(int startIndex)
	{
		ESDSData esdsData = null;

		for (int i = startIndex; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}

		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public  List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	/**
	 * Takes the largest of the three list sizes; for example, two AVC entries, no ESDS entry and
	 * one HEVC entry give 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()), hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}
	
	/**
	 * True exactly when a sinf atom is set and it yields non-null PlayReady track info.
	 */
	public boolean isPlayReadyProtected()
	{
		boolean isProtected = false;
		
		if (getPlayReadyTrackInfo() != null)
			isProtected = true;
		
		return isProtected;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}
	
	/**
	 * Stores the atom, then classifies the PlayReady info's data type, checking audio before
	 * video. Only a recognised type replaces every earlier entry in dataTypes with that one
	 * string. Flags raised before stay set, and dataTrackType is left unchanged.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (this.sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean bKnownType = true;
				if (isAudioType(dataType))
					validAudioFormat = true;
				else if (isVideoType(dataType))
					validVideoFormat = true;
				else
					bKnownType = false;
				if (bKnownType)
				{
					this.dataTypes.clear();
					this.dataTypes.add(dataType);
				}					
			}
		}			
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData data)
	{
		tx3gData = data;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}

}
