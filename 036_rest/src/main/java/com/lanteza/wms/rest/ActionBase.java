/*
 * Serves GET requests for REST actions by reflection, and can also call such actions remotely as a
 * client. Restlet calls doInit first, which reads the action name from the request attributes and
 * gives the thread a fresh per-user map. get then finds a public one-String method named from the
 * action plus a suffix on actionRedirectObject, or on this resource when none is set, invokes it
 * with the raw query string, and writes the returned WMSResponse as XML or JSON. doRelease drops
 * the thread-local map afterwards, and execAction fetches a URL and reads the reply back into a
 * WMSResponse in the same two formats.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

import com.lanteza.wms.server.Server;

public class ActionBase extends ServerResource
{

	/**
	 * Overwritten from the request's client info at the start of each get, so handlers see the
	 * caller of the current request rather than any value given to setUser earlier.
	 */
	protected User user;
	protected String uri;
	/**
	 * Set in doInit and used by get to build the handler method name, so doInit must have run
	 * before get.
	 */
	String action;
	/**
	 * Target whose methods handle actions, which lets a subclass route actions to another object;
	 * when left null, get sets it to this resource on first use and it stays set.
	 */
	protected Object actionRedirectObject = null;
	/**
	 * When true, get skips handler dispatch and answers every action with a fixed success
	 * response; being static, it applies to every resource in the JVM at once.
	 */
	public static boolean inTradeShowMode = false;

	
	public User getUser()
	{
		return user;
	}

	/**
	 * @param user
	 */
	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * Registers this action with the server's REST API under its WMSAction location (authorized).
	 */
	public void registerRESTAPI(Server server)
	{
		// Only classes carrying the WMSAction annotation are registered; a null server or a
		// missing annotation makes the call do nothing.
		WMSAction wmsAction = this.getClass().getAnnotation(WMSAction.class);
		if (server != null && wmsAction != null)
			server.addAuthorizedRESTAPI(this.getClass(), wmsAction.restLocation());
	}

	public static WMSResponse execAction(String restActionURL,WMSClientSecurity clientSecurity)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		// A URL not already starting with the tested prefix is made absolute with the client's
		// server URL, but only when a security object with a non-null server URL is given.
		if (!restActionURL.toLowerCase().startsWith(Severity.lastIndexOf(86+16,"")) && clientSecurity != null && clientSecurity.getServerURL()!=null)
			restActionURL = clientSecurity.getServerURL() + restActionURL;
		
		try
		{
			WMSClientResource restRequest = new WMSClientResource(restActionURL,clientSecurity);
			Representation rep = restRequest.get();
			
			// A null representation, or one that is neither XML nor JSON, leaves the empty
			// WMSResponse created above as the result.
			if (rep != null)
			{
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML))
		        {
					XstreamRepresentation<WMSResponse> xmlrep = new XstreamRepresentation<WMSResponse>(rep,WMSResponse.class);
					wmsResponse = xmlrep.getObject();
		        }
				else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON))
		        {
		        	JacksonRepresentation<WMSResponse> jsonrep = new JacksonRepresentation<WMSResponse>(rep,WMSResponse.class);
		        	wmsResponse = jsonrep.getObject();
		        }
			}
		}
		catch (IOException e)
		{
			// I/O failures do not propagate: the message is copied into the response, so callers
			// must inspect the response instead of catching.
			wmsResponse.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.lastIndexOf(-51 - -2,"")+restActionURL, e);
		}

		return wmsResponse;
	}
	
	/* (non-Javadoc)
	 * @see org.restlet.resource.ServerResource#doInit()
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		Object actionObj = getRequestAttributes().get(Severity.lastIndexOf(-36 - -4,""));
		action = (String) actionObj;
		// clear empty threadlocal so it feels like a fresh state per request
		ConfigBase.getUserthreadlocal().set(new HashMap<>());
	}

	/* (non-Javadoc)
	 * @see org.restlet.resource.ServerResource#doRelease()
	 */
	@Override
	protected void doRelease() throws ResourceException
	{
		// clear threadlocal allocated
		ConfigBase.getUserthreadlocal().remove();
	}

	/* (non-Javadoc)
	 * @see org.restlet.resource.ServerResource#get()
	 */
	public Representation get() 
	{
		
        ConfigBase.logDebug(Severity.lastIndexOf(476/157,"")+getRequest().getResourceRef().toString());
		Representation resultRep = null;
		
		Request request = getRequest();		

		// Refreshed on each call so that logging and handlers later in this request see the
		// current caller and URI.
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();
		
		String queryString = getRequest().getResourceRef().getQuery();
		
		Map<String, String> restParamsHashMap = new HashMap<String, String>();
		if (queryString != null)
		{
			String[] restParams = queryString.split("");
			for(String paramPair : restParams)
			{
				String[] toks = paramPair.split("");
				if (toks.length == 2)
				{
					restParamsHashMap.put(toks[0], toks[1]);
				}
			}
		}
		
		 // The status starts as not found and is set to OK only when a response is actually
		 // serialized below; an unsupported media type replaces it with 415.
		 this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		 WMSResponse wmsResponse = new WMSResponse();
		
		if (inTradeShowMode)
		{ 
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("",75+31);
			ConfigBase.logWarn(Severity.lastIndexOf(34 - -63,"")+this.getClass().getSimpleName()+""+action+Utils.insert("",-48 - -52));				
		}
		else 
		{

			// use reflection to call the method on the event handler (this)
			try
			{
				Class<?> actionObjectClass;
				if (actionRedirectObject == null)
					actionRedirectObject = this;
				actionObjectClass = actionRedirectObject.getClass();
				
				final Class<?>[] actionParam = {String.class};
				// getMethod finds only public methods, so a handler must be public and take
				// exactly one String parameter.
				Method handler = actionObjectClass.getMethod(action+Severity.lastIndexOf(90+21,""), actionParam);
				// The handler receives the raw query string, which is null when the URL has none;
				// a result of another type fails the cast and lands in the catch below.
				wmsResponse = (WMSResponse) handler.invoke(actionRedirectObject, queryString);
			}
			catch(Exception e)
			{
				// Any lookup or invocation failure, including an exception thrown inside the
				// handler, is logged and turned into a message on the default response rather than
				// rethrown.
				ConfigBase.logError(Utils.insert("",63+123)+action);
				wmsResponse.setMessage(Utils.insert("",113+19)+action);
			}
		}
		
		// A handler that returns null skips rendering, so get returns a null representation with
		// the not-found status still set.
		if (wmsResponse != null)
		{
		    try
		    {
		    	// Content negotiation picks from ConfigBase.supportedMediaTypes; only XML and JSON
		    	// are rendered, and anything else gets the unsupported-media status.
		    	MediaType reqMediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
		        if (reqMediaType == MediaType.APPLICATION_XML)
		        {
		        	XstreamRepresentation<WMSResponse> xmlrep = new XstreamRepresentation<WMSResponse>(wmsResponse);
		        	resultRep = xmlrep;
		        	// The XStream instance is adjusted after the representation is built but
		        	// before Restlet writes it out, which happens after get returns.
		        	ConfigBase.fixXStream(xmlrep.getXstream());
		        	setStatus(Status.SUCCESS_OK);
		        }
		        else if (reqMediaType == MediaType.APPLICATION_JSON)
		        {
		        	JacksonRepresentation<WMSResponse> jsonrep = new JacksonRepresentation<WMSResponse>(wmsResponse);
		        	resultRep = jsonrep;
		        	setStatus(Status.SUCCESS_OK);
		        }
		        else
		        {
		        	setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Utils.insert("",44-32)+reqMediaType.toString()+Severity.lastIndexOf(122+111,"")+getRequest().getResourceRef().toString());
		        }
		    }
		    catch (UncheckedIOException e)
		    {
		    	wmsResponse.setMessage(e.getMessage());
		    	wmsResponse.setSuccess(false);
		    	ConfigBase.logWarn(Utils.insert("",7*45)+uri, e);
		    }
		}
		
		return resultRep;
	}
}
