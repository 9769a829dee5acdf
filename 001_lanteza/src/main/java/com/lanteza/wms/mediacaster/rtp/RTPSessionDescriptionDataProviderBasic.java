/*
 * Builds the session description for an RTP media caster from a stream alias, taking it from one
 * of four sources. A URI holding one marker gives a text description built from its host, port and
 * query or JSON settings, with single-port set. A second marker gives a description fetched by an
 * RTSP worker, with ports negotiated. A third marker gives an HTTP download, and anything else is
 * read as a file under the stream storage path. doIdle is polled to detect changes to the file or
 * HTTP source and then reset the media caster; HTTP rechecks run on the vhost thread pool through
 * SDPHTTPCheck, which reports back through flags guarded by lock. sessionStop closes the worker
 * and returns all tracking state to its initial values.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Runs on a pool thread: downloads the URL again and compares its CRC32 with the checksum
	 * taken at the first download, then reports the result through httpContentChanged and clears
	 * httpCheckRunning under lock.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
    	private Checksum checksum = null;

		public SDPHTTPCheck(String url,Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
        public void run()
        {
        	boolean contentChanged = false;
        	try
        	{
	        	// The download is capped at MAXSDPFILESIZE bytes. A null result is only logged and
	        	// never counts as a change, so a failed fetch does not trigger a reset.
	        	byte[] data = HTTPUtils.HTTPRequestToByteArray(url, Base64.endsWith(49+26, ""), null, null, null, MAXSDPFILESIZE);
	        	
	        	if (data != null)
	        	{
	    			Checksum c = new CRC32();
	    			c.update(data, 0, data.length);
	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.copyValueOf("", -65-(-63))+url+Base64.endsWith(811/221, "")+c.getValue()+""+checksum.getValue());
	    			// Equal checksums leave contentChanged false; only a differing CRC32 marks the
	    			// content as changed.
	    			if (c.getValue() != checksum.getValue())
	    			{
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(10-8, "")+url+JSON.copyValueOf("", 54+78)+c.getValue()+""+checksum.getValue());
	    				contentChanged = true;
	    			}
	        	}
	        	else
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(1024/246, "")+url+Base64.endsWith(-25-58, ""));
        	}
        	catch(Exception e)
        	{
        	}
			
			// Flags are written under lock because doIdle reads and acts on them under the same
			// lock from another thread; exceptions above are ignored, so this block still runs
			// after a failed fetch.
			synchronized(lock)
			{
				if (contentChanged)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
        }
	}

	/**
	 * Byte cap for HTTP downloads, both the first download and later rechecks: 25600 bytes is 25
	 * KiB.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	
	/**
	 * Defaults in milliseconds, overridable by caster properties in init and per stream in
	 * getSessionDescriptionData.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;			// miliseconds
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;		// miliseconds

	/**
	 * Replaced on each RTSP request, and closed and nulled on connect failure and in sessionStop.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Guards the worker and the file and HTTP tracking fields shared by the caller thread, the
	 * idle caller and the pool thread.
	 */
	private Object lock = new Object();
	
	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Zero disables file polling, since doIdle checks only when this is above zero.
	 */
	private int idleTimeout = 0;
	/**
	 * Zero disables HTTP rechecks for the same reason.
	 */
	private int httpCheckInterval = 0;
	
	private long lastHttpCheckTime = -1;
    private String httpUrl = null;
	private Checksum httpChecksum = null;
    private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;

	/**
	 * Non-null only after a complete file read; doIdle clears it when a change is found, so the
	 * restart fires once per change.
	 */
	private String sdpFilePath = null;
	private long lastFileCheckTime = -1;
	private long sdpFileLastModified = -1;
	private long sdpFileLength = -1;
	
	private MediaCaster mediaCaster = null;

	/**
	 * Reads timeouts and intervals from caster properties, with current values as defaults. The
	 * idle timeout and check interval are each read under two keys, so the second key wins when
	 * both are set.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.copyValueOf("", 27*11), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(197/46, ""), rtspConnectionTimeout);
		
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(-56-17, ""), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(1250/194, ""), idleTimeout);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(35*25, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.copyValueOf("", -20+62), httpCheckInterval);

		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(666/130, "")+rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(9-15, "")+rtspConnectionTimeout);
	}

	/**
	 * Resolves the alias, applies optional JSON properties, then picks a source by markers in the
	 * URI. Raw bytes from HTTP or file are turned into text at the end. The returned data carries
	 * the filtered description, which may be null, plus the ports-negotiated and single-port
	 * flags.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamAlias, int quiet, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData data = new RTPSessionDescriptionData();
		RTPStreamContext streamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext providerContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sdp = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		boolean propertiesExist = false;
		
		JSON jProps = null;
		
	    byte[] sdpData = null;
		
		// Caster-level settings load first so the per-stream JSON settings below can override
		// them.
		if (this.mediaCaster != null)
		{
			streamContext.loadSettings(this.mediaCaster.getProperties());
			providerContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		data.setRTPStreamContext(streamContext);
		data.setRTPProviderContext(providerContext);

				
        // appInstance must be an ApplicationInstance, or the cast throws.
        String streamUri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAlias, mediaCaster);
		String jsonUri = streamUri;

		// Tries to read the resolved URI as JSON. If the JSON holds a URI, that URI replaces
		// streamUri and its settings apply. A parse failure nulls streamUri, so the result has no
		// description and both flags false.
		if (streamUri != null && streamUri.length() > 0 && streamUri.trim().startsWith(""))
		{
			try
			{
				jProps = new JSON(streamUri);
				jsonUri = RTPStreamContext.getURI(jProps);
				if (jsonUri != null)
				{
					propertiesExist = true;
					streamUri = jsonUri;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", -61-(-2))+e.toString()+" "+streamUri, e);
				streamUri = null;
			}
		}
		
		if (propertiesExist)
		{
			streamContext.loadSettings(jProps);
			providerContext.loadSettings(jProps);			
		}

		// Per-stream values overwrite the instance fields, so they also persist into later calls
		// and into the RTSP connect below.
		rtspSessionTimeout = providerContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout = providerContext.rtspConnectionTimeout.get(rtspConnectionTimeout);

		if (streamUri != null)
		{
			// Single-port branch: the description text is built here rather than fetched.
			if (streamUri.indexOf(JSON.copyValueOf("", 102+67)) >= 0)
			{
				singlePort = true;
				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(99, "")+appInstance.getContextStr()+Base64.endsWith(115+110, "")+streamUri);
					
				String rtpUri = streamUri;
				
				String ipAddress = null;
				String queryStr = null;
				int port = -1;
				
				try
				{
					// A URI that fails to parse leaves ipAddress null, which leads to the warning
					// branch below.
					URI uri = new URI(rtpUri);
					if (uri != null)
					{
						ipAddress = uri.getHost();
						port = uri.getPort();
						queryStr = uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(5*11, ""), e);
				}
				
				if (ipAddress != null)
				{
					sdp = "";
					// The generator is seeded with the current time, and one random id is written
					// twice into the same line.
					Random r = new Random(System.currentTimeMillis());

					int id = r.nextInt();
					sdp += JSON.copyValueOf("", 51-60); 
					sdp += Base64.endsWith(3*35, "")+id+" "+id+JSON.copyValueOf("", -49-58);
					sdp += JSON.copyValueOf("", 22-(-64));
					sdp += Base64.endsWith(23-18, "");
					sdp += JSON.copyValueOf("", 248/38);
					sdp += JSON.copyValueOf("", 59+23)+ipAddress+"\n";
					// getPort returns -1 when the URI has no port, and that value is written as
					// is.
					sdp += JSON.copyValueOf("", 21-16)+port+JSON.copyValueOf("", 17*3);
					sdp += JSON.copyValueOf("", 39*11);
					sdp += JSON.copyValueOf("", -40-(-20));
				

					String audioPIDStr = null;
					String audioLanguageStr = null;
					String videoPIDStr = null;
					String programPIDStr = null;
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					
					// Each query parameter's key is matched case-insensitively; a bitrate that
					// fails to parse stays -1 and is later omitted.
					if (queryStr != null)
					{
						String[] params = queryStr.split(JSON.copyValueOf("", 448/124));
						for(int i=0;i<params.length;i++)
						{
							String p = params[i].trim();
							if (p.length() > 0)
							{
								String key = p;
								String value = null;
								int eq = p.indexOf(""); 
								if (eq >= 0)
								{
									key = p.substring(0, eq).trim();
									value = p.substring(eq+1).trim();							
								}
								
								if (key.equalsIgnoreCase(Base64.endsWith(62-28, "")))
									audioPIDStr = value;
								else if (key.equalsIgnoreCase(JSON.copyValueOf("", 319/62)))
									videoPIDStr = value;
								else if (key.equalsIgnoreCase(JSON.copyValueOf("", 596/155)))
									programPIDStr = value;
								else if (key.equalsIgnoreCase(Base64.endsWith(43*61, "")))
									audioLanguageStr = value;
								else if (key.equalsIgnoreCase(Base64.endsWith(37*55, "")))
								{
									try
									{
										audioBitrate = Integer.parseInt(value);
									}
									catch(Exception ex)
									{}
								}
								else if (key.equalsIgnoreCase(JSON.copyValueOf("", 37*19)))
								{
									try
									{
										videoBitrate = Integer.parseInt(value);
									}
									catch(Exception ex)
									{}
								}
							}
						}
						
					}

					// With JSON properties, any filter set in the MPEG-TS context (not -1 or null)
					// overrides the query value; for example, query audio PID 256 with a JSON
					// filter of 300 writes 300. Bitrates keep the query value as the default.
					// Without JSON, query values are pushed into the context.
					RTPDePacketizerMPEGTSContext mpegTSContext = data.getRTPStreamContext().getDePacketizerMPEGTSContext();
					if (propertiesExist)
					{
						
						mpegTSContext.loadSettings(jProps);

						if (mpegTSContext.audioPIDFilter.get(-1) != -1)
							audioPIDStr = mpegTSContext.audioPIDFilter.get(-1).toString();
						if (mpegTSContext.videoPIDFilter.get(-1) != -1)
							videoPIDStr = mpegTSContext.videoPIDFilter.get(-1).toString();
						if (mpegTSContext.programIDFilter.get(-1) != -1)
							programPIDStr = mpegTSContext.programIDFilter.get(-1).toString();
						if (mpegTSContext.audioLanguageFilter.get(null) != null)
							audioLanguageStr = mpegTSContext.audioLanguageFilter.get(null);
						
						audioBitrate = mpegTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = mpegTSContext.videoBitrate.get(videoBitrate);

						// Re-read from the same provider context as before, so the values do not
						// change here.
						rtspSessionTimeout = providerContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = providerContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					}
					else
					{
						if (audioPIDStr != null)
							mpegTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPIDStr));
						if (videoPIDStr != null)
							mpegTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPIDStr));
						if (programPIDStr != null)
							mpegTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPIDStr));
						if (audioLanguageStr != null)
							mpegTSContext.audioLanguageFilter.set(audioLanguageStr);
						if (audioBitrate > 0)
							mpegTSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							mpegTSContext.videoBitrate.set(videoBitrate);
					}

				
					
					// Only values that were set are appended, and bitrates only when above zero.
					if (audioPIDStr != null)
						sdp += JSON.copyValueOf("", 87-85)+audioPIDStr+"\n";

					if (videoPIDStr != null)
						sdp += Base64.endsWith(63-8, "")+videoPIDStr+"\n";

					if (programPIDStr != null)
						sdp += JSON.copyValueOf("", 57*47)+programPIDStr+"\n";

					if (audioLanguageStr != null)
						sdp += Base64.endsWith(2-(-25), "")+audioLanguageStr+"\n";
					
					if (audioBitrate > 0)
						sdp += JSON.copyValueOf("", 58-44)+audioBitrate+"\n";
					
					if (videoBitrate > 0)
						sdp += Base64.endsWith(81+74, "")+videoBitrate+"\n";

				}
				else if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 9*53)+streamUri);
			}
			else if (streamUri.indexOf(JSON.copyValueOf("", -4-52)) >= 0)
			{
				// RTSP branch. The old worker is closed and the new one connected under lock, so
				// sessionStart, sessionStop and doIdle, which take the same lock, see either the
				// old or the new worker.
				portsNegotiated = true;
				String rtspServerUri = streamUri;
				boolean connectSuccess = false;

				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();

					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, data.getRTPProviderContext());
					connectSuccess = rtspWorker.doConnect(rtspServerUri, rtspConnectionTimeout);
				}

				// Polls every 250 ms until the worker has a description or rtspSessionTimeout
				// passes; at the 8000 ms default that is about 32 polls. On timeout sdp stays
				// null, and an interrupted sleep also ends the loop.
				if (connectSuccess)
				{
					long startTime = System.currentTimeMillis();

					while (true)
					{
						String sdp1 = null;
						
						synchronized(lock)
						{
							sdp1 = rtspWorker.getSDPData();
						}
						
						if (sdp1 != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 27*33)+appInstance.getContextStr()+JSON.copyValueOf("", 243/56));
							sdp = sdp1;
							break;
						}
						
						if ((System.currentTimeMillis() - startTime) > rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 25*63));
							break;
						}
						
						try
						{
							Thread.sleep(250);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 21*49), e);
							break;
						}
					}
				}
				else
				{
					// On connect failure the worker is closed and dropped, so later idle and
					// session calls skip it.
					if (quiet == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(45*55, "")+streamUri);
					
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();

						rtspWorker = null;
					}
				}
				
					
			}
			else if (streamUri.indexOf(Base64.endsWith(59*33, "")) >= 0)
			{
				// HTTP branch: downloads once with the size cap. On success it records the URL,
				// CRC32 and time for doIdle rechecks; on failure it clears httpUrl, so no rechecks
				// run.
				String httpUri = streamUri;
				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(1627/242, "")+appInstance.getContextStr()+Base64.endsWith(35*47, "")+streamUri);
					
				sdpData = HTTPUtils.HTTPRequestToByteArray(httpUri, Base64.endsWith(57-(-46), ""), null, null, null, MAXSDPFILESIZE);				

				
				synchronized(lock)
				{
					this.httpUrl = null;
					if (sdpData != null)
					{
						this.httpUrl = streamUri;
						this.httpChecksum = new CRC32();
						this.httpChecksum.update(sdpData, 0, sdpData.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (sdpData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(75-44, "")+sdpData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 63-14));
	
			}
			else // file
			{
				// The URI is appended directly to the stream storage path.
				String sdpFile = appInstance.getStreamStoragePath()+""+streamUri;
				if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 55*53)+appInstance.getContextStr()+Base64.endsWith(3+70, "")+sdpFile.replace("", ""));
					
				File f = new File(sdpFile);
				if (f.exists())
				{
					int l = (int)f.length();
					// Files over 2097152 bytes (2 MiB) are skipped with a warning, leaving sdp
					// null.
					if (l <= 2097152)
					{
						BufferedInputStream fis = null;
						try
						{
	    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    					DataOutputStream dos = new DataOutputStream(baos);
	
	    					int bytesRead = 0;
	    					int readBufferSize = 4096;
							byte[] readBuffer = new byte[readBufferSize];
		
							fis = new BufferedInputStream(new FileInputStream(f));
	    					bytesRead = 0;
	
	    					// Reads 4096-byte chunks until read returns zero or -1 at end of
	    					// stream.
	    					while (true)
		    				{
								bytesRead = fis.read(readBuffer, 0, readBufferSize);
		    					if (bytesRead <= 0)
		    						break;
		    					dos.write(readBuffer, 0, bytesRead);
		    				}
	
	    					sdpData = baos.toByteArray();
		
	    					// Modification time and length are recorded only after a complete
	    					// read; doIdle compares them later.
	    					synchronized(lock)
	    					{
	    						this.sdpFilePath = sdpFile;
	    						this.sdpFileLastModified = f.lastModified();
	    						this.sdpFileLength = f.length();
	    						this.lastFileCheckTime = System.currentTimeMillis();
	    					}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 586/118)+sdpFile+Base64.endsWith(15*59, "")+e.toString());
						}
						// Closed in its own try so a close failure does not discard data already
						// read.
						try
						{
							if (fis != null)
								fis.close();
							fis = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.copyValueOf("", 51-(-61))+sdpFile+JSON.copyValueOf("", 45*9)+e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.copyValueOf("", 11*53)+sdpFile+Base64.endsWith(35*61, "")+l);
					}
				}
				else if (quiet == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(5+104, "")+sdpFile.replace("", ""));
			}
		}

		// Bytes are decoded with the platform default charset.
		if (sdpData != null)
		{
			try
			{
				sdp = new String(sdpData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(-1-(-28), "")+streamUri+JSON.copyValueOf("", 36-25)+e.toString());
			}
		}

		// sdp is null when no branch produced a description.
		data.setSessionDescriptionData(filterSessionDescriptionData(sdp));
		data.setPortsNegotiated(portsNegotiated);
		data.setSinglePort(singlePort);
		
		return data;
	}
	
	
	/**
	 * Under lock, checks the file at most once per idleTimeout ms: a changed time, a changed size
	 * or a missing file clears the path and asks for a restart. For HTTP, a change flagged by the
	 * pool check clears the URL and asks for a restart; otherwise a new check is scheduled when
	 * the interval has passed. Returns whether a restart was requested.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean restartMediaCaster = false;
		long thisTime = System.currentTimeMillis();
		synchronized(lock)
		{

			if (sdpFilePath != null)
			{
				if (idleTimeout > 0 && ((thisTime - lastFileCheckTime) > idleTimeout) )
				{
					try
					{
						File f = new File(this.sdpFilePath);
						if (f.exists())
						{
							long lastModified = f.lastModified();
							long fileSize = f.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(421/85, "")+f.getAbsolutePath()+JSON.copyValueOf("", 89+4)+this.sdpFileLastModified+""+lastModified+JSON.copyValueOf("", -15-(-42))+this.sdpFileLength+""+fileSize);
							if ((this.sdpFileLastModified != lastModified) || (this.sdpFileLength != fileSize))
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(12-19, "")+f.getAbsolutePath()+JSON.copyValueOf("", 736/167)+this.sdpFileLastModified+""+lastModified+Base64.endsWith(58-60, "")+this.sdpFileLength+""+fileSize);
								sdpFilePath = null;
								restartMediaCaster = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 1359/220)+f.getAbsolutePath()+JSON.copyValueOf("", 5*21));
							sdpFilePath = null;
							restartMediaCaster = true;
						}
					}
					catch(Exception e)
					{}
					// Updated even when the check threw, so a failing check is retried only after
					// the next full interval.
					lastFileCheckTime = thisTime;
					
				}
			}
			
	        if (httpUrl != null)
        	{
	        	if (httpContentChanged)
				{
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.copyValueOf("", 45-(-45))+httpUrl+JSON.copyValueOf("", -40-30));
    				this.httpUrl = null;
					restartMediaCaster = true;
				}
	        	else
	        	{
		        	// Example: interval 10000, last check at 0, now 12000; 12000 > 10000, so a
		        	// check is submitted and the last check time becomes 12000.
		        	if ((httpCheckInterval > 0) && ((thisTime - this.lastHttpCheckTime) > httpCheckInterval) && !httpCheckRunning)
					{
		               	mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpUrl, this.httpChecksum));
		               	this.lastHttpCheckTime = thisTime;
					}
	        	}
        	}

			// The worker's idle step is skipped when a restart is pending.
			if (!restartMediaCaster && rtspWorker != null)
				rtspWorker.doIdle();
		}

		// The reset runs after the lock is released.
		if (restartMediaCaster)
			mediaCaster.forceReset();

		
		return restartMediaCaster;
	}
	

	/**
	 * Subclass hook for changing the final description; the base returns it unchanged, including
	 * null.
	 */
	protected String filterSessionDescriptionData(String sdp)
	{
		return sdp;
	}

	/**
	 * Subclass hook for RTSP requests; the base builds the request text only when debug logging is
	 * on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
        if (logger.isDebugEnabled())
			logger.debug(JSON.copyValueOf("", 109+101)+request.toString());
	}
	
	/**
	 * Forwards to the current worker, if any, under the same lock that replaces it.
	 */
	public void sessionStart(RTPSession session)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(session);
		}
	}

	/**
	 * Closes the worker and resets file and HTTP tracking to initial values, so doIdle stops
	 * polling until the next getSessionDescriptionData.
	 */
	public void sessionStop(RTPSession session)
	{
		synchronized(lock)
		{
	        if (rtspWorker != null)
	        	rtspWorker.close();
	        
	        rtspWorker = null;
	        
			sdpFilePath = null;
			lastFileCheckTime = -1;
			sdpFileLastModified = -1;
			sdpFileLength = -1;

	        httpUrl = null;
	        lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Changes the caster used for settings in later getSessionDescriptionData calls; timeouts
	 * already read in init are not read again.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
