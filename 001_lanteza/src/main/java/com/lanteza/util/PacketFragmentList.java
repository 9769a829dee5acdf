package com.lanteza.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of byte slices making up one piece of media, with its total size, start time
 * and duration.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private long startTime = 0;
	private long duration = 0;

	public PacketFragmentList()
	{
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	/**
	 * Appends the fragments of another list (the fragments themselves, not copies).
	 */
	public void addPacketFragments(PacketFragmentList list)
	{
		// A null list adds nothing.
		if (list != null)
			fragments.addAll(list.fragments);
	}

	/**
	 * Returns the live list, not a copy, just like getFragmentsInternal.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * The list itself, for callers that walk it without copying.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total number of bytes of all fragments.
	 */
	public int size()
	{
		// A fragment with a null buffer still counts its len.
		int total = 0;
		Iterator<IPacketFragment> iter = fragments.iterator();
		while (iter.hasNext())
			total += iter.next().getLen();
		return total;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The fragments' bytes joined in one array.
	 */
	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * The fragments' bytes in one array; without alwaysCopy a single fragment spanning a whole
	 * array gives that array itself.
	 */
	public byte[] toByteArray(boolean alwaysCopy)
	{
		// The copy is skipped only when the single fragment covers its whole array; the caller
		// then shares that array.
		if (!alwaysCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			byte[] buffer = fragment.getBuffer();
			if (buffer != null && fragment.getOffset() == 0 && fragment.getLen() == buffer.length)
				return buffer;
		}
		// An empty list gives a zero-length array.
		byte[] ret = new byte[size()];
		int pos = 0;
		Iterator<IPacketFragment> iter = fragments.iterator();
		while (iter.hasNext())
		{
			IPacketFragment fragment = iter.next();
			// A null buffer leaves len zero bytes so later fragments keep their positions. For
			// example, a null 3-byte fragment then a 2-byte one give 5 bytes, the first 3 zero.
			if (fragment.getBuffer() != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
