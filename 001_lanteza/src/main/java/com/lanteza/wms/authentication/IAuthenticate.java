package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An authentication method (configured in the virtual host's authentication list).
 */
public interface IAuthenticate
{
	/**
	 * One form takes the application instance and one takes the virtual host that the method is
	 * configured for.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);

	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
