/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * What requests and responses share: attributes, a body and a date.
 */
public abstract class Message
{
	/** Attribute under which the raw HTTP headers of a message are kept (a Series of Header). */
	public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Representation entity;
	private Date date;

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String value, MediaType mediaType)
	{
		this.entity = new StringRepresentation(value, mediaType);
	}

	public boolean isEntityAvailable()
	{
		return entity != null && entity.isAvailable();
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}
}
