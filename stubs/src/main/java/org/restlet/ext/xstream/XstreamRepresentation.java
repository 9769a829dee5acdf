/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * An XML body made from an object, or an object read from an XML body, with XStream.
 * Reading only allows the target class and the classes of its own top-level package.
 */
public class XstreamRepresentation<T> extends OutputRepresentation
{
	private T object;
	private Class<T> targetClass;
	private Representation source;
	private XStream xstream;

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(T object)
	{
		this(MediaType.APPLICATION_XML, object);
	}

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(MediaType mediaType, T object)
	{
		super(mediaType == null ? MediaType.APPLICATION_XML : mediaType);
		this.object = object;
		this.targetClass = object == null ? null : (Class<T>) object.getClass();
	}

	public XstreamRepresentation(Representation source, Class<T> targetClass)
	{
		super(source == null || source.getMediaType() == null ? MediaType.APPLICATION_XML : source.getMediaType());
		this.source = source;
		this.targetClass = targetClass;
	}

	public XStream getXstream()
	{
		if (xstream == null)
		{
			xstream = new XStream(new DomDriver("UTF-8"));
			if (targetClass != null)
			{
				xstream.processAnnotations(targetClass);
				xstream.allowTypeHierarchy(targetClass);
				String name = targetClass.getName();
				String[] parts = name.split("\\.");
				if (parts.length > 2)
					xstream.allowTypesByWildcard(new String[] { parts[0] + "." + parts[1] + ".**" });
			}
		}
		return xstream;
	}

	public void setXstream(XStream xstream)
	{
		this.xstream = xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			String text = source.getText();
			if (text != null && !text.trim().isEmpty())
			{
				try
				{
					object = (T) getXstream().fromXML(text);
				}
				catch (RuntimeException e)
				{
					throw new IOException("cannot read XML: " + e.getMessage(), e);
				}
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
		{
			source.write(outputStream);
			return;
		}
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		getXstream().toXML(object, writer);
		writer.flush();
	}
}
