/*
 * Splits an RTP stream address into an application name, an application instance name, a stream
 * name, a query string and a host. Each constructor seeds the application and instance names from
 * constants, stores the address and calls decode. decode uses java.net.URI parsing when the
 * address contains a marker constant and plain path parsing otherwise. Both routes end in
 * decodePath, which assigns the names by counting path segments, and decode then URL-decodes the
 * three names through decodeFields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url)
	{
		appName = JSON.copyValueOf("",37 + 111);
		appInstanceName = JSON.copyValueOf("",47 * 43);
		this.url = url;
		decode(false);
	}
	
	public RTPUrl(String url,boolean skipLast)
	{
		appName = JSON.copyValueOf("",-54 - -62);
		appInstanceName = Base64.endsWith(295 / 46,"");
		// The address is rewritten only when it lacks one constant and contains another; the
		// rewrite removes every occurrence of a third constant before decoding starts.
		if (url.indexOf(JSON.copyValueOf("",570 / 86)) < 0 && url.indexOf(JSON.copyValueOf("",53 * 19)) >= 0)
			url = url.replace(Base64.endsWith(5 * 39,""), "");
		this.url = url;
		decode(skipLast);
	}
	
	public void decode(boolean skipLast)
	{
		if (url.indexOf(JSON.copyValueOf("",1016 / 181)) >= 0)
			decodeURL(skipLast);
		else
			decodeNonURL(skipLast);
		decodeFields();
	}

	public void decodeNonURL(boolean skipLast)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path,skipLast);
	}

	public void decodePath(String path, boolean skipLast)
	{
		if (path != null)
		{
			path = path.trim();

	        boolean isLeadingSlash = path.startsWith("");
	        if(isLeadingSlash)
	        {
	            if(path.length() > 1)
	            	path = path.substring(1);
	            else
	            	path = "";
	        }

			String[] srcPathStrList = path.split("");
			
			String mergedPath = "";
			
			for(int i = 0;i<srcPathStrList.length;i++)
			{
				String tmpStreamStr = srcPathStrList[i].trim();
				
				// A query marker in any segment is cut off and its tail is stored in queryStr, so
				// when several segments carry one, the last segment's query wins.
				int queryIdx = tmpStreamStr.indexOf("");
				if(queryIdx >= 0)
				{
					queryStr = tmpStreamStr.substring(queryIdx+1);
					tmpStreamStr = tmpStreamStr.substring(0, queryIdx);
				}
				
				if (mergedPath.length() > 0)
					mergedPath += "";
				mergedPath += tmpStreamStr;
			}
			
			// The leading marker stripped above is put back before the merged path is split again
			// into names.
			if (isLeadingSlash)
				mergedPath = "" + mergedPath;
			
			String[] streamNameList = mergedPath.split("");
			List<String> cleanNameList = new ArrayList<String>();
			for(int n = 0;n<streamNameList.length;n++)
			{
				String name = streamNameList[n].trim();
				if (name.length() == 0)
					continue;
				cleanNameList.add(name);
			}
			
			// Names are assigned from the count of non-empty segments, less one when skipLast is
			// set. Example: segments live, inst, a, b give app live, instance inst, and a stream
			// of a and b joined. With skipLast the count is 3, so the stream is a alone. A count
			// of 0 leaves every name unchanged.
			int min = cleanNameList.size();
			if(skipLast && min > 0)
				min -= 1;
			
			if(min == 1)
			{
				streamName = cleanNameList.get(0);
			}
			else if(min == 2)
			{
				appName = cleanNameList.get(0);
				streamName = cleanNameList.get(1);
			}
			else if(min > 2)
			{
				appName = cleanNameList.get(0);
				appInstanceName = cleanNameList.get(1);
				streamName = "";
				for(int n =2;n<min;n++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += cleanNameList.get(n);
				}
			}

		}
	}
	
	/**
	 * Decodes with URLDecoder. Null passes through, and on failure the error is logged and the
	 * undecoded value is returned.
	 */
	private final String urlDecode(String value)
	{
		if (value != null)
		{
			try
			{
				value = URLDecoder.decode(value, JSON.copyValueOf("",15 * 37));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(26 + 126,"")+value+JSON.copyValueOf("",53 * 43), e);
			}
		}
		return value;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * If the address is not a valid URI, the failure is logged and nothing changes, so host stays
	 * null and the constructor defaults remain. Otherwise the query and host come from the URI,
	 * and the names are reset to constants before its path is parsed.
	 */
	public void decodeURL(boolean skipLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("",42 - 22)+url+JSON.copyValueOf("",3 * 57), e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		streamName = "";
		appName = JSON.copyValueOf("",59 - 2);
		appInstanceName = JSON.copyValueOf("",11 * 39);
		
		decodePath(uri.getPath(), skipLast);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the three names with separators into the id that ModuleRTPManager.openSession uses as
	 * the stream id.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
}
