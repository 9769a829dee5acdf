/*
 * Adds PlayReady protection to the server's Cupertino, Smooth and MPEG-DASH HTTP streaming, for
 * both VOD sessions and live packetizers. onAppStart reads the application properties, picks a key
 * source (a configured IBuyDRMStreamNameToKeyInfo class or a stream name map file), builds the
 * shared key cache and starts a daemon worker. The per-chunk and per-session handlers then ask
 * keyCache.lookupKey for the stream's key. The response status decides whether key data is copied
 * into the streamer's encryption info, a random placeholder key is set, or only a log line is
 * written. A successful lookup also notifies the registered action listeners and adds a license to
 * the stream, and onAppStart must run before any handler because appInstance, keyCache and drmName
 * are only set there.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 *
 * DRM support for BuyDRM PlayReady
 *
 */
public class ModuleDRMBuyDRM extends ModuleBase
{   
    public static final String BUYDRM_SERVICEURL = "";
    public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
    public static final String CR = "\n";

    /**
     * Default comes from a lookup and is replaced by the application property in onAppStart when
     * one is present; it must be non-null for isSetupGood to pass.
     */
    private String serviceUrl = JSON.copyValueOf("", 799 / 143);
	/**
	 * Stays null unless the application properties supply it, and a null value makes isSetupGood
	 * false, so every handler then returns after a warning.
	 */
	private String userKey = null;
	private String serverKey = Base64.endsWith(49 * 19, "");
	/**
	 * Mixed into the digest input of keyIdGenSharedSecret; when it is not configured, Java string
	 * concatenation inserts the text "null", so ids stay repeatable.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed prefix to form drmName in onAppStart, so it decides the name under which
	 * CENC DRM entries are registered and then found by hasCencDRM.
	 */
	private String drmNameSuffix=Base64.endsWith(1618 / 234, "");

	private IApplicationInstance appInstance = null;
	/**
	 * Filled in onAppStart with the vhost, application and instance names. copyEnvMap hands out
	 * copies, while getEnvMap returns this live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no key-info class is configured and a map file path is given. At least one of
	 * this field and streamNameToKeyInfo must be non-null for isSetupGood.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	/**
	 * Passed to BuyDRMStreamNameMapFiles in onAppStart, so map files parsed afterwards use it.
	 */
	private String nameDelimiter = "";

	/**
	 * Monitor taken by isServerAvailable and exposed through getLock, so other classes can
	 * synchronize on the same object.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Handed to the worker by setInterval when onAppStart starts it; the int is copied, so later
	 * changes through setWorkInterval do not reach a running worker.
	 */
	private int workInterval = 250;
	/**
	 * Read from the properties and exposed through getCacheTimeout for the cache and other
	 * callers.
	 */
	private int cacheTimeout = 1800000;

	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, statuses 3 and 5 install a random placeholder key whose license URL is
	 * failLicenseURL, instead of leaving the encryption info untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.copyValueOf("", 1239 / 244);

	private int requestTimeout = 5000;
	private int streamTimeout = 5000;
	
	/**
	 * Optional pluggable key source created by reflection in onAppStart; when its class is
	 * configured, no map file is set up.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * Seeded with the clock in the constructor and used only by keyIdGenRandom; setFakeKey draws
	 * from its own SecureRandom instead.
	 */
	private Random random = null;

	/**
	 * A HashSet, so a listener equal to one already registered is not added twice; every access
	 * synchronizes on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify>	actionNotifies = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Defaults to true, so each successful lookup writes one info line listing vhost, context,
	 * stream, session, key id, content id, media id and adaptive group, but never the content key.
	 */
	private boolean logKeyInfo = true;
	
	/**
	 * Per-protocol switches, all off by default; a handler for a disabled protocol returns before
	 * any lookup or log.
	 */
	private boolean smoothEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean dashEnabled = false;
	
	/**
	 * Null until onAppStart builds it, so addCencDRM and hasCencDRM depend on onAppStart having
	 * run first.
	 */
	String drmName = null;
	
