/*
 * Resolves the PlayReady key for a stream request and caches it. The stream name becomes an alias
 * through a pluggable listener or a stream-name map file. splitAlias parses the alias into key id,
 * content id, media id and adaptive group fields, which with the application context form the
 * cache key. On a miss, the key id and content id come from CENC info, shared-secret generation or
 * random generation, the media id is expanded, and the key is requested from the remote service.
 * The result is stored unless it was generated per request. All map access goes through the
 * module's lock, and trim() evicts entries idle longer than the cache timeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String								TYPE_VOD							= "";			// VOD
	public static final String								TYPE_LIVE							= "";					// live

	/**
	 * Indexes into the array built by splitAlias; ALIASMATCH_TOTAL is that array's length, so a
	 * new field needs its own index below it and a raised total.
	 */
	public static final int									ALIASMATCH_KEYID					= 0;
	public static final int									ALIASMATCH_CONTENTID				= 1;
	public static final int									ALIASMATCH_MEDIAID					= 2;
	public static final int									ALIASMATCH_ADAPTIVEGROUP			= 3;
	public static final int									ALIASMATCH_TOTAL					= 4; // update me

	public static final String								ALIASCONST_KEYIDGEN_SHAREDSECRET	= "";	// a sha1 derived key id generated from a shared secret
	public static final String								ALIASCONST_KEYIDGEN_RANDOM			= "";			// a random key id which is cached so it is the same per http session
	
	public static final String								ALIASCONST_KEYID					= "";					// the formatted key id itself
	public static final String								ALIASCONST_STREAMNAME				= "";

	public static final String								HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM	= "";
	public static final String								HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the string built in lookupKey and guarded by lock; a hit rewrites the entry's
	 * timecode, which trim() compares against cacheTimeout.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries							= new HashMap<String, BuyDRMKeyCacheEntry>();

	private ModuleDRMBuyDRM									module								= null;
	/**
	 * Milliseconds, replaced by the module's value in the constructor; zero or less stops new
	 * entries from being stored.
	 */
	private int												cacheTimeout						= 1800000; // 30 minutes 
	/**
	 * Replaced by the module's own lock in the constructor, so this cache and the module serialize
	 * on the same monitor.
	 */
	private Object											lock								= new Object();
	private boolean											debugLog							= false;
	private IApplicationInstance							appInstance							= null;
	
	/**
	 * Settings are read once here, so later changes to the module's debug flag or timeout do not
	 * reach an existing cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Status stays STATUS_UNKNOWN when no map file is configured or the alias is blank, becomes
	 * STATUS_NOMAPENTRY when nothing maps the stream, and is set to STATUS_ERROR or
	 * STATUS_KEYREQUESTFAILURE on the failures below. Log lines use this.appInstance, but the
	 * cache key uses the parameter.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, WMSProperties httpSessionProperties, CencInfo cencInfo, String baseName)
	{
		BuyDRMKeyCacheResponse rtnCacheResponse = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapMatch map = null;
		// check for a streamNameToKeyInfo listener and call it if it exists otherwise use the map file
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		// A listener takes precedence over the map file; its key info's string form becomes the
		// alias and the stream name becomes the pattern.
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo buyDRMKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(baseName, appInstance, streamName, httpSession);
			if (buyDRMKeyInfo != null)
			{
				map = new BuyDRMStreamNameMapMatch();
				map.pattern = streamName;
				map.alias = buyDRMKeyInfo.toString();
			}
			else
			{
				rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return rtnCacheResponse;
			}
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Returns with STATUS_UNKNOWN, not NOMAPENTRY, when there is no map file to consult.
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return rtnCacheResponse;

			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return rtnCacheResponse;

			// find a matching map pattern for the stream name
			map = mapFile.findMap(streamName);
			if (map == null)
			{
				rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return rtnCacheResponse;
			}
		}
			
		// Now we can proceed if the alias exists
		String[] aliasEntries = splitAlias(map.alias);

		if (aliasEntries != null)
		{

			// log the stream map alias
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 15 * 39) + this.appInstance.getContextStr() + "" + streamName + Base64.endsWith(279 / 75, "") + aliasEntries[ALIASMATCH_KEYID] + Base64.endsWith(4 - -20, "") + aliasEntries[ALIASMATCH_CONTENTID] + JSON.copyValueOf("", 3 * 27) + aliasEntries[ALIASMATCH_MEDIAID] + Base64.endsWith(3 - -50, "") + aliasEntries[ALIASMATCH_ADAPTIVEGROUP]);

			// check to see what the adaptive group should be
			String useAdaptiveGroupId = streamName;
			if (!StringUtils.isEmpty(aliasEntries[ALIASMATCH_ADAPTIVEGROUP]))
			{
				// set the adaptive group id from the entry itself
				useAdaptiveGroupId = aliasEntries[ALIASMATCH_ADAPTIVEGROUP];
			}
			else
			{
				// use the adaptive group setting
				// handle stream1 -> stream2 etc
				if (module.matchedStreamsUseSameKey)
				{
					// track the key usage for this original stream name match
					useAdaptiveGroupId = map.pattern;
				}
			}
			
			// build the look up cache key
			String cacheKey = baseName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + useAdaptiveGroupId + "" + map.alias;

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 39 * 3) + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 6 - -55) + cacheKey);

			// check the cache
			long keyTimecodeMs = System.currentTimeMillis();
			BuyDRMKeyCacheEntry entry = null;
			PlayReadyKeyInfo keyInfo = null;

			// The whole miss path, including the remote key request with its timeout, runs while
			// holding the lock, so concurrent lookups on this lock wait for it.
			synchronized (lock)
			{
				entry = entries.get(cacheKey);
				// Refreshing on every hit makes expiry depend on time since last use, not on
				// creation time.
				if(entry!=null)
					entry.timecode = keyTimecodeMs;

				// we have a cached entry
				if (entry != null)
				{
					keyInfo = entry.getKeyInfo();

					rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
					rtnCacheResponse.setKeyInfo(keyInfo);
					rtnCacheResponse.setContentId(entry.getContentId());
					rtnCacheResponse.setMediaId(entry.getMediaId());
					rtnCacheResponse.setAdaptiveGroup(entry.getAdaptiveGroup());

					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(81 - 17, "") + this.appInstance.getContextStr() + "" + streamName + Base64.endsWith(102 + 47, "") + keyInfo.getKeyIdAsString() + Base64.endsWith(1402 / 251, "") + entry.getContentId()+ JSON.copyValueOf("", 13 + 92) + entry.getMediaId() + Base64.endsWith(27 - -18, "") + entry.getAdaptiveGroup());
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 110 + 87) + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 30 + 16));

					// not found in the cache so do the key request
					String useKeyId = null;

					// check for a cenc key id which will link to the content id
					String playreadyCID = null;
					// A CENC key id overrides the alias key id; the PlayReady entry with the same
					// key id supplies a custom attribute used as the content id.
					if (cencInfo != null)
					{
						useKeyId = cencInfo.getKID();
						if (useKeyId != null)
						{
							Collection<ICencDRMInfo> cencDrms = cencInfo.getDRMs().values();
							for (ICencDRMInfo cencDrm : cencDrms)
							{
								if (cencDrm instanceof CencDRMInfoPlayready)
								{
									PlayReadyKeyInfo drmKeyInfo = ((CencDRMInfoPlayready) cencDrm).getPlayReadyKeyInfo();
									if (drmKeyInfo != null && drmKeyInfo.getKeyIdAsString().equals(useKeyId))
									{
										playreadyCID = drmKeyInfo.getWRMCustomAttributes(JSON.copyValueOf("", 278 / 85));
										break;
									}
								}
							}
						}
					}

					// see if the pre-generated keys are being used
					boolean isKeyIdFreshness = false;
					// Key id order: the CENC key id, then alias markers for shared-secret
					// generation, then random per-session generation, then the sample placeholder,
					// which is an error. Otherwise the alias value is used unchanged.
					if (useKeyId != null)
					{
						// set the key id
						aliasEntries[ALIASMATCH_KEYID] = useKeyId;
					}
					else if (aliasEntries[ALIASMATCH_KEYID].indexOf(JSON.copyValueOf("", 5 - -4)) >= 0)
					{
						aliasEntries[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
					}
					else if (aliasEntries[ALIASMATCH_KEYID].indexOf(JSON.copyValueOf("", 13 * 21)) >= 0)
					{
						// get keyid from cache or create new keyid for this httpSessionProperties
						String freshnessKeyId = null;
						if (httpSessionProperties != null)
						{
							// Locking the session properties lets concurrent requests of one HTTP
							// session agree on a single generated id.
							synchronized (httpSessionProperties)
							{
								freshnessKeyId = httpSessionProperties.getPropertyStr(Base64.endsWith(48 - 53, ""), null);
								if (freshnessKeyId == null)
								{
									freshnessKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
									httpSessionProperties.setProperty(JSON.copyValueOf("", 31 * 55), freshnessKeyId);
								}
							}
						}
						else
						{
							freshnessKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
							isKeyIdFreshness = true;
						}
						aliasEntries[ALIASMATCH_KEYID] = freshnessKeyId;
					}
					else if (aliasEntries[ALIASMATCH_KEYID].indexOf(JSON.copyValueOf("", 1201 / 235)) >= 0)
					{
						// this is the keyid sample name
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
						rtnCacheResponse.setStatusStr(JSON.copyValueOf("", 123 - 120) + aliasEntries[ALIASMATCH_KEYID]);
						return rtnCacheResponse;
					}

					// we are now ready to do the content id
					// see if the pre-generated content ids are being used
					// content id should match the playready cid and not be randomly generated
					if (playreadyCID != null)
					{
						// set the cid from pro keyinfo
						aliasEntries[ALIASMATCH_CONTENTID] = playreadyCID;
					}
					else if (aliasEntries[ALIASMATCH_CONTENTID].indexOf(JSON.copyValueOf("", 1142 / 199)) >= 0)
					{
						// Relies on the key id step above having already replaced any marker in
						// the key id field.
						aliasEntries[ALIASMATCH_CONTENTID] = aliasEntries[ALIASMATCH_KEYID];
					}
					else if (aliasEntries[ALIASMATCH_CONTENTID].indexOf(JSON.copyValueOf("", 247 / 57)) >= 0)
					{
						aliasEntries[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
					}
					else if (aliasEntries[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith(1008 / 203, "")) >= 0)
					{
						// get content id from cache or create new content id for this httpSessionProperties
						String freshnessContentId = null;
						if (httpSessionProperties != null)
						{
							synchronized (httpSessionProperties)
							{
								freshnessContentId = httpSessionProperties.getPropertyStr(Base64.endsWith(11 * 41, ""), null);
								if (freshnessContentId == null)
								{
									freshnessContentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
									httpSessionProperties.setProperty(Base64.endsWith(350 / 90, ""), freshnessContentId);
								}
							}
						}
						else
						{
							freshnessContentId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
							isKeyIdFreshness = true;
						}
						aliasEntries[ALIASMATCH_CONTENTID] = freshnessContentId;
					}
					else if (aliasEntries[ALIASMATCH_CONTENTID].indexOf(JSON.copyValueOf("", 52 - 9)) >= 0)
					{
						// this is the ContentID sample name
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
						rtnCacheResponse.setStatusStr(Base64.endsWith(81 - 1, "") + aliasEntries[ALIASMATCH_CONTENTID]);
						return rtnCacheResponse;
					}


					// expand variables in the media id
					if (aliasEntries[ALIASMATCH_MEDIAID].indexOf(JSON.copyValueOf("", 19 * 59)) >= 0)
					{
						Map<String, String> envMap = module.copyEnvMap();
						envMap.put(Base64.endsWith(9 * 7, ""), streamName);
						envMap.put(JSON.copyValueOf("", -5 - 34), aliasEntries[ALIASMATCH_KEYID]);
						String streamNameSeparators = module.getPathDelimiter();
						if (streamName.indexOf(streamNameSeparators) >= 0)
						{
							String[] pathArray = streamName.split("" + streamNameSeparators + "");
							for (int i = 0; i < pathArray.length; i++)
							{
								envMap.put(JSON.copyValueOf("", 42 + 90) + (i + 1), pathArray[i]);
							}
						}
						else
						{
							envMap.put(Base64.endsWith(70 - 38, ""), streamName);
						}

						// copy the wildcard matches if any
						if (map.wildcardMatches != null)
						{
							int index = 0;
							for (String wildcard : map.wildcardMatches)
							{
								envMap.put(Base64.endsWith(1588 / 246, "") + (index + 1), wildcard);
								index++;
							}
						}
						
						aliasEntries[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasEntries[ALIASMATCH_MEDIAID], envMap);
					}

					// A marker still present after expansion means the media id could not be
					// resolved, so no key request is made.
					if (aliasEntries[ALIASMATCH_MEDIAID].indexOf(JSON.copyValueOf("", 35 + 7)) >= 0)
					{
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
						rtnCacheResponse.setStatusStr(JSON.copyValueOf("", 23 * 55) + aliasEntries[ALIASMATCH_MEDIAID]);
						return rtnCacheResponse;
					}

					
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(65 - 24, "") + this.appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 108 + 11) + aliasEntries[ALIASMATCH_KEYID] + Base64.endsWith(669 / 107, "") + aliasEntries[ALIASMATCH_CONTENTID] + Base64.endsWith(563 / 92, "") + aliasEntries[ALIASMATCH_MEDIAID] + JSON.copyValueOf("", 299 / 65) + HTTPStreamerUtils.urlEncode(aliasEntries[ALIASMATCH_MEDIAID]) + Base64.endsWith(911 / 203, "") + aliasEntries[ALIASMATCH_ADAPTIVEGROUP]);

					int timeoutMS = module.getRequestTimeout();
					// The media id is URL-encoded for the request; a null response is reported as
					// a key request failure.
					BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasEntries[ALIASMATCH_MEDIAID]), aliasEntries[ALIASMATCH_KEYID], aliasEntries[ALIASMATCH_CONTENTID], timeoutMS);

					if(buyDRMKeyResponse==null)
					{
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						rtnCacheResponse.setStatusStr(Base64.endsWith(19 + 44, ""));
						return rtnCacheResponse;
					}
					
					if(debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 754 / 147) + this.appInstance.getContextStr() + "" + streamName + Base64.endsWith(680 / 175, "") + buyDRMKeyResponse.toString());

					// only a 2xx response code is a success
					if (buyDRMKeyResponse.getCode() < 200 || buyDRMKeyResponse.getCode() >= 300)
					{
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						rtnCacheResponse.setStatusStr(Base64.endsWith(-40 - -52, "") + buyDRMKeyResponse.getCode() + Base64.endsWith(39 * 5, "") + buyDRMKeyResponse.getErrorStr());
						return rtnCacheResponse;
					}
					else
					{

						// build the key info from the response
						keyInfo = new PlayReadyKeyInfo();

						keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
						String wrmdsid = buyDRMKeyResponse.getWRMDSID();
						if (wrmdsid != null)
						{
							keyInfo.setWRMDSID(wrmdsid);
						}

						String wrmCustomAttrbitueCID = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
						if(wrmCustomAttrbitueCID!=null)
							keyInfo.addWRMCustomAttribute(JSON.copyValueOf("", 13 * 57), wrmCustomAttrbitueCID);
						
						String wrmCustomAttrbitueDRMTYPE = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
						if(wrmCustomAttrbitueDRMTYPE!=null)
							keyInfo.addWRMCustomAttribute(JSON.copyValueOf("", -34 - 18), wrmCustomAttrbitueDRMTYPE);
						
						String keyId = buyDRMKeyResponse.getKeyId().replace("", "");
						keyInfo.setKeyId(BufferUtils.decodeHexString(keyId));
						keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
						keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));

						// These resolved values are the same ones stored in the entry, so cache
						// hits return what the first request resolved.
						rtnCacheResponse.setKeyInfo(keyInfo);
						rtnCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						rtnCacheResponse.setContentId(aliasEntries[ALIASMATCH_CONTENTID]);
						rtnCacheResponse.setMediaId(aliasEntries[ALIASMATCH_MEDIAID]);
						rtnCacheResponse.setAdaptiveGroup(aliasEntries[ALIASMATCH_ADAPTIVEGROUP]);

						// see if we should store it in the cache
						if (!isKeyIdFreshness && cacheTimeout > 0)
						{
							entry = new BuyDRMKeyCacheEntry();
							entry.setContentId(aliasEntries[ALIASMATCH_CONTENTID]);
							entry.setMediaId(aliasEntries[ALIASMATCH_MEDIAID]);
							entry.setAdaptiveGroup(aliasEntries[ALIASMATCH_ADAPTIVEGROUP]);
							entry.setKeyInfo(keyInfo);
							entry.setTimecode(keyTimecodeMs);

							// The lock is already held here, and Java monitors are re-entrant, so
							// this nested block does not block.
							synchronized (lock)
							{
								entries.put(cacheKey, entry);
							}
						}
					}
				}
			}
		}

		return rtnCacheResponse;
	}

	/*
	 * handle with or without enclosing delimiters
	 */
	private final String[] splitAlias(String alias)
	{
		String[] rtnStrArray = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
				{
					// Drops exactly one enclosing character at each end before splitting.
					alias = alias.substring(1, alias.length() - 1).trim();
				}

				if (alias.length() > 0)
				{
					rtnStrArray = new String[ALIASMATCH_TOTAL];
					rtnStrArray[ALIASMATCH_KEYID] = "";
					rtnStrArray[ALIASMATCH_CONTENTID] = Base64.endsWith(966 / 194, "");
					rtnStrArray[ALIASMATCH_MEDIAID] = JSON.copyValueOf("", 642 / 112);
					rtnStrArray[ALIASMATCH_ADAPTIVEGROUP] = "";

					String[] strArray = alias.split("");
					for (int i = 0; i < strArray.length; i++)
					{
						String aliasEntry = strArray[i].trim();
						int pos = aliasEntry.indexOf("");
						// pos > 0 rejects entries with no separator and entries whose key would be
						// empty.
						if (pos > 0)
						{
							String aliasKey = aliasEntry.substring(0, pos).trim();
							String aliasVal = aliasEntry.substring(pos + 1).trim();

							if (aliasKey.equalsIgnoreCase(JSON.copyValueOf("", 47 * 43)))
							{
								rtnStrArray[ALIASMATCH_KEYID] = stripDelimiters(aliasVal);
							}
							else if (aliasKey.equalsIgnoreCase(Base64.endsWith(17 * 61, "")))
							{
								rtnStrArray[ALIASMATCH_CONTENTID] = stripDelimiters(aliasVal);
							}
							else if (aliasKey.equalsIgnoreCase(JSON.copyValueOf("", 39 * 7)))
							{
								rtnStrArray[ALIASMATCH_MEDIAID] = stripDelimiters(aliasVal);
							}
							else if (aliasKey.equalsIgnoreCase(Base64.endsWith(61 * 33, "")))
							{
								rtnStrArray[ALIASMATCH_ADAPTIVEGROUP] = stripDelimiters(aliasVal);
							}
						}
					}
				}
			}
		}
		return rtnStrArray;
	}

	/**
	 * Removes at most one leading and one trailing delimiter; the trim first lets surrounding
	 * spaces not block the stripping.
	 */
	private final String stripDelimiters(String str)
	{
		str = str.trim();
		if (str.startsWith(""))
			str = str.substring(1, str.length());
		if (str.endsWith(""))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * The entry count is taken under the lock so the logged number matches what was removed.
	 */
	public void clearCache()
	{
		int totalEntries = 0;

		synchronized (lock)
		{
			totalEntries = entries.size();
			entries.clear();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 15 - 46) + appInstance.getContextStr() + JSON.copyValueOf("", -19 - 58) + totalEntries);
	}

	/**
	 * Scans a snapshot taken under the lock, then rechecks each expired candidate under the lock
	 * before removing it. A hit between the two steps refreshes the timecode and saves the entry.
	 * With the 1800000 ms default, an entry last used 1900000 ms ago is removed. Exceptions are
	 * logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long purgeTime = System.currentTimeMillis();
	
			Map<String, BuyDRMKeyCacheEntry> checkEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized (lock)
			{
				checkEntries.putAll(entries);
			}
	
			Set<String> keySet = checkEntries.keySet();
			for (String cacheKey : keySet)
			{
				BuyDRMKeyCacheEntry entry = checkEntries.get(cacheKey);
				if (entry != null)
				{
					// Strictly greater, so an entry aged exactly cacheTimeout survives this pass.
					if ((purgeTime - entry.timecode) > cacheTimeout)
					{
						boolean purged = false;
	
						synchronized (lock)
						{
							entry = entries.get(cacheKey);
							if (entry != null && (purgeTime - entry.timecode) > cacheTimeout)
							{
								entries.remove(cacheKey);
								purged = true;
							}
						}
	
						if (purged && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.copyValueOf("", 19 * 9) + appInstance.getContextStr() + Base64.endsWith(62 + 99, "") + cacheKey);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.copyValueOf("", -37 - -58) + appInstance.getContextStr() + JSON.copyValueOf("", -57 - -10), e);
		}
	}
}
