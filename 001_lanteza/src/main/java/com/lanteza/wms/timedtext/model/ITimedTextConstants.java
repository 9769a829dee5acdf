package com.lanteza.wms.timedtext.model;

public interface ITimedTextConstants extends ITimedTextPrivateConstants
{
	// Java and ismt caption types
	public static String TIMED_TEXT_TYPE_CAPTION = "Caption";

	public static String SOURCE_TYPE_AMF = ""; // amf
	public static String SOURCE_TYPE_TTML = ""; // ttml
	public static String SOURCE_TYPE_3GPP = ""; // rtsp 3gpp timed text
	public static String SOURCE_TYPE_SRT = ""; // srt
	public static String SOURCE_TYPE_SCC = ""; // scc
	public static String SOURCE_TYPE_WEBVTT = ""; // webvtt

	// caption output types
	public static String OUTPUT_TYPE_CEA608 = "";
	public static String OUTPUT_TYPE_AMF = "";
	public static String OUTPUT_TYPE_TTML = "";

	public static String AMF_TEXTTYPE_ON_TEXT_DATA = "onTextData";

	public static String LANGUAGE_LOCALE = "locale";

	public static String LANGUAGE_ID_ENGLISH = ""; // be sure to use
													// all
													// lower
													// case

	/**
	 * vodCaptionsEnabled - (optional) used to enable/disable captions
	 * support (type: boolean)
	 */
	public static String PROP_VOD_CAPTIONS_ENABLED = "vodCaptionsEnabled";

	/**
	 * cupertinoVODCaptionsEnabled - (optional) used to enable/disable
	 * captions support in Cupertino streaming (type: boolean)
	 */
	public static String PROP_CUPERTINO_VOD_CAPTIONS_ENABLED = "cupertinoVODCaptionsEnabled";

	/**
	 * rtmpVODCaptionsEnabled - (optional) used to enable/disable
	 * captions support in RTMP or RTSP/RTP streaming (type: boolean)
	 */
	public static String PROP_RTMP_VOD_CAPTIONS_ENABLED = "rtmpVODCaptionsEnabled";

	/**
	 * sanJoseVODCaptionsEnabled - (optional) used to enable/disable
	 * captions support in MPEG-DASH streaming (type: boolean)
	 */
	public static String PROP_SANJOSE_VOD_CAPTIONS_ENABLED = "sanJoseVODCaptionsEnabled";

	/**
	 * captionLanguages (optional) - (optional) the caption languages to use in
	 * the playlist for the stream (type: string)
	 */
	public static String PROP_CAPTION_LANGUAGES = "captionLanguages";
	public static String DEFAULT_PROPERTY_CAPION_LANGUAGES = "*";

	/**
	 * cupertinoCaptionLanguages (optional) - (optional) the caption languages
	 * to use in the Apple Cupertino playlist for the stream (type: string)
	 */
	public static String PROP_CUPERTINO_CAPTION_LANGUAGES = "cupertinoCaptionLanguages";

	/**
	 * rtmpCaptionLanguages (optional) - (optional) the caption languages to use
	 * in the RTMP or RTSP/RTP playlist for the stream (type: string)
	 */
	public static String PROP_RTMP_CAPTION_LANGUAGES = "rtmpCaptionLanguages";

	/**
	 * sanJoseCaptionLanguages (optional) - (optional) the caption languages to
	 * use in the MPEG-DASH playlist for the stream (type: string)
	 */
	public static String PROP_SANJOSE_CAPTION_LANGUAGES = "sanJoseCaptionLanguages";

