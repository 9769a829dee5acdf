/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.representation;

import org.restlet.data.MediaType;

/**
 * A body produced by a subclass writing to the output stream.
 */
public abstract class OutputRepresentation extends Representation
{
	public OutputRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}
}
