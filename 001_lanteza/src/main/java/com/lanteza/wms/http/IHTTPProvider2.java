package com.lanteza.wms.http;

/**
 * An HTTP provider with request filters: it only handles the request paths its filters
 * accept, and it can name an authentication method.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	/**
	 * Initializes the provider once its settings are set
	 */
	public void init();
	/**
	 * Returns whether this provider handles the given request path
	 */
	public boolean canHandle(String url);
	/**
	 * Sets the request filters (list of path patterns)
	 */
	public void setRequestFilters(String requestFilters);
	/**
	 * Returns the request filters
	 */
	public String getRequestFilters();
	/**
	 * Sets the authentication method name
	 */
	public void setAuthenticationMethod(String authenticationMethod);
	/**
	 * Returns the authentication method name
	 */
	public String getAuthenticationMethod();
}
