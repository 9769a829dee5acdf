/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.resource;

import java.util.List;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * The client side of a remote resource: each call (get, put, post, delete) sends a request through
 * the next restlet (an HTTP client by default) and throws ResourceException on an error status.
 */
public class ClientResource
{
	private final Reference reference;
	private Method method = Method.GET;
	private ChallengeResponse challengeResponse;
	private Restlet next;
	private Request request;
	private Response response;

	public ClientResource(String uri)
	{
		this.reference = new Reference(uri);
	}

	public Reference getReference()
	{
		return reference;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Method getMethod()
	{
		return method;
	}

	public void setChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		setChallengeResponse(new ChallengeResponse(scheme, identifier, secret));
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
		if (request != null)
			request.setChallengeResponse(challengeResponse);
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	/**
	 * The request of the next call (made on first use, kept so headers set on it are sent).
	 */
	public Request getRequest()
	{
		if (request == null)
			request = createRequest();
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	/**
	 * The body of the last answer, or null.
	 */
	public Representation getResponseEntity()
	{
		return response == null ? null : response.getEntity();
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return response == null ? new java.util.ArrayList<ChallengeRequest>() : response.getChallengeRequests();
	}

	public Request createRequest()
	{
		Request req = new Request(method, new Reference(reference.toString()));
		req.setChallengeResponse(challengeResponse);
		return req;
	}

	private Representation handle(Method verb, Representation entity, MediaType accepted)
	{
		Request req = getRequest();
		req.setMethod(verb);
		req.setChallengeResponse(challengeResponse);
		req.setEntity(entity);
		req.getClientInfo().getAcceptedMediaTypes().clear();
		if (accepted != null)
			req.getClientInfo().addAcceptedMediaType(accepted, 1.0f);
		req.setDate(req.getDate() == null ? new java.util.Date() : req.getDate());
		Restlet target = next;
		if (target == null)
			target = new Client(reference.toString().toLowerCase().startsWith("https:") ? Protocol.HTTPS : Protocol.HTTP);
		Response resp = new Response(req);
		target.handle(req, resp);
		response = resp;
		// the next call starts from a fresh request that keeps the program's header attributes
		Request fresh = createRequest();
		fresh.getAttributes().putAll(req.getAttributes());
		request = fresh;
		if (resp.getStatus().isError())
			throw new ResourceException(resp.getStatus());
		return resp.getEntity();
	}

	private Representation toRepresentation(Object value)
	{
		if (value == null || value instanceof Representation)
			return (Representation) value;
		if (value instanceof CharSequence)
			return new StringRepresentation((CharSequence) value);
		// Objects other than text always become JSON here; Restlet picks a converter from those
		// registered.
		return new JacksonRepresentation<Object>(MediaType.APPLICATION_JSON, value);
	}

	public Representation get() throws ResourceException
	{
		return handle(Method.GET, null, null);
	}

	public Representation get(MediaType mediaType) throws ResourceException
	{
		return handle(Method.GET, null, mediaType);
	}

	public Representation put(Object entity) throws ResourceException
	{
		return handle(Method.PUT, toRepresentation(entity), null);
	}

	public Representation post(Object entity) throws ResourceException
	{
		return handle(Method.POST, toRepresentation(entity), null);
	}

	public Representation delete() throws ResourceException
	{
		return handle(Method.DELETE, null, null);
	}
}
