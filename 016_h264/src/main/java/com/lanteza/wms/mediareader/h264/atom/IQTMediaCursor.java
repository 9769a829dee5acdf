/*
 * Declares a cursor over the samples of one media track. Callers position it with moveToSample,
 * movePrevSample or moveNextSample, then read the current sample's file location, size, key-frame
 * flag and times. Other methods convert between sample numbers, timecodes and milliseconds, list
 * key frames, and give the track's size and timescale; close ends use of the cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public int getTrackBiterate(long startTimeMillis);

	public long getTotalTrackSize();
	
	public int getCTTS();
	
	public int getCTTSMillis();
	
	public long getTimeMillis();
	
	public long getTimeSL();
	
	public long getTimeScaled(int timescale);
	
	/**
	 * Paired with timecodeToTimeMillis below, so a position can be converted in both directions
	 * between milliseconds and timecodes.
	 */
	public long timeMillisToTimecode(long timeMillis);
	
	public long timecodeToTimeMillis(long timeSL);

	public long timecodeToTimeSL(long timeSL);
	
	public long timecodeToTimeSL();
		
	public int getKeyFrameCount();

	public long getKeyFrameSample(int keyframe);
	
	public long findKeySample(long timeSL, int type);
	
	public int sampleToCTTS(long sample);
	
	public long sampleToTimecode(long sample);
	
	public long timecodeToSample(long timecode);
	
	public long getAudioTime();
	
	public long get90HzTime();
	
	public double getSeekPoint();
	
	public long getFileLoc();

	public long getSample();

	public long getSampleDesc();
	
	public boolean isKeyFrame();
	
	public long getSize();
	
	public void setCursorType(int type);
	
	public boolean isSampleValid(long sample);

	public boolean moveToSample(long sample);

	public boolean movePrevSample();

	public boolean moveNextSample();
	
	public long getSampleCount();
	
	public long[] getKeyFrameTimecodes();
	
	public long[] getKeyFrameTimesMillis();
	
	public long getTimescale();
	
	public void close();
	
}
