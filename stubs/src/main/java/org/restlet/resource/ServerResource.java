/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * A resource made for one call: doInit(), then the method annotated for the verb (@Get, @Put, @Post,
 * @Delete, @Options) or else get()/put()/post()/delete()/options(), then doRelease().
 * Its fields are transient so that serializers of subclasses leave them out.
 */
public class ServerResource
{
	private transient Context context;
	private transient Request request;
	private transient Response response;
	private transient Application application;

	public ServerResource()
	{
	}

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
		this.application = Application.getCurrent();
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	/**
	 * Handles the call given to init(): sets the response status and entity.
	 */
	public Representation handle()
	{
		Representation result = null;
		try
		{
			doInit();
			result = doHandle();
			if (result != null)
				response.setEntity(result);
		}
		catch (ResourceException e)
		{
			response.setStatus(e.getStatus() == null ? Status.SERVER_ERROR_INTERNAL : e.getStatus());
		}
		catch (RuntimeException e)
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
			if (context != null)
				context.getLogger().log(java.util.logging.Level.WARNING, "Exception in resource " + getClass().getName(), e);
		}
		finally
		{
			try
			{
				doRelease();
			}
			catch (RuntimeException e)
			{
				// nothing more to do
			}
		}
		return result;
	}

	private Representation doHandle()
	{
		Method method = request.getMethod();
		Class<? extends Annotation> annotation = null;
		if (method == Method.GET || method == Method.HEAD)
			annotation = Get.class;
		else if (method == Method.PUT)
			annotation = Put.class;
		else if (method == Method.POST)
			annotation = Post.class;
		else if (method == Method.DELETE)
			annotation = Delete.class;
		else if (method == Method.OPTIONS)
			annotation = Options.class;

		if (annotation != null)
		{
			// Takes the first method carrying the verb's annotation in the order getMethods()
			// gives, which Java leaves unspecified, and ignores the annotation's value; Restlet
			// instead picks among annotated methods by negotiating media types.
			for (java.lang.reflect.Method m : getClass().getMethods())
			{
				if (m.isAnnotationPresent(annotation) && m.getParameterTypes().length <= 1)
				{
					try
					{
						Object value;
						// The request body is handed over as the raw Representation, unlike
						// Restlet, which converts it to the parameter's type; a method taking
						// another type makes invoke throw IllegalArgumentException, which handle()
						// turns into a 500.
						if (m.getParameterTypes().length == 0)
							value = m.invoke(this);
						else
							value = m.invoke(this, request.getEntity());
						return toRepresentation(value);
					}
					catch (InvocationTargetException e)
					{
						if (e.getCause() instanceof ResourceException)
							throw (ResourceException) e.getCause();
						throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getCause());
					}
					catch (IllegalAccessException e)
					{
						throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
					}
				}
			}
		}

		if (method == Method.GET || method == Method.HEAD)
			return get();
		if (method == Method.PUT)
			return put(request.getEntity());
		if (method == Method.POST)
			return post(request.getEntity());
		if (method == Method.DELETE)
			return delete();
		if (method == Method.OPTIONS)
			return options();
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	/**
	 * Turns what an annotated method returned into a body: text stays text, other objects become JSON.
	 */
	protected Representation toRepresentation(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Representation)
			return (Representation) value;
		if (value instanceof CharSequence)
			return new StringRepresentation((CharSequence) value);
		// Any object that is not text becomes JSON whatever the client accepts, unlike Restlet,
		// whose converter service chooses the format from the client's preferences.
		return new JacksonRepresentation<Object>(MediaType.APPLICATION_JSON, value);
	}

	protected Representation get() throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation put(Representation entity) throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation post(Representation entity) throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation delete() throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation options() throws ResourceException
	{
		setStatus(Status.SUCCESS_NO_CONTENT);
		return null;
	}

	public Context getContext()
	{
		return context;
	}

	public Application getApplication()
	{
		return application;
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	/**
	 * A request attribute (e.g. a URI template variable) as text.
	 */
	public String getAttribute(String name)
	{
		Object value = request == null ? null : request.getAttributes().get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The query string of the target reference.
	 */
	public String getQuery()
	{
		return request == null ? null : request.getResourceRef().getQuery();
	}

	public Reference getReference()
	{
		return request == null ? null : request.getResourceRef();
	}

	public Reference getOriginalRef()
	{
		return request == null ? null : request.getOriginalRef();
	}

	public Method getMethod()
	{
		return request == null ? null : request.getMethod();
	}

	public ClientInfo getClientInfo()
	{
		return request == null ? null : request.getClientInfo();
	}

	public ChallengeResponse getChallengeResponse()
	{
		return request == null ? null : request.getChallengeResponse();
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		if (response != null)
			response.setStatus(status, description);
	}
}
