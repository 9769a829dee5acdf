package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * A WebM streaming request URL, split into application, application instance, stream
 * name and query string the same way as a direct streaming URL.
 */
public class WebMStreamingURL extends DirectStreamingURL
{
	/**
	 * Parsing is entirely that of DirectStreamingURL, and isHeader is passed through unchanged.
	 */
	public WebMStreamingURL(String url, boolean isHeader)
	{
		super(url, isHeader);
	}
}
