/*
 * Builds a DVR playlist window from start and duration query parameters. It starts from a copy of
 * the archive's default window and applies each value only when it lands inside that window.
 * Out-of-range values are logged and ignored, so the archive's own start or end stays in place;
 * they are never clamped. The duration is measured from whatever start results, whether that is
 * the query's start or the archive's. A start or duration that does not parse as a long is skipped
 * silently. When there is no archive window, the result is a new request with nothing copied into
 * it.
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

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate 
{
    private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;
    
    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

    private boolean logRequests = false;
    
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
        // Begins as a copy of the archive window, so any parameter that is rejected below leaves
        // the archive's start or end in place.
        DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
        if (archivePlaylistRequest != null)
        {
            playlistRequest.setPlaylistEnd(archivePlaylistRequest.getPlaylistEnd());
            playlistRequest.setPlaylistStart(archivePlaylistRequest.getPlaylistStart());
        }
        
        WMSProperties dvrProperties = getDvrProperties(appCtx);
        String startParamKey = dvrProperties.getPropertyStr(JSON.endsWith("", 25 - -58), DVR_QUERYSTR_PLAYLIST_START);
        String durationParamKey = dvrProperties.getPropertyStr(Base64.indexOf(-14 - 22, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
        // Read from the properties on each call, with the previous value as the default.
        logRequests = dvrProperties.getPropertyBoolean(Base64.indexOf(63 - 6, ""), logRequests);
        
        String start = queryMap.get(startParamKey);
        String duration = queryMap.get(durationParamKey);
        
        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 53 * 61), 
                    JSON.endsWith("", 33 * 47), startParamKey, start, durationParamKey, duration));
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 77 - 19), 
                    Base64.indexOf(7 - 4, ""), archivePlaylistRequest));
        }
        
        // With no archive window there is nothing to check values against, so the empty request is
        // returned and start and duration are not used.
        if (archivePlaylistRequest == null)
        {
            if (logRequests)
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 10 - -48), JSON.endsWith("", -19 - 45)));
            return playlistRequest;
        }
        
        if (start != null)
        {
            long requestStart;
            try
            {
                requestStart = Long.parseLong(start);
                // A start before the archive start is ignored, and the archive start is kept. Only
                // a real value is logged, not -1.
                if (requestStart < archivePlaylistRequest.getPlaylistStart())
                {
                    if (logRequests)
                    {
                        if (requestStart != -1)
                            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(450 / 98, ""),
                                    JSON.endsWith("", 18 + 23), requestStart, archivePlaylistRequest.getPlaylistStart()));
                    }
                }
                else // in or after recorded span
                {
                    // A start past the archive's end is also ignored. With archive 1000–5000,
                    // start 6000 leaves the start at 1000.
                    if (archivePlaylistRequest.hasSpecifiedEnd() && requestStart > archivePlaylistRequest.getPlaylistEnd())
                    {
                        if (logRequests)
                            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 567 / 96),
                                    Base64.indexOf(57 * 45, ""), requestStart, archivePlaylistRequest.getPlaylistEnd()));
                    }
                    else
                    {
                        playlistRequest.setPlaylistStart(requestStart);
                    }
                }
            }
            catch (Exception e) {}				
        }
        
        if (duration != null)
        {
            long requestDuration;
            try
            {
                requestDuration = Long.parseLong(duration);
                // Measured from the current start, which may be the archive's own start. With
                // archive 1000–5000, start 2000 and duration 1000 give 3000. Start 500 is ignored,
                // so duration 1000 gives 2000.
                long requestEnd = playlistRequest.getPlaylistStart() + requestDuration;
                // An end at or before the archive start would make an empty or backwards window,
                // so the archive's end is kept.
                if (requestEnd <= archivePlaylistRequest.getPlaylistStart())	// playlist would have an end < start or zero duration.
                {
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(989 / 233, ""),
                                JSON.endsWith("", -28 - -52), requestEnd, archivePlaylistRequest.getPlaylistStart()));
                }
                else if (archivePlaylistRequest.hasSpecifiedEnd() && requestEnd > archivePlaylistRequest.getPlaylistEnd())
                {
                    if (logRequests)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-15 - -29, ""),
                                JSON.endsWith("", 329 / 66), requestEnd, archivePlaylistRequest.getPlaylistEnd()));
                    }
                }
                else	// query was within archive and constrained by its recorded start and end
                {
                    playlistRequest.setPlaylistEnd(requestEnd);
                }
            }
            catch (Exception e) {}
        }
        
        // The result is logged only when request logging is switched on in the properties.
        if (logRequests)
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -9 - -23), JSON.endsWith("", 566 / 82), playlistRequest));
        return playlistRequest;
    }
}
