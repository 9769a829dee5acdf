/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON body made from an object, or an object read from a JSON body, with Jackson.
 */
public class JacksonRepresentation<T> extends OutputRepresentation
{
	private T object;
	private Class<T> objectClass;
	private Representation source;
	private ObjectMapper objectMapper;

	@SuppressWarnings("unchecked")
	public JacksonRepresentation(T object)
	{
		this(MediaType.APPLICATION_JSON, object);
	}

	@SuppressWarnings("unchecked")
	public JacksonRepresentation(MediaType mediaType, T object)
	{
		super(mediaType == null ? MediaType.APPLICATION_JSON : mediaType);
		this.object = object;
		this.objectClass = object == null ? null : (Class<T>) object.getClass();
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(source == null || source.getMediaType() == null ? MediaType.APPLICATION_JSON : source.getMediaType());
		this.source = source;
		this.objectClass = objectClass;
	}

	public ObjectMapper getObjectMapper()
	{
		if (objectMapper == null)
			objectMapper = new ObjectMapper();
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}

	/**
	 * The object; read from the source body on first call.
	 */
	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			String text = source.getText();
			if (text != null && !text.trim().isEmpty())
				object = getObjectMapper().readValue(text, objectClass);
		}
		return object;
	}

	public void setObject(T object)
	{
		this.object = object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
		{
			source.write(outputStream);
			return;
		}
		getObjectMapper().writeValue(new NonClosingOutputStream(outputStream), object);
	}

	/**
	 * Keeps the mapper from closing the connection stream.
	 */
	private static class NonClosingOutputStream extends java.io.FilterOutputStream
	{
		NonClosingOutputStream(OutputStream out)
		{
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException
		{
			flush();
		}
	}
}
