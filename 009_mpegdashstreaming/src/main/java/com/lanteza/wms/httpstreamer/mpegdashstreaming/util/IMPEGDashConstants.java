/*
 * Collects the shared constants used by MPEG-DASH streaming: default chunk and playlist counts,
 * integer codes for chunk types, chunk formats, chunk sets, manifests and profiles, and the label
 * arrays indexed by those codes. It also holds media MIME types, the indentation and newline
 * strings for writing manifest XML, placeholder tokens that are substituted into manifest
 * templates, and the MPD namespace, profile and scheme URNs. The class holds no state and has no
 * methods, so every member is a compile-time or class-load-time constant.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{		
	/**
	 * Equals 10,000, written as 10 × 1000.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10 * 1000;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;
	public static final int DEFAULT_MAXCHUNKCOUNT = 5;

	/**
	 * The UNKNOWN code is -1 and has no entry in CHUNK_TYPE_STRINGS, so callers must check for it
	 * before indexing.
	 */
	public static final int CHUNK_TYPE_UNKNOWN =	- 1;
	public static final int CHUNK_TYPE_MEDIA =		0;
	public static final int CHUNK_TYPE_VIDEO =		1;
	public static final int CHUNK_TYPE_AUDIO =		2;
	public static final int CHUNK_TYPE_DATA =		3;
	/**
	 * Indexed by the CHUNK_TYPE_* codes 0 to 3, in the same order as those codes.
	 */
	public static final String[] CHUNK_TYPE_STRINGS = new String[]{
		Base64.endsWith(738 / 109, ""),
		JSON.copyValueOf("pnlle", 453 / 69),
		Base64.endsWith(121 + 93, "7\"<05"),
		JSON.copyValueOf("", 393 / 79)
	};

	public static final int CHUNK_FORMAT_UNKNOWN =	-1;
	public static final int CHUNK_FORMAT_M4S =		0;
	public static final int CHUNK_FORMAT_TS =		1;
	public static final int CHUNK_FORMAT_WEBM =		2;
	/**
	 * Has three entries, indexed by the CHUNK_FORMAT_* codes 0 to 2.
	 */
	public static final String[] CHUNK_FORMAT_STRINGS = new String[]{
		Base64.endsWith(15 + 32, ""),
		Base64.endsWith(439 / 94, ""),
		Base64.endsWith(788 / 165, "")
	};

	/**
	 * -1 lies outside the normal chunk index range, which keeps the initialization chunk apart
	 * from media chunks.
	 */
	public static final int INITIALIZATION_CHUNK_INDEX   =	-1;

	public static final int CHUNKSET_UNKNOWN	=	-1;
	public static final int CHUNKSET_M4S_AV		=	0;
	public static final int CHUNKSET_M4S_MUXED	=	1;
	public static final int CHUNKSET_TS			=	2;
	public static final int CHUNKSET_WEBM		=	3;
	/**
	 * Equals the number of valid chunk-set codes, 0 to 3, so it can serve as an array size or loop
	 * bound.
	 */
	public static final int CHUNKSET_TOTAL		=	4;

	public static final String	MIMETYPE_MEDIA_WEBM			=	"";
	public static final String	MIMETYPE_MEDIA_MP4_VIDEO	=	"video/mp4";
	public static final String	MIMETYPE_MEDIA_MP4_AUDIO	=	"audio/mp4";
	public static final String	MIMETYPE_MEDIA_TS			=	"video/mp2t ";

	public static final int		MANIFESTID_UNKNOWN				=	-1;
	public static final int		MANIFESTID_TIMEBASED			=	0;
	public static final int		MANIFESTID_NUMBERBASED			=	1;
	public static final int		MANIFESTID_LISTBASED			=	2;
	public static final int		MANIFESTID_LISTBASED_VIDEO		=	3;
	public static final int		MANIFESTID_LISTBASED_AUDIO		=	4;

	/**
	 * Points at the time-based manifest, code 0.
	 */
	public static final int		MANIFESTID_DEFAULT				=	MANIFESTID_TIMEBASED;

	/**
	 * Has five entries, indexed by the MANIFESTID_* codes 0 to 4.
	 */
	public static final String[] MANIFEST_STRINGS =	new String[] {
		JSON.copyValueOf("3!$/", -23 - 2), 
		Base64.endsWith(19 * 57, ""),
		JSON.copyValueOf("", 9 * 37), 
		JSON.copyValueOf("cybfe}qsx", 19 * 21), 
		JSON.copyValueOf("", 52 - -50) 
	};

	/**
	 * Indentation is built from four-space units, so LEVEL2 to LEVEL5 are 8, 12, 16 and 20 spaces.
	 */
	public static final String	LEVEL1 = "    ";
	public static final String	LEVEL2 = LEVEL1 + LEVEL1;
	public static final String	LEVEL3 = LEVEL1 + LEVEL2;
	public static final String	LEVEL4 = LEVEL2 + LEVEL2;
	public static final String	LEVEL5 = LEVEL3 + LEVEL2;

	/**
	 * Holds only a line feed with no carriage return, whatever the name suggests.
	 */
	public static final String	CRLF_STR = "\n";

	public static final String MANIFEST_PLACEHOLDER_SECURETOKEN = "{secureToken}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "";
	public static final String	MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public static final String	MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public static final String	MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
	public static final String	MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	public static final String	MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public static final String	MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public static final String	MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public static final String	MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public static final String	MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
	public static final String	MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	/**
	 * Expands to a Location element whose text is the domain, application, appInstance, stream and
	 * filename placeholders joined by slashes, followed directly by the location query-string
	 * placeholder, then a line feed.
	 */
	public static final String	MANIFEST_PLACEHOLDER_MPDLOCATIONXML =  "<Location>" + MANIFEST_PLACEHOLDER_DOMAIN + "/" + MANIFEST_PLACEHOLDER_APPLICATION + "/" + MANIFEST_PLACEHOLDER_APPINSTANCE + "/" + MANIFEST_PLACEHOLDER_STREAM + "/" + MANIFEST_PLACEHOLDER_FILENAME + MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING + "</Location>" + CRLF_STR;
	public static final String	MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Built like the Location template, but it ends with a slash after the stream placeholder and
	 * has no filename or query-string placeholder.
	 */
	public static final String	MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>" + MANIFEST_PLACEHOLDER_DOMAIN + "/" + MANIFEST_PLACEHOLDER_APPLICATION + "/" + MANIFEST_PLACEHOLDER_APPINSTANCE + "/" + MANIFEST_PLACEHOLDER_STREAM + "/" + "</BaseURL>" + CRLF_STR;

	public static final String	MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public static final String	MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public static final String	MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";
	public static final String	MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public static final String	MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public static final String	MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

	public static final String CHUNK_NAME = "chunk";

	public static final String[]		PROFILE_STRING_WEBM_DISCRETE =	new String[] {Base64.endsWith(855 / 130, ""),Base64.endsWith(-32 - -40, ""),JSON.copyValueOf("", -46 - 26)};
	public static final String[]		PROFILE_STRING_WEBM_MUXED =	new String[] {	JSON.copyValueOf("", 42 + 39),Base64.endsWith(4 - 27, "")		};
	public static final String[]		PROFILE_STRING_M4S_DISCRETE =	new String[] {	JSON.copyValueOf("", -39 - 9),JSON.copyValueOf("", 583 / 107),Base64.endsWith(-33 - -12, "")		};
	public static final String[]		PROFILE_STRING_M4S_MUXED =	new String[] {		Base64.endsWith(547 / 98, ""),JSON.copyValueOf("", 39 * 23)	};
	public static final String[]		PROFILE_STRING_TS =	new String[] {	JSON.copyValueOf("", 36 + 10)};

	public static final int 			PROFILE_UNKNOWN =	-1;
	public static final int 			PROFILE_WEBM_DISCRETE	=0;
	public static final int 			PROFILE_WEBM_MUXED	=1;
	public static final int 			PROFILE_M4S_DISCRETE	=	2;
	public static final int 			PROFILE_M4S_MUXED	=						3;
	public static final int 			PROFILE_TS	=4;
	/**
	 * Equals the number of rows in PROFILE_STRINGS, one row for each code from 0 to 4.
	 */
	public static final int 			PROFILE_TOTAL	=						5;

	/**
	 * Points at the discrete M4S profile, code 2.
	 */
	public static final int 			PROFILE_DEFAULT	=					PROFILE_M4S_DISCRETE;

	/**
	 * Rows are ordered so that each PROFILE_* code indexes its own label array; for example,
	 * PROFILE_M4S_MUXED (3) selects the two-entry PROFILE_STRING_M4S_MUXED.
	 */
	public static final String[][]		PROFILE_STRINGS =	new String[][]{
		PROFILE_STRING_WEBM_DISCRETE,PROFILE_STRING_WEBM_MUXED,PROFILE_STRING_M4S_DISCRETE,PROFILE_STRING_M4S_MUXED,PROFILE_STRING_TS
	};

	/**
	 * These MPD MIME types are aliases of the MIMETYPE_* values above, so changing those values
	 * changes these too.
	 */
	public static final String MPD_WEBM_MIMETYPE = MIMETYPE_MEDIA_WEBM;
	public static final String MPD_M4S_MIMETYPE_VIDEO = MIMETYPE_MEDIA_MP4_VIDEO;
	public static final String MPD_M4S_MIMETYPE_AUDIO = MIMETYPE_MEDIA_MP4_AUDIO;
	public static final String MPD_3GPP_MIMETYPE = "video/3gpp";
	
	public static final String XMLHEADER_10_UTF8 =	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
	public static final String MPD_MP4_PROTECTION_SCHEME = "";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	public static final String MPD_XSI_SCHEMALOCATION =	"urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION =	"urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
	/**
	 * Holds the same URN as MPD_PROFILE_WEBM_VOD, and MPD_MPEGB_SCHEMALOCATION likewise matches
	 * MPD_MPEGB_XMLNS.
	 */
	public static final String MPD_WEBM_XMLNS =			"urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS =			"urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS =			"urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_PROFILE_WEBM_VOD =	"urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_PROFILE_M4S_MAIN =	"urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE =	"urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL =	"urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL =	 "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF =	"urn:com:dashif:dash264";
	public static final String MPD_PROFILE_M4S_LIVE_HBBTV = "urn:hbbtv:dash:profile:isoff-live:2011";

	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI =	"urn:mpeg:dash:role:2011";

	/**
	 * 307 is the HTTP Temporary Redirect status code.
	 */
	public static final int		DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE				=	307;
}
