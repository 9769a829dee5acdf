package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	private QTAtomtrak videoTrackAtom = null;
	private QTAtomtrak audioTrackAtom = null;
	private QTMediaCursor vCursor = null;
	private boolean vAtEnd = false;
	private QTMediaCursor aCursor = null;
	private boolean aAtEnd = false;
	private int cursorType = 0;
	
	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		
		init();
	}
	
	public H264Cursor(QTAtomtrak videoTrackAtom,QTAtomtrak audioTrackAtom,int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		
		init();
	}

	private void init()
	{
		vCursor = videoTrackAtom==null?null:new QTMediaCursor(videoTrackAtom);
		if (vCursor != null)
			vCursor.setCursorType(cursorType);
		
		aCursor = audioTrackAtom==null?null:new QTMediaCursor(audioTrackAtom);
		if (aCursor != null)
			aCursor.setCursorType(cursorType);

		// A missing track is marked finished from the start, so it never competes in the time
		// comparison.
		if (aCursor==null)
			aAtEnd=true;

		if (vCursor==null)
			vAtEnd=true;

	}
	
	public boolean containsAudio()
	{
		return audioTrackAtom != null;
	}
	
	public boolean containsVideo()
	{
		return videoTrackAtom != null;
	}
	
	/**
	 * The cursors are dropped after closing, so later track-specific calls return their no-track
	 * values of -1, 0 or false.
	 */
	public void close()
	{
		if (vCursor!=null)
			vCursor.close();
		vCursor=null;
	
		if (aCursor!=null)
			aCursor.close();
		aCursor=null;
	}
	
	/**
	 * Returns null once both tracks are at end, so every getter that goes through this method
	 * needs isAtEnd() to be false first.
	 */
	private QTMediaCursor getCurrent()
	{
		QTMediaCursor cursor = null;
		
		if (vAtEnd && aAtEnd)
			return cursor;
			
		long vTime = (!vAtEnd&&(vCursor!=null))?(vCursor.getTimeMillis()):0x7fffffffffffffffl;
		long aTime = (!aAtEnd&&(aCursor!=null))?(aCursor.getTimeMillis()):0x7fffffffffffffffl;
		
		// Picks whichever track's next sample comes first in time, so audio and video interleave
		// in timestamp order. A finished track is given Long.MAX_VALUE, so it never wins while the
		// other still has samples. On equal times video is chosen, because the comparison is
		// strict.
		cursor = vTime > aTime?aCursor:vCursor;
		
		// This is a fallback for when the chosen track has no cursor. It takes whichever cursor
		// exists.
		if (cursor==null)
			cursor = vCursor==null?aCursor:vCursor;
		
		return cursor;
	}

	/**
	 * This must give the same choice as getCurrent(), because the move methods use it to decide
	 * which cursor to step.
	 */
	public boolean isCurrentAudio()
	{		
		if (vAtEnd && aAtEnd)
			return false;

		long vTime = (!vAtEnd&&(vCursor!=null))?(vCursor.getTimeMillis()):0x7fffffffffffffffl;
		long aTime = (!aAtEnd&&(aCursor!=null))?(aCursor.getTimeMillis()):0x7fffffffffffffffl;
		
		boolean isAudio = vTime > aTime;
		
		if (isAudio && aCursor==null)
			return false;
		
		if (!isAudio && vCursor==null)
			return true;
		
		return isAudio;
	}
	
	public boolean isAtEnd() 
	{
		return vAtEnd && aAtEnd;
	}

	public boolean isAtAudioEnd() 
	{
		return aAtEnd;
	}

	public boolean isAtVideoEnd() 
	{
		return vAtEnd && aAtEnd;
	}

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
	
	/**
	 * Returns -1 when there is no audio track, which is the same value setAudioSample ignores.
	 */
	public long getAudioSample()
	{		
		return aCursor==null?-1:aCursor.getSample();
	}
	
	public void setAudioSample(long sample)
	{		
		// Negative samples are ignored. This lets a position taken while a track had no cursor,
		// where getAudioSample() gave -1, be restored without any effect.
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
		if (isCurrentAudio())
		{
			if (!aCursor.movePrevSample())
				aAtEnd=true;
		}
		else
		{
			if (!vCursor.movePrevSample())
				vAtEnd=true;
		}
			
		return vAtEnd && aAtEnd;
	}

	/**
	 * Steps only the track that is current by time and marks it finished when it runs out. Returns
	 * true only when both tracks are finished.
	 */
	public boolean moveNextSample()
	{
		if (isCurrentAudio())
		{
			if (!aCursor.moveNextSample())
				aAtEnd=true;
		}
		else
		{
			if (!vCursor.moveNextSample())
				vAtEnd=true;
		}
			
		return vAtEnd && aAtEnd;
	}
	
	/**
	 * Steps audio no matter which track is current. If there is no audio cursor, nothing moves.
	 */
	public boolean moveNextAudioSample()
	{
		if (aCursor != null)
		{
			if (!aCursor.moveNextSample())
				aAtEnd=true;
		}
		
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
	
	/**
	 * Clears the finished flag so audio can take part again after a seek. It stays set when there
	 * is no cursor, so a missing track still never wins.
	 */
	public void resetAudioAtEnd()
	{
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
	
	/**
	 * The samples are moved first because a successful moveToSample clears the end flag. The saved
	 * flags are then written over it, so the restored state matches the snapshot exactly.
	 */
	public void setCurrentPosition(H264CursorPosition position)
	{
		setAudioSample(position.getAudioSample());
		setVideoSample(position.getVideoSample());
		
		vAtEnd = position.isVAtEnd();
		aAtEnd = position.isAAtEnd();
	}
	
	/**
	 * Captures both sample indexes and both end flags, so setCurrentPosition can resume the
	 * interleave where it left off.
	 */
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
}
