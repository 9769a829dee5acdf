/*
 * Spring MVC endpoints that turn a stream target, given as request parameters, into encoder setup
 * data. The Teradek POST returns a short-URL config as JSON, and any failure becomes an
 * error-marked config instead. The NewTek page hands its view a link to Tricaster.xml that carries
 * the same query string. The Tricaster handler delegates to the generic encoder handler with the
 * encoder fixed to "NewTek". The generic handler fetches a LiveEncoderConfig over REST, adds video
 * settings for NewTek only, and serializes it with XStream as a downloadable XML attachment.
 */
package com.lanteza.wms.webapp.application.publishers;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.application.encoder.LiveEncoderConfig;
import com.lanteza.wms.rest.application.encoder.ShortUrlEncoderConfig;
import com.lanteza.wms.webapp.ControllerBase;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves encoder configuration downloads for publishing to an application.
 */
@Controller
public class ApplicationPublisherController extends ControllerBase
{
	
	/**
	 * The mapping matches only when all six listed parameters are present; missing any of them
	 * selects no handler here.
	 */
	@RequestMapping(value = "/applications/{appType}/{appSection}/teradek.json",
			method = RequestMethod.POST,
			params = { "streamName", "vhost", "appName","publishUser","hostServer","hostPort" },
			produces="application/json; charset=utf-8")
	public @ResponseBody ShortUrlEncoderConfig getTeradekConfig(@RequestParam String vhost, @RequestParam String appName, @RequestParam String streamName, @RequestParam String publishUser, @RequestParam String hostServer, @RequestParam String hostPort, ModelMap model) 
	{

		try
		{
			ShortUrlEncoderConfig config = ShortUrlEncoderConfig.getObjectFromREST(vhost, appName, streamName, publishUser, hostServer, hostPort, getClientSecurity());
			return config;
		}
		catch(Exception ex)
		{
			// Failures are logged and not rethrown: the client gets a config whose url is "error"
			// and whose status code is 500.
			WMSLoggerFactory.getLogger(ApplicationPublisherController.class).warn("Error generating short url", ex);
			ShortUrlEncoderConfig c = new ShortUrlEncoderConfig();
			c.setUrl("error");
			c.setStatusCode(500);
			return c;
		}

	}

	@RequestMapping(value = "/applications/{appType}/{appSection}/encoder/NewTek.html", method = RequestMethod.GET, params = { "streamName", "vhost", "appName","publishUser","hostServer","hostPort"}, produces="application/xml; charset=utf-8")
	public String getNewTekRedirectPage(
			@RequestParam String vhost, 
			@RequestParam String appName, 
			@RequestParam String streamName, 
			@RequestParam String publishUser, 
			@RequestParam String hostServer, 
			@RequestParam String hostPort, 
			@RequestParam(required = false, defaultValue = "640") Integer width, 
			@RequestParam(required = false, defaultValue = "360") Integer height, 
			@RequestParam(required = false, defaultValue = "896") Integer bitrate, 
			@RequestParam(required = false, defaultValue = "29.97") Double framerate, 
			HttpServletRequest request, 
			HttpServletResponse response, 
			ModelMap model)
	{
		
		
		// The full URL is rebuilt with its query string, so optional width, height, bitrate and
		// framerate reach the XML link. For example, ".../encoder/NewTek.html?streamName=a&..."
		// becomes ".../encoder/Tricaster.xml?streamName=a&...".
		String location = request.getRequestURL().append("?").append(request.getQueryString()).toString();
		
		model.put("location",location.replace("NewTek.html","Tricaster.xml"));
		// A view name, not a body, so the configured view resolver renders this template with
		// "location" in the model.
		return "applications/common/publishers/NewTekStep2";
		
	}
	

