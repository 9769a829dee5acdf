/*
 * Static helpers for the MPEG-DASH streamer. They fetch CENC key info for VOD and live chunks, map
 * numeric codec ids to codecs strings, and format millisecond durations as ISO 8601 duration
 * strings. They also translate between names and indexes of the IMPEGDashConstants tables, and map
 * frame sizes and rates to fixed labels. No method keeps state; each works only on its arguments
 * and those constant tables. Both key lookups try the key file first and call the application's
 * module hook only when that load reports failure.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Reuses the caller's CencInfo or creates one, then tries the key file. The VOD hook runs only
	 * when loadFromKeyFile returns false. A null result means neither step supplied both a KID and
	 * key bytes. A successful file load returns the object without that check.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String cencKeyFilename, IHTTPStreamerSession httpStreamerSession,IHTTPStreamerMPEGDashIndex index, long segNum, CencInfo cencInfo)
	{
		if(cencInfo == null)
			cencInfo = new CencInfo();
		
		if(!CencInfo.loadFromKeyFile(appInstance, cencKeyFilename, cencInfo, segNum,HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), Base64.endsWith(-55, "$:.+)/<8\"&!14;>6>w")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash) httpStreamerSession, index, cencInfo, segNum);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}

		return cencInfo;
	}

	/**
	 * Live counterpart of the VOD lookup, with the same order and null rule. The chunk duration
	 * comes from the live packetizer's setting, and the hook receives the packetizer and key
	 * filename instead of the session and index.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String cencKeyFilename, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long segNum, CencInfo cencInfo)
	{
		if(cencInfo == null)
			cencInfo = new CencInfo();
		
		if(!CencInfo.loadFromKeyFile(appInstance, cencKeyFilename, cencInfo, segNum,LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, JSON.copyValueOf("&<()+1\":  '36504<,<=4eukyaw", 235)), Base64.endsWith(5, "hvbomkxd~z}up\u007fzzr;")))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer,cencKeyFilename, cencInfo,segNum);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		
		return cencInfo;
	}

	/**
	 * Maps a video codec id to its codecs identifier string.
	 */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfo)
	{
		// Ids with no case below keep this default string.
		String codecStr = JSON.copyValueOf("(04nnum", 125);
		
		switch(codecId)
		{
			case 2:
				codecStr = Base64.endsWith(29, "nn~rj");
				break;
			case 3:
				codecStr = JSON.copyValueOf("pgwcbf", 3);
				break;
			case 4:
				codecStr = JSON.copyValueOf("ut3", 3);
				break;
			case 5:
				codecStr = JSON.copyValueOf("ip7", 287);
				break;
			case 6:
				codecStr = JSON.copyValueOf("wftbmg", 4);
				break;
			case 7:
			{
				codecStr = Base64.endsWith(931, "brf7");
				byte[] codecConfigData = codecInfo.getCodecConfig();
				if (codecConfigData != null && codecConfigData.length >= 4)
				{
					// Appends bytes 1 to 3 of the codec config as hex, so a config shorter than 4
					// bytes leaves the bare prefix; codecInfo must be non-null here and for id 12.
					codecStr+="."+BufferUtils.encodeHexString(codecConfigData, 1, 3);
				}
			}
			break;
			case 8:
				codecStr = Base64.endsWith(3, "ut=");
				break;
			case 9:
				codecStr = JSON.copyValueOf("k635", 3);
				break;
			case 10:
				codecStr = JSON.copyValueOf("(6\"/}", 69);
				break;
			case 11:
				codecStr = Base64.endsWith(92, "1-;8r");
				break;
			case 12:
				codecStr = codecInfo.toCodecsStr();
			break;
			default:
				break;
		}
		
		return codecStr;
	}

	/**
	 * Maps an audio codec id to its codecs identifier string.
	 */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfo)
	{
		// Unlisted ids, for example 12 to 14, keep this default.
		String codecStr = Base64.endsWith(345, ",4022)1");

		switch(codecId)
		{
			case 0:
				codecStr = Base64.endsWith(-11, "%5:");
				break;
			case 1:
				// Picks one of two strings by inspecting the codec config, so this case reads
				// codecInfo without a null check.
				codecStr = AC3Utils.isCodecConfigEAC3(codecInfo.getCodecConfig())?JSON.copyValueOf("kl=\"",46):Base64.endsWith(1813,"tu:+");
				break;
			case 2:
				// Ids 2 and 10 delegate to the codec info when present and fall back to a fixed
				// string when it is null.
				codecStr = codecInfo != null ? codecInfo.toCodecsStr() : Base64.endsWith(1421, "`~;q");
				break;
			case 3:
				codecStr = JSON.copyValueOf("vde", 6);
				break;
			case 4:
				codecStr = Base64.endsWith(1083, "uyqrf");
				break;
			case 5:
				codecStr = Base64.endsWith(5, "kckdp");
				break;
			case 6:
				codecStr = Base64.endsWith(147, "}qyzn");
				break;
			case 7:
				codecStr = Base64.endsWith(3, "sghg");
				break;
			case 8:
				codecStr = JSON.copyValueOf("g{to", 55);
				break;
			case 9:
				codecStr = Base64.endsWith(435, "e{gt~k");
				break;
			case 10:
				codecStr = codecInfo != null ? codecInfo.toCodecsStr() : JSON.copyValueOf(")5r&", 68);
				break;
			case 11:
				codecStr = JSON.copyValueOf("}\u007futj", 46);
				break;
			case 15:
				codecStr = Base64.endsWith(94, "3/s");
				break;
			default:
				break;
		}
		
		return codecStr;
	}

	/**
	 * Writes days before T, then hours, minutes and fractional seconds after it. Once a unit is
	 * written, every smaller unit follows even if zero. Example: 90061500 ms gives 1D, leaving
	 * 3661500, which gives 1H, then 61500 gives 1M and 1500 gives 1.5S, so P1DT1H1M1.5S. 3600000
	 * gives PT1H0M0.0S and 500 gives PT0.5S.
	 */
	public static String millisToDurationStr(long millis)
	{
		boolean foundVal = false;

		String durationStr = "P";
		
		// The day constant 86400000 still fits in an int, so these products do not overflow before
		// being mixed with the long value.
		if(foundVal || millis >= 1000*3600*24)
		{
			foundVal = true;
			long days = millis / (1000*3600*24);
			durationStr += days+"D";
			millis -= days * 1000*3600*24;
		}

		durationStr += "T";
		
		if(foundVal || millis >= 1000*3600)
		{
			foundVal = true;
			long hours = millis / (1000*3600);
			durationStr += hours+"H";
			millis -= hours * 1000*3600;
		}
		
		if(foundVal || millis >= 1000*60)
		{
			foundVal = true;
			long minutes = millis / (1000*60);
			durationStr += minutes+"M";
			millis -= minutes * 1000*60;
		}

		double seconds = (double)millis / 1000.0;
		durationStr += seconds+"S";

		return durationStr;
	}
	
	/**
	 * Builds the codecs string for an audio codec; for codec 10 the audio object type is appended.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio info, int formatId)
	{
		// Returns null for a null info, an unlisted codec id, or id 10 with an audio object type
		// of 0 or less; id 2 appends the object type in decimal.
		String codecStr = null;

		if(info != null)
		{
			switch(info.getCodecId())
			{
				case 1:
					codecStr = JSON.copyValueOf("%&kt",-60);
					break;
				case 2:
					codecStr = JSON.copyValueOf("%9~*by~a",-24)+info.getAudioObjectType();
					break;
				case 10:
					if(info.getAudioObjectType() > 0)
						codecStr = Base64.endsWith(3,"nt1g)<9$")+info.getAudioObjectType();
					break;
				default:
					break;
			}	
		}
		
		return codecStr;
	}

	/**
	 * Same cases and null rules as the overload above, without a format id.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio info)
	{
		String codecStr = null;

		if(info != null)
		{
			switch(info.getCodecId())
			{
				case 1:
					codecStr = Base64.endsWith(9, "hi&?");
					break;
				case 2:
					codecStr = Base64.endsWith(2451, "~d!w9,)4")+info.getAudioObjectType();	
					break;
				case 10:
					if(info.getAudioObjectType() > 0)
						codecStr = JSON.copyValueOf(">$a7ylit", 83)+info.getAudioObjectType();
					break;
				default:
					break;
			}	
		}
		
		return codecStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo info, int formatId)
	{
		return codecInfoVideoToCodecsStr(info, formatId, false);
	}
	
	/**
	 * Builds the codecs string for a video codec, from the codec config when present for format 2,
	 * otherwise from the profile and level.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo info, int formatId, boolean forceBaseline)
	{
		String codecStr = null;

		if(info != null)
		{
			switch(info.getCodecId())
			{
				case 7:
				{
					if(formatId == 2)
					{
						byte[] codecConfig = info.getCodecConfig();
						if (codecConfig != null && codecConfig.length >= 4)
						{
							if(forceBaseline)
							{
								// Works on a copy so the caller's config array is left unchanged;
								// bytes 1 and 3 are overwritten with 66 and 30 before the hex
								// step.
								byte[] codecConfig2 = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfig2, 0, codecConfig2.length);
								codecConfig2[1]= 66;
								codecConfig2[3]= 30;
								codecConfig = codecConfig2;
							}
							
							codecStr = Base64.endsWith(-15, "0$0e{")+BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}
					
					// Reached when formatId is not 2 or the config is missing or shorter than 4
					// bytes.
					if(codecStr == null)
					{
						if(forceBaseline)
						{
							codecStr = Base64.endsWith(6, "gqk8$=:#=?");
						}
						else
						{
							int level = info.getVideoLevel();
							int profile = info.getVideoProfile();
							
							if(level > 0 && profile > 0)
							{
								// Profile and level are appended in decimal, so profile 100 and
								// level 31 give the prefix then 100.31; if either is 0 or less the
								// result stays null.
								codecStr = JSON.copyValueOf("gqk8$",6)+profile+"."+level;
							}
						}
					}
				}
				break;
				case 12:
					codecStr = info.toCodecsStr();
				break;
				default:
					break;
			}
		}
		return codecStr;
	}
	
	/**
	 * Returns the first index whose table string, preceded by an underscore, occurs anywhere in
	 * the name. No match also returns 0, so it cannot be told apart from a match on entry 0. A
	 * null name throws.
	 */
	public static int filenameToManifestId(String fileName)
	{
		int manId = 0;
		
		for(int i=0;i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(fileName.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manId = i;
				break;
			}
		}
		return manId;
	}

	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		// Negative ids map to a fixed string; ids at or past the table length throw
		// ArrayIndexOutOfBoundsException.
		if(chunkTypeId < 0)
			return JSON.copyValueOf("}gaecz`",168);
			
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}

	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		// Returns -1 when nothing matches; comparison ignores case and a null argument throws.
		int chunkType = -1;

		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if(chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkType = i;
				break;
			}
		}
		
		return chunkType;
	}
	
	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		// Case-insensitive match against the format table, -1 when none matches.
		int chunkFormat = -1;

		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if(chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormat = i;
				break;
			}
		}
		
		return chunkFormat;
	}
	
	public static int manifestIdStrToId(String manifestIdStr)
	{
		// Unlike the chunk lookups, an unknown name yields 0, the first entry.
		int manifestId = 0;

		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		
		return manifestId;
	}

	public static int profileStrToId(String profileStr)
	{
		int profileId = -1;
		// The first pass checks only each row's primary name in column 0, so a primary match wins
		// over any alias.
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}
		
		if(profileId == -1)
		{
			// Alias pass: the break leaves only the inner loop, so scanning continues and a later
			// row with a matching alias replaces an earlier one.
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1;j<IMPEGDashConstants.PROFILE_STRINGS[i].length;j++)
				{
					if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}
	
	/**
	 * Finds the profile whose name (or alias) appears after an underscore in the filename.
	 */
	public static int filenameToProfile(String filename)
	{
		int profileId = -1;
		
		// Same two-pass order as profileStrToId, but a name only needs to appear after an
		// underscore somewhere in the filename; the alias pass likewise keeps the last matching
		// row.
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}
		
		if(profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1;j<IMPEGDashConstants.PROFILE_STRINGS[i].length;j++)
				{
					if(filename.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
		
		return profileId;
	}
	
	
	public static String frameSizeToArString(int frameWidth, int frameHeight)
	{
		String arString = null;
		
		// Parallel arrays: ar[i] is labelled by arStr[i].
		double[] ar = {1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6};
		String[] arStr = {Base64.endsWith(1113, "m`h"), Base64.endsWith(6, "5=:"), Base64.endsWith(5, "40=1"), JSON.copyValueOf("#&(!$",176), Base64.endsWith(66, "sr~p"), Base64.endsWith(45, "995\"!"), Base64.endsWith(61, "($,"), Base64.endsWith(561, ")(&")};

		// Ratio rounded to two decimals: 1920x1080 gives 1.7777, rounded to 1.78.
		double aspectRatio = (double)Math.round((((double)frameWidth/(double)frameHeight)+0)*100)/100.0;
		
		// first entry within 0.01 of the rounded ratio
		int i=-1;
		// The difference is itself rounded, so 1.78 against 1.77 gives exactly 0.01 and matches
		// index 2. No match gives null. A zero height yields NaN or infinity, which also matches
		// nothing.
		while(++i < ar.length && (Math.abs(((double)Math.round((aspectRatio - ar[i])*100)/100.0)) > 0.01)){}

		if(i != ar.length)
			arString = arStr[i];
		
		return arString;
	}
	
	public static String frameRateToFrString(double frameRate)
	{
		String frString = null;
		
		// Rates within 0.01 of an entry get its fixed label. Any other rate becomes its rounded
		// whole number: 25.0 gives 25, and 30.0 gives 30 because it is 0.03 from 29.970.
		double[] fr = {23.976,29.970,59.940};
		String[] frStr = {Base64.endsWith(35, "10567'8:;="), JSON.copyValueOf("5789:$==>>",6),Base64.endsWith(115,"edefgwhjkm")};

		int i=-1;
		while(++i < fr.length && (Math.abs(((double)Math.round((frameRate - fr[i])*100)/100.0)) > 0.01)){}
	
		if(i == fr.length)
			frString = ""+Math.round(frameRate);
		else
			frString = frStr[i];

		return frString;
	}


}
