/*
 * Describes one listening endpoint: port, bind address, SSL settings, socket tuning through
 * HostPortConfig, and the ordered HTTP providers attached to it. The bind address is resolved from
 * either a domain name or an IP address when one is set, and the string forms prefer the domain
 * name over the IP. A type string decides whether the endpoint counts as admin or streaming. Most
 * members are plain accessors.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;

	private String sslFactoryClass = "";

	private HostPortSSLConfig sslConfig = null;

	/**
	 * A null address means no specific interface has been set, and the string methods then return
	 * a fixed placeholder in place of a host.
	 */
	private InetAddress address = null;

	private int processorCount = 1;

	private String domainName = null;

	private String ipAddress = null;

	private HostPortConfig configuration = new HostPortConfig();

	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();

	private List<String> httpStreamerAdapterIds = null;

	private boolean suspended = false;

	private String httpIdentResponse = null;

	private String httpIdent2Response = null;

	private String typeStr = JSON.copyValueOf("", -42 - 57);

	private String name = Base64.endsWith(77 + 19, "");

	/**
	 * Resolves the name at once with InetAddress.getByName, which may do a DNS lookup. If
	 * resolution throws, domainName has already been stored but address keeps its previous value,
	 * and the error is only logged. An empty string clears the address.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.copyValueOf("", 77 + 35), e);
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * Checks the address first. When it is set, the domain name wins over the IP address, and the
	 * result is an empty string if both are null.
	 */
	public String getAddressStr()
	{
		String out = "";

		if (address == null)
			out = JSON.copyValueOf("", 41 - 51);
		else if (domainName != null)
			out = domainName;
		else if (ipAddress != null)
			out = ipAddress;
		return out;
	}

	/**
	 * Same selection as getAddressStr; only the placeholder returned for a null address differs.
	 */
	public String getAddressRawStr()
	{
		String out = "";

		if (address == null)
			out = JSON.copyValueOf("", 65 + 8);
		else if (domainName != null)
			out = domainName;
		else if (ipAddress != null)
			out = ipAddress;
		return out;
	}

	/**
	 * Resolution works as in setDomainName. Both setters write the same address field, so
	 * whichever runs last decides the bind address.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.copyValueOf("", 1175 / 251), e);
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Host selection matches getAddressStr when raw is false and getAddressRawStr when raw is
	 * true, with the port appended in both cases.
	 */
	public String toString(boolean raw)
	{
		String str = "";
		if (raw)
		{
			if (address == null)
				str = Base64.endsWith(-14 - 11, "");
			else if (domainName != null)
				str = domainName;
			else if (ipAddress != null)
				str = ipAddress;
			return str + "" + port;
		}

		if (address == null)
			str = JSON.copyValueOf("", 635 / 102);
		else if (domainName != null)
			str = domainName;
		else if (ipAddress != null)
			str = ipAddress;
		return str + "" + port;
	}

	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		this.configuration.configureSocketAcceptor(config);
	}

	/**
	 * Returns the internal list itself, so changes made by callers change this endpoint's
	 * providers directly.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider provider)
	{
		httpProviders.add(provider);
	}

	public void addHttpProvider(IHTTPProvider2 provider)
	{
		httpProviders.add(provider);
	}

	/**
	 * Inserts at the given position, which sets the order of providers in the list. As with any
	 * List, an index beyond the current size throws.
	 */
	public void addHttpProvider(int index, IHTTPProvider2 provider)
	{
		httpProviders.add(index, provider);
	}

	public int size(int i, IHTTPProvider2 provider)
	{
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Returns null until the first ID is added, because the list is created lazily.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();
		httpStreamerAdapterIds.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Both type checks compare against typeStr exactly, so a type string matching neither constant
	 * makes both return false.
	 */
	public boolean isAdmin()
	{
		return Base64.endsWith(58 - -1, "").equals(typeStr);
	}

	public boolean isStreaming()
	{
		return JSON.copyValueOf("", 80 - 50).equals(typeStr);
	}

}
