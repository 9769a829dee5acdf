/*
 * Prepares authentication for a virtual host. It creates a username/password provider by
 * reflection, splits HTTP-style authentication parameters into a map with lowercase keys, and maps
 * password file formats between names and numeric ids. loadConfigFile parses an XML document and
 * passes its root element to loadAuthenticationItems, which fills the vhost's AuthenticationList
 * in place. Failures are logged, then reported as a null provider or a false result rather than
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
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

public class AuthenticationUtils
{
	/**
	 * Returns null when the class cannot be loaded, instantiated or cast to the provider
	 * interface; newInstance needs an accessible no-argument constructor.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider handler = null;
		try
		{
			Class<?> authClass = Class.forName(className);
			if (authClass != null)
			{
				handler = (IAuthenticateUsernamePasswordProvider) authClass.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.endsWith(1633/244,"")+className+"");			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.endsWith(-62-3,"")+className+Base64.endsWith(59 - -55,""), e);
		}
		
		return handler;
	}
	
	private static String unquote(String value)
	{
		return unquoteValue(value, false);
	}
	
	/**
	 * Removes the first and last characters when the value starts with a double quote, or whenever
	 * forceUnquote is set, without checking the last character. Example: "\"ab\"" gives "ab",
	 * while a qualifying value of length 2 or less, such as "\"a", gives an empty string.
	 */
	private static String unquoteValue(String toValue, boolean forceUnquote)
	{
		// An empty value cannot start with a quote, so it comes back empty whether or not it is
		// forced.
		boolean insideStr = toValue.length() > 0 ? toValue.charAt(0) == '"':false;
		if(!insideStr && !forceUnquote)
			return toValue;
		else if (toValue.length() > 2)
		{
			return toValue.substring(1, toValue.length() - 1);
		}
		return new String();
	}
	
	public static Map<String, String> parseAuthenticationValues(String params)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] pragmas = HTTPUtils.splitPragmas(params);
		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];
			int offset = pragma.indexOf('=');
			if (offset >= 0)
			{
				String name = pragma.substring(0, offset).trim().toLowerCase();
				String value = pragma.substring(offset + 1).trim();
				if (name.length() > 0)
				{
					String val = null;
					// One fixed parameter name is always stripped of its outer characters; every
					// other value is unquoted only when it begins with a double quote.
					if (JSON.copyValueOf("",21*61).equals(name))
						val = unquoteValue(value, true);
					else
						val = unquote(value);

					map.put(name, val);
				}
			}
		}
		return map;
	}
	
	/**
	 * Lowercases the name before comparing, so one recognized name in any letter case maps to 1
	 * and every other name maps to 0. A null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String passwordFormatName)
	{
		int passwordFormatId = 0;
		if(passwordFormatName.toLowerCase().equals(Base64.endsWith(47-21,"")))
			passwordFormatId = 1;
		return passwordFormatId;
	}
	
	/**
	 * Id 1 returns one fixed name; 0 and every other id fall through to the default name.
	 */
	public static String passwordFileFormatIdToName(int passwordFormatId)
	{
		switch(passwordFormatId)
		{
			case 1:
				return Base64.endsWith(47 - -6,"");
			case 0:
			default:
				return JSON.copyValueOf("",-35-48);	
		}	
	}	
	
	/**
	 * Fills authenticationList in place from the elements under el that match a fixed XPath.
	 * Elements lacking a name or value child are skipped silently; description and properties are
	 * optional. An exception is logged, and items added before it stay in the list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element el)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String itemsPath = JSON.copyValueOf("",17*41);
			XPathExpression authenticationExpr = xPath.compile(itemsPath);

			String propsPath = JSON.copyValueOf("",871/188);
			XPathExpression propertiesExpr = xPath.compile(propsPath);

			NodeList list = (NodeList) authenticationExpr.evaluate(el, XPathConstants.NODESET);
			if (list != null)
			{
				for (int i = 0; i < list.getLength(); i++)
				{
					Element e = (Element) list.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",11 - -47));
					Node valueNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",17-18));
					Node descNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",19-38));

					if (nameNode == null || valueNode == null)
						continue;

					String name = XMLUtils.getNodeValue(nameNode);
					String value = XMLUtils.getNodeValue(valueNode);
					String desc = null;

					if (descNode != null)
						desc = XMLUtils.getNodeValue(descNode);

					// append a number to duplicate names until the name is unique
					if (authenticationList.exists(name))
					{
						// n counts up from 1, and the first suffixed name not yet in the list is
						// used.
						int n = 1;
						while (true)
						{
							String newname = name + "" + n + "";
							if (!authenticationList.exists(newname))
							{
								name = newname;
								break;
							}
							n++;
						}
					}

					AuthenticationItem authenticationItem = new AuthenticationItem(name, value);

					if (desc != null)
						authenticationItem.setDescription(desc);

					WMSProperties props = authenticationItem.getProperties();
					// Properties are evaluated relative to the current item element e, so each
					// item gets only its own nested properties.
					NodeList propList = (NodeList) propertiesExpr.evaluate(e, XPathConstants.NODESET);
					if (propList != null)
					{
						XMLUtils.loadConfigProperies(propList, props);
					}

					// Stored under the possibly suffixed name, so an item already present under
					// the original name is left in place.
					authenticationList.put(name, authenticationItem);
				}
			}
			else
			{
				// A null node-set is only logged, and the list is left unchanged.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("",373/60)+itemsPath+Base64.endsWith(-18-10,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(23*55,""), e);
		}
	}
	
	/**
	 * When configFile starts with a fixed prefix, it is trimmed by the length of a fixed string
	 * and loaded as a resource relative to VHost. Otherwise it is parsed as a path or URI. A
	 * missing file returns false without logging; other errors are logged and also return false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean success = false;
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = null;
			if (configFile.startsWith(JSON.copyValueOf("",-47 - -23)))
				doc = docBuilder.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.endsWith(794/195,"").length())));
			else
				doc = docBuilder.parse(configFile);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element documentElement = doc.getDocumentElement();
				XMLUtils.getVersion(documentElement);
				
				//AuthenticationList
				AuthenticationList authenticationList = vhost.getAuthenticationList();
				loadAuthenticationItems(authenticationList,documentElement);
				
				// Set even if some items were rejected, because loadAuthenticationItems catches
				// its own exceptions.
				success = true;
			}
		}
		catch(FileNotFoundException e)
		{
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(51*33,"") + configFile + JSON.copyValueOf("",923/201), e);
		}
		return success;
	}
}
