package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of nodes a MediaStreamFilePlay plays. Access is synchronized, since the play
 * thread reads the list while client requests add to it.
 */
public class Playlist
{
	protected List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * The node at the index, or null when the index is outside the list.
	 */
	public synchronized PlaylistNode get(int index)
	{
		// The bounds check and the read share one lock, so a clear from another thread cannot make
		// get throw.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
