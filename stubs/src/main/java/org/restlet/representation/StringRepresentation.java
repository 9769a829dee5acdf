/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/**
 * A body held as text (UTF-8).
 */
public class StringRepresentation extends Representation
{
	private String text;

	public StringRepresentation(CharSequence text)
	{
		this(text, MediaType.TEXT_PLAIN);
	}

	public StringRepresentation(CharSequence text, MediaType mediaType)
	{
		super(mediaType);
		this.text = text == null ? null : text.toString();
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public long getSize()
	{
		return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (text != null)
			outputStream.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString()
	{
		return text;
	}
}
