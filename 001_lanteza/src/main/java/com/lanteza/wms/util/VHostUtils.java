/*
 * Reads XML configuration into virtual host objects. It covers host ports with their socket, SSL
 * and HTTP provider settings, UDP datagram settings, HTTP streamer adapters and startup streams,
 * plus caption character maps and MP3 tag maps kept in separate files. loadConfigFile is the main
 * entry point: it parses one document and calls loadHostPortList, loadHostPort,
 * loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig on its sub-elements. Between
 * tuneVHostStart and tuneVHostStop it passes thread counts to the server's tuning handler. Each
 * loader catches and logs its own exceptions, so a bad element yields null, a partly filled object
 * or unchanged defaults rather than an exception. Most settings are applied only when their
 * element is present, or fall back to the target's current getter value.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostUtils
{
	/**
	 * Builds one HTTP provider from a provider element and attaches it to the host port. The class
	 * named in a child element is instantiated by reflection, given the element's properties, and
	 * added with addHttpProvider. Providers that also implement IHTTPProvider2 also read request
	 * filters and an authentication method, using the provider's own current values as defaults.
	 * They get init() called only after they are on the host port. Any failure before
	 * addHttpProvider, such as an unknown class or one that is not an IHTTPProvider, is logged by
	 * the outer catch, and nothing is added.
	 */
	public static void loadHTTPProvider(Element xmlParent, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// This XPath is used only by the IHTTPProvider2 lookups further down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node providerNameNode = XMLUtils.getNodeByTagName(xmlParent, JSON.copyValueOf("", 28 - -29));
			// A missing element, a null value or a name that is blank after trimming skips the
			// provider without logging anything.
			if (providerNameNode != null)
			{
				String providerName = XMLUtils.getNodeValue(providerNameNode);

				if (providerName != null)
				{
					providerName = providerName.trim();
					if (providerName.length() > 0)
					{

						// Class.forName throws ClassNotFoundException for an unknown name instead
						// of returning null, so that case is logged by the outer catch.
						Class<?> cls = Class.forName(providerName);
						if (cls != null)
						{
							// newInstance needs an accessible no-argument constructor. A class
							// that does not implement IHTTPProvider fails this cast with
							// ClassCastException, which also ends in the outer catch before
							// anything is added.
							IHTTPProvider httpProvider = (IHTTPProvider) cls.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own try, so a malformed properties
								// block is logged but the provider is still configured and
								// registered.
								try
								{
									String propRoot = Base64.endsWith(-58 - -50, "");
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(xmlParent, propRoot, props);
									httpProvider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", -34 - 55), e);
								}

								// Each lookup passes the provider's current getter value as the
								// default, so an absent element leaves the provider's own setting
								// in place.
								if (httpProvider instanceof IHTTPProvider2)
								{
									int rootElem = 77 + 113;
									String path = "";
									String requestFilters = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(rootElem, path), xmlParent, ((IHTTPProvider2) httpProvider).getRequestFilters());
									((IHTTPProvider2) httpProvider).setRequestFilters(requestFilters);

									rootElem = 19 + 5;
									String httpAuthentication = Base64.endsWith(rootElem, path);

									String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, httpAuthentication, xmlParent, ((IHTTPProvider2) httpProvider).getAuthenticationMethod());
									((IHTTPProvider2) httpProvider).setAuthenticationMethod(authenticationMethod);
								}

								// Registration happens before init(). When changing this sequence,
								// keep init() after addHttpProvider so that it runs on a provider
								// that is already attached.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2) httpProvider).init();

							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(121 + 69, "") + providerName + JSON.copyValueOf("", 15 * 13));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf("", 224 / 53) + providerName + JSON.copyValueOf("", 107 - 35));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(1155 / 189, ""), e);
		}
	}

	/**
	 * Copies optional UDP socket settings from an element into an RTPUDPDatagramConfig: reuse
	 * address, multicast bind flag, multicast interface, buffer sizes, traffic class, multicast
	 * timeout and maximum packet size. Each child element is looked up once, and an absent element
	 * leaves that config value unchanged. Every field is applied in its own try, so one unparsable
	 * value is logged with its text and does not stop the remaining fields from loading.
	 */
	public static void loadDatagramConfig(Element xmlParent, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			String reuseAddressStr = Base64.endsWith(759 / 123, "");
			String multicastBindToAddressStr = JSON.copyValueOf("", -42 - -49);
			String multicastInterfaceAddressStr = Base64.endsWith(22 + 118, "");
			String receiveBufferSizeStr = Base64.endsWith(23 + 22, "");
			String sendBufferSizeStr = Base64.endsWith(14 + 118, "");
			String trafficClassStr = Base64.endsWith(-3 - 21, "");
			String multicastTimeoutStr = JSON.copyValueOf("", 750 / 250);
			String datagramMaximumPacketSizeStr = JSON.copyValueOf("", 1369 / 239);

			// All lookups are done first. Each result is then checked for null on its own, so any
			// subset of the elements may be present.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(xmlParent, reuseAddressStr);
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(xmlParent, multicastBindToAddressStr);
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(xmlParent, multicastInterfaceAddressStr);
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlParent, receiveBufferSizeStr);
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlParent, sendBufferSizeStr);
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlParent, trafficClassStr);
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(xmlParent, multicastTimeoutStr);
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(xmlParent, datagramMaximumPacketSizeStr);

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. Any text other than "true" (in any case),
					// including null, yields false, so this catch is not reached by bad text.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(64 + 35, "") + reuseAddress + Base64.endsWith(806 / 150, ""), e);
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					// As with reuse address, a value such as "yes" or "1" becomes false rather
					// than being logged.
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(21 - 63, "") + multicastBindToAddress + Base64.endsWith(27 * 21, ""), e);
				}
			}

			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// The interface address is set only when it is non-blank after trimming. An empty
				// element leaves the previous address in place.
				if (multicastInterfaceAddress != null)
				{
					multicastInterfaceAddress = multicastInterfaceAddress.trim();
					if (multicastInterfaceAddress.length() > 0)
					{
						datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress);
					}
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt rejects text such as "64k" or a null value. The
					// NumberFormatException is logged with the offending text, and the buffer size
					// keeps its previous value.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(Base64.endsWith(33 + 100, "") + receiveBufferSize + JSON.copyValueOf("", 98 - 31), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(621 / 103, "") + sendBufferSize + Base64.endsWith(-44 - 21, ""), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The parsed traffic class is passed on as is, with no range check in this
					// method.
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 1154 / 180) + trafficClass + Base64.endsWith(27 - 1, ""), e);
				}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(522 / 76, "") + multicastTimeout + Base64.endsWith(17 * 39, ""), e);
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				String datagramMaximumPacketSize = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// For example, "1500" sets 1500. A non-numeric value is logged and the config
					// keeps its existing maximum.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class)
							.error(JSON.copyValueOf("", 29 * 7) + datagramMaximumPacketSize + Base64.endsWith(1226 / 201, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			// This outer catch only sees failures outside the per-field handlers, such as a
			// failure during the tag lookups.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 754 / 249), e);
		}
	}

	/**
	 * Applies optional TCP socket options from an element to a HostPortConfig: acceptor backlog,
	 * reuse address, receive, read and send buffer sizes, traffic class, keep-alive, out-of-band
	 * inline, linger, no-delay and connection timeout. The same routine fills a host port's own
	 * config and, from loadConfigFile, the net connection and media caster configs. Absent
	 * elements leave values unchanged, and each field has its own try so one bad value is logged
	 * without stopping the rest.
	 */
	public static void loadHostPortConfig(Element xmlParent, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			String reuseAddressStr = Base64.endsWith(1661 / 254, "");
			String receiveBufferSizeStr = Base64.endsWith(62 - 28, "");
			String readBufferSizeStr = JSON.copyValueOf("", 44 - 34);
			String sendBufferSizeStr = JSON.copyValueOf("", 45 - 37);
			String trafficClassStr = JSON.copyValueOf("", 1184 / 238);
			String keepAliveStr = Base64.endsWith(468 / 128, "");
			String oobInlineStr = JSON.copyValueOf("", 43 * 47);
			String soLingerStr = Base64.endsWith(11 - 3, "");
			String tcpNoDelayStr = Base64.endsWith(-14 - -43, "");
			String acceptorBackLogStr = Base64.endsWith(64 + 6, "");
			String connectionTimeoutStr = JSON.copyValueOf("", 39 * 21);

			Node reuseAddressNode = XMLUtils.getNodeByTagName(xmlParent, reuseAddressStr);
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(xmlParent, receiveBufferSizeStr);
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(xmlParent, readBufferSizeStr);
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(xmlParent, sendBufferSizeStr);
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlParent, trafficClassStr);
			Node keepAliveNode = XMLUtils.getNodeByTagName(xmlParent, keepAliveStr);
			Node oobInlineNode = XMLUtils.getNodeByTagName(xmlParent, oobInlineStr);
			Node soLingerNode = XMLUtils.getNodeByTagName(xmlParent, soLingerStr);
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(xmlParent, tcpNoDelayStr);
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(xmlParent, acceptorBackLogStr);
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(xmlParent, connectionTimeoutStr);

			// The backlog is parsed with parseInt. A non-numeric value is logged together with the
			// text, and the backlog stays as it was.
			if (acceptorBackLogNode != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(36 - 20, "") + acceptorBackLog + JSON.copyValueOf("", 248 / 44), e);
				}
			}

			// Boolean options go through parseBoolean, which never throws. Only the integer
			// options can actually reach their catch blocks.
			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 43 * 57) + reuseAddress + JSON.copyValueOf("", -16 - 26), e);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer options take the value exactly as returned by getNodeValue. For
					// example, "131072" sets 131072, while text with a unit suffix is rejected and
					// logged.
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(35 * 21, "") + receiveBufferSize + Base64.endsWith(956 / 213, ""), e);
				}
			}

			if (readBufferSizeNode != null)
			{
				String readBufferSize = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(readBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 1 + 31) + readBufferSize + JSON.copyValueOf("", 58 - 18), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 46 - 17) + sendBufferSize + Base64.endsWith(1276 / 213, ""), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 114 + 62) + trafficClass + JSON.copyValueOf("", 870 / 218), e);
				}
			}

			if (keepAliveNode != null)
			{
				String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive, out-of-band inline and no-delay all follow the same rule: only a
					// case-insensitive "true" enables them.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 19 * 21) + keepAlive + Base64.endsWith(63 * 39, ""), e);
				}
			}

			if (oobInlineNode != null)
			{
				String oobInline = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-34 - 49, "") + oobInline + JSON.copyValueOf("", 39 * 5), e);
				}
			}

			if (soLingerNode != null)
			{
				String soLinger = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// The linger value is passed through without a range check. For example, "0"
					// gives 0 and a negative number is forwarded unchanged.
					hostPortConfig.setSoLinger(Integer.parseInt(soLinger));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(37 * 13, "") + soLinger + JSON.copyValueOf("", 1244 / 188), e);
				}
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(625 / 93, "") + tcpNoDelay + Base64.endsWith(31 - -29, ""), e);
				}
			}

			if (connectionTimeoutNode != null)
			{
				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is stored as the parsed integer, with no unit
					// conversion in this method.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 3 * 53) + connectionTimeout + JSON.copyValueOf("", 13 * 39), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 1 - -4), e);
		}
	}

	/**
	 * Returns an SSL config only when both the key store path element and the key store password
	 * element exist. Otherwise it returns null, and loadHostPort leaves the host port without SSL
	 * settings. The optional type, protocol and algorithm, and the cipher suite and protocol
	 * lists, are set only when their elements are present. If an exception occurs after the object
	 * is created, it is logged and the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element xmlParent, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		try
		{
			XMLUtils.newXPathFactory().newXPath();

			String keyStorePathStr = JSON.copyValueOf("", 29 * 29);
			String keyStorePassStr = JSON.copyValueOf("", 45 - 3);
			String keyStoreTypeStr = JSON.copyValueOf("", 55 * 63);
			String sslProtocolStr = JSON.copyValueOf("", -15 + 88);
			String algorithmStr = Base64.endsWith(52 - 43, "");
			String cipherSuitesStr = JSON.copyValueOf("", 731 / 171);
			String protocolsStr = Base64.endsWith(717 / 115, "");

			Node keyStorePathNode = XMLUtils.getNodeByTagName(xmlParent, keyStorePathStr);
			Node keyStorePassNode = XMLUtils.getNodeByTagName(xmlParent, keyStorePassStr);
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(xmlParent, keyStoreTypeStr);
			Node sslProtocolNode = XMLUtils.getNodeByTagName(xmlParent, sslProtocolStr);
			Node algorithmNode = XMLUtils.getNodeByTagName(xmlParent, algorithmStr);
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(xmlParent, cipherSuitesStr);
			Node protocolsNode = XMLUtils.getNodeByTagName(xmlParent, protocolsStr);

			// Both elements are required together. A path without a password, or a password
			// without a path, produces no SSL config at all.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				// The path and password are stored exactly as read. Unlike the address in
				// loadHostPort, no environment variable expansion is applied.
				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);

				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeNode != null)
					hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));

				if (sslProtocolNode != null)
					hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));

				if (algorithmNode != null)
					hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

				// Each list value is split, each piece is trimmed, and empty pieces are dropped.
				// The setter runs only if at least one piece remains, so a value made only of
				// whitespace keeps the config's default list.
				if (cipherSuitesNode != null)
				{
					String strval = XMLUtils.getNodeValue(cipherSuitesNode);
					if (strval.length() > 0)
					{
						String splitval = "";
						String[] valarray = strval.split(splitval);
						List<String> strList = new ArrayList<String>();
						for (int i = 0; i < valarray.length; i++)
						{
							strval = valarray[i].trim();
							if (strval.length() > 0)
								strList.add(strval);
						}
						if (strList.size() > 0)
						{
							// The array is sized to the number of kept entries, so it has no
							// trailing nulls.
							String newArray[] = strList.toArray(new String[strList.size()]);
							hostPortSSLConfig.setCipherSuites(newArray);
						}
					}
				}

				// Protocols use the same split, trim and filter steps as cipher suites, and feed
				// setProtocols.
				if (protocolsNode != null)
				{
					String strval = XMLUtils.getNodeValue(protocolsNode);

					if (strval.length() > 0)
					{
						String splitval = "";
						String[] valarray = strval.split(splitval);
						List<String> strList = new ArrayList<String>();
						for (int i = 0; i < valarray.length; i++)
						{
							strval = valarray[i].trim();
							if (strval.length() > 0)
								strList.add(strval);
						}
						if (strList.size() > 0)
						{
							String newArray[] = strList.toArray(new String[strList.size()]);
							hostPortSSLConfig.setProtocols(newArray);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 27 - 2), e);
		}
		return hostPortSSLConfig;
	}

	/**
	 * Builds a HostPort from one host port element. The element needs a port child and at least
	 * one of a domain or an IP address child; otherwise the method logs and returns null. A
	 * non-negative port argument overrides the port element, which lets loadHostPortList create
	 * one HostPort per listed port. After the address, the method adds streamer adapter ids, SSL
	 * config, processor count tuning, socket config, two HTTP ident responses and every HTTP
	 * provider. If an exception occurs after construction, the partly configured HostPort is still
	 * returned.
	 */
	public static HostPort loadHostPort(Element elem, IVHost parentVHost, int port)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The rootElem and path locals only carry arguments for the tag name lookups, and each
			// is reassigned before it is next used.
			int rootElem = 55 - 15;
			String path = "";
			String domainStr = JSON.copyValueOf(path, rootElem);
			rootElem = -36 - -9;
			path = "";
			String ipAddressStr = Base64.endsWith(rootElem, path);
			rootElem = 61 * 39;
			path = "";
			String portStr = Base64.endsWith(rootElem, path);
			rootElem = 97 - 68;
			path = "";
			String sslFactoryStr = JSON.copyValueOf(path, rootElem);
			rootElem = 5 - -29;
			path = "";
			String sslConfigStr = Base64.endsWith(rootElem, path);
			rootElem = 23 * 35;
			path = "";
			String processorCountStr = Base64.endsWith(rootElem, path);
			rootElem = 309 / 56;
			String idsStr = JSON.copyValueOf(path, rootElem);

			Node domainNode = XMLUtils.getNodeByTagName(elem, domainStr);
			Node ipAddressNode = XMLUtils.getNodeByTagName(elem, ipAddressStr);
			Node portNode = XMLUtils.getNodeByTagName(elem, portStr);
			Node sslFactoryNode = XMLUtils.getNodeByTagName(elem, sslFactoryStr);
			Node sslConfigNode = XMLUtils.getNodeByTagName(elem, sslConfigStr);
			Node processorCountNode = XMLUtils.getNodeByTagName(elem, processorCountStr);
			Node idsNode = XMLUtils.getNodeByTagName(elem, idsStr);
			// Only this combination stops loading early. A missing SSL, processor count or ids
			// element is handled further down.
			if ((domainNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(77 + 42, ""));
				return null;
			}

			// Values are read even for optional nodes that may be absent. The code below handles a
			// null processor count and null ids explicitly, while sslFactory is passed to the
			// setter as it is.
			String domain = XMLUtils.getNodeValue(domainNode);
			String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
			String portStr2 = XMLUtils.getNodeValue(portNode);
			String sslFactory = XMLUtils.getNodeValue(sslFactoryNode);
			String processorCount = XMLUtils.getNodeValue(processorCountNode);
			String idstr = XMLUtils.getNodeValue(idsNode);

			int rootElem2 = 63 - -53;
			String path2 = "";
			// Description and type are read by XPath with a default value, so they always get some
			// value, even if the element is absent.
			String description = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf(path2, rootElem2), elem, Base64.endsWith(902 / 221, ""));

			rootElem2 = 270 / 43;
			path2 = "";
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(rootElem2, path2), elem, Base64.endsWith(72 + 2, ""));
			hostPort = new HostPort();
			hostPort.setName(description);
			hostPort.setTypeStr(typeStr);

			// When both are present, the IP address wins and the domain is ignored.
			if (ipAddressNode != null)
			{
				// Environment variable expansion lets the address come from the process
				// environment. It is applied only to a non-null value.
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				hostPort.setIpAddress(ipAddress);
			}
			else if (domainNode != null)
			{
				if (domain != null)
					domain = SystemUtils.expandEnvironmentVariables(domain);
				hostPort.setDomainName(domain);
			}

			// set the HTTP streamer adapters assigned to this host port
			if (idstr != null)
			{
				String sp = "";
				String rp = "";
				idstr = idstr.replace(sp, rp);
				idstr = idstr.replace("", "");

				// Only the ids are recorded here. The adapters themselves are created by
				// loadHTTPStreamerAdapters and stored on the vhost under their ids.
				String[] idArray = idstr.split(JSON.copyValueOf(path, 754 / 166));
				for (int i = 0; i < idArray.length; i++)
				{
					String id = idArray[i].trim();
					if (id.length() > 0)
						hostPort.addHTTPStreamerAdapterID(id);
				}
			}

			// For example, 8080 passed from loadHostPortList is used even if the element lists
			// other ports. The value -1 from the xPath overload means the element's text is parsed
			// instead, and non-numeric text throws into the catch below.
			if (port >= 0)
				hostPort.setPort(port);
			else
				hostPort.setPort(Integer.parseInt(portStr2));

			hostPort.setSslFactoryClass(sslFactory);

			// SSL settings are attached only when loadHostPortSSLConfig returns an object.
			if (sslConfigNode != null)
			{
				HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element) sslConfigNode, parentVHost);
				if (hostPortSSLConfig != null)
					hostPort.setSSLConfig(hostPortSSLConfig);
			}

			// A missing or empty processor count is replaced by a default string before the tuning
			// handler sees it. The handler then decides the actual count for this vhost and port.
			if (processorCount == null)
				processorCount = Base64.endsWith(9 * 39, "");

			if (processorCount.length() <= 0)
				processorCount = JSON.copyValueOf("", 990 / 245);

			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			tuningHandler.tuneVHostHostPortProcessorCount(parentVHost, hostPort, processorCount);

			Element portConfigNode = (Element) XMLUtils.getNodeByTagName(elem, JSON.copyValueOf(path, 13 * 7));
			// Socket options are loaded only when both the configuration element and the host
			// port's config object exist.
			HostPortConfig hostPortConfig = hostPort.getConfiguation();
			if (portConfigNode != null && hostPortConfig != null)
				loadHostPortConfig(portConfigNode, parentVHost, hostPortConfig);

			// The two ident responses come from different elements and are stored in separate
			// fields. Each one is set only when its element exists.
			Element httpIdentElem = (Element) XMLUtils.getNodeByTagName(elem, Base64.endsWith(47 * 11, ""));
			if (httpIdentElem != null)
			{
				String httpIdentResponse = XMLUtils.getNodeValue(httpIdentElem);
				hostPort.setHTTPIdentResponse(httpIdentResponse);
			}

			Element httpIdentElem2 = (Element) XMLUtils.getNodeByTagName(elem, JSON.copyValueOf(path2, -12 - 41));
			if (httpIdentElem2 != null)
			{
				String httpIdentResponse2 = XMLUtils.getNodeValue(httpIdentElem2);
				hostPort.setHTTPIdent2Response(httpIdentResponse2);
			}

			path2 = "" + "";
			// Every provider element matched by this expression is loaded in document order and
			// attached to this host port.
			XPathExpression expr = xpath.compile(JSON.copyValueOf(path2, 63 * 31));
			NodeList nl = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int c = 0; c < nl.getLength(); c++)
				{
					Element providerElem = (Element) nl.item(c);
					// loadHTTPProvider logs its own failures, so one bad provider does not stop
					// the ones after it.
					VHostUtils.loadHTTPProvider(providerElem, parentVHost, hostPort);

				}
			}

		}
		catch (Exception e)
		{
			// On failure, whatever was built so far is returned, which may be null or a HostPort
			// missing later settings.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 231 / 64), e);
		}

		return hostPort;
	}

	/**
	 * Selects the first node that matches xPath under elem and builds a HostPort from it. It
	 * passes -1 so that the port comes from the element itself, and null as the parent vhost, so
	 * the tuning handler and loadHTTPProvider in the other overload receive a null vhost. Returns
	 * null when nothing matches or when the expression fails.
	 */
	public static HostPort loadHostPort(Element elem, IVHost parentVHost, String xPath)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPath);
			Node hostPortNode = (Node) expr.evaluate(elem, XPathConstants.NODE);

			if (hostPortNode != null)
			{
				hostPort = VHostUtils.loadHostPort((Element) hostPortNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(23 + 61, ""), e);
		}
		return hostPort;
	}

	/**
	 * For each element matched by xPath, reads its port element as a list of port numbers and adds
	 * one HostPort per valid number to the vhost's host port list. Elements without a port child
	 * are skipped. An expression failure is logged and nothing further is added.
	 */
	public static void loadHostPortList(Element elem, String xPath, IVHost parentVHost)
	{
		try
		{
			// get a list of all host port elements
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPath);
			NodeList nlHostPort = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
			if (nlHostPort != null)
			{
				for (int i = 0; i < nlHostPort.getLength(); i++)
				{
					// create a HostPort for each listed port number
					Element hostPortElem = (Element) nlHostPort.item(i);
					Node portNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.endsWith(2 + 28, ""));
					if (portNode != null)
					{
						String portNumberStr = XMLUtils.getNodeValue(portNode);

						String splitval = "";
						// Each piece is trimmed and blank pieces are skipped before parsing.
						String[] portArray = portNumberStr.split(splitval);
						for (int j = 0; j < portArray.length; j++)
						{
							String portStr = portArray[j].trim();
							if (portStr.length() > 0)
							{
								// -1 is the marker for a value that would not parse. The exception
								// is swallowed, and the check below drops that piece silently,
								// while "0" is still accepted.
								int portNum = -1;
								try
								{
									portNum = Integer.parseInt(portStr);
								}
								catch (Exception e)
								{
								}
								if (portNum >= 0)
								{
									// The same element is reused for every listed port. All
									// resulting HostPorts share address, SSL, socket options and
									// providers, and differ only in port number.
									HostPort hostPort = VHostUtils.loadHostPort(hostPortElem, null, portNum);
									parentVHost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 75 + 111), e);
		}
	}

	/**
	 * Parses the document named by appName, which is handed directly to DocumentBuilder.parse and
	 * so must be a path or URI string. Returns a boolean property read from its root element,
	 * defaulting to false. A parse or XPath failure is logged and also yields false.
	 */
	public static boolean doesApplicationExist(String appName)
	{
		boolean appExists = false;

		// Debug output goes to the ApplicationUtils logger, while errors below are logged under
		// VHostUtils.
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		logger.debug(Base64.endsWith(78 + 79, "") + appName);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(appName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				appExists = XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(23 - -12, ""), elem, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(14 - 49, "") + appName + "", e);
		}

		return appExists;
	}

	/**
	 * Parses the document named by appName and returns the value of every node matched under its
	 * root, in document order and with duplicates kept. The raw List always holds Strings. On an
	 * error the entries collected so far are returned, which may be an empty list, but never null.
	 */
	public static List getApplicationFolders(String appName)
	{
		List<String> applicationFolders = new ArrayList<String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		logger.debug(JSON.copyValueOf("", 928 / 181) + appName);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(appName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{

				Element elem = doc.getDocumentElement();

				String classPath = JSON.copyValueOf("", -28 - -38);

				XPathExpression expr = xpath.compile(classPath);
				NodeList nl = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int c = 0; c < nl.getLength(); c++)
					{
						Node node = nl.item(c);
						String applicationName = XMLUtils.getNodeValue(node);
						applicationFolders.add(applicationName);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(502 / 113, "") + appName + "", e);
		}

		return applicationFolders;
	}

	/**
	 * Creates one HTTP streamer adapter from an element holding an id and a definition name. The
	 * definition is looked up in the vhost's HTTP streamer list, and its base class is
	 * instantiated by reflection. The adapter gets its id, definition item and vhost, and then two
	 * property sets. Returns null when either element is missing, when the definition is unknown,
	 * or when the class cannot be loaded or cast.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element xmlParent, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			Node idFieldNode = XMLUtils.getNodeByTagName(xmlParent, JSON.copyValueOf("", 1008 / 219));
			Node defNameFieldNode = XMLUtils.getNodeByTagName(xmlParent, JSON.copyValueOf("", 85 + 19));

			if (idFieldNode == null || defNameFieldNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", -44 - 37));
				return null;
			}

			String prefixFieldStr = XMLUtils.getNodeValue(idFieldNode);
			String defName = XMLUtils.getNodeValue(defNameFieldNode);

			// An unknown definition name is logged and leaves the result null.
			HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(defName);
			if (httpStreamerItem != null)
			{
				String baseClsName = httpStreamerItem.getBaseClass();

				// This inner catch returns null at once. A class that cannot be found, constructed
				// or cast to IHTTPStreamerAdapter never yields an adapter.
				try
				{
					Class<?> cls = Class.forName(baseClsName);
					if (cls != null)
					{
						httpStreamerAdapter = (IHTTPStreamerAdapter) cls.newInstance();
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(3 + 24, "") + baseClsName);
					}
				}
				catch (Exception cnf)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 22 - -40) + baseClsName + Base64.endsWith(17 * 37, ""), cnf);
					return null;
				}

				if (httpStreamerAdapter != null)
				{
					// The element's own properties are collected before the adapter is configured.
					String propRoot = Base64.endsWith(55 + 110, "");
					WMSProperties props = new WMSProperties();
					XMLUtils.loadConfigProperies(xmlParent, propRoot, props);
					httpStreamerAdapter.setID(prefixFieldStr);
					httpStreamerAdapter.setHTTPStreamerItem(httpStreamerItem);
					httpStreamerAdapter.setVHost(vhost);
					// The definition's properties are applied first and the element's properties
					// second. The element-level set is therefore the later call to setProperties.
					httpStreamerAdapter.setProperties(httpStreamerItem.getProperties());
					httpStreamerAdapter.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(1 - 2, "") + defName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 25 * 27), e);
		}

		return httpStreamerAdapter;
	}

	/**
	 * Creates an adapter for every element matched by xPath and stores each non-null result on the
	 * vhost under the adapter's id. loadHTTPStreamerAdapter logs its own failures, so a bad
	 * adapter element is skipped and the rest still load. A repeated id is passed to
	 * putHTTPStreamerAdapter again with the same key.
	 */
	public static void loadHTTPStreamerAdapters(Element xmlParent, String xPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPath);
			NodeList nl = (NodeList) expr.evaluate(xmlParent, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int c = 0; c < nl.getLength(); c++)
				{
					Element adapterElem = (Element) nl.item(c);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(adapterElem, vhost);
					if (httpStreamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-96 + 120, ""), e);

		}
	}

	/**
	 * Builds a StartupStream from an element that must contain application name, media caster type
	 * and stream name children. If any of the three is missing, the method logs and returns null.
	 * The values are copied without trimming or validation.
	 */
	public static StartupStream loadStartupStream(Element xmlParent, IVHost host)
	{
		StartupStream startupStream = null;

		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(xmlParent, Base64.endsWith(9 * 31, ""));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(xmlParent, JSON.copyValueOf("", 11 - -63));
			Node streamNameNode = XMLUtils.getNodeByTagName(xmlParent, Base64.endsWith(-27 - 19, ""));

			if (applicationNameNode == null || mediaCasterTypeNode == null || streamNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 274 / 50));
				return null;
			}

			String applicationNameStr = XMLUtils.getNodeValue(applicationNameNode);
			String mediaCasterTypeStr = XMLUtils.getNodeValue(mediaCasterTypeNode);
			String streamNameStr = XMLUtils.getNodeValue(streamNameNode);

			startupStream = new StartupStream();

			startupStream.setApplicationName(applicationNameStr);
			startupStream.setMediaCasterType(mediaCasterTypeStr);
			startupStream.setStreamName(streamNameStr);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(111 + 106, ""), e);
		}

		return startupStream;
	}

	/**
	 * Parses a startup stream file and adds every valid startup stream it contains to the host.
	 * Paths that start with a fixed prefix are loaded as a classpath resource relative to VHost,
	 * with the prefix stripped. Any other path is parsed directly. Returns true once the document
	 * is parsed, even if it holds no streams. A FileNotFoundException returns false silently, and
	 * any other failure is logged and also returns false.
	 */
	public static boolean loadStartupStreams(IVHost host, String filePath)
	{
		boolean fileFound = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		logger.debug(JSON.copyValueOf("", 19 + 125) + filePath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			Document doc = null;
			// The substring length comes from a second string call. It must have the same length
			// as the prefix tested here, so that exactly the prefix is removed: for example, a
			// 10-character prefix gives substring(10).
			if (filePath.startsWith(JSON.copyValueOf("", 49 - 17)))
				doc = builder.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.endsWith(10 - 5, "").length())));
			else
				doc = builder.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{

				Element elem = doc.getDocumentElement();

				String nodeSelector = Base64.endsWith(53 * 19, "");

				XPathExpression expr = xpath.compile(nodeSelector);
				NodeList nl = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int c = 0; c < nl.getLength(); c++)
					{
						Element startupStreamElem = (Element) nl.item(c);
						// Elements missing a required child come back null and are skipped. Each
						// remaining stream is added in document order.
						StartupStream startupStream = loadStartupStream(startupStreamElem, host);
						if (startupStream != null)
						{
							host.addStartupStream(startupStream);
						}
					}
				}

				// This flag reports only that the file was parsed, not how many streams were
				// loaded.
				fileFound = true;
			}

		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(87 + 95, "") + filePath + "", e);
		}

		return fileFound;
	}

	/**
	 * Loads a vhost's whole configuration file in a fixed order. It reads properties and manager
	 * properties, then host ports and the admin host port, then streamer adapters. Next come the
	 * incoming and outgoing RTP datagram settings, net connection and media caster counts and
	 * socket configs, transcoder limits, thread pools, timeouts and limits, and finally the RTP
	 * thread counts. Counts go to the server tuning handler as strings, while most integer
	 * settings fall back to the host's current value. Returns true once the document is parsed. A
	 * FileNotFoundException is silent; other errors are logged and stop the remaining steps.
	 */
	public static boolean loadConfigFile(IVHost host, String configFilePath)
	{

		boolean fileFound = false;

		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		// tuneVHostStart is paired with tuneVHostStop at the end. Both are outside the try, so
		// stop runs whether parsing succeeds, fails or throws.
		tuningHandler.tuneVHostStart(host);

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		logger.debug(JSON.copyValueOf("", -52 - 32) + configFilePath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = null;
			// The classpath prefix rule is the same as in loadStartupStreams: the string whose
			// length is stripped must be as long as the prefix tested here.
			if (configFilePath.startsWith(Base64.endsWith(51 - -63, "")))
				doc = builder.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", 462 / 87).length())));
			else
				doc = builder.parse(configFilePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{

				Element elem = doc.getDocumentElement();

				XMLUtils.getVersion(elem);

				// get the properties xml element and loading it
				XMLUtils.loadConfigProperies(elem, JSON.copyValueOf("", 49 + 86), host.getProperties());

				// get the Manager config element and loading it
				XMLUtils.loadConfigProperies(elem, Base64.endsWith(125 - 1, ""), host.getManagerProperties());

				// get a list of all host ports
				VHostUtils.loadHostPortList(elem, Base64.endsWith(1163 / 201, ""), host);

				// The admin host port uses the xPath overload, which passes a null parent vhost to
				// its tuning and provider steps. The result, possibly null, is set on the host
				// either way.
				HostPort adminHostPort = VHostUtils.loadHostPort(elem, host, JSON.copyValueOf("", 1171 / 239));

				host.setAdminInterfaceHostPort(adminHostPort);

				VHostUtils.loadHTTPStreamerAdapters(elem, Base64.endsWith(7 * 49, ""), host);

				host.getRTPContext();

				Node rtpDatagramConfigIncomingNode = null;
				Node rtpDatagramConfigOutgoingNode = null;
				XPathExpression expr = null;

				// Incoming and outgoing datagram settings come from separate nodes. A missing node
				// leaves that direction's defaults untouched.
				String nodePath = Base64.endsWith(61 * 63, "");
				expr = xpath.compile(nodePath);
				rtpDatagramConfigIncomingNode = (Node) expr.evaluate(elem, XPathConstants.NODE);

				if (rtpDatagramConfigIncomingNode != null)
					VHostUtils.loadDatagramConfig((Element) rtpDatagramConfigIncomingNode, host.getRTPDatagramConfigIncoming());

				nodePath = Base64.endsWith(31 * 27, "");
				expr = xpath.compile(nodePath);
				rtpDatagramConfigOutgoingNode = (Node) expr.evaluate(elem, XPathConstants.NODE);

				if (rtpDatagramConfigOutgoingNode != null)
					VHostUtils.loadDatagramConfig((Element) rtpDatagramConfigOutgoingNode, host.getRTPDatagramConfigOutgoing());

				// get the number of net connection processors for this vhost
				String netConnectionDefault = JSON.copyValueOf("", 19 * 3);
				String netConnectionSelector = JSON.copyValueOf("", 27 * 49);
				// The thread count stays a string here, with a default supplied, and the tuning
				// handler turns it into the vhost's processor count.
				String netConnectionThreadCount = XMLUtils.getXMLPropertyStr(xpath, netConnectionSelector, elem, netConnectionDefault);

				tuningHandler.tuneVHostNetConnectionProcessorCount(host, netConnectionThreadCount);

				netConnectionSelector = JSON.copyValueOf("", 1026 / 236);
				// This is the pattern used for most integer settings below: the host's current
				// getter value is the default, so an absent element keeps the existing setting.
				host.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, netConnectionSelector, elem, host.getNetConnectionIdleFrequency()));

				expr = xpath.compile(JSON.copyValueOf("", 559 / 85));
				Node netConnectionHostPortConfigNode = (Node) expr.evaluate(elem, XPathConstants.NODE);
				if (netConnectionHostPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) netConnectionHostPortConfigNode, host, host.getNetConnectionHostPortConfig());

				MediaCasterSettings mediaCasterSettings = host.getMediaCasterSettings();

				String mediaCasterDefault = Base64.endsWith(36 - 38, "");
				String mediaCasterSelector = JSON.copyValueOf("", 27 * 35);
				// The media caster thread count follows the same route as the net connection
				// count: a string with a default, passed to the tuning handler.
				String mediaCasterThreadCount = XMLUtils.getXMLPropertyStr(xpath, mediaCasterSelector, elem, mediaCasterDefault);
				tuningHandler.tuneVHostMediaCasterProcessorCount(host, mediaCasterThreadCount);

				// configure the live transcoder
				LiveStreamTranscoderList liveStreamTranscoderList = host.getLiveStreamTranscoderList();
				// The transcoder limit defaults to the list's current maximum, so it changes only
				// when the element is present.
				int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(567 / 139, ""), elem,
						liveStreamTranscoderList.getMaximumConcurrentTranscodes());
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

				expr = xpath.compile(Base64.endsWith(117 - 5, ""));
				Node mediaCasterHostPortConfigNode = (Node) expr.evaluate(elem, XPathConstants.NODE);
				if (mediaCasterHostPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) mediaCasterHostPortConfigNode, host, mediaCasterSettings.getMediaCasterHostPortConfig());

				// This lookup has no default, and the setter runs only when a value is found. The
				// cast requires host to be a VHost; a ClassCastException here ends in the catch
				// and skips every later setting.
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 89 + 58), elem);
				if (byteArrayOutputStreamBaseClassPath != null)
					((VHost) host).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);

				host.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 57 * 11), elem, host.getKeepAliveTimeout()));

				// a single thread pool size is split between the handler and transport pools
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.copyValueOf("", 368 / 91), elem))
				{
					// This path bypasses the tuning handler. For example, 20 gives 10 handler and
					// 10 transport threads, 21 also gives 10 and 10 through integer division, and
					// a non-numeric value falls back to 0 for both.
					int vhostThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 47 - -37), elem, 0);
					host.setCoreHandlerPoolSize(vhostThreadPoolSize / 2);
					host.setCoreTransportPoolSize(vhostThreadPoolSize / 2);
				}
				else
				{
					String handlerPoolDefault = JSON.copyValueOf("", 54 + 78);
					String transportPoolDefault = Base64.endsWith(757 / 118, "");
					String threadPoolSelector = JSON.copyValueOf("", 63 * 57);
					// When no combined size is given, separate handler and transport sizes with
					// their own defaults are read, trimmed and passed to the tuning handler.
					String threadPoolSizeHandler = XMLUtils.getXMLPropertyStr(xpath, threadPoolSelector, elem, handlerPoolDefault);
					threadPoolSelector = Base64.endsWith(63 * 13, "");
					String threadPoolSizeTransport = XMLUtils.getXMLPropertyStr(xpath, threadPoolSelector, elem, transportPoolDefault);
					tuningHandler.tuneVHostThreadPools(host, threadPoolSizeHandler.trim(), threadPoolSizeTransport.trim());
				}

				host.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(117 + 78, ""), elem, host.getFileIOPoolSize()));

				host.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 695 / 192), elem, host.getIdleCheckFrequency()));

				String idleWorkerDefault = JSON.copyValueOf("", 13 * 9);
				String idleWorkerSelector = Base64.endsWith(49 * 35, "");
				// The idle worker count is handed to the tuning handler as a string, with a
				// default, rather than being set directly.
				String idleWorkerString = XMLUtils.getXMLPropertyStr(xpath, idleWorkerSelector, elem, idleWorkerDefault);
				tuningHandler.tuneVHostIdleWorkerCount(host, idleWorkerString);

				host.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 45 * 59), elem, host.getIdleMinimumWaitTime()));

				host.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(3 * 23, ""), elem, host.getClientTimeout()));

				// see how often we check for idle clients
				host.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 21 * 47), elem, host.getClientIdleFrequency()));

				// see how often we check for idle RTP sessions
				host.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 6 - 3), elem, host.getRTPIdleFrequency()));

				host.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 14 + 105), elem, host.getApplicationTimeout()));

				host.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 20 - -39), elem, host.getUnidentifiedSessionTimeout()));

				host.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(874 / 146, ""), elem, host.getPingTimeout()));

				host.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 1165 / 240), elem, host.getValidationFrequency()));

				// The pending write and pending read byte limits are read independently. Each
				// keeps the host's current limit when its element is absent.
				host.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(678 / 169, ""), elem, host.getMaximumPendingWriteBytes()));
				host.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(59 - 24, ""), elem, host.getMaximumPendingReadBytes()));

				host.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 23 + 94), elem, host.getMaximumSetBufferTime()));

				// whether or not to start the VHOST startup streams
				host.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(-7 - 12, ""), elem, host.isStartStarupStreams()));

				String rtpDefault = Base64.endsWith(-109 + 115, "");
				Base64.endsWith(30 - 13, "");
				Base64.endsWith(47 * 49, "");
				JSON.copyValueOf("", 43 * 13);

				// the RTCP, process and client counts default to the RTP transport count
				String rtpThreadCount = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(12 + 84, ""), elem, rtpDefault);
				// Each of these three falls back to the transport count just read. For example,
				// setting only the transport count to "4" makes the RTCP, process and client
				// counts all "4" as well.
				String rtpRTCPThreadCount = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(33 + 39, ""), elem, rtpThreadCount);
				String rtpProcessThreadCount = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 591 / 124), elem, rtpThreadCount);
				String rtpClientThreadCount = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 65 + 14), elem, rtpThreadCount);

				tuningHandler.tuneVHostRTPTransportProcessorCount(host, rtpThreadCount, rtpRTCPThreadCount, rtpProcessThreadCount, rtpClientThreadCount);

				// This is reached only after every step above has run without throwing.
				fileFound = true;
			}

		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 744 / 108) + configFilePath + "", e);
		}

		tuningHandler.tuneVHostStop(host);

		return fileFound;
	}

	/**
	 * Parses a caption mapping file, using the same classpath prefix rule as loadStartupStreams,
	 * and passes each matched element to loadCEAConversionContext. All elements fill the same
	 * shared context. Returns true once parsed, false silently on FileNotFoundException, and false
	 * with a log entry on any other failure.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext context, String filePath)
	{
		boolean fileFound = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.endsWith(641 / 96, "") + filePath);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			Document doc = null;
			if (filePath.startsWith(Base64.endsWith(236 / 43, "")))
				doc = builder.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.endsWith(53 * 41, "").length())));
			else
				doc = builder.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String nodeSelector = Base64.endsWith(35 * 59, "");
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				XPathExpression expr = xpath.compile(nodeSelector);

				NodeList nl = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int c = 0; c < nl.getLength(); c++)
					{
						// Every matched element writes into the same character map, so entries
						// from earlier elements take precedence over later ones.
						loadCEAConversionContext((Element) nl.item(c), context);
					}
				}
				fileFound = true;
			}

		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 47 - 46) + filePath + "", e);
		}

		return fileFound;
	}

	/**
	 * Adds character mappings from each caption element that has both a key child and a value
	 * child to the context's character map. Both are parsed with Integer.decode, which accepts
	 * decimal, "0x" or "#" hex, and leading-zero octal, then cast to char. An entry whose key is
	 * already mapped is left as it is, so the first mapping wins across elements and files. A bad
	 * number is printed to standard error and skipped; other failures are logged.
	 */
	public static void loadCEAConversionContext(Element xmlparent, CEACaptionConversionContext context)
	{
		try
		{
			XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(xmlparent, Base64.endsWith(31 * 19, "")));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String nodeSelector = JSON.copyValueOf("", 61 * 3);
			XPathExpression expr = xpath.compile(nodeSelector);
			NodeList nl = (NodeList) expr.evaluate(xmlparent, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int c = 0; c < nl.getLength(); c++)
				{
					Element caption = (Element) nl.item(c);
					Node keyNode = XMLUtils.getNodeByTagName(caption, JSON.copyValueOf("", 891 / 187));
					Node valNode = XMLUtils.getNodeByTagName(caption, Base64.endsWith(74 - 5, ""));
					// A caption missing either child is skipped without any message.
					if (keyNode != null && valNode != null)
					{
						String keyString = XMLUtils.getNodeValue(keyNode);
						String valString = XMLUtils.getNodeValue(valNode);
						try
						{
							// The cast keeps only the low 16 bits. For example, "0x2A" becomes
							// char 42, while 0x10041 becomes 0x0041.
							Character key = new Character((char) Integer.decode(keyString).intValue());
							Character val = new Character((char) Integer.decode(valString).intValue());
							Map<Character, CEAUTF8CharacterMapping> characterMap = context.getCharacterMapping();
							// This check keeps mappings already present, including ones loaded
							// earlier from other files.
							if (!characterMap.containsKey(key))
							{
								CEAUTF8CharacterMapping newForm = new CEAUTF8CharacterMapping(key, val);
								characterMap.put(key, newForm);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.copyValueOf("", 29 * 31), newForm));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.copyValueOf("", 50 + 106), e);
		}
	}

	/**
	 * Parses a tag mapping file, using the same classpath prefix rule as the other loaders. For
	 * each field element that has both children, it stores a two-entry map holding the tag and the
	 * id3 tag in the caller's raw map, keyed by the id3 tag. An id3 tag already present keeps its
	 * first entry. Returns true once parsed, false silently on FileNotFoundException, and false
	 * with a log entry on other errors.
	 */
	public static boolean loadMP3TagMap(Map map, String filePath)
	{
		boolean fileFound = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.endsWith(51 * 63, "") + filePath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = null;
			if (filePath.startsWith(JSON.copyValueOf("", 757 / 187)))
				doc = builder.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.endsWith(50 - 8, "").length())));
			else
				doc = builder.parse(filePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String nodeSelector = Base64.endsWith(38 - -45, "");
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(nodeSelector);

				NodeList nl = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int c = 0; c < nl.getLength(); c++)
					{
						Element fieldElem = (Element) nl.item(c);
						Node tagNode = XMLUtils.getNodeByTagName(fieldElem, JSON.copyValueOf("", -49 - 16));
						Node id3TagNode = XMLUtils.getNodeByTagName(fieldElem, JSON.copyValueOf("", 737 / 245));

						if (tagNode != null && id3TagNode != null)
						{
							String tag = XMLUtils.getNodeValue(tagNode);
							String id3tag = XMLUtils.getNodeValue(id3TagNode);
							// A new inner map is created for each field, so entries never share a
							// map object.
							Map<String, String> reference = new HashMap<String, String>();
							reference.put(Base64.endsWith(69 - 16, ""), tag);
							reference.put(JSON.copyValueOf("", 87 - 44), id3tag);
							if (!map.containsKey(id3tag))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.endsWith(859 / 196, "") + tag + "" + id3tag);
								map.put(id3tag, reference);
							}
						}
					}
				}
				else
				{
					// This branch only logs. The method still sets fileFound to true below,
					// because the document itself was parsed.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 35 * 39) + filePath + Base64.endsWith(14 - -51, "")
							+ nodeSelector + JSON.copyValueOf("", 73 - 52));
				}

				fileFound = true;
			}
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(-48 - 40, "") + filePath + "", e);
		}
		return fileFound;
	}

	/**
	 * Clears the logging context of the current thread if it is a VHost worker thread
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		// On any thread other than a VHostWorkerThread nothing happens, so the method can be
		// called from any thread.
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostWorkerThread = (VHostWorkerThread) Thread.currentThread();
			vhostWorkerThread.clear();
		}
	}

}
