/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * Describes error statuses; the default gives no body.
 */
public class StatusService
{
	private boolean enabled = true;

	public StatusService()
	{
	}

	public StatusService(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return null;
	}
}
