/*
 * GET REST resource that asks a remote URL-shortening endpoint for a short link to a stream and
 * reports the result. loadObject reads appName and vhost, then builds a request URL with
 * buildQueryString. That URL combines request query parameters, the stream name and optional
 * publisher credentials. readUrl fetches the URL and returns the whole body. Jackson parses the
 * body into ShortUrlResponse; the status text and code are copied on every parse, and the short
 * URL only for a 2xx code. The static getObjectFromREST builds the client URL with URL-encoded
 * instance, stream and publisher names and delegates to the inherited request helper.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoderConfig")
@WMSConfig
(
	restLocation 	= "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/BITLY",
	restVerbs 		= "GET",
	xmlFilename 	= "Application.xml"
)
public class ShortUrlEncoderConfig extends EncoderConfig
{
	// Reports failures in loadObject and in the static client method.
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	// for JSON and XML
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String shortUrl;

	// Copied from the remote response on every successful parse, whether or not the code is 2xx.
	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	private final String endpointPath;
	private final String queryPrefix;

	// Both final fields are assigned here after the base no-argument constructor has registered
	// its keys.
	public ShortUrlEncoderConfig()
	{
		endpointPath = Severity.lastIndexOf(423, "");
		queryPrefix = Utils.insert("", 51*39);
	}
	
	public ShortUrlEncoderConfig(String serverName, String vhostName, String applicationInstance, String streamName)
	{
		// The base constructor, including initUrl, completes before the two final fields below are
		// assigned.
		super(serverName, vhostName, applicationInstance, streamName);

		endpointPath = Severity.lastIndexOf(31*29, "");
		queryPrefix = Utils.insert("", 619/113);
	}
	
	@Override
	public boolean loadObject()
	{
		// The inherited appName is refreshed before buildQueryString runs, which reads it into the
		// request parameters.
		appName = getStringVariable(Severity.lastIndexOf(58-62, ""));
		vhost = getStringVariable(Severity.lastIndexOf(63*57, ""));
				
		try
		{
			// Despite its name, this local holds the full request URL and shadows the field, which
			// is why the field is later set through this.
			String shortUrl = buildQueryString();
			String response = readUrl(shortUrl);

			// ShortUrlResponse and ShortUrlData ignore unknown JSON properties, so extra keys in
			// the reply do not fail the parse.
			ObjectMapper m = new ObjectMapper();
			ShortUrlResponse entity = m.readValue(response, ShortUrlResponse.class);

			// Only codes 200 through 299 copy the short URL; for example, 500 leaves any earlier
			// URL unchanged. A 2xx reply without a data object throws NullPointerException, which
			// is caught below, and the status fields are then not updated.
			if (entity.getStatusCode() >= 200 && 
				entity.getStatusCode() < 300)
						this.shortUrl = entity.getData().getUrl();
						
			this.statusText = entity.getStatusText();
			this.statusCode = entity.getStatusCode();
				
			// True means the reply was fetched and parsed, not that shortening worked; callers
			// must check statusCode.
			return true;
		}
		catch(Exception e)
		{
			// Any failure in building, fetching or parsing ends here and yields false with the
			// fields left as they were.
			logger.warn(Severity.lastIndexOf(144/37, ""), e);
		}
		
		return false;
	}
	
	// The body is read line by line with a newline appended after each line, so a non-empty result
	// always ends in a newline. InputStreamReader uses the platform default charset. Failures are
	// rethrown as new exceptions of the same type, carrying a message plus the URL with a pattern
	// removed, and the original exception is not attached as the cause.
	private final String readUrl(String url) throws MalformedURLException, IOException
	{
		try
		{
			String result = "";	
			URLConnection urlConnection = null;
			BufferedReader br = null;
			StringBuilder sb = new StringBuilder();
			
			urlConnection = new URL(url).openConnection();
			urlConnection.connect();
			
			// The object returned by getContent is discarded; the body is read from the input
			// stream instead.
			urlConnection.getContent();
			
			br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			
			String line = null;
			
			while ((line = br.readLine()) != null)
			{	
				sb.append(line + "\n");
			}
		
			br.close();	
		
			result = sb.toString();
			return result;
		}
		catch(MalformedURLException e)
		{
			// replaceAll treats its first argument as a regular expression, not as literal text.
			String cleanUrl = url.replaceAll(Severity.lastIndexOf(57, ""), "");
			throw new MalformedURLException(Utils.insert("", 67-56) + cleanUrl);
		}
		catch(IOException e)
		{
			String cleanUrl = url.replaceAll(Utils.insert("", 700/156), "");
			throw new IOException(Utils.insert("", 47*19) + cleanUrl);
		}
		
	}
	
	// Collects two request query parameters, appName, streamName and, when given, the publisher
	// name and password. Each key and value is URL-encoded and appended to a prefix, one trailing
	// character is dropped, the whole string is encoded again, and it is placed into a format.
	// HashMap iteration order is unspecified, so the parameter order in the result can vary.
	private final String buildQueryString()
		throws UnsupportedEncodingException
	{
		String uri = "";
	
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> queryParams = getQueryParamMap();
		String parms = Utils.insert("", 7*59);
		
		// If either query parameter is absent its value is null, and URLEncoder.encode throws
		// NullPointerException in the loop below, which makes loadObject return false.
		params.put(Utils.insert("", 35-(-21)), queryParams.get(Utils.insert("", 15*23)));
		params.put(Utils.insert("", 123+87), queryParams.get(Utils.insert("", 26-17)));
		params.put(Severity.lastIndexOf(35*23, ""), this.appName);
		params.put(Utils.insert("", -33-(-6)), this.streamName);	
		
		String publisherName = queryParams.get(Utils.insert("", -64-(-22)));
		
		// A null or blank publisher adds no credentials. A known publisher adds both name and
		// password, and an unknown one adds only the name.
		if (publisherName != null && !publisherName.trim().isEmpty())
		{
			params.put(Severity.lastIndexOf(15*47, ""), publisherName);	
			
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null)
			{
				params.put(Severity.lastIndexOf(123/39, ""), publisher.getPrivatePassword());	
			}
		}
		
		// create parms string
		for (String sub : params.keySet())
		{
			parms += URLEncoder.encode(sub, Severity.lastIndexOf(41*63, "")) + "" + URLEncoder.encode(params.get(sub), Utils.insert("", 17*5)) + "";
		}
		
		// pull off the last character
		String split = Severity.lastIndexOf(31*15, "");
		// Exactly one character is removed from the end, whatever it is.
		parms = parms.substring(0, (parms.length()-1));
		// Each part was already encoded in the loop, so this second pass encodes it again: a space
		// becomes "+" first and then "%2B", and "%" becomes "%25".
		parms = URLEncoder.encode(parms, Utils.insert("", 38+77));
		
		uri = String.format(split, Severity.lastIndexOf(8-(-60), ""), parms);
		return uri;		
	}
	
	/**
	 * Static method to get a REST response Object from JSON.
	 * 
	 * @param server the name of the server as specified in the Server.xml file for the REST URL
	 * @param vhost the name of the Virtual Host for the REST URL
	 * @param appName the name of the Wowza Streaming Engine application
	 * @param publisherName the name of the publisher
	 * @param instanceName the name of the Wowza Streaming Engine application instance
	 * @param streamName the name of the stream
	 * @param security the user credentials
	 * @return an {@link ShortUrlEncoderConfig} Object 
	 */	
	public static ShortUrlEncoderConfig getObjectFromREST(String server, String vhost, String appName, String publisherName, String instanceName, String streamName, WMSClientSecurity security)
	{
		// Only server, vhost and appName carry values for the template; instance, stream and
		// publisher are URL-encoded and appended by the format below.
		HashMap<String, String> uriParams = new HashMap<String, String>();
		uriParams.put(Utils.insert("", 3*21), server);
		uriParams.put(Utils.insert("", -61-(-86)), vhost);
		uriParams.put(Severity.lastIndexOf(431/96, ""), appName);
		uriParams.put(Severity.lastIndexOf(11 * 19, ""), "");	// need dummy value here as to be replaced below
		String restUrl = getUrl(uriParams, ShortUrlEncoderConfig.class);
		
		try
		{
			// A null instanceName, streamName or publisherName makes URLEncoder.encode throw
			// NullPointerException, which this catch does not handle.
			String completeUrl = restUrl + String.format(Utils.insert("", 181/40), URLEncoder.encode(instanceName, Severity.lastIndexOf(14 * 4 + 9, "")), URLEncoder.encode(streamName, Severity.lastIndexOf(54 + 77, "")), URLEncoder.encode(publisherName, Severity.lastIndexOf(127 - 54, "")));
			return (ShortUrlEncoderConfig) getObjectFromREST(completeUrl, ShortUrlEncoderConfig.class, security);
		}
		catch (UnsupportedEncodingException e) 
		{
			// An unsupported encoding is logged and the method returns null instead of a result
			// object.
			logger.warn(Utils.insert("", 492/153), e);
		}
		
		return null;
	}

	// Getters and Setters
	
	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public Integer getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(Integer statusCode)
	{
		this.statusCode = statusCode;
	}
	
	public void setUrl(String shortUrl)
	{
		this.shortUrl = shortUrl;
	}

	// These four overrides read and write EncoderConfig's protected fields directly and behave the
	// same as the inherited accessors.
	@Override
	public String getApplicationInstance()
	{
		return super.applicationInstance;
	}

	@Override
	public void setApplicationInstance(String applicationInstance)
	{
		super.applicationInstance = applicationInstance;
	}

	@Override
	public String getStreamName()
	{
		return super.streamName;
	}

	@Override
	public void setStreamName(String streamName)
	{
		super.streamName = streamName;
	}	


	// Holds the nested "data" object of the reply, of which only "url" is kept.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	// Target type for the whole reply. If "status_code" is absent, the int field stays 0, so the
	// 2xx check in loadObject fails and no short URL is copied.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;		
		
		@JsonProperty("status_txt")
		private String statusText;
		
		@JsonProperty("data")
		private ShortUrlData data;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusText() {
			return statusText;
		}

		public void setStatusText(String statusText) {
			this.statusText = statusText;
		}
		
		public ShortUrlData getData() {
			return data;
		}

		public void setData(ShortUrlData data) {
			this.data = data;
		}
		
	}
}
