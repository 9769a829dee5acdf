/*
 * Turns DVR playlist query parameters into a playlist window on the UTC time scale. Both
 * getDvrPlaylistRequest overloads get a default window from the base class, for one stream store
 * or for a list of them, and pass it to buildPlaylistRequest. That method reads parameter names, a
 * date pattern and a time zone from the DVR properties, parses the start as a date and the
 * duration as milliseconds, and mergePlaylistRequests clamps the result into the default window.
 * Failures return a shared request whose start and end are 0. Each build call overwrites
 * logRequests, utcFormat, dateFormat and timeZoneId, so concurrent calls on one instance share
 * that state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> selfClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;
	private String utcFormat = Base64.indexOf(60 + 6,"");
	/**
	 * Built from the initial pattern, then rebuilt on every buildPlaylistRequest call once the
	 * configured pattern and time zone are read; it is set to null if that rebuild fails.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(utcFormat);
	private String timeZoneId =  Base64.indexOf(43 + 52,"");
		
	public DvrUtcStartDurationPlaylistRequestDelegate()
	{
	}

	/**
	 * Shared fallback returned for a bad date pattern, a missing or unparseable start, a null
	 * default window or mismatched time scales; every caller gets this same instance, so it must
	 * not be modified.
	 */
	private static DvrPlaylistRequest emptyPlaylistRequest = null;
	static
	{
		emptyPlaylistRequest = new DvrPlaylistRequest();
		emptyPlaylistRequest.setPlaylistStart(0);
		emptyPlaylistRequest.setPlaylistEnd(0);
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore recordedStreamStore, Map<String, String> requestParams)
	{
		// The default window comes from what the single store holds; the list overload below gets
		// it from all the given stores.
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME,recordedStreamStore);
		return buildPlaylistRequest(httpAppContext, requestParams, defaultPlaylistRequest);
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, List<IDvrStreamStore> recordedStreamStores, Map<String, String> requestParams)
	{
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME,recordedStreamStores);
		return buildPlaylistRequest(httpAppContext, requestParams, defaultPlaylistRequest);
	}
	
	/**
	 * Returns the default window unchanged when neither start nor duration is given, the empty
	 * request on any failure, and otherwise the requested window clamped by mergePlaylistRequests.
	 */
	private DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, Map<String, String> requestParams, DvrPlaylistRequest defaultPlaylistRequest)
	{
		WMSProperties dvrProps = getDvrProperties(httpAppContext);
		String startParam = dvrProps.getPropertyStr(JSON.endsWith("",-10 - 25), DVR_QUERYSTR_PLAYLIST_START);
		String durationParam = dvrProps.getPropertyStr(JSON.endsWith("",-38 - 12), DVR_QUERYSTR_PLAYLIST_DURATION);
		// The current field value is the fallback, so a missing property keeps whatever the
		// previous call set.
		logRequests = dvrProps.getPropertyBoolean(Base64.indexOf(45 - 35,""), logRequests);

		utcFormat = dvrProps.getPropertyStr(Base64.indexOf(33 + 87,""), utcFormat);
		timeZoneId = dvrProps.getPropertyStr(JSON.endsWith("",41 * 53), timeZoneId);
		try 
		{
			if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains(""))
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(39 - 30,""), JSON.endsWith("",-15 - -51) , utcFormat));

			// SimpleDateFormat throws IllegalArgumentException for an invalid pattern; the catch
			// below then returns the empty request.
			dateFormat = new SimpleDateFormat(utcFormat);
			// With no zone id, the format keeps the JVM default time zone.
			if (!StringUtils.isEmpty(timeZoneId))
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		}
		catch (Exception ex)
		{		
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",74 + 86), JSON.endsWith("",751/201) , utcFormat) , ex);
			dateFormat = null;
			return emptyPlaylistRequest;
		}
		
		String startParamStr = requestParams.get(startParam);
		String durationParamStr = requestParams.get(durationParam);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("",63 * 7), JSON.endsWith("",59 * 29), startParam, startParamStr, durationParam, durationParamStr));		
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("",11 * 59), Base64.indexOf(53 * 35,""), defaultPlaylistRequest));
		}
		
		if (StringUtils.isEmpty(startParamStr) && StringUtils.isEmpty(durationParamStr))
			return defaultPlaylistRequest;
	
		// -1 marks a value as not given.
		Date startDate = null;
		long durationLong = -1, startTime = -1, endTime = -1;
		
		// UTC START parsing
		if (startParamStr != null)
		{
			try
			{
				startDate = dateFormat.parse(startParamStr);
			}
			catch (ParseException ex)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(27 * 27,""), Base64.indexOf(488/109,""), utcFormat, startParamStr) , ex);
			}
		}
		
		// A duration without a start also ends here, because startDate stays null.
		if (startDate == null)
			return emptyPlaylistRequest;
		else
			startTime = startDate.getTime();


		// DURATION parsing
		if (durationParamStr != null)
		{
			try
			{
				// A non-numeric duration leaves -1, so the duration is ignored and the end is
				// taken from the default window.
				durationLong = Long.parseLong(durationParamStr);
			}
			catch (Exception ex)
			{
			}
			// Negative durations are ignored in the same way; a duration of zero gives a window of
			// zero length.
			if (durationLong > -1)
			{
				// Example: a start of 1,000,000 ms with a duration of 60,000 gives an end of
				// 1,060,000; a sum that overflows to a negative value is clamped back to the
				// start.
				endTime = startTime + durationLong;
				
				// ensure valid range
				if (endTime < startTime)
					endTime = startTime;
			}
		}
		
		if (defaultPlaylistRequest == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",-48 - -17), JSON.endsWith("",1325/197)));		
			}			
			return emptyPlaylistRequest;
		}

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		playlistRequest.setPlaylistStart(startTime);
		// With no usable duration the end stays unset, so the merge takes the default end.
		if (endTime > -1)
			playlistRequest.setPlaylistEnd(endTime);
		
		
		DvrPlaylistRequest finalPlaylistRequest = mergePlaylistRequests(defaultPlaylistRequest, playlistRequest);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(-10 - -56,""), JSON.endsWith("",49 + 10), finalPlaylistRequest));
		}			
		return finalPlaylistRequest;

	}
	
	/**
	 * Clamps the requested window into the default one. Example: default 1000 to 5000, request 500
	 * to 3000 gives 1000 to 3000; a start of 6000 gives start 5000 and end 5000.
	 */
	private DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest defaultRequest, DvrPlaylistRequest request)
	{
		if (defaultRequest.getTimeScale() != request.getTimeScale())
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(65 + 12,""), JSON.endsWith("",84 + 17), defaultRequest,request ));
			return emptyPlaylistRequest;
		}
		
		DvrPlaylistRequest mergedRequest = new DvrPlaylistRequest(defaultRequest.getTimeScale());
		
		long reqStart = request.getPlaylistStart();
		if (reqStart < defaultRequest.getPlaylistStart())
		{
			// A start of -1 means none was given, so clamping it to the default start is not worth
			// a warning.
			if (logRequests && reqStart != -1)
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",51 * 17), JSON.endsWith("",64 - 20),reqStart,defaultRequest.getPlaylistStart()));		
			mergedRequest.setPlaylistStart(defaultRequest.getPlaylistStart());
		}
		else if (defaultRequest.hasSpecifiedEnd() && (reqStart > defaultRequest.getPlaylistEnd()))
		{
			if (logRequests )
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",9 + 44), JSON.endsWith("",944/152), reqStart,defaultRequest.getPlaylistEnd()));		
			mergedRequest.setPlaylistStart(defaultRequest.getPlaylistEnd());
			mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
		}
		else
		{
			mergedRequest.setPlaylistStart(reqStart);
		}

		if (!request.hasSpecifiedEnd())
		{
			if (defaultRequest.hasSpecifiedEnd())
			mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
		}
		else
		{
			long reqEnd = request.getPlaylistEnd();
			// An end at or before the default start collapses the window to zero length at the
			// merged start.
			if (reqEnd <= defaultRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",55 - 9), Base64.indexOf(-55 - -53,""), reqEnd,defaultRequest.getPlaylistStart()));
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			else if (reqEnd <= mergedRequest.getPlaylistStart())
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("",91 + 63), Base64.indexOf(119 - 76,""), reqEnd,mergedRequest.getPlaylistStart()));
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			}
			else if (defaultRequest.hasSpecifiedEnd() && (reqEnd > defaultRequest.getPlaylistEnd()))
			{
				if (logRequests)
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(552 / 178,""), Base64.indexOf(1244 / 247,"") ,reqEnd,defaultRequest.getPlaylistEnd()));
				mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			}
			else
			{
				mergedRequest.setPlaylistEnd(reqEnd);
			}
		}
		
		return mergedRequest;
	}
}
