/*
 * Exposes one language's captions as a media track: each sample is a caption index, and its
 * timecode and size come from the provider's language rendition. The timescale is fixed at 1000
 * units per second, so timecodes are milliseconds. A single Cursor holds the current position;
 * moveToSample, movePrevSample and moveNextSample change the index and refill it through
 * fillCursor. Keyframe, composition offset and file location queries return fixed values.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private ITimedTextProviderAMF provider;
	
	 /**
	  * Holds the current position. Only sample, timecode and sampleSize vary; fillCursor resets
	  * the rest to fixed values.
	  */
	 class Cursor
	 {
		 public long sample = 0;
		 public int ctts;
		 public long timecode = 0;
		 public long sampleSize;
		 public long fileLoc = 0;
		 public long sampleDesc = 0;
		 public boolean isKeyFrame = false;
		 
		public String toString()
		{
			return JSON.startsWith("", 41 * 5) + sample + Base64.endsWith(107 + 122, "") + timecode + JSON.startsWith("", 123 - 23) + fileLoc + JSON.startsWith("", 92 + 114) + isKeyFrame;
		}
	 }
	 
	private String language = "";
	private TimedTextLanguageRenditionAMF languageRendition = null;
	// time units per second
	private long timescale = 1000;

	
		/**
		 * The number of captions in the rendition, or 0 when there is none. It bounds every move.
		 */
		private long sampleCount = 0;

		
		Cursor cursor = new Cursor();

	/**
	 * The rendition must load before moveToSample(0), because that move checks sampleCount. With
	 * zero captions the move fails and the cursor keeps its zeroed defaults.
	 */
	public QTDataCursorCaptionProvider(String language, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.language = language;
		
		loadLanguageRendition();
		moveToSample(0);
	}
	
	private final void loadLanguageRendition()
	{
		if (provider != null)
		{
			languageRendition = provider.getLanguageRenditionAMF(language);
			if(languageRendition != null)
				sampleCount = languageRendition.getNumberCaptions();
		}
	}
	

	/**
	 * Adds up the size of every caption index from 0 to the caption count. The result is 0 without
	 * a rendition.
	 */
	public long getTotalTrackSize()
	{
		long totalBytes = 0;
		
		if(languageRendition != null)
		{
			int iMax = languageRendition.getNumberCaptions();
			for(int i=0;i<iMax;i++)
			{
				totalBytes += languageRendition.sampleToSize(i);
			}
		}
		
		return totalBytes;
	}

	public int getCTTS()
	{
		return cursor.ctts;
	}
	
	/**
	 * Each end is rounded to milliseconds separately before subtracting. Since fillCursor sets
	 * ctts to 0, the result is 0 after any move.
	 */
	public int getCTTSMillis()
	{
		long endTime = Math.round((cursor.timecode + cursor.ctts) * 1000.0 / timescale);
		long startTime = Math.round((cursor.timecode) * 1000.0 / timescale);

		return (int) (endTime - startTime);
	}

	
	public long getTimeMillis()
	{
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}

	/**
	 * Converts to 100-nanosecond units with integer division. For example, timecode 1500 at
	 * timescale 1000 gives 15,000,000.
	 */
	public long getTimeSL()
	{
		return (cursor.timecode * 10000000L) / timescale;
	}
	
	public long getTimeScaled(int scale)
	{
		return Math.round( ((double) (cursor.timecode * scale)) / timescale);
	}

	/**
	 * With the fixed timescale of 1000, this returns timeMillis unchanged.
	 */
	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round(((double) timeMillis) * timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(((double) timecode) * 1000.0 / timescale);
	}
	
	public long timecodeToTimeSL(long timecode)
	{
		return (timecode * 10000000L) / timescale;
	}
	
	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	public long getKeyFrameSample(int indx)
	{
		return -1;
	}

	public long findKeySample(long sampleIn, int dir)
	{
		return sampleIn;
	}

	public int sampleToCTTS(long sample)
	{
		return 0;
	}

	/**
	 * A negative sample or a missing rendition yields timecode 0.
	 */
	public long sampleToTimecode(long sample)
	{
		long timecode = 0;
		if (sample >= 0 && languageRendition != null)
		{
			timecode = languageRendition.sampleToTimecode(sample);
		}
		
		return timecode;
	}


	public long sampleToSize(int sample)
	{
		long size = 0;
		
		if (sample >= 0 && languageRendition != null)
		{
			size = languageRendition.sampleToSize(sample);
		}

		return size;
	}

	
	/**
	 * A timecode of 0 or below maps to sample 0 without asking the rendition.
	 */
	public long timecodeToSample(long timecode)
	{
		long sampleNum = 0;

		if (timecode > 0 && languageRendition != null)
		{
			sampleNum = languageRendition.timecodeToSample(timecode);
		}

		return sampleNum;
	}


	public void setCursorType(int cursorType)
	{
	}

	/**
	 * Multiplying by 8000 and shifting left 2 gives 32000 units per second. For example, timecode
	 * 500 gives 500*8000*4/1000 = 16000.
	 */
	public long getAudioTime()
	{
		// return audio timecode
		return ((cursor.timecode * 8000L) << 2) / timescale;
	}

	/**
	 * For example, timecode 500 at timescale 1000 gives 45000.
	 */
	public long get90HzTime()
	{
		// return 90kHz timecode
		return Math.round(cursor.timecode * 90000.0 / timescale);
	}

	public double getSeekPoint()
	{
		// return seek offset in seconds
		return ((double) cursor.timecode) / timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public boolean isSampleValid(long sample)
	{
		if (sample >= 0 && sample < sampleCount)
			return true;
			return false;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	/**
	 * The stored value is treated as 1-based. fillCursor stores -1, so this returns 0 after any
	 * move.
	 */
	public long getSampleDesc()
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
			return 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}
	
	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Reads the index from cursorIn but writes to the cursor field; every caller passes that field
	 * itself.
	 */
	private final void fillCursor(Cursor cursorIn)
	{
		cursor.timecode = sampleToTimecode(cursorIn.sample);
		
		cursor.fileLoc = 0;
		cursor.sampleSize = sampleToSize((int) cursorIn.sample);
		cursor.sampleDesc = -1;
		cursor.isKeyFrame = false;
		cursor.ctts = 0;
	}

	/**
	 * An out-of-range sample leaves the cursor unchanged and returns false.
	 */
	public boolean moveToSample(long sample)
	{
		if (sample >= 0 && sample < sampleCount)
		{
			cursor.sample = sample;
			fillCursor(cursor);
			return true;
		}
		return false;
	}
	

	/**
	 * Returns false and stays put at sample 0.
	 */
	public boolean movePrevSample()
	{
		boolean endReached = false;
		
		if (cursor.sample <= 0)
			endReached = true;
		else
		{
			cursor.sample--;
			fillCursor(cursor);
		}
		return !endReached;		
	}

	/**
	 * The last valid index is sampleCount - 1. With zero captions, 0 >= -1 holds, so the call
	 * returns false without moving.
	 */
	public boolean moveNextSample()
	{
		boolean endReached = false;
		
		if (cursor.sample >= (sampleCount - 1))
		{
			endReached = true;
		}
		else
		{
			cursor.sample++;
			fillCursor(cursor);
		}
		
		return !endReached;
	}
	
	public long getSampleCount() 
	{
		return sampleCount;
	}
	
	public long[] getKeyFrameTimecodes()
	{
		return null;
	}
	
	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	/**
	 * After this, sampleCount is 0, so every move call returns false.
	 */
	public void close()
	{
		timescale = 0;
		sampleCount = 0;
	}
	
	public int getTrackBiterate(long duration)
	{
		return 0;
	}
}
