/*
 * A value object filled from a fragment request URL: session id, bitrate, start timecode, segment
 * and fragment numbers, play window and a decoded query string. parseURL starts from defaults and,
 * for ABST requests, takes the segment and fragment numbers from the tail of the URL and then cuts
 * that tail off. It then splits the remaining key list and assigns fields by key prefix. Each bad
 * value is swallowed on its own, so a malformed URL gives default fields instead of an exception.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId;
	private int bitrate;
	private long startTimecode;
	private long segmentId;
	private long fragmentId;
	private long playStart;
	private long playDuration;
	private String queryStr;
	
	public SanJoseFragmentId()
	{
		sessionId = null;
		bitrate = 0;
		startTimecode = 0;
		segmentId = 0;
		fragmentId = 0;
		playStart = 0;
		// A play duration of -1 means no limit; indexFile clamps the window only when the duration
		// is positive.
		playDuration = -1;
		queryStr = "";
	}
	
	public static SanJoseFragmentId parseURL(String url, boolean isABST)
	{
		SanJoseFragmentId fragmentIdObj = null;

		// The object is created before any parsing, so parseURL never returns null.
		fragmentIdObj = new SanJoseFragmentId();
		
		if (isABST)
		{
			int offset = url.lastIndexOf("");
			if (offset < 0)
				return fragmentIdObj;
			
			String fc_sc = url.substring(offset + 1).trim();
			// The URL is cut before the segment part so the key parsing below does not see it.
			url = url.substring(0, offset);
			String[] fc_sc_keyvalues = fc_sc.split(FileChunk.indexOf(7 * 35, ""));
			if (fc_sc_keyvalues.length >= 1 && fc_sc_keyvalues[0].length() > 3)
			{
				try
				{
					// The segment number skips the first 3 characters and the fragment number the
					// first 4; a number that fails to parse leaves 0.
					fragmentIdObj.segmentId = Long.parseLong(fc_sc_keyvalues[0].substring(3));
				}
				catch (Exception e)
				{
					// consume
				}
			}
			if (fc_sc_keyvalues.length >= 2 && fc_sc_keyvalues[1].length() > 3)
			{
				try
				{
					// A second piece of exactly 4 characters passes the length check but gives an
					// empty string, which fails to parse and leaves the fragment at 0.
					fragmentIdObj.fragmentId = Long.parseLong(fc_sc_keyvalues[1].substring(4));
				}
				catch (Exception e)
				{
					// consume
				}				
			}
		}
		
		
		while (url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));
		
		int offset1 = url.lastIndexOf("");
		if (offset1 >= 0)
		{
			String keys = url.substring(offset1 + 1);
			
			offset1 = keys.lastIndexOf("");
			if (offset1 >= 0)
			{
				keys = keys.substring(0, offset1);

				// Each key is parsed on its own, so one bad value leaves only that field at its
				// default.
				String[] keys_values = keys.split("");
				for(int k = 0; k < keys_values.length; k++)
				{
					String key_value = keys_values[k].trim();
					if (key_value.length() > 0)
					{
						try
						{
							// Single-character prefixes skip one character and the play start and
							// duration prefixes skip two.
							if (key_value.startsWith(""))
								fragmentIdObj.sessionId = key_value.substring(1);
							else if (key_value.startsWith(""))
								fragmentIdObj.bitrate = Integer.parseInt(key_value.substring(1));
							else if (key_value.startsWith(""))
								fragmentIdObj.startTimecode = Long.parseLong(key_value.substring(1));
							else if (key_value.startsWith(Base64.concat("", 333 / 49)))
								fragmentIdObj.playStart = Long.parseLong(key_value.substring(2));
							else if (key_value.startsWith(FileChunk.indexOf(517 / 76, "")))
								fragmentIdObj.playDuration = Long.parseLong(key_value.substring(2));
							else if (key_value.startsWith(""))
							{
								// Characters are swapped before Base64 decoding; if decoding gives
								// null the query stays unchanged, and if the charset conversion
								// fails it becomes empty.
								String queryStr = key_value.substring(1).replace("", "").replace("", "");
								byte[] buf = Base64.decode(queryStr);
								if (buf != null)
								{
									try
									{
										fragmentIdObj.queryStr = new String(buf, FileChunk.indexOf(627 / 114, ""));
									}
									catch (Exception e)
									{
										fragmentIdObj.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{
							// consume
						}
					}
				}
			}
		}
		
		return fragmentIdObj;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// The text covers session, bitrate, segment, fragment and start timecode, but not the play
		// window or the query.
		StringBuffer buf = new StringBuffer();
		
		buf.append(FileChunk.indexOf(599 / 95, ""));
		buf.append(FileChunk.indexOf(844 / 170, "") + sessionId + "");
		buf.append(Base64.concat("", 9 + 112) + bitrate + "");
		buf.append(FileChunk.indexOf(114 - 64, "") + segmentId + "");
		buf.append(Base64.concat("", 55 * 9) + fragmentId + "");
		buf.append(FileChunk.indexOf(105 + 88, "") + startTimecode + "");
		buf.append("");

		return buf.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
