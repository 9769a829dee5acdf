/*
 * Every lookup goes through evaluateNode and getNodeValue, so values come back trimmed, and an
 * XPath error is logged and treated as no match. The typed getters parse that text and fall back
 * to the default on empty or unparsable input. Property loading walks an XPath node set. It reads
 * each Property's Name, Value and Type from its direct children and converts the value by Type
 * before storing it.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM and XPath helpers for the configuration files: typed values read with XPath (the caller's
 * default when the path is empty or matches nothing) and <Property> lists (Name, Value, Type)
 * loaded into WMSProperties.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * The root element's version attribute ("" when it has none).
	 */
	public static String getVersion(Element root)
	{
		return root == null ? "" : root.getAttribute("version");
	}

	/**
	 * The trimmed text of the node, null for no node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so an element with child elements
		// yields their combined text.
		String value = node.getTextContent();
		// Trimming makes whitespace-only text read as "", which the typed getters treat as
		// missing.
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element element)
	{
		return getNodeValue((Node)element);
	}

	/**
	 * The first element below parent with this tag name, or null.
	 */
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		if (parent == null || tagName == null || tagName.length() == 0)
			return null;
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so a deeper match can come first.
		NodeList list = parent.getElementsByTagName(tagName);
		return (list == null || list.getLength() == 0) ? null : list.item(0);
	}

	public static String getNodeValueByTagName(Element parent, String tagName)
	{
		return getNodeValue(getNodeByTagName(parent, tagName));
	}

	private static Node evaluateNode(XPath xpath, String path, Element element)
	{
		if (xpath == null || path == null || path.length() == 0 || element == null)
			return null;
		try
		{
			// The path is evaluated relative to element, so "Name" looks below it, while a path
			// starting with / searches from the document root.
			return (Node)xpath.evaluate(path, element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Bad XPath syntax is logged and reported as no match rather than thrown.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.evaluate[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element element)
	{
		return evaluateNode(xpath, path, element) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element element)
	{
		return getXMLPropertyStr(xpath, path, element, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element element, String valDefault)
	{
		Node node = evaluateNode(xpath, path, element);
		if (node == null)
			return valDefault;
		String value = getNodeValue(node);
		// Only a missing node gives the default here; an empty element returns "", unlike in the
		// typed getters.
		return value == null ? valDefault : value;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element element, boolean valDefault)
	{
		String value = getXMLPropertyStr(xpath, path, element, null);
		if (value == null || value.length() == 0)
			return valDefault;
		// parseBoolean gives true only for "true" in any letter case, so "yes" or "1" give false,
		// not the default.
		return Boolean.parseBoolean(value);
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element element, int valDefault)
	{
		String value = getXMLPropertyStr(xpath, path, element, null);
		if (value == null || value.length() == 0)
			return valDefault;
		try
		{
			// Text such as "12.5" or "0x10" fails here; it is logged and the default is returned.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyInt[" + path + "]: " + e.toString());
		}
		return valDefault;
	}

	public static long getXMLPropertyLong(XPath xpath, String path, Element element, long valDefault)
	{
		String value = getXMLPropertyStr(xpath, path, element, null);
		if (value == null || value.length() == 0)
			return valDefault;
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyLong[" + path + "]: " + e.toString());
		}
		return valDefault;
	}

	/**
	 * Loads the <Property> elements found at path (the Property elements themselves, or the
	 * elements holding them) into props.
	 */
	public static void loadConfigProperies(Element root, String path, WMSProperties props)
	{
		if (root == null || path == null || path.length() == 0 || props == null)
			return;
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// A path that matches nothing gives an empty node set, so the loop does not run.
			NodeList nodes = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			if (nodes == null)
				return;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// Text and attribute nodes in the set are ignored.
				if (!(node instanceof Element))
					continue;
				Element element = (Element)node;
				// Tag names compare case-sensitively, so <property> is treated as a container and
				// searched for descendants named Property.
				if ("Property".equals(element.getTagName()))
					loadConfigProperty(element, props);
				else
					loadConfigProperies(element.getElementsByTagName("Property"), props);
			}
		}
		catch (Exception e)
		{
			// An XPath error stops the walk, and properties already stored stay in props.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + path + "]: " + e.toString());
		}
	}

	public static void loadConfigProperies(NodeList propList, WMSProperties props)
	{
		if (propList == null || props == null)
			return;
		for (int i = 0; i < propList.getLength(); i++)
		{
			Node node = propList.item(i);
			if (node instanceof Element)
				loadConfigProperty((Element)node, props);
		}
	}

	/**
	 * One <Property>: Name, Value and Type (Boolean, Integer, Long, Double or Float, else the
	 * value is kept as text).
	 */
	private static void loadConfigProperty(Element propElement, WMSProperties props)
	{
		String name = getChildValue(propElement, "Name");
		// A Property with no Name or an empty Name is skipped without logging.
		if (name == null || name.length() == 0)
			return;
		String value = getChildValue(propElement, "Value");
		// A missing Value is stored as "", or it fails conversion for the numeric types.
		if (value == null)
			value = "";
		String type = getChildValue(propElement, "Type");
		try
		{
			Object obj = value;
			// Type Integer with "42" stores Integer 42, Type Float stores a Double, and Type
			// Boolean with "abc" stores false. An unknown Type such as "String" keeps the text.
			if (type != null)
			{
				if (type.equalsIgnoreCase("Boolean"))
					obj = Boolean.valueOf(value);
				else if (type.equalsIgnoreCase("Integer"))
					obj = Integer.valueOf(value);
				else if (type.equalsIgnoreCase("Long"))
					obj = Long.valueOf(value);
				else if (type.equalsIgnoreCase("Double") || type.equalsIgnoreCase("Float"))
					obj = Double.valueOf(value);
			}
			props.setProperty(name, obj);
		}
		catch (Exception e)
		{
			// A failed conversion, such as Integer with "4.2", is logged and skips only this
			// property.
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperty[" + name + "]: " + e.toString());
		}
	}

	private static String getChildValue(Element parent, String tagName)
	{
		// Only direct children count, and the first matching child wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && tagName.equals(((Element)child).getTagName()))
				return getNodeValue(child);
		}
		return null;
	}
}
