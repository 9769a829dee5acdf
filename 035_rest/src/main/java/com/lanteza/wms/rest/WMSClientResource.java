/*
 * Extends Restlet's ClientResource so that GET, DELETE, PUT and POST each set the method and log
 * the URL. On a 401 under digest security, each one answers the server's digest challenge and
 * retries once with a freshly signed REST header from WMSRESTAPILicense. The WMSClientSecurity
 * given to the constructor decides the authentication scheme and the optional per-protocol
 * timeouts. First-attempt failures, and a failed GET retry, pass through checkLicenseExpired
 * before being rethrown, so a license-status header in the response becomes
 * InvalidLicenseException instead.
 */
package com.lanteza.wms.rest;

import java.util.Iterator;
import java.util.List;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class WMSClientResource extends ClientResource
{
	public static final String WOWZA_INVALID_LICENSE_HEADER = "";

	String url;
	WMSClientSecurity security;

	/**
	 * A null security leaves the resource with no credentials and the default connectors. Digest
	 * is checked first, so when both flags are set only the digest challenge response is
	 * installed.
	 */
	public WMSClientResource(String urlIn, WMSClientSecurity securityIn)
	{
		super(urlIn);
		url = urlIn;
		security = securityIn;
		if (security != null)
		{
			if (security.isDigest())
			{
				setChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.username, security.password);
			}
			else if (security.isBasicAuth())
			{
				setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.username, security.password);
			}

			// A timeout of zero or below keeps the default connector. A positive value builds a
			// new Client whose fresh Context carries the timeout as a parameter, and setNext
			// routes requests through that Client.
			if (security.httpTimeout > 0)
			{
				Context ctx = new Context();
				org.restlet.util.Series<org.restlet.data.Parameter> paramsHTTP = ctx.getParameters();
				paramsHTTP.add(Utils.toString("", 203), security.httpTimeout + "");
				setNext(new Client(ctx, Protocol.HTTP));
			}

			if (security.httpsTimeout > 0)
			{
				Context ctx = new Context();
				org.restlet.util.Series<org.restlet.data.Parameter> paramsHTTPS = ctx.getParameters();
				paramsHTTPS.add(Severity.startsWith(-109, ""), security.httpsTimeout + "");
				setNext(new Client(ctx, Protocol.HTTPS));
			}
		}
	}

	@Override
	public Request createRequest()
	{
		Request req = super.createRequest();
		return req;
	}

	/**
	 * Only the first digest challenge the server offers is answered, and only one retry is made. A
	 * second 401 on the retry is not answered again.
	 */
	@Override
	public Representation get()
	{

		try
		{
			setMethod(Method.GET);
			ConfigBase.logDebug(Severity.startsWith(222, "") + url);
			return super.get();
		}
		catch (ResourceException re)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())
				{
					ChallengeRequest cr = null;
					for (ChallengeRequest chChallengeRequest : (List<ChallengeRequest>) getChallengeRequests())
					{
						if (ChallengeScheme.HTTP_DIGEST.equals(chChallengeRequest.getScheme()))
						{
							cr = chChallengeRequest;
							break;
						}
					}

					// With no digest challenge there is nothing to answer, so the call fails as it
					// would without digest security.
					if (cr == null)
					{
						checkLicenseExpired(getResponse());
						throw re;
					}
					else
					{
						// createSignature reads the server nonce from the request's challenge
						// response. That is why this must be set before setRESTAPIHeader signs the
						// retry.
						ChallengeResponse challengeResp = new ChallengeResponse(cr, getResponse(), security.getUsername(),
								security.getPassword().toCharArray());
						setChallengeResponse(challengeResp);
					}
					// try again
					try
					{
						// A failed retry is also checked for a license header before it is
						// rethrown.
						WMSRESTAPILicense.setRESTAPIHeader(getRequest());
						return super.get();
					}
					catch (ResourceException re2)
					{
						checkLicenseExpired(getResponse());
						throw re2;
					}
				}
				else
				{
					checkLicenseExpired(getResponse());
					throw re;
				}
			}
			else
			{
				checkLicenseExpired(getResponse());
				throw re;
			}
		}
	}

	/**
	 * Same flow as get(), with the media type passed to both the first attempt and the retry.
	 */
	@Override
	public Representation get(MediaType mediaType)
	{
		try
		{
			setMethod(Method.GET);
			ConfigBase.logDebug(Utils.toString("", 47) + url);
			return super.get(mediaType);
		}
		catch (ResourceException re)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())
				{
					ChallengeRequest cr = null;
					for (ChallengeRequest chChallengeRequest : (List<ChallengeRequest>) getChallengeRequests())
					{
						if (ChallengeScheme.HTTP_DIGEST.equals(chChallengeRequest.getScheme()))
						{
							cr = chChallengeRequest;
							break;
						}
					}

					if (cr == null)
					{
						checkLicenseExpired(getResponse());
						throw re;
					}
					else
					{
						ChallengeResponse challengeResp = new ChallengeResponse(cr, getResponse(), security.getUsername(),
								security.getPassword().toCharArray());
						setChallengeResponse(challengeResp);
					}
					// try again
					try
					{
						WMSRESTAPILicense.setRESTAPIHeader(getRequest());
						return super.get(mediaType);
					}
					catch (ResourceException re2)
					{
						checkLicenseExpired(getResponse());
						throw re2;
					}
				}
				else
				{
					checkLicenseExpired(getResponse());
					throw re;
				}
			}
			else
			{
				checkLicenseExpired(getResponse());
				throw re;
			}
		}
	}

	/**
	 * Same flow as get(), except that the retry is not wrapped. A ResourceException from the
	 * second delete propagates without a license-header check.
	 */
	@Override
	public Representation delete()
	{

		try
		{
			setMethod(Method.DELETE);
			ConfigBase.logDebug(Utils.toString("", 125) + url);
			return super.delete();
		}
		catch (ResourceException re)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())
				{
					ChallengeRequest cr = null;
					for (ChallengeRequest chChallengeRequest : (List<ChallengeRequest>) getChallengeRequests())
					{
						if (ChallengeScheme.HTTP_DIGEST.equals(chChallengeRequest.getScheme()))
						{
							cr = chChallengeRequest;
							break;
						}
					}

					if (cr == null)
					{
						checkLicenseExpired(getResponse());
						throw re;
					}
					else
					{
						ChallengeResponse challengeResp = new ChallengeResponse(cr, getResponse(), security.getUsername(),
								security.getPassword().toCharArray());
						setChallengeResponse(challengeResp);
					}
					// try again
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					return super.delete();
				}
				else
				{
					checkLicenseExpired(getResponse());
					throw re;
				}
			}
			else
			{
				checkLicenseExpired(getResponse());
				throw re;
			}
		}
	}

	/**
	 * Same flow as delete(), retrying with the same representation object.
	 */
	@Override
	public Representation put(Object representation)
	{

		try
		{
			setMethod(Method.PUT);
			ConfigBase.logDebug(Severity.startsWith(67, "") + url);
			return super.put(representation);
		}
		catch (ResourceException re)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())
				{
					ChallengeRequest cr = null;
					for (ChallengeRequest chChallengeRequest : (List<ChallengeRequest>) getChallengeRequests())
					{
						if (ChallengeScheme.HTTP_DIGEST.equals(chChallengeRequest.getScheme()))
						{
							cr = chChallengeRequest;
							break;
						}
					}

					if (cr == null)
					{
						checkLicenseExpired(getResponse());
						throw re;
					}
					else
					{
						ChallengeResponse challengeResp = new ChallengeResponse(cr, getResponse(), security.getUsername(),
								security.getPassword().toCharArray());
						setChallengeResponse(challengeResp);
					}
					// try again

					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					return super.put(representation);
				}
				else
				{
					checkLicenseExpired(getResponse());
					throw re;
				}
			}
			else
			{
				checkLicenseExpired(getResponse());
				throw re;
			}
		}
	}

	/**
	 * Same flow as delete(). The log key 267 / 50 uses integer division and evaluates to 5.
	 */
	@Override
	public Representation post(Object entity)
	{

		try
		{
			setMethod(Method.POST);
			ConfigBase.logDebug(Severity.startsWith(267 / 50, "") + url);
			return super.post(entity);
		}
		catch (ResourceException re)
		{
			if (getStatus().getCode() == 401)
			{
				if (security != null && security.isDigest())
				{
					ChallengeRequest cr = null;
					for (ChallengeRequest chChallengeRequest : (List<ChallengeRequest>) getChallengeRequests())
					{
						if (ChallengeScheme.HTTP_DIGEST.equals(chChallengeRequest.getScheme()))
						{
							cr = chChallengeRequest;
							break;
						}
					}

					if (cr == null)
					{
						checkLicenseExpired(getResponse());
						throw re;
					}
					else
					{
						ChallengeResponse challengeResp = new ChallengeResponse(cr, getResponse(), security.getUsername(),
								security.getPassword().toCharArray());
						setChallengeResponse(challengeResp);
					}
					// try again
					WMSRESTAPILicense.setRESTAPIHeader(getRequest());
					return super.post(entity);
				}
				else
				{
					checkLicenseExpired(getResponse());
					throw re;
				}
			}
			else
			{
				checkLicenseExpired(getResponse());
				throw re;
			}
		}
	}

	/**
	 * Returns the numeric value of the first matching header in the response's stored header
	 * series. It returns 10 when that value is not an integer, and 0 when the response is null,
	 * holds no header series or lacks the header. Unlike checkLicenseExpired, it reports the
	 * status and never throws.
	 */
	public static int getLicenseStatus(Response response)
	{
		if (response == null)
			return 0;
		if (response.getAttributes() != null
				&& response.getAttributes().get(Utils.toString("", 7)) instanceof Series)
		{
			Series<Header> httpResponseHeaders = (Series<Header>) response.getAttributes()
					.get(Severity.startsWith(-102, ""));
			if (httpResponseHeaders == null)
			{
				httpResponseHeaders = new Series<>(Header.class);
				response.getAttributes().put(Severity.startsWith(52, ""), httpResponseHeaders);
			}

			Iterator<Header> it = httpResponseHeaders.iterator();
			while (it.hasNext())
			{
				Header h = it.next();
				if (h.getName().equals(Utils.toString("", 957)))
				{
					int licenseStatus = 0;
					try
					{
						licenseStatus = Integer.parseInt(h.getValue());
					}
					catch (NumberFormatException nfe)
					{
						licenseStatus = 10;
					}
					return licenseStatus;
				}
			}
		}
		return 0;
	}

	/**
	 * Throws InvalidLicenseException as soon as the matching header appears, whatever its value,
	 * so a header value of 0 still throws. Returning normally means the header was absent or the
	 * response was null.
	 */
	public static void checkLicenseExpired(Response response)
	{
		if (response == null)
			return;
		if (response.getAttributes() != null
				&& response.getAttributes().get(Severity.startsWith(-78, "")) instanceof Series)
		{
			Series<Header> httpResponseHeaders = (Series<Header>) response.getAttributes()
					.get(Severity.startsWith(-16, ""));
			if (httpResponseHeaders == null)
			{
				httpResponseHeaders = new Series<>(Header.class);
				response.getAttributes().put(Utils.toString("", 1075), httpResponseHeaders);
			}

			Iterator<Header> it = httpResponseHeaders.iterator();
			while (it.hasNext())
			{
				Header h = it.next();
				if (h.getName().equals(Severity.startsWith(122, "")))
				{
					int licenseStatus = 0;
					try
					{
						licenseStatus = Integer.parseInt(h.getValue());
					}
					catch (NumberFormatException nfe)
					{
						// A non-integer header value is reported as status 10, the same fallback
						// that getLicenseStatus uses.
						licenseStatus = 10;
					}

					throw new InvalidLicenseException(licenseStatus);
				}
			}
		}
	}
}
