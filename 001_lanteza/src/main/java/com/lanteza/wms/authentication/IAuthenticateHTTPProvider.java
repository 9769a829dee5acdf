package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

/**
 * A false result is expected to come with the challenge already written into the response, since
 * the caller gets only the boolean.
 */
public interface IAuthenticateHTTPProvider
{
	/**
	 * Checks the credentials of an HTTP request. When they fail, the response carries the
	 * challenge and false is returned.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response);
}
