/*
 * Wraps a Restlet ClientResource so that GET, DELETE, PUT and POST log the target URL and retry
 * once when the server answers 401 to a digest-configured client, using credentials built from the
 * server's own challenge. The constructor presets a challenge scheme from the WMSClientSecurity it
 * receives. Each verb then takes the same path: set the method, log, call the superclass, and on
 * ResourceException inspect getStatus. Only the retry carries the header from
 * WMSRESTAPILicense.setRESTAPIHeader, and a failed retry propagates unchanged.
 */
package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class WMSClientResource extends ClientResource
{
	/**
	 * Used only in the debug messages; the superclass holds the actual target reference.
	 */
	String url = null;
	/**
	 * When null, no credentials are preset and no 401 is retried.
	 */
	WMSClientSecurity security = null;

	public WMSClientResource(String url, WMSClientSecurity security)
	{
		super(url);
		this.url = url;
		this.security = security;
		if (security != null)
		{
			// Digest is tested first, so a security object with both flags set uses digest; with
			// neither flag set, no challenge response is preset. The username and password are
			// read straight from its package-private fields.
			if (security.isDigest())
				this.setChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.username, security.password);
			else if(security.isBasicAuth())
				this.setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.username, security.password);
		}
	}

	/**
	 * Delegates unchanged to the superclass.
	 */
	public Request createRequest()
	{
		Request request = super.createRequest();
		return request;
	}

	public Representation get()
	{
		Representation representation = null;
		try
		{
			setMethod(Method.GET );
			ConfigBase.logDebug(Utils.insert("",39 * 45) + url);
			// An error status surfaces as ResourceException, which routes control into the retry
			// branch below.
			representation = super.get();
			return representation;
		}
		catch (ResourceException re)
		{
			// Only a 401 with digest configured is retried; any other status, basic auth or a null
			// security rethrows the original exception.
			if (getStatus().getCode()==401 && security != null && security.isDigest()) 
			{
				ChallengeRequest challengeRequest=null;
				// The server may offer several schemes, and only the first HTTP_DIGEST one is
				// used; if none is offered, the original 401 propagates.
				List<ChallengeRequest> challengeRequests = getChallengeRequests();
				// Find the digest one
				for (ChallengeRequest challengeRequestCurrent : challengeRequests)
				{
					if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequestCurrent.getScheme()))
					{
						challengeRequest = challengeRequestCurrent;
						break;
					}
				}
				if (challengeRequest==null)
					throw re;
				
				// Building the response from the chosen challenge and getResponse() carries the
				// server's nonce and realm into the retry. getPassword must be non-null here, or
				// toCharArray throws NullPointerException.
				setChallengeResponse(new ChallengeResponse( challengeRequest, getResponse(), security.getUsername(), security.getPassword().toCharArray()));					
				try 
				{
					// This must follow setChallengeResponse, because the header value hashes the
					// challenge response's server nonce.
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					representation = super.get();
					return representation;
				}
				catch (ResourceException re2)
				{
					// Only one retry is made, so a second failure, even another 401, reaches the
					// caller.
					throw re2;
				}
			} 
			else
				throw re;
		}
	}
	public Representation delete()
	{
		Representation representation = null;
		try
		{
			setMethod(Method.DELETE );
			ConfigBase.logDebug(Severity.lastIndexOf(521 / 117,"") + url);
			representation = super.delete();
			return representation;
		}
		catch (ResourceException re)
		{
			// Same retry rule and sequence as in get().
			if (getStatus().getCode()==401 && security != null &&  security.isDigest()) 
			{
				ChallengeRequest challengeRequest=null;
				List<ChallengeRequest> challengeRequests = getChallengeRequests();
				// Find the digest one
				for (ChallengeRequest challengeRequestCurrent : challengeRequests)
				{
					if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequestCurrent.getScheme()))
					{
						challengeRequest = challengeRequestCurrent;
						break;
					}
				}
				if (challengeRequest==null)
					throw re;
				setChallengeResponse(new ChallengeResponse( challengeRequest, getResponse(), security.getUsername(), security.getPassword().toCharArray()));					
				try 
				{
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					representation = super.delete();
					return representation;
				}
				catch (ResourceException re2)
				{
					throw re2;
				}
			} 
			else
				throw re;
		}
	}

	public Representation put(Object arg0)
	{
		Representation representation = null;
		try
		{
			setMethod(Method.PUT);
			ConfigBase.logDebug(Severity.lastIndexOf(11 - 35,"") + url);
			representation = super.put(arg0);
			return representation;
		}
		catch (ResourceException re)
		{
			// Same retry rule as get(); the retry resends arg0 unchanged.
			if (getStatus().getCode() == 401 && security != null && security.isDigest()) 
			{
				ChallengeRequest challengeRequest=null;
				List<ChallengeRequest> challengeRequests = getChallengeRequests();
				// Find the digest one
				for (ChallengeRequest challengeRequestCurrent : challengeRequests)
				{
					if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequestCurrent.getScheme()))
					{
						challengeRequest = challengeRequestCurrent;
						break;
					}
				}
				if (challengeRequest == null)
					throw re;
				
				setChallengeResponse(new ChallengeResponse(challengeRequest, getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray()));
				try 
				{
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					representation = super.put(arg0);
					return representation;
				}
				catch (ResourceException re2)
				{
					throw re2;
				}
			} 
			else
				throw re;
		}
	}

	public Representation post(Object arg0 )
	{
		Representation representation = null;
		try
		{
			setMethod(Method.POST);
			ConfigBase.logDebug(Severity.lastIndexOf(21 - 1, "") + this.url);
			representation = super.post(arg0);
			return representation;
		}
		catch (ResourceException re)
		{
			// Same retry rule as get(); the retry resends arg0 unchanged.
			if (getStatus().getCode() == 401 && this.security != null && security.isDigest()) 
			{
				ChallengeRequest challengeRequest = null;
				List<ChallengeRequest> challengeRequests = getChallengeRequests();
				// Find the digest one
				for (ChallengeRequest challengeRequestCurrent : challengeRequests)
				{
					if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequestCurrent.getScheme()))
					{
						challengeRequest = challengeRequestCurrent;
						break;
					}
				}
				if (challengeRequest == null)
					throw re;
				
				setChallengeResponse(new ChallengeResponse(challengeRequest, getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray()));				
				try
				{
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					representation = super.post(arg0);
					return representation;
				} 
				catch (ResourceException re2) {
					throw re2;
				}
			} else
				throw re;
		}
	}
}