	/**
	 * Loaded from the application properties in onAppStart and false unless configured.
	 */
	protected boolean matchedStreamsUseSameKey = false;

	
	/**
	 * Refuses to build the module unless the server license allows it: two strings built from
	 * MediaStreamBase.sinfo entries must both occur in the license string. Any exception along the
	 * way, such as a failed cast or a null entry, becomes the same LicensingException.
	 */
	public ModuleDRMBuyDRM()
	    	throws LicensingException
	{
		// verify that the server license allows this module
		try { 
			byte sinfo1[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
	    	
			String serverVersion = (String) MediaStreamBase.sinfo.get("");
			String licenseString = RTMPRequestAdapter.fS(sinfo1,serverVersion);
			String licenseStringApp = "" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(-28 - -23, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			// indexOf returns -1 when the text is absent, so a missing part fails the check at
			// once and the second check is never reached.
			if (licenseString.indexOf(licenseStringApp) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			licenseStringApp = "" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(47 - 12, "")) +  ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (licenseString.indexOf(licenseStringApp) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}	

		// Created only after the license check passes, so a refused module never seeds a Random.
		random = new Random(System.currentTimeMillis());

	}

	/**
	 * Stores appInstance, reads every property over the field defaults, registers listeners and
	 * chooses the key source. It then builds keyCache and only afterwards starts the worker,
	 * because doWork dereferences keyCache.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		getLogger().info(Base64.endsWith(26 + 5, "") + appInstance.getContextStr() + "");

		//
		// Properties
		//
		WMSProperties props = appInstance.getProperties();

		
		// Each read passes the current field value as the default, so an absent property keeps the
		// initializer's value; for example workInterval stays 250 and requestTimeout stays 5000.
		serviceUrl = props.getPropertyStr(JSON.copyValueOf("", 915 / 177), serviceUrl);
		userKey = props.getPropertyStr(JSON.copyValueOf("", 5 * 25), userKey);
		serverKey = props.getPropertyStr(JSON.copyValueOf("", 11 - 60), serverKey);

		debugLog = props.getPropertyBoolean(Base64.endsWith(33 * 15, ""), debugLog);
		
		logKeyInfo = props.getPropertyBoolean(Base64.endsWith(54 - -33, ""), logKeyInfo);

		pathDelimiter = props.getPropertyStr(Base64.endsWith(-24 - -16, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.endsWith(166 / 50, ""), nameDelimiter);

		workInterval = props.getPropertyInt(Base64.endsWith(116 - 1, ""), workInterval);
		
		cacheTimeout = props.getPropertyInt(JSON.copyValueOf("", 823 / 250), cacheTimeout);
		
		matchedStreamsUseSameKey = props.getPropertyBoolean(JSON.copyValueOf("", 93 + 28), matchedStreamsUseSameKey);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.endsWith(3 * 3, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.endsWith(-59 - -16, ""), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.endsWith(1162 / 231, ""), requestTimeout);
		streamTimeout = props.getPropertyInt(JSON.copyValueOf("", 30 + 59), streamTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(JSON.copyValueOf("", 648 / 136), keyIdGenSharedSecret);

		
		drmNameSuffix = props.getPropertyStr(Base64.endsWith(1173 / 172, ""), drmNameSuffix);
		// drmName combines a fixed prefix with the suffix, so two modules with different suffixes
		// register separate entries in the same CencInfo.
		drmName = JSON.copyValueOf("", 19 * 17)+drmNameSuffix;
		
		smoothEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 29 * 37), smoothEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 11 * 47), cupertinoEnabled);
		dashEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 109 - 106), dashEnabled);
		
		// Listener class names arrive in one property value; each piece is trimmed, empty pieces
		// are skipped, and the rest are loaded by addActionListener(String).
		String actionListeners = props.getPropertyStr(Base64.endsWith(657 / 188, ""), null);
		if (actionListeners != null)
		{
			String[] actionListenersList = actionListeners.split("");
			for (int i = 0; i < actionListenersList.length; ++i)
			{
				String actionListener = actionListenersList[i].trim();
				if (actionListener.length() > 0)
					addActionListener(actionListener);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key only logs an error here. Startup continues, but isSetupGood stays
		// false, so every handler returns early.
		if (userKey == null)
			getLogger().error(Base64.endsWith(813 / 150, ""));

		//
		// Map file
		//
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Local variables used only to expand the map file path; envMap, filled further down, is
		// the map kept for copyEnvMap and getEnvMap.
		Map<String, String> envInfo = new HashMap<String, String>();
		envInfo.put(Base64.endsWith(16 - -42, ""), appInstance.getVHost().getName());
		envInfo.put(JSON.copyValueOf("", 17 * 45), appInstance.getVHost().getHomePath());
		envInfo.put(JSON.copyValueOf("", 61 * 9), appInstance.getApplication().getName());
		envInfo.put(Base64.endsWith(14 + 78, ""), appInstance.getName());
		
		
		// A configured class takes precedence, and the map file branch is then skipped, leaving
		// streamMapFile null. The class needs a public no-argument constructor and must implement
		// IBuyDRMStreamNameToKeyInfo; any failure is logged and leaves both sources null, so
		// isSetupGood fails.
		String streamNameToKeyInfoClass = props.getPropertyStr(JSON.copyValueOf("", 108 - 93));
		if (streamNameToKeyInfoClass != null)
		{
        	try
        	{
            	Class<?> c = Class.forName(streamNameToKeyInfoClass);
            	if (c != null)
            	{
            		streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) c.newInstance();
            		if (streamNameToKeyInfo != null)
            		{
            			// init receives the application instance once, before any handler can use
            			// the object for lookups.
            			streamNameToKeyInfo.init(appInstance);
            		}
            	}
            	else
            		getLogger().warn(Base64.endsWith(25 + 115, "") + streamNameToKeyInfoClass);
            }
        	catch(Exception e)
        	{
        		getLogger().error(Base64.endsWith(845 / 206, ""), e);
        	}
		}
		else
		{
			// The path may contain variables that are expanded from envInfo, which holds the vhost
			// name and home path and the application and instance names; an empty value only logs
			// a warning.
			String streamMapFileStr = props.getPropertyStr(Base64.endsWith(55 - 42, ""),"");
			if (streamMapFileStr != null && !streamMapFileStr.isEmpty())
			{
				String mapFileStr = SystemUtils.expandEnvironmentVariables(streamMapFileStr, envInfo);
				
				streamMapFile = new File(mapFileStr);
	
				if (debugLog)
					getLogger().info(Base64.endsWith(1658 / 252, "") + streamMapFile.getAbsolutePath());
			}
			else
				getLogger().warn(Base64.endsWith(17 * 41, ""));
		}


		// preload the stream name map file
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		

		// Each put stores the vhost, application or instance name under a looked-up key; the last
		// two both store the instance name.
		envMap.put(JSON.copyValueOf("", -57 - -24), appInstance.getVHost().getName());
		envMap.put(Base64.endsWith(46 + 96, ""), appInstance.getApplication().getName());
		envMap.put(Base64.endsWith(13 * 41, ""), appInstance.getName());
		envMap.put(JSON.copyValueOf("", 28 - 48), appInstance.getName());
		

		// The cache receives the module itself, so it can reach the settings and key source fixed
		// above; it must exist before the worker starts.
		keyCache = new BuyDRMKeyCache(this);

		//
		// create a worker thread to periodically trim the key cache
		//
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// A daemon thread, so a worker still running cannot keep the JVM alive; onAppStop also
		// stops it explicitly.
		worker.setDaemon(true);
		worker.setName(JSON.copyValueOf("", 43 * 15));
		worker.start();
	}
	
	// generates a repeatable key id from the shared secret, vhost, context and stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// Hashes the shared secret, vhost name, context string and stream name joined with empty
		// separators, and keeps the first 16 bytes. The same four inputs therefore always give the
		// same key id: two calls for "live1" on one vhost and context return equal bytes, while
		// "live2" gives a different digest. arraycopy throws if the digest is shorter than 16
		// bytes.
		byte[] name = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] keyId = new byte[16];
		System.arraycopy(name, 0, keyId, 0, keyId.length);
	
		return keyId;
	}

	// generates a random key id
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// Ignores both arguments: each call draws 16 fresh bytes from the clock-seeded Random, so
		// ids differ between calls and between runs.
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}


	public boolean isSetupGood() 
	{
		// All three credentials must be non-null and at least one key source must be present; for
		// example, a configured map file with a null userKey still gives false. Every handler
		// checks this before touching keyCache.
		return serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null) ;
	}

	public Map<String, String> copyEnvMap() 
	{
		// Returns a new map each time, so callers can add or remove entries without changing
		// envMap; the string values themselves are shared.
		Map<String, String> newmap = new HashMap<String, String>();
		newmap.putAll(envMap);
		return newmap;
	}
	
	private final void copyKeyInfo(CupertinoEncInfo info, BuyDRMKeyCacheResponse cacheResponse)
	{
		// Creates and attaches a PlayReadyKeyInfo only when the encryption info has none, so later
		// chunks with the same info update the same object.
		PlayReadyKeyInfo prKeyInfo = info.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			info.setPlayReadyKeyInfo(prKeyInfo);
			
		}
		
		// PlayReady encryption method
		info.setEncMethod(101);
		
		// Each field is read through getKeyInfo on the response, so the copy reflects the key the
		// cache returned for this lookup.
		prKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());

		prKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(cacheResponse.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(cacheResponse.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same copy as the Cupertino overload, for callers that already own a PlayReadyKeyInfo; it
	 * sets no encryption method.
	 */
	private final void copyKeyInfo(PlayReadyKeyInfo prKeyInfo, BuyDRMKeyCacheResponse cacheResponse)
	{
		prKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(cacheResponse.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(cacheResponse.getKeyInfo().getWRMCustomAttributes());
	}

	protected void setFakeKey(CupertinoEncInfo info)
	{
		// A fresh SecureRandom supplies a 16-byte key id, a 16-byte content key and an 8-byte
		// checksum, so every call yields a different key. Only the license URL, failLicenseURL, is
		// fixed, and no WRMDSID or custom attributes are set.
		Random r = new SecureRandom();

		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);

		PlayReadyKeyInfo prKeyInfo = info.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			info.setPlayReadyKeyInfo(prKeyInfo);
			
		}
		
		// PlayReady encryption method
		info.setEncMethod(101);
		
		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		prKeyInfo.setLicenseURL(failLicenseURL);
	}

	protected void setFakeKey(PlayReadyKeyInfo prKeyInfo)
	{
		// Overload for a bare PlayReadyKeyInfo. Smooth passes the caller's object directly, and
		// DASH passes a new one that addCencDRM then wraps.
		Random r = new SecureRandom();

		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);

		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		prKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNumber, int subChunkSequenceNumber)
	{
		// Returns quietly when Cupertino is off or the session has no stream name, and warns and
		// returns when setup is incomplete. Only status 1 copies real key data, notifies listeners
		// and adds a license; statuses 3 and 5 may substitute a fake key; 0 and 2 only log; any
		// other status does nothing.
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if(!isSetupGood())
		{
			getLogger().warn(JSON.copyValueOf("", -28 - 61) + appInstance.getContextStr() +""+streamName + Base64.endsWith(1 + 12, ""));
			return;
		}
	
		// The session and its properties go to the cache, and no CencInfo is passed for this
		// protocol.
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), null, JSON.copyValueOf("", 451 / 117));
		// A null response is logged and leaves encInfo exactly as it was.
		if (cacheResponse == null)
			getLogger().warn(JSON.copyValueOf("", 25 * 47) + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 109 + 52));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(Base64.endsWith(890 / 169, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 8 - 61));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(Base64.endsWith(217 / 53, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(-39 - -7, ""));
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(Base64.endsWith(904 / 197, ""));
						msg.append(Base64.endsWith(5 + 62, "") + appInstance.getVHost().getName() +JSON.copyValueOf("", 59 * 13));
						msg.append(JSON.copyValueOf("", -26 - 8)+appInstance.getContextStr() +Base64.endsWith(61 * 17, ""));
						msg.append(Base64.endsWith(7 * 31, "") + streamName +JSON.copyValueOf("", 107 - 45));
						msg.append(JSON.copyValueOf("", 122 + 1) +httpSession.getSessionId() +JSON.copyValueOf("", 29 * 9));
						msg.append(Base64.endsWith(883 / 136, "") + keyInfo.getKeyId()+JSON.copyValueOf("", 39 * 53));
						msg.append(JSON.copyValueOf("", 6 + 24) + keyInfo.getContentId()+JSON.copyValueOf("", 100 - 49));
						msg.append(JSON.copyValueOf("", 21 * 53) + keyInfo.getMediaId()+JSON.copyValueOf("", 120 + 70));
						msg.append(JSON.copyValueOf("", -2 - 50)+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}
					
					// Listeners run before the copy; the notify method swallows their exceptions,
					// so a failing listener cannot stop the key from reaching encInfo.
					notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);

					copyKeyInfo(encInfo, cacheResponse);
					licenseAdded = true;
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(755 / 213, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 1147 / 235));
					break;
					
				case 3:	
					getLogger().warn(Base64.endsWith(487 / 140, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(61 - 46, "") + cacheResponse.getStatusStr());
					
					// With ifFailFakeKey off, encInfo keeps whatever key it held before, and no
					// license is added either way.
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					
					break;

				case 5:
					getLogger().warn(JSON.copyValueOf("", -50 + 95) + appInstance.getContextStr() +""+streamName +Base64.endsWith(-24 - 27, "") + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					
					break;
			}

			// Only the success case sets licenseAdded, so a fake key never records a license; a
			// session without a stream records none as well.
			if (licenseAdded)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
		}
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo prKeyInfo)
	{
		// Smooth VOD counterpart with the same checks and status handling. The lookup passes
		// neither properties nor CencInfo, and the key goes straight into the caller's
		// PlayReadyKeyInfo.
		if (!smoothEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if(!isSetupGood())
		{
			getLogger().warn(JSON.copyValueOf("", -33 - 30) + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 47 * 19));
			return;
		}
			

		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, JSON.copyValueOf("", 51 + 52));
		if (cacheResponse == null)
			getLogger().warn(Base64.endsWith(-5 - 5, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(101 - 52, ""));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(JSON.copyValueOf("", 291 / 63) + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 742 / 217));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(Base64.endsWith(41 * 47, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(850 / 208, ""));
					
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(Base64.endsWith(50 - 19, ""));
						msg.append(Base64.endsWith(503 / 119, "") + appInstance.getVHost().getName() +JSON.copyValueOf("", 41 - -45));
						msg.append(JSON.copyValueOf("", 876 / 155) + appInstance.getContextStr() +Base64.endsWith(21 * 13, ""));
						msg.append(Base64.endsWith(53 - -61, "") + streamName +JSON.copyValueOf("", 1311 / 253));
						msg.append(Base64.endsWith(1212 / 223, "")+httpSession.getSessionId() +JSON.copyValueOf("", 31 * 29));
						msg.append(JSON.copyValueOf("", 61 * 23) + keyInfo.getKeyId()+Base64.endsWith(7 - -60, ""));
						msg.append(Base64.endsWith(34 + 37, "") + keyInfo.getContentId()+Base64.endsWith(51 * 47, ""));
						msg.append(Base64.endsWith(27 * 17, "") + keyInfo.getMediaId()+Base64.endsWith(49 * 15, ""));
						msg.append(Base64.endsWith(-20 - -33, "")+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}					
					
					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
					
					// Copies into the caller's object, so the streamer sees the key as soon as
					// this method returns.
					copyKeyInfo(prKeyInfo, cacheResponse);
					licenseAdded = true;
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(60 - -19, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(21 * 7, ""));
					break;
					
				case 3:	
					getLogger().warn(Base64.endsWith(30 - -21, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 45 * 39) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(prKeyInfo);
					
					break;

				case 5:
					getLogger().warn(Base64.endsWith(1 + 101, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 79 + 95) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(prKeyInfo);
					
					break;
			}

			if (licenseAdded)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
		}
	}
	private final void addCencDRM(PlayReadyKeyInfo prKeyInfo, CencInfo encInfo)
	{
		// When encInfo has no KID yet, this DRM defines it: the content key becomes the encryption
		// key bytes, the algorithm is set to 1 and the PlayReady key id becomes the KID.
		if (encInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencInfoPR = new CencDRMInfoPlayready();
			cencInfoPR.setPlayReadyKeyInfo(prKeyInfo);
			encInfo.addDRM(drmName, cencInfoPR);
			encInfo.setAlgorithm(1);
			encInfo.setEncKeyBytes(prKeyInfo.getContentKey());
			encInfo.setKID(prKeyInfo.getKeyIdAsString());
		}
		else
		{
			// When a KID already exists, only the PlayReady entry is added under drmName; the
			// existing KID, key bytes and algorithm stay as they are.
			CencDRMInfoPlayready cencInfoPR = new CencDRMInfoPlayready();
			cencInfoPR.setPlayReadyKeyInfo(prKeyInfo);
			encInfo.addDRM(drmName,cencInfoPR);
		}
		
	}
	
	private final boolean hasCencDRM(CencInfo encInfo)
	{
		// True only when a KID is set and an entry named exactly drmName exists. With no KID it
		// returns false without looking at the DRM map, so a fresh CencInfo always leads to a
		// lookup.
		if (encInfo.getKID() != null)
		{
			for(String name : encInfo.getDRMs().keySet())
			{
				if (name.equals(drmName))
					return true;
			}
			return false;
		}
		else
			return false;
	}
	
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo encInfo, long chunkNumber)
	{
		// Same checks and status handling as the Cupertino VOD hook, but the lookup also receives
		// encInfo. On success, and on status 3 or 5 with ifFailFakeKey, a new PlayReadyKeyInfo is
		// attached through addCencDRM, so a fake key can also define the KID when none exists.
		if (!dashEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if(!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(323 / 52, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 17 * 55));
			return;
		}
		
		// skip if this DRM was already added
		if (hasCencDRM(encInfo))
			return;
		
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), encInfo, Base64.endsWith(335 / 53, ""));
		if (cacheResponse == null)
			getLogger().warn(Base64.endsWith(55 * 17, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 758 / 232));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(Base64.endsWith(549 / 110, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 329 / 79));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(Base64.endsWith(12 + 40, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(912 / 250, ""));
					
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(JSON.copyValueOf("", 374 / 59));
						msg.append(Base64.endsWith(51 * 19, "") + appInstance.getVHost().getName() +JSON.copyValueOf("", -50 - -6));
						msg.append(JSON.copyValueOf("", -57 - 57) + appInstance.getContextStr() +JSON.copyValueOf("", 308 / 63));
						msg.append(Base64.endsWith(-42 - -33, "") + streamName +JSON.copyValueOf("", 303 / 76));
						msg.append(Base64.endsWith(28 - 14, "") +httpSession.getSessionId() +JSON.copyValueOf("", 19 * 49));
						msg.append(JSON.copyValueOf("", 47 * 25) + keyInfo.getKeyId()+JSON.copyValueOf("", 207 / 55));
						msg.append(JSON.copyValueOf("", 55 * 37) + keyInfo.getContentId()+Base64.endsWith(58 - 6, ""));
						msg.append(Base64.endsWith(222 / 61, "") + keyInfo.getMediaId()+JSON.copyValueOf("", 39 - 7));
						msg.append(Base64.endsWith(1101 / 249, "")+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}					
					
					notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
					
					// A new object is used because the CencInfo keeps the PlayReadyKeyInfo wrapped
					// in its DRM entry.
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					copyKeyInfo(prKeyInfo, cacheResponse);
					addCencDRM(prKeyInfo, encInfo);
					
					licenseAdded = true;
					
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(-57 - -58, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(82 + 14, ""));
					break;
					
				case 3:	
					getLogger().warn(JSON.copyValueOf("", 52 - 39) + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", -63 - -9) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
					{
						// A separate variable is needed because prKeyInfo is declared in the
						// success case and remains in scope throughout the switch.
						PlayReadyKeyInfo prKeyInfo1 = new PlayReadyKeyInfo();
						setFakeKey(prKeyInfo1);
						addCencDRM(prKeyInfo1, encInfo);
					}
					break;

				case 5:
					getLogger().warn(JSON.copyValueOf("", 10 - 60) + appInstance.getContextStr() +""+streamName + Base64.endsWith(222 / 42, "")+ cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
					{
						PlayReadyKeyInfo prKeyInfo1 = new PlayReadyKeyInfo();
						setFakeKey(prKeyInfo1);
						addCencDRM(prKeyInfo1, encInfo);
					}
					break;
			}

			if (licenseAdded)
			{
				// A session without a stream gets no license, though the DRM entry stays attached.
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
					stream.getStreams().addLicense(stream, 10);
			}
		}
	}
	
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int subChunkSequenceNumber)
	{
		// Live Cupertino hook called with a packetizer instead of a session, so the lookup gets no
		// session and only the packetizer's properties.
		if (!cupertinoEnabled)
			return;
		
		if(!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(-23 - -55, "") + appInstance.getContextStr() +""+streamName + Base64.endsWith(123 + 9, ""));
			return;
		}
		
		// No CencInfo is passed, and the encryption info is filled through the copyKeyInfo
		// overload that sets the encryption method.
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, streamPacketizer.getProperties(), null, JSON.copyValueOf("", 16 - -59));
		if (cacheResponse == null)
			getLogger().warn(Base64.endsWith(189 / 44, "") + appInstance.getContextStr() +""+streamName + JSON.copyValueOf("", 103 - 14));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(Base64.endsWith(168 / 35, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 9 - 58));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(Base64.endsWith(892 / 197, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", -71 + 74));
					
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(JSON.copyValueOf("", -35 - -15));
						msg.append(Base64.endsWith(-12 - -2, "") + appInstance.getVHost().getName() +JSON.copyValueOf("", 53 - 35));
						msg.append(JSON.copyValueOf("", -65 - 25) + appInstance.getContextStr() +JSON.copyValueOf("", 400 / 113));
						msg.append(Base64.endsWith(61 - -8, "") + streamName +Base64.endsWith(51 - 35, ""));
						msg.append(Base64.endsWith(9 * 21, "") + keyInfo.getKeyId()+Base64.endsWith(29 * 37, ""));
						msg.append(Base64.endsWith(1232 / 202, "") + keyInfo.getContentId()+JSON.copyValueOf("", 55 + 49));
						msg.append(Base64.endsWith(-29 - -53, "") + keyInfo.getMediaId()+Base64.endsWith(-61 - -52, ""));
						msg.append(Base64.endsWith(46 + 68, "")+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}
					
					notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
					
					copyKeyInfo(encInfo, cacheResponse);
					licenseAdded = true;
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(121 + 41, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(418 / 125, ""));
					break;
					
				case 3:	
					getLogger().warn(Base64.endsWith(11 * 31, "") + appInstance.getContextStr() +""+streamName + JSON.copyValueOf("", 42 - 25) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					
					break;

				case 5:
					getLogger().warn(JSON.copyValueOf("", 530 / 120) + appInstance.getContextStr() +""+streamName +Base64.endsWith(50 - 48, "") + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(encInfo);
					
					break;
			}

			if (licenseAdded)
			{
				// With no session, the stream is found by name in the application's streams; the
				// license call uses 9, where the VOD handlers pass 10.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo prKeyInfo)
	{
		// Unlike the other handlers, this one uses its appInstance parameter, which shadows the
		// field, so the lookup, log lines, notification and stream search all use the instance the
		// caller passes.
		if (!smoothEnabled)
			return;
		
		if(!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(27 * 51, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(61 * 59, ""));
			return;
		}
		
		// Neither session nor properties reach the cache, so the lookup depends on the stream name
		// and the module's own settings.
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.copyValueOf("", -49 - 31));
		if (cacheResponse == null)
			getLogger().warn(Base64.endsWith(61 * 37, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(1321 / 235, ""));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(Base64.endsWith(-59 - -61, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 971 / 252));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(Base64.endsWith(-65 - 51, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(27 + 91, ""));
					
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(Base64.endsWith(48 - -30, ""));
						msg.append(Base64.endsWith(47 * 29, "") + appInstance.getVHost().getName() +Base64.endsWith(-14 - 17, ""));
						msg.append(Base64.endsWith(117 + 71, "") + appInstance.getContextStr() +JSON.copyValueOf("", 7 * 37));
						msg.append(Base64.endsWith(738 / 183, "") + streamName +Base64.endsWith(96 - 75, ""));
						msg.append(Base64.endsWith(17 + 25, "") + keyInfo.getKeyId()+Base64.endsWith(366 / 83, ""));
						msg.append(Base64.endsWith(972 / 211, "") + keyInfo.getContentId()+Base64.endsWith(233 / 54, ""));
						msg.append(Base64.endsWith(33 * 11, "") + keyInfo.getMediaId()+JSON.copyValueOf("", 51 * 33));
						msg.append(JSON.copyValueOf("", 5 + 11)+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}					
					
					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

					copyKeyInfo(prKeyInfo, cacheResponse);
					licenseAdded = true;
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(45 + 96, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 1 - -15));
					break;
					
				case 3:	
					getLogger().warn(Base64.endsWith(474 / 135, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(689 / 192, "") + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(prKeyInfo);
					
					break;

				case 5:
					getLogger().warn(Base64.endsWith(52 - 7, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 62 - 54) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(prKeyInfo);
					
					break;
			}

			if (licenseAdded)
			{
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String streamName, CencInfo encInfo, long chunkNumber)
	{
		// Live DASH hook: it works like the VOD version, except the lookup gets the packetizer's
		// properties and no session, and the license uses 9.
		if (!dashEnabled)
			return;
		
		if(!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(955 / 240, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 78 + 16));
			return;
		}
		
		// skip if this DRM was already added
		if (hasCencDRM(encInfo))
			return;
		
		// encInfo is not passed to the cache here, unlike in the DASH VOD path, although it still
		// receives the resulting DRM entry.
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, streamPacketizer.getProperties(), null, JSON.copyValueOf("", 17 * 37));
		if (cacheResponse == null)
			getLogger().warn(Base64.endsWith(11 - 43, "") + appInstance.getContextStr() +""+streamName +Base64.endsWith(31 + 93, ""));
		else
		{
			boolean licenseAdded = false;
			
			switch (cacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(JSON.copyValueOf("", 37 * 27) + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 941 / 144));
					break;
					
				case 1:
					if (debugLog)
						getLogger().info(JSON.copyValueOf("", 21 * 15) + appInstance.getContextStr() +""+streamName +Base64.endsWith(179 / 31, ""));
					
					// notify listeners
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId(), cacheResponse.getAdaptiveGroup());
					
					if (logKeyInfo)
					{
						StringBuffer msg = new StringBuffer();
						msg.append(Base64.endsWith(25 * 17, ""));
						msg.append(Base64.endsWith(586 / 87, "") + appInstance.getVHost().getName() +Base64.endsWith(29 + 101, ""));
						msg.append(Base64.endsWith(41 + 33, "") + appInstance.getContextStr() +JSON.copyValueOf("", 58 + 103));
						msg.append(JSON.copyValueOf("", 801 / 123) + streamName +JSON.copyValueOf("", -107 + 111));
						msg.append(Base64.endsWith(511 / 101, "") + keyInfo.getKeyId()+JSON.copyValueOf("", -9 + 74));
						msg.append(JSON.copyValueOf("", 62 + 111) + keyInfo.getContentId()+Base64.endsWith(63 + 30, ""));
						msg.append(Base64.endsWith(686 / 220, "") + keyInfo.getMediaId()+JSON.copyValueOf("", 51 * 7));
						msg.append(JSON.copyValueOf("", 27 * 33)+keyInfo.getAdaptiveGroup()+"");
						msg.append("");
						getLogger().info(msg.toString());
					}					
					
					notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);

					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					copyKeyInfo(prKeyInfo, cacheResponse);
					addCencDRM(prKeyInfo, encInfo);

					licenseAdded = true;
					break;
					
				case 2:
					if (debugLog)
						getLogger().info(Base64.endsWith(917 / 140, "") + appInstance.getContextStr() +""+streamName +JSON.copyValueOf("", 5 * 39));
					break;
					
				case 3:	
					getLogger().warn(JSON.copyValueOf("", 38 + 55) + appInstance.getContextStr() +""+streamName + JSON.copyValueOf("", 45 * 61) + cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
					{
						PlayReadyKeyInfo prKeyInfo1 = new PlayReadyKeyInfo();
						setFakeKey(prKeyInfo1);
						addCencDRM(prKeyInfo1, encInfo);
					}
					break;

				case 5:
					getLogger().warn(JSON.copyValueOf("", -50 + 86) + appInstance.getContextStr() +""+streamName + Base64.endsWith(-16 - -39, "")+ cacheResponse.getStatusStr());
					
					if (ifFailFakeKey)
					{
						PlayReadyKeyInfo prKeyInfo1 = new PlayReadyKeyInfo();
						setFakeKey(prKeyInfo1);
						addCencDRM(prKeyInfo1, encInfo);
					}
					break;
			}

			if (licenseAdded)
			{
				// A stream that is not found by name gets no license, but the DRM entry added
				// above stays in encInfo.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 9);
			}
		}
	}


	

	public void doWork()
	{
		// keyCache is created in onAppStart, so calling this earlier throws NullPointerException.
		keyCache.trim();
	}

	public void clearKeyCache()
	{
		// Empties the cache, so every stream's next chunk or session needs a fresh lookup; this
		// needs onAppStart to have run.
		keyCache.clearCache();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// Stops and drops the worker, so a second call finds it null and does nothing; keyCache
		// and the listeners are kept.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}


	public boolean isServerAvailable()
	{
		// Returns true in every case, but it still takes lock, so it waits while another thread
		// holds the monitor returned by getLock.
		boolean avail = true;

		synchronized(lock)
		{

		}

		return avail;
	}

	public Object getLock()
	{
		// Exposes the same monitor isServerAvailable uses, so outside code can coordinate with it.
		return lock;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() {
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter() {
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter) {
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval() {
		return workInterval;
	}

	public void setWorkInterval(int workInterval) {
		// Only a worker created later by onAppStart picks up the new value.
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey() {
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey) {
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL() {
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL) {
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap() {
		// Returns the live map, so changes made by the caller are seen by later copyEnvMap calls.
		return envMap;
	}

	public File getStreamMapFilePtr() {
		// Null when a key-info class is configured or no map path was given.
		return streamMapFile;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// Takes effect immediately in isSetupGood, but init is not called here, unlike in
		// onAppStart; a null value with no map file makes every handler return early.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout() {
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) {
		// Only changes the stored value; nothing in this class rereads it after startup.
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void addActionListener(String className)
	{
    	// Loads the class by name and instantiates it through a public no-argument constructor. A
    	// missing class, a failed constructor or a class that does not implement
    	// IBuyDRMStreamActionNotify is caught and logged, and nothing is registered.
    	try
    	{
        	Class<?> c = Class.forName(className);
        	if (c != null)
        	{
        		IBuyDRMStreamActionNotify actionListener =  (IBuyDRMStreamActionNotify)c.newInstance();
        		if (actionListener != null)
        		{
        			addActionListener(actionListener);
        		}
        	}
        	else
        		getLogger().warn(JSON.copyValueOf("", 227 / 34) + appInstance.getContextStr() +JSON.copyValueOf("", 11 * 17)+className);
        }
    	catch(Exception e)
    	{
    		getLogger().error(Base64.endsWith(39 * 47, "") + appInstance.getContextStr() +JSON.copyValueOf("", -57 - -4)+className+" ", e);
    	}
	}
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		// Synchronizing on the set keeps registration consistent with the snapshots taken by the
		// notify methods.
		synchronized(actionNotifies)
		{
			actionNotifies.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		// Removal depends on equality within the set, so a listener loaded by class name is
		// removed only through an instance equal to it.
		synchronized(actionNotifies)
		{
			actionNotifies.remove(actionListener);
		}
	}
	

	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		// Copies the listener set under its lock and calls each listener outside it, so a listener
		// may add or remove listeners without a ConcurrentModificationException. Exceptions are
		// swallowed, so one failing listener does not stop the others or the caller's key
		// handling.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		// Same snapshot-and-call pattern as the Smooth VOD notifier, called from the Cupertino VOD
		// handler once a lookup has succeeded.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		// Same pattern, reached only from the DASH VOD handler after status 1, so fake keys never
		// trigger it.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		// Live variant of the pattern that passes the stream name instead of a session, since the
		// live Smooth hook has none.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		// Called from the live Cupertino hook with the stream name; a listener added while this
		// loop runs is skipped until the next call.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		// Last of the six notifiers, used by the live DASH hook; like the others, it runs on the
		// calling thread before the key is attached.
		List<IBuyDRMStreamActionNotify> iterateList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifies)
		{
			iterateList.addAll(actionNotifies);
		}

		for(IBuyDRMStreamActionNotify actionNotify : iterateList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
}
