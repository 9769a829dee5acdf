/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.representation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.restlet.data.MediaType;

/**
 * A body whose bytes are the content of a file, read when written.
 */
public class FileRepresentation extends Representation
{
	private final File file;

	/**
	 * Size stays -1 here; Restlet reports the file length.
	 */
	public FileRepresentation(File file, MediaType mediaType)
	{
		super(mediaType);
		this.file = file;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		Files.copy(file.toPath(), outputStream);
	}
}
