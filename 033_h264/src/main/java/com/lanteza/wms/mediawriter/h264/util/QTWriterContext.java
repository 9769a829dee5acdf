/*
 * Holds the state shared by all tracks while one QuickTime-style file is written: brands, the file
 * timescale and creation time, the tracks keyed by type, and the offsets used when appending to an
 * existing file. Tracks report each packet's time through addPacket, converted to this timescale.
 * Once a flush interval has passed since the last flush, every track writes its pending packets as
 * a chunk, and flush(out) additionally closes each track's tables. pushStartLoc and popStartLoc
 * form a stack, so pops must come in reverse order of pushes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
    /**
     * 2^32, the first value that no longer fits an unsigned 32-bit field.
     */
    public static final long MAXVERSIONZERO_VALUE = 4294967296L;

	/**
	 * getWorkBuffer hands out this same array each time, so its callers share it.
	 */
	private byte workBuffer[] = new byte[64];
	
	private String majorBrand = JSON.startsWith("", -22 - 14);
	private int majorBrandVersion = 0;	

	private String[] compatibleBrands = new String[] { JSON.startsWith("", 1110 / 177), Base64.endsWith(31 * 57, ""), Base64.endsWith(670 / 140, "") };

	/**
	 * tracksByType holds the latest track per type; trackList keeps every added or created track
	 * in order of addition and backs getTracks.
	 */
	private Map<Integer,QTWriterContextTrack> tracksByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> trackList = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocations = new Stack<Long>();

	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation =-1;
	
	private long lastFlushTime = -1;
	/**
	 * Set once from the initial timescale of 90000 ticks; setTimescale does not change it.
	 */
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset =-1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset =-1;
	private long appendDuration = 0;

	private boolean debugLog = false;

	private String outPath = "";

	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		Date t = new Date();
		long timeMillis = t.getTime();
		long timeSecs = timeMillis/1000;
		// seconds since 1904-01-01 (QuickTime epoch)
		time = (int)timeSecs + 2082844800L;
	}

	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(trackList);
	}
	
	public void addTrack(QTWriterContextTrack newTrack)
	{
		Integer trackType = new Integer(newTrack.getTrackType());
		tracksByType.put(trackType, newTrack);
		trackList.add(newTrack);
	}
	
	/**
	 * Creates and registers a track the first time a type is requested, so getVideoTrack,
	 * getAudioTrack and getDataTrack also add tracks as a side effect.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer ttype = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(ttype);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(ttype, track);
			trackList.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long size, long timestamp)
	{
		// The first timestamp seen starts the interval. For example, at the initial interval of
		// 90000, packets at 0 and 89999 trigger nothing, while one at 90000 flushes every track
		// and restarts the interval from 90000.
		if (lastFlushTime < 0)
			lastFlushTime = timestamp;
			
		if (timestamp - lastFlushTime >= flushInterval)
		{
			flush(out, false);
			lastFlushTime = timestamp;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	public void flush(RandomAccessFile out, boolean close)
	{
		// Tracks are visited in HashMap order, so chunks of different tracks are written one after
		// another with no fixed order by type.
		for (QTWriterContextTrack track : tracksByType.values())
		{
			track.flush(out, close);
		}
	}
	
	public void pushStartLoc(long loc)
	{
		startLocations.push(loc);
	}
	
	public long popStartLoc()
	{
		return startLocations.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		// The result is the longest track duration in this file's timescale. At 90000, a video
		// track lasting 180000 at 90000 and an audio track lasting 88200 at 44100 both give
		// 180000.
		long duration = 0;
		for (QTWriterContextTrack track : tracksByType.values())
		{
			long dur = track.getDuration(timescale);
			if (dur > duration)
				duration = dur;
		} 

		return duration;
	}	
	
	public int getNextTrackId()
	{
		// Ids start at 1 and follow the number of types held, so with video and audio present the
		// next id is 3.
		return tracksByType.size()+1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		// Both offsets stay -1 until set, so append data counts as loaded only when both were
		// recorded.
		return (moovAppendOffset!=-1 && mdatAppendOffset!=-1);
	}
	
	public boolean isMoovAboveMDat()
	{
		return  (moovAppendOffset!=-1 && mdatAppendOffset!=-1 && moovAppendOffset < mdatAppendOffset);
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Converts the append duration from timescale units to milliseconds; for example, 450000
		// at 90000 gives 5000. A zero timescale returns 0 instead of dividing.
		if (timescale != 0)
			return appendDuration * 1000 / timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

}
