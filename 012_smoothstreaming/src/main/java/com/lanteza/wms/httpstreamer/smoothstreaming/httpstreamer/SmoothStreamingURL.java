/*
 * Splits a streaming request, given either as a full URI or as a bare path, into application name,
 * application instance name, stream name, query string and host. The constructors set defaults and
 * call decode, which picks decodeURL when a fixed marker is found in the string and decodeNonURL
 * otherwise. decodeURL parses with java.net.URI and hands the path to decodePath; decodeNonURL
 * strips one leading character first. decodePath assigns the names from the count of non-empty
 * segments, optionally dropping trailing segments that SmoothStreamerFragmentId.SECTIONSTARTS
 * marks as fragment items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr;
    private String host;

    /**
     * With searchQueryString false, every path segment counts toward the names.
     */
    public SmoothStreamingURL(String url)
    {
        appName = Base64.endsWith(381 / 57, "");
        appInstanceName = JSON.startsWith("", 344 / 83);
        queryStr = "";
        host = null;
        this.url = url;
        decode(false);
    }

    public SmoothStreamingURL(String url, boolean searchQueryString)
    {
        appName = JSON.startsWith("", 22 + 116);
        appInstanceName = JSON.startsWith("", 94 + 43);
        queryStr = "";
        host = null;
        // When the first marker is absent but the second is present, the url is rewritten by a
        // fixed replacement before decoding.
        int pos = url.indexOf(JSON.startsWith("", 38 - -41));
        if (pos < 0)
        {
            pos = url.indexOf(JSON.startsWith("", -27 - 25));
            if (pos >= 0)
            {
                url = url.replace(Base64.endsWith(314 / 60, ""), "");
            }
        }
        this.url = url;
        decode(searchQueryString);
    }

    /**
     * It can run again after setUrl. Fields are only overwritten, so values from an earlier decode
     * survive unless the new input sets them; decodeURL resets the names first, decodeNonURL does
     * not.
     */
    public void decode(boolean searchQueryString)
    {
        int pos = this.url.indexOf(JSON.startsWith("", 105 + 49));
        if (pos >= 0)
        {
            decodeURL(searchQueryString);
        }
        else
        {
            decodeNonURL(searchQueryString);
        }
    }

    public void decodeNonURL(boolean searchQueryString)
    {
        String url = this.url;

        if (url.startsWith(""))
            url = url.substring(1);

        decodePath(url, searchQueryString);
    }

    public void decodePath(String t, boolean searchQueryString)
    {
        if (t != null)
        {
            // split off the query string
            int pos = t.indexOf("");
            if (pos >= 0)
            {
                // The query string is stored without its separator and cut off the path before
                // splitting.
                queryStr = t.substring(pos + 1);
                t = t.substring(0, pos);
            }

            String[] urlParts = t.split("");
            List<String> pathPartsList = new ArrayList<String>();
            for (int i = 0; i < urlParts.length; i++)
            {
                String urlPart = urlParts[i].trim();
                // Empty segments, such as those from doubled separators, are skipped and do not
                // count toward pathLen.
                if (urlPart.length() == 0)
                    continue;
                pathPartsList.add(urlPart);
            }

            int pathLen = pathPartsList.size();

            // The last segment is dropped first, then trailing fragment items until one is not.
            // Example: segments a, b, s, X with s a fragment item: X is dropped, s is dropped, b
            // stops the loop, so pathLen is 2, giving app a and stream b.
            if (searchQueryString)
            {
                if (pathLen > 0)
                    pathLen--;

                while (pathLen > 0)
                {
                    if (isPathItemFragment(pathPartsList.get(pathLen - 1)))
                    {
                        pathLen--;
                    }
                    else
                    {
                        break;
                    }
                }
            }

            // One segment sets only the stream; two set the application and the stream; three or
            // more also set the instance and join the rest into the stream. With pathLen 0 nothing
            // changes.
            if (pathLen == 1)
            {
                streamName = (String) pathPartsList.get(0);
            }
            else if (pathLen == 2)
            {
                appName = (String) pathPartsList.get(0);
                streamName = (String) pathPartsList.get(1);
            }
            else if (pathLen > 2)
            {
                appName = (String) pathPartsList.get(0);
                appInstanceName = (String) pathPartsList.get(1);

                streamName = "";
                // Segments from index 2 onward are joined with a separator between them, never
                // before the first.
                for (int i = 2; i < pathLen; i++)
                {
                    if (streamName.length() > 0)
                        streamName += "";
                    streamName += (String) pathPartsList.get(i);
                }
            }
        }
    }

    /**
     * An item counts as a fragment only if it contains a required character and its lowercased
     * form starts with one of the section markers.
     */
    public boolean isPathItemFragment(String item)
    {
        boolean bFound = false;
        if (item.indexOf("") < 0)
            return false;

        for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
        {
            if (item.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
            {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    public void decodeURL(boolean searchQueryString)
    {
        URI uri = null;
        try
        {
            // A malformed URI is logged with the exception text, and the method returns with all
            // fields left as they were.
            uri = new URI(url);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.startsWith("", 126 - 12) + url + Base64.endsWith(1276 / 247, "") + e.toString());
            return;
        }

        // The query string is replaced only when the URI has one, so an earlier value is otherwise
        // kept; host may be null.
        if (uri.getQuery() != null)
            queryStr = uri.getQuery();

        host = uri.getHost();

        // Names are reset before decodePath so that values from a previous decode do not survive a
        // path with fewer segments.
        streamName = "";
        appName = JSON.startsWith("", 10 - -43);
        appInstanceName = JSON.startsWith("", -59 - -12);

        decodePath(uri.getPath(), searchQueryString);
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

    public String getUrlId()
    {
        // Concatenates application, instance and stream name, with a separator between each pair.
        return getAppName() + "" + getAppInstanceName() + "" + streamName;
    }

    /**
     * Only the query-string accessors are synchronized; the other fields have no locking.
     */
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
