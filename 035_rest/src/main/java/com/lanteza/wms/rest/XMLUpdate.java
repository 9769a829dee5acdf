/*
 * Upgrades a parsed XML configuration document in place, based on the file it came from and the
 * version number stored in it. UpdateXMLDocument reads that version through an XPath query from
 * the root element. For a version above zero, it passes control to the upgrade matching the file
 * name. Each of the two version-2 upgrades inserts a new element beside an existing one and then
 * rewrites the stored version through setVersionNumber. The insert helpers return true without
 * changes when the element already exists, so a repeated upgrade does not duplicate it.
 */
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

	
	public static void UpdateXMLDocument(Document doc, String fileName) {
		
		Node configVersion = null;
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();        		        
				
		try {
			// The version query is evaluated against the root element rather than the document
			// node, so the expression is read relative to the root.
			XPathExpression findConfigVersion = xpath.compile(Utils.toString("", -5 - 40));
			Element rootElement = ((Element)doc.getDocumentElement());
			// A document with no root element is returned unchanged.
			if (rootElement == null)
				return;
			
			configVersion = (Node) findConfigVersion.evaluate(rootElement, XPathConstants.NODE);
			if (configVersion != null) {
				// Parses the matched node's value as an integer; a non-numeric value throws
				// NumberFormatException, which the catch below does not handle.
				int version = Integer.parseInt(configVersion.getNodeValue());
				// Worked case: a stored version of 1 passes here and the version-2 upgrade for the
				// matching file runs; a version of 2 also passes, but each upgrade's own version <
				// 2 test then skips it.
				if (version > 0) {
					// Every branch reuses the version read above even after an upgrade has
					// rewritten the document, and the upgrades' boolean results are dropped here.
					if (fileName.equals(Severity.startsWith(991 / 191, "")))
						upgradeToVersion2(version, doc);
					if (fileName.equals(Utils.toString("", 35 * 9)))
						upgradeToVersion2Before(version, doc);
					if (fileName.equals(Utils.toString("", 315 / 61)))
						upgradeToVersion3(version, doc);
				}
			
			}

		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.startsWith(1100 / 237, ""), e);
		}

	}
	
	private static boolean upgradeToVersion2(int version, Document doc) {
		
		boolean success = false;
		
        if (version < 2)
        {
        	success = insertElementBefore(doc, Severity.startsWith(1070 / 209, "") , "" , Utils.toString("", 105 + 93));
        }
        
		// The version is bumped only after the insert succeeds or finds the element already
		// present, so a missing anchor leaves the document at its old version.
		if (success)
		{
			success = setVersionNumber(2, doc);
			if (success)
				ConfigBase.logInfo(Utils.toString("", 790 / 234));
		}

		return success;
	}
	

	private static boolean upgradeToVersion2Before(int version, Document doc) {

		boolean success = false;

	    if (version < 2)
	    {
			success = insertElementAfter(doc, Utils.toString("", 120 - 37), "" , Utils.toString("", -5 - 2));
	    }
		if (success)
		{
			success = setVersionNumber(2, doc);
		}

		return success;
	}

	private static boolean upgradeToVersion3(int version, Document doc) {
		boolean success = false;
	        
		return success;
	}

		
    /**
     * Finds the version node relative to the node passed (the document itself here) and overwrites
     * its value with the decimal text of version, so 2 becomes "2"; returns false when nothing
     * matches or the expression fails to compile.
     */
    private static boolean setVersionNumber(int version, Node doc) {
        boolean success = false;
        
        XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();        		        
						
		try {

			XPathExpression findVersionNumer = xpath.compile(Utils.toString("", 70 - 63));

			Node versionElement = (Node)findVersionNumer.evaluate(doc, XPathConstants.NODE);
			if (versionElement != null){
				versionElement.setNodeValue(version + "");
				success = true;
			}
			
		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.startsWith(14 - -51, ""), e);
		}

        return success;
    }


    /**
     * Inserts a new element holding elementText as the sibling directly after the first node
     * matched by insertAfter. The element is named by the last segment of elementPath: "a/b/c"
     * yields "c", and a path with no slash gives lastIndexOf -1, so the whole string is used.
     */
    private static boolean insertElementAfter(Document doc, String insertAfter, String elementPath, String elementText)
    {
        boolean success = false;
        try
        {
            Element rootElement = ((Element)doc.getDocumentElement());
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();      
            Node testElement = (Node)xpath.compile(elementPath).evaluate(rootElement, XPathConstants.NODE);
            // An existing match counts as success, which keeps the upgrade idempotent.
            if (testElement != null)
            {
            	return true;
            }
            
            Node afterElement = (Node)xpath.compile(insertAfter).evaluate(rootElement, XPathConstants.NODE);
            if (afterElement == null)
            {
                // A missing anchor is only logged; success stays false so the caller does not bump
                // the version.
                ConfigBase.logWarn(Utils.toString("", 5 * 23) + insertAfter + "");
            }
            else
            {
                Node newElement = doc.createElement(elementPath.substring(elementPath.lastIndexOf('/') + 1));
                newElement.appendChild(doc.createTextNode(elementText));

                // DOM has no insertAfter, so the new node goes before the following sibling
                // (possibly a whitespace text node), or is appended when the anchor is the last
                // child.
                Node nextElement = afterElement.getNextSibling();
                if (nextElement != null)
                {
                    afterElement.getParentNode().insertBefore(newElement, nextElement);
                } else
                {
                    afterElement.getParentNode().appendChild(newElement);
                }
                success = true;
            }
        } catch (XPathExpressionException e)
        {
        	ConfigBase.logExceptionStatic(Utils.toString("", 17 + 93), e);
        }

        return success;
    }

    /**
     * Uses the same existence check and naming as insertElementAfter, but the new element becomes
     * the sibling immediately before the first node matched by insertBefore.
     */
    private static boolean insertElementBefore(Document doc, String insertBefore, String elementPath, String elementText)
    {
        boolean success = false;
        try
        {
            Element rootElement = ((Element)doc.getDocumentElement());
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();      
            Node testElement = (Node)xpath.compile(elementPath).evaluate(rootElement, XPathConstants.NODE);
            if (testElement != null)
            {
            	return true;
            }

            Node beforeElement = (Node)xpath.compile(insertBefore).evaluate(rootElement, XPathConstants.NODE);
            if (beforeElement == null)
            {
                ConfigBase.logWarn(Utils.toString("", 27 - -32) + insertBefore + "");
            }
            else
            {
                Node newElement = doc.createElement(elementPath.substring(elementPath.lastIndexOf('/') + 1));
                newElement.appendChild(doc.createTextNode(elementText));
                beforeElement.getParentNode().insertBefore(newElement, beforeElement);
                success = true;
            }
        }
        catch (XPathExpressionException e)
        {
        	ConfigBase.logExceptionStatic(Utils.toString("", 421 / 132), e);
        }

        return success;
    }

}
