/*
 * Keeps a sliding window of media fragments for one track, keyed by start timecode. A TreeMap
 * gives ordered and nearest-timecode lookups, while a parallel list keeps arrival order so that
 * trim can drop the oldest fragments first. totalDuration is the running sum of fragment
 * durations. Every access to the map, the list and totalDuration goes through lock, which getLock
 * exposes to callers. addFragment appends, trim shrinks the window, and the remaining methods read
 * from it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
    /**
     * Pairs a fragment with its map key so that trim can remove the map entry that matches the
     * oldest list entry.
     */
    class FragmentOrderHolder
    {
        Long timecode = null;
        SmoothStreamingFragment fragment = null;
        
        public FragmentOrderHolder(Long timecode, SmoothStreamingFragment fragment)
        {
            this.timecode = timecode;
            this.fragment = fragment;
        }
    }
    
    /**
     * The map and the list must stay in step; clear and trim update both. A repeated timecode
     * replaces the map entry but adds a second list holder and adds its duration again.
     */
    private SortedMap<Long,SmoothStreamingFragment> fragmentsByTime = new TreeMap<Long,SmoothStreamingFragment>();
    private List<FragmentOrderHolder> fragmentOrder = new ArrayList<FragmentOrderHolder>();
    private long totalDuration = 0;
    private int fragmentCount = 0;
    private Object lock = new Object();
    
    /**
     * trim compares this value after multiplying it by 10000, so fragment durations are in units
     * 10000 times finer than this target.
     */
    private int smoothBufferTargetDuration = 30000;
    private int smoothManifestTargetDuration = 20000;
    private int smoothBufferMinFragmentCount = 3;
    private int smoothManifestMinFragmentCount = 3;
    
    private int type = 0;
    
    private String contextStr = "";
    
    private long pendingTimecode = -1;
    
    public SmoothStreamingFragments(int type)
    {
        this.type = type;
    }
    
    public Object getLock()
    {
        return lock;
    }

    public void clear()
    {
        synchronized(lock)
        {
            fragmentsByTime.clear();
            fragmentOrder.clear();
            totalDuration = 0;
        }
    }
    
    public long getDuration()
    {
        synchronized(lock)
        {
            return totalDuration;
        }
    }
    
    /**
     * Reads the earliest fragment; returns null when the window is empty.
     */
    public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
    {
        SmoothStreamingMediaInfoAudio mia = null;
        synchronized(lock)
        {
            if(fragmentsByTime.size() > 0)
                mia = fragmentsByTime.get(fragmentsByTime.firstKey()).getMediaInfoAudio();
    	}
    	return mia;
    }

    public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
    {
        SmoothStreamingMediaInfoVideo miv = null;
    	synchronized(lock)
        {
            if(fragmentsByTime.size() > 0)
                miv = fragmentsByTime.get(fragmentsByTime.firstKey()).getMediaInfoVideo();
        }
        return miv;
    }

    /**
     * Returns -1 when the window is empty, here and in getLastStartTimecode.
     */
    public long getLastStopTimecode()
    {
    	long ts = -1;
    	synchronized(lock)
        {
        	if(fragmentsByTime.size() > 0)
                ts = fragmentsByTime.get(fragmentsByTime.lastKey()).getStopTimecode();
        }
        return ts;
    }

    public long getLastStartTimecode()
    {
        long ts = -1;
        synchronized(lock)
        {
            if(fragmentsByTime.size() > 0)
                ts = fragmentsByTime.get(fragmentsByTime.lastKey()).getStartTimecode();
        }
        return ts;
    }

    /**
     * Returns null when the window is empty. Otherwise it returns the first start, the last stop,
     * and the span of the last numFragments fragments. For example, starts 0, 20, 40, 60 and 80
     * with a last stop of 100 and numFragments 3 give start index 2 and a span of 100 minus 40,
     * which is 60. A count larger than the window clamps to index 0.
     */
    public long[] getStartStopTimecodes(int numFragments)
    {
    	long[] ts = null;
    	
    	synchronized(lock)
        {
    		int start = fragmentsByTime.size()-numFragments;
    		if(start < 0)
    			start = 0;

    		if(fragmentsByTime.size() > 0)
    		{
    			SmoothStreamingFragment entries[] = fragmentsByTime.values().toArray(new SmoothStreamingFragment[0]);
				ts = new long[3];
	            ts[0] = fragmentsByTime.get(fragmentsByTime.firstKey()).getStartTimecode();
	            ts[1] = fragmentsByTime.get(fragmentsByTime.lastKey()).getStopTimecode();
				ts[2] = ts[1]-entries[start].getStartTimecode();
    		}
        }
        return ts;
    }

    /**
     * Removes at most size minus the minimum count fragments, oldest first. Each one is removed
     * only if the remaining duration would still exceed the target times 10000. With a target of
     * 30000, that threshold is 300,000,000, and trimming stops at the first fragment that would
     * bring the total below it.
     */
    public void trim(long ts)
	{
		synchronized(lock)
		{
			int numFragments = fragmentOrder.size();
			if(numFragments > smoothBufferMinFragmentCount)
			{
				int count = numFragments-smoothBufferMinFragmentCount;
				for(int i=0;i<count;i++)
				{
					FragmentOrderHolder foh = fragmentOrder.get(0);
					if(totalDuration-foh.fragment.getDuration() > (smoothBufferTargetDuration*10000))
					{
	                	totalDuration = totalDuration - foh.fragment.getDuration();
	                	fragmentOrder.remove(0);
	                    fragmentsByTime.remove(foh.timecode);
					}
					else
					{
						break;
					}
				}
			}
		}
	}
	
    public void addFragment(long ts, SmoothStreamingFragment fragment)
    {
        synchronized(lock)
        {
            Long startTimecode = new Long(ts);
            fragmentsByTime.put(startTimecode, fragment);
            fragmentOrder.add(new FragmentOrderHolder(startTimecode,fragment));
            totalDuration += fragment.getDuration();
        }
    }
    
    public int size()
    {
        synchronized(lock)
        {
            return fragmentsByTime.size();
        }
    }
    
    public PacketFragmentList getFragmentBytes(long ts, boolean stripHeader)
    {
        return getFragmentBytes(ts, stripHeader, 0);
    }
    
    /**
     * An exact key match wins. Otherwise, with a positive tolerance, the nearest key on either
     * side is used if its distance divided by 10000 (integer division) is at most tolerance. Equal
     * distances choose the earlier key. For example, ts 100000 with neighbours 80000 and 120000
     * chooses 80000, and its distance of 20000 gives 2, which passes a tolerance of 2.
     */
    public PacketFragmentList getFragmentBytes(long ts, boolean stripHeader, int tolerance)
    {
        PacketFragmentList packetFragmentList = null;
        
        SmoothStreamingFragment fragment = null;
        synchronized(lock)
        {
            Long startTimecode = new Long(ts);
            fragment = fragmentsByTime.get(startTimecode);
            if(fragment == null && tolerance > 0)
            {
                SortedMap<Long,SmoothStreamingFragment> headMap = fragmentsByTime.headMap(startTimecode);
                // tailMap includes ts itself, but the exact lookup above already failed, so every
                // key in it is greater than ts.
                SortedMap<Long,SmoothStreamingFragment> tailMap = fragmentsByTime.tailMap(startTimecode);
                
                if(headMap.size() > 0 || tailMap.size() > 0)
                {
                    Long closestTimecode = null;

                    if(headMap.size() <= 0)
                        closestTimecode = tailMap.firstKey();
                    else if(tailMap.size() <= 0)
                        closestTimecode = headMap.lastKey();
                    else
                    {
                        Long head = headMap.lastKey();
                        Long tail = tailMap.firstKey();
                        
                        if(Math.abs(ts-tail.longValue()) < Math.abs(ts-head.longValue()))
                            closestTimecode = tail;
                        else
                            closestTimecode = head;
                    }
                    
                    if(closestTimecode != null && Math.abs(ts-closestTimecode.longValue())/10000 <= tolerance)
                    {
                        fragment = fragmentsByTime.get(closestTimecode);
                    }
                }
            }
        }
        
        // The fragment's bytes are read after the lock is released.
        if(fragment != null)
        {
            packetFragmentList = fragment.getFragmentList();
            // The result keeps only the first piece, shortened by its last 8 bytes. A first piece
            // of 8 bytes or fewer gives an empty list.
            if(stripHeader)
            {
                PacketFragmentList pfl = new PacketFragmentList();
                List<IPacketFragment> fl = packetFragmentList.getFragments();
                if(fl.size() > 0)
                {
                    IPacketFragment pf = fl.get(0);
                    if(pf.getLen() > 8)
                        pfl.addPacketFragment(new PacketFragment(pf.getBuffer(),pf.getOffset(),pf.getLen()-8));
                }
                packetFragmentList = pfl;

            }
        }
        
        return packetFragmentList;
    }

    /**
     * Works on a copy taken under the lock. When startTimecode is not negative, fragments that
     * stop at or before it are dropped from the front while more than maxFragments remain. When
     * endTimecode is not negative, fragments that start at or after it are dropped from the back
     * under the same rule. For example, stops 10 to 60 in steps of 10, startTimecode 25 and a
     * maximum of 3 drop the first two fragments and keep four.
     */
    public List<long[]> getTimeInfo(long startTimecode, long endTimecode, int maxFragments)
    {
    	List<long[]> timeInfo = new ArrayList<long[]>();
    	List<SmoothStreamingFragment> fragments = new ArrayList<SmoothStreamingFragment>();
    	synchronized(lock)
    	{
    		fragments.addAll(fragmentsByTime.values());
    	}
    	int count = fragments.size();
    	if(startTimecode >= 0)
    	{
    		while(count > 0 && count > maxFragments)
    		{
    			SmoothStreamingFragment fragment = fragments.remove(0);
    			count--;
    			if(fragment.getStopTimecode() > startTimecode)
    			{
    				fragments.add(0,fragment);
    				count++;
					break;
    			}
    		}
    		
    	}
    	
    	if(endTimecode >= 0)
    	{
    		while(count > 0 && count > maxFragments)
    		{
    			SmoothStreamingFragment fragment = fragments.remove(count-1);
    			count--;
    			if(fragment.getStartTimecode() < endTimecode)
    			{
    				fragments.add(fragment);
    				count++;
					break;
    			}
    		}
    	}

    	for(SmoothStreamingFragment fragment : fragments)
    	{
    		timeInfo.add(new long[] {fragment.getStartTimecode(),fragment.getStopTimecode()});
    	}
    	
    	return timeInfo;
    }

	public int getSmoothBufferTargetDuration()
	{
		return smoothBufferTargetDuration;
	}

	/**
	 * Takes effect at the next trim.
	 */
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public int getSmoothBufferMinFragmentCount()
	{
		return smoothBufferMinFragmentCount;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public int getSmoothManifestTargetDuration()
	{
		return smoothManifestTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public int getSmoothManifestMinFragmentCount()
	{
		return smoothManifestMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}	
}
