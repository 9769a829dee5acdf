/*
 * Holds the shared state for writing a QuickTime-style file: ftyp brand values, per-track
 * contexts, a stack of atom start positions, the movie timescale, creation time, and append-mode
 * offsets. Tracks are kept both in a map keyed by track type and in a list in insertion order, and
 * getTrack creates a missing one on demand. addPacket calls flush(out, false) on every track each
 * time the timecode has advanced by flushInterval, while flush(out) passes true. pushStartLoc and
 * popStartLoc work last-in, first-out, so each push needs a matching pop.
 */
package com.lanteza.wms.mediawriter.h264.util;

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
	// reusable work buffer
	private byte[] workBuffer = new byte[64];

	// ftyp atom information
	private String majorBrand = "f4v ";
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = { "isom", "mp42", "m4v " };
	
	// track information
	private Map<Integer,QTWriterContextTrack> tracks = new HashMap<Integer,QTWriterContextTrack>();	
	private List<QTWriterContextTrack> tracksOrder = new ArrayList<QTWriterContextTrack>();

	// start position stack
	private Stack<Long> startPosStack = new Stack<Long>();
	
	// movie timebase timescale
	private long timescale = 90000;
	
	// creation date
	private long time = 0;
	
	// sample write tracking
	private long mdatLocation = -1;
	private long lastWriteTimecode = -1;
	/**
	 * Copied from timescale when the object is built, so it stays 90000 even if setTimescale is
	 * called later.
	 */
	private long flushInterval = timescale;

	// append mode specific
	private RandomAccessFile tmpOut = null;
	private boolean isAppend = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	
	// debug mode
	private boolean debugLog = false;
	private String outPath = "";
	
	public QTWriterContext()
    {
		// The debug setting is read once here, so later changes to the logger level do not affect
		// this context.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// Date.getTime is in milliseconds, so dividing by 1000 stores whole seconds since the Unix
		// epoch.
		time = (new Date()).getTime();
    	time = time / 1000;
    }

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public boolean isAppend()
	{
		return isAppend;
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

	// track type 0: video
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	// track type 1: audio
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	// track type 2: data
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers cannot change the stored track order.
		return new ArrayList<QTWriterContextTrack>(tracksOrder);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// A second track of the same type replaces the map entry but is still appended to
		// tracksOrder, so getTracks would list both.
		Integer key = new Integer(track.getTrackType());
		tracks.put(key, track);
		tracksOrder.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer key = new Integer(trackType);
		QTWriterContextTrack track = tracks.get(key);
		if (track == null)
		{
			// Lazy creation registers the new track in both collections, keeping the map and the
			// order list in step.
			track = new QTWriterContextTrack(this,trackType);
			tracks.put(key, track);
			tracksOrder.add(track);
		}
		return track;
	}
	
	public void addPacket(RandomAccessFile out,long writeTime, long timecode)
	{
		// The first packet only sets the baseline. With the default interval of 90000, timecodes
		// 0, 45000 and 90000 cause one flush, at 90000, which then becomes the new baseline.
		if (lastWriteTimecode < 0)
			lastWriteTimecode = timecode;

		if ((timecode - lastWriteTimecode) >= flushInterval)
		{
			flush(out, false);
			lastWriteTimecode = timecode;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}

	public void flush(RandomAccessFile out, boolean nonblocking)
	{
		// Iterates the HashMap, so tracks are flushed in no fixed order, not in tracksOrder.
		for (QTWriterContextTrack track : tracks.values())
			track.flush(out, nonblocking);
	}

	public void pushStartLoc(long n)
	{
		startPosStack.push(n);
	}
	
	public long popStartLoc()
	{
		return startPosStack.pop();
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
		// The movie duration is the longest track duration, each converted to the movie timescale;
		// with no tracks it is 0.
		long duration = 0;
		for (QTWriterContextTrack track : tracks.values())
		{
			long t = track.getDuration(timescale);
			if (t > duration)
				duration = t;
		}
		return duration;
	}
	
	public int getNextTrackId()
	{
		// Derived from the track count, so with two tracks this returns 3.
		return tracks.size() + 1;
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
		// -1 marks an offset as unset, so append data counts as loaded only once both offsets are
		// set.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True when an existing moov atom sits before the mdat atom in the file.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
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

}
