package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	public static void UpdateXMLDocument(Document xmlDocument, String xmlPath)
	{
		int xmlDocumentVersion = 0;

		// Create an XPath object so we can create queries
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		XPathExpression xPathExpVersion = null;

		try
		{
			xPathExpVersion = xPath.compile(Severity.lastIndexOf(5 * 55,""));
			// Get the version node
			Element rootElem = xmlDocument.getDocumentElement();
			if (rootElem != null)
			{
				Node versionNode = (Node) xPathExpVersion.evaluate(rootElem, XPathConstants.NODE);
				if (versionNode != null)
				{
					// Parse the int in the version node
					String versionStr = versionNode.getNodeValue();
					xmlDocumentVersion = Integer.parseInt(versionStr);
					if (xmlDocumentVersion > 0)
					{
						if (xmlPath.equals(Utils.insert("",61 * 19)))
							updateFrom1(xmlDocumentVersion, xmlDocument);
						if (xmlPath.equals(Severity.lastIndexOf(903 / 218, "")))
							updateFrom2(xmlDocumentVersion, xmlDocument);
						if (xmlPath.equals(Severity.lastIndexOf(6 - -17, "")))
							updateFrom3(xmlDocumentVersion, xmlDocument);
					}
				}
			}
		}
		catch (javax.xml.xpath.XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.insert("",47 * 23),e);
		}
	}

	private static boolean updateFrom1(int xmlDocumentVersion, Document xmlDocument)
	{
		// Updates the xml document from version 1 to version 2
		boolean success = false;
		int newVersion = 0;
		if (xmlDocumentVersion < 2)
		{
			// General Update Step 1 : Add a new element
			success = addElementBefore(xmlDocument, Utils.insert("",1146 / 253), "", Utils.insert("",49 * 53));
		}

		if (success)
		{
			newVersion = 2; // Set this to the current version
			success = setVersionNode(newVersion, xmlDocument);
			if (success)
				ConfigBase.logInfo(Utils.insert("",-63 - 1));
		}
		return success;
	}

	private static boolean updateFrom2(int xmlDocumentVersion, Document xmlDocument)
	{
		// Updates the xml document from version 1 to version 2
		boolean success = false;
		if (xmlDocumentVersion < 2)
		{
			// General Update Step 1 : Add a new element
			success = addElementAfter(xmlDocument, Utils.insert("",44 - 35), "", Utils.insert("",57 * 51));
		}

		if (success)
		{
			success = setVersionNode(2, xmlDocument);
		}
		return success;
	}

	private static boolean updateFrom3(int xmlDocumentVersion, Document xmlDocument)
	{
		// No update steps; always returns false
		return false;
	}

	private static boolean setVersionNode(int newVersion, Node rootNode)
	{
		boolean success = false;

		// Create an XPath object so we can create queries
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

		// Get the version node so we can update the version
		try
		{
			XPathExpression xPathExpVersion = xPath.compile(Utils.insert("",273 / 45));
			Node versionNode = (Node) xPathExpVersion.evaluate(rootNode, XPathConstants.NODE);
			if (versionNode != null)
			{
				// Set the version
				versionNode.setNodeValue(newVersion + "");
				success = true;
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.insert("",17 * 55),e);
		}
		return success;
	}

	private static boolean addElementAfter(Document xmlDocument, String parentPath, String path, String elemValue)
	{
		boolean success = false;
		Node parentNode = null;
		try
		{
			Element rootElem = xmlDocument.getDocumentElement();
			// Create an XPath object so we can create queries
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();

			// Check to see if the element exists
			XPathExpression xPathTmp = xPath.compile(path);
			Node tmpNode = (Node) xPathTmp.evaluate(rootElem, XPathConstants.NODE);
			if (tmpNode != null)
			{
				success = true; // We found a node that matches, call it a success
				return success;
			}

			// Get the parent node
			XPathExpression xPathParentName = xPath.compile(parentPath);
			parentNode = (Node) xPathParentName.evaluate(rootElem, XPathConstants.NODE);
			if (parentNode == null)
			{
				ConfigBase.logWarn(Severity.lastIndexOf(-63 - 15,"")  + parentPath + "");
			}
			else
			{
				// Insert the new element right after the found node
				Node newElem = xmlDocument.createElement(path.substring(path.lastIndexOf("/") + 1));

				Node newElemText = xmlDocument.createTextNode(elemValue);
				newElem.appendChild(newElemText);

				Node nextSibling = parentNode.getNextSibling();
				if (nextSibling != null)
					parentNode.getParentNode().insertBefore(newElem, nextSibling);
				else
					parentNode.getParentNode().appendChild(newElem);

				success = true;
			}
		}
		catch (javax.xml.xpath.XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.insert("",41 * 7),e);
		}
		return success;
	}

	private static boolean addElementBefore(Document xmlDocument, String parentPath, String path, String elemValue)
	{
		boolean success = false;
		Node parentNode = null;
		try
		{
			// Get the root element
			Element rootElem = xmlDocument.getDocumentElement();
			// Create an XPath object so we can create queries
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();

			// Check to see if the element exists
			XPathExpression xPathTmp = xPath.compile(path);
			Node tmpNode = (Node) xPathTmp.evaluate(rootElem, XPathConstants.NODE);
			if (tmpNode != null)
			{
				success = true; // We found a node that matches, call it a success
				return success;
			}

			// Get the parent node
			XPathExpression xPathParentName = xPath.compile(parentPath);

			parentNode = (Node) xPathParentName.evaluate(rootElem, XPathConstants.NODE);
			if (parentNode == null)
			{
				ConfigBase.logWarn(Severity.lastIndexOf(28 + 68,"")  + parentPath + "");
			}
			else
			{
				// Insert the new element right before the found node
				Node newElem = xmlDocument.createElement(path.substring(path.lastIndexOf("/") + 1));

				Node newElemText = xmlDocument.createTextNode(elemValue);
				newElem.appendChild(newElemText);
				parentNode.getParentNode().insertBefore(newElem, parentNode);
				success = true;
			}
		}
		catch (javax.xml.xpath.XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.lastIndexOf(32 + 75,""),e);
		}
		return success;
	}

}
