/*
 * Keeps a sequence-numbered log of repeater events and tracks fragment boundaries so old fragments
 * and their events can be dropped. addRepeaterItem numbers and appends each event, and builds a
 * FragmentHolder from start, packet and end events. An ended fragment is held by start time until
 * a header event with that start time moves it into the completed list. trim drops the oldest
 * completed fragments and their events, and getRepeaterItems copies events from a given sequence
 * onward. Every method synchronizes on the lock object passed to the constructor.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Times use the same units as the holders' start times; startSequence and endSequence are the
	 * inclusive sequences of a fragment's start and end events.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;

		long duration = 0;

		long startSequence = -1;
		long endSequence = -1;
	}

	private Object lock = null;
	private int maxItems = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Never reset, not even by a clear event, so sequence numbers keep rising and the stored items
	 * stay consecutive.
	 */
	private long nextSequence = 0;

	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	private long completedDuration = 0;

	/**
	 * Fragments that have ended but are still waiting for their header event.
	 */
	private Map<Long, FragmentHolder> fragmentsByStartTime = new HashMap<Long, FragmentHolder>();

	private int fragmentCount = 0;

	public SmoothStreamingRepeaterList(Object lock, int maxItems)
	{
		this.lock = lock;
		this.maxItems = maxItems;
	}

	/**
	 * Returns -1 when no items are stored.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SmoothStreamingRepeaterHolder rh = repeaterItems.get(size - 1);
				sequence = rh.getSequence();
			}
		}
		return sequence;
	}

	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterList, long startingSequenceNumber)
	{
		synchronized (lock)
		{
			if (startingSequenceNumber < 0)
				repeaterList.addAll(repeaterItems);
			else
			{
				int rpsize = repeaterItems.size();
				if (rpsize > 0)
				{
					SmoothStreamingRepeaterHolder rh = repeaterItems.get(0);
					// Because the stored sequences are consecutive, the index is the distance from
					// the first one. For example, with first sequence 50, a request for 53 starts
					// at index 3. A request below 50 adds nothing, and one past the end adds
					// nothing either.
					int sindx = (int) (startingSequenceNumber - rh.getSequence());
					if (sindx >= 0)
					{
						for (int i = sindx; i < rpsize; i++)
							repeaterList.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Runs only when there are more completed fragments than desired. It removes at most the
	 * surplus, oldest first, and stops as soon as a removal would leave completedDuration at or
	 * below fragmentDuration * 10000.
	 */
	public void trim(int desiredFragmentCount, int fragmentDuration, long timecode)
	{
		synchronized (lock)
		{
			if (completedFragments.size() > desiredFragmentCount)
			{
				FragmentHolder lastFragment = completedFragments.get(completedFragments.size() - 1);
				long streamDuration = lastFragment.endTime;

				long desiredDuration = (((3 * fragmentDuration) / 2));

				int removalSize = completedFragments.size() - desiredFragmentCount;

				// drop the oldest completed fragments while the remaining duration stays above fragmentDuration
				long lastRemovedSequence = -1;
				for (int i = 0; i < removalSize; i++)
				{
					FragmentHolder fh = completedFragments.get(0);
					// For example, fragmentDuration 2000 sets a threshold of 20,000,000. With
					// three fragments of 20,000,000 each and one desired, the first is removed
					// (40,000,000 would remain), and the second is kept, because exactly
					// 20,000,000 would remain.
					if ((completedDuration - fh.duration) > (fragmentDuration * 10000))
					{
						completedDuration -= fh.duration;
						completedFragments.remove(0);
						lastRemovedSequence = Math.max(lastRemovedSequence, fh.endSequence);
					}
					else
						break;
				}

				// remove repeater items up to and including the last removed fragment's end sequence
				if (lastRemovedSequence >= 0)
				{
					int removedItems = 0;
					SmoothStreamingRepeaterHolder rh = null;
					// Removes items up to and including the first one with a sequence past the
					// removed range, then puts that one back, so the list starts right after the
					// last removed fragment's end event.
					do
					{
						rh = repeaterItems.remove(0);
						removedItems++;

					}
					while (rh.getSequence() <= lastRemovedSequence);

					repeaterItems.add(0, rh);
					removedItems--;
				}
			}
		}
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized (lock)
		{
			int repeaterType = repeaterHolder.getRepeaterType();

			// The reset happens before the clear event is appended, so the clear event becomes the
			// first item.
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				repeaterItems.clear();
				completedFragments.clear();
				completedDuration = 0;
				currentFragment = null;
				fragmentsByStartTime.clear();
			}

			repeaterHolder.setSequence(nextSequence++);
			repeaterItems.add(repeaterHolder);

			long startTime = repeaterHolder.getStartTime();
			switch (repeaterType)
			{
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
					if (currentFragment != null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 812 / 252) + startTime);

					currentFragment = new FragmentHolder();
					currentFragment.startTime = startTime;
					currentFragment.lastTime = startTime;
					// This is the sequence just given to this start event.
					currentFragment.startSequence = nextSequence - 1;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
					if (currentFragment == null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(-29 - -18, "") + startTime);
					else if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 5 * 5) + currentFragment.startTime + "" + startTime);
					long lastTime = repeaterHolder.getStartTime();
					if (currentFragment == null)
						break;
					// A packet should carry its fragment's start time, so in the normal case each
					// gap is 0; a gap that goes backwards is counted as 0.
					if (currentFragment.lastTime >= 0)
					{
						long duration = lastTime - currentFragment.lastTime;
						if (duration < 0)
							duration = 0;
						currentFragment.duration += duration;
					}
					currentFragment.lastTime = lastTime;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
					// Completion is matched by start time; a header with no ended fragment at that
					// time changes nothing.
					FragmentHolder fh = fragmentsByStartTime.remove(new Long(startTime));
					if (fh != null)
					{
						completedFragments.add(fh);
						completedDuration += fh.duration;
					}
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
					if (currentFragment == null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(45 - 10, "") + startTime);
					else if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 43 * 49) + currentFragment.startTime + "" + startTime);

					lastTime = repeaterHolder.getStartTime();
					if (currentFragment == null)
						break;
					if (currentFragment.lastTime >= 0)
					{
						long duration = lastTime - currentFragment.lastTime;
						if (duration < 0)
							duration = 0;
						currentFragment.duration += duration;

						// Traced: a fragment that starts at 1000 and has packets at 1000 adds a 0
						// gap here; an endTime of 21000 then adds 20000, so the duration is 20000.
						duration = repeaterHolder.getEndTime() - lastTime;
						if (duration < 0)
							duration = 0;
						currentFragment.duration += duration;
					}

					if (currentFragment.duration < 0)
					{
						currentFragment.duration = 0;
					}
					currentFragment.endTime = repeaterHolder.getEndTime();
					currentFragment.endSequence = nextSequence - 1;

					// A later fragment that ends with the same start time replaces this entry
					// before its header arrives.
					fragmentsByStartTime.put(new Long(currentFragment.startTime), currentFragment);

					currentFragment = null;
					break;
			}
		}
	}
}
