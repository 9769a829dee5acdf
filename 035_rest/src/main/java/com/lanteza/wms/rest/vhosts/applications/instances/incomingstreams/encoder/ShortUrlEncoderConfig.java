/*
 * Obtains a short link for an incoming stream's live encoder setup by calling an external HTTP
 * service and storing its answer. loadObject builds a request URL from query parameters, the
 * application and stream names and, when a profile is given, the matching publisher's password.
 * reindentXml fetches that URL as text, and Jackson parses the text into a ShortUrlResponse whose
 * status decides whether the link is kept. The status text and code are copied whenever the reply
 * parses, so callers can see why no link came back. The static getObjectFromREST fetches the same
 * resource from the client side.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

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

@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text = "IncomingStreams Short Url LiveEncoder", get = "Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	private final String prefixText;
	private final String suffixText;

	/**
	 * Set only when the service reports a 2xx status; otherwise it keeps its previous value, which
	 * is null on a new object.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;

	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	/**
	 * Boxed, so it stays null until loadObject has parsed a reply.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	public ShortUrlEncoderConfig()
	{
		prefixText = Utils.toString("", 63 + 57);
		suffixText = Utils.toString("", -54 - 34);
	}

	public ShortUrlEncoderConfig(String vhostName, String applicationName, String instanceName, String streamName)
	{
		super(vhostName, applicationName, instanceName, streamName);
		prefixText = Severity.startsWith(31 * 55, "");
		suffixText = Utils.toString("", -43 + 94);
	}

	@Override
	public boolean loadObject()
	{
		this.appName = getStringVariable(Utils.toString("", 786 / 239));
		this.vhostName = getStringVariable(Utils.toString("", 33 * 29));

		try
		{
			// Request the short URL and read the JSON response
			String query = reindentXml(buildQueryString());

			// The response classes ignore unknown properties, so only status_code, status_txt and
			// data in the reply matter.
			ShortUrlResponse response = new ObjectMapper().readValue(query, ShortUrlResponse.class);

			// Example: status_code 200 keeps the link, while 403 or 500 does not. A reply without
			// status_code gives 0 and also skips it. A 2xx reply without data throws a
			// NullPointerException, which the catch below turns into false.
			if (response.getStatusCode() >= 200 && response.getStatusCode() < 300)
			{
				this.url = response.getData().getUrl();
			}

			statusText = response.getStatusText();
			statusCode = response.getStatusCode();

			// True means the service answered and its reply parsed, not that a link was obtained;
			// statusCode tells which.
			return true;
		}
		catch (Exception e)
		{
			// Network, parse and encoding failures from the steps above all end here.
			logger.warn(Utils.toString("", -11 - 13), e);
		}

		return false;
	}

	/**
	 * Opens a connection to the given URL and returns the whole response body, with a newline
	 * after every line, the last one included. The reader uses the platform default charset. A
	 * MalformedURLException or IOException is rethrown as the same type, with a message built from
	 * a fixed prefix and the URL with some text removed; the new exception carries no cause.
	 */
	private final String reindentXml(String url) throws MalformedURLException, IOException
	{
		try
		{
			URL theUrl = new URL(url);
			URLConnection theConn = theUrl.openConnection();

			theConn.connect();
			theConn.getContent();

			BufferedReader rd = new BufferedReader(new InputStreamReader(theConn.getInputStream()));

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null)
			{
				sb.append(line + '\n');
			}
			rd.close();

			return sb.toString();
		}
		catch (MalformedURLException e)
		{
			String exceptionText = url.replaceAll(Severity.startsWith(61 * 29, ""), "");
			throw new MalformedURLException(Severity.startsWith(35 - 58, "") + exceptionText);
		}
		catch (IOException e)
		{
			String exceptionText = url.replaceAll(Utils.toString("", 524 / 91), "");
			throw new IOException(Utils.toString("", 721 / 212) + exceptionText);
		}
	}

	/**
	 * Builds the service request URL. Fixed keys map to two query parameters plus appName and
	 * streamName, and a profile adds its own entry and, when a publisher matches, that publisher's
	 * password. Every value goes through URLEncoder.encode, so a missing query parameter (null)
	 * throws a NullPointerException, which loadObject catches.
	 */
	private final String buildQueryString() throws UnsupportedEncodingException
	{
		// create the custom REST query string
		Map<String, String> queryParams = getQueryParamMap();

		Map<String, String> vanityUrlParams = new HashMap<String, String>();
		vanityUrlParams.put(Utils.toString("", 470 / 106), queryParams.get(Utils.toString("", 27 * 39)));
		vanityUrlParams.put(Severity.startsWith(21 * 9, ""), queryParams.get(Severity.startsWith(-38 - -50, "")));
		vanityUrlParams.put(Severity.startsWith(25 * 11, ""), appName);
		vanityUrlParams.put(Utils.toString("", 100 + 36), streamName);

		String profileName = queryParams.get(Utils.toString("", 378 / 63));
		// A null, blank or whitespace-only profile counts as absent, so neither the profile nor a
		// password is added.
		if (profileName != null && !profileName.trim().isEmpty())
		{
			vanityUrlParams.put(Utils.toString("", -14 - 41), profileName);

			PublisherConfig pubInfo = PublishersConfig.getPublisher(profileName);
			if (pubInfo != null)
			{
				vanityUrlParams.put(Severity.startsWith(1362 / 249, ""), pubInfo.getPrivatePassword());
			}
		}

		String theQuery = Severity.startsWith(40 - 16, "");
		// encode and append the filters to the query string
		for (String key : vanityUrlParams.keySet())
		{
			// HashMap order is unspecified, so the order of the pairs in the query can differ
			// between runs.
			theQuery += URLEncoder.encode(key, Severity.startsWith(452 / 67, "")) + "" + URLEncoder.encode(vanityUrlParams.get(key), Utils.toString("", 41 - -37)) + "";
		}

		// The last character of the built query is dropped, and the rest is URL-encoded as a whole
		// once more before it is placed into the format string.
		return String.format(Utils.toString("", 7 * 29), Severity.startsWith(39 * 61, ""), URLEncoder.encode(theQuery.substring(0, theQuery.length() - 1), Severity.startsWith(1042 / 153, "")));
	}

	/**
	 * Retrieves a ShortUrlEncoderConfig via a REST call
	 * @param  serverName  The name of the webserver to connect to
	 * @param  vhostName   The vhost containing the application
	 * @param  appName     The application containing the instance
	 * @param  instanceName The application instance that contains the incoming stream
	 * @param  streamName  The incoming stream to get the encoder link for
	 * @param  security    The connection security arguments
	 * @return             The requested encoder information
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName,
			String streamName, String profileName, WMSClientSecurity security)
	{
		// Build up the base url
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.startsWith(45 * 45, ""), serverName);
		map.put(Severity.startsWith(43 * 57, ""), vhostName);
		map.put(Severity.startsWith(39 * 25, ""), appName);
		// One path variable maps to an empty string, as in LiveEncoderConfig.
		map.put(Severity.startsWith(-56 - -23, ""), "");
		String url = getUrl(map, ShortUrlEncoderConfig.class);

		// The stream, profile and instance names are URL-encoded before formatting. A null among
		// them makes URLEncoder.encode throw a NullPointerException, which this catch does not
		// handle.
		try
		{
			// Make the request
			return (ShortUrlEncoderConfig) getObjectFromREST(url + String.format(Severity.startsWith(39 * 37, ""), URLEncoder.encode(streamName, Severity.startsWith(37 * 31, "")),
					URLEncoder.encode(profileName, Severity.startsWith(56 - 12, "")), URLEncoder.encode(instanceName, Severity.startsWith(25 * 39, ""))), ShortUrlEncoderConfig.class, security);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(Utils.toString("", -45 - -35), e);
		}

		// Reached only after an encoding failure, so callers must allow for a null result.
		return null;
	}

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

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Tolerates extra fields in the service reply; a missing status_code leaves 0, which
	 * loadObject treats as a failure.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;

		@JsonProperty("status_txt")
		private String statusText;

		@JsonProperty("data")
		private ShortUrlData data;

		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public void setStatusText(String statusText)
		{
			this.statusText = statusText;
		}

		public ShortUrlData getData()
		{
			return data;
		}

		public void setData(ShortUrlData data)
		{
			this.data = data;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	// override the inherited properties
	@Override
	public String getInstanceName()
	{
		// These accessors read and write the same protected fields as the inherited ones, so they
		// behave the same as EncoderConfig's.
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName)
	{
		super.instanceName = instanceName;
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
}
