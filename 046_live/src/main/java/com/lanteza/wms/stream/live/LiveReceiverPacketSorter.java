package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts live packets that arrive out of order back in timecode order. Each packet is held for a
 * sort window (in milliseconds of arrival time); getPackets hands out, ordered by absolute
 * timecode, the packets whose window has passed.
 */
public class LiveReceiverPacketSorter<T extends AMFPacket>
{
	class SortItem
	{
		T packet = null;
		long arrivalTime = 0;

		SortItem(T packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	protected List<SortItem> items = new ArrayList<SortItem>();

	/**
	 * Audio, video and data all go into one list and are sorted together.
	 */
	public void addAudio(T packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(T packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(T packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * Inserts the packet after every held packet with a lower or equal timecode, so packets of
	 * equal timecode keep their arrival order.
	 */
	public synchronized void addPacket(T packet, long arrivalTime)
	{
		// Null packets are ignored.
		if (packet == null)
			return;
		SortItem item = new SortItem(packet, arrivalTime);
		long tc = packet.getAbsTimecode();
		int index = items.size();
		// Scans from the end, so a packet that arrives in order is appended at once.
		while (index > 0 && items.get(index - 1).packet.getAbsTimecode() > tc)
			index--;
		items.add(index, item);
	}

	/**
	 * Removes and returns, in timecode order, the leading packets that arrived at least sortTime
	 * milliseconds before now. A packet still inside its window holds back the packets after it.
	 */
	public synchronized List<T> getPackets(long now, int sortTime)
	{
		List<T> ret = new ArrayList<T>();
		while (items.size() > 0)
		{
			SortItem item = items.get(0);
			// The head goes out when its own window has passed or any held packet's has: with
			// sortTime 100 and now 1000, a head that arrived at 950 still goes when a later packet
			// arrived at 880.
			if (now - item.arrivalTime < sortTime && !olderWaiting(now, sortTime))
				break;
			items.remove(0);
			ret.add(item.packet);
		}
		return ret;
	}

	/**
	 * True when some held packet has passed its window, so everything before it in timecode order
	 * must go out too.
	 */
	private boolean olderWaiting(long now, int sortTime)
	{
		// Scans the whole list and runs once per head packet handed out.
		for (SortItem item : items)
		{
			if (now - item.arrivalTime >= sortTime)
				return true;
		}
		return false;
	}
}
