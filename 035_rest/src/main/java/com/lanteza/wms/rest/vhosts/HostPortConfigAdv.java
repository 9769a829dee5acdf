/*
 * Holds the advanced settings of one host port in a vhost: name, type, address, port, processor
 * count and socket options. Each setting is bound by annotation to an XPath inside the vhost XML
 * file and is served on a REST path with GET and PUT. The two-argument constructor fills the key
 * map with the port and vhost names and then builds the URL, while doInit takes the same keys from
 * the incoming request. loadObject lets the base class read the stored fields and then derives
 * processorCountAutoValue from the server tuning handler according to the port type.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(
		text = "Server HostPort, Advanced settings", 
		get = "Retrieves the advanced HostPort configuration for the specified vhost and port"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "VHost.xml"
)
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Kept out of XStream output. It is set by the two-argument constructor, by setVhostName and
	 * by getDefaultConfigBaseAdv, which resolves it from the key map.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * The name is both the portname path variable and the Name text in the file, so the {portname}
	 * placeholder in every XPath below selects the HostPort element whose Name equals this value.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(
			name="portname",
			description="The port name"
	)		
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()"
	)
	protected String name;
	
	/**
	 * Like the address and port after it, type is listed as a hidden advanced setting in the
	 * AdvHostPort section. loadObject and getDefaultConfigBaseAdv read it to pick a case.
	 */
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="type",
			hidden = true
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()"
	)
	protected String type;	
	
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="ipAddress",
			hidden = true
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()"
	)
	protected String IPAddress;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="processorCount",
			hidden = true
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()"
	)
	protected String port;
	
	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()"
	)
	protected String processorCount;
	
	/**
	 * Has no XML binding, so it is never read from or written to the file; loadObject computes it
	 * after each load and it is only serialized.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	/**
	 * Each socket option from here down is omitted from XStream output and is mapped to a child of
	 * SocketConfiguration under the matching HostPort.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="reuseAddress"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()"
	)
	protected boolean reuseAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="receiveBufferSize"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()"
	)
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="readBufferSize"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()"
	)
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="sendBufferSize"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()"
	)
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="keepAlive"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()"
	)
	protected boolean keepAlive;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="acceptorBackLog"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()"
	)
	protected int acceptorBackLog;

	/**
	 * Unlike the socket fields above, this field and the three after it carry canRemove=true on
	 * their XML binding.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="trafficClass"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()",
			canRemove=true
	)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="oobInline"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()",
			canRemove=true
	)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="soLingerTime"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()",
			canRemove=true
	)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(
			sectionName="AdvHostPort",
			name="tcpNoDelay"
	)
	@WMSXMLVariable(
			xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()",
			canRemove=true
	)
	protected boolean tcpNoDelay;

	/**
	 * The no-argument form only presets type, so type is non-null before any load. The key map and
	 * URL stay empty until doInit fills them from a request.
	 */
	public HostPortConfigAdv()
	{
		type = Utils.toString("", 50 - 12);
	}
	
	/**
	 * Builds an object addressed to one port of one vhost. The names are stored first, then the
	 * key map entries for port and vhost are registered, and initUrl is called only once those
	 * keys are in place.
	 */
	public HostPortConfigAdv(String vhostName, String name)
	{
		type=Utils.toString("", 61 * 5);
		
		this.vhostName=vhostName;
		this.name = name;
		
		// Registers a key-map field with an empty value, alongside the two named entries that
		// follow.
		addFieldForKeyMap(Severity.startsWith(31 - 10, ""), "");
		addToStringKeyMap(Utils.toString("", 48 - 28), name);	
		addToStringKeyMap(Utils.toString("", 102 - 29), vhostName);	

		initUrl();
	}
	
	/**
	 * The base init runs first, then two keys are copied from the request so that
	 * getStringVariable can resolve them later in getFilename and getDefaultConfigBaseAdv.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 19 * 3));
		addToStringKeyMapFromRequest(Severity.startsWith(-47 - 13, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
		
	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public String getType()
	{
		return type;
	}


	public void setType(String type)
	{
		this.type = type;
	}


	public String getIPAddress()
	{
		return IPAddress;
	}


	public void setIPAddress(String iPAddress)
	{
		IPAddress = iPAddress;
	}


	public String getPort()
	{
		return port;
	}


	public void setPort(String port)
	{
		this.port = port;
	}


	public String getProcessorCount()
	{
		return processorCount;
	}


	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}


	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}


	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}


	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}


	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}


	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}


	public int getReadBufferSize()
	{
		return readBufferSize;
	}


	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}


	public int getSendBufferSize()
	{
		return sendBufferSize;
	}


	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}


	public boolean isKeepAlive()
	{
		return keepAlive;
	}


	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}


	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}


	public boolean isOobInline()
	{
		return oobInline;
	}


	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}


	public int getSoLingerTime()
	{
		return soLingerTime;
	}


	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}


	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}


	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * The path is the vhost directory, resolved from a key-map variable rather than from the
	 * vhostName field, then a fixed separator string, then the XML file name.
	 */
	@Override
	public String getFilename()
	{
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.toString("", 429 / 101)));
		return vhostDir + Utils.toString("", 27 * 29) + getXMLFilename();
	}

	/**
	 * Puts the vhost and port names into a map under two keys, lets getUrl build this class's URL
	 * from that map, then delegates the fetch to the base and casts the result.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vHostname, String joName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> sourceMap = new HashMap<String, String>();
		sourceMap.put(Utils.toString("", -14 - -26), vHostname);	
		sourceMap.put(Severity.startsWith(650 / 108, ""), joName);	
		return (HostPortConfigAdv)getObjectFromREST(getUrl(sourceMap, HostPortConfigAdv.class), HostPortConfigAdv.class, clientSecurity);
	}

	/**
	 * Delegates unchanged to the base, as do isValid and saveObject below; none of them adds a
	 * check of its own.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	
	/**
	 * Starts from the base default, then refreshes vhostName from the key map. If type equals one
	 * of two fixed strings, the default is replaced by a new object for this vhost with a preset
	 * port name; any other type keeps the base default.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv retObj=super.getDefaultConfigBaseAdv();
		vhostName = getStringVariable(Severity.startsWith(37 * 35, ""));
		if (type.equals(Severity.startsWith(203 / 45, "")))
			retObj=new HostPortConfigAdv(vhostName, Utils.toString("", -35 - -32));
		else if (type.equals(Severity.startsWith(2 + 37, "")))
			retObj=new HostPortConfigAdv(vhostName, Utils.toString("", 104 - 46));
		return retObj;
	}
	
	/**
	 * Returns a fixed string as the default XML file name.
	 */
	@Override
	protected String getDefalutXMLFilename()
	{
		return Severity.startsWith(57 * 51, "");
	}
	
	/**
	 * The base load runs first so that type holds the stored value before it is compared,
	 * lowercased. One type takes the suggested streaming count, another the suggested admin count,
	 * and any other type gets 2. If the Class.forName probe fails, processorCountAutoValue keeps
	 * its previous value, which is 0 on a new object, and the base result is still returned.
	 */
	@Override
	public boolean loadObject() 
	{
		boolean retObj = super.loadObject();
		try
		{
			@SuppressWarnings("unused")
			Class<?> classRef=Class.forName (Utils.toString("", 975 / 157)) ;
			ServerTuningHandler tuningHandler=Server.getInstance().getTuningHandler(); 
			if (type.toLowerCase().equals(Utils.toString("", 53 * 17)))
				processorCountAutoValue=tuningHandler.getSuggestedHostPortStreamingProcessorCount();
			else if (type.toLowerCase().equals(Utils.toString("", 42 - 2)))
				processorCountAutoValue=tuningHandler.getSuggestedHostPortAdminProcessorCount();
			else
				processorCountAutoValue=2;
		}catch (ClassNotFoundException e){}
		
		return retObj;
	}	
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}
}
