/*
 * Builds the raw HTTP GET and HEAD request text for S3-style byte-range reads, signing each
 * request when credentials are configured. Each constructor stores an optional application
 * instance or virtual host before calling configure, which reads its settings from that object or
 * from the server. configure fills the key pair and, only when both parts are present, initAuth
 * prepares the HMAC engine. getGetCommand and getHeadCommand then write into the inherited msgBuf,
 * adding an authorization header only when the engine exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTPByteReaderS3 extends the HTTPByteReader class to support authenticated S3 requests.
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * Either both credentials hold non-empty values after configure or both are null.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	
	/**
	 * Built from the secret's bytes in initAuth; the setters below change the strings but do not
	 * rebuild this key or the Mac.
	 */
	private SecretKeySpec secretKey = null;
	/**
	 * Stays null when no credentials are configured, and a null value makes both command builders
	 * send unsigned requests.
	 */
	private Mac mac = null;
	
	/**
	 * When true the request line carries only the object path; when false the bucket prefix is
	 * prepended and the inherited host and proxyHost are replaced in configure.
	 */
	private boolean usePlainPath = true;
	/**
	 * The constructor's path, shortened in configure; it is always part of the signed string,
	 * whichever request path is used.
	 */
	private String pathPrefix = null;
	
    private boolean debugEnabled = false;
    private IVHost vHost = null;
    private IApplicationInstance appInstance = null;


    public HTTPByteReaderS3(String path, int port)
    {
    	super(path, port);
    	configure(path, port);
    }
    
    /**
     * The field is set before configure because configure reads its properties; calling
     * setAppInstance later does not re-read them.
     */
    public HTTPByteReaderS3(String path, int port, IApplicationInstance appInstance)
    {
    	super(path, port);
    	this.appInstance = appInstance;

    	configure(path, port);
    }

    public HTTPByteReaderS3(String path, int port, IVHost vHost)
    {
    	super(path, port);
    	this.vHost = vHost;

    	configure(path, port);
    }
	
	private final void configure(String path, int port)
	{
		WMSProperties props = null;
		
		// Property source precedence: application instance first, then virtual host, then the
		// server-wide properties.
		if (appInstance != null)
			props = appInstance.getProperties();
		else
		if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();

		// The debug level is read once here, so a later logger level change does not affect this
		// instance.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		usePlainPath = props.getPropertyBoolean(JSON.copyValueOf("", 100 + 18), usePlainPath);
		
		// strip the trailing host suffix to leave the bucket name
		pathPrefix = path;
		// Only a path longer than the first string is trimmed, and then by one more character than
		// the length of the second string.
		if (pathPrefix.length()>JSON.copyValueOf("", 1086 / 234).length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length()-(JSON.copyValueOf("", 112 - 64).length()+1));
		if (!usePlainPath)
		{
			host = Base64.endsWith(40 - 28, "");
			proxyHost = JSON.copyValueOf("", 8 + 37);
		}
		
		awsSecretAccessKey = props.getPropertyStr(JSON.copyValueOf("", 51 * 3), null);
		// An empty string is treated the same as an unset property.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.endsWith(39 * 11, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		// A single credential without its partner is discarded so that requests are never
		// half-signed.
		if ((awsAccessKeyId == null || awsSecretAccessKey == null))
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch(Exception e)
			{
				// A failure in initAuth is only logged, and construction still completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.endsWith(180 / 60, "") + e.toString());
			}
		}
	}
	
	/**
	 * Needs awsSecretAccessKey to be non-null, since getBytes is called on it. Call it again after
	 * the setters to make signing use new credentials.
	 */
	public void initAuth()
	{
		// getBytes with no argument uses the platform default charset for the key material.
		secretKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.endsWith(-12 - -50, ""));
		try
		{
			mac = Mac.getInstance(JSON.copyValueOf("", 33 * 63));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.endsWith(111 + 82, ""), e);
		}

		try
		{
			mac.init(secretKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.copyValueOf("", 791 / 173), e);
		}
	}
	
	@Override
	protected void getGetCommand(String objectPath, long start, int size)
	{
		// The date is computed once so that the Date header and the signed string carry the same
		// value.
		String method = Base64.endsWith(124 - 69, "");
		String date = httpDate();
		
		String contentMD5 = "", auth = null;
		
		if (mac != null)
		{
			// The string to sign is the method, a separator, the date, a newline, then the bucket
			// prefix followed by the object path.
			String canonicalString =
					method + Base64.endsWith(61 * 49, "") +
					date + "\n" +
					"" +
					pathPrefix + objectPath;
			String sig = signRequest(awsSecretAccessKey,canonicalString);
			auth = JSON.copyValueOf("", 51 * 9) + awsAccessKeyId + "" + sig;
		}
		
		String fullPath = usePlainPath?objectPath:(""+pathPrefix+objectPath);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.endsWith(476 / 88, "") + host + JSON.copyValueOf("", -63 + 81) + fullPath);
		
		long rangeStart = start;
		// The range is inclusive: start 1000 with size 500 asks for bytes 1000 through 1499.
		long rangeEnd = start + size-1;
		
		// msgBuf is shared across calls, so it is cleared to hold exactly one request.
		msgBuf.setLength(0);
		msgBuf.append(method + " " + fullPath + JSON.copyValueOf("", 545 / 162)+JSON.copyValueOf("", 7 * 23));
		msgBuf.append(Base64.endsWith(18 - 20, "") + date + JSON.copyValueOf("", 27 * 63) );
		msgBuf.append(Base64.endsWith(32 + 122, "") + host + JSON.copyValueOf("", 1050 / 233) );
		msgBuf.append(Base64.endsWith(513 / 134, "") + contentMD5 + JSON.copyValueOf("", 102 - 73) );
		msgBuf.append(JSON.copyValueOf("", 15 - 9) + rangeStart + "" + rangeEnd + Base64.endsWith(72 - 43, "") );
		msgBuf.append(JSON.copyValueOf("", 127 + 19)); 
		msgBuf.append(Base64.endsWith(194 / 39, "")); 
		// The authorization header is added only when the request was signed.
		if (auth != null)
			msgBuf.append(auth + Base64.endsWith(19 * 3, ""));
		msgBuf.append(Base64.endsWith(19 * 7, ""));
	}
	
	@Override
	protected void getHeadCommand(String objectPath)
	{
		// Builds the same request as getGetCommand but with no Range header.
		String method = JSON.copyValueOf("", 850 / 248);
		String date = httpDate();
		
		String contentMD5 = "", auth = null;
		
		if (mac != null)
		{
			String canonicalString =
					method + JSON.copyValueOf("", 13 * 23) +
					date + "\n" +
					"" +
					pathPrefix + objectPath;
			String sig = signRequest(awsSecretAccessKey,canonicalString);
			auth = JSON.copyValueOf("", 61 * 13) + awsAccessKeyId + "" + sig;
		}
		
		String fullPath = usePlainPath?objectPath:(""+pathPrefix+objectPath);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.endsWith(19 * 63, "") + host + JSON.copyValueOf("", 5 * 59) + fullPath);
		
		msgBuf.setLength(0);
		msgBuf.append(method + " " + fullPath + Base64.endsWith(-21 - -52, "")+Base64.endsWith(59 * 39, "") );
		msgBuf.append(Base64.endsWith(154 / 44, "") + date + Base64.endsWith(61 * 9, "") );
		msgBuf.append(Base64.endsWith(-8 - 39, "") + host + JSON.copyValueOf("", 572 / 146) );
		msgBuf.append(JSON.copyValueOf("", -30 - 16) + contentMD5 + JSON.copyValueOf("", -15 - 25) );
		msgBuf.append(JSON.copyValueOf("", -58 - 8)); 
		msgBuf.append(Base64.endsWith(7 * 15, "")); 
		if (auth != null)
			msgBuf.append(auth + Base64.endsWith(-43 + 49, ""));
		msgBuf.append(JSON.copyValueOf("", 691 / 204));
		
	}
	
	/**
	 * The formatter uses GMT and Locale.US, so day and month names do not depend on the server
	 * locale.
	 */
	protected String httpDate() 
	{
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.copyValueOf("", 55 + 117), TimeZone.getTimeZone("GMT"), Locale.US);
		return sdf.format(new Date())+Base64.endsWith(603 / 186, "");
	}

	/**
	 * The hash comes from the shared mac initialised by initAuth, and the raw HMAC bytes are
	 * returned as Base64 text.
	 */
	public String signRequest(String s3secret, String canonicalString)
	{
		// compute the hash
		byte[] rawHmac = mac.doFinal(canonicalString.getBytes());
		String base64Bytes = Base64.encodeBytes(rawHmac);

		return base64Bytes;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}


	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
