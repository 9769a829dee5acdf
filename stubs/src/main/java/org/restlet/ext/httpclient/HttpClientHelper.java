/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.httpclient;

import org.restlet.Client;

/**
 * Marker of the HTTP client connector (java.net.HttpURLConnection does the work).
 */
public class HttpClientHelper
{
	private final Client client;

	public HttpClientHelper(Client client)
	{
		this.client = client;
	}

	public Client getHelped()
	{
		return client;
	}
}
