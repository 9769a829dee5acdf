package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.WMSClientSecurity;

/**
 * Shared helpers of the manager's web pages: the credentials and address the pages use when they
 * call the server's REST interface.
 */
public class AdminUIHelper
{
	/**
	 * Settings read once, when the class loads: the REST base address (scheme, host and port) and
	 * the account the manager signs in with. Unset values keep WMSClientSecurity's defaults.
	 */
	public static final String PROP_REST_URL = "com.lanteza.wms.webapp.restURL";
	public static final String PROP_REST_USERNAME = "com.lanteza.wms.webapp.restUsername";
	public static final String PROP_REST_PASSWORD = "com.lanteza.wms.webapp.restPassword";
	public static final String PROP_REST_DIGEST = "com.lanteza.wms.webapp.restDigest";

	private static WMSClientSecurity clientSecurity = null;

	/**
	 * Returns the client security every REST call of the pages goes out with. It is created on
	 * first use and shared afterwards.
	 */
	public static synchronized WMSClientSecurity getClientSecurity()
	{
		// The properties are read on the first call, not when the class loads, and changes made to
		// them later are ignored.
		if (clientSecurity == null)
		{
			WMSClientSecurity security = new WMSClientSecurity();

			String url = System.getProperty(PROP_REST_URL);
			// An empty URL keeps the default server address.
			if (url != null && url.length() > 0)
				security.setServerURL(url);

			String username = System.getProperty(PROP_REST_USERNAME);
			// Without a username no credentials are set, and the password and digest settings are
			// ignored.
			if (username != null)
			{
				security.setUsername(username);
				// A missing password becomes an empty one.
				security.setPassword(System.getProperty(PROP_REST_PASSWORD, ""));
				// Digest unless the setting asks for basic authentication.
				if (Boolean.parseBoolean(System.getProperty(PROP_REST_DIGEST, "true")))
					security.setDigest(true);
				else
					security.setBasicAuth(true);
			}
			clientSecurity = security;
		}
		return clientSecurity;
	}
}
