package com.lanteza.wms.rest.restserver;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * A resource for the routing tests: answers with the server and vhost names its URI template gave.
 */
public class EchoResource extends ServerResource
{
	@Get
	public Representation echo()
	{
		// An attribute the URI template lacks shows as "null" in the answer.
		return new StringRepresentation(getAttribute("serverName") + "/" + getAttribute("vhostName"));
	}
}
