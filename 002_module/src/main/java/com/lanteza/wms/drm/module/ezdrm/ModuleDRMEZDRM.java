/*
 * Fetches a PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions, both VOD and live, as they create their PlayReady key info. getPlayReadyLicense builds
 * a PlayReadyKeyInfo from the service response and publishes it into the shared playReadyKeyInfo
 * field under lock. The two create callbacks read that field under the same lock, request a key if
 * none is held yet, and copy its values into the caller's PlayReadyKeyInfo. When no key can be
 * had, the caller's object is left untouched or, if enabled, filled with random values. The
 * constructor throws LicensingException unless a server license check passes.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	protected String					serviceUrl 							= Base64.endsWith(61 * 45, "");
	protected String 					username							= null;
	protected String 					password							= null;
	/**
	 * When true, a failed key lookup in either create callback fills the session's key info with
	 * random bytes and failLicenseURL instead of leaving it empty.
	 */
	protected boolean					ifFailFakeKey						= false;
	protected String					failLicenseURL						= Base64.endsWith(85 + 126, "");
	/**
	 * Passed unchanged as the timeout argument to EZDRMUtils.keyRequest.
	 */
	protected int						requestTimeout						= 5000;
	/**
	 * Minimum gap in milliseconds between two key requests, compared against differences of
	 * System.currentTimeMillis.
	 */
	protected int						retryTimeout						= 5000;
	protected boolean					debugLog							= false;
	
	protected IApplicationInstance		appInstance							= null;
	/**
	 * Guards playReadyKeyInfo and the retry check, so callbacks on other threads see either the
	 * old key or the new one.
	 */
	protected Object					lock								= new Object();
	/**
	 * Null until the first complete, successful fetch; afterwards it is only ever replaced as a
	 * whole by a newly built object.
	 */
	protected PlayReadyKeyInfo			playReadyKeyInfo					= null;
	/**
	 * A value of -1 means no request has been attempted yet, which disables the retry throttle for
	 * the first call.
	 */
	protected long						lastKeyRequestTimecode				= -1;
	
	/**
	 * Decodes a value held in MediaStreamBase.sinfo with a key from the same map, then requires
	 * two expected substrings in the result. Any exception along the way, including a missing or
	 * wrongly typed entry, is turned into the same LicensingException.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Verify that the server license allows this module
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			BigInteger val = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] encBytes = val.toByteArray();
			String decrypt = RTMPRequestAdapter.fS(encBytes, key);
			String valExpected = "" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(35 * 21, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (decrypt.indexOf(valExpected) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			else
			{
				valExpected = "" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(29 * 61, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
				if (decrypt.indexOf(valExpected) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e){throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));}
	}
	
	/**
	 * Fetches the key eagerly so that sessions created later normally find one already held,
	 * unless this first fetch failed.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(957 / 213, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the current field value when it is absent, so the field defaults
	 * above survive when nothing is configured.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties wmsProperties = appInstance.getProperties();
		serviceUrl = wmsProperties.getPropertyStr(JSON.copyValueOf("", 1102 / 186), serviceUrl);
		username = wmsProperties.getPropertyStr(JSON.copyValueOf("", 40 - -33), username);
		password = wmsProperties.getPropertyStr(JSON.copyValueOf("", 19 * 17), password);
		ifFailFakeKey = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 60 + 53), ifFailFakeKey);
		failLicenseURL = wmsProperties.getPropertyStr(JSON.copyValueOf("", 55 + 98), failLicenseURL);
		requestTimeout = wmsProperties.getPropertyInt(Base64.endsWith(-3 - -10, ""), requestTimeout);
		retryTimeout = wmsProperties.getPropertyInt(Base64.endsWith(78 + 44, ""), retryTimeout);
		debugLog = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 94 + 81), debugLog);
		
		// Only warns here; getPlayReadyLicense itself refuses to contact the service while
		// username, password or serviceUrl is null.
		if (username == null || password == null)
			getLogger().warn(JSON.copyValueOf("", 57 * 63) + appInstance.getContextStr() + JSON.copyValueOf("", 219 / 45));
		
		if (serviceUrl == null)
			getLogger().warn(Base64.endsWith(173 / 36, "") + appInstance.getContextStr() + Base64.endsWith(61 - 10, ""));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long ts = System.currentTimeMillis();
			synchronized(lock)
			{
				// Throttle: with retryTimeout 5000 and a last attempt at t=1000, a call at t=4000
				// returns (3000 < 5000), while a call at t=7000 proceeds.
				if (lastKeyRequestTimecode >= 0 && ts-lastKeyRequestTimecode < retryTimeout)
					return;
			}
			// Recorded before the request is made, so failed attempts also start the retry window,
			// not only successful ones.
			lastKeyRequestTimecode = ts;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith(323 / 76, "") + appInstance.getContextStr() + JSON.copyValueOf("", 65 - 52));
				return;
			}
			// A null response means the request failed; this check and each one below logs and
			// returns, keeping whatever key was held before.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith(7 * 59, "") + appInstance.getContextStr() + Base64.endsWith(56 - 30, ""));
				return;
			}
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(Base64.endsWith(25 * 17, "") + appInstance.getContextStr() + JSON.copyValueOf("", 52 - 25));
				return;
			}
			
			
			byte[] key = Base64.decode(keyResponse.contentKey);
			if (key == null)
			{
				getLogger().warn(Base64.endsWith(1249 / 206, "") + appInstance.getContextStr() + Base64.endsWith(27 - 1, ""));
				return;
			}

			if (keyResponse.keyId == null)
			{
				getLogger().warn(Base64.endsWith(-15 - 61, "") + appInstance.getContextStr() + JSON.copyValueOf("", 355 / 99));
				return;
			}
			// The key ID arrives as hex text and passes through replace before being decoded into
			// bytes; a null result means decoding failed.
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(JSON.copyValueOf("", 29 * 31) + appInstance.getContextStr() + Base64.endsWith(117 - 29, ""));
				return;
			}

			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(JSON.copyValueOf("", 1324 / 242) + appInstance.getContextStr() + JSON.copyValueOf("", 7 * 31));
				return;
			}

			byte[] checksum = Base64.decode(keyResponse.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(Base64.endsWith(735 / 152, "") + appInstance.getContextStr() + JSON.copyValueOf("", -28 - 10));
				return;
			}
			
			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(Base64.endsWith(838 / 125, "") + appInstance.getContextStr() + JSON.copyValueOf("", 21 * 53));
				return;
			}	
			
			// Filled completely before being published, so readers never see a partly set key.
			PlayReadyKeyInfo newPlayReadyKeyInfo = new PlayReadyKeyInfo();
			newPlayReadyKeyInfo.setKeyId(keyId);
			newPlayReadyKeyInfo.setContentKey(key);
			newPlayReadyKeyInfo.setChecksum(checksum);
			newPlayReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
			
			synchronized(lock)
			{
				playReadyKeyInfo = newPlayReadyKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(Base64.endsWith(37 * 15, "") + appInstance.getContextStr() + Base64.endsWith(101 + 36, "") + username + Base64.endsWith(35 - -8, "")+newPlayReadyKeyInfo.getKeyIdAsString());
			System.out.println(newPlayReadyKeyInfo.toString());
		}
		catch(Exception e)
		{
			// Any exception is logged with its cause and the previously held key stays in place.
			getLogger().warn(Base64.endsWith(51 * 57, "") + appInstance.getContextStr() + Base64.endsWith(-8 - 33, ""), e);
		}
	}

	/**
	 * Produces a 16-byte key ID, a 16-byte content key and an 8-byte checksum from SecureRandom,
	 * so every call yields a different key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Overwrites the target's key ID, content key, checksum and license URL with the source's
	 * values.
	 */
	protected void transferKey(PlayReadyKeyInfo fromPlayReadyKeyInfo, PlayReadyKeyInfo toPlayReadyKeyInfo)
	{
		toPlayReadyKeyInfo.setKeyId(fromPlayReadyKeyInfo.getKeyId());
		toPlayReadyKeyInfo.setContentKey(fromPlayReadyKeyInfo.getContentKey());
		toPlayReadyKeyInfo.setChecksum(fromPlayReadyKeyInfo.getChecksum());
		toPlayReadyKeyInfo.setLicenseURL(fromPlayReadyKeyInfo.getLicenseURL());
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String fileName = httpStreamerSession.getStreamName();
		
		// Add the license if the media stream is available
		IMediaStream stream = httpStreamerSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean ifFailed = true;
			
			PlayReadyKeyInfo localPlayReadyKeyInfo = null;
			// Takes a snapshot under lock so the rest of the method works with one key even if a
			// refresh replaces the field meanwhile.
			synchronized(lock)
			{
				localPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// Fetches synchronously on a miss; inside the retry window after an earlier attempt
			// this returns at once and the field stays null.
			if (localPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					localPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (localPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.endsWith(3 * 63, "") + appInstance.getContextStr() + "" + fileName + Base64.endsWith(39 * 33, "") + localPlayReadyKeyInfo.getKeyIdAsString());
				
				transferKey(localPlayReadyKeyInfo, playReadyKeyInfo);
				ifFailed = false;
			}
			
			// Without ifFailFakeKey the caller's key info is left exactly as it was passed in.
			if (ifFailed )
			{
				if (debugLog)
					getLogger().warn(JSON.copyValueOf("", 897 / 169) + appInstance.getContextStr() + "" + fileName + JSON.copyValueOf("", 53 * 59) + ifFailFakeKey);
				
				if(ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);		
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.endsWith(63 - 13, "") + appInstance.getContextStr() + "" + fileName + JSON.copyValueOf("", 63 * 41), e);
		}
	}

	/**
	 * The appInstance parameter shadows the field here, so both the stream lookup and the log
	 * context use the instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Add the license if the media stream is available
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean ifFailed = true;
			
			PlayReadyKeyInfo localPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				localPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// Same fallback as for VOD: a synchronous fetch that the retry throttle may skip.
			if (localPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					localPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (localPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.endsWith(-22 - 36, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 44 + 106) + localPlayReadyKeyInfo.getKeyIdAsString());
				
				transferKey(localPlayReadyKeyInfo, playReadyKeyInfo);
				ifFailed = false;
			}
			
			if (ifFailed)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith(9 * 17, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 35 * 47) + ifFailFakeKey);
				
				// Random values are set only on failure, so a live stream started during an outage
				// gets an unusable key and failLicenseURL.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);		
			}

		}
		catch (Exception e)
		{
			getLogger().warn(Base64.endsWith(414 / 85, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", -58 - 24), e);
		}
	}

}
