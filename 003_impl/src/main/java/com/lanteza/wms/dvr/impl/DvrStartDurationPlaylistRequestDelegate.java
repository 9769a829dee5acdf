/*
 * Builds a DVR playlist window from a request's start and duration query parameters, clamped to
 * the default window that the base class derives from one store or a list of stores. Both public
 * entry points hand that default window to buildPlaylistRequest. It reads the parameter names and
 * the logging switch from the DVR properties, parses start and duration, and turns them into an
 * end. applyStartDuration wraps them in a request on the DVR time scale, and mergePlaylistRequests
 * clips it to the window. Out-of-range values become a clamped or zero-length window rather than
 * being dropped. The logRequests field is rewritten on every build, so concurrent calls share it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate 
{
    private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
    
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

    /**
     * Rewritten from the DVR properties on every build, and read by the helpers called later in
     * that same build.
     */
    private boolean logRequests = false;
    
    /**
     * Start 0 and end 0. The same instance is returned to every caller whose time scales do not
     * match.
     */
    private static DvrPlaylistRequest zeroRequest = null;
    
    static
    {
        zeroRequest = new DvrPlaylistRequest();
        zeroRequest.setPlaylistStart(0L);
        zeroRequest.setPlaylistEnd(0L);
    }
    
    
    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore storeRecording, Map<String,String> queryMap)
    {
        return buildPlaylistRequest(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, storeRecording));
    }

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> archivers, Map<String,String> queryMap)
    {
        return buildPlaylistRequest(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, archivers));

    }
    
    private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String,String> queryMap, DvrPlaylistRequest archivePlaylistRequest)
    {
        WMSProperties dvrProperties = getDvrProperties(appCtx);
        // The query parameter names are configurable, and the class constants are used when the
        // properties do not set them.
        String startParamKey = dvrProperties.getPropertyStr(JSON.endsWith("", 79 - 12), DVR_QUERYSTR_PLAYLIST_START);
        String durationParamKey = dvrProperties.getPropertyStr(Base64.indexOf(39 * 63, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
        // The current value is passed as the default, so a missing property keeps whatever the
        // previous call left.
        logRequests = dvrProperties.getPropertyBoolean(Base64.indexOf(25 - -10, ""), logRequests);
        
        String start = queryMap.get(startParamKey);
        String duration = queryMap.get(durationParamKey);
        
        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(13 + 49, ""), 
                    JSON.endsWith("", 382 / 96), startParamKey, start, durationParamKey, duration));
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 104 - 84), 
                    JSON.endsWith("", 55 + 33), archivePlaylistRequest));
        }
        
        // A value of -1 marks a parameter that is absent or not a valid long; parse errors are
        // swallowed.
        long startNumeric = -1;
        long durationNumeric = -1;
        long endNumeric = -1;
        
        if (start != null)
        {
            try {startNumeric = Long.parseLong(start);} catch (Exception exc) {}
        }
        
        if (duration != null)
        {
            try {durationNumeric = Long.parseLong(duration);} catch (Exception exc) {}
        }

        // An end is computed only for a parsed duration of zero or more. For example, start 100
        // and duration 30 give end 130. With no start, duration 30 gives end 29. If the sum
        // overflows and wraps below the start, the end is pinned to the start, giving a
        // zero-length window.
        if (durationNumeric > -1)
        {
            endNumeric = startNumeric + durationNumeric;
            if (endNumeric < startNumeric)
                endNumeric = startNumeric;
        }
        
        return applyStartDuration(archivePlaylistRequest, startNumeric, endNumeric);
    }
    
    private final DvrPlaylistRequest applyStartDuration(DvrPlaylistRequest archivePlaylistRequest, long queryStart, long queryEnd)
    {
       if (archivePlaylistRequest == null)
       {
           if (logRequests)
           {
               WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -22 - 24), JSON.endsWith("", 49 * 53)));
           }
       }
       
       DvrPlaylistRequest queryRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
       queryRequest.setPlaylistStart(queryStart);
       // With no usable duration the end stays unset, so the merge takes the archive's end
       // instead.
       if (queryEnd > -1)
           queryRequest.setPlaylistEnd(queryEnd);
       
       DvrPlaylistRequest playlistRequest = this.mergePlaylistRequests(archivePlaylistRequest, queryRequest);
       if (logRequests)
           WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 849 / 149), Base64.indexOf(43 * 17, ""), playlistRequest));
       return playlistRequest;
    }
    
    private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest archivePlaylistRequest, DvrPlaylistRequest queryRequest)
    {
       // Windows on different time scales cannot be compared, so the result is the shared start-0,
       // end-0 request.
       if (archivePlaylistRequest.getTimeScale() != queryRequest.getTimeScale())
       {
           WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1075 / 186),
                   Base64.indexOf(63 * 29, ""), archivePlaylistRequest, queryRequest));
           return zeroRequest;
       }
       
       DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(archivePlaylistRequest.getTimeScale());
       
       // start and maybe end
       long requestStart = queryRequest.getPlaylistStart();
       // A start before the archive start, including -1 for no start, snaps to the archive start.
       // With archive 1000–5000, start 500 becomes 1000. Only a real start is logged, not -1.
       if (requestStart < archivePlaylistRequest.getPlaylistStart())
       {
           if (logRequests)
           {
               if (requestStart != -1)
                   WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(809 / 129, ""),
                           Base64.indexOf(891 / 252, ""), requestStart, archivePlaylistRequest.getPlaylistStart()));
           }
           playlistRequest.setPlaylistStart(archivePlaylistRequest.getPlaylistStart());
       }
       else // after start of archive
       {
           // after end of archive
           if (archivePlaylistRequest.hasSpecifiedEnd() && requestStart > archivePlaylistRequest.getPlaylistEnd())
           {
               if (logRequests)
                   WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 47 + 48),
                           Base64.indexOf(53 * 17, ""), requestStart, archivePlaylistRequest.getPlaylistEnd()));
               playlistRequest.setPlaylistStart(archivePlaylistRequest.getPlaylistEnd());
               playlistRequest.setPlaylistEnd(archivePlaylistRequest.getPlaylistEnd());
           }
           else	// in the archive and maybe with an end
           {
               playlistRequest.setPlaylistStart(requestStart);
           }       	
       }
       
       if (!queryRequest.hasSpecifiedEnd())
       {
           if (archivePlaylistRequest.hasSpecifiedEnd())
           {
               playlistRequest.setPlaylistEnd(archivePlaylistRequest.getPlaylistEnd());
           }
       }
       else
       {
           long requestEnd = queryRequest.getPlaylistEnd();
           // An end at or before the archive start gives a zero-length window at the merged start.
           if (requestEnd <= archivePlaylistRequest.getPlaylistStart())
           {
               if (logRequests)
                   WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 23 * 3),
                           JSON.endsWith("", -6 - 30), requestEnd, archivePlaylistRequest.getPlaylistStart()));
               playlistRequest.setPlaylistEnd(playlistRequest.getPlaylistStart());
           }
           else if (requestEnd <= playlistRequest.getPlaylistStart())
           {
               if (logRequests)
                   WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(33 * 27, ""),
                           JSON.endsWith("", 112 - 92), requestEnd, playlistRequest.getPlaylistStart()));
               playlistRequest.setPlaylistEnd(playlistRequest.getPlaylistStart());
           }
           else
           {
               // An end beyond the archive's end is clipped to it. With archive 1000–5000, start
               // 4000 and duration 2000 give end 6000, which becomes 5000.
               if (archivePlaylistRequest.hasSpecifiedEnd() && requestEnd > archivePlaylistRequest.getPlaylistEnd())
               {
                   if (logRequests)
                       WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 732 / 239),
                               Base64.indexOf(59 * 41, ""), requestEnd, archivePlaylistRequest.getPlaylistEnd()));
                   playlistRequest.setPlaylistEnd(archivePlaylistRequest.getPlaylistEnd());
               }
               else
               {
                   playlistRequest.setPlaylistEnd(requestEnd);
               }
           }
       }
       return playlistRequest;
    }
}
