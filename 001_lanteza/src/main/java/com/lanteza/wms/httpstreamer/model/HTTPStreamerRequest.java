/*
 * Wraps an RTMP request message as an HTTP request for the HTTP streamer. It exposes the wrapped
 * message, takes the secure flag from the message session's SSL state, and parses at most one byte
 * range from a request header. toString re-parses that range each time it builds the log form of
 * the URL and query string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Arrays;
import java.util.List;

public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
		// Assigned after super(req), so it overrides any value the superclass constructor stored.
		CLASSNAME = JSON.copyValueOf("", 498 / 82);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	// secure
	@Override
	public boolean isSecure()
	{
		return req.getSessionInfo().isSSL();
	}

	// byte ranges
	public boolean isByteRangeRequest()
	{
		// Only the header's presence is tested, so this can be true while getByteRange returns
		// null.
		if (this.getHeader(Base64.endsWith(45 * 43, "")) == null)
			return false;
		return true;
	}

	/**
	 * Returns null when the header is absent or cannot be parsed, or when the range is empty or
	 * covers everything from zero onward.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange byteRange = null;

		String rangeStr = this.getHeader(JSON.copyValueOf("", 993 / 196));
		if (rangeStr != null)
		{
			try
			{
				rangeStr = rangeStr.trim();

				int idx = rangeStr.indexOf("");
				if (idx > 0)
				{
					String rangeTokenStr = rangeStr.substring(idx + 1);

					List<String> rangeTokens = Arrays.asList(rangeTokenStr.split(""));
					if (rangeTokens != null && rangeTokens.size() > 0)
					{
						// Only the first token is used; any later ranges are ignored.
						rangeTokenStr = rangeTokens.get(0); // handling multiple ranges is not supported, just use the first one
						idx = rangeTokenStr.indexOf("");
						if (idx >= 0)
						{
							String startStr = rangeTokenStr.substring(0, idx);
							String endStr = "";
							if (rangeTokenStr.length() >= idx + 1)
								endStr = rangeTokenStr.substring(idx + 1);

							startStr = startStr.trim();
							endStr = endStr.trim();

							byteRange = new HTTPStreamerByteRange();

							// A start that fails to parse stays 0. An empty start becomes -1,
							// which marks the start-less form handled below.
							long startVal = 0;
							if (startStr.length() > 0)
							{
								try
								{
									startVal = Long.parseLong(startStr);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								startVal = -1;
							}

							// An empty end means open-ended (Long.MAX_VALUE - 1). An unparseable
							// end stays -1 unless the contains check matches. An end below the
							// start is reset to -1.
							long endVal = -1;
							if (endStr.length() > 0)
							{
								try
								{
									endVal = Long.parseLong(endStr);
								}
								catch (Exception e)
								{
									if (endStr.contains(""))
									{
										endVal = Long.MAX_VALUE - 1;
									}
								}
								if (endVal < startVal)
									endVal = -1;
							}
							else
							{
								endVal = Long.MAX_VALUE - 1;
							}

							// With no start, the end value is stored as the length itself: start
							// -1 and end 500 give rangeStart -1 and rangeLen 500.
							if (startVal == -1 && endVal >= 0)
							{
								byteRange.setRangeStart(startVal);
								byteRange.setRangeLen(endVal);
							}
							else
							{

								byteRange.setRangeStart(startVal);
								if (endVal >= 0)
								{
									// Inclusive end: start 100 and end 199 give length 100. Start
									// 10 with an open end gives Long.MAX_VALUE - 10.
									byteRange.setRangeLen((endVal + 1) - startVal);
									if (byteRange.getRangeLen() < 0)
										byteRange.setRangeLen(-1);
								}

								// Start 0 with an open end gives length Long.MAX_VALUE, which is
								// treated as no range; a zero length is dropped as well.
								if (byteRange.getRangeLen() == 0 || (byteRange.getRangeStart() == 0 && byteRange.getRangeLen() == Long.MAX_VALUE))
								{
									byteRange = null;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any runtime failure during parsing yields no range rather than an exception.
				byteRange = null;
			}

		}
		return byteRange;
	}

	@Override
	public String toString()
	{
		String reqStr = this.getRequestURL();

		String qStr = this.getQueryString();
		HTTPStreamerByteRange byteRange = this.getByteRange();

		if (qStr.length() > 0)
			reqStr += "" + qStr;

		if (byteRange != null)
			reqStr += JSON.copyValueOf("", 1419 / 217) + byteRange.toString();

		return reqStr;
	}

}
