package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment write: the stack of open atoms (the buffer position after each atom
 * header), so that an atom's size can be written when it is closed.
 */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	/**
	 * Each push must be matched by one pop, innermost atom closed first.
	 */
	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	public int popStartLoc()
	{
		// An empty stack yields 0 rather than an exception.
		if (startLocs.size() <= 0)
			return 0;
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
