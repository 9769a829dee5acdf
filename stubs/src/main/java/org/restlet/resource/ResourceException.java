/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * A failed call, carrying its status.
 */
public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		this(status, (String) null);
	}

	public ResourceException(Status status, String description)
	{
		super(description != null ? description : (status == null ? null : status.toString()));
		this.status = description == null ? status : new Status(status, description);
	}

	public ResourceException(Status status, Throwable cause)
	{
		super(status == null ? null : status.toString(), cause);
		this.status = status;
	}

	public ResourceException(Throwable cause)
	{
		this(Status.SERVER_ERROR_INTERNAL, cause);
	}

	public ResourceException(int code)
	{
		this(Status.valueOf(code));
	}

	public Status getStatus()
	{
		return status;
	}
}
