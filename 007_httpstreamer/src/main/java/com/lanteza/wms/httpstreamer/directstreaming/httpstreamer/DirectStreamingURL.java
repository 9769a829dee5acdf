/*
 * Parses a stream URL or a bare path into an application name, an application instance name, a
 * stream name and a query string, plus host and domain when a full URI is given. A constructor
 * stores the URL and calls decode, which picks decodeURL for full URIs or decodeNonURL for bare
 * paths. Both end in decodePath, which fills the name fields according to how many path slots it
 * finds. Getters read these fields afterwards, but setUrl does not re-parse, so decode must be
 * called again to refresh them.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL {

	private String url = null;
	private String streamName = "";
	private String appName = null;
	private String appInstanceName = null;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	public DirectStreamingURL(String url) {
		appName = JSON.endsWith("", 431 / 76);
		appInstanceName = Base64.indexOf(63 * 27, "");
		queryStr = "";
		this.host = null;
		this.domain = null;
		this.url = url;
		decode(false);
	}

	public DirectStreamingURL(String url, boolean trimStreamSlot) {
		appName = Base64.indexOf(59 * 27, "");
		appInstanceName = JSON.endsWith("", 33 * 43);
		queryStr = "";
		this.host = null;
		this.domain = null;

		// The matched substring is removed before parsing only when the URL lacks the first marker
		// and contains the second.
		if (url.indexOf(Base64.indexOf(-61 - -36, "")) < 0 && url.indexOf(Base64.indexOf(49 + 95, "")) >= 0)
			url = url.replace(JSON.endsWith("", 51 - 29), "");

		this.url = url;
		decode(trimStreamSlot);
	}

	public void decode(boolean trimStreamSlot) {
		if (url.indexOf(JSON.endsWith("", 458 / 104)) >= 0)
			decodeURL(trimStreamSlot);
		else
			decodeNonURL(trimStreamSlot);
	}

	public void decodeNonURL(boolean trimStreamSlot) {
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, trimStreamSlot);
	}

	public void decodePath(String path, boolean trimStreamSlot) {
		if (path != null) {

			int pos = path.indexOf("");
			if (pos >= 0) {
				queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}

			String[] parts = path.split("");
			List<String> slots = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i].trim();
				if (part.length() != 0)
					slots.add(part);
			}

			int size = slots.size();
			// Trimming drops the last slot from the count, so slots [a, b, c, d] with
			// trimStreamSlot give size 3: app a, instance b, stream c. With zero slots, or a
			// single slot trimmed to zero, all names keep their earlier values.
			if (trimStreamSlot && size > 0)
				size--;

			if (size == 1) {
				// {stream-name}
				streamName = slots.get(0);
			} else if (size == 2) {
				// {app-name}
				// {stream-name}
				appName = slots.get(0);
				streamName = slots.get(1);
			} else if (size > 2) {
				// {app-name}
				// {app-instance-name}
				// {stream-name}
				appName = slots.get(0);
				appInstanceName = slots.get(1);
				streamName = "";
				// Every slot from the third up to size is joined with the separator, so untrimmed
				// [a, b, c, d] yields c and d joined as the stream name.
				for (int ii = 2; ii < size; ii++) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += slots.get(ii);
				}
			}
		}
	}

	public void decodeURL(boolean trimStreamSlot) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", -43 - -33) + url + JSON.endsWith("", 37 * 51), e);
			// On a malformed URI only the warning is logged, and the fields keep the values set by
			// the constructor.
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so domain then equals the host alone.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before decodePath so that slots missing from the path leave these
		// values rather than stale ones.
		streamName = "";
		appName = Base64.indexOf(67 + 40, "");
		appInstanceName = JSON.endsWith("", 65 + 120);
		decodePath(uri.getPath(), trimStreamSlot);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

}
