/*
 * GET-only REST resource that answers with a live-encoder output profile for one stream.
 * loadObject reads appName and vhost from string variables and reads three query parameters. It
 * looks up the publisher's password and builds a fresh Output whose RTMP block carries the target
 * URL, stream name and credentials. The static getObjectFromREST does the client side: it fills
 * the URL template from the WMSConfig annotation, appends instance, stream and profile name, and
 * delegates the request to the inherited EncoderConfig helper. The nested RTMP, VideoSettings and
 * Output classes are the serialised shape, named for Jackson and XStream.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSConfig
(
	restLocation 	= "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/live",
	restVerbs 		= "GET",
	xmlFilename 	= ""
)
public class LiveEncoderConfig extends EncoderConfig
{
	// Used only by loadObject to report a failed build at warn level.
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	// Stays null until loadObject succeeds or setOutput is called; a failed loadObject leaves any
	// earlier value in place.
	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;
	
	// Final, so each constructor must assign it; XStream writes it as an XML attribute rather than
	// a child element.
	@JsonProperty("source")
	@XStreamAlias("source")

	@XStreamAsAttribute
	private final String source;
	
	public LiveEncoderConfig()
	{
		// The base no-argument constructor has already run, so its key-map entries exist before
		// source is set.
		source = Severity.lastIndexOf(23*41, "");
	}

	public LiveEncoderConfig(String serverName, String vhostName, String applicationInstance, String streamName)
	{
		super(serverName, vhostName,applicationInstance, streamName);
		// The base constructor, including its initUrl call, finishes before source is assigned
		// here, so nothing it does can see this value.
		source = Severity.lastIndexOf(13-(-26), "");
	}
	
	/**
	 * Static method to get a REST response Object from JSON.
	 * 
	 * @param server the name of the server as specified in the Server.xml file for the REST URL
	 * @param vhost the name of the Virtual Host for the REST URL
	 * @param appName the name of the Wowza Streaming Engine application
	 * @param instanceName the name of the Wowza Streaming Engine application instance
	 * @param streamName the name of the stream
	 * @param configName the encoder profile name
	 * @param security the user credentials
	 * @return an {@link LiveEncoderConfig} Object 
	 */	
	public static LiveEncoderConfig getObjectFromREST(String server, String vhost, String appName, String instanceName, String streamName, String configName, WMSClientSecurity security)
	{
		// Only server, vhost and appName have real values; after getUrl fills the template, the
		// remaining path segments are added by String.format below.
		HashMap<String, String> uriParams = new HashMap<String, String>();
		uriParams.put(Severity.lastIndexOf(587/174, ""), server);
		uriParams.put(Utils.insert("", 43+29), vhost);
		uriParams.put(Utils.insert("", 53*57), appName);
		uriParams.put(Severity.lastIndexOf(1337/233, ""), "");	// need dummy value here as to be replaced below
		String restUrl = EncoderConfig.getUrl(uriParams, LiveEncoderConfig.class);
		
		// instanceName, streamName and configName go into the format as given, with no URL
		// encoding, unlike the short-URL variant.
		String completeUrl = restUrl + String.format(Utils.insert("", -65-21), instanceName, streamName, configName);

		// The inherited helper performs the request with the given credentials; the cast is to the
		// same class passed in.
		return (LiveEncoderConfig) EncoderConfig.getObjectFromREST(completeUrl, LiveEncoderConfig.class, security);		
	}
	
	// Returns the inherited fields first, then the fields declared directly on the runtime class.
	// Because getClass() is used, a subclass would list its own fields here rather than those of
	// this class. Class.getDeclaredFields also includes static fields such as logger.
	@Override
	protected Field[] getDeclaredFields() 
	{
		Field[] heirarchyFields = super.getDeclaredFields();
	
		List<Field> fields = new ArrayList<>();

		for (Field field: heirarchyFields)
			fields.add(field);

		heirarchyFields = this.getClass().getDeclaredFields();

		for (Field field: heirarchyFields)
			fields.add(field);
		
		return fields.toArray(new Field[0]);
	}

	@Override
	public boolean loadObject()
	{
		// The inherited appName and vhost fields are refreshed from string variables on every
		// call, before anything that can fail.
		appName = getStringVariable(Utils.insert("", 61*45));
		vhost = getStringVariable(Utils.insert("", 56-11));
		
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			Map<String, String> queryParams = getQueryParamMap();
			
			// Read from the request's query map; a parameter that is absent gives null, which is
			// passed on unchanged to the lookup and the format call.
			String publisherName = queryParams.get(Utils.insert("", 14-5));
			String publishAppName = queryParams.get(Utils.insert("", 27-9));
			String publishVhostName = queryParams.get(Severity.lastIndexOf(53*61, ""));
			String publisherPassword = "";		// have a default in case of a disabled account
			
			// If no publisher is found, the password keeps its empty default, so the RTMP block
			// still carries the name with an empty password.
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null)
				publisherPassword = publisher.getPrivatePassword();

			// The publish application, publish vhost and this resource's appName fill the format,
			// in that order.
			String url = String.format(Utils.insert("", 1232/205), publishAppName, publishVhostName, appName);
			
			// A new Output replaces any earlier one on each call. The video settings and the
			// backup URL are left null because only the RTMP fields are set.
			output = new Output();
			output.rtmp = new RTMP();
			output.rtmp.stream = streamName;
			output.rtmp.url = url;
			output.rtmp.username = publisherName;
			output.rtmp.password = publisherPassword;
			
			// Any exception from the query map, publisher lookup or formatting is raised before
			// output is reassigned; it is logged, and the method returns false.
			return true;
		}
		catch(Exception e)
		{
			logger.warn(Severity.lastIndexOf(123+49, ""), e);
		}

		return false;
	}
	
	public Output getOutput() {
		return output;
	}
	
	public void setOutput(Output output) 
	{
		this.output = output;
	}
	
	public String getSource() {
		return Utils.insert("", 13*21);
	}
	
	// RTMP push target. loadObject fills url, stream, username and password; backupUrl is only set
	// through its setter.
	@XStreamAlias("rtmp")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class RTMP
	{
		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;	
		
		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;
		
		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String stream;
		
		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;
		
		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;

		public String getUrl() {
			return url;
		}	

		public void setUrl(String url) {
			this.url = url;
		}
		
		public String getBackupUrl() {
			return backupUrl;
		}	

		public void setBackupUrl(String backupUrl) {
			this.backupUrl = backupUrl;
		}

		public String getStream() {
			return stream;
		}
		
		public void setStream(String stream) {
			this.stream = stream;
		}
		
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		
	}
	
	// Video encoding parameters with built-in defaults of 29.97 frame rate, width 1080 and height
	// 720. Bitrate starts at 0 until it is set. loadObject never creates one.
	@XStreamAlias("video")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class VideoSettings
	{
		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;
		
		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;
		
		@JsonProperty("height")
		@XStreamAlias("height")
		private  int height = 720;
		
		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;

		
		public double getFrameRate() {
			return frameRate;
		}
		
		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}
		
		public int getWidth() {
			return width;
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}
		
		public int getBitrate() {
			return bitrate;
		}
		
		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
	}

	// Top-level "output" element pairing the RTMP target with optional video settings.
	@XStreamAlias("output")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class Output
	{
		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;
		
		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;
		
		public RTMP getRtmp() {
			return rtmp;
		}
		public void setRtmp(RTMP rtmp) {
			this.rtmp = rtmp;
		}
		public VideoSettings getVideoSettings() {
			return videoSettings;
		}
		public void setVideoSettings(VideoSettings videoSettings) {
			this.videoSettings = videoSettings;
		}
		
	}	
}
