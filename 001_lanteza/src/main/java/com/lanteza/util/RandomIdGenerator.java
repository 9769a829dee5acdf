/*
 * Hands out unique random positive integer ids below a maximum and, while the timeout is positive,
 * holds released ids back until the timeout passes. usedIds holds ids in use; releaseId files an
 * id in recycledIds and appends it to recycleQueue in release order; doIdle expires entries from
 * the front of that queue. init must run before getNextId, because it creates the Random.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default holding time of 600000 ms, which is ten minutes.
	 */
	public static final long TIMEOUT = 600000;

	/**
	 * Pairs a released id with its release time so queue entries can expire in order.
	 */
	class IdHolder
	{
		long releaseTime = -1;
		Integer releasedId = null;
	}

	private long timeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;

	private Set<Integer> usedIds = null;
	private Map<Integer, IdHolder> recycledIds = null;
	private List<IdHolder> recycleQueue = null;
	private Random random = null;

	public RandomIdGenerator()
	{
		usedIds = new HashSet<Integer>();
		recycledIds = new HashMap<Integer, IdHolder>();
		recycleQueue = new ArrayList<IdHolder>();
	}

	public RandomIdGenerator(int maxId)
	{
		this();
		this.maxId = maxId;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		// The property overrides the timeout; zero or less turns holding off, which is logged.
		timeout = props.getPropertyLong(JSON.copyValueOf("",703/111), timeout);

		if (timeout <= 0) WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(JSON.copyValueOf("",27-(-59)));
	}

	/**
	 * Claims a given id if it is free, returning it, or -1 if it is in use; a claimed id also
	 * leaves the held set early.
	 */
	public int tryToGetId(int id)
	{
		Integer idInt = new Integer(id);

		synchronized (this)
		{
			if (!usedIds.contains(idInt))
			{
				usedIds.add(idInt);

				if (timeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(idInt);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
			else
				id = -1;
		}

		return id;
	}

	public int getNextId()
	{
		int id = -1;
		for (; true;)
		{
			// nextInt(maxId) yields 0 to maxId-1 and 0 is rejected, so ids start at 1; the loop
			// redraws until a free id turns up, which takes more draws as ids fill up.
			id = random.nextInt(maxId);
			if (id <= 0) continue;

			Integer idInt = new Integer(id);

			if (timeout > 0)
			{
				synchronized (this)
				{
					if (usedIds.contains(idInt) || recycledIds.containsKey(idInt))
						continue;

					usedIds.add(idInt);
				}
			}
			else
			{
				synchronized (this)
				{
					if (usedIds.contains(idInt))
						continue;
					usedIds.add(idInt);
				}
			}
			break;
		}

		return id;
	}

	/**
	 * The held entry is stored before the id leaves usedIds, so getNextId cannot pick it between
	 * the two locked blocks.
	 */
	public void releaseId(int id)
	{
		Integer idInt = new Integer(id);

		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();

			idHolder.releasedId = idInt;
			idHolder.releaseTime = System.currentTimeMillis();

			synchronized (this)
			{
				recycledIds.put(idInt, idHolder);
				recycleQueue.add(idHolder);
			}
		}

		synchronized (this)
		{
			usedIds.remove(idInt);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}

	/**
	 * Copies the queue under the lock, then expires from the front; entries are appended in
	 * release order, so the first unexpired entry ends the scan. Example: with timeout 600000, an
	 * id released at time t is freed once the clock passes t+600000.
	 */
	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> recycleQueueCopy = new ArrayList<IdHolder>();
			synchronized (this)
			{
				recycleQueueCopy.addAll(recycleQueue);
			}

			long currentTime = System.currentTimeMillis();

			for (Iterator<IdHolder> i = recycleQueueCopy.iterator(); i.hasNext();)
			{
				IdHolder idHolder = i.next();

				if (idHolder.releaseTime + timeout < currentTime)
				{
					synchronized (this)
					{
						recycledIds.remove(idHolder.releasedId);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}

	public void setRandomIdGeneratorTimeout(long l)
	{
		timeout = l;
	}
}