	/**
	 * debugVODCaptionLanguageSelection - (optional) use to log
	 * information about caption language selection for all protocols
	 */
	public static String PROP_DEBUG_VOD_CAPTION_LANGUAGE_SELECTION = "debugVODCaptionLanguageSelection";
	public static String PROP_DEBUG_CUPERTINO_VOD_CAPTION_LANGUAGE_SELECTION = "cupertinoDebugVODCaptionLanguageSelection";
	public static String PROP_DEBUG_RTMP_VOD_CAPTION_LANGUAGE_SELECTION = "rtmpDebugVODCaptionLanguageSelection";
	public static String PROP_DEBUG_SANJOSE_VOD_CAPTION_LANGUAGE_SELECTION = "sanJoseDebugVODCaptionLanguageSelection";
	/**
	 * debugVODCaptionProviderDetermination - (optional) use to log
	 * information about caption directory determination
	 */
	public static String PROP_DEBUG_VOD_CAPTION_PROVIDER_DETERMINATION = "debugVODCaptionProviderDetermination";
	public static String PROP_DEBUG_CUPERTINO_VOD_CAPTION_PROVIDER_DETERMINATION = "cupertinoDebugVODCaptionProviderDetermination";
	public static String PROP_DEBUG_RTMP_VOD_CAPTION_PROVIDER_DETERMINATION = "rtmpDebugVODCaptionProviderDetermination";
	public static String PROP_DEBUG_SANJOSE_VOD_CAPTION_PROVIDER_DETERMINATION = "sanJoseVODDebugCaptionProviderDetermination";
	/**
	 * debugVODCaptionFileDetermination - (optional) use to log
	 * information about caption filename determination
	 */
	public static String PROP_DEBUG_VOD_CAPTION_COMPANION_FILES = "debugVODCaptionFileDetermination";

	/**
	 * captionUndefinedLanguageId - (optional) when trying to detect
	 * the language of the captions, if the language of the caption is set to
	 * 'undefined' convert it to this language ID
	 */
	public static String PROP_UNDEFINED_LANG_CODE = "captionUndefinedLanguageId";

	/**
	 * captionFileNamingRule - use to set how the caption filename is
	 * determined. Use standard interpolation variables with an appended -
	 * {language} for the language metadata field and {captionType} for the
	 * caption type in the stream. i.e. captionFileNamingRule=${SourceFilename}
	 * - ${language} - ${captionType}.txt
	 */
	public static String PROP_CAPTION_FILE_NAMING_RULE = "captionFileNamingRule";
	public static String DEFAULT_PROPERTY_CAPTION_FILE_NAMING_RULE = "${SourceStreamName}.${FileExtension}";

	/**
	 * captionPathNamingRule - use to set how the caption path is
	 * determined. Use standard interpolation variables. The caption modules
	 * will use this path to find the caption file. i.e.
	 * captionPathNamingRule=${SourceBasePath}
	 */
	public static String PROP_CAPTION_PATH_NAMING_RULE = "captionPathNamingRule";
	public static String DEFAULT_PROPERTY_CAPTION_PATH_NAMING_RULE = "${SourceBasePath}";

	/**
	 * maximumCaptionDuration - use to set the maximum duration of a
	 * caption before it is overlapped with the following caption for the
	 * specified duration (milliseconds). 0 = disabled. i.e.
	 * maximumCaptionDuration=5000, stops captions from displaying longer than 5
	 * seconds +/-
	 */
	public static String PROP_MAXIMUM_CAPTION_DURATION = "maximumCaptionDuration";
	public static int DEFAULT_MAXIMUM_CAPTION_DURATION = 5000;

	/**
	 * captionCharacterSet - use to set the character set used by the
	 * caption readers
	 */
	public static String PROP_CAPTION_CHARACTER_SET = "captionCharacterSet";
	public static String DEFAULT_CAPTION_CHARACTER_SET = "UTF-8";

	/**
	 * srtReaderCaptionCharacterSet - use to override captionCharacterSet
	 * for SRT caption files
	 */
	public static String PROP_SRT_CAPTION_CHARACTER_SET = "srtReaderCaptionCharacterSet";

	/**
	 * ttmlReaderCaptionCharacterSet - use to override captionCharacterSet
	 * for TTML caption files
	 */
	public static String PROP_TTML_CAPTION_CHARACTER_SET = "ttmlReaderCaptionCharacterSet";

	/**
	 * open 3gpp caption reader character set
	 */
	public static String PROP_3GPP_CAPTION_CHARACTER_SET = "";

	/**
	 * cea608CaptionConverterColor - use to set the caption text color
	 * when converting to CEA608 embedded in H.264
	 */
	public static String PROP_CEA608_CONVERTER_COLOR = "cea608CaptionConverterColor";
	/**
	 * cea608CaptionConverterCharsPerLine - use to set the maximum
	 * number of characters per line for text captions wordwrap when converting
	 * to CEA608 caption
	 */
	public static String PROP_CEA608_CONVERTER_CHARS_PER_LINE = "cea608CaptionConverterCharsPerLine";
	/**
	 * cea608CaptionConverterCharacterSet - use to set the character
	 * set used by the caption readers/converters
	 */
	public static String PROP_CEA608_CONVERTER_CHARACTER_SET = "cea608CaptionConverterCharacterSet";

