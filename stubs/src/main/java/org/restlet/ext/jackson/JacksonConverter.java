/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.jackson;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.representation.Representation;

/**
 * Makes Jackson representations; subclasses may set up the mapper.
 */
public class JacksonConverter extends ConverterHelper
{
	protected <T> JacksonRepresentation<T> create(MediaType mediaType, T source)
	{
		return new JacksonRepresentation<T>(mediaType, source);
	}

	protected <T> JacksonRepresentation<T> create(Representation source, Class<T> targetClass)
	{
		return new JacksonRepresentation<T>(source, targetClass);
	}
}
