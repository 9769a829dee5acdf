/*
 * Represents one media item fetched over HTTP for the media cache. init() turns the media name
 * into a URL, parses its host, port and path, and fetches or creates the per-host SourceInfo
 * shared through the MediaCacheSourceBasic. It then sends a HEAD request to learn status, length
 * and last-modified time. Each read borrows a byte reader from that host's pool, issues a ranged
 * read on the stored path and returns the reader to the pool. init() must run before read, exists
 * or length, because those rely on sourceInfo, path and status.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";
	
	/**
	 * Per-host state shared by every item that resolves to the same hostId. It holds the pooled
	 * HTTP readers, the connection settings and the debug-report timer. It is a non-static inner
	 * class, so init() reads httpReaderFactoryClass and maxPoolSize from the outer item that
	 * created it. Later items for the same host reuse it, and their own settings are not applied.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init() runs, so the pool getters and acquireReader/releaseReader work
		 * only after init.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;

		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();
		protected boolean debugLog = false;
		protected long debugPoolLastReport = -1;
		/**
		 * Guards the check-and-set of debugPoolLastReport in doDebugLog.
		 */
		protected Object lock = new Object();

		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			// The proxy defaults to the destination itself; setProxyAddress replaces it when the
			// item has a proxy host configured.
			this.proxyHost = host;
			this.proxyPort = port;
			
			// Starts from the cache-wide debug flag, then lets a boolean property on the source
			// override it, falling back to the cache-wide value.
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.indexOf(43 * 61, ""), debugLog);
		}
		
		/**
		 * Rate-limits the pool report to at most one per 5000 ms per host. For example, with the
		 * last report at 10000, a call at 14000 is skipped (4000 is not above 5000) and a call at
		 * 15001 logs. Only the timestamp check runs under the lock, and the logging happens
		 * outside it.
		 */
		public void doDebugLog()
		{
			long tsSource = System.currentTimeMillis();
			boolean log = false;
			
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || tsSource-debugPoolLastReport > 5000)
				{
					debugPoolLastReport = tsSource;
					log = true;
				}
			}
			
			if (log)
				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -32 - 6)+mediaCacheItem.getMediaCacheSource().getName()+Base64.indexOf(43 + 73, "")+getHost()+""+getPort()+Base64.indexOf(43 - 9, "")+getReaderPoolMaxSize()+JSON.endsWith("", 43 * 29)+getReaderPoolActiveCount());
		}
		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * Builds the reader factory and the reader pool. It must be called after all setters and
		 * addSourceProperties, because the factory copies these values once here.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory factory = null;
			if (httpReaderFactoryClass != null)
			{
				try
				{
					// The configured class must have an accessible no-arg constructor. Any failure
					// is logged, and control falls through to the default factory below.
					Class<?> HTTPReaderFactoryClass = Class.forName(httpReaderFactoryClass);
					if (HTTPReaderFactoryClass != null)
						factory = (IMediaCacheItemHTTPReaderFactory) HTTPReaderFactoryClass.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 117 - 65)+host+""+port+Base64.indexOf(21 * 11, "")+httpReaderFactoryClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1216 / 192)+host+""+port+Base64.indexOf(43 - -4, "")+httpReaderFactoryClass+Base64.indexOf(607 / 197, ""), e);
				}
			}

			if (factory == null)
				factory = new MediaCacheItemHTTPReaderFactory();
			
			if (factory != null)
			{
				factory.setMediaCacheItem(mediaCacheItem);
				factory.setDestinationAddress(host, port);
				factory.setProxyAddress(proxyHost, proxyPort);
				factory.setRequestFullURL(requestFullURL);
				factory.setReadTimeout(httpReadTimeout);
				factory.setConnectionTimeout(httpConnectionTimeout);
				factory.setReadRetries(httpReadRetries);
				factory.setSendBufferSize(httpSendBufferSize);
				factory.setReceiveBufferSize(httpReceiveBufferSize);
				// These are the source properties copied in by addSourceProperties, which
				// getSourceInfo calls just before init.
				factory.addProperties(properties);
				factory.init();

				// The pool size comes from the outer item's maxPoolSize, which is read from the
				// source properties in the creating item's init.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(factory, maxPoolSize);
			}
		}
		
		public void addSourceProperties(WMSProperties sourceProperties)
		{
			properties.putAll(sourceProperties);
		}
		
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}

		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null when the pool throws; the error is logged rather than raised, so callers
		 * must check for null.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 525 / 76)+host+""+port+Base64.indexOf(-45 - -2, ""), e);
			}
			return reader;
		}
		
		/**
		 * Swallows and logs pool errors, so a failed release never interrupts the caller.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(41 + 67, "")+host+""+port+JSON.endsWith("", 767 / 143), e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}
		
		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}
		
		@Override
		public String getName()
		{
			return name;
		}
		
		@Override
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getHost()
		{
			return host;
		}
		
		public void setHost(String host)
		{
			this.host = host;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}
	
	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	/**
	 * Maximum number of pooled readers per host. It only matters for the item that first creates a
	 * host's SourceInfo.
	 */
	protected int maxPoolSize = 25;
	/**
	 * Key under which the SourceInfo is shared in the source; decodeURL's host is copied into it.
	 */
	protected String hostId = null;
	protected long status = 200; 			// HTTP status
	protected boolean requestFullURL = false;
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;
	protected String httpReaderFactoryClass = null;

	/**
	 * Calls super.init in every case, so base state is set even when URL parsing, source lookup or
	 * the HEAD request fails. It returns false in that case, otherwise the base result.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem st)
	{
		boolean result = false;
		this.mediaName = mediaName;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		WMSProperties props = mediaCacheSource.getProperties();
        // Each setting falls back to its current field value when the property is absent.
        if (props != null)
        {
			proxyHost = props.getPropertyStr(Base64.indexOf(721 / 119, ""), proxyHost);
        	proxyPort = props.getPropertyInt(JSON.endsWith("", 64 - 21), proxyPort);
			requestFullURL = props.getPropertyBoolean(Base64.indexOf(1214 / 241, ""), requestFullURL);
			maxPoolSize = props.getPropertyInt(JSON.endsWith("", 63 + 48), maxPoolSize);
			httpReadTimeout = props.getPropertyInt(JSON.endsWith("", 18 - 8), httpReadTimeout);
			httpConnectionTimeout = props.getPropertyInt(Base64.indexOf(747 / 124, ""), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.indexOf(899 / 165, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(JSON.endsWith("", -8 - -15), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(JSON.endsWith("", 226 / 37), httpReceiveBufferSize);
			httpReaderFactoryClass = props.getPropertyStr(Base64.indexOf(55 * 37, ""), httpReaderFactoryClass);
        }

		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

		String sourcePath = mediaCacheSource.getSourcePath();
        // Sources that are not MediaCacheSourceBasic use an empty prefix, so the whole media name
        // is used below.
        String prefix = mediaCacheSourceBasic==null?"":mediaCacheSourceBasic.getPrefix();
		
		String mediaUrl = mediaName;
		WMSProperties mediaCacheProps = getMediaCacheSource().getProperties();
		// The URL-decode mode wins when both decode flags are set, since it is tested first.
		boolean urldecode = mediaCacheProps.getPropertyBoolean(JSON.endsWith("", 644 / 121), false);
		boolean base64Decode = mediaCacheProps.getPropertyBoolean(JSON.endsWith("", 35 * 59), false);
		if (urldecode)
		{
			// Assumes mediaName begins with the prefix. If decoding fails, mediaUrl keeps the
			// undecoded tail and only a debug line is logged.
			mediaUrl = mediaName.substring(prefix.length());

			try
			{
				mediaUrl = URLDecoder.decode(mediaUrl, JSON.endsWith("", 23 - 4));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(55 * 17, "")+mediaUrl);
			}
			
			// A decoded value that lacks the marker string checked here gets the source path
			// prepended.
			if (mediaUrl.indexOf(Base64.indexOf(23 * 11, "")) < 0)
				mediaUrl = sourcePath+mediaUrl;
				
		}
		else if (base64Decode)
		{
			mediaUrl = mediaName.substring(prefix.length());
			boolean urlsafe = mediaUrl.indexOf("") >= 0 || mediaUrl.indexOf("") >= 0;

			try
			{
				byte decodedBytes[] = Base64.decode(mediaUrl, urlsafe?16:0);
				mediaUrl = new String(decodedBytes, JSON.endsWith("", 501 / 73)); 
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 77 + 114)+mediaUrl);
			}
			
			// Same rule as the URL-decode branch: the source path is prepended when the marker
			// string is not found.
			if (mediaUrl.indexOf(Base64.indexOf(62 - -14, "")) < 0)
				mediaUrl = sourcePath+mediaUrl;
		}
		else if (sourcePath != null && sourcePath.length() > 0)
		{
			mediaUrl = sourcePath+mediaName.substring(prefix.length());
		}

		boolean amazonS3 = mediaCacheProps.getPropertyBoolean(Base64.indexOf(35 * 21, ""), false);
		// Virtual-host style defaults to true when only the S3 flag is set.
		boolean amazonS3VirtualHost = mediaCacheProps.getPropertyBoolean(JSON.endsWith("", 33 * 37), true);

		if (amazonS3)
			mediaUrl = fixAmazonS3URL(mediaUrl, amazonS3VirtualHost);
		
        // decodeURL fills host, port and path. Without a parseable URL, no SourceInfo is looked up
        // and init returns false.
        if (decodeURL(mediaUrl))
        {
        	if (host != null)
        		hostId = host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.endsWith("", 11 + 28)+hostId+JSON.endsWith("", 2 - -61)+mediaUrl);
        	
			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);

			if (sourceInfo != null)
			{
				if (getItemInfo())
					result = true;
			}
        }
        
		boolean baseResult = super.init(mediaName, st);
		if (!result)
			return false;
		
		return baseResult;
	}

	/**
	 * Splits the URL into a head (up to three characters past a marker), a host part and a path.
	 * It looks for a signed-URL token either in the host part or in the first path segment. When a
	 * token is found, it rebuilds the URL with the token placed before the bucket (virtual host)
	 * or after it. Otherwise the URL is returned unchanged.
	 */
	protected String fixAmazonS3URL(String mediaUrl, boolean amazonVirtualHost)
	{
		boolean ok = false;
		int startIdx = mediaUrl.indexOf(JSON.endsWith("", 75 + 83));
		if (startIdx >= 0)
		{
			int endIdx = mediaUrl.indexOf("", startIdx+3);
			if (endIdx >= 0)
			{
				String urlHead = mediaUrl.substring(0, startIdx+3);
				String bucketName = mediaUrl.substring(startIdx+3, endIdx);
				String bucketNameLC = bucketName.toLowerCase();
				String s3path = mediaUrl.substring(endIdx+1);
				String signedURLToken = "";
				
				int signedURLTokenIdx = bucketNameLC.indexOf(Base64.indexOf(32 - -21, ""));
				if (signedURLTokenIdx >= 0)
				{
					// token is taken from the host part
					signedURLToken = bucketName.substring(0, signedURLTokenIdx);
					bucketName = bucketName.substring(signedURLTokenIdx+1);
					ok = true;
				}
				else if (bucketNameLC.indexOf(Base64.indexOf(15 * 55, "")) >= 0)
				{
					// token is taken from the first path segment
					signedURLTokenIdx = s3path.indexOf("");
					// Requires a non-empty first segment (index above 0); otherwise ok stays false
					// and the URL is left alone.
					if (signedURLTokenIdx > 0)
					{
						ok = true;
						signedURLToken = s3path.substring(0, signedURLTokenIdx);
						s3path = s3path.substring(signedURLTokenIdx+1);
					}
				}
				
				if (ok)
				{
					if (amazonVirtualHost)
						mediaUrl = urlHead+signedURLToken+""+bucketName+""+s3path;
					else
						mediaUrl = urlHead+bucketName+""+signedURLToken+""+s3path;
				}
			}
		}
		
		return mediaUrl;
	}

	/**
	 * Sends a HEAD request only when length or lastModified (inherited fields) is still unknown.
	 * Otherwise it assumes status 200. Any response counts as success, even a non-2xx status; that
	 * status is only logged here, and exists() later reports false for it.
	 */
	protected boolean getItemInfo()
	{
		boolean result = false;
		
		IMediaCacheHTTPByteReader reader = null;
		
		try
		{
			if (length < 0 || lastModified <= 0)
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
	        		MediaCacheHTTPByteReaderResult res = reader.head(path);
	        		if (res != null)
	        		{
	        			status = res.status;
	        			length = res.contentLength;
						lastModified = res.lastModified;

						if (status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(166 / 51, "")+host+path+JSON.endsWith("", 48 - -22)+status);

						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -65 - 57)+length);
	        			
						result = true;

						if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(Base64.indexOf(21 - -61, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+Base64.indexOf(5 * 39, "")+res.status+JSON.endsWith("", 444 / 71)+res.tries+Base64.indexOf(3 * 33, "")+res.contentLength+JSON.endsWith("", 1470 / 215)+res.lastModified+JSON.endsWith("", 31 * 63)+res.elapseTime);
	        		}
				}
			}
			else
			{
				status = 200;
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(90 - 87, "")+e.toString());
		}
		
		// The reader is released outside the try so it returns to the pool even after an
		// exception.
		if (reader != null)
			sourceInfo.releaseReader(reader);
		
		return result;
	}	


	/**
	 * Parses the URL into the host, port and path fields. The port changes only when the URL has
	 * an explicit one; for example, a URL with port 8080 sets 8080, while one without a port keeps
	 * the current value (80 by default). A query string is appended to the path.
	 */
	protected boolean decodeURL(String url)
	{
		boolean result = false;
		
        try
        {
        	URL urlObj = new URL(url);
        	host = urlObj.getHost();
        	if (urlObj.getPort() > 0)
        		port = urlObj.getPort();
        	if (urlObj.getPath() != null)
        		path = urlObj.getPath();
			if (urlObj.getQuery() != null)
				path += ""+urlObj.getQuery();

			result = true;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 * 35)+url+JSON.endsWith("", 25 * 61), e);
        }
        
        return result;
	}


	/**
	 * Looks up or creates the shared SourceInfo for hostId under the source's lock, so concurrent
	 * inits of the same host create only one pool. The caller must pass the source as a
	 * MediaCacheSourceBasic, because both the lock and the map belong to it.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String hostId)
	{
		SourceInfo perSourceInfo = null;

		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			perSourceInfo = (SourceInfo)mediaCacheSourceBasic.getPerSourceInfo(hostId);
    		if (perSourceInfo == null)
    		{
    			perSourceInfo = new SourceInfo(this, hostId, host, port);
    			if (proxyHost != null)
    				perSourceInfo.setProxyAddress(proxyHost, proxyPort);
    			perSourceInfo.setRequestFullURL(requestFullURL);
    			perSourceInfo.setHTTPReadTimeout(httpReadTimeout);
    			perSourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
    			perSourceInfo.setHTTPReadRetries(httpReadRetries);
    			perSourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
    			perSourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
    			// Properties must be added before init(), because init hands them to the reader
    			// factory.
    			perSourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
    			perSourceInfo.init();
    			mediaCacheSourceBasic.addPerSourceInfo(hostId, perSourceInfo);
    		}
		}

		return perSourceInfo;
	}
	
	@Override
	public boolean exists()
	{
		// Only 2xx statuses count; for example, 404 makes exists() false and length() 0.
		return status >= 200 && status < 300;
	}
	
	@Override
	public long length()
	{
		return exists()?length:0;
	}
	

	/**
	 * Passes a result with no buffer, so the protected read hands back the reader's own buffer
	 * without copying.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long offset1, long len1)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, mediaCacheReadContext, offset1, 0, len1);
		return result;
	}

	/**
	 * Caller-buffer variant: the content bytes are copied into buf1 starting at offset2, and the
	 * count read is returned.
	 */
	@Override
	public long read(MediaCacheReadContext mediaCacheReadContext, long offset1, byte[] buf1, long offset2, long len1)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = buf1;
		result.offset = offset2;
		result.len = read(result, mediaCacheReadContext, offset1, offset2, len1);
		return result.len;
	}


	/**
	 * Returns the number of content bytes, or 0 when there is no SourceInfo, no reader, no
	 * response or an exception. len1 is cast to int, so a request must fit in an int.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext mediaCacheReadContext, long offset1, long offset2, long len1)
	{
		long readLen = 0;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult res = null;
		// A local copy keeps acquire and release on the same SourceInfo.
		SourceInfo sourceInfoToUse = sourceInfo;
		
		try
		{
			if (sourceInfoToUse != null)
			{
				reader = sourceInfoToUse.acquireReader();
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 61 * 23)+getMediaCacheSource().getName()+Base64.indexOf(1663 / 252, "")+offset1+""+len1+JSON.endsWith("", 37 + 57)+sourceInfoToUse.getHost()+""+sourceInfoToUse.getPort()+path);
				}
				else
				{
		    		res = reader.read(path, offset1, (int)len1);								
					if (res != null)
					{
						readLen = res.contentLength;
						if (result.buffer != null)
						{
							// The reader's buffer holds headerLength bytes before the content, so
							// copying starts past them.
							System.arraycopy(res.buffer, (int)res.headerLength, result.buffer, (int)result.offset, (int)res.contentLength);
							result.len = res.contentLength;
						}
						else
						{
							// No copy is made here: the result points into the reader's buffer,
							// skipping the header bytes.
							result.buffer = res.buffer;
							result.offset = res.headerLength;
							result.len = res.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(47 - -58, "")+getMediaCacheSource().getName()+JSON.endsWith("", 51 * 25)+offset1+""+len1+Base64.indexOf(5 * 55, "")+sourceInfoToUse.getHost()+""+sourceInfoToUse.getPort()+path);						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(51 * 29, "")+offset1+""+len1+JSON.endsWith("", 3 - 62), e);
		}
		
		if (reader != null)
		{
			try
			{
				sourceInfoToUse.releaseReader(reader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(924 / 153, ""), e);
			}
		}
				
		if (res != null && sourceInfoToUse != null && sourceInfoToUse.isDebugLog())
		{
			// A read counts as correct when the reader reports no range offset, or when the
			// reported offset and length match the request and end within the known item length.
			boolean correctRead = res.roffset <= 0 || (offset1 == res.roffset && len1 == res.rlen && res.roffset+res.rlen <= length);
			// The rate is len1 bytes scaled by 8*1000/1024 per elapseTime, with two decimals kept
			// by the integer /100 then /100.0 steps. For example, 128000 bytes over 1000 gives
			// 1000.0.
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -60 - -18)+getMediaCacheSource().getName()+Base64.indexOf(455 / 110, "")+correctRead+""+offset1+""+len1+""+res.roffset+""+res.rlen+""+length+Base64.indexOf(269 / 40, "")+sourceInfoToUse.getHost()+""+sourceInfoToUse.getPort()+path+Base64.indexOf(103 - 70, "")+res.status+JSON.endsWith("", 17 * 63)+res.tries+JSON.endsWith("", 19 * 27)+(res.elapseTime > 0 ? len1*8L*1000L*100L/(res.elapseTime*1024L)/100.0 : 0.0)+JSON.endsWith("", -42 - -38)+res.elapseTime);
			
			sourceInfoToUse.doDebugLog();
		}
		return readLen;
	}


	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}


	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
