/*
 * Converts between the three clocks of a recorded channel (DVR time, packet time and UTC) using
 * the TimeMapRecord anchors held as time map entries in the inherited manifest. The list getters
 * gather those entries under the object lock, from the whole index map, from a tail starting at a
 * given time, or from a sub-range. If one throws, it logs the failure and returns whatever it had
 * gathered. Each conversion first finds the anchor covering a time on the source clock. It then
 * adds the offset from that anchor, unchanged, to the anchor's time on the target clock, so all
 * three clocks are treated as advancing at the same rate; -1 means no anchor was found.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
    /**
     * Class whose logger receives the failures caught by the list getters.
     */
    private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
    
    public DvrTimeMap()
    {
        super(998, false, 1, 0);
    }
    
    @Override
    public List<TimeMapRecord> getTimeMap()
    {
        List<TimeMapRecord> timemap = new ArrayList<TimeMapRecord>();
        synchronized (this)
        {
            try
            {
                for (DvrManifestEntry e : getRecordedIndexMap().values())
                {
                    // Only DvrManifestTimeMapEntry instances contribute; other manifest entries in
                    // the index map are skipped, and records come out in the map's iteration
                    // order.
                    if (e instanceof DvrManifestTimeMapEntry)
                        timemap.add(((DvrManifestTimeMapEntry) e).getTimeMapping());
                }
            }
            catch (Exception ex)
            {
                // Logged with the manifest's contextStr and type; the list built before the
                // failure is still returned, so a caller can get a partial result instead of an
                // exception.
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-68, ""), 
                		Base64.endsWith(2, ""), contextStr, type), ex);
            }
        }
        return timemap;
    }
    
    /**
     * Returns an ordered list of DvrManifestTimeMapEntry objects.
     * 
     * @return the time map entries
     */
    @Override
    public List<DvrManifestTimeMapEntry> getTimeMapEntries()
    {
        List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
        synchronized (this)
        {
            try
            {
                for (DvrManifestEntry e : getRecordedIndexMap().values())
                {
                    if (e instanceof DvrManifestTimeMapEntry)
                        entries.add((DvrManifestTimeMapEntry)e);
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 5), 
                		Base64.endsWith(4, ""), contextStr), ex);
            }
        }
        return entries;
    }
    
    /**
     * Returns an ordered list of DvrManifestTimeMapEntry objects starting at the given time.
     * 
     * @return the time map entries
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long minStartTime)
    {
        List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
        synchronized (this)
        {
            try
            {
                // Walks only the map tail from minStartTime, with true as the second argument,
                // instead of the full index map.
                for (DvrManifestEntry e : getRecordedTimeMapTail(minStartTime, true).values())
                {
                    if (e instanceof DvrManifestTimeMapEntry)
                        entries.add((DvrManifestTimeMapEntry)e);
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(16, ""), 
                		JSON.copyValueOf("", 80), contextStr, type, minStartTime, ex.getMessage()), ex);
            }
        }
        return entries;
    }
    
    /**
     * Returns an ordered list of DvrManifestTimeMapEntry objects within the given time range.
     * 
     * @return the time map entries
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime)
    {
        List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
        synchronized (this)
        {
            try
            {
                // Walks the sub-map between startTime and endTime, passing true for the start
                // bound and false for the end bound; a failure is logged with both bounds and the
                // exception message.
                for (DvrManifestEntry e : getRecordedTimeSubMap(startTime, true, endTime, false).values())
                {
                    if (e instanceof DvrManifestTimeMapEntry)
                        entries.add((DvrManifestTimeMapEntry)e);
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-12, ""), Base64.endsWith(44, ""), 
                    contextStr, type, startTime, endTime, ex.getMessage()), ex);
            }
        }
        return entries;
    }
    
    @Override
    public long utcToDvr(long utcTime)
    {
        long dvrTime = -1L;
        // The raw UTC time is first snapped onto a span covered by some anchor, so a time inside a
        // recording gap converts as the nearer edge of that gap.
        long closestUtcTime = mapUTCToClosestUTC(utcTime);
        TimeMapRecord closestUtc = getTimeMappingByUtc(closestUtcTime);
        if (closestUtc != null)
        {
            // Example: an anchor at UTC 1000 and DVR 50, with closest UTC 1200, gives an offset of
            // 200 and a DVR time of 250.
            long utcOffset = closestUtcTime - closestUtc.utcTimecode;
            dvrTime = closestUtc.dvrTime + utcOffset;
        }
        return dvrTime;
    }

    /**
     * Walks anchors in recorded order and estimates each anchor's UTC span as its UTC start plus
     * the DVR-time distance to the next anchor. A time before the first anchor snaps to that
     * anchor's UTC, and a time inside a span is returned as is. A time in the gap between a span's
     * end and the next anchor snaps to the nearer edge, with ties going to the next anchor. A time
     * after the last anchor's start, or any time when there are no anchors, falls through and is
     * returned unchanged.
     */
    public long mapUTCToClosestUTC(long utcTime)
    {
        TimeMapRecord lastRecord = null;
        long closestUtcTime = utcTime;
        long recordEndUtc = 0;
        
        for (DvrManifestEntry e : getRecordedEntries())
        {
            if (e instanceof DvrManifestTimeMapEntry)
            {
                TimeMapRecord currentRecord = ((DvrManifestTimeMapEntry) e).getTimeMapping();
                //Determine the (approximate) boundaries of the previous time record, based on the duration between
                //this and the last timemap record.
                if (lastRecord == null)
                {
                    //First entry, we use it's UTC timecode as the best-available time
                    if (utcTime <= currentRecord.getUtcTimecode())
                        return currentRecord.getUtcTimecode();
                }
                else
                {
                    //Subsequent entries, calculate the duration between the previous and last's DVR time
                    long prevRecordUtc = lastRecord.utcTimecode;
                    // Example: anchors A (UTC 1000, DVR 0) and B (UTC 5000, DVR 3000) give A a
                    // span of 1000 to 4000; UTC 4300 snaps to 4000 (300 < 700), while 4700 and
                    // 4500 snap to 5000.
                    recordEndUtc = prevRecordUtc + (currentRecord.getDvrTime() - lastRecord.getDvrTime());
                    
                    if (utcTime >= prevRecordUtc && utcTime <= recordEndUtc)
                    {
                        //This last record's time envelops this timecode
                        closestUtcTime = utcTime;
                        break;
                    }
                    
                    if (utcTime <= currentRecord.getUtcTimecode())
                    {
                        //The timecode falls between the end of the previous record, and the beginning of this record
                        //So we identify the closest between the two
                        if (utcTime - recordEndUtc < currentRecord.getUtcTimecode() - utcTime)
                            closestUtcTime = recordEndUtc;
                        else
                            closestUtcTime = currentRecord.getUtcTimecode();
                        break;
                    }
                }
                
                //Save this record for the next iteration
                lastRecord = currentRecord;
            }
        }
        
        return closestUtcTime;
    }

    @Override
    public long toDvr(long time, IDvrConstants.DvrTimeScale scale)
    {
        // DVR_TIME, and any scale not listed here, including null since only == is used, return
        // the time unchanged.
        if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
            return utcToDvr(time);
        else if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
            return ptToDvr(time);
        else if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
            return time;
        return time;
    }

    @Override
    public long ptToDvr(long packetTime)
    {
        long dvrTime = -1L;
        TimeMapRecord pt = getTimeMappingByPacketTime(packetTime);
        if (pt != null)
        {
            // Same one-to-one offset as utcToDvr, taken from the packet-time anchor: packet time
            // 1300 against an anchor at packet 1000 and DVR 400 gives 700.
            long ptOffset = packetTime - pt.packetTimecode;
            dvrTime = pt.dvrTime + ptOffset;
        }
        return dvrTime;
    }
    
    @Override
    public long dvrToUtc(long dvrTime)
    {
        long timestamp = -1L;
        // When no entry is found for this DVR time, the result stays -1.
        TimeMapRecord tm = getTimeMappingByDvrTime(dvrTime);
        if (tm != null)
        {
            long dvrOffset = dvrTime - tm.dvrTime;
            timestamp = tm.utcTimecode + dvrOffset;
        }
        return timestamp;
    }
    
    @Override
    public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale)
    {
        // Uses the same lookups as the conversions: an unknown scale yields false, and for UTC any
        // time at or after the first anchor counts, because getTimeMappingByUtc has no upper
        // bound.
        return getTimeMapping(time, scale) != null;
    }
    
    @Override
    public long dvrToPt(long dvrTime)
    {
        long timestamp = -1L;
        TimeMapRecord tm = getTimeMappingByDvrTime(dvrTime);
        if (tm != null)
        {
            long dvrOffset = dvrTime - tm.dvrTime;
            timestamp = tm.packetTimecode + dvrOffset;
        }
        return timestamp;
    }
    
    protected TimeMapRecord getTimeMappingByDvrTime(long time)
    {
    	// The entry found is cast to DvrManifestTimeMapEntry, so this relies on the entry at that
    	// time being a time map entry.
    	DvrManifestTimeMapEntry result = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(time, true);
    	if (result == null)
    		return null;
        return result.getTimeMapping();
    }
    
    protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale scale)
    {
        // Dispatches by scale to one lookup; an unrecognized or null scale returns null.
        if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
        {
            return getTimeMappingByDvrTime(time);
        }
        else if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
        {
            return getTimeMappingByPacketTime(time);
        }
        else if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
        {
            return getTimeMappingByUtc(time);
        }
        return null;
    }
    
    protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
    {
        // iterate entire list in reverse to find the last timemap record matching the packetTime
        TimeMapRecord lastRecord = null;
        TimeMapRecord timestamp = null;
        List<DvrManifestEntry> entries = getRecordedEntries();
        // Collections.reverse reorders the list returned by getRecordedEntries in place, so the
        // newest anchors are tested first.
        Collections.reverse(entries);
        for (DvrManifestEntry de : entries)
        {
            if (de instanceof DvrManifestTimeMapEntry)
            {
                DvrManifestTimeMapEntry mte = (DvrManifestTimeMapEntry) de;
                TimeMapRecord tmr = mte.getTimeMapping();
                if (lastRecord == null)
                {
                    // first check against the first time map record
                    if (tmr.getPacketTimecode() <= packetTime)
                    {
                        timestamp = tmr;
                        break;
                    }
                }
                else
                {
                    // determine if the target time falls with the bounded time of the last and current timemap entry
                    long recordSize = lastRecord.getDvrTime() - tmr.getDvrTime();
                    long recordStart = tmr.getPacketTimecode();
                    if (packetTime >= recordStart && packetTime <= recordStart + recordSize)
                    {
                        timestamp = tmr;
                        break;
                    }
                }
                lastRecord = tmr;
            }
        }
        return timestamp;
    }
    
    protected TimeMapRecord getTimeMappingByUtc(long utcTimecode)
    {
        // iterate forward to find the last timemap record starting at or before the UTC timecode
        TimeMapRecord lastRecord = null;
        List<DvrManifestEntry> entries = getRecordedEntries();
        for (DvrManifestEntry de : entries)
        {
            if (de instanceof DvrManifestTimeMapEntry)
            {
                DvrManifestTimeMapEntry mte = (DvrManifestTimeMapEntry) de;
                TimeMapRecord tmr = mte.getTimeMapping();
                // Stops at the first anchor starting after the target, which relies on anchors
                // appearing in ascending UTC order; a target before the first anchor, or no
                // anchors at all, gives null.
                if (utcTimecode < tmr.getUtcTimecode())
                {
                    break;
                }
                lastRecord = tmr;
            }
        }
        return lastRecord;
    }

}
