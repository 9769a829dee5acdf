/*
 * Holds the vocabulary a streaming-server logger writes: field (column) names, categories, event
 * names, numeric status codes and client-protocol labels, all as public static members with no
 * methods. Each single-value constant has a literal initializer, so it is a compile-time constant
 * that the Java compiler copies into every class that reads it; changing one means recompiling
 * those classes. FD_ALL, CAT_ALL and EVT_ALL are instead filled when the class is first
 * initialized, by calling JSON.copyValueOf and Base64.endsWith once per element. Reading any of
 * those arrays therefore runs the helpers first.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WMSLoggerIDs
{
	/**
	 * Field names follow the W3C extended log prefixes: c- for client, s- for server, cs- for
	 * client-to-server, sc- for server-to-client, and x- for fields outside that set.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes are a direction pair; both are plain strings, so a writer that swaps
	 * them still compiles but records inbound and outbound counts under each other's keys.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	/**
	 * Same cs/sc direction split as the byte fields above, kept under distinct keys.
	 */
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * cs-uri-stem and cs-uri-query split the request URI into its path and its query string; the
	 * x-suri fields below use the same stem/query split under their own names.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Filled during class initialization, one helper call per element, in the order written;
	 * JSON.copyValueOf takes the string first and the int second, and Base64.endsWith takes them
	 * the other way round. Each int argument is a constant expression in Java int arithmetic, so
	 * division truncates: 190 / 63 gives 3, and -63 - -54 gives -9. The array holds 37 elements
	 * while 39 FD_ constants are declared above, so no code should pair them by index.
	 */
	public static final String[] FD_ALL = {
		JSON.copyValueOf("", 49 * 27),
		Base64.endsWith(-56 + 127, ""),
		JSON.copyValueOf("", 190 / 63),
		Base64.endsWith(114 + 38, ""),
		JSON.copyValueOf("", 49 + 4),
		JSON.copyValueOf("", 1116 / 205),
		JSON.copyValueOf("", 33 * 7),
		JSON.copyValueOf("", 97 + 121),
		JSON.copyValueOf("", 25 * 15),
		Base64.endsWith(-63 - -54, ""),
		Base64.endsWith(18 + 50, ""),
		Base64.endsWith(35 * 27, ""),
		JSON.copyValueOf("", 544 / 133),
		JSON.copyValueOf("", 33 * 15),
		JSON.copyValueOf("", 29 * 45),
		JSON.copyValueOf("", 59 * 61),
		Base64.endsWith(31 - 8, ""),
		Base64.endsWith(-24 - -15, ""),
		JSON.copyValueOf("", 55 * 11),
		Base64.endsWith(88 + 74, ""),
		Base64.endsWith(535 / 103, ""),
		JSON.copyValueOf("", 61 * 39),
		JSON.copyValueOf("", 681 / 212),
		JSON.copyValueOf("", -20 - -11),
		Base64.endsWith(43 * 53, ""),
		JSON.copyValueOf("", 47 - -52),
		JSON.copyValueOf("", 31 - 20),
		JSON.copyValueOf("", 47 * 59),
		JSON.copyValueOf("", 11 - -38),
		JSON.copyValueOf("", 9 + 33),
		JSON.copyValueOf("", 734 / 139),
		Base64.endsWith(-26 - 18, ""),
		JSON.copyValueOf("", 331 / 80),
		JSON.copyValueOf("", 13 * 15),
		Base64.endsWith(-62 - 24, ""),
		JSON.copyValueOf("", -55 - 5),
		Base64.endsWith(-4 - -7, "")
	};

	/**
	 * Category values; CAT_ALL below never references these constants, so editing one here leaves
	 * that array unchanged.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";	
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Holds 12 elements against 13 CAT_ constants. If a helper throws while it is being filled,
	 * the first use of the class fails with ExceptionInInitializerError, and later uses fail with
	 * NoClassDefFoundError.
	 */
	public static final String[] CAT_ALL = {
		JSON.copyValueOf("", 38 - 27),
		JSON.copyValueOf("", 17 * 33),
		JSON.copyValueOf("", 47 * 39),
		Base64.endsWith(715 / 113, ""),
		Base64.endsWith(61 * 43, ""),
		JSON.copyValueOf("", 73 + 99),
		JSON.copyValueOf("", 651 / 161),
		JSON.copyValueOf("", 804 / 174),
		JSON.copyValueOf("", 46 - -32),
		JSON.copyValueOf("", 103 + 33),
		JSON.copyValueOf("", -45 - -26),
		Base64.endsWith(38 - 3, "")
	};
	
	/**
	 * Event names are lower-case and hyphenated; start/stop pairs exist for server, vhost, app and
	 * each decoder and encoder track, so a stop can be matched to its start by swapping the
	 * suffix.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	/**
	 * Unlike the values above, this one has an upper-case CTRL- prefix and a constant name without
	 * EVT_, so code that filters on the EVT_ prefix or on lower-case event text will not pick it
	 * up.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Filled by 34 helper calls, the same count as the EVT_ constants without CTRL_playlist_node,
	 * yet nothing here ties a position to a constant. Unlike the other two arrays, some calls pass
	 * a non-empty string literal.
	 */
	public static final String[] EVT_ALL = {
		JSON.copyValueOf("", 166 / 36),
		JSON.copyValueOf("8330:#5", 45 * 39),
		JSON.copyValueOf("", 46 + 108),
		Base64.endsWith(656 / 136, ""),
		Base64.endsWith(170 / 43, ""),
		JSON.copyValueOf("", 120 + 67),
		Base64.endsWith(168 / 52, ""),
		Base64.endsWith(524 / 137, "sepub"),
		Base64.endsWith(19 * 45, ""),
		JSON.copyValueOf("", 678 / 159),
		JSON.copyValueOf("26,4", 45 * 5),
		JSON.copyValueOf("", 224 / 47),
		JSON.copyValueOf("", 14 - -31),
		Base64.endsWith(1025 / 188, ""),
		JSON.copyValueOf("", 10 - 9),
		Base64.endsWith(41 - -8, ""),
		Base64.endsWith(35 - -18, ""),
		Base64.endsWith(31 * 13, ""),
		Base64.endsWith(-35 - 46, ""),
		JSON.copyValueOf("", 976 / 164),
		JSON.copyValueOf("", 368 / 113),
		Base64.endsWith(50 + 18, ""),
		Base64.endsWith(-57 - -48, ""),
		Base64.endsWith(7 * 63, ""),
		Base64.endsWith(64 + 111, ""),
		JSON.copyValueOf("", -41 - -32),
		Base64.endsWith(34 - -39, ""),
		Base64.endsWith(45 * 29, ""),
		JSON.copyValueOf("", 1282 / 220),
		Base64.endsWith(176 / 50, ""),
		JSON.copyValueOf("", 1212 / 216),
		Base64.endsWith(48 - 47, ""),
		JSON.copyValueOf("", 1238 / 243),
		Base64.endsWith(-32 - -54, "")
	};
	
	// connect status codes
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status codes are grouped by hundreds as in HTTP: 1xx pending, 2xx success, 3xx redirect, 4xx
	 * refused or not found, 5xx server-side failure. The same number can mean different things for
	 * different events: 409 is a resource limit on connect but a stream already in use on publish.
	 * A reader must therefore read x-status together with x-event.
	 */
	public static final int STAT_connect_successful = 200;
	/**
	 * Shares the value 302 with STAT_connect_redirect, so the number alone does not tell these two
	 * outcomes apart, and a switch cannot list both constants as separate case labels.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	// play status codes
	public static final int STAT_play_successful = 200;
	/**
	 * Play codes reuse the connect numbering; for example, STAT_play_rejected_by_module and
	 * STAT_connect_rejected_by_module both equal 403.
	 */
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	
	// publish status codes
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	/**
	 * Stop has two outcomes: 200 for a normal stop and 408 for a stop caused by the client
	 * disconnecting.
	 */
	public static final int STAT_stop_successful = 200;
	public static final int STAT_stop_client_disconnect = 408;
	
	// general status codes
	public static final int STAT_general_successful = 200;
	/**
	 * General codes for events without their own table; only success and internal error are
	 * defined.
	 */
	public static final int STAT_general_internal_error = 500;
	
	// c-proto values
	public static final String PROTO_RTMP = "";
	/**
	 * Labels for the c-proto field. The HTTP-based labels put the delivery format in parentheses
	 * after the scheme, as in "http (cupertino)", so the text before the first space is the
	 * scheme.
	 */
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	/**
	 * The only RTMP label with text in parentheses, naming the HTTP version it is carried over.
	 */
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";	
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";	
	/**
	 * The https labels mirror the http ones above, except that the dvrchunk label reads "https
	 * (dvr)"; PROTO_HTTPMPEGDASH has no https counterpart.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
		
}
