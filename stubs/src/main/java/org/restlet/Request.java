/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/**
 * A call made to a resource: method, target reference, client and credentials.
 */
public class Request extends Message
{
	private Method method;
	private Reference resourceRef;
	private Reference originalRef;
	private Reference rootRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private ChallengeResponse challengeResponse;

	public Request()
	{
	}

	public Request(Method method, String uri)
	{
		this(method, new Reference(uri));
	}

	public Request(Method method, Reference ref)
	{
		this(method, ref, null);
	}

	public Request(Method method, Reference ref, Representation entity)
	{
		this.method = method;
		setResourceRef(ref);
		setEntity(entity);
	}

	public Method getMethod()
	{
		return method;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public void setResourceRef(Reference resourceRef)
	{
		this.resourceRef = resourceRef;
		if (originalRef == null && resourceRef != null)
			originalRef = new Reference(resourceRef.toString());
	}

	public void setResourceRef(String uri)
	{
		setResourceRef(new Reference(uri));
	}

	/**
	 * scheme://host:port of the target reference.
	 */
	public Reference getHostRef()
	{
		// This is derived from the resource reference; Restlet keeps the host reference as a
		// separate field.
		return resourceRef == null ? null : resourceRef.getHostRef();
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	public void setOriginalRef(Reference originalRef)
	{
		this.originalRef = originalRef;
	}

	public Reference getRootRef()
	{
		return rootRef;
	}

	public void setRootRef(Reference rootRef)
	{
		this.rootRef = rootRef;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}
}
