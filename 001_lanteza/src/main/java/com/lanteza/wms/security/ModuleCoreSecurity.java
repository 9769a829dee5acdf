/*
 * Gates an application's clients by checking RTMP connect, publish, releaseStream, play, play2 and
 * FCSubscribe calls, HTTP streaming sessions and RTSP sessions against configured rules: an
 * encoder list, an access switch, password challenge-response, a connection limit, a
 * secure-connection rule, IP allow and deny lists, and secure tokens. onAppStart copies every
 * setting from the application properties into fields that the handlers read afterwards. Token
 * state is shared through SecureTokenManager, keyed by client id or session id: the validate
 * methods build SecureTokenHTTP objects with createSecureToken and judge them with
 * checkTokenStatus, and the destroy and disconnect handlers remove those entries. Password
 * challenges wait in pendingAuths between two connect attempts. Rejected password clients are
 * queued and closed later by the idle callback.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Implements the connect, stream and idle callbacks. Every check below that rejects a request
 * returns before invokePrevious, so the module chain sees the call only when all enabled checks
 * have passed.
 */
public class ModuleCoreSecurity extends ModuleBase
		implements IModuleOnConnect, IModuleOnStream, IIdleNotify {

	/**
	 * Challenge handed out in the first password round. It is stored in pendingAuths under its
	 * challenge string and taken out again, by that challenge, when the client answers in a second
	 * connect.
	 */
	class PendingAuth {
		/**
		 * Set to the creation time in milliseconds by the constructor.
		 */
		long createdTime = -1;
		String username = null;
		String challenge = null;
		String salt = null;

		public PendingAuth(String username, String challenge, String salt) {
			this.username = username;
			this.challenge = challenge;
			this.salt = salt;
			createdTime = System.currentTimeMillis();
		}
	}

	/**
	 * Logger key used by every log call in this module, including the static helpers.
	 */
	private static final Class<ModuleCoreSecurity> moduleClass = ModuleCoreSecurity.class;

	// Publish Stream Properties
	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";
	/**
	 * Cleared by onAppStart when password auth is on and the password file is missing; publish and
	 * releaseStream then refuse everything, and onConnect refuses clients whose encoder is
	 * allowed.
	 */
	private boolean accessEnabled = true;
	private boolean usePasswordAuth = false;

	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";
	/**
	 * Parsed by splitPropertyIntoIPList and never null after onAppStart; the matching check flag
	 * is true only when a list has at least one entry.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;

	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";

	/**
	 * When true, publish and releaseStream refuse a name for which appInstance already has a
	 * stream.
	 */
	private boolean blockDuplicateStreamNames = false;
	// onConnect check for allowed Encoders
	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
	/**
	 * Default encoder list, replaced by a property in onAppStart and then parsed into
	 * validFlashVersions.
	 */
	private String allowedEncoders = JSON.copyValueOf("", 7 * 59);
	private List<String> validFlashVersions = new ArrayList<String>();
	/**
	 * Ids of clients whose encoder version matched the allowed list in onConnect. Access is
	 * synchronized on the list itself. onStreamCreate and onPlay skip token checks for these ids,
	 * and onDisconnect removes them.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();

	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";
	/**
	 * SecureRandom source for the 4-byte salts and challenges made in authorizeSecureToken.
	 */
	private Random random = null;
	/**
	 * Challenge string to pending entry. Every read and write synchronizes on this map, so two
	 * connects cannot claim the same challenge.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared digest engine; MessageDigest is not thread-safe, so digestBytes locks on it. It stays
	 * null if the constructor could not create it.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String passwordProviderClass = null;
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";
	/**
	 * Zero or less turns the connection limit off in onConnect, onHTTPSessionCreate and RTSP
	 * setup.
	 */
	private int maxConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;

	// Require secure connection property for play
	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
	/**
	 * When true, onConnect refuses clients whose encoder is not on the allowed list and whose
	 * connection is not secure.
	 */
	private boolean requireSecureConnection = false;

	// Secure Token properties
	public static final int SECURE_TOKEN_VERSION_1 = 1;
	public static final int SECURE_TOKEN_VERSION_2 = 2;
	/**
	 * Zero means unset; onAppStart turns 0 into SECURE_TOKEN_VERSION_1 and switches client tokens
	 * on. Only version 2 enables the HTTP and RTSP hash checks.
	 */
	private int secureTokenVersion = 0;
	private String secureTokenSecret = null;
	private boolean secureTokenEnabled = false;
	/**
	 * Which stages check tokens. The defaults check connect only; if the flag property is present,
	 * all three are cleared and set again from its list.
	 */
	private boolean checkConnect = true;
	private boolean checkPlay = false;
	private boolean checkPublish = false;
	/**
	 * One listener instance shared by every stream; onStreamCreate attaches it when checkPlay or
	 * checkPublish is set.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

	public static final String QUERYSTR_TOKEN_PREFIX = "";
	public static final String QUERYSTR_TOKEN_HASH = "";
	public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
	public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";
	public static final String SECURETOKEN_BASE64_KEY = "";

	/**
	 * Prefix for token query parameters. onAppStart may replace it and builds tokenParam,
	 * startTimeParam and endTimeParam by appending fixed suffixes to it.
	 */
	private String tokenPrefix = Base64.endsWith(10 + 104, "");
	/**
	 * Key passed to each SecureTokenHTTP built by createSecureToken; onAppStart reads it from a
	 * property, with an empty default.
	 */
	private String tokenHashKey = JSON.copyValueOf("", 680 / 144);
	private boolean includeClientIp = false;
	/**
	 * Chooses the handshake path: when true, play and stream checks use the Boolean flag set by
	 * secureTokenResponse; when false, they use hashed tokens from the query string.
	 */
	private boolean clientTokenEnabled = false;
	private String tokenParam = null;
	private String startTimeParam = null;
	private String endTimeParam = null;

	// Logging Properties
	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";

	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";
	private boolean logRejections = false;
	private boolean logDetails = false;

	/**
	 * Delays the shutdown of a client rejected by password auth. It records the incoming message
	 * byte count at creation, so isTime can tell whether the client has sent anything since.
	 */
	class ClientShutdownDelay {
		IClient client = null;
		long startTime = -1;
		long startBytes = -1;

		public ClientShutdownDelay(IClient client) {
			this.client = client;
			this.startTime = System.currentTimeMillis();
			this.startBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}

		/**
		 * True once more bytes have arrived or more than 1000 ms have passed. Example: created at
		 * 5000 with 300 bytes in; at tt = 5800 with 300 bytes it is false, at 5900 with 420 bytes
		 * it is true, and at 6001 it is true in any case.
		 */
		public boolean isTime(long tt) {
			if (this.client.getTotalIOPerformanceCounter().getMessagesInBytes() > this.startBytes || (tt - this.startTime) > 1000)
				return true;
			return false;
		}

	}

	/**
	 * Filled by onConnect when password auth rejects, drained by onIdle. Both lock on the list.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();

	/**
	 * Holds the two URL forms that getManifestUrls derives; either field can stay null, and only
	 * getManifestUrlsByIndex fills baseUrl.
	 */
	class ManifestUrls {
		String mainUrl = null;
		String baseUrl = null;
	}

	/**
	 * Creates the random source and the digest engine. If the digest algorithm lookup fails, a
	 * warning is logged and digest stays null.
	 */
	public ModuleCoreSecurity() {
		random = new SecureRandom();
		try {
			digest = MessageDigest.getInstance(JSON.copyValueOf("", 95 + 28));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(moduleClass).warn(JSON.copyValueOf("", 29 * 17), e);
		}
	}

	/**
	 * Must run before any handler, because every check reads the fields set here. The property
	 * keys come from lookups, and each property read falls back to the current field value, so the
	 * field initializers act as defaults.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		WMSProperties props = appInstance.getProperties();

		// Logging Properties
		this.logRejections = props.getPropertyBoolean(JSON.copyValueOf("", 63 * 45), this.logRejections);
		this.logDetails = props.getPropertyBoolean(Base64.endsWith(524 / 162, ""), this.logDetails);

		allowedEncoders = props.getPropertyStr(Base64.endsWith(117 + 49, ""), allowedEncoders);
		// The parsed list is what isFlashVersionValid checks encoder versions against.
		validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(23 * 25, ""), Base64.endsWith(43 * 51, ""), contextStr, Base64.endsWith(1219 / 242, ""), allowedEncoders));

		blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(JSON.copyValueOf("", 19 - -5), blockDuplicateStreamNames);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 20 - 8), JSON.copyValueOf("", 51 - -49), contextStr, blockDuplicateStreamNames));

		String ipWhiteListValue = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 83 + 123), "");
		String ipBlackListValue = appInstance.getProperties().getPropertyStr(Base64.endsWith(57 + 98, ""), "");

		// Both publish lists are parsed from the same kind of comma-style property; an empty
		// property gives an empty list and leaves its check flag false.
		publishIPWhiteList = splitPropertyIntoIPList(ipWhiteListValue);
		publishIPBlackList = splitPropertyIntoIPList(ipBlackListValue);
		if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;
		if (publishIPBlackList != null && publishIPBlackList.size() > 0)
			publishCheckBlackList = true;

		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 57 * 59), JSON.copyValueOf("", -33 - -51), contextStr, JSON.copyValueOf("", 60 + 78), ipWhiteListValue));
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(65 + 13, ""), JSON.copyValueOf("", -59 - 14), contextStr, JSON.copyValueOf("", 33 + 45), ipBlackListValue));
		// With both publish lists set, only a warning is logged here; publish and releaseStream
		// then refuse every request with the conflict message.
		if (publishCheckWhiteList && publishCheckBlackList) {
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.copyValueOf("", 1499 / 218), JSON.copyValueOf("", -46 - 59), contextStr));
		}

		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.endsWith(33 * 15, ""), sendCloseOnReject);

		accessEnabled = props.getPropertyBoolean(Base64.endsWith(19 * 31, ""), accessEnabled);
		usePasswordAuth = props.getPropertyBoolean(JSON.copyValueOf("", 32 + 28), usePasswordAuth);
		// Password setup runs only when password auth is on, so passwordFile and
		// passwordProviderClass stay null otherwise.
		if (usePasswordAuth) {
			passwordProviderClass = props.getPropertyStr(JSON.copyValueOf("", 94 + 123), passwordProviderClass);

			String defaultPasswordFile = Base64.endsWith(-18 - -28, "");
			// Two-step lookup: the second property falls back to the first, and the first falls
			// back to defaultPasswordFile, so the second property wins when both are set.
			String visitsStr = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 93 + 54), defaultPasswordFile);
			String expandedStr = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 832 / 172), visitsStr);
			if (expandedStr != null) {
				// Variables for the file path: vhost name, vhost home path, application name and
				// instance name, replaced by SystemUtils.expandEnvironmentVariables.
				Map<String, String> variableMap = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				variableMap.put(Base64.endsWith(23 * 13, ""), vhost.getName());
				variableMap.put(Base64.endsWith(78 + 87, ""), vhost.getHomePath());
				variableMap.put(Base64.endsWith(-17 - -35, ""), appInstance.getApplication().getName());
				variableMap.put(Base64.endsWith(54 - -45, ""), appInstance.getName());
				String expandedPasswordFile = SystemUtils.expandEnvironmentVariables(expandedStr, variableMap);
				passwordFile = new File(expandedPasswordFile);
			}
			// A missing password file switches access off rather than failing the start.
			if (!passwordFile.exists()) {
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.endsWith(37 + 54, ""), Base64.endsWith(25 * 23, ""), contextStr, passwordFile.getAbsolutePath()));
				accessEnabled = false;
			}
			else
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 15 + 58), JSON.copyValueOf("", 9 * 9), contextStr, passwordFile.getAbsolutePath()));
		}
		if (!accessEnabled)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(3 * 5, ""), Base64.endsWith(15 * 27, ""), contextStr));

		// Read as an int; zero keeps the limit off.
		maxConnections = props.getPropertyInt(Base64.endsWith(611 / 162, ""), maxConnections);
		if (maxConnections > 0)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(23 - -43, ""), JSON.copyValueOf("", 654 / 155), contextStr, Base64.endsWith(-40 - -51, ""), maxConnections));

		// The play lists reuse the two local strings and follow the same rules as the publish
		// lists.
		ipWhiteListValue = props.getPropertyStr(JSON.copyValueOf("", 19 - 30), "");
		ipBlackListValue = props.getPropertyStr(Base64.endsWith(25 * 25, ""), "");

		playIPWhiteList = splitPropertyIntoIPList(ipWhiteListValue);
		playIPBlackList = splitPropertyIntoIPList(ipBlackListValue);
		if (playIPWhiteList != null && playIPWhiteList.size() > 0)
			playCheckWhiteList = true;
		if (playIPBlackList != null && playIPBlackList.size() > 0)
			playCheckBlackList = true;

		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(54 - -1, ""), JSON.copyValueOf("", 124 - 93), contextStr, Base64.endsWith(5 - -20, ""), ipWhiteListValue));
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 33 * 63), Base64.endsWith(-60 - -27, ""), contextStr, JSON.copyValueOf("", -58 - -21), ipBlackListValue));
		if (playCheckWhiteList && playCheckBlackList) {
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.copyValueOf("", 63 * 37), JSON.copyValueOf("", 13 * 23), contextStr));
		}

		// Require connection to be secure for play
		requireSecureConnection = props.getPropertyBoolean(JSON.copyValueOf("", 399 / 73), requireSecureConnection);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(21 + 1, ""), Base64.endsWith(61 + 34, ""), contextStr, JSON.copyValueOf("", 21 * 3), requireSecureConnection));

		// Secure Tokens properties
		secureTokenVersion = props.getPropertyInt(JSON.copyValueOf("", 11 * 61), secureTokenVersion);
		secureTokenSecret = props.getPropertyStr(JSON.copyValueOf("", 1298 / 227), secureTokenSecret);
		// Read without a default, so checkFlags is null when the property is absent and the
		// default check flags stay.
		String checkFlags = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 82 + 34));
		if (checkFlags != null) {
			checkPlay = false;
			checkPublish = false;
			checkConnect = false;
			// Each entry is trimmed and lowercased before it is compared with three fixed names;
			// entries that match none are ignored. Example: an entry with mixed case and spaces
			// still sets its flag.
			String[] checkFlagArray = checkFlags.split(JSON.copyValueOf("", 53 + 43));
			for (int i = 0; i < checkFlagArray.length; i++) {
				String checkFlag = checkFlagArray[i].trim().toLowerCase();
				if (checkFlag.equals(Base64.endsWith(761 / 247, "")))
					checkConnect = true;
				else if (checkFlag.equals(JSON.copyValueOf("", 21 * 7)))
					checkPublish = true;
				else if (checkFlag.equals(Base64.endsWith(27 * 7, "")))
					checkPlay = true;
			}
		}

		// A secret is the only switch for secureTokenEnabled; without one, none of the token
		// checks run.
		if (secureTokenSecret != null) {
			secureTokenEnabled = true;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(43 + 65, ""),
					JSON.copyValueOf("", 110 + 61), contextStr, checkConnect, checkPublish, checkPlay, (secureTokenSecret == null ? Base64.endsWith(85 - 79, "") : Base64.endsWith(9 - 63, ""))));
		}

		// Treats an unset version as version 1 with client tokens on.
		if (secureTokenVersion == 0) {
			clientTokenEnabled = true;
			secureTokenVersion = SECURE_TOKEN_VERSION_1;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 719 / 208), Base64.endsWith(30 - 44, ""), contextStr, JSON.copyValueOf("", 536 / 116)));
		}

		tokenHashKey = props.getPropertyStr(Base64.endsWith(289 / 76, ""), "");
		// The property can override the client-token default chosen above; for version 1 with a
		// secret, the block below forces it back to true.
		clientTokenEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 5 * 7), clientTokenEnabled);
		tokenPrefix = props.getPropertyStr(Base64.endsWith(39 * 55, ""), tokenPrefix);
		includeClientIp = props.getPropertyBoolean(Base64.endsWith(60 - -32, ""), includeClientIp);
		// Parameter names are prefix plus suffix, so changing the prefix property renames all
		// three.
		tokenParam = tokenPrefix + JSON.copyValueOf("", 47 * 17);
		startTimeParam = tokenPrefix + JSON.copyValueOf("", 6 + 15);
		endTimeParam = tokenPrefix + Base64.endsWith(29 - -43, "");

		if (secureTokenEnabled) {
			if (secureTokenVersion == SECURE_TOKEN_VERSION_1) {
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 29 * 49), JSON.copyValueOf("", 55 * 47), contextStr));
				clientTokenEnabled = true;
			}
			if (secureTokenVersion == SECURE_TOKEN_VERSION_2) {
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(37 * 55, ""), Base64.endsWith(-11 + 33, ""), contextStr));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 25 + 49), JSON.copyValueOf("", 41 * 41), contextStr, tokenHashKey));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(-63 - 55, ""), Base64.endsWith(1017 / 147, ""), contextStr, Base64.endsWith(402 / 81, ""), includeClientIp));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 33 * 51), JSON.copyValueOf("", 46 - 23), contextStr, tokenPrefix));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(61 * 19, ""), Base64.endsWith(100 / 31, ""), contextStr, startTimeParam));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(39 - -50, ""), JSON.copyValueOf("", 73 - 27), contextStr, endTimeParam));
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(15 + 31, ""), JSON.copyValueOf("", 32 - 1), contextStr, tokenParam));
				if (clientTokenEnabled)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(9 * 41, ""), JSON.copyValueOf("", -60 - -19), contextStr));
			}
		}

		// Registers this module for onIdle callbacks, which drain pendingShutdowns; onAppStop
		// undoes this.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns the fourth AMF argument (index 3) when its type code is 2, cast to String;
	 * otherwise, or if anything throws, it returns null. Callers pass the result on to
	 * stripStreamExtension, which accepts null.
	 */
	private final String getStringParam(AMFDataList params) {
		String param = null;
		try {
			if (params.size() > 3) {
				AMFData d3 = params.get(3);
				if (d3.getType() == 2) {
					param = (String)d3.getValue();
				}
			}
		}
		catch (Exception e) {
		}
		return param;
	}

	/**
	 * Drops the encoder id and then the token entry stored under the client id as a string, the
	 * same key that validatePlayToken uses with addSession.
	 */
	public void onDisconnect(IClient client) {
		synchronized (connectedClientIds) {
			if (client != null)
				connectedClientIds.remove(Integer.valueOf(client.getClientId()));
		}
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());
		stm.removeSession("" + client.getClientId());
	}

	/**
	 * Checks run in a fixed order. A client whose encoder version is allowed faces only the access
	 * switch and password auth; any other client faces the connection limit, the secure-connection
	 * rule and token issuance. Each failure returns before invokePrevious.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		String stringParam = getStringParam(params);
		if (stringParam != null) {
			// Alias resolution needs the concrete ApplicationInstance; the resolved name is used
			// only to label log messages.
			stringParam = ((ApplicationInstance)appInstance).internalResolvePlayAlias(stringParam, client);
		}
		stringParam = stripStreamExtension(stringParam);

		String context = String.format(Base64.endsWith(61 - -43, ""), contextStr, stringParam != null ? stringParam : "");
		String contextMsg = String.format(Base64.endsWith(-38 - 28, ""), Base64.endsWith(704 / 205, ""), context);

		boolean allowEncoder = false;
		int reason = 0;

		String encoderVer = client.getFlashVer();
		allowEncoder = isFlashVersionValid(encoderVer);
		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(5 - -35, ""), contextMsg, allowEncoder, encoderVer));
		if (allowEncoder && !accessEnabled) {
			String extraMsg = Base64.endsWith(7 * 49, "");
			denyClientOnConnect(client, contextMsg, extraMsg);
			return;
		}

		if (allowEncoder && usePasswordAuth) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 5 - 15), contextMsg));
			// Returns null when the credentials verify; otherwise it returns the reason, which on
			// the first round carries the new salt and challenge.
			String extra = authorizeSecureToken(client, function, params);
			if (extra != null) {
				if (logRejections) {
					String clientId = client == null ? "" : "" + client.getClientId();
					String msg = String.format(Base64.endsWith(-11 - -20, ""), contextMsg, extra, JSON.copyValueOf("", 65 + 7) + clientId);
					WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.copyValueOf("", -35 - 47), "", 403, clientId);
				}
				// The rejection description carries the reason text back to the client, without a
				// client id. Instead of shutting the client down here, it is queued so that onIdle
				// flags it after more bytes arrive or after a second.
				client.rejectConnection();
				client.setAcceptConnectionDescription(extra);
				client.setAcceptConnectionSendClientId(false);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				synchronized (pendingShutdowns) {
					pendingShutdowns.add(new ClientShutdownDelay(client));
				}
				return;
			}
		}

		if (!allowEncoder && maxConnections > 0) {
			// Counts the new client itself: with a limit of 10 and 10 current connections, 11 > 10
			// rejects, while 9 current connections passes.
			long curApplicationConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 502 / 145), contextMsg, curApplicationConnections, maxConnections));
			if ((curApplicationConnections + 1) > maxConnections) {
				String extraMsg = JSON.copyValueOf("", -79 + 125) + maxConnections;
				denyClientOnConnect(client, contextMsg, extraMsg);
				return;
			}
		}

		if (!allowEncoder && requireSecureConnection) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(433 / 89, ""), contextMsg));
			if (!client.isSecure()) {
				String extraMsg = Base64.endsWith(1190 / 213, "");
				denyClientOnConnect(client, contextMsg, extraMsg);
				return;
			}
		}

		// Token issue: a new GUID goes into the client properties, together with a Boolean false
		// under a second key, and the GUID, TEA-encrypted with the secret, is sent as a
		// connect-accept attribute. hasValidSecureToken later reads the Boolean, and
		// secureTokenResponse can set it to true.
		if (!allowEncoder && (secureTokenEnabled && secureTokenSecret != null)) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(120 + 54, ""), contextMsg));
			if (clientTokenEnabled) {
				SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
				String guid = stm.newGUID();
				client.getProperties().put(JSON.copyValueOf("", 9 * 11), guid);
				client.getProperties().put(JSON.copyValueOf("", 51 + 113), new Boolean(false));
				client.addAcceptConnectionAttribute(Base64.endsWith(-8 - -24, ""), TEA.encrypt(guid, secureTokenSecret));
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(21 * 11, ""), contextMsg));
		// Only clients with an allowed encoder are recorded, so later stream checks can skip them.
		if (allowEncoder && client != null) {
			synchronized (connectedClientIds) {
				connectedClientIds.add(Integer.valueOf(client.getClientId()));
			}
		}
		invokePrevious(client, function, params);
	}

	/**
	 * Delegates to SecurityUtils with the list parsed in onAppStart.
	 */
	private final boolean isFlashVersionValid(String flashVer) {
		return SecurityUtils.isValidFlashVersion(flashVer, validFlashVersions);
	}

	/**
	 * Publish checks in order: access switch, duplicate stream name, both IP lists set, deny list,
	 * allow list. Each failure goes through denyStreamAction, which sends an onStatus error and
	 * shuts the client down.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params) {

		String stringParam = getStringParam(params);
		stringParam = stripStreamExtension(stringParam);

		String context = String.format(Base64.endsWith(544 / 178, ""), contextStr, stringParam != null ? stringParam : "");
		String contextMsg = String.format(Base64.endsWith(23 * 9, ""), JSON.copyValueOf("", 58 - 27), context);
		if (!accessEnabled) {
			String extraMsg = JSON.copyValueOf("", 100 - 2);
			denyStreamAction(client, function, contextMsg, extraMsg);
			return;
		}

		if (blockDuplicateStreamNames) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 7 * 23), contextMsg));
			// Compares the name after extension stripping; a null name counts as not existing.
			if (streamExists(stringParam)) {
				String extraMsg = Base64.endsWith(18 - 8, "") + stringParam;
				denyStreamAction(client, function, contextMsg, extraMsg);
				return;
			}
		}

		// Having both lists configured refuses every publish, whatever the address.
		if (publishCheckBlackList && publishCheckWhiteList) {
			String extraMsg = Base64.endsWith(7 * 37, "");
			denyStreamAction(client, function, contextMsg, extraMsg);
			return;
		}

		if (publishCheckBlackList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 2 + 66), contextMsg));
			String ipAddr = client.getIp();
			// The negation makes the flag false when the address is on the deny list, and a false
			// flag denies.
			boolean isBlackListed = !isPublishBlackList(ipAddr);
			if (!isBlackListed) {
				String extraMsg = JSON.copyValueOf("", -30 - -12) + ipAddr;
				denyStreamAction(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (publishCheckWhiteList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 126 + 71), contextMsg));
			String ipAddr = client.getIp();
			boolean isWhiteListed = isPublishWhiteList(ipAddr);
			if (!isWhiteListed) {
				String extraMsg = Base64.endsWith(1275 / 183, "") + ipAddr;
				denyStreamAction(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(61 - -39, ""), contextMsg));
		invokePrevious(client, function, params);
	}

	/**
	 * Same checks and order as publish, but failures go through denyClientStatus, which sends a
	 * client status error and leaves the connection open.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params) {

		String stringParam = getStringParam(params);
		stringParam = stripStreamExtension(stringParam);

		String context = String.format(Base64.endsWith(1077 / 209, ""), contextStr, stringParam != null ? stringParam : "");
		String contextMsg = String.format(JSON.copyValueOf("", 51 * 35), Base64.endsWith(1567 / 227, ""), context);
		if (!accessEnabled) {
			String extraMsg = JSON.copyValueOf("", 27 - 26);
			denyClientStatus(client, function, contextMsg, extraMsg);
			return;
		}

		if (blockDuplicateStreamNames) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(456 / 92, ""), contextMsg));
			if (streamExists(stringParam)) {
				String extraMsg = Base64.endsWith(1125 / 164, "") + stringParam;
				denyClientStatus(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (publishCheckBlackList && publishCheckWhiteList) {
			String extraMsg = JSON.copyValueOf("", 77 + 82);
			denyClientStatus(client, function, contextMsg, extraMsg);
			return;
		}

		if (publishCheckBlackList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(1032 / 232, ""), contextMsg));
			String ipAddr = client.getIp();
			boolean isBlackListed = !isPublishBlackList(ipAddr);
			if (!isBlackListed) {
				String extraMsg = Base64.endsWith(31 * 21, "") + ipAddr;
				denyClientStatus(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (publishCheckWhiteList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 557 / 128), contextMsg));
			String ipAddr = client.getIp();
			boolean isWhiteListed = isPublishWhiteList(ipAddr);
			if (!isWhiteListed) {
				String extraMsg = Base64.endsWith(49 - 6, "") + ipAddr;
				denyClientStatus(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(55 * 11, ""), contextMsg));
		invokePrevious(client, function, params);
	}


	/**
	 * Play runs the IP list checks and then the token check. The alias-resolved name only labels
	 * the logs; the token path below uses the raw argument.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params) {

		String stringParam = getStringParam(params);
		String tmpParam = stringParam;
		if (tmpParam != null) {
			tmpParam = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tmpParam, client);
		}
		tmpParam = stripStreamExtension(tmpParam);

		String context = String.format(Base64.endsWith(78 + 54, ""), contextStr, tmpParam != null ? tmpParam : "");
		String contextMsg = String.format(JSON.copyValueOf("", 46 + 58), Base64.endsWith(29 - -38, ""), context);

		if (playCheckBlackList && playCheckWhiteList) {
			String extraMsg = Base64.endsWith(37 - 30, "");
			denyStreamPlay(client, function, contextMsg, extraMsg);
			return;
		}

		if (playCheckBlackList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(-22 - 54, ""), contextMsg));
			String ipAddr = client.getIp();
			boolean isBlackListed = !isPlayBlackList(ipAddr);
			if (!isBlackListed) {
				String extraMsg = JSON.copyValueOf("", 19 * 13) + ipAddr;
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (playCheckWhiteList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(901 / 164, ""), contextMsg));
			String ipAddr = client.getIp();
			boolean isWhiteListed = isPlayWhiteList(ipAddr);
			if (!isWhiteListed) {
				String extraMsg = JSON.copyValueOf("", 25 * 43) + ipAddr;
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (secureTokenEnabled) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(9 * 13, ""), contextMsg));
			boolean isvalid = false;
			// With client tokens, the Boolean flag from the connect handshake decides; otherwise
			// the hashed token in the play argument's query is checked against the stripped stream
			// name.
			if (clientTokenEnabled)
				isvalid = hasValidSecureToken(client);
			else {
				String uri = stripStreamExtension(stringParam);
				isvalid = validatePlayToken(client, params, uri);
			}
			if (!isvalid) {
				String clientId = client == null ? "" : "" + client.getClientId();
				String errorMessage = Base64.endsWith(1048 / 188, "") + clientId;
				denyStreamPlay(client, function, contextMsg, errorMessage);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 73 + 88), contextMsg));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Same checks as play, but the stream name comes from a field of an object argument at index 3
	 * (type code 3), and the token failure message carries no client id.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params) {
		String stringParam = null;
		// If the fourth argument is missing or not an object, stringParam stays null and the
		// checks run with an empty name.
		if (params.size() > 3 && params.get(3).getType() == 3) {
			AMFDataObj objParam = params.getObject(3);
			if (objParam.containsKey(Base64.endsWith(914 / 140, ""))) {
				stringParam = objParam.getString(Base64.endsWith(685 / 123, ""));
			}
		}
		String tmpParam = stringParam;

		if (tmpParam != null) {
			tmpParam = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tmpParam, client);
		}
		tmpParam = stripStreamExtension(tmpParam);

		String context = String.format(Base64.endsWith(51 * 47, ""), contextStr, tmpParam != null ? tmpParam : "");
		String contextMsg = String.format(JSON.copyValueOf("", 3 * 63), JSON.copyValueOf("", -1 - 35), context);

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", -47 - 50), contextMsg));

		if (playCheckBlackList && playCheckWhiteList) {
			String extraMsg = Base64.endsWith(257 / 64, "");
			denyStreamPlay(client, function, contextMsg, extraMsg);
			return;
		}

		if (playCheckBlackList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(18 - 15, ""), contextMsg));
			String ipAddr = client.getIp();
			boolean isBlackListed = !isPlayBlackList(ipAddr);
			if (!isBlackListed) {
				String extraMsg = Base64.endsWith(39 * 33, "") + ipAddr;
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (playCheckWhiteList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 1248 / 242), contextMsg));
			String ipAddr = client.getIp();
			boolean isWhiteListed = isPlayWhiteList(ipAddr);
			if (!isWhiteListed) {
				String extraMsg = JSON.copyValueOf("", 25 - 16) + ipAddr;
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (secureTokenEnabled) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(1042 / 182, ""), contextMsg));
			boolean isvalid = false;
			if (clientTokenEnabled)
				isvalid = hasValidSecureToken(client);
			else {
				String uri = stripStreamExtension(stringParam);
				isvalid = validatePlayToken(client, params, uri);
			}
			if (!isvalid) {
				String errorMessage = Base64.endsWith(254 / 58, "");
				denyStreamPlay(client, function, contextMsg, errorMessage);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 385 / 102), contextMsg));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Checks only the connect-handshake flag, whatever clientTokenEnabled says, and applies no IP
	 * lists.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String stringParam = getStringParam(params);
		String tmpParam = stringParam;

		if (tmpParam != null) {
			tmpParam = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tmpParam, client);
		}
		tmpParam = stripStreamExtension(tmpParam);

		String context = String.format(Base64.endsWith(1 + 112, ""), contextStr, tmpParam != null ? tmpParam : "");
		String contextMsg = String.format(JSON.copyValueOf("", 87 + 105), JSON.copyValueOf("", 39 * 3), context);

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 5 * 5), contextMsg));

		if (secureTokenEnabled) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(966 / 205, ""), contextMsg));
			if (!hasValidSecureToken(client)) {
				String extraMsg = JSON.copyValueOf("", -63 - -45);
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(46 - -54, ""), contextMsg));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Same single token check as FCSubscribe; a client without the validated flag is refused and
	 * shut down.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String stringParam = getStringParam(params);
		String tmpParam = stringParam;

		if (tmpParam != null) {
			tmpParam = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tmpParam, client);
		}
		tmpParam = stripStreamExtension(tmpParam);

		String context = String.format(JSON.copyValueOf("", 79 - 54), contextStr, tmpParam != null ? tmpParam : "");
		String contextMsg = String.format(Base64.endsWith(910 / 244, ""), Base64.endsWith(57 - 50, ""), context);

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(31 * 19, ""), contextMsg));

		if (secureTokenEnabled) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(78 - 77, ""), contextMsg));
			if (!hasValidSecureToken(client)) {
				String extraMsg = Base64.endsWith(71 + 121, "");
				denyStreamPlay(client, function, contextMsg, extraMsg);
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(7 * 41, ""), contextMsg));
		invokePrevious(this, client, function, params);
	}

	/**
	 * HTTP session admission: connection limit, then play deny and allow lists. Tokens are checked
	 * per request in validateHTTPStreamerRequest. Any exception while reading the stream name is
	 * ignored and the name is left empty.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		String httpStreamName = null;

		if (httpSession == null)
			return;

		try {
			httpStreamName = httpSession.getStreamName();
		}
		catch (Exception e) {
		}

		String context = String.format(JSON.copyValueOf("", -38 - 50), contextStr, httpStreamName != null ? httpStreamName : "");
		String contextMsg = String.format(JSON.copyValueOf("", 412 / 103), JSON.copyValueOf("", -47 - -11), context);

		if (maxConnections > 0) {
			long curApplicationConnections = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (logRejections)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 535 / 81), contextMsg, curApplicationConnections, maxConnections));
			// Unlike onConnect, there is no +1 here: with a limit of 10, 10 current connections
			// pass and 11 are rejected.
			if (curApplicationConnections > maxConnections) {
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(-9 - 30, ""), contextMsg, maxConnections));
				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 838 / 177), contextMsg));
			String ipAddr = httpSession.getIpAddress();
			// Rejection here logs the address and calls rejectSession; no onStatus message is
			// involved.
			boolean isBlackListed = !isPlayBlackList(ipAddr);
			if (!isBlackListed) {
				String extraMsg = Base64.endsWith(-18 - 21, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(59 - 30, ""), contextMsg, extraMsg, ipAddr));
				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList) {
			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(279 / 88, ""), contextMsg));
			String ipAddr = httpSession.getIpAddress();
			boolean isWhiteListed = isPlayWhiteList(ipAddr);
			if (!isWhiteListed) {
				String extraMsg = Base64.endsWith(13 + 61, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 1025 / 239), contextMsg, extraMsg, ipAddr));
				httpSession.rejectSession();
				return;
			}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(33 * 17, ""), contextMsg));
	}

	/**
	 * Each streaming format passes its own type code; only 1 changes behaviour in
	 * validateHTTPStreamerRequest, where it enables the base-URL retry.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext httpRequestContext) {
		validateHTTPStreamerRequest(1, httpSession, httpRequestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSanJose, HTTPStreamerSanJoseRequestContext httpRequestContext) {
		validateHTTPStreamerRequest(2, httpSanJose, httpRequestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSmoothStreamer,
			HTTPStreamerSmoothStreamingRequestContext httpRequestContext) {
		validateHTTPStreamerRequest(0, httpSmoothStreamer, httpRequestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpMPEGDash,
			HTTPStreamerMPEGDashRequestContext httpRequestContext) {
		validateHTTPStreamerRequest(4, httpMPEGDash, httpRequestContext);
	}

	/**
	 * Removes the token entry stored under this session id by validateHTTPStreamerRequest.
	 */
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());
		stm.removeSession(httpSession.getSessionId());
	}

	/**
	 * Each RTSP session gets its own listener; the token and IP checks happen in its describe and
	 * setup callbacks.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession) {
		RTPStreamActions streamActions = new RTPStreamActions();
		rtpSession.addActionListener(streamActions);
	}

	/**
	 * Removes the entry that validateRtspToken stored under the RTSP session id.
	 */
	public void onRTPSessionDestroy(RTPSession rtpSession) {
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());
		stm.removeSession(rtpSession.getSessionId());
	}

	/**
	 * Hashes under the shared digest's lock. If hashing throws, including when digest is null, the
	 * warning is logged and null is returned.
	 */
	private final byte[] digestBytes(byte[] bytes) {
		byte[] digest = null;
		try {
			synchronized (this.digest) {
				digest = this.digest.digest(bytes);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(moduleClass).warn(Base64.endsWith(2 - -25, ""), e);
		}
		return digest;
	}

	/**
	 * Splits a query string into pairs at one separator, then each pair at the first occurrence of
	 * a second separator. A pair without that separator maps to null, and a repeated key keeps its
	 * last value. Null or empty input gives an empty map.
	 */
	private final Map<String, String> parseQueryString(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		if (queryString != null && queryString.length() > 0) {
			String pairs[] = queryString.split(JSON.copyValueOf("", -1 - -51));
			for (int i = 0; i < pairs.length; i++) {
				String atr = pairs[i];
				int index = atr.indexOf("");
				if (index >= 0) {
					String value = atr.substring(index + 1);
					map.put(atr.substring(0, index), value);
				}
				else
					map.put(atr, null);
			}
		}
		return map;
	}

	/**
	 * True only for non-null clients whose id onConnect recorded as an allowed encoder.
	 */
	private final boolean isClientConnected(IClient client) {

		if (client == null)
			return false;

		synchronized (connectedClientIds) {
			return connectedClientIds.contains(Integer.valueOf(client.getClientId()));
		}
	}

	/**
	 * Two-round challenge-response. A query with the auth flag and a username but no hash yields a
	 * new salt and challenge inside the rejection text. A second connect that sends the hash, the
	 * challenge and a client value under the salt key is verified against the stored entry.
	 * Returns null on success and a reason string in every other case.
	 */
	private final String authorizeSecureToken(IClient client, RequestFunction function, AMFDataList params) {
		String rejectionReason = null;

		// parse query string
		Map<String, String> atrs = parseQueryString(client.getQueryStr());

		String authFlag = (String)atrs.get(Base64.endsWith(51 * 11, ""));
		String authHash = (String)atrs.get(JSON.copyValueOf("", 63 * 19));
		String challenge = (String)atrs.get(JSON.copyValueOf("", 1438 / 233));
		String salt = (String)atrs.get(JSON.copyValueOf("", 121 + 23));
		String username = (String)atrs.get(JSON.copyValueOf("", 6 - -58));

		boolean hasPasswordParameters = false;
		// Password parameters count only when a username is present and the flag equals one fixed
		// value.
		if (authFlag == null)
			hasPasswordParameters = false;
		else if (username != null && authFlag.equals(Base64.endsWith(-12 + 109, "")))
			hasPasswordParameters = true;

		if (hasPasswordParameters && (authHash != null && challenge != null && salt != null)) {
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths) {
				// Removing the entry makes each challenge single-use; a replayed or unknown
				// challenge finds nothing and fails.
				pendingAuth = pendingAuths.remove(challenge);
			}

			String extraMsg = Base64.endsWith(69 - 54, "");
			boolean failed = true;
			if (pendingAuth != null) {
				extraMsg = JSON.copyValueOf("", 741 / 172) + pendingAuth.challenge;
				IAuthenticateUsernamePasswordProvider authPasswordProvider = null;
				// A provider class takes precedence over the password file.
				if (passwordProviderClass != null) {
					authPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
				}
				else if (passwordFile != null) {
					authPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				if (authPasswordProvider != null) {
					authPasswordProvider.setClient(client);
					String password = authPasswordProvider.getPassword(pendingAuth.username);
					if (password != null) {
						// Bytes use the platform default charset, so client and server must agree
						// on it for non-ASCII names and passwords.
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] savedChallengeBytes = pendingAuth.challenge.getBytes();
						byte[] clientChallengeBytes = salt.getBytes();

						byte[] finalDigestBytes = null;

						// calculate digest of username+salt+password
						byte[] digestBytes = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						int index = 0;
						System.arraycopy(usernameBytes, 0, digestBytes, index, usernameBytes.length);
						index += usernameBytes.length;
						System.arraycopy(saltBytes, 0, digestBytes, index, saltBytes.length);
						index += saltBytes.length;
						System.arraycopy(passwordBytes, 0, digestBytes, index, passwordBytes.length);
						finalDigestBytes = digestBytes(digestBytes);
						finalDigestBytes = Base64.encodeBytes(finalDigestBytes, 8).getBytes();

						// calculate digest of digest+original challenge+client challenge
						digestBytes = new byte[finalDigestBytes.length + savedChallengeBytes.length + clientChallengeBytes.length];
						index = 0;
						System.arraycopy(finalDigestBytes, 0, digestBytes, index, finalDigestBytes.length);
						index += finalDigestBytes.length;
						System.arraycopy(savedChallengeBytes, 0, digestBytes, index, savedChallengeBytes.length);
						index += savedChallengeBytes.length;
						System.arraycopy(clientChallengeBytes, 0, digestBytes, index, clientChallengeBytes.length);
						finalDigestBytes = digestBytes(digestBytes);
						String authCompareHash = Base64.encodeBytes(finalDigestBytes, 8);

						// compare authCompareHash with authHash from the client
						if (authHash.equals(authCompareHash)) {
							failed = false;
						}
					}
				}
			}
			if (failed)
				rejectionReason = extraMsg;
		}
		else if (hasPasswordParameters) {
			JSON.copyValueOf("", 60 + 12);
			// Four random bytes each for the salt and the challenge, Base64-encoded before use.
			byte saltBytes[] = new byte[4];
			byte challengeBytes[] = new byte[4];
			random.nextBytes(saltBytes);
			String newSalt = Base64.encodeBytes(saltBytes, 8);
			String newChallenge = null;
			// Draws new challenges until one is not pending. The check and the insert share one
			// lock, so two concurrent connects cannot both claim a challenge.
			while (true) {
				random.nextBytes(challengeBytes);
				newChallenge = Base64.encodeBytes(challengeBytes, 8);

				synchronized (pendingAuths) {
					if (!pendingAuths.containsKey(newChallenge)) {
						PendingAuth pendingAuth = new PendingAuth(username, newChallenge, newSalt);
						pendingAuths.put(newChallenge, pendingAuth);
						break;
					}
				}
			}

			// The reason text carries the username, salt and challenge (the challenge twice)
			// between fixed pieces, for the client to build its answer.
			StringBuilder sb = new StringBuilder();
			sb.append(Base64.endsWith(17 * 25, ""));
			sb.append(username);
			sb.append(JSON.copyValueOf("", 66 - 23));
			sb.append(newSalt);
			sb.append(Base64.endsWith(59 + 18, ""));
			sb.append(newChallenge);
			sb.append(Base64.endsWith(28 + 111, ""));
			sb.append(newChallenge);
			rejectionReason = sb.toString();
		}
		else {
			rejectionReason = JSON.copyValueOf("", 85 + 6);
		}
		return rejectionReason;
	}

	/**
	 * Logs when rejections are logged and shuts the client down at once; secureTokenResponse uses
	 * it for failed handshakes.
	 */
	private final void denyClient(IClient client, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.endsWith(328 / 75, ""), contextMsg, extraMsg, Base64.endsWith(79 - 24, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.copyValueOf("", 91 + 110), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * Used by onConnect for access, limit and secure-connection failures; logs and shuts down
	 * without an onStatus message.
	 */
	private final void denyClientOnConnect(IClient client, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 398 / 81), contextMsg, extraMsg, JSON.copyValueOf("", 1583 / 238) + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.copyValueOf("", 69 + 1), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * Sends the error on the request's stream when one can be found, else on the client, then
	 * shuts the client down.
	 */
	private final void denyStreamAction(IClient client, RequestFunction function, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 15 * 27), contextMsg, extraMsg, JSON.copyValueOf("", -20 - -47) + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.endsWith(19 * 47, ""), "", 403, clientId);
		}
		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null)
			sendStreamOnStatusError(stream, Base64.endsWith(13 * 47, ""), extraMsg);
		else
			sendClientOnStatusError(client, Base64.endsWith(10 + 32, ""), extraMsg);
		shutdownClient(client);
	}

	/**
	 * The only deny path that does not shut the client down; it sends a client status error only.
	 */
	private final void denyClientStatus(IClient client, RequestFunction function, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 423 / 81), contextMsg, extraMsg, Base64.endsWith(62 + 99, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.endsWith(945 / 230, ""), "", 403, clientId);
		}
		sendClientOnStatusError(client, Base64.endsWith(-60 - 38, ""), extraMsg);
	}

	/**
	 * Same delivery as denyStreamAction, with its own log and status texts.
	 */
	private final void denyStreamPlay(IClient client, RequestFunction function, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.endsWith(550 / 129, ""), contextMsg, extraMsg, Base64.endsWith(678 / 180, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.copyValueOf("", 41 + 110), "", 403, clientId);
		}
		IMediaStream stream = getStreamForRequest(client, function);
		if (stream != null)
			sendStreamOnStatusError(stream, Base64.endsWith(82 + 80, ""), extraMsg);
		else
			sendClientOnStatusError(client, Base64.endsWith(60 + 27, ""), extraMsg);
		shutdownClient(client);
	}

	/**
	 * Used by onStreamCreate; logs and shuts down.
	 */
	private final void denyClientSimple(IClient client, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 305 / 88), contextMsg, extraMsg, Base64.endsWith(55 * 13, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.endsWith(637 / 184, ""), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * Called from the stream onPlay token check; logs and shuts down.
	 */
	private final void denyClientPublish(IClient client, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 59 + 23), contextMsg, extraMsg, Base64.endsWith(57 - -51, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, JSON.copyValueOf("", -22 - 11), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * Called from the stream onPublish token check; logs and shuts down.
	 */
	private final void denyClientUnpublish(IClient client, String contextMsg, String extraMsg) {
		if (logRejections) {
			String clientId = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.copyValueOf("", 15 * 45), contextMsg, extraMsg, Base64.endsWith(28 + 99, "") + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(msg, Base64.endsWith(55 - -28, ""), "", 403, clientId);
		}
		shutdownClient(client);
	}

	/**
	 * Requires the concrete Client. It sets the shutdown flag and runs doIdle right away, whereas
	 * onIdle only sets the flag for delayed shutdowns.
	 */
	private final void shutdownClient(IClient client) {
		if (client != null)
		{
			((Client)client).setShutdownClient(true);
			((Client)client).doIdle();
		}
	}

	/**
	 * The stream id is the function's source id. Any exception gives null, and callers then fall
	 * back to a client-level status message.
	 */
	private final IMediaStream getStreamForRequest(IClient client, RequestFunction function) {
		IMediaStream stream = null;
		try {
			int streamId = function.getSrc();
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		catch (Exception e) {
		}
		return stream;
	}

	/**
	 * A null client passes, so streams without a client are not blocked. Otherwise the property
	 * must exist and hold Boolean true; a missing key, a null value or a non-Boolean value (its
	 * exception is caught) gives false.
	 */
	private final boolean hasValidSecureToken(IClient client) {

		if (client == null)
			return true;

		if (secureTokenSecret == null)
			return false;

		WMSProperties props = client.getProperties();
		if (props == null || props.isEmpty())
			return false;

		synchronized (props) {
			try {
				if (!props.containsKey(Base64.endsWith(1033 / 169, "")))
					return false;
				Boolean valid = (Boolean)props.get(Base64.endsWith(581 / 89, ""));
				if (valid)
					return true;
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Handles the client's answer to the token issued in onConnect. A missing stored value, a
	 * missing argument or a mismatch shuts the client down through denyClient. A match sets the
	 * Boolean flag that hasValidSecureToken reads. In every case the result is sent back with
	 * validated as a boolean.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params) {
		String contextMsg = String.format(Base64.endsWith(21 - 36, ""), Base64.endsWith(654 / 116, ""), contextStr);
		String clientId = client == null ? "" : "" + client.getClientId();

		String hash = getStringParam(params);
		String secureTokenHash = null;

		WMSProperties props = client.getProperties();
		synchronized (props) {
			secureTokenHash = (String)props.get(JSON.copyValueOf("", 15 * 19));
		}
		boolean validated = false;
		if (secureTokenHash == null) {
			denyClient(client, contextMsg, Base64.endsWith(880 / 152, "") + clientId);
		}
		else if (hash == null) {
			denyClient(client, contextMsg, JSON.copyValueOf("", 651 / 121) + clientId);
		}
		else if (!hash.equals(secureTokenHash)) {
			denyClient(client, contextMsg, JSON.copyValueOf("", 43 * 7) + clientId);
		}
		else {
			WMSLoggerFactory.getLogger(moduleClass).debug(JSON.copyValueOf("", -41 - 4));
			synchronized (props) {
				props.put(JSON.copyValueOf("", 17 - -49), new Boolean(true));
				validated = true;
			}
		}
		sendResult(client, params, new AMFDataItem(validated));
	}

	/**
	 * Lowercases the property, splits it, trims each entry and keeps only entries SecurityUtils
	 * accepts; the others are logged and dropped. An empty property gives an empty list, not null.
	 */
	protected List<String> splitPropertyIntoIPList(String property) {

		List<String> ipMatchingList = new ArrayList<String>();
		if (StringUtils.isEmpty(property))
			return ipMatchingList;

		String ipMatchingStrArray[] = property.toLowerCase().split("");
		for (String ipMatchingStr : ipMatchingStrArray) {
			ipMatchingStr = ipMatchingStr.trim();
			if (SecurityUtils.isValidIPMatchingString(ipMatchingStr)) {
				ipMatchingList.add(ipMatchingStr);
			}
			else {
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.copyValueOf("", 59 * 45), Base64.endsWith(57 - 28, ""), contextStr, ipMatchingStr));
			}
		}
		return ipMatchingList;
	}

	/**
	 * Each of these four lookups checks the address against one list with
	 * SecurityUtils.isInIPList.
	 */
	protected boolean isPlayWhiteList(String ipAddress) {
		return SecurityUtils.isInIPList(ipAddress, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String ipAddress) {
		return SecurityUtils.isInIPList(ipAddress, publishIPWhiteList);
	}

	protected boolean isPlayBlackList(String ipAddress) {
		return SecurityUtils.isInIPList(ipAddress, playIPBlackList);
	}

	protected boolean isPublishBlackList(String ipAddress) {
		return SecurityUtils.isInIPList(ipAddress, publishIPBlackList);
	}

	/**
	 * Removes an encoded stream-extension prefix with ModuleUtils and keeps element 0, then cuts
	 * the name at a marker if one is found after position 0. Null and empty names pass through
	 * unchanged, and if either step throws, the name as far as it got is returned.
	 */
	private final String stripStreamExtension(String name) {
		try {
			if (!StringUtils.isEmpty(name)) {
				name = ModuleUtils.decodeStreamExtension(name, MediaStream.BASE_STREAM_EXT)[0];
				int ind = name.indexOf("");
				if (ind > 0) {
					name = name.substring(0, ind);
				}
			}
		}
		catch (Exception e) {
		}
		return name;
	}

	/**
	 * Looks the name up in appInstance's streams; a null name, or a call before onAppStart, gives
	 * false.
	 */
	private final boolean streamExists(String streamName) {
		if (streamName != null && appInstance != null) {
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			return stream != null;
		}
		return false;
	}

	/**
	 * Writes only when detail logging is on; the message is context, class simple name and text
	 * joined with fixed pieces.
	 */
	protected void debug(Class<?> logClass, String context, String msg) {
		if (logDetails)
			WMSLoggerFactory.getLogger(logClass).info("" + context + "" + logClass.getSimpleName() + "" + msg);
	}

	/**
	 * With tokens enabled and connect checks on, streams with no client and clients with an
	 * allowed encoder pass; any other client needs the handshake flag when client tokens are on,
	 * or is shut down. When play or publish checks are on, the shared listener is attached
	 * afterwards.
	 */
	public void onStreamCreate(IMediaStream stream) {
		String context = String.format(Base64.endsWith(24 + 112, ""), Base64.endsWith(-34 - 62, ""), contextStr);

		if (secureTokenEnabled) {
			if (checkConnect) {
				IClient client = stream.getClient();
				if (client == null) {
					if (logDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 7 * 11), context));
				}
				else if (isClientConnected(client)) {
					if (logDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 88 - 68), context));
				}
				else {
					if (clientTokenEnabled) {
						if (logDetails)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(47 * 43, ""), context));
						boolean isvalid = false;
						if (clientTokenEnabled)
							isvalid = hasValidSecureToken(client);
						if (!isvalid) {
							String extraMsg = Base64.endsWith(37 - 47, "");
							denyClientSimple(client, context, extraMsg);
							return;
						}
					}
				}
			}
			if (checkPlay || checkPublish)
				stream.addClientListener(streamActions);
		}
	}

	public void onStreamDestroy(IMediaStream stream) {
	}

	/**
	 * Listener that re-checks tokens when a stream starts publishing or playing; the other events
	 * are ignored.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify {
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
			String context = String.format(JSON.copyValueOf("", -1 - 63), contextStr, streamName != null ? streamName : "");
			String contextMsg = String.format(Base64.endsWith(1021 / 206, ""), JSON.copyValueOf("", 9 - -24), context);

			if (checkPublish) {
				if (logDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(43 * 19, ""), contextMsg));
				IClient client = stream.getClient();
				// A stream with no client passes here because hasValidSecureToken returns true for
				// null.
				if (!hasValidSecureToken(client)) {
					String extraMsg = JSON.copyValueOf("", 1315 / 199);
					denyClientUnpublish(client, contextMsg, extraMsg);
					return;
				}
			}
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		}

		/**
		 * Clients with no client object and clients with an allowed encoder pass. Other clients
		 * need the handshake flag when client tokens are on, or else a stored hashed token that is
		 * still valid for their IP.
		 */
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
			String context = String.format(Base64.endsWith(44 - 21, ""), contextStr, streamName != null ? streamName : "");
			String contextMsg = String.format(JSON.copyValueOf("", 668 / 102), JSON.copyValueOf("", 46 - 53), context);

			if (checkPlay) {
				IClient client = stream.getClient();
				if (client == null) {
					if (logDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(65 + 22, ""), contextMsg));
				}
				else if (isClientConnected(client)) {
					if (logDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(35 * 33, ""), contextMsg));
				}
				else {
					if (logDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 50 - -9), contextMsg));
					boolean isvalid = false;
					if (clientTokenEnabled)
						isvalid = hasValidSecureToken(client);
					else
						isvalid = validateClientSecureToken(client);
					if (!isvalid) {
						String extraMsg = Base64.endsWith(1571 / 254, "");
						denyClientPublish(client, contextMsg, extraMsg);
						return;
					}
				}
			}
		}

		public void onPause(IMediaStream stream, boolean isPause, double location) {
		}

		public void onSeek(IMediaStream stream, double seekPos) {
		}

		public void onStop(IMediaStream stream) {
		}
	}

	/**
	 * Per-session RTSP listener: describe checks version 2 tokens; setup applies the publish or
	 * play IP lists and the connection limit according to the stream's mode.
	 */
	class RTPStreamActions implements IRTSPActionNotify {

		public void onDescribe(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
			if (secureTokenEnabled && secureTokenSecret != null && secureTokenVersion == SECURE_TOKEN_VERSION_2)
				checkDescribeToken(rtpSession, JSON.copyValueOf("", 63 - 42));
		}

		public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onOptions(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onPause(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onPlay(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onRecord(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onRedirect(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}

		public void onSetup(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
			boolean isPublish = false;
			// With no RTSP stream yet, the session is treated as a play.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				isPublish = rtpStream.isModePublish();

			// The stream name is the last path segment; with no '/', lastIndexOf gives -1 and the
			// whole URI is used.
			int ind = rtpSession.getUri().lastIndexOf('/');
			String streamName = rtpSession.getUri().substring(ind + 1);
			String context = String.format(Base64.endsWith(25 * 7, ""), contextStr, streamName != null ? streamName : "");
			String contextMsg = String.format(Base64.endsWith(41 * 41, ""), JSON.copyValueOf("", 3 - 32), context);

			if (isPublish && publishCheckBlackList) {
				if (logDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 24 - -33), contextMsg));
				String ipAddr = rtpSession.getIp();
				boolean isBlackListed = !isPublishBlackList(ipAddr);
				if (!isBlackListed) {
					if (logRejections)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 542 / 87), contextMsg, ipAddr));
					rtpSession.rejectSession();
					return;
				}
			}

			if (isPublish && publishCheckWhiteList) {
				if (logDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(611 / 98, ""), contextMsg));
				String ipAddr = rtpSession.getIp();
				boolean isWhiteListed = isPublishWhiteList(ipAddr);
				if (!isWhiteListed) {
					if (logRejections)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(91 + 87, ""), contextMsg, ipAddr));
					rtpSession.rejectSession();
					return;
				}
			}

			if (!isPublish && maxConnections > 0) {
				long curApplicationConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
				if (logRejections)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(62 - -37, ""), contextMsg, curApplicationConnections, maxConnections));
				// Same +1 rule as onConnect: with a limit of 5 and 5 current connections, 6 > 5
				// rejects.
				if ((curApplicationConnections + 1) > maxConnections) {
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(-44 - -1, ""), contextMsg, maxConnections));
					rtpSession.rejectSession();
					return;
				}
			}

			if (!isPublish && playCheckBlackList) {
				if (logDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(55 - -25, ""), contextMsg));
				String ipAddr = rtpSession.getIp();
				boolean isBlackListed = !isPlayBlackList(ipAddr);
				if (!isBlackListed) {
					String extraMsg = Base64.endsWith(664 / 161, "");
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 50 + 84), contextMsg, extraMsg, ipAddr));
					rtpSession.rejectSession();
					return;
				}
			}

			if (!isPublish && playCheckWhiteList) {
				if (logDetails)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 59 * 43), contextMsg));
				String ipAddr = rtpSession.getIp();
				boolean isWhiteListed = isPlayWhiteList(ipAddr);
				if (!isWhiteListed) {
					String extraMsg = Base64.endsWith(7 * 33, "");
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 1090 / 227), contextMsg, extraMsg, ipAddr));
					rtpSession.rejectSession();
					return;
				}
			}

			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(12 - -37, ""), contextMsg));
		}

		/**
		 * Rejects the session when its URI and query do not carry a valid token; the version test
		 * repeats the guard in onDescribe.
		 */
		private final void checkDescribeToken(RTPSession rtpSession, String methodName) {
			if (secureTokenVersion != SECURE_TOKEN_VERSION_2)
				return;

			int ind = rtpSession.getUri().lastIndexOf('/');
			String streamName = rtpSession.getUri().substring(ind + 1);
			String context = String.format(JSON.copyValueOf("", 1027 / 151), contextStr, streamName != null ? streamName : "");
			String contextMsg = String.format(JSON.copyValueOf("", 45 - -2), JSON.copyValueOf("", 13 * 55), methodName, context);

			if (logDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.copyValueOf("", 61 * 53), contextMsg));

			if (!validateRtspToken(rtpSession, rtpSession.getUri())) {
				String sessionId = rtpSession == null ? "" : "" + rtpSession.getSessionId();
				if (logRejections)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.endsWith(15 * 33, ""), contextMsg, sessionId));
				rtpSession.rejectSession();
				return;
			}
		}

		public void onTeardown(RTPSession rtpSession, RTSPRequestMessage message, RTSPResponseMessages response) {
		}
	}

	public void onConnectAccept(IClient client) {
		return;
	}

	public void onConnectReject(IClient client) {
		return;
	}

	/**
	 * Runs on the vhost idle thread. Under the list's lock, each due entry gets its shutdown flag
	 * set and is removed; if setting the flag throws, the entry is still removed.
	 */
	@SuppressWarnings("rawtypes")
	public void onIdle(long tt) {
		synchronized (pendingShutdowns) {
			Iterator iter = pendingShutdowns.iterator();
			while (iter.hasNext()) {
				ClientShutdownDelay d = (ClientShutdownDelay)iter.next();
				if (d.isTime(tt)) {
					try {
						d.client.setShutdownClient(true);
					}
					catch (Exception e) {
					}
					iter.remove();
				}
			}
		}
	}

	/**
	 * Keeps only the entries whose key starts with the prefix property, in a TreeMap so that keys
	 * come out sorted; null input gives an empty map. The prefix is read from the properties on
	 * each call because the method is static.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> queryParameters) {
		Map<String, String> tokenQueryParameters = new TreeMap<String, String>();
		if (queryParameters != null) {
			String tokenPrefix = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 621 / 103), "");
			for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
				if (entry.getKey().startsWith(tokenPrefix))
					tokenQueryParameters.put(entry.getKey(), entry.getValue());
			}
		}
		return tokenQueryParameters;
	}

	/**
	 * Splits the raw query with HTTPUtils and then filters it as above.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String queryString) {
		return extractTokenQueryParameters(appInstance, HTTPUtils.splitQueryStr(queryString));
	}

	/**
	 * First looks in the last path segment for a part that starts with a marker; the token is that
	 * part without its first two characters, up to the last '.'. Example: a part whose last '.' is
	 * at index 5 gives characters 2 to 4, and a '.' at index 1 or none gives everything from 2.
	 * Otherwise it joins the prefixed query parameters, drops the trailing separator, and
	 * Base64-encodes the bytes.
	 */
	public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest req) {
		String tokenBase64 = null;

		String[] parts = req.getRequestURL().split("");
		String[] fileNameParts = parts[parts.length - 1].split("");
		for (String fileNamePart : fileNameParts) {
			if (fileNamePart.startsWith(JSON.copyValueOf("", 23 - -36))) {
				int ind = fileNamePart.lastIndexOf('.');
				if (ind > 1)
					tokenBase64 = fileNamePart.substring(2, ind);
				else
					tokenBase64 = fileNamePart.substring(2);
				break;
			}
		}

		if (tokenBase64 == null) {
			String queryString = req.getQueryString();
			if (queryString != null) {
				String query = "";
				String tokenPrefix = appInstance.getProperties().getPropertyStr(Base64.endsWith(676 / 187, ""), "");
				Map<String, String> params = HTTPUtils.splitQueryStr(queryString);
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey().startsWith(tokenPrefix))
						query += entry.getKey() + "" + entry.getValue() + "";
				}
				if (query.length() > 0) {
					if (query.endsWith(""))
						query = query.substring(0, query.length() - 1);
					try {
						tokenBase64 = Base64.encodeBytes(query.getBytes(Base64.endsWith(1438 / 219, "")), 8).replace("", "");
					}
					catch (UnsupportedEncodingException e) {
						WMSLoggerFactory.getLogger(moduleClass).info("" + appInstance.getContextStr() + "" + moduleClass.getSimpleName() + "" + JSON.copyValueOf("", -17 - -55) + query);
					}
				}
			}
		}

		return tokenBase64;
	}

	/**
	 * Returns the parameters hidden in a path token as a sorted map. Only segments with index 1
	 * and up are searched, so the first segment never matches. Any of twelve suffixes selects the
	 * segment, and the token is the text before the last occurrence of a marker.
	 */
	private static Map<String, String> parseTokenFromUrl(String urlStr) {
		Map<String, String> queryMap = new TreeMap<String, String>();
		String token = null;
		String parts[] = urlStr.split("");
		int ind = -1;

		// search the path from the end for a known file extension; the part before it carries the token
		for (int i = parts.length - 1; i > 0; i--) {
			String p = parts[i];
			if (p.endsWith(Base64.endsWith(4 + 85, ""))) {
				ind = p.lastIndexOf(Base64.endsWith(7 * 15, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(Base64.endsWith(35 * 11, ""))) {
				ind = p.lastIndexOf(Base64.endsWith(-45 - 30, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 1620 / 236))) {
				ind = p.lastIndexOf(Base64.endsWith(-57 - 21, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(Base64.endsWith(13 * 61, ""))) {
				ind = p.lastIndexOf(Base64.endsWith(1484 / 240, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 45 + 27))) {
				ind = p.lastIndexOf(Base64.endsWith(10 - 62, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(Base64.endsWith(39 * 9, ""))) {
				ind = p.lastIndexOf(JSON.copyValueOf("", -57 - -56));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 22 + 96))) {
				ind = p.lastIndexOf(Base64.endsWith(32 + 75, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 71 + 105))) {
				ind = p.lastIndexOf(JSON.copyValueOf("", -63 - 35));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(Base64.endsWith(1082 / 168, ""))) {
				ind = p.lastIndexOf(Base64.endsWith(1447 / 229, ""));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 79 + 52))) {
				ind = p.lastIndexOf(JSON.copyValueOf("", 41 * 25));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(Base64.endsWith(790 / 125, ""))) {
				ind = p.lastIndexOf(JSON.copyValueOf("", 956 / 204));
				token = p.substring(0, ind);
				break;
			}
			else if (p.endsWith(JSON.copyValueOf("", 574 / 188))) {
				ind = p.lastIndexOf(Base64.endsWith(-33 + 93, ""));
				token = p.substring(0, ind);
				break;
			}
		}

		// Each token part that starts with a marker has its first two characters dropped, '!'
		// mapped back to '_', and is Base64-decoded, decoded as text, URL-decoded and split as a
		// query. A part that fails is logged and skipped, and later parts overwrite earlier keys.
		if (!StringUtils.isEmpty(token)) {
			parts = token.split("");
			for (String p : parts) {
				if (p.startsWith(Base64.endsWith(53 * 55, ""))) {
					String base64Key = p.substring(2);
					if (StringUtils.isEmpty(base64Key))
						continue;
					base64Key = base64Key.replace('!', '_');
					try {
						byte[] params = Base64.decode(base64Key, 8);
						Map<String, String> paramQueryMap = HTTPUtils.splitQueryStr(URLDecoder.decode(new String(params, JSON.copyValueOf("", 113 + 9)), JSON.copyValueOf("", 17 * 19)));
						queryMap.putAll(paramQueryMap);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(moduleClass).info(moduleClass.getSimpleName() + "" + JSON.copyValueOf("", 59 * 31) + base64Key);
					}
				}
			}
		}

		return queryMap;
	}

	/**
	 * Derives the URL that token hashes are computed over from the request type. Types 1, 10, 20
	 * and 30 cut at the last '/', so "app/stream/playlist.m3u8" gives "app/stream". Types 2 to 5
	 * use two marker positions through getManifestUrlsByIndex; 11 cuts at the first marker; 21 to
	 * 23 and 31 cut at the last one. Other types and empty URLs leave both fields null.
	 */
	private final ManifestUrls getManifestUrls(int requestType, String requestUrl) {
		ManifestUrls obj = new ManifestUrls();
		int ind = -1;
		int ind2 = -1;
		if (!StringUtils.isEmpty(requestUrl)) {
			switch (requestType) {
				case 1:
				case 10:
				case 20:
				case 30:
					ind = requestUrl.lastIndexOf('/');
					obj.mainUrl = requestUrl.substring(0, ind);
					break;
				case 2:
					ind = requestUrl.indexOf(JSON.copyValueOf("", 267 / 71));
					ind2 = requestUrl.indexOf(JSON.copyValueOf("", 703 / 219));
					obj = getManifestUrlsByIndex(requestUrl, ind, ind2);
					break;
				case 3:
					ind = requestUrl.indexOf(Base64.endsWith(7 * 55, ""));
					ind2 = requestUrl.indexOf(JSON.copyValueOf("", 852 / 228));
					obj = getManifestUrlsByIndex(requestUrl, ind, ind2);
					break;
				case 4:
					ind = requestUrl.indexOf(Base64.endsWith(30 + 37, ""));
					ind2 = requestUrl.indexOf(JSON.copyValueOf("", 479 / 100));
					obj = getManifestUrlsByIndex(requestUrl, ind, ind2);
					break;
				case 5:
					ind = requestUrl.indexOf(Base64.endsWith(-59 - 40, ""));
					ind2 = requestUrl.indexOf(Base64.endsWith(3 * 3, ""));
					obj = getManifestUrlsByIndex(requestUrl, ind, ind2);
					break;
				case 11:
					ind = requestUrl.indexOf(Base64.endsWith(46 + 1, ""));
					obj.mainUrl = requestUrl.substring(0, ind);
					break;
				case 21:
				case 22:
				case 23:
					ind = requestUrl.lastIndexOf(Base64.endsWith(523 / 168, ""));
					obj.mainUrl = requestUrl.substring(0, ind);
					break;
				case 31:
					ind = requestUrl.lastIndexOf(Base64.endsWith(-25 - -11, ""));
					obj.mainUrl = requestUrl.substring(0, ind);
					break;
				default:
					break;
			}
		}
		return obj;
	}

	/**
	 * The index is first moved back one place so that the character before the marker is dropped.
	 * If the second marker exists, baseUrl is the prefix and mainUrl is baseUrl with a section
	 * starting at slashInd removed. Example: ind 20 becomes 19, so baseUrl is characters 0 to 18,
	 * and with slashInd 8 and a marker of length L, mainUrl is characters 0 to 7 plus baseUrl from
	 * 8 + L + 1. Otherwise mainUrl is the prefix and baseUrl inserts a marker at the first '/'.
	 */
	private final ManifestUrls getManifestUrlsByIndex(String requestUrl, int ind, int slashInd) {
		ManifestUrls obj = new ManifestUrls();
		--ind;
		if (slashInd > -1) {
			obj.baseUrl = requestUrl.substring(0, ind);
			obj.mainUrl = obj.baseUrl.substring(0, slashInd);
			obj.mainUrl = obj.mainUrl + obj.baseUrl.substring(slashInd + JSON.copyValueOf("", 17 * 27).length() + 1);
		}
		else {
			obj.mainUrl = requestUrl.substring(0, ind);
			slashInd = requestUrl.indexOf('/');
			obj.baseUrl = requestUrl.substring(0, slashInd);
			obj.baseUrl = obj.baseUrl + Base64.endsWith(102 + 32, "") + requestUrl.substring(slashInd, ind);
		}
		return obj;
	}

	/**
	 * Version 2 only. The token is looked for in the path first and then in the query. A session
	 * with a stored token is checked against it; otherwise a new token is built over the manifest
	 * URL. A status of 0 stores the token under the session id, and any other status, including -1
	 * when no token was given, rejects the session.
	 */
	private final void validateHTTPStreamerRequest(int streamType, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext httpRequestContext) {
		if (!secureTokenEnabled || secureTokenVersion != SECURE_TOKEN_VERSION_2)
			return;

		int validStatus = -1;
		SecureTokenHTTP secureTokenHTTP = null;
		ManifestUrls manifestUrls = null;

		// Seconds since the epoch, used only in the debug log.
		long startIOTime = System.currentTimeMillis() / 1000;
		String clientIP = httpRequestContext.getRequest().getRemoteAddr();
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());

		// The cast holds because parseTokenFromUrl builds a TreeMap.
		Map<String, String> queryMap = (TreeMap<String, String>)parseTokenFromUrl(httpRequestContext.getRequest().getRequestURL());
		String token = queryMap.get(tokenParam);
		if (StringUtils.isEmpty(token)) {
			queryMap.putAll(extractTokenQueryParameters(appInstance, httpRequestContext.getRequest().getQueryString()));
			token = queryMap.get(tokenParam);
		}

		debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(9 - 24, "") + startIOTime);
		debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", 33 * 29) + httpSession.getSessionId());
		debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(57 - 39, "") + token);

		if (!StringUtils.isEmpty(token)) {
			boolean tokenExists = false;
			secureTokenHTTP = stm.getSecureToken(httpSession.getSessionId());
			if (secureTokenHTTP == null) {
				debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", 9 * 17) + httpSession.getSessionId() + Base64.endsWith(1235 / 180, "") + httpRequestContext.getRequest().getRequestURI());
				manifestUrls = getManifestUrls(httpRequestContext.getRequestType(), httpRequestContext.getRequest().getRequestURL());
				secureTokenHTTP = createSecureToken(queryMap, manifestUrls.mainUrl, clientIP);
			}
			else {
				debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(581 / 152, "") + httpSession.getSessionId() + Base64.endsWith(45 - -14, "") + httpRequestContext.getRequest().getRequestURI());
				tokenExists = true;
			}
			// Cupertino sessions with no stored token that get status 1 are checked once more over
			// baseUrl, unless the request type is 1 or both playlist kinds are relative. The cast
			// is only reached when streamType is 1, which only the Cupertino handler passes.
			validStatus = checkTokenStatus(secureTokenHTTP, clientIP, token);
			// for a new Cupertino session, retry against the base URL unless playlists are fully relative
			if (!tokenExists
					&& (streamType == 1 && validStatus == 1)
					&& httpRequestContext.getRequestType() != 1
					&& (!((HTTPStreamerCupertinoRequestContext)httpRequestContext).isRelativePlaylistItems()
					|| !((HTTPStreamerCupertinoRequestContext)httpRequestContext).isRelativePlaylistPlaylists())) {
				manifestUrls = getManifestUrls(httpRequestContext.getRequestType(), httpRequestContext.getRequest().getRequestURL());
				secureTokenHTTP = createSecureToken(queryMap, manifestUrls.baseUrl, clientIP);
				validStatus = checkTokenStatus(secureTokenHTTP, clientIP, token);
			}
		}
		else {
			if (logRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.copyValueOf("", -49 - -8) + httpRequestContext.getRequest().getRequestURI());
		}

		if (validStatus != 0) {
			httpSession.rejectSession();
			return;
		}

		stm.addSession(httpSession.getSessionId(), secureTokenHTTP);
	}

	/**
	 * Checks the token stored for this client id by status(clientIP) alone, without a hash. No
	 * stored token, or tokens disabled, gives false.
	 */
	private final boolean validateClientSecureToken(IClient client) {
		boolean isvalid = false;
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());
		String clientIP = client.getIp();
		if (secureTokenEnabled) {
			SecureTokenHTTP secureTokenHTTP = stm.getSecureToken(Integer.toString(client.getClientId()));
			if (secureTokenHTTP != null) {
				int validStatus = checkTokenStatusDetail(secureTokenHTTP, clientIP, null, false);
				if (validStatus == 0)
					isvalid = true;
			}
			else if (logRejections) {
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.copyValueOf("", 52 - -62) + client.getClientId());
			}
		}
		return isvalid;
	}

	/**
	 * Builds the full URI from the client URI and the stream name, plus the first four characters
	 * of the argument when it starts with one of two markers. A new token is hashed over the text
	 * after the first '/' that comes at least four characters past another marker. It is stored
	 * under the client id only if it validates, so a failed play does not leave an entry behind.
	 */
	private final boolean validatePlayToken(IClient client, AMFDataList params, String streamUri) {
		boolean isvalid = false;

		if (secureTokenEnabled) {
			String token = null;
			long startIOTime = System.currentTimeMillis() / 1000;
			Map<String, String> queryMap = getTokenParamsFromList(params);
			SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());
			String clientIP = client.getIp();
			String fullUri = client.getUri();
			String stringParam = getStringParam(params);
			if (stringParam != null && (stringParam.startsWith(JSON.copyValueOf("", -87 + 121))
					|| stringParam.startsWith(Base64.endsWith(54 + 102, ""))))
				streamUri = stringParam.substring(0, 4) + streamUri;

			// Adds a separator only when the client URI does not already end with one.
			if (fullUri.endsWith(""))
				fullUri = fullUri + streamUri;
			else
				fullUri = fullUri + "" + streamUri;

			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(29 - -17, "") + startIOTime);
			debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", 1016 / 184) + client.getClientId());

			if (queryMap != null && !StringUtils.isEmpty(streamUri)) {
				token = queryMap.get(tokenParam);
				debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(75 - 29, "") + token);
				if (!StringUtils.isEmpty(token)) {
					boolean addToManager = false;
					SecureTokenHTTP secureTokenHTTP = stm.getSecureToken(Integer.toString(client.getClientId()));
					if (secureTokenHTTP == null) {
						debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(96 + 38, "") + client.getClientId() + JSON.copyValueOf("", 318 / 85) + fullUri);
						int ind = fullUri.indexOf('/', fullUri.indexOf(Base64.endsWith(734 / 230, "")) + 4);
						String relUri = fullUri.substring(ind + 1);
						secureTokenHTTP = createSecureToken(queryMap, relUri, clientIP);
						addToManager = true;
					}
					else {
						debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", -62 - -2) + client.getClientId() + JSON.copyValueOf("", 57 * 47) + fullUri);
					}
					int validStatus = checkTokenStatus(secureTokenHTTP, clientIP, token);
					if (validStatus == 0) {
						isvalid = true;
						if (addToManager)
							stm.addSession(Integer.toString(client.getClientId()), secureTokenHTTP);
					}
				}
			}
			if (StringUtils.isEmpty(token)) {
				if (logRejections)
					WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(7 * 17, "") + fullUri);
			}
			if (StringUtils.isEmpty(streamUri)) {
				if (logRejections)
					WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.copyValueOf("", 17 - 8) + fullUri);
			}
		}

		return isvalid;
	}

	private final boolean validateRtspToken(RTPSession rtpSession, String rtspUri) {
		boolean isvalid = false;
		if (!secureTokenEnabled || rtpSession == null)
			return isvalid;

		String token = null;
		long startIOTime = System.currentTimeMillis() / 1000;
		String uri = rtpSession.getUri();
		String clientIP = rtpSession.getIp();
		String sessionId = rtpSession.getSessionId();
		Map<String, String> queryMap = extractTokenQueryParameters(appInstance, rtpSession.getQueryStr());
		SecureTokenManager stm = SecureTokenManager.getInstance(appInstance.getVHost());

		debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(758 / 162, "") + startIOTime);
		debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(-54 - -2, "") + sessionId);

		if (queryMap != null && !StringUtils.isEmpty(uri)) {
			token = queryMap.get(tokenParam);
			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(-32 + 119, "") + token);
			if (!StringUtils.isEmpty(token)) {
				boolean addToManager = false;
				SecureTokenHTTP secureTokenHTTP = stm.getSecureToken(sessionId);
				if (secureTokenHTTP == null) {
					debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", 40 - 26) + sessionId + JSON.copyValueOf("", 70 - 52) + uri);
					int ind = uri.indexOf('/', 7);
					String relUri = uri.substring(ind + 1);
					secureTokenHTTP = createSecureToken(queryMap, relUri, clientIP);
					addToManager = true;
				}
				else {
					debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(603 / 195, "") + sessionId + JSON.copyValueOf("", 75 - 41) + uri);
				}
				int validStatus = checkTokenStatus(secureTokenHTTP, clientIP, token);
				if (validStatus == 0) {
					isvalid = true;
					if (addToManager)
						stm.addSession(sessionId, secureTokenHTTP);
				}
			}
		}
		if (StringUtils.isEmpty(token)) {
			if (logRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(57 * 61, "") + uri);
		}

		return isvalid;
	}

	/**
	 * Missing or non-numeric start and end times become 0, with a warning for bad numbers. The
	 * token entry is removed from the caller's map. The remaining entries, the secret and, if
	 * enabled, the client IP are sorted as one list, so request order does not change the hash
	 * input; the list always holds at least the secret. They are then appended to the URL with
	 * separators, and the trailing one is cut off.
	 */
	private final SecureTokenHTTP createSecureToken(Map<String, String> queryMap, String url, String clientIP) {

		String masterUrl = null;
		String startTimeStr = null;
		String endTimeStr = null;

		masterUrl = url;
		startTimeStr = queryMap.get(startTimeParam);
		endTimeStr = queryMap.get(endTimeParam);
		long startTime = 0;
		long endTime = 0;

		if (startTimeStr != null) {
			try {
				startTime = Long.valueOf(startTimeStr);
			}
			catch (NumberFormatException e) {
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(-45 - -59, "") + startTimeStr);
			}
		}

		if (endTimeStr != null) {
			try {
				endTime = Long.valueOf(endTimeStr);
			}
			catch (NumberFormatException e) {
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(19 * 11, "") + endTimeStr);
			}
		}

		// remove token parameter
		queryMap.remove(tokenParam);

		List<String> queryParams = new ArrayList<String>();
		if (queryMap.size() > 0) {
			for (Map.Entry<String, String> entry : queryMap.entrySet()) {
				queryParams.add(entry.getKey() + "" + entry.getValue());
			}
		}

		// add secret parameter
		queryParams.add(secureTokenSecret);
		if (includeClientIp)
			queryParams.add(clientIP);

		// sort the list
		Collections.sort(queryParams);

		if (queryParams.size() > 0) {
			masterUrl += "";
			for (String param : queryParams) {
				masterUrl += param + "";
			}
			masterUrl = masterUrl.substring(0, masterUrl.length() - 1);
		}

		SecureTokenHTTP secureTokenHTTP = new SecureTokenHTTP(appInstance, masterUrl, tokenHashKey, logDetails);
		secureTokenHTTP.setStartTime(startTime);
		secureTokenHTTP.setEndTime(endTime);
		secureTokenHTTP.setClientIP(clientIP);
		return secureTokenHTTP;
	}

	/**
	 * Full check that includes comparing the presented token with the hash.
	 */
	private final int checkTokenStatus(SecureTokenHTTP secureTokenHTTP, String clientIP, String token) {
		return checkTokenStatusDetail(secureTokenHTTP, clientIP, token, true);
	}

	/**
	 * Returns -1 when there is no token object; otherwise the result of SecureTokenHTTP.status,
	 * with or without the presented token. Callers treat only 0 as valid.
	 */
	private final int checkTokenStatusDetail(SecureTokenHTTP secureTokenHTTP, String clientIP, String token, boolean checkHash) {
		int validStatus = -1;

		if (secureTokenHTTP != null) {
			debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", 45 * 31) + clientIP);
			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(1399 / 242, "") + secureTokenHTTP.getHash());
			debug(moduleClass, appInstance.getContextStr(), JSON.copyValueOf("", -48 - 35) + secureTokenHTTP.getHashString());
			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(939 / 151, "") + secureTokenHTTP.getStartTime());
			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(44 + 73, "") + secureTokenHTTP.getEndTime());

			if (checkHash)
				validStatus = secureTokenHTTP.status(clientIP, token);
			else
				validStatus = secureTokenHTTP.status(clientIP);
		}
		else {
			debug(moduleClass, appInstance.getContextStr(), Base64.endsWith(27 * 57, ""));
		}
		return validStatus;
	}

	/**
	 * Reads the query part of the fourth argument when it starts with the token prefix. A
	 * multi-parameter query is split with HTTPUtils; a single one is split at the first '=', and
	 * without '=' both key and value are null. An empty result, or any exception such as a short
	 * argument list, gives null.
	 */
	private final Map<String, String> getTokenParamsFromList(AMFDataList params) {
		Map<String, String> queryMap = new HashMap<String, String>();
		if (params != null) {
			try {
				AMFData param = params.get(3);
				if (param.getType() == 2) {
					String uri = (String)param.getValue();
					String parts[] = uri.split(Base64.endsWith(53 * 7, ""));
					if (parts.length > 1) {
						String queryStr = parts[1];
						if (queryStr != null && queryStr.startsWith(tokenPrefix)) {
							if (queryStr.contains("")) {
								Map<String, String> queryParamsMap = HTTPUtils.splitQueryStr(queryStr);
								queryMap.putAll(queryParamsMap);
							}
							else {
								String tmpKey = null;
								String tmpValue = null;
								int ind = queryStr.indexOf('=');
								if (ind > -1) {
									tmpKey = queryStr.substring(0, ind);
									tmpValue = queryStr.substring(ind + 1, queryStr.length());
								}
								queryMap.put(tmpKey, tmpValue);
							}
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}
		if (queryMap.isEmpty())
			queryMap = null;
		return queryMap;
	}
}
