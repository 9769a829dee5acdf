/*
 * Holds, for one identifier, a list of spans in the order added, a sorted set of gaps and an
 * optional bitrate; getSpansAndGaps merges spans and gaps into one list ordered by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * The continuous spans of chunks of one stream (one bitrate) and the gaps between them,
 * used to align the renditions of a multi-bitrate DVR playlist.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * A TreeSet with natural ordering, so a DvrSpanGap that is not Comparable throws
	 * ClassCastException on add, and gaps that compare equal are kept once.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	/**
	 * Kept in the order added and never sorted here, so the first and last span are by insertion.
	 */
	private ArrayList<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	/**
	 * Returns the live list, not a copy, so changes through it change this object.
	 */
	public ArrayList<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * An unset bitrate reads as 0, so callers cannot tell it from a zero bitrate.
	 */
	public long getBitrate()
	{
		return bitrate == null ? 0 : bitrate.longValue();
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Any other scale, null included, falls through to dvrTime.
	 */
	private static long spanTime(DvrChunkSpan span, DvrTimeScale timeScale)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	/**
	 * The spans and the gaps together, ordered by their start time in the given time scale.
	 */
	public Collection<?> getSpansAndGaps(final DvrTimeScale timeScale)
	{
		List<Object> all = new ArrayList<Object>();
		all.addAll(spans);
		all.addAll(gaps);
		// List.sort is stable, so a span and a gap with equal start times stay span first, as
		// spans were added first; spans at 0 and 5000 with a gap at 3000 sort to span, gap, span.
		all.sort(new Comparator<Object>()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				return Long.compare(startTime(o1), startTime(o2));
			}

			private long startTime(Object o)
			{
				if (o instanceof DvrChunkSpan)
					return spanTime((DvrChunkSpan)o, timeScale);
				// Gaps sort by their own startTime in every scale; only spans switch field by
				// scale.
				return ((DvrSpanGap)o).startTime;
			}
		});
		// Elements are DvrChunkSpan or DvrSpanGap objects, so callers must check each one's type.
		return all;
	}

	@Override
	public String toString()
	{
		return identifier + " " + spans + " " + gaps;
	}
}
