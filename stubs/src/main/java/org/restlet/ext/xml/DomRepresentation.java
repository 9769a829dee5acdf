/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.w3c.dom.Document;

/**
 * An XML body held as a DOM document, written with the JDK transformer.
 */
public class DomRepresentation extends OutputRepresentation
{
	private Document document;

	public DomRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}

	public DomRepresentation(MediaType mediaType, Document document)
	{
		super(mediaType);
		this.document = document;
	}

	/**
	 * The document, a new empty one on first call.
	 */
	public Document getDocument() throws IOException
	{
		if (document == null)
		{
			try
			{
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
		return document;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(getDocument()), new StreamResult(outputStream));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
