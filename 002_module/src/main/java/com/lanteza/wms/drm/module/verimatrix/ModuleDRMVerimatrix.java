/*
 * Supplies content keys from an external key server to the streaming server's Cupertino, MPEG-DASH
 * and Smooth encryption callbacks. Each handler maps the stream name to a
 * VerimatrixResourceToStream through streamToResource, which asks the configured mapper and then
 * derives chunks-per-key in fillInResource. It then picks a key position from the chunk number or
 * session id and reads the key through getKey from one of two VerimatrixPreFetchRunner caches.
 * Per-stream state lives in a VerimatrixSession stored in the index or packetizer properties; its
 * needNewKey and keyDelivered flags decide when to fetch again and whether a random fallback key
 * may be issued. onAppStart must run before any handler, because loadProperties creates rnd, the
 * mapper and the chunk duration targets that the handlers divide by, and a pinger thread then
 * tracks key server availability and trims the caches.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * All configuration sits in instance fields that loadProperties fills once. Handlers read most of
 * them without locking; only the server addresses, the availability flags and the used flag of
 * VerimatrixKey tags are read or written under lock.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * These defaults serve only as field initializers; loadProperties replaces each field from the
	 * application properties, keeping the current value when a property is absent.
	 */
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;	
	
	/**
	 * The MPEG-DASH fields further down also start from these Cupertino defaults rather than from
	 * defaults of their own.
	 */
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;	
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";

	/**
	 * pingInterval is handed to the pinger thread; startPinger creates no pinger when the interval
	 * is 0 or less. pingTimeout is passed to each ping call.
	 */
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * CUPERTINO_KEYLENGTH sizes the placeholder key bytes of Cupertino VOD chunks; the random
	 * fallback keys use a literal 16 instead.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Private type codes used only by isServerConfigured and ping; the handlers and
	 * isServerAvailable use the VerimatrixResource constants instead.
	 */
	private static int resourceTypeCupertino = 1;
	private static int resourceTypeSmooth = 2;
	private static int resourceTypeMpegdash = 3;
	
	/**
	 * A protocol is served only when its protect flag is true; otherwise every handler for it
	 * returns at once and leaves the encryption info untouched. A null address only triggers a
	 * warning in loadProperties.
	 */
	protected boolean protectCupertinoStreaming = false;
	protected String cupertinoKeyServerIpAddress = null;

	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Availability starts true and is rewritten under lock by ping from the status code of each
	 * ping; isServerAvailable combines it with a non-null address.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = JSON.copyValueOf("", 441);
	
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = Base64.endsWith(26, "");
	/**
	 * The chunk duration targets are the divisors in fillInResource; 10000 holds only until
	 * loadProperties reads the real targets from the packetizer and streamer settings.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;	
	/**
	 * When true, VOD key positions come from the numeric HTTP session id rather than from the
	 * chunk number.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * A rotate interval of 0 or less turns rotation off, so every chunk of a session stays on
	 * position 0 unless per-session keys are on.
	 */
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.endsWith(3, "");
	
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;
	

	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	
	/**
	 * DASH settings start from the Cupertino defaults; loadProperties first copies the shared
	 * values into them and then lets DASH-specific properties override.
	 */
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.copyValueOf("", 94);
	
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer = JSON.copyValueOf("", -36);
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;	
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	/**
	 * Set in loadProperties to a fixed prefix plus vcasSystemId; applyVcasKey uses it as the map
	 * key that shows the DRM entry was already added to a CencInfo.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = Base64.endsWith(5, "");
	
	protected String streamToResourceMapperPath = Base64.endsWith(259, "");
	/**
	 * Guards the availability flags, the key server address checks and the used flag on
	 * VerimatrixKey tags.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	
	/**
	 * One cache is shared by Cupertino and Smooth, the other serves MPEG-DASH alone; getKey and
	 * preFetchKey choose between them by resource type, and ping trims both.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Null until loadProperties creates a SecureRandom. Every fallback path locks on it, so a
	 * fallback reached before onAppStart would fail on the null.
	 */
	protected Random rnd = null;
	
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	/**
	 * Only copied into VerimatrixUtils by loadProperties; nothing else here reads it.
	 */
	protected boolean useBackdoorURL = false;

	/**
	 * Key state for one VOD index or one live packetizer. needNewKey starts true so the first
	 * chunk always fetches a key. keyDelivered records that a real key was handed out at least
	 * once; the live and DASH handlers then stop issuing fallback keys.
	 */
	class VerimatrixSession
	{
		/**
		 * Set from the resource's g; Cupertino VOD builds every chunk's key URL on top of it, and
		 * a null value sends Cupertino VOD chunks down the failure path.
		 */
		String keyUrl = null;
		String sessionId = null;;
		boolean needNewKey = true;
		boolean keyDelivered = false;
		
	}
	/**
	 * Tag attached to a Cupertino VOD CupertinoEncInfo when its key URL is built for responseType
	 * 2 or 5. The key request for responseType 3 or 6 reads streamName, position and sessionId
	 * back from it to fetch the real key, and used stops a second fetch once the key is set.
	 */
	class VerimatrixKey
	{
		boolean used = false;
		String streamName = null;;
		long position = 0;
		String sessionId = null;

	}

	/**
	 * Runs a licence check before the module exists: a BigInteger and a string from
	 * MediaStreamBase.sinfo go to RTMPRequestAdapter.fS, and the returned text must contain two
	 * strings built from other sinfo entries and fN values. A missing match, a missing entry or a
	 * failed cast all end in LicensingException, so construction succeeds only when both matches
	 * are found.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			byte[] mdBytes = (byte[])((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String info = RTMPRequestAdapter.fS(mdBytes, (String)MediaStreamBase.sinfo.get(""));
			// indexOf returns -1 when the text is absent; only a match at index 0 or later reaches
			// the empty branch and lets the check go on.
			if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 629)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0)
			{
			}
			else
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}			
			if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(1325, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) >= 0)
			{
			}
			else
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}			
		}
		catch(Exception ex)
		{
			// Whatever went wrong inside the check, the caller always sees the same
			// LicensingException message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * appInstance has to be stored before loadProperties reads its properties, and startPinger
	 * comes last because it reads the pingInterval that loadProperties sets.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("", 24) + appInstance.getContextStr() + "" );
		this.appInstance = appInstance;
		loadProperties();
		
		startPinger();
	}

	/**
	 * Both caches are deactivated before the pinger stops; the configuration fields are left as
	 * they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(1161, "") + appInstance.getContextStr() + "");
		preFetchCacheCupertinoSmooth.deactivate();
		preFetchCacheMPEGDash.deactivate();
		
		stopPinger();
	}
	
	/**
	 * Called for each Cupertino VOD chunk with a responseType; 1/4, 2/5 and 3/6 are handled alike,
	 * and any other value does nothing. For one session they depend on order: 1/4 fetches position
	 * 0 to store keyUrl, 2/5 builds the chunk's key URL with placeholder bytes and tags
	 * cupertinoEncInfo with a VerimatrixKey, and 3/6 reads that tag to fetch and set the real key
	 * bytes.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long itemId, int responseType)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(159, "") + appInstance.getContextStr() + "" + cupertinoIndex.getStreamName() + "" + itemId + Base64.endsWith(4, ""));
			return;
		}
		
		// The first call for an index finds no session, creates one with the session id literal,
		// stores it in the index properties and registers the stream through addLicense with code
		// 7, as the other VOD handlers do.
		VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(Base64.endsWith(119, ""));
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.endsWith(185, "");
			cupertinoIndex.getProperties().put(Base64.endsWith(231, ""), verimatrixSession);
			
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
			
		}
		
		// Resolved again on every call, so fillInResource recomputes positionCount,
		// keyRotateInterval and chunks-per-key each time. The mapping uses the index's stream
		// name, while the log lines use the HTTP session's; the result is null when the mapper has
		// no entry.
		VerimatrixResourceToStream resourceToStream = streamToResource(cupertinoIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		String streamName = httpSession.getStreamName();	
		switch(responseType)
		{
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					// With cupertinoCallCreate on, createKey queues fetches of positions 1 to
					// positionCount-1, and position 0 is fetched directly just below.
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.copyValueOf("", 3) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(126, "") + resourceToStream.b + Base64.endsWith(105, "") + resourceToStream.positionCount + JSON.copyValueOf("", 1989) + verimatrixSession.sessionId);
						createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}

					// Position 0 is fetched here only for its g, which becomes keyUrl; if this
					// fails, keyUrl stays null and every later 2/5 call takes the failure branch.
					long position = 0;
					VerimatrixResource verimatrixResource = getKey(resourceToStream.b, position, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (verimatrixResource != null)
					{
						verimatrixSession.keyUrl = verimatrixResource.g;
						getLogger().info(Base64.endsWith(4, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 5) + verimatrixResource.g);
					}
					else
						getLogger().warn(Base64.endsWith(88, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(74, "") + position + Base64.endsWith(2205, ""));
				}
				else
					getLogger().warn(JSON.copyValueOf("", 14) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", -60) + streamToResourceMapperPath);
				break;
			}
			case 2:
			case 5:
			{
				// Both a mapping and the keyUrl from an earlier 1/4 call are needed; either one
				// missing leads to the warning and the optional fallback key.
				if ((resourceToStream != null) && (verimatrixSession.keyUrl != null))
				{
					long position = 0;
					boolean getNewKey = false;
					if (cupertinoVodPerSessionKeys)
						getNewKey = verimatrixSession.needNewKey;
					else
					{
						// With rotation, a new key starts on each chunk that opens a block of
						// vodChunksPerKey chunks, counting itemId from 1. For example,
						// vodChunksPerKey 6 starts new keys at itemId 1, 7 and 13; needNewKey also
						// forces one.
						if (resourceToStream.keyRotateInterval > 0)
							getNewKey = (((itemId - 1) % resourceToStream.vodChunksPerKey) == 0) || (verimatrixSession.needNewKey); 
						else
							getNewKey = verimatrixSession.needNewKey;
					}
					if (getNewKey)
					{
						if (cupertinoVodPerSessionKeys)
						{
							int intSessionId = 0;
							try
							{
								// A session id that is not a decimal int leaves 0 and so position
								// 0. Example: session id 17 with positionCount 3 gives position 17
								// % 3 = 2.
								intSessionId = Integer.parseInt(httpSession.getSessionId());
							} 
							catch(Exception ex){}				            
							position = intSessionId % resourceToStream.positionCount;
						}
						else
						{
							// Block number modulo positionCount: with vodChunksPerKey 6 and
							// positionCount 3, itemId 7 gives (6/6) % 3 = 1, itemId 13 gives 2,
							// and itemId 19 wraps back to 0.
							if (resourceToStream.keyRotateInterval > 0)
								position = ((itemId - 1)/resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
							else
								position = 0;
						}

						// placeholder key bytes; the real key is set when the key request arrives
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						
						// The URL carries the resource b, the session id and the position after
						// keyUrl; the same three values go into the VerimatrixKey so the later key
						// request can fetch the matching key.
						String encUrl = verimatrixSession.keyUrl + JSON.copyValueOf("", 3) + resourceToStream.b + JSON.copyValueOf("", 6) + verimatrixSession.sessionId + Base64.endsWith(6, "") + position;	            
						VerimatrixKey verimatrixKey = new VerimatrixKey();
						verimatrixKey.used = false;
						verimatrixKey.streamName = resourceToStream.b;
						verimatrixKey.sessionId = verimatrixSession.sessionId;
						verimatrixKey.position = position;
						
			            cupertinoEncInfo.setEncUrl(encUrl);
			            cupertinoEncInfo.setEncKeyBytes(keyBytes);
			            // The tag travels with cupertinoEncInfo, so the key request for this chunk
			            // can recover which position to fetch without recomputing it from itemId.
			            cupertinoEncInfo.getProperties().setProperty(Base64.endsWith(73, ""), verimatrixKey);
			            
			            // Nothing in this method sets needNewKey back to true for VOD. Later
			            // chunks therefore take this branch only at rotation block boundaries, and
			            // in per-session mode never again.
			            verimatrixSession.needNewKey = false;
			            verimatrixSession.keyDelivered = true;
			            
			            if (debugLog)
							getLogger().info(JSON.copyValueOf("", 1) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(-37, "") + resourceToStream.b + JSON.copyValueOf("", -14) + position + Base64.endsWith(83, "") + encUrl);
					}
				}
				else
				{
					// Reached when there is no mapping or no keyUrl. If cupertinoIfFailFakeKey is
					// off, cupertinoEncInfo keeps whatever it arrived with; if it is on, the chunk
					// gets a random key and the fail licence URL.
					getLogger().warn(JSON.copyValueOf("", 105) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 9) + streamToResourceMapperPath);
					if (cupertinoIfFailFakeKey)
					{
						byte[] keyBytes = new byte[16];
						
						// rnd is shared by all handler calls, and every use of it in this class
						// locks on it.
						synchronized(rnd)
						{
							//generate random bytes for key
							rnd.nextBytes(keyBytes);
						}
						
						cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(keyBytes);
						
						getLogger().warn(JSON.copyValueOf("", 125) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 56) + cupertinoFailLicenseURL);
					}
				}
				break;
			}
			case 3:
			case 6:
			{
				if (resourceToStream != null)
				{
					// If 2/5 did not tag this cupertinoEncInfo, the key request does nothing, not
					// even the fallback.
					VerimatrixKey verimatrixKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(Base64.endsWith(2585, ""));
					if (verimatrixKey != null)
					{
						boolean used;
						// used is read under lock and later set under lock together with the key
						// bytes. Once a key or fallback has been set, repeated requests for the
						// same tag skip the fetch and keep the key already set.
						synchronized(lock)
						{   
							used = verimatrixKey.used;
						}
						if (!used)
						{
							boolean success = false;
							VerimatrixResource verimatrixResource = getKey(verimatrixKey.streamName, verimatrixKey.position, verimatrixKey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							if (verimatrixResource == null)
							{
								getLogger().warn(JSON.copyValueOf("", 1015) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(4, "") + verimatrixKey.position + JSON.copyValueOf("", 21));
							}
							else if (verimatrixResource.e == null)
							{
								getLogger().warn(JSON.copyValueOf("", 121) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(63, "") + verimatrixKey.position + JSON.copyValueOf("", 343));
							}
							else
							{
								synchronized(lock)
								{
									cupertinoEncInfo.setEncKeyBytes(verimatrixResource.e);
									verimatrixKey.used = true;
								}
								success = true;
								
							    if (debugLog)
							    	getLogger().info(JSON.copyValueOf("", 2183) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 58) + verimatrixKey.streamName + Base64.endsWith(33, "") + verimatrixKey.position + JSON.copyValueOf("", 109) + BufferUtils.encodeHexString(verimatrixResource.e));
							    
							    // With rotation, the cache is asked for the next position in the
							    // cycle so it is ready before the next block; for example,
							    // position 2 of positionCount 3 asks for position 0.
							    if (resourceToStream.keyRotateInterval > 0)
								{
									long newposition = ((verimatrixKey.position + 1) % resourceToStream.positionCount); 
									preFetchKey(resourceToStream.b, newposition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
							}
							// The fallback replaces both the URL and the placeholder bytes and
							// marks the tag used, so later requests for this chunk keep the random
							// key rather than retrying the server.
							if ((!success) && cupertinoIfFailFakeKey)
							{
								byte[] keyBytes = new byte[16];
								
								synchronized(rnd)
								{
									//generate random bytes for key
									rnd.nextBytes(keyBytes);
								}
								synchronized(lock)
								{   
									cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(keyBytes);
									verimatrixKey.used = true;
								}
								getLogger().warn(Base64.endsWith(108, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 10) + cupertinoFailLicenseURL);
							}
						}
					}
				}
			}
			default:
				break;
		}		
	}
	
	/**
	 * Live counterpart of the Cupertino VOD handler. Only responseType 1/4 and 3/6 do work, and
	 * 3/6 takes both the key URL f and the key bytes e straight from the fetched resource in one
	 * step. The session sits in the packetizer properties, so every viewer of the live stream
	 * shares its key state.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long itemId, int responseType)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(1647, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", -22));
			return;
		}
		
		// The first call for a packetizer creates the shared session and registers it through
		// addLicense with code 6, the value all live handlers use.
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.copyValueOf("", 46));
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = JSON.copyValueOf("", 86);
			liveStreamPacketizer.getProperties().put(Base64.endsWith(513, ""), verimatrixSession);
			
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		switch(responseType)
		{
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					// createKey only queues cache fetches here; unlike VOD, no position is fetched
					// on this response type.
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.copyValueOf("", 6) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 6) + resourceToStream.b + JSON.copyValueOf("", 18) + resourceToStream.positionCount + JSON.copyValueOf("", 531) + verimatrixSession.sessionId);
						createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);					
					}
				}
				else
					getLogger().warn(Base64.endsWith(4, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(89, "") + streamToResourceMapperPath);
				break;
			}
			case 3:
			case 6:
			{
				boolean success = false;
				boolean getNewKey = false;
				
				if (resourceToStream != null)
				{
					// Same block rule as VOD but with liveChunksPerKey. Example: a 30000 rotate
					// interval over a 10000 live target gives 3, so itemId 1, 4 and 7 start keys
					// at positions 0, 1 and 2 modulo positionCount.
					if (resourceToStream.keyRotateInterval > 0)
						getNewKey = (((itemId - 1) % resourceToStream.liveChunksPerKey) == 0) || (verimatrixSession.needNewKey); 
					else
						getNewKey = verimatrixSession.needNewKey;
					
					if (getNewKey)
					{
						long position = 0;
						if (resourceToStream.keyRotateInterval > 0)
							position = ((itemId - 1)/resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
						else
							position = 0;
						
						VerimatrixResource verimatrixResource = getKey(resourceToStream.b, position, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						if (verimatrixResource == null)
						{
							getLogger().warn(JSON.copyValueOf("", 38) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(-6, "") + position + JSON.copyValueOf("", 5));
							// needNewKey true makes the next chunk retry the fetch even when it
							// falls inside the current block.
							verimatrixSession.needNewKey = true;			    		
						}
						else if ((verimatrixResource.f == null) || 
								 (verimatrixResource.e == null))
						{
							getLogger().warn(Base64.endsWith(35, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(40, "") + position + Base64.endsWith(81, "") + verimatrixResource.f + "" + verimatrixResource.e);
							verimatrixSession.needNewKey = true;			    		
						}
						else
						{
							cupertinoEncInfo.setEncUrl(verimatrixResource.f);
							cupertinoEncInfo.setEncKeyBytes(verimatrixResource.e);
							
							verimatrixSession.needNewKey = false;
				            verimatrixSession.keyDelivered = true;
				            success = true;
				            
					        // The next position in the cycle is requested right after a success,
					        // so the following block's key is usually cached before it is needed.
					        if (resourceToStream.keyRotateInterval > 0)
							{
								long newposition = ((position + 1) % resourceToStream.positionCount); 
								preFetchKey(resourceToStream.b, newposition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}

					        if (debugLog)
					        	getLogger().info(JSON.copyValueOf("", 103) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(36, "") + resourceToStream.b + JSON.copyValueOf("", 455) + position + JSON.copyValueOf("", 273) + verimatrixResource.f + Base64.endsWith(-24, "") + BufferUtils.encodeHexString(verimatrixResource.e));
						}
					}
				}
				// A fallback key is issued only while this packetizer has never received a real
				// key. After one success, later failures leave cupertinoEncInfo as it came in, and
				// chunks between boundaries, where getNewKey is false, also skip this.
				if (!success && !verimatrixSession.keyDelivered)
				{
					if (cupertinoIfFailFakeKey)
					{
						byte[] keyBytes = new byte[16];
						
						synchronized(rnd)
						{
							//generate random bytes for key
							rnd.nextBytes(keyBytes);
						}
						
						cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(keyBytes);
						
						getLogger().warn(Base64.endsWith(29, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(113, "") + cupertinoFailLicenseURL);
					}
				}
			}
			default:
				break;
		}		
	}

	/**
	 * Writes one DASH key into cencInfo. It first adds a CencDRMInfoVCAS with vcasSystemId and f
	 * under mpegdashDRMhashKey unless that key is already in the DRM map, so repeat calls add no
	 * duplicate. The key bytes, algorithm 1 and KID from i follow when forced, when no KID is set,
	 * or when totalChunks exceeds 1. Callers pass positionCount, so with several positions every
	 * call overwrites the key and sets rotation type 3, while with one position an existing KID is
	 * kept.
	 */
	private final void applyVcasKey(long totalChunks, VerimatrixResource verimatrixResource, CencInfo cencInfo, boolean forceApplyKey)
	{    	
		boolean addDrm = true;
		Set<String> keySet = cencInfo.getDRMs().keySet();
		for(String key: keySet)
		{
			if (key.equals(mpegdashDRMhashKey))
			{
				addDrm = false;
				break;
			}
		}

		if (addDrm)
		{
			CencDRMInfoVCAS cencDRMInfoVCAS = new CencDRMInfoVCAS();
			cencDRMInfoVCAS.setSystemId(vcasSystemId);
			cencDRMInfoVCAS.setURL(verimatrixResource.f);
	
			cencInfo.addDRM(mpegdashDRMhashKey, cencDRMInfoVCAS);
		}
		
		if ((forceApplyKey) || (cencInfo.getKID() == null) || (totalChunks > 1))
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(verimatrixResource.e);
			cencInfo.setKID(verimatrixResource.i);
			if (totalChunks > 1)
			{
				cencInfo.setKeyRotationType(3);
			}
		}
	}

    /**
     * Upper-cases the encodeHexString text of the id. When that text is 32 characters, 16 bytes as
     * hex, it is split into groups of 8, 4, 4, 4 and 12 characters joined by the literals shown; a
     * null id skips both steps and any other length stays unsplit.
     */
    private final String toKeyIdString(byte[] keyIdBytes)
    {
        String keyIdString = keyIdBytes == null?"":BufferUtils.encodeHexString(keyIdBytes).toUpperCase();
        if (keyIdString.length() == 32)
        	keyIdString = keyIdString.substring(0, 8) + "" + keyIdString.substring(8,12) + "" + keyIdString.substring(12, 16) + "" + keyIdString.substring(16, 20) + "" + keyIdString.substring(20);
        return keyIdString;
    }	
    
	/**
	 * Called once per DASH VOD chunk, with no responseType. It creates the session on the first
	 * call, picks a key index by session id or rotation block, maps that index through positions
	 * to the server position and through keyIds to the KID, fetches the key and writes it into
	 * cencInfo with applyVcasKey.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex mpegdashIndex, CencInfo cencInfo, long itemId)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.copyValueOf("", 245) + appInstance.getContextStr() + "" + mpegdashIndex.getStreamName()	+ "" + itemId + Base64.endsWith(192, ""));
			return;
		}
		
	    String streamName = httpSession.getStreamName();
		boolean isNewSession = false;
		
		VerimatrixSession verimatrixSession = (VerimatrixSession)mpegdashIndex.getProperties().get(JSON.copyValueOf("", 34));
		if (verimatrixSession == null)
		{
			// isNewSession changes two things below: the chunk is treated as chunk 1, and the
			// fallback key is never issued on this call.
			isNewSession = true;

			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.endsWith(-27, "");
			mpegdashIndex.getProperties().put(Base64.endsWith(357, ""), verimatrixSession);

			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
			
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		if (isNewSession)
		{
			// Forcing itemId to 1 makes getNewKey true on the first call in every mode, so without
			// per-session keys the first chunk always uses key index 0.
			itemId = 1;
			if (resourceToStream != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.endsWith(-12, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(97, "") + resourceToStream.b + JSON.copyValueOf("", 2079) + resourceToStream.positionCount + JSON.copyValueOf("", 441) + verimatrixSession.sessionId);
					createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
				getLogger().warn(Base64.endsWith(4, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 6) + streamToResourceMapperPath);
		}
		boolean ivdKeyDelivered = false;
		if (resourceToStream != null)
		{
			boolean getNewKey = false;
			if (mpegdashVodPerSessionKeys)
				getNewKey = verimatrixSession.needNewKey;
			else
			{
				if (resourceToStream.keyRotateInterval > 0)
					getNewKey = (((itemId - 1) % resourceToStream.vodChunksPerKey) == 0) || (verimatrixSession.needNewKey);
				else
					getNewKey = verimatrixSession.needNewKey;
			}
			if (getNewKey)
			{
				long position;
				if (mpegdashVodPerSessionKeys)
				{
					int intSessionId = 0;
					try
					{
						intSessionId = Integer.parseInt(httpSession.getSessionId());
					} 
					catch(Exception ex){}				            
					position = intSessionId % resourceToStream.positionCount;
				}
				else
				{
					if (resourceToStream.keyRotateInterval > 0)
						position = ((itemId - 1)/resourceToStream.vodChunksPerKey) % resourceToStream.positionCount;
					else
						position = 0;
				}
				
				// keyIndex picks entries from positions and keyIds; if positions has fewer than
				// keyIndex+1 entries the chunk gets no key and needNewKey retries next time.
				// Example: keyIndex 2 needs at least 3 positions.
				long keyIndex = position;
				if (resourceToStream.positions.size() < (keyIndex + 1))
				{
					getLogger().warn(JSON.copyValueOf("", 166) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(99, "") + keyIndex + "");
		    		verimatrixSession.needNewKey = true;
				}
				else
				{
					// The value taken from positions, not keyIndex itself, is the position sent to
					// the cache.
					long iPosition = resourceToStream.positions.get((int)keyIndex);
					VerimatrixResource verimatrixResource = getKey(resourceToStream.b, iPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (verimatrixResource == null)
					{
						getLogger().warn(JSON.copyValueOf("", 53) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 493) + keyIndex + JSON.copyValueOf("", 3));
			    		verimatrixSession.needNewKey = true;
					}
					else if ((verimatrixResource.f == null) || 
							(verimatrixResource.e == null))
					{
						getLogger().warn(JSON.copyValueOf("", 24) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(221, "") + keyIndex + Base64.endsWith(5, "") + verimatrixResource.f + "" + verimatrixResource.e);
						verimatrixSession.needNewKey = true;			    		
					}
					else
					{
						verimatrixSession.keyUrl = verimatrixResource.g;
						if (isNewSession)
							getLogger().info(Base64.endsWith(22, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 1197) + verimatrixResource.g);
						
						// i is overwritten with the mapper's keyIds entry for this index before
						// applyVcasKey reads it as the KID.
						verimatrixResource.i = resourceToStream.keyIds.get((int)keyIndex);
						// positionCount is passed as totalChunks, so a stream with more than one
						// position overwrites cencInfo's key on every delivered chunk and gets
						// rotation type 3.
						applyVcasKey(resourceToStream.positionCount, verimatrixResource, cencInfo, false);
						
						verimatrixSession.needNewKey = false;
			            verimatrixSession.keyDelivered = true;
			            ivdKeyDelivered = true;
			            
				        if (debugLog)
				        	getLogger().info(Base64.endsWith(5, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(91, "") + resourceToStream.b + Base64.endsWith(10, "") + keyIndex + JSON.copyValueOf("", 62) + verimatrixResource.f + Base64.endsWith(375, "") + BufferUtils.encodeHexString(verimatrixResource.e));

				        if (resourceToStream.keyRotateInterval > 0)
						{
							// The next index wraps modulo positionCount and goes through positions
							// as well; for example, keyIndex 1 of positionCount 2 prefetches
							// positions.get(0).
							long newkeyIndex = ((keyIndex + 1) % resourceToStream.positionCount); 
							long newiPosition = resourceToStream.positions.get((int)newkeyIndex);
							preFetchKey(resourceToStream.b, newiPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		// No fallback on a session's first call or once a real key was ever delivered. The
		// fallback builds a resource with the fail URL, a random key and a random id formatted by
		// toKeyIdString, and forces it into cencInfo so it replaces any existing KID.
		if (!isNewSession && !ivdKeyDelivered && !verimatrixSession.keyDelivered)
		{
			if (mpegdashIfFailFakeKey)
			{
				byte[] keyBytes = new byte[16];
				byte[] keyIdBytes = new byte[16];
				
				synchronized(rnd)
				{
					//generate random bytes for key
					rnd.nextBytes(keyBytes);
					rnd.nextBytes(keyIdBytes);
				}
				
				VerimatrixResource verimatrixResource = new VerimatrixResource();
				verimatrixResource.f = mpegdashFailLicenseURL;
				verimatrixResource.e = keyBytes;
				
				String keyIdStr = toKeyIdString(keyIdBytes);
				verimatrixResource.i = keyIdStr;
				applyVcasKey(1, verimatrixResource, cencInfo, true);

				getLogger().warn(JSON.copyValueOf("", 50) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 4) + mpegdashFailLicenseURL + JSON.copyValueOf("", 129) + keyIdStr);
			}
		}
		
	}
	
	/**
	 * Live DASH counterpart of the VOD handler: it uses liveChunksPerKey and has no per-session
	 * key mode, and the session sits in the packetizer properties, so every viewer of the stream
	 * shares its key state.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long itemId)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(6, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(131, ""));
			return;
		}
		
		boolean isNewSession = false;
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.copyValueOf("", 24));
		if (verimatrixSession == null)
		{
			isNewSession = true;
			
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.endsWith(377, "");
			liveStreamPacketizer.getProperties().put(Base64.endsWith(5, ""), verimatrixSession);
			
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		if (isNewSession)
		{
			// As in VOD, the first call is treated as chunk 1, so it always fetches key index 0
			// whatever itemId the packetizer reports.
			itemId = 1;
			if (resourceToStream != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.endsWith(-53, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(-1, "") + resourceToStream.b + JSON.copyValueOf("", 323) + resourceToStream.positionCount + Base64.endsWith(4, "") + verimatrixSession.sessionId);
					createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
				getLogger().warn(Base64.endsWith(5, "") + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 5) + streamToResourceMapperPath);
		}
		
		boolean ivdKeyDelivered = false;
		if (resourceToStream != null)
		{
			boolean getNewKey = false;
			if (resourceToStream.keyRotateInterval > 0)
				getNewKey = (((itemId - 1) % resourceToStream.liveChunksPerKey) == 0) || (verimatrixSession.needNewKey);
			else
				getNewKey = verimatrixSession.needNewKey;
			
			if (getNewKey)
			{
				long position = 0;
				if (resourceToStream.keyRotateInterval > 0)
					position = ((itemId - 1)/resourceToStream.liveChunksPerKey) % resourceToStream.positionCount;
				else
					position = 0;
				
				long keyIndex = position;
				// Too short a positions list is logged and retried on the next chunk through
				// needNewKey rather than failing the stream.
				if (resourceToStream.positions.size() < (keyIndex + 1))
				{
					getLogger().warn(JSON.copyValueOf("", 567) + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 16) + keyIndex + "");
		    		verimatrixSession.needNewKey = true;
				}
				else
				{
					long iPosition = resourceToStream.positions.get((int)keyIndex);
					VerimatrixResource verimatrixResource = getKey(resourceToStream.b, iPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (verimatrixResource == null)
					{
						getLogger().warn(Base64.endsWith(957, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(133, "") + position + Base64.endsWith(703, ""));
						verimatrixSession.needNewKey = true;			    		
					}
					else if ((verimatrixResource.f == null) || 
							 (verimatrixResource.e == null))
					{
						getLogger().warn(JSON.copyValueOf("", 22) + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(6, "") + keyIndex + Base64.endsWith(297, "") + verimatrixResource.f + "" + verimatrixResource.e);
						verimatrixSession.needNewKey = true;			    		
					}
					else
					{
						verimatrixSession.keyUrl = verimatrixResource.g;
						if (isNewSession)
							getLogger().info(Base64.endsWith(177, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(45, "") + verimatrixResource.g);

						// The KID comes from the mapper's keyIds at the same index as the
						// position, so the two lists must line up entry by entry.
						verimatrixResource.i = resourceToStream.keyIds.get((int)keyIndex);
						applyVcasKey(resourceToStream.positionCount, verimatrixResource, cencInfo, false);
						
						verimatrixSession.needNewKey = false;
						verimatrixSession.keyDelivered = true;
						ivdKeyDelivered = true;
						
						if (debugLog)
							getLogger().info(Base64.endsWith(399, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + Base64.endsWith(-86, "") + resourceToStream.b + Base64.endsWith(5, "") + keyIndex + Base64.endsWith(81, "") + verimatrixResource.f + JSON.copyValueOf("", 1247) + BufferUtils.encodeHexString(verimatrixResource.e));
						
						if (resourceToStream.keyRotateInterval > 0)
						{
							long newkeyIndex = ((keyIndex + 1) % resourceToStream.positionCount); 
							long newiPosition = resourceToStream.positions.get((int)newkeyIndex);
							preFetchKey(resourceToStream.b, newiPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		// The same rule as VOD: no fallback on the first call or after any real key, and the
		// random key id goes through toKeyIdString.
		if (!isNewSession && !ivdKeyDelivered && !verimatrixSession.keyDelivered)
		{
			if (mpegdashIfFailFakeKey)
			{
				byte[] keyBytes = new byte[16];
				byte[] keyIdBytes = new byte[16];
				
				synchronized(rnd)
				{
					//generate random bytes for key
					rnd.nextBytes(keyBytes);
					rnd.nextBytes(keyIdBytes);
				}
				
				VerimatrixResource verimatrixResource = new VerimatrixResource();
				verimatrixResource.f = mpegdashFailLicenseURL;
				verimatrixResource.e = keyBytes;

				String keyIdStr = toKeyIdString(keyIdBytes);
				verimatrixResource.i = keyIdStr;
				applyVcasKey(1, verimatrixResource, cencInfo, true);

				getLogger().warn(Base64.endsWith(115, "") + appInstance.getContextStr() + "" + streamName + "" + itemId + JSON.copyValueOf("", 103) + mpegdashFailLicenseURL + JSON.copyValueOf("", 52) + keyIdStr);
			}
		}
	}
	
	/**
	 * Answers from the private type codes; any other value is false. The read is under lock, like
	 * the other access to the addresses.
	 */
	private final boolean isServerConfigured(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == resourceTypeSmooth)
				return smoothKeyServerIpAddress != null;
			else if (resourceType == resourceTypeCupertino)
				return cupertinoKeyServerIpAddress != null;
			else if (resourceType == resourceTypeMpegdash)
				return mpegdashKeyServerIpAddress != null;
			return false;
		}
	}
	/**
	 * True only with an address set and the last ping, if any, successful; before the first ping
	 * the flags are still true. The lock matters because the pinger thread writes the flags.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return (smoothKeyServerIpAddress != null) && (smoothKeyServerAvailable);
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return (cupertinoKeyServerIpAddress != null) && (cupertinoKeyServerAvailable);
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return (mpegdashKeyServerIpAddress != null) && (mpegdashKeyServerAvailable);
			return false;
		}
	}

	/**
	 * Reads every setting in a fixed order in which later reads override earlier ones: a shared
	 * block sets Cupertino and Smooth together and is copied to MPEG-DASH, then per-protocol names
	 * override each. It then reads the chunk duration targets, builds the stream-to-resource
	 * mapper and initializes the caches that the handlers need.
	 */
	private final void loadProperties()
	{	
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		// Chained assignment gives Cupertino and Smooth the same value, with the current Cupertino
		// value as the default when the property is absent.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(JSON.copyValueOf("", -15), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.copyValueOf("", 1599), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.endsWith(3, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(JSON.copyValueOf("", 143), cupertinoFailLicenseURL);

		// Copied before the DASH-specific reads below, so each DASH value keeps the shared setting
		// unless its own property is present.
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;
		
		cupertinoCallCreate = props.getPropertyBoolean(Base64.endsWith(5, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.copyValueOf("", 2835), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.endsWith(90, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.endsWith(117, ""), cupertinoVodPerSessionKeys);
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.copyValueOf("", 1085), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", 1089), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.endsWith(-42, ""), cupertinoLiveStreamPacketizer);
		
		// The Cupertino address and port are read again under a second property name; since each
		// read falls back to the value before it, the second name wins when both are set.
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.copyValueOf("", 473), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.endsWith(1677, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.endsWith(-9, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.copyValueOf("", 777), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.endsWith(-1, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.copyValueOf("", 134), cupertinoFailLicenseURL);
		
		cupertinoCallCreate = props.getPropertyBoolean(JSON.copyValueOf("", 851), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.copyValueOf("", 2183), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.copyValueOf("", -118), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.endsWith(5, ""), cupertinoVodPerSessionKeys);

		//mpegdash
		mpegdashLiveStreamPacketizer = props.getPropertyStr(JSON.copyValueOf("", 1), mpegdashLiveStreamPacketizer);

		mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.endsWith(527, ""), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", 1023), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = props.getPropertyBoolean(Base64.endsWith(114, ""), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(Base64.endsWith(4, ""), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(Base64.endsWith(130, ""), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(JSON.copyValueOf("", 189), mpegdashFailLicenseURL);
		
		mpegdashCallCreate = props.getPropertyBoolean(JSON.copyValueOf("", 4), mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(JSON.copyValueOf("", 1023), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(Base64.endsWith(3, ""), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = props.getPropertyBoolean(JSON.copyValueOf("", 3355), mpegdashVodPerSessionKeys);
		vcasSystemId = props.getPropertyStr(Base64.endsWith(29, ""), vcasSystemId);
		// Recomputed from the final vcasSystemId, so a changed system id also changes the key that
		// marks the DRM entry in applyVcasKey.
		mpegdashDRMhashKey = JSON.copyValueOf("", -23) + vcasSystemId;

		// Smooth values read here override those from the shared block; the DASH fields are not
		// touched by these reads.
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.copyValueOf("", 5), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(JSON.copyValueOf("", 182), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(Base64.endsWith(567, ""), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.endsWith(713, ""), smoothRequestTimeout);		
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.endsWith(110, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(JSON.copyValueOf("", 3), smoothFailLicenseURL);

		protectCupertinoStreaming = props.getPropertyBoolean(Base64.endsWith(1353, ""), protectCupertinoStreaming);
		protectMPEGDashStreaming = props.getPropertyBoolean(Base64.endsWith(179, ""), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.endsWith(-108, ""), protectSmoothStreaming);
		
		debugLog = props.getPropertyBoolean(JSON.copyValueOf("", 81), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.endsWith(17, ""), useBackdoorURL);
		pingTimeout = props.getPropertyInt(JSON.copyValueOf("", -7), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.endsWith(33, ""), pingInterval);		

		// These checks only log; protection stays on, and the handlers will still try the caches
		// for that protocol.
		if ((protectCupertinoStreaming) && (cupertinoKeyServerIpAddress == null))
			getLogger().warn(Base64.endsWith(60, "") + appInstance.getContextStr() + JSON.copyValueOf("", 35));
		if ((protectMPEGDashStreaming) && (mpegdashKeyServerIpAddress == null))
			getLogger().warn(Base64.endsWith(24, "") + appInstance.getContextStr() + JSON.copyValueOf("", 6));
		if ((protectSmoothStreaming) && (smoothKeyServerIpAddress == null))
			getLogger().warn(Base64.endsWith(43, "") + appInstance.getContextStr() + JSON.copyValueOf("", 134));
		
		// These targets are the divisors in fillInResource, so they have to be set before any
		// handler runs. Example: a 30000 rotate interval over a 10000 target gives 3 chunks per
		// key.
		int d = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoLiveChunkDurationTarget = d;
		d = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		cupertinoVodChunkDurationTarget = d;

		d = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashLiveChunkDurationTarget = d;
		d = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
		mpegdashVodChunkDurationTarget = d;
		// The VerimatrixUtils flags are static and are only ever switched on here, so one
		// application enabling them affects every user of VerimatrixUtils in the process.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A mapper class named in the properties is loaded with Class.forName and created through
		// its no-argument constructor; any failure is logged and leaves streamToResourceMapper
		// null, so the default mapper below takes over.
		String streamToResourceClassStr = props.getPropertyStr(JSON.copyValueOf("", 4), null);
		if (streamToResourceClassStr != null)
		{
			try
			{
				Class mapperClass = Class.forName(streamToResourceClassStr);
				if (mapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mapperClass.newInstance();
				else
					getLogger().warn(JSON.copyValueOf("", 236) + appInstance.getContextStr() + Base64.endsWith(83, "") + streamToResourceClassStr);
			}
			catch(Exception classNotFound)
			{
				getLogger().error(Base64.endsWith(6, "") + appInstance.getContextStr() + JSON.copyValueOf("", 323), classNotFound);
			}
		}
			
		if (streamToResourceMapper == null)
		{
			// The default mapper reads a map file whose path comes from a property, with variables
			// expanded from the virtual host name, its home path, the application name and the
			// instance name.
			VerimatrixStreamToResourceMapper streamToResourceObject = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(Base64.endsWith(6, ""), streamToResourceMapperPath);
			Map<String,String> envmap = new HashMap<String,String>();
			envmap.put(JSON.copyValueOf("", 98), appInstance.getVHost().getName());
			envmap.put(JSON.copyValueOf("", 2597), appInstance.getVHost().getHomePath());
			envmap.put(JSON.copyValueOf("", 16), appInstance.getApplication().getName());
			envmap.put(JSON.copyValueOf("", 3), appInstance.getName());
			
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envmap);
			streamToResourceObject.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = streamToResourceObject;
		}		

		// The shared cache's trim timeout comes from cupertinoKeyRotateInterval even when only
		// Smooth is protected; for example, 60000 gives 90000, and an interval of 0 gives 0.
		if ((protectCupertinoStreaming) || (protectSmoothStreaming))
		{
			preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertinoSmooth.setTrimTimeout(cupertinoKeyRotateInterval * 3/2);
		}
		if (protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(mpegdashKeyRotateInterval * 3/2);
		}		
		// Whether custom or default, the mapper is initialized last, after every setting it might
		// read from appInstance has been loaded.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	/**
	 * Creates a daemon thread, so it does not keep the process alive, and calls back into this
	 * module at pingInterval; an interval of 0 or less leaves pinger null.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.endsWith(1449, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	/**
	 * Clearing pinger lets a later startPinger create a fresh thread, and a second stop does
	 * nothing.
	 */
	public void stopPinger()
	{
		if(pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * Called periodically by the pinger. For each protected protocol with an address it pings that
	 * key server, records availability as a 2xx status under lock and trims that protocol's cache.
	 * Exceptions are swallowed, so a failed ping keeps the previous availability. Smooth has no
	 * branch of its own, so the shared cache is trimmed only when Cupertino is protected.
	 */
	public void ping()
	{
		if ((protectCupertinoStreaming) && (isServerConfigured(resourceTypeCupertino)))
		{
			try
			{
				VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				synchronized(lock)
				{   
					cupertinoKeyServerAvailable = (verimatrixKeyResponse.code >= 200) && (verimatrixKeyResponse.code < 300);
				}
			}
			catch (Exception ex) {}
			try
			{
				preFetchCacheCupertinoSmooth.trim();
			}
			catch (Exception ex) {}
		}
		if ((protectMPEGDashStreaming) && (isServerConfigured(resourceTypeMpegdash)))
		{
			try
			{
				VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
				synchronized(lock)
				{   
					mpegdashKeyServerAvailable = (verimatrixKeyResponse.code >= 200) && (verimatrixKeyResponse.code < 300);
				}
			}
			catch (Exception ex) {}
			try
			{
				preFetchCacheMPEGDash.trim();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Only queues cache fetches. Cupertino queues positions 1 to positionCount-1, since callers
	 * fetch position 0 themselves; DASH queues the first positionCount-1 entries of positions.
	 * Example with positionCount 3: Cupertino queues 1 and 2, DASH positions.get(0) and
	 * positions.get(1). A count of 1 or less queues nothing, and exceptions are swallowed.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream verimatrixResourceToStream, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse verimatrixKeyResponse = null;
		try
		{
			if ((resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) && (verimatrixResourceToStream.positionCount > 1))
			{
				for(int i = 1; i < verimatrixResourceToStream.positionCount; i++)
				{
					preFetchCacheCupertinoSmooth.preFetchKey(verimatrixResourceToStream.b, i, sessionId, resourceType);
				}
			}
			if ((resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) && (verimatrixResourceToStream.positionCount > 1))
			{
				for(int i = 0; i < verimatrixResourceToStream.positionCount - 1; i++)
				{
					preFetchCacheMPEGDash.preFetchKey(verimatrixResourceToStream.b, verimatrixResourceToStream.positions.get(i), sessionId, resourceType);
				}

			}
		}
		catch (Exception ex) {}
		
		return verimatrixKeyResponse;
	}
	
    /**
     * DASH goes to the DASH cache's preFetchKey; every other type calls getKey on the shared cache
     * and drops the returned resource.
     */
    public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
    {
    	if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
    		preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, resourceType);
    	else
    		preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
    }

    /**
     * Smooth and Cupertino both read from the shared cache, so the same stream, position and
     * session id give the same cached resource to either.
     */
    public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
    {
    	if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
    		return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, resourceType);
    	else
    		return preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
    }
	
	/**
	 * Needs loadProperties to have set streamToResourceMapper. A null result, for a stream the
	 * mapper does not know, is passed back without defaults filled in.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream verimatrixResourceToStream = streamToResourceMapper.streamToResource(streamName);
		if (verimatrixResourceToStream != null)
			fillInResource(verimatrixResourceToStream, resourceType);
		return verimatrixResourceToStream;
	}
	
	/**
	 * A negative positionCount or keyRotateInterval from the mapper means the protocol default
	 * applies, and Smooth takes the Cupertino defaults. Chunks-per-key are integer quotients
	 * clamped to at least 1: 60000/10000 gives 6, while 5000/10000 gives 0 and becomes 1.
	 */
	public void fillInResource(VerimatrixResourceToStream verimatrixResourceToStream, int resourceType)
	{
		if (verimatrixResourceToStream.positionCount < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.positionCount = mpegdashDefaultPositionCount;
			else
				verimatrixResourceToStream.positionCount = cupertinoDefaultPositionCount;
		}
		if (verimatrixResourceToStream.keyRotateInterval < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.keyRotateInterval = mpegdashKeyRotateInterval;
			else
				verimatrixResourceToStream.keyRotateInterval = cupertinoKeyRotateInterval;
		}
		// Reset on every call, so a stream without rotation always leaves with both counts at 0
		// whatever the object held before.
		verimatrixResourceToStream.liveChunksPerKey = 0;
		verimatrixResourceToStream.vodChunksPerKey = 0;
		if (verimatrixResourceToStream.keyRotateInterval > 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.liveChunksPerKey = verimatrixResourceToStream.keyRotateInterval/mpegdashLiveChunkDurationTarget;
			else
				verimatrixResourceToStream.liveChunksPerKey = verimatrixResourceToStream.keyRotateInterval/cupertinoLiveChunkDurationTarget;
			if (verimatrixResourceToStream.liveChunksPerKey <= 0)
				verimatrixResourceToStream.liveChunksPerKey = 1;
			
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				verimatrixResourceToStream.vodChunksPerKey = verimatrixResourceToStream.keyRotateInterval/mpegdashVodChunkDurationTarget;
			else
				verimatrixResourceToStream.vodChunksPerKey = verimatrixResourceToStream.keyRotateInterval/cupertinoVodChunkDurationTarget;
			if (verimatrixResourceToStream.vodChunksPerKey <= 0)
				verimatrixResourceToStream.vodChunksPerKey = 1;
		}		
	}
	
	/**
	 * Fills playReadyKeyInfo for a Smooth VOD session from position 0 of the mapped resource under
	 * a fixed session id literal, with no rotation. On success it sets the reordered key id
	 * decoded from i, the licence URL from g and the content key from e, then the checksum and a
	 * custom attribute, and registers the stream.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{	
	    boolean success = false;
	    
	    String streamName = httpSession.getStreamName();
	    if (!protectSmoothStreaming)
	    {
	    	if (debugLog)
	    		getLogger().warn(Base64.endsWith(2135, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(2205, ""));
			return;
	    }
	    
	    // The Smooth type sends the lookup through the shared Cupertino/Smooth cache, and
	    // fillInResource fills it from the Cupertino defaults.
	    VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH); VerimatrixResource verimatrixResource = null;
	    long position = 0;

		if (resourceToStream == null)
    	{
			getLogger().warn(JSON.copyValueOf("", 80) + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 87) + streamName + JSON.copyValueOf("", 385) + streamToResourceMapperPath);    	    					
    	}
    	else
    	{
			verimatrixResource = getKey(resourceToStream.b, position, Base64.endsWith(98, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
	    	if (verimatrixResource == null)
	    	{
				getLogger().warn(Base64.endsWith(43, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(104, "") + position + JSON.copyValueOf("", 115));    	    					
	    	}
	    	else if (verimatrixResource.e == null)
	    	{
	    		getLogger().warn(JSON.copyValueOf("", 97) + appInstance.getContextStr() + "" + streamName + Base64.endsWith(5, "") + verimatrixResource.c + JSON.copyValueOf("", -19));    	    					
	    	}
	    	else
	    	{
	    		success = true;
	    		if (debugLog)
	        		getLogger().info(Base64.endsWith(1425, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(65, "") + verimatrixResource.b + Base64.endsWith(3, "") + verimatrixResource.c + JSON.copyValueOf("", 105) + BufferUtils.encodeHexString(verimatrixResource.e));    			
	    	 	// Example of the reorder below: decoded bytes 00 11 22 33 44 55 66 77 become 33 22
	    	 	// 11 00 55 44 77 66, bytes 8 to 15 are unchanged, and ids of any other length are
	    	 	// copied as they are.
	    	 	byte[] bytes = Base64.decode(verimatrixResource.i);
	    	 	byte[] bytesCopy = new byte[bytes.length];
	    	 	System.arraycopy(bytes, 0, bytesCopy, 0, bytes.length);
				// swap the first three GUID fields to little-endian order
				if(bytes.length == 16)
				{
		    	 	bytesCopy[0] = bytes[3];
		    	 	bytesCopy[1] = bytes[2];
		    	 	bytesCopy[2] = bytes[1];
		    	 	bytesCopy[3] = bytes[0];
		    	 	bytesCopy[4] = bytes[5];
		    	 	bytesCopy[5] = bytes[4];
		    	 	bytesCopy[6] = bytes[7];
		    	 	bytesCopy[7] = bytes[6];
				}
	    	 	playReadyKeyInfo.setKeyId(bytesCopy);
				playReadyKeyInfo.setLicenseURL(verimatrixResource.g);
				playReadyKeyInfo.setContentKey(verimatrixResource.e);
				
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(JSON.copyValueOf("", 3), "");
				// The stream is looked up by name and registered with code 7; if no stream of that
				// name exists, registration is skipped but the key info stays set.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 7);
	    	}
    	}
    	// The fallback key id is random and used as it is, without the byte reorder applied to
    	// real ids, and it goes with the fail licence URL.
    	if ((!success) && smoothIfFailFakeKey)
    	{
    		byte[] keyBytes = new byte[16];
    		byte[] keyIdBytes = new byte[16];
    		
    		synchronized(rnd)
    		{
	    		//generate random bytes for key
	    		rnd.nextBytes(keyBytes);
	    		rnd.nextBytes(keyIdBytes);
    		}
    		playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
    		playReadyKeyInfo.setKeyId(keyIdBytes);
    		playReadyKeyInfo.setContentKey(keyBytes);
    		
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(JSON.copyValueOf("", 38), "");
    		getLogger().warn(Base64.endsWith(341, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith(6, "") + smoothFailLicenseURL);
    	}

	}

	/**
	 * Live variant of the Smooth handler: it keys everything by playName, takes context and the
	 * stream lookup from the appInstance argument rather than the field, and registers the stream
	 * with code 6 as the other live handlers do.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String playName, PlayReadyKeyInfo playReadyKeyInfo)
	{	
	    boolean success = false;
	    
	    if (!protectSmoothStreaming)
	    {
	    	if (debugLog)
	    		getLogger().warn(JSON.copyValueOf("", 3) + appInstance.getContextStr() + "" + playName + Base64.endsWith(5, ""));
			return;
	    }
	    
	    VerimatrixResourceToStream resourceToStream = streamToResource(playName, VerimatrixResource.RESOURCE_TYPE_SMOOTH); VerimatrixResource verimatrixResource = null;
	    long position = 0;

		if (resourceToStream == null)
    	{
			getLogger().warn(Base64.endsWith(55, "") + appInstance.getContextStr() + "" + playName + JSON.copyValueOf("", 113) + playName + JSON.copyValueOf("", 23) + streamToResourceMapperPath);    	    					
    	}
    	else
    	{
			verimatrixResource = getKey(resourceToStream.b, position, Base64.endsWith(15, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
	    	if (verimatrixResource == null)
	    	{
				getLogger().warn(JSON.copyValueOf("", 71) + appInstance.getContextStr() + "" + playName + JSON.copyValueOf("", 29) + position + Base64.endsWith(1517, ""));    	    					
	    	}
	    	else if (verimatrixResource.e == null)
	    	{
	    		getLogger().warn(JSON.copyValueOf("", -96) + appInstance.getContextStr() + "" + playName + JSON.copyValueOf("", 693) + verimatrixResource.c + JSON.copyValueOf("", 4));    	    					
	    	}
	    	else
	    	{
	    		success = true;
	    		if (debugLog)
	        		getLogger().info(JSON.copyValueOf("", 345) + appInstance.getContextStr() + "" + playName + JSON.copyValueOf("", 961) + verimatrixResource.b + Base64.endsWith(-9, "") + verimatrixResource.c + Base64.endsWith(4, "") + BufferUtils.encodeHexString(verimatrixResource.e));    			
	    	 	// Same reorder as the VOD handler: for a 16-byte id the first four bytes are
	    	 	// reversed, then bytes 4-5 and 6-7 are each swapped.
	    	 	byte[] bytes = Base64.decode(verimatrixResource.i);
	    	 	byte[] bytesCopy = new byte[bytes.length];
	    	 	System.arraycopy(bytes, 0, bytesCopy, 0, bytes.length);
				// swap the first three GUID fields to little-endian order
				if(bytes.length == 16)
				{
		    	 	bytesCopy[0] = bytes[3];
		    	 	bytesCopy[1] = bytes[2];
		    	 	bytesCopy[2] = bytes[1];
		    	 	bytesCopy[3] = bytes[0];
		    	 	bytesCopy[4] = bytes[5];
		    	 	bytesCopy[5] = bytes[4];
		    	 	bytesCopy[6] = bytes[7];
		    	 	bytesCopy[7] = bytes[6];
				}
	    	 	playReadyKeyInfo.setKeyId(bytesCopy);
				playReadyKeyInfo.setLicenseURL(verimatrixResource.g);
				playReadyKeyInfo.setContentKey(verimatrixResource.e);
				
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(JSON.copyValueOf("", -9), "");
				IMediaStream stream = appInstance.getStreams().getStream(playName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 6);
	    	}
    	}
    	// Issued on any failure when the Smooth fallback is on; unlike the live Cupertino and DASH
    	// handlers, a key delivered earlier does not prevent it, since Smooth keeps no session
    	// state.
    	if ((!success) && smoothIfFailFakeKey)
    	{
    		byte[] keyBytes = new byte[16];
    		byte[] keyIdBytes = new byte[16];
    		
    		synchronized(rnd)
    		{
	    		//generate random bytes for key
	    		rnd.nextBytes(keyBytes);
	    		rnd.nextBytes(keyIdBytes);
    		}
    		playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
    		playReadyKeyInfo.setKeyId(keyIdBytes);
    		playReadyKeyInfo.setContentKey(keyBytes);
    		
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(JSON.copyValueOf("", 6), "");
    		getLogger().warn(JSON.copyValueOf("", 4) + appInstance.getContextStr() + "" + playName + JSON.copyValueOf("", 99) + smoothFailLicenseURL);
    	}

	}

}
