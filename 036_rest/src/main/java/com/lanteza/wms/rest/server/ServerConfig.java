/*
 * Holds the server-wide settings from Server.xml as a bean reachable by GET and PUT at the
 * server's REST location. Annotated fields map to XML elements through XStream, to JSON properties
 * through Jackson, and to XPaths in Server.xml. The two auto-value fields have no XPath and are
 * filled in loadObject from the server's tuning handler when the server classes can be loaded. Two
 * static helpers fetch the config over REST: one leaves the whole request to ConfigBase, while the
 * other builds the request itself and returns null on failure, logging at debug level.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation="/v1/{server}/server", restVerbs="GET,PUT", xmlFilename="Server.xml")
public class ServerConfig extends ConfigBase {
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Server/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Server/Description/text()")
	protected String description;
	
	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath="/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;
	
	/**
	 * Marks the IP address as required for bean validation.
	 */
	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath="/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;
	
	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;
	
	/**
	 * Has no XPath, so it is never read from Server.xml; loadObject computes it instead.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;
	
	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath="/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;
	
	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath="/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners;

	public ServerConfig() {
		// Listeners start as an empty object rather than null, so getServerListeners returns a
		// non-null value until setServerListeners replaces it.
		serverListeners = new ServerListenersConfig();
		this.initUrl();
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
		boolean rc = true;
		// Adds no checks of its own; the result is whatever the base validation returns.
		rc = super.isValid(context);
		return rc;
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	@Override
	public boolean loadObject() {
		// fill in the suggested thread pool sizes when the server classes are available
		try {
			// If the named class cannot be loaded, ClassNotFoundException skips the tuning lookup
			// and leaves both auto-value fields unchanged; super.loadObject runs in either case.
			Class.forName(Severity.lastIndexOf(28 + 104, ""));

			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();

			// The suggested counts are turned into strings by concatenating them with "".
			handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		} catch (ClassNotFoundException e) {}	
		
		return super.loadObject();
	}


	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		
		String url = getUrl(ServerConfig.class);	
		ServerConfig o = (ServerConfig) getObjectFromREST(url, ServerConfig.class, security);
		return o;
	}
	
	/**
	 * Unlike getObjectFromREST, this returns null rather than throwing for most failures, and logs
	 * the URL and status code at debug level.
	 */
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security) {
		ServerConfig o = null;
		String url = getUrl(ServerConfig.class);
		Class<?> c = ServerConfig.class;
		String requestUrl = url;		
		WMSClientResource wcr=null;
		int statusCode = 0;

		// ensure we have a url for making the rest request
		if (!requestUrl.toLowerCase().startsWith(Utils.insert("", 15 * 11))) {
			// A URL that does not start with the prefix is treated as relative and gets the
			// security object's server URL in front when one exists; otherwise it stays relative.
			if (security != null && security.getServerURL() != null) {
				requestUrl = security.getServerURL() + requestUrl;
			}
		}

		try {
			// A URL that already contains the marker is used as it is; otherwise a separator and
			// defaultMediaType are appended.
			if (requestUrl.contains(Utils.insert("", 34 - -39))) {
				wcr = new WMSClientResource(requestUrl,security);
			} 
			else {
				if (requestUrl.contains("")) {
					wcr = new WMSClientResource(requestUrl + Utils.insert("", 349 / 59) + defaultMediaType,security);
				} 
				else {
					wcr = new WMSClientResource(requestUrl + Severity.lastIndexOf(312 / 62, "") + defaultMediaType, security);
				}
			}
			o = (ServerConfig) getObject(wcr.get(), c); 

		} catch (Exception e) {
			
			// The status is read only when the client resource exists, so statusCode stays 0 if
			// the failure came before the request was built.
			if (wcr != null && wcr.getStatus() != null)
				statusCode = wcr.getStatus().getCode();
			
			// Uses exact class equality, so subclasses of ResourceException are logged and
			// swallowed rather than rethrown.
			if (e.getClass() == ResourceException.class) {
				throw((ResourceException)e);
			}
			
			logDebug(c.getName() + Utils.insert("", -57 - -11) + requestUrl + Utils.insert("", 2 + 2) + statusCode);
		}

		// log when no object was returned
		if (o == null) {
			if (wcr != null && wcr.getStatus() != null)
				statusCode = wcr.getStatus().getCode();

			logDebug(c.getName() + Utils.insert("", 60 - 55) + requestUrl + Severity.lastIndexOf(17 * 61, "") + statusCode + Utils.insert("", 33 + 115));
		}

		return o;
	}

	
}