	/**
	 * cupertinoVODCaptionsRemoveExistingCEA608 - used to remove
	 * existing CEA-608 text stream when adding external closed caption
	 * (type: boolean)
	 */
	public static String PROP_CUPERTINO_VOD_REMOVE_EXISTING_CEA608 = "cupertinoVODCaptionsRemoveExistingCEA608";

	/**
	 * cupertinoVODCaptionsUseWebVTT - used to enable/disable use of
	 * WebVTT captions with Cupertino streaming (type: boolean)
	 */
	public static String PROP_CUPERTINO_VOD_USE_WEBVTT = "cupertinoVODCaptionsUseWebVTT";

	/**
	 * cupertinoLiveCaptionsUseWebVTT - used to enable/disable use of
	 * WebVTT captions with live Cupertino streaming (type: boolean)
	 */
	public static String PROP_CUPERTINO_LIVE_USE_WEBVTT = "cupertinoLiveCaptionsUseWebVTT";

	/** amfCaptionConverterTextType */
	public static String PROP_AMF_CONVERTER_TEXT_TYPE = "amfCaptionConverterTextType";
	/**
	 * amfCaptionConverterTextType - <li>onCaption <li>onTextData
	 * <li>onMetaData
	 */
	public static String DEFAULT_AMF_CONVERTER_TEXT_TYPE = "onTextData";
	/** amfCaptionConverterTrackIndex */
	public static String PROP_AMF_CONVERTER_TRACK_INDEX = "amfCaptionConverterTrackIndex";
	/**
	 * amfCaptionConverterTrackIndex - this index is used to tell the
	 * AMF player if this is a caption track on an onCaption event - defaults to
	 * 99 to make it more compatible with potential existing closed captions
	 * already in the source. The 608 caption can only be in the current h.264
	 * stream.
	 */
	public static int DEFAULT_AMF_CONVERTER_TRACK_INDEX = 99;
	/** amfCaptionConverterInsertErases */
	public static String PROP_AMF_CONVERTER_INSERT_ERASES_IN_GAPS = "amfCaptionConverterInsertErases";

	/** webVTTCaptionConverterInsertErases */
	public static String PROP_WEBVTT_CONVERTER_INSERT_ERASES_IN_GAPS = "webVTTCaptionConverterInsertErases";

	/**
	 * debugTTMLVODCaptionFileDetermination - <li>0 - disabled <li>1 -
	 * log caption file name <li>2 - log caption file name, caption provider,
	 * language provider <li>3 - log caption file name, caption provider,
	 * language provider, and list all caption entries
	 */
	public static String PROP_DEBUG_TTML_VOD_CAPTION_COMPANION_FILES = "debugTTMLVODCaptionFileDetermination";

	/**
	 * debugTTMLCaptionParser - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_TTML_CAPTION_PARSER = "debugTTMLCaptionParser";
	/**
	 * debugTTMLCaptionParserTime - used to log time informaton to
	 * improve parsing performance
	 */
	public static String PROP_DEBUG_TTML_CAPTION_PARSER_TIME = "debugTTMLCaptionParserTime";

	/**
	 * ttmlInlineTagsInText - set to true to include SMIL inline tags
	 * in the TimedText entry text. If false only parsed text is stored
	 */
	public static String PROP_TTML_INLINE_TAGS_IN_TEXT = "ttmlInlineTagsInText";

	/**
	 * debugSRTVODCaptionFileDetermination - <li>0 - disabled <li>1 -
	 * log caption file name <li>2 - log caption file name, caption provider,
	 * language provider <li>3 - log caption file name, caption provider,
	 * language provider, and list all caption entries
	 */
	public static String PROP_DEBUG_SRT_VOD_CAPTION_COMPANION_FILES = "debugSRTVODCaptionFileDetermination";
	/**
	 * debugSRTCaptionParser - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_SRT_CAPTION_PARSER = "debugSRTCaptionParser";
	/**
	 * debugSRTCaptionParserTime - used to log time information to
	 * improve performance of parsing
	 */
	public static String PROP_DEBUG_SRT_CAPTION_PARSER_TIME = "debugSRTCaptionParserTime";

