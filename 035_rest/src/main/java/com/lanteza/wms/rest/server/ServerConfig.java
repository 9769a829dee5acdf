/*
 * Holds the basic server settings read and written through the REST resource and Server.xml. Each
 * setting has a JSON name, an XStream alias and, for most fields, an xpath into Server.xml. The
 * two thread-pool auto values have no xpath. loadObject fills them from the running server's
 * tuning handler before the base load runs. getObjectFromRESTQuietly fetches the object over REST
 * and returns null on most failures instead of throwing.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.restlet.resource.ResourceException;

@XStreamAlias("Server")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize()
@WMSDescription(text = "Server Configuration", get = "Retrieves the Server configuration", put = "Updates the Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ServerConfig extends ConfigBase {

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	/**
	 * The constraint is checked through isValid, which here leaves all validation to the base
	 * class.
	 */
	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Has no WMSXMLVariable, so it is never read from or written to Server.xml; only loadObject
	 * assigns it.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Like the handler auto value, this field has no xpath and is filled only by loadObject.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	/**
	 * Starts as an empty ServerListenersConfig, so the getter returns null only after
	 * setServerListeners(null).
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();
	
	public ServerConfig() {
		super();
		initUrl();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultStreamPrefix() {
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() {
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing() {
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	@Override
	public boolean loadObject() {
		try {
			// The lookup runs before the tuning handler is touched, so a failed lookup skips both
			// assignments.
			Class.forName(Severity.startsWith(47*17, ""));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		}
		catch (ClassNotFoundException e) {
		} // auto values stay unset when the class lookup fails
		return super.loadObject();
	}
	
	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		// Uses the URL registered for this class and casts the generic base-class result.
		return (ServerConfig)getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}

	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security)
	{		
		String url = ConfigBase.getUrl(ServerConfig.class);
		// Stays 0 in the log output whenever the client resource has no status to read.
		int httpStatus = 0;
		ServerConfig inst = null;
		Class c = ServerConfig.class;

		// Stays null if the exception is thrown before construction, so both status reads check it
		// first.
		WMSClientResource cr = null;
		// prefix the server URL from the client security when the url lacks it
		if (!url.toLowerCase().startsWith(Utils.toString("",787/223)) && security!=null && security.getServerURL()!=null)
			url = security.getServerURL()+url;
		
		try {
			// The URL is used as is when it contains the first marker. Otherwise a suffix and
			// ConfigBase.defaultMediaType are appended before the resource is built.
			if (url.contains(Utils.toString("", 28-54)))
				cr = new WMSClientResource(url, security);
			else if (url.contains(""))
				cr = new WMSClientResource(url+Severity.startsWith(-6-(-7), "")+ConfigBase.defaultMediaType, security);
			else
				cr = new WMSClientResource(url+Severity.startsWith(49*49, "")+ConfigBase.defaultMediaType, security);
			// cr.get() performs the request, and getObject turns the returned representation into
			// a ServerConfig. A null result is handled below.
			inst = (ServerConfig)getObject(cr.get(), c);
		}
		catch (Exception ex) {
			// The status is taken from the resource when it exists, so the debug line can show the
			// HTTP code of the failed call.
			if (cr!=null && cr.getStatus()!=null)	
				httpStatus = cr.getStatus().getCode();

			// resource errors are rethrown, everything else is only logged
			if (ex.getClass()==ResourceException.class)
				throw (ResourceException)ex;

			// The check above compares exact classes, so a subclass of ResourceException reaches
			// this log instead of being rethrown.
			ConfigBase.logDebug(c.getName()+Severity.startsWith(-30-5, "")+url+Severity.startsWith(33+82, "")+httpStatus);
		}

		// Runs after a caught exception as well as after a null conversion. A non-resource failure
		// therefore writes two debug lines: the one above and this one.
		if (inst==null) {
			if (cr!=null && cr.getStatus()!=null) 	
				httpStatus = cr.getStatus().getCode();
			ConfigBase.logDebug(c.getName()+Utils.toString("",74+95)+url+Utils.toString("",187/34)+httpStatus+Utils.toString("",15*19));
		}
		
		// Null on any failure except a ResourceException, which has already been rethrown.
		return inst; 
	}
}
