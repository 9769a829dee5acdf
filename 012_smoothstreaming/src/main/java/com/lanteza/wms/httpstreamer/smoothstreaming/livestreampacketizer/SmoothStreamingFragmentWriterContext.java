package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * State of writing one Smooth Streaming fragment: the start positions of the boxes
 * still open (their sizes are filled in when they are closed).
 */
public class SmoothStreamingFragmentWriterContext
{
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int position)
	{
		// The last position pushed is popped first, so boxes close innermost first.
		startLocs.push(Integer.valueOf(position));
	}

	public int popStartLoc()
	{
		// An empty stack gives 0 rather than an error.
		Integer position = startLocs.poll();
		return position == null ? 0 : position.intValue();
	}
}
