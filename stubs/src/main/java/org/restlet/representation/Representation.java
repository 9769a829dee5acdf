/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;

/**
 * A message body: a media type and the bytes written by write(OutputStream).
 */
public abstract class Representation
{
	private MediaType mediaType;
	private Disposition disposition;
	private Reference locationRef;
	private boolean available = true;

	public Representation()
	{
		this(null);
	}

	public Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	/**
	 * Writes the body to a stream.
	 */
	public abstract void write(OutputStream outputStream) throws IOException;

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Disposition getDisposition()
	{
		return disposition;
	}

	public void setDisposition(Disposition disposition)
	{
		this.disposition = disposition;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	public void setLocationRef(Reference locationRef)
	{
		this.locationRef = locationRef;
	}

	public void setLocationRef(String uri)
	{
		this.locationRef = new Reference(uri);
	}

	public boolean isAvailable()
	{
		return available;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	/**
	 * The size in bytes, or -1 when unknown.
	 */
	public long getSize()
	{
		return -1;
	}

	/**
	 * Always decodes as UTF-8 here; Restlet uses the representation's character set.
	 */
	public String getText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new java.io.ByteArrayInputStream(out.toByteArray());
	}

	public Reader getReader() throws IOException
	{
		return new InputStreamReader(getStream(), StandardCharsets.UTF_8);
	}

	public void release()
	{
		available = false;
	}
}