	/**
	 * debugWebVTTVODCaptionFileDetermination - <li>0 - disabled <li>1 -
	 * log caption file name <li>2 - log caption file name, caption provider,
	 * language provider <li>3 - log caption file name, caption provider,
	 * language provider, and list all caption entries
	 */
	public static String PROP_DEBUG_WEBVTT_VOD_CAPTION_COMPANION_FILES = "debugWebVTTVODCaptionFileDetermination";

	/**
	 * debugWebVTTCaptionParser - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_WEBVTT_CAPTION_PARSER = "debugWebVTTCaptionParser";
	/**
	 * debugWebVTTCaptionParserTime - used to log time informaton to
	 * improve parsing performance
	 */
	public static String PROP_DEBUG_WEBVTT_CAPTION_PARSER_TIME = "debugWebVTTCaptionParserTime";

	/**
	 * debugSCCVODCaptionFileDetermination - <li>0 - disabled
	 * <li>1 - log caption file name
	 * <li>2 - log caption file name, caption provider, language provider
	 * <li>3 - log caption file name, caption provider,
	 * language provider, and list all caption entries
	 */
	public static String PROP_DEBUG_SCC_VOD_CAPTION_COMPANION_FILES = "debugSCCVODCaptionFileDetermination";
	/**
	 * debugSCCCaptionParser - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_SCC_CAPTION_PARSER = "debugSCCCaptionParser";
	/**
	 * debugSCCCaptionParserTime - used to log time informaton to
	 * improve parsing performance
	 */
	public static String PROP_DEBUG_SCC_CAPTION_PARSER_TIME = "debugSCCCaptionParserTime";

	/**
	 * debug3GPPCaptionParser - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_3GPP_CAPTION_PARSER = "debug3GPPCaptionParser";
	/**
	 * debug3GPPCaptionParserTime - used to log time informaton to
	 * improve parsing performance
	 */
	public static String PROP_DEBUG_3GPP_CAPTION_PARSER_TIME = "debug3GPPCaptionParserTime";

	/**
	 * wowzacaptionlanguages parameter to pass in comma separated list of
	 * language ids to use from the query string
	 */
	public static String QUERYSTR_CAPTIONLANGUAGES = "wowzacaptionlanguages";
	/**
	 * captionLanguageQueryParameter - use to specify the name of the
	 * query parameter to pass in comma separated list of language ids to use.
	 * Default is wowzacaptionlanguages
	 */
	public static String PROP_CAPTION_LANGUAGE_QUERY_PARAMETER = "captionLanguageQueryParameter";

	/**
	 * wowzacaptionfile parameter to pass in the caption filename to use from
	 * the query string
	 */
	public static String QUERYSTR_CAPTION_FILENAME = "wowzacaptionfile";
	/**
	 * captionFilenameQueryParameter - use to specify the name of the
	 * query parameter to pass in comma separated list of caption filename to
	 * use. Default is wowzacaptionfile
	 */
	public static String PROP_CAPTION_FILENAME_QUERY_PARAMETER = "captionFilenameQueryParameter";

