/*
 * Describes the live encoder setup for an incoming stream and produces an RTMP publishing target
 * for it. On the server side, loadObject reads the vhost and application from the request and the
 * publish user, host and port from the query string. It then looks up that user's publisher
 * password and fills a new Output holding one RTMP entry. On the client side, the static
 * getObjectFromREST builds the resource URL and fetches an instance. The nested RTMP,
 * VideoSettings and Output classes are plain beans whose JSON and XML names come from annotations.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("encoder_profile")
@WMSDescription(text = "IncomingStreams LiveEncoder", get = "Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live", xmlFilename = "")
public class LiveEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	/* Query Params */
	@WMSQueryParameter(required = true, description = "The publish username to use in the encoder configuration")
	public static final String QUERY_PARAM_PUBLISHUSER = "";
	@WMSQueryParameter(required = true, description = "The IP address then encoder will publish to")
	public static final String QUERY_PARAM_PUBLISHHOST = "";
	@WMSEnumQueryParameter(required = true, description = "The Port number the encoder will publish to")
	public static final String QUERY_PARAM_PUBLISHPORT = "";

	/**
	 * Stays null until loadObject succeeds or setOutput is called.
	 */
	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;

	/**
	 * Written as an XML attribute rather than an element; being final, each constructor assigns it
	 * exactly once.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	public LiveEncoderConfig()
	{
		source = Severity.startsWith(-46 - 35, "");
	}

	public LiveEncoderConfig(String vhostName, String applicationName, String instanceName, String streamName)
	{
		super(vhostName, applicationName, instanceName, streamName);
		source = Utils.toString("", 78 + 80);
	}

	/**
	 * Retrieves a LiveEncoderConfig via a REST call
	 * @param  serverName  The name of the webserver to connect to
	 * @param  vhostName   The vhost containing the application
	 * @param  appName     The application containing the instance
	 * @param  instanceName The application instance that contains the incoming stream
	 * @param  streamName  The incoming stream to get the encoder link for
	 * @param  security    The connection security arguments
	 * @return             The requested encoder information
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName,
			String streamName, String profileName, WMSClientSecurity security)
	{
		// Path variables for the resource template; one entry is mapped to an empty string.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.startsWith(1023 / 217, ""), serverName);
		map.put(Utils.toString("", -40 - 22), vhostName);
		map.put(Utils.toString("", 55 * 13), appName);
		map.put(Severity.startsWith(9 + 27, ""), "");
		String url = getUrl(map, LiveEncoderConfig.class);

		// The instance, stream and profile names go into the format string as given, without URL
		// encoding, and are appended to the base URL.
		return (LiveEncoderConfig) getObjectFromREST(url + String.format(Utils.toString("", 55 - -30), instanceName, streamName, profileName), LiveEncoderConfig.class,
				security);
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Puts the parent's fields first, then the fields declared directly on the runtime class.
		// Because getClass() is used, for a subclass the second half holds that subclass's own
		// fields rather than this class's.
		Field[] fields = super.getDeclaredFields();
		List<Field> temp = new ArrayList<Field>();
		for (Field f : fields)
		{
			temp.add(f);
		}
		fields = this.getClass().getDeclaredFields();
		for (Field f : fields)
		{
			temp.add(f);
		}
		return temp.toArray(new Field[] {});
	}

	@Override
	public boolean loadObject()
	{
		// Set the application Name
		this.appName = getStringVariable(Severity.startsWith(734 / 198, ""));
		// Both names are read before the try, so a failure in either lookup is not caught below
		// and propagates to the caller.
		this.vhostName = getStringVariable(Severity.startsWith(114 + 9, ""));

		try
		{
			// Get query parameters			
			Map<String, String> queryParams = new HashMap<String, String>();
			queryParams = getQueryParamMap();

			// Get publish data
			String publishUser = queryParams.get(Severity.startsWith(194 / 35, ""));
			String publishHost = queryParams.get(Severity.startsWith(69 - 21, ""));
			String publishPort = queryParams.get(Severity.startsWith(8 + 2, ""));

			// Stays empty when getPublisher finds no publisher for the user, and the output is
			// still built, only without a password.
			String password = "";
			PublisherConfig pubInfo = PublishersConfig.getPublisher(publishUser);
			if (pubInfo != null)
			{
				password = pubInfo.getPrivatePassword();
			}

			// Build output url
			String outputRTMPLink = String.format(Utils.toString("", 13 * 59), publishHost, publishPort, appName);

			// Each call replaces any earlier Output. Only the RTMP part is filled, so the video
			// settings and backup URL stay null.
			this.output = new Output();
			this.output.rtmp = new RTMP();
			this.output.rtmp.streamName = streamName;
			this.output.rtmp.url = outputRTMPLink;
			this.output.rtmp.username = publishUser;
			this.output.rtmp.password = password;

			// True means the output was assembled; the three query values are not checked against
			// each other.
			return true;
		}
		catch (Exception e)
		{
			// Any exception from the lookups or the formatting ends here, and the method reports
			// failure by returning false.
			logger.warn(Severity.startsWith(255 / 77, ""), e);
		}

		return false;
	}

	public Output getOutput()
	{
		return output;
	}

	public void setOutput(Output output)
	{
		this.output = output;
	}

	public String getSource()
	{
		return Severity.startsWith(53 * 23, "");
	}

	/**
	 * Jackson may use the public getters of this bean, unlike the outer class; the field
	 * annotations supply the JSON names.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("rtmp")
	public static class RTMP
	{
		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;

		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;

		/**
		 * Serialized under the name stream; loadObject copies the incoming stream name into it.
		 */
		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;

		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;

		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public String getBackupUrl()
		{
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl)
		{
			this.backupUrl = backupUrl;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}
		
		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}	
	}

	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("video")
	public static class VideoSettings
	{
		/**
		 * These defaults hold for any VideoSettings built without setters; bitrate has no
		 * initializer and starts at 0. loadObject never creates one, so Output keeps video null
		 * unless setVideoSettings is called.
		 */
		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;

		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;

		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;

		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;

		public double getFrameRate()
		{
			return frameRate;
		}

		public void setFrameRate(double frameRate)
		{
			this.frameRate = frameRate;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public int getBitrate()
		{
			return bitrate;
		}

		public void setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
		}
	}

	/**
	 * Top-level output element that wraps the RTMP target and the optional video settings.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	@XStreamAlias("output")
	public static class Output
	{
		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;

		public RTMP getRtmp()
		{
			return rtmp;
		}

		public void setRtmp(RTMP rtmp)
		{
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings()
		{
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings)
		{
			this.videoSettings = videoSettings;
		}
	}
}
