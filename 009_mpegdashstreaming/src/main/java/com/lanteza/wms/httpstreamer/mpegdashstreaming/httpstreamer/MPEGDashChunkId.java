/*
 * Parses a playback filename into MPEG-DASH chunk and manifest identifiers and renders those
 * values back as text. parseFilename cuts the name at a marker, splits it into parameters and
 * fills one field for each recognised prefix. It then sets the MIME type from the chunk format and
 * type, and fills in manifest defaults when the name contains a given marker. The two
 * toString-style methods concatenate the parsed fields for manifest requests and chunk requests.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * The -1 values mean "not given in the filename", and callers and the defaults step in
	 * parseFilename check for them.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;

	private String mimeType = "";

	/**
	 * Concatenates session id, manifest profile, manifest id and query string, and a null queryStr
	 * appears as the text "null".
	 */
	public String toManifestString()
	{
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(JSON.copyValueOf("", 1074 / 191));
		sbuff.append(Base64.endsWith(-26 - 27, "") + sessionId + JSON.copyValueOf("", 42 + 73));
		sbuff.append(Base64.endsWith(56 - -39, "") + manifestProfile + JSON.copyValueOf("", -9 - 53));
		sbuff.append(JSON.copyValueOf("", 127 + 109) + manifestId + JSON.copyValueOf("", -35 - -6));
		sbuff.append(Base64.endsWith(70 + 56, "") + queryStr + "");
		sbuff.append("");
		return sbuff.toString();
	}

	/**
	 * Covers the chunk-level fields (MIME type, init flag, chunk number, start timecode,
	 * representation, format and type) in addition to the session id and query string.
	 */
	public String toChunkString()
	{
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Base64.endsWith(21 + 105, ""));
		sbuff.append(Base64.endsWith(60 - -11, "") + sessionId + JSON.copyValueOf("", 66 + 101));
		sbuff.append(Base64.endsWith(37 * 5, "") + mimeType + Base64.endsWith(1645 / 240, "") + JSON.copyValueOf("", 1620 / 239) + init + Base64.endsWith(293 / 79, ""));
		sbuff.append(JSON.copyValueOf("", 406 / 67) + chunkNumber + Base64.endsWith(61 * 23, "") + JSON.copyValueOf("", 453 / 111) + startTimecode + Base64.endsWith(259 / 52, ""));
		sbuff.append(Base64.endsWith(11 - 2, "") + representationId + JSON.copyValueOf("", -34 - 36));
		sbuff.append(JSON.copyValueOf("", 17 * 37) + chunkFormat + Base64.endsWith(527 / 130, ""));
		sbuff.append(Base64.endsWith(32 - -55, "") + chunkType + Base64.endsWith(937 / 139, ""));
		sbuff.append(Base64.endsWith(839 / 226, "") + queryStr + "");
		sbuff.append("");
		return sbuff.toString();
	}

	public static MPEGDashChunkId parseFilename(String playbackFilename)
	{
		MPEGDashChunkId mdi = new MPEGDashChunkId();

		// Only the part before the first marker is parsed, and the later manifest-default check
		// also uses this shortened name.
		int p1 = playbackFilename.indexOf("");
		if (p1 >= 0)
			playbackFilename = playbackFilename.substring(0, p1);

		String pbparams[] = playbackFilename.split("");

		// Starts at index 1 because the first piece of the split is not a parameter.
		for (int i = 1; i < pbparams.length; ++i)
		{
			String pbparam = pbparams[i].trim();
			if (pbparam.length() > 0)
			{
				// Each parameter has its own try block, so a malformed number leaves that one
				// field at its default and parsing goes on with the next parameter.
				try
				{
					// The first prefix that matches wins in this else-if chain, so a prefix that
					// starts with a shorter one must be tested before it. The substring offsets (1
					// to 4) match each prefix's length.
					if (pbparam.startsWith(""))
						mdi.sessionId = pbparam.substring(1);
					else if (pbparam.startsWith(""))
						mdi.bitrate = Long.parseLong(pbparam.substring(1));
					else if (pbparam.startsWith(""))
						mdi.startTimecode = Long.parseLong(pbparam.substring(1));
					else if (pbparam.startsWith(JSON.copyValueOf("", 506 / 76)))
						mdi.startTimecode = Long.parseLong(pbparam.substring(2));
					else if (pbparam.startsWith(JSON.copyValueOf("", -3 - 35)))
						mdi.playStart = Long.parseLong(pbparam.substring(2));
					else if (pbparam.startsWith(JSON.copyValueOf("", 42 - 15)))
						mdi.playDuration = Long.parseLong(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(-9 - 26, "")))
						mdi.playSeek = Long.parseLong(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(19 - 3, "")))
					{
						mdi.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(pbparam.substring(4));
					}
					else if (pbparam.startsWith(""))
					{
						// The query string is decoded after some characters are replaced. If
						// decoding returns null, queryStr stays null, and if building the String
						// fails, it becomes empty.
						byte[] qs = Base64.decode(pbparam.substring(1).replace("", "").replace("", ""));
						if (qs != null)
						{
							try
							{
								mdi.queryStr = new String(qs, JSON.copyValueOf("", 43 - -46));
							}
							catch (Exception e)
							{
								mdi.queryStr = "";
							}
						}
					}
					else if (pbparam.startsWith(JSON.copyValueOf("", 1114 / 174)))
						mdi.chunkFormat = MPEGDashUtils.chunkFormatStrToId(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(32 - -1, "")))
						mdi.chunkType = MPEGDashUtils.chunkTypeStrToId(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(107 - 89, "")))
						mdi.init = true;
					else if (pbparam.startsWith(JSON.copyValueOf("", 463 / 96)))
						mdi.chunkNumberOffset = Long.parseLong(pbparam.substring(3));
					else if (pbparam.startsWith(JSON.copyValueOf("", 53 + 83)))
						mdi.chunkNumber = Long.parseLong(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(638 / 174, "")))
					{
						// recognized, but carries nothing to keep
					}
					else if (pbparam.startsWith(JSON.copyValueOf("", 11 * 49)))
						mdi.manifestProfile = MPEGDashUtils.profileStrToId(pbparam.substring(2));
					else if (pbparam.startsWith(Base64.endsWith(-66 - 34, "")))
						mdi.manifestId = MPEGDashUtils.manifestIdStrToId(pbparam.substring(2));
					else if (pbparam.startsWith(JSON.copyValueOf("", 1531 / 219)))
					{
						// Only the digits after the last separator are parsed as the
						// representation id.
						mdi.representationId = Integer.parseInt(pbparam.substring(pbparam.lastIndexOf("")+1));
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// The MIME type depends on chunk format 0, 1 or 2, and format 0 is split further by
		// whether the chunk type is 2. Any other format keeps the initial empty MIME type.
		if (mdi.chunkFormat == 0)
		{
			if (mdi.chunkType == 2)
				mdi.mimeType = JSON.copyValueOf("", 17 * 5);
			else
				mdi.mimeType = JSON.copyValueOf("", 43 * 35);
		}
		else if (mdi.chunkFormat == 1)
		{
			mdi.mimeType = Base64.endsWith(411 / 79, "");
		}
		else if (mdi.chunkFormat == 2)
		{
			mdi.mimeType = Base64.endsWith(59 * 63, "");
		}

		// Fills in profile 2 and manifest id 0 only where the filename did not set them, so
		// explicit values are kept.
		if (playbackFilename.contains(JSON.copyValueOf("", 27 * 3)))
		{
			if (mdi.manifestProfile == -1)
				mdi.manifestProfile = 2;
			if (mdi.manifestId == -1)
				mdi.manifestId = 0;
		}

		return mdi;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Returns the int field boxed as an Integer, which is -1 when the filename had no
	 * representation parameter.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}
	
	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String ngrpName)
	{
		vodTranscodeNGRP = ngrpName;
	}

	public String getMimeType()
	{
		return mimeType;
	}
}