	/**
	 * live caption ingest
	 */
	public static String PROP_LIVE_CAPTION_INGEST_AMF_ID_STRING = "captionLiveIngestAMFIDString";
	/**
	 * captionLiveIngestUseStreamNameGroups - used to enable/disable
	 * caption ingest for live streams that are in stream name groups. Behavior
	 * is to search and see if there is a caption ingest group that is
	 * configured with the stream name and only allow captions to go to that
	 * group. If not then see if there is a live stream in any stream name
	 * groups and allow the caption to be published to any of them. Setting this
	 * property to true will force the search for a caption ingest group
	 * assigned to the live stream. Otherwise no stream name groups are used
	 * during ingest.
	 */
	public static String PROP_LIVE_CAPTION_USE_STREAM_NAME_GROUPS = "captionLiveIngestUseStreamNameGroups";
	/**
	 * captionLiveIngestLanguages - if the caption stream does not
	 * provide language metadata use the languages coded into this property as
	 * the languages for the specific caption stream(s). Format is
	 * <b>type:iso639_3 langauge code,type:iso639_3 langauge code</b>
	 */
	public static String PROP_LIVE_CAPTION_DEFAULT_LANGUAGES = "captionLiveIngestLanguages";
	/**
	 * captionLiveIngestType - define caption types that Wowza should
	 * ingest closed captions as <type>,<type>,<type> to override ones provided
	 * in media description <table border="1" cellspacing="0" cellpadding="1">
	 * <tr>
	 * <td>onCaption</td>
	 * <td>Wowza will look for user data embedded in the encoded h264 video
	 * stream (AVCData). The format of this user data is expected to be a AMF
	 * string containing the caption text with no metadata information</td>
	 * </tr>
	 * <tr>
	 * <td>onCaptionInfo</td>
	 * <td>Wowza will look for user data embedded in the encoded h264 video
	 * stream (AVCData). AMF array containing the following key/value pair: <br>
	 * text=<i>text that is the caption</i><br>
	 * confidence=<i>used for 608 decoding optimization</i><br>
	 * caption=<i>caption text</i></td>
	 * </tr>
	 * </table>
	 * Wowza will convert this caption into internal TimedText caption and
	 * optionally convert the caption back out into all available formats or the
	 * AMF
	 */
	public static String PROP_LIVE_CAPTION_INGEST_TYPE = "captionLiveIngestType";
	/**
	 * debugCaptionLiveIngest - used to log information about the
	 * caption parser
	 */
	public static String PROP_DEBUG_LIVE_CAPTION_INGEST = "debugCaptionLiveIngest";
	public static String PROP_DEBUG_LIVE_CAPTION_ONTEXTDATA_INGEST = "debugCaptionLiveOnTextDataIngest";
	public static String PROP_DEBUG_LIVE_CAPTION_ONCAPTION_INGEST = "debugCaptionLiveOnCaptionIngest";
	/** captionLiveIngestOnCaptionString */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_STRING = "captionLiveIngestOnCaptionString";
	/** captionLiveIngestOnCaptionInfoString */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_INFO_STRING = "captionLiveIngestOnCaptionInfoString";

	/**
	 * captionLiveIngestOnCaptionCEA608IdleTimeToFlushDecoder - idle
	 * time in millisenconds the CEA-608 decoder awaits another 608 packet. If a
	 * packet is not detected within that period then it will flush out an
	 * secondary caption entry that is queued up. If set to 0 then decoder stays
	 * in constant state
	 */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_IDLE_TIME_TO_FLUSH_DECODER = "captionLiveIngestOnCaptionCEA608IdleTimeToFlushDecoder";

	/**
	 * captionLiveIngestOnCaptionCEA608EnableField1 - <li>true -
	 * process field 1 captions <li>false - no field 1 captions decoded
	 */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_ENABLE_FIELD1 = "captionLiveIngestOnCaptionCEA608EnableField1";
	/**
	 * captionLiveIngestOnCaptionCEA608EnableField2 - <li>true -
	 * process field 2 captions <li>false - no field 2 captions decoded
	 */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_ENABLE_FIELD2 = "captionLiveIngestOnCaptionCEA608EnableField2";
	/**
	 * captionLiveIngestOnCaptionCEA608MaxWarnMessages - maximum
	 * warning messages the CEA-608 decoder will produce
	 */
	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_MAX_WARN_MESSAGES = "captionLiveIngestOnCaptionCEA608MaxWarnMessages";

	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_TRACK_NUMBER = "captionLiveIngestOnCaptionCEA608TrackNumber";

	public static String PROP_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_LANGUAGE_ID = "captionLiveIngestOnCaptionCEA608LanguageID";

	public static String PROP_DEBUG_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_VERBOSE = "debugCaptionLiveIngestOnCaptionCEA608Verbose";

	public static String PROP_DEBUG_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_LOG_AS_SCC = "";
	public static String PROP_DEBUG_LIVE_CAPTION_INGEST_ON_CAPTION_CEA608_LOG_AS_RAW = "";

	/** used for PROP_LIVE_CAPTION_INGEST_TYPE */
	public static String ON_TEXT_DATA = "onTextData";
	/** used for PROP_LIVE_CAPTION_INGEST_TYPE */
	public static String ON_CAPTION_INFO = "onCaptionInfo";
	/** used for PROP_LIVE_CAPTION_INGEST_TYPE */
	public static String ON_CAPTION = "onCaption";
	/** used for PROP_LIVE_CAPTION_INGEST_TYPE */
	public static String CEA608 = "";

	public static String SMIL_PARAM_WOWZA_CAPTION_INGEST_TYPE = "wowzacaptioningesttype";
	/** used to enable and disable external closed captions */
	public static String SMIL_PARAM_IS_WOWZA_CAPTION_STREAM = "iswowzacaptionstream";
}