	@RequestMapping(value = "/applications/{appType}/{appSection}/encoder/Tricaster.xml", method = RequestMethod.GET, params = { "streamName", "vhost", "appName","publishUser","hostServer","hostPort"}, produces="application/xml; charset=utf-8")
	public @ResponseBody String getTricasterXml(
			@RequestParam String vhost, 
			@RequestParam String appName, 
			@RequestParam String streamName, 
			@RequestParam String publishUser, 
			@RequestParam String hostServer, 
			@RequestParam String hostPort,
			@RequestParam(required = false, defaultValue = "640") Integer width, 
			@RequestParam(required = false, defaultValue = "360") Integer height, 
			@RequestParam(required = false, defaultValue = "896") Integer bitrate, 
			@RequestParam(required = false, defaultValue = "29.97") Double framerate, 
			HttpServletResponse response, ModelMap model) 
	{
		
		// Passing "NewTek" as the encoder makes the generic handler add video settings and name
		// the download tricaster.xml.
		return getEncoderConfigXml(vhost, appName, "NewTek", streamName, publishUser, hostServer, hostPort,width, height,bitrate,framerate, response, model);
		
		
	}	
	
	/**
	 * Spring ranks the literal Tricaster.xml mapping above this {encoder} pattern, so that URL
	 * never lands here directly.
	 */
	@RequestMapping(value = "/applications/{appType}/{appSection}/encoder/{encoder}.xml", method = RequestMethod.GET, params = { "streamName", "vhost", "appName","publishUser","hostServer","hostPort"}, produces="application/xml; charset=utf-8")
	public @ResponseBody String getEncoderConfigXml(
			@RequestParam String vhost, 
			@RequestParam String appName, 
			@PathVariable("encoder") String encoder, 
			@RequestParam String streamName, 
			@RequestParam String publishUser, 
			@RequestParam String hostServer, 
			@RequestParam String hostPort, 
			@RequestParam(required = false, defaultValue = "640") Integer width, 
			@RequestParam(required = false, defaultValue = "360") Integer height, 
			@RequestParam(required = false, defaultValue = "896") Integer bitrate, 
			@RequestParam(required = false, defaultValue = "29.97") Double framerate, 
			HttpServletResponse response, 
			ModelMap model) 
	{

		// A null result yields an empty response body instead of XML.
		LiveEncoderConfig config = LiveEncoderConfig.getObjectFromREST(vhost, appName, streamName, publishUser, hostServer, hostPort, getClientSecurity());
		

		
		if(config!=null)
		{
			// Every non-alphanumeric character is stripped and the rest is lowercased, so
			// "Hauppauge-HD" becomes "hauppaugehd.xml".
			String outFilename = encoder.replaceAll("[^a-zA-Z0-9]", "").toLowerCase().concat(".xml");

			// The match ignores case, and the output's video settings are replaced with the
			// request values, defaulting to 640x360 at 896 and 29.97.
			if(encoder!=null && "newtek".equalsIgnoreCase(encoder))
			{
				LiveEncoderConfig.VideoSettings videoSet = new LiveEncoderConfig.VideoSettings();
				videoSet.setBitrate(bitrate);
				videoSet.setFrameRate(framerate);
				videoSet.setHeight(height);
				videoSet.setWidth(width);
				config.getOutput().setVideoSettings(videoSet);
				
				outFilename = "tricaster.xml";
			}
			
			// An attachment disposition makes browsers save the XML under outFilename rather than
			// display it.
			response.addHeader("Content-Disposition", "attachment; filename=\"" + outFilename + "\"");
			response.addHeader("Content-Type", "application/xml");


			// NoNameCoder stops XStream from escaping field names, for example doubling
			// underscores, so element names match field names exactly.
			XStream xst = new XStream(new DomDriver("UTF-8",new NoNameCoder()));
			
			// don't output username and password if user is not set
			String user = config.getOutput().getRtmp().getUsername();
			// A null or whitespace-only username drops both the username and the password elements
			// from the output.
			if (user == null || user.trim().isEmpty()){
				xst.omitField(LiveEncoderConfig.RTMP.class, "username");
				xst.omitField(LiveEncoderConfig.RTMP.class, "password");
			}

			ConfigBase.fixXStream(xst);
			
			xst.omitField(ConfigBase.class, "restURI");
			
			StringWriter writer = new StringWriter();
			// XStream's toXML writes no XML declaration, so one is written first.
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			xst.toXML(config, writer);
			
			return writer.toString();
		}
		else
		{
			return "";
		}

	}
	
}
