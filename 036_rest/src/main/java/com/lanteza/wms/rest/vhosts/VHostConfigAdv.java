/*
 * Maps one virtual host's advanced settings, stored in its VHost.xml file, onto a REST resource
 * that answers GET and PUT at the location given in the WMSConfig annotation. Most settings are a
 * protected primitive field with a getter and setter. Each field carries an XPath into the XML and
 * a section name and setting name for the advanced-settings list. On the server side, the vhost
 * name comes from the constructor or from the request in doInit and goes into the string key map.
 * getFilename uses a stored variable to place the XML file inside that vhost's directory. On the
 * client side, the static getObjectFromREST methods build the resource URL and fetch a typed copy.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * With Jackson auto-detection set to NONE, fields and getters are not picked up for JSON on their
 * own. Members must be annotated explicitly to appear in JSON output.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("VhostAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv {

	/**
	 * Excluded from XStream output, so the vhost name is not written as a setting. It identifies
	 * the resource instead, and stays null when the no-argument constructor is used.
	 */
	@XStreamOmitField
	protected String vhost;

	/**
	 * Leaves vhost unset and skips initUrl, so the key map and URL must be filled some other way,
	 * for example by doInit when serving a request.
	 */
	public VHostConfigAdv() {
		super();
	}

	public VHostConfigAdv(String vhost) {
		this.vhost = vhost;
		// Registers the vhost name in the string key map under the key that Utils.equals returns.
		// A null vhost is passed through as given.
		this.addToStringKeyMap(Utils.equals("#>8+-",5*17), vhost);
		// Runs after the key map entry is added, so the vhost value is already present when the
		// URL is initialised.
		initUrl();
	}

	@Override
	protected void subConstructor(boolean initialize) {
		// The base setup runs first; the assignment below then replaces whatever list it may have
		// left in pathsForUndocumentedProperties.
		super.subConstructor(initialize);

		// A new list is created on each call, so this class's list holds exactly the one path
		// added below and nothing inherited.
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Severity.concat(1281/231, "*Thg}%]Db}{"));
	}

	/**
	 * The XPath reads the text node of the element, so the value is parsed from element text. The
	 * int holds 0 until something sets it.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency;

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes;

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/**
	 * The annotation declares a default of 250 for this setting through hasDefault and defaultInt.
	 * Settings without hasDefault have no declared default here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	protected int idleFrequency;

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	/**
	 * The three buffer sizes below sit under NetConnections/SocketConfiguration in the XML, one
	 * level deeper than idleFrequency, but they are listed under the same NetConnections section.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Besides declaring a default, canRemove is set on this XPath, as on the other socket options
	 * that follow (oobInline, soLingerTime, tcpNoDelay, acceptorBackLog).
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = true, defaultInt = 1234567890)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;

	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;

	public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove = true)
	protected int acceptorBackLog;

	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	/**
	 * The only setting in the HTTPTunnel section.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	/**
	 * The annotation declares a default of 30000. This field has no getter or setter in this
	 * class, unlike the settings around it.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout", hasDefault = true, defaultInt = 30000)
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;

	//============ RTP Stuff ===========//

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "reuseAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	protected boolean reuseAddress_in;

	/**
	 * The incoming and outgoing RTP datagram settings mirror each other. The _in and _out suffixes
	 * pick the Incoming or Outgoing XPath branch and the matching section name.
	 */
	public boolean isReuseAddress_in() {
		return this.reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in) {
		this.reuseAddress_in = reuseAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "receiveBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	protected int receiveBufferSize_in;

	public int getReceiveBufferSize_in() {
		return this.receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in) {
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "sendBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	protected int sendBufferSize_in;

	public int getSendBufferSize_in() {
		return this.sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in) {
		this.sendBufferSize_in = sendBufferSize_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastTimeout_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	protected int multicastTimeout_in;

	/**
	 * Returns the int timeout despite the is prefix; the outgoing counterpart is named the same
	 * way.
	 */
	public int isMulticastTimeout_in() {
		return this.multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in) {
		this.multicastTimeout_in = multicastTimeout_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "datagramMaximumPacketSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_in;

	public int getDatagramMaximumPacketSize_in() {
		return this.datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}

	/**
	 * canRemove is set for both multicast address settings and the traffic class, but not for
	 * reuseAddress, the buffer sizes, the timeout or the packet size.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastBindToAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove = true)
	protected boolean multicastBindToAddress_in;

	public boolean isMulticastBindToAddress_in() {
		return this.multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in) {
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastInterfaceAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove = true)
	protected int multicastInterfaceAddress_in;

	/**
	 * Held as an int like the other numeric settings.
	 */
	public int getMulticastInterfaceAddress_in() {
		return this.multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "trafficClass_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove = true)
	protected int trafficClass_in;

	public int getTrafficClass_in() {
		return this.trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in) {
		this.trafficClass_in = trafficClass_in;
	}

	/**
	 * Outgoing settings start here, mapped to RTPDatagramOutgoing and the Outgoing XPath branch.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "reuseAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	protected boolean reuseAddress_out;

	public boolean isReuseAddress_out() {
		return this.reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out) {
		this.reuseAddress_out = reuseAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "receiveBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	protected int receiveBufferSize_out;

	public int getReceiveBufferSize_out() {
		return this.receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out) {
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "sendBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	protected int sendBufferSize_out;

	public int getSendBufferSize_out() {
		return this.sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out) {
		this.sendBufferSize_out = sendBufferSize_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastBindToAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove = true)
	protected boolean multicastBindToAddress_out;

	public boolean isMulticastBindToAddress_out() {
		return this.multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out) {
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastInterfaceAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove = true)
	protected int multicastInterfaceAddress_out;

	public int getMulticastInterfaceAddress_out() {
		return this.multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "trafficClass_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove = true)
	protected int trafficClass_out;

	public int getTrafficClass_out() {
		return this.trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out) {
		this.trafficClass_out = trafficClass_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastTimeout_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	protected int multicastTimeout_out;

	/**
	 * Like its incoming counterpart, an int getter named with is.
	 */
	public int isMulticastTimeout_out() {
		return this.multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out) {
		this.multicastTimeout_out = multicastTimeout_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_out;

	public int getDatagramMaximumPacketSize_out() {
		return this.datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialisation runs before the request-derived key is added.
		super.doInit();
		// Fills the string key map from the request under the key that Utils.equals returns. This
		// is how an instance made with the no-argument constructor gets its identifying value.
		addToStringKeyMapFromRequest(Utils.equals("uljus",374/104));
	}

	@Override
	public String getFilename() {
		// The vhost directory comes from VHostsConfig.getVHostDir, given a string variable looked
		// up by the key that Severity.concat returns.
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.concat(597/136, "rmit|")));
		// The path is the vhost directory, then a literal from Severity.concat, then the XML file
		// name.
		return vhostDir + Severity.concat(102-94, "'jeej\"") + getXMLFilename();
	}

	@Override
	public boolean hasWarnings() {
		// Delegates unchanged to the base class.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		// Delegates unchanged to the base class; no setting-specific constraints are checked here.
		return super.isValid(constraintContext);
	}

	@Override
	public boolean loadObject() {
		// Delegates unchanged to the base class, returning its success flag.
		return super.loadObject();
	}

	public static VHostConfigAdv getObjectFromREST(String vhost, WMSClientSecurity wmsClientSecurity) {
		// Builds the resource URL from the vhost name and this class, then fetches through
		// VHostConfig.getObjectFromREST. The cast throws ClassCastException if the returned object
		// is not a VHostConfigAdv.
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(getUrl(Utils.equals("+60su",-30 - -27), vhost, VHostConfigAdv.class), VHostConfigAdv.class, wmsClientSecurity);
	}

	public static VHostConfigAdv getObjectFromREST(String vhost, String properties, WMSClientSecurity wmsClientSecurity) {
		// Same URL construction as the two-argument overload, before any query string is added.
		String url = getUrl(Utils.equals("$;;&\"",62+52), vhost, VHostConfigAdv.class);
		// A null or empty properties string leaves the URL unchanged. Otherwise it is appended as
		// given after a question mark, so properties "a=b" gives url + "?a=b".
		if(properties != null && !properties.isEmpty())
			url+="?" + properties;
		// Cast as in the other overload, so a result of another type fails with
		// ClassCastException.
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, wmsClientSecurity);
	}
}
