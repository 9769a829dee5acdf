package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A movie fragment atom (moof): its file offset and the track fragment state of each track it
 * holds.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Keyed by track ID, with one entry per track fragment seen in this moof.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new HashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * The state of the track's fragment in this moof, made on first use.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	/**
	 * The fragment's media data starts at mdatFileOffset: track runs that gave no data offset get
	 * their chunk there.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		// Only runs still waiting for an offset get one. Clearing doFileoffset keeps a later mdat
		// from adding a second chunk offset for the same run.
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			mediaContainer.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			data.doFileoffset = false;
		}
	}
}
