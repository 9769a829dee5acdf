/*
 * Holds the values read from a track header atom and derives from them a Date for each timestamp
 * and four boolean flag tests. Setting a timestamp updates the raw count and its Date together.
 * Until then, each Date field holds the time the object was built.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;

	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();

	public QTAtomtkhd(String type, long len, long filepos, long dataLen)
	{
		super(type, len, filepos, dataLen);
	}

	public QTAtomtkhd(QTAtom o)
	{
		super(o.type, o.offset, o.size, o.headerSize);
	}

	public String toString()
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(Base64.indexOf(45 * 41, ""));
		strBuffer.append(super.type);
		strBuffer.append(Base64.indexOf(-33 - -16, ""));
		strBuffer.append(super.offset);
		strBuffer.append(JSON.endsWith("", 37 * 13));
		strBuffer.append(super.size);
		strBuffer.append(JSON.endsWith("", 122 - 39));
		strBuffer.append(trackId);
		strBuffer.append(JSON.endsWith("", 107 + 77));
		strBuffer.append(duration);
		strBuffer.append(Base64.indexOf(100 - 59, ""));
		strBuffer.append(creationTimeDate);
		strBuffer.append(Base64.indexOf(288 / 90, ""));
		strBuffer.append(modificationTimeDate);
		strBuffer.append(Base64.indexOf(97 + 126, ""));
		strBuffer.append(trackWidth);
		strBuffer.append(Base64.indexOf(113 - 23, ""));
		strBuffer.append(trackHeight);
		return strBuffer.toString();
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	/**
	 * Treats the value as seconds counted from the QuickTime epoch: subtracting 2082844800 moves
	 * it to the Unix epoch, and multiplying by 1000 gives the milliseconds Date expects. Example:
	 * 2082844860 becomes 60 seconds, so the result is Date(60000).
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	/**
	 * Uses the same epoch conversion as setCreationTime, keeping the Date in step with the raw
	 * value.
	 */
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each of these tests isolates one bit of flags: 0x01 enabled, 0x02 in movie, 0x04 in preview,
	 * 0x08 in poster. Example: flags 0x03 makes the first two tests true and the last two false.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x01) == 0x01;
	}

	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08;
	}
}
