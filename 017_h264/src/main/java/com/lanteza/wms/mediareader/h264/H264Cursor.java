/*
 * Merges up to three track cursors (video, audio and data) into one stream of samples in time
 * order. Each track atom passed in gets its own QTMediaCursor when the object is built; a missing
 * track has no cursor and starts with its end flag set. getCurrentType picks the unfinished track
 * whose next sample is earliest, the per-sample getters read from that track, and moveNextSample
 * advances only that track, so callers alternate reading and moving until isAtEnd. The per-track
 * methods go straight to one cursor and return -1, 0, false or null when that track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	/**
	 * Track codes that getCurrentType returns and getCurrent maps back to a cursor; 0 stands for
	 * no track.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	private QTAtomtrak videoTrackAtom = null;
	private QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	private QTMediaCursor vCursor = null;
	/**
	 * An end flag is set when its cursor has run out or does not exist, and getCurrentType then
	 * skips that track.
	 */
	private boolean vAtEnd = false;
	private QTMediaCursor aCursor = null;
	private boolean aAtEnd = false;
	protected IQTMediaCursor dCursor = null;
	/**
	 * Starts true, but init recomputes it from whether a data cursor exists.
	 */
	protected boolean dAtEnd = true;
	/**
	 * Passed to every cursor made in init; the constructors without a cursorType argument leave it
	 * at 0.
	 */
	protected int cursorType = 0;
	
	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		
		// Must come after the fields are assigned, since init reads the atoms and cursorType.
		init();
	}
	
	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom,int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.cursorType = cursorType;
		
		init();
	}

	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom,QTAtomtrak dataTrackAtom)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		
		init();
	}

	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom,QTAtomtrak dataTrackAtom,int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;
		
		init();
	}

	private void init()
	{
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	protected void initVideoCursor()
	{
		vCursor = videoTrackAtom==null?null:new QTMediaCursor(videoTrackAtom);
		if (vCursor != null)
			vCursor.setCursorType(cursorType);
		// With no video track, video counts as finished from the start, so isAtEnd can still
		// become true.
		vAtEnd = vCursor==null;
	}

	protected void initAudioCursor()
	{
		aCursor = audioTrackAtom==null?null:new QTMediaCursor(audioTrackAtom);
		if (aCursor != null)
			aCursor.setCursorType(cursorType);
		aAtEnd = aCursor==null;
	}

	protected void initDataCursor()
	{
		// Without a data atom, dCursor keeps whatever it already holds (null on construction), and
		// dAtEnd follows from that.
		if (dataTrackAtom != null)
		{
			dCursor = new QTMediaCursor(dataTrackAtom);
			dCursor.setCursorType(cursorType);
		}
		dAtEnd = dCursor==null;
	}
	
	/**
	 * Checks the cursor rather than the atom, so this becomes false after close, while
	 * containsAudio and containsVideo stay true.
	 */
	public boolean containsData()
	{
		return dCursor != null;
	}

	public boolean containsAudio()
	{
		return audioTrackAtom != null;
	}
	
	public boolean containsVideo()
	{
		return videoTrackAtom != null;
	}
	
	public void close()
	{
		// Each cursor is closed and dropped, but the end flags are left as they were.
		if (vCursor!=null)
			vCursor.close();
		vCursor=null;
	
		if (aCursor!=null)
			aCursor.close();
		aCursor=null;

		if (dCursor!=null)
			dCursor.close();
		dCursor=null;
	}
	
	/**
	 * Returns null once all tracks are at end, so every getter that goes through this method
	 * needs isAtEnd() to be false first.
	 */
	private IQTMediaCursor getCurrent()
	{
		switch (getCurrentType())
		{
		case TYPE_AUDIO:
			return aCursor;
		case TYPE_VIDEO:
			return vCursor;
		case TYPE_DATA:
			return dCursor;
		}
		return null;
	}

	/**
	 * The type of the track whose next sample comes first in time (9 video, 8 audio, 18 data), 0
	 * when all are at end. A finished track is given Long.MAX_VALUE, so it never wins while another
	 * still has samples. On equal times video wins over audio and audio over data.
	 */
	public int getCurrentType()
	{
		if (isAtEnd())
			return 0;

		long vTime = (!vAtEnd&&(vCursor!=null))?(vCursor.getTimeMillis()):0x7fffffffffffffffl;
		long aTime = (!aAtEnd&&(aCursor!=null))?(aCursor.getTimeMillis()):0x7fffffffffffffffl;
		long dTime = (!dAtEnd&&(dCursor!=null))?(dCursor.getTimeMillis()):0x7fffffffffffffffl;

		// Data wins only when it is strictly earlier than both others: with vTime 40, aTime 23 and
		// dTime 23, data loses the tie and audio is picked.
		if (dTime < vTime && dTime < aTime)
			return TYPE_DATA;
		// Audio wins only when strictly earlier than video, so with vTime 40 and aTime 40 the
		// result is video.
		if (vTime > aTime && aCursor != null)
			return TYPE_AUDIO;
		if (vCursor != null)
			return TYPE_VIDEO;
		if (aCursor != null)
			return TYPE_AUDIO;
		return dCursor != null ? TYPE_DATA : 0;
	}

	public boolean isCurrentAudio()
	{		
		return getCurrentType() == TYPE_AUDIO;
	}
	
	public boolean isAtEnd() 
	{
		return vAtEnd && aAtEnd && dAtEnd;
	}

	public boolean isAtAudioEnd() 
	{
		return aAtEnd;
	}

	public boolean isAtVideoEnd() 
	{
		return vAtEnd && aAtEnd;
	}

	/**
	 * Reads from whichever track getCurrentType picks at the moment of the call, so the same
	 * getter can report a different track after any move.
	 */
	public long getTimeMillis()
	{
		return getCurrent().getTimeMillis();
	}

	public long getTimeSL()
	{
		return getCurrent().getTimeSL();
	}

	public long getTimeScaled(int s)
	{
		return getCurrent().getTimeScaled(s);
	}

	public double getSeekPoint()
	{
		return getCurrent().getSeekPoint();
	}

	public int getCTTS()
	{
		return getCurrent().getCTTS();
	}
	
	public int getCTTSMillis()
	{
		return getCurrent().getCTTSMillis();
	}
	
	public long getFileLoc()
	{
		return getCurrent().getFileLoc();
	}
		
	public long getSample()
	{
		return getCurrent().getSample();
	}
	
	public long getSampleDesc()
	{
		return getCurrent().getSampleDesc();
	}

	public boolean getAudioSampleValid(long sample)
	{		
		return aCursor!=null?aCursor.isSampleValid(sample):false;
	}
	
	public boolean getVideoSampleValid(long sample)
	{		
		return vCursor!=null?vCursor.isSampleValid(sample):false;
	}
	
	public long getAudioSample()
	{		
		// Returns -1 when there is no audio track; getCurrentPosition stores that value, and
		// setAudioSample skips it because it is negative.
		return aCursor==null?-1:aCursor.getSample();
	}
	
	public void setAudioSample(long sample)
	{		
		// The end flag is cleared only when moveToSample reports success; a negative sample or a
		// missing cursor changes nothing.
		if (aCursor != null && sample>=0L)
		{
			if (aCursor.moveToSample(sample))
				aAtEnd=false;
		}
		return;
	}
	
	public void setVideoSample(long sample)
	{		
		if (vCursor != null && sample>=0L)
		{
			if (vCursor.moveToSample(sample))
				vAtEnd=false;
		}
		return;
	}
	
	public long getVideoSample()
	{		
		return vCursor==null?-1:vCursor.getSample();
	}

	public boolean isKeyFrame()
	{
		return getCurrent().isKeyFrame();
	}

	public long getSize()
	{
		return getCurrent().getSize();
	}
	
	public long videoGetTotalTrackSize()
	{
		return vCursor!=null?vCursor.getTotalTrackSize():0;
	}
	
	public long audioGetTotalTrackSize()
	{
		return aCursor!=null?aCursor.getTotalTrackSize():0;
	}
	
	public long videoFindKeySample(long sample,int direction)
	{
		return vCursor!=null?vCursor.findKeySample(sample,direction):-1;
	}
	
	/**
	 * When there is no video cursor, sample and timecode lookups return -1, while the time
	 * conversions below return 0.
	 */
	public long videoTimecodeToSample(long frame)
	{
		return vCursor!=null?vCursor.timecodeToSample(frame):-1;
	}
	
	public long videoSampleToTimecode(long sample)
	{
		return vCursor!=null?vCursor.sampleToTimecode(sample):-1;
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor!=null?vCursor.timeMillisToTimecode(timeMillis):0;
	}
	
	public long videoTimecodeToTimeMillis(long frame)
	{
		return vCursor!=null?vCursor.timecodeToTimeMillis(frame):0;
	}
	
	public long videoTimecodeToTimeSL(long frame)
	{
		return vCursor!=null?vCursor.timecodeToTimeSL(frame)	:0;
	}

	public long audioTimecodeToSample(long frame)
	{
		return aCursor!=null?aCursor.timecodeToSample(frame):-1;
	}
	
	public long audioSampleToTimecode(long sample)
	{
		return aCursor!=null?aCursor.sampleToTimecode(sample):-1;
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor!=null?aCursor.timeMillisToTimecode(timeMillis):0;
	}
	
	public long audioTimecodeToTimeMillis(long frame)
	{
		return aCursor!=null?aCursor.timecodeToTimeMillis(frame):0;
	}
	
	public long audioTimecodeToTimeSL(long frame)
	{
		return aCursor!=null?aCursor.timecodeToTimeSL(frame):0;
	}
	
	public long getAudioSampleCount() {
		return aCursor!=null?aCursor.getSampleCount():-1;
	}
	
	public long getVideoSampleCount() {
		return vCursor!=null?vCursor.getSampleCount():-1;
	}

	public boolean movePrevSample()
	{
		// Steps the earliest track back by one, the same track that moveNextSample would advance.
		// If that track cannot move back, it is marked finished. When no track is current, nothing
		// moves.
		int type = getCurrentType();
		if (type == TYPE_AUDIO)
		{
			if (!aCursor.movePrevSample())
				aAtEnd=true;
		}
		else if (type == TYPE_DATA)
		{
			if (!dCursor.movePrevSample())
				dAtEnd=true;
		}
		else if (type == TYPE_VIDEO)
		{
			if (!vCursor.movePrevSample())
				vAtEnd=true;
		}
			
		return isAtEnd();
	}

	/**
	 * Steps only the track that is current by time and marks it finished when it runs out. Returns
	 * true only when all tracks are finished.
	 */
	public boolean moveNextSample()
	{
		int type = getCurrentType();
		if (type == TYPE_AUDIO)
		{
			if (!aCursor.moveNextSample())
				aAtEnd=true;
		}
		else if (type == TYPE_DATA)
		{
			if (!dCursor.moveNextSample())
				dAtEnd=true;
		}
		else if (type == TYPE_VIDEO)
		{
			if (!vCursor.moveNextSample())
				vAtEnd=true;
		}
			
		return isAtEnd();
	}
	
	public boolean moveNextAudioSample()
	{
		if (aCursor != null)
		{
			if (!aCursor.moveNextSample())
				aAtEnd=true;
		}
		
		// Reports only video and audio; the data flag is ignored here.
		return vAtEnd && aAtEnd;
	}

	public boolean moveNextVideoSample()
	{
		if (vCursor != null)
		{
			if (!vCursor.moveNextSample())
				vAtEnd=true;
		}
		
		return vAtEnd && aAtEnd;
	}
	
	public void resetAudioAtEnd()
	{
		// Clears the flag only when an audio cursor exists, so an absent track always stays
		// finished.
		aAtEnd = false;
		if (aCursor==null)
			aAtEnd = true;
	}

	public void resetVideoAtEnd()
	{
		vAtEnd = false;
		if (vCursor==null)
			vAtEnd = true;
	}
	
	public void setCurrentPosition(H264CursorPosition position)
	{
		// Moving to the stored samples may clear the end flags, but the stored flags are written
		// afterwards and take precedence. The data track and dAtEnd are not part of the position
		// and stay untouched.
		setAudioSample(position.getAudioSample());
		setVideoSample(position.getVideoSample());
		
		vAtEnd = position.isVAtEnd();
		aAtEnd = position.isAAtEnd();
	}
	
	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(getVideoSample(), vAtEnd, getAudioSample(), aAtEnd);
	}
	
	public int getVideoKeyFrameCount()
	{
		if (vCursor == null)
			return 0;
		
		return vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		if (vCursor == null)
			return -1;
		
		return vCursor.getKeyFrameSample(index);
	}
	
	public long[] getKeyFrameTimesMillis()
	{
		long[] times = null;
		
		if (vCursor != null)
			times = vCursor.getKeyFrameTimesMillis();
		
		return times;
	}
	
	public long[] getKeyFrameTimecodes()
	{
		long[] times = null;
		
		if (vCursor != null)
			times = vCursor.getKeyFrameTimecodes();
		
		return times;
	}

	public long getAudioTimescale()
	{
		return aCursor!=null?aCursor.getTimescale():0;
	}

	public long getDataSample()
	{
		return dCursor==null?-1:dCursor.getSample();
	}

	/**
	 * Moving the data cursor clears its end flag; a sample out of range leaves it where it was.
	 */
	public void setDataSample(long sample)
	{
		if (dCursor != null && sample >= 0)
		{
			if (dCursor.moveToSample(sample))
				dAtEnd = false;
		}
	}

	public long getDataSampleCount()
	{
		// Unlike the audio and video counts, this returns 0 rather than -1 when there is no data
		// track.
		return dCursor!=null?dCursor.getSampleCount():0;
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor!=null?dCursor.isSampleValid(sample):false;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	public void setDataAtEnd()
	{
		// Forces data to count as finished, so getCurrentType and moveNextSample pass over it
		// until resetDataAtEnd or setDataSample clears the flag.
		dAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
		if (dCursor==null)
			dAtEnd = true;
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor!=null?dCursor.sampleToTimecode(sample):-1;
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor!=null?dCursor.timeMillisToTimecode(timeMillis):0;
	}

	public long dataTimecodeToSample(long frame)
	{
		return dCursor!=null?dCursor.timecodeToSample(frame):-1;
	}

	public long dataTimecodeToTimeMillis(long frame)
	{
		return dCursor!=null?dCursor.timecodeToTimeMillis(frame):0;
	}

	/**
	 * Total size of the video track and the largest size of segSampleCount consecutive video
	 * samples: {total, peak}. Null without video.
	 */
	public long[] getTotalTrackSizeAndPeakSize(int segSampleCount)
	{
		// A segSampleCount of zero or less would leave no window to measure, so these inputs
		// return null, as a missing video track does.
		if (videoTrackAtom == null || segSampleCount <= 0)
			return null;

		// Uses a separate cursor, so the position of vCursor is not changed. This cursor gets no
		// cursorType, and it is closed before returning.
		QTMediaCursor cursor = new QTMediaCursor(videoTrackAtom);
		long count = cursor.getSampleCount();
		long[] window = new long[segSampleCount];
		long total = 0;
		long windowSum = 0;
		long peak = 0;
		for (long i = 0; i < count; i++)
		{
			// The first pass reads the sample the new cursor starts on; after that, each pass
			// steps forward, and the loop stops early if a step fails.
			if (i > 0 && !cursor.moveNextSample())
				break;
			long size = cursor.getSize();
			int slot = (int)(i % segSampleCount);
			// window is a ring buffer holding the last segSampleCount sizes, and each new size
			// replaces the oldest one in the running sum. Slots that have not been filled yet hold
			// 0, so the first windows are partial sums. With segSampleCount 3 and sizes 5, 7, 2,
			// 9, the sum goes 5, 12, 14, then 14 - 5 + 9 = 18, giving peak 18 and total 23.
			windowSum += size - window[slot];
			window[slot] = size;
			total += size;
			if (windowSum > peak)
				peak = windowSum;
		}
		cursor.close();
		// A track with no samples yields {0, 0}.
		return new long[]{total, peak};
	}
}
