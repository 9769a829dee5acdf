package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers of the SSL contexts of the host ports: the Java VM's default trust managers
 * (its cacerts trust store), used to check client certificates.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Built once when the class loads; every SSL context shares the same array.
	 */
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Null selects the default trust store rather than an empty one.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			// SSLContext.init uses the installed default trust managers when given null.
			return null;
		}
	}
}
