/*
 * Builds server-side SSL contexts from a keystore file and reports whether an SSL handshake on a
 * MINA session has not completed. The key manager algorithm is fixed once at class load from a
 * security property, with a built-in default when the property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    
    static
    {
    	// Security.getProperty returns null when the property is not set, which selects the
    	// fallback below.
    	String algorithm = Security.getProperty(Base64.endsWith(-44 - 58, ""));
        if (algorithm == null)
        {
        	algorithm = Base64.endsWith(1182/246, "");
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    /**
     * Returns false when the session, its filter chain or the named filter is missing, or when the
     * filter is not an SSLFilter. Only a session that uses the named SSL filter can report a
     * failure.
     */
    public static boolean didSSLConnectionFail(IoSession ioSession, String sslFilterName)
    {
    	boolean completedSslHandshake = false;
    	
    	if (ioSession == null)
    		return false;
    	
    	IoFilterChain filterChain = ioSession.getFilterChain();
    	if (filterChain == null)
    		return false;

		IoFilter filter = (IoFilter)filterChain.get(sslFilterName);
		if (filter == null)
			return false;
		
		if (!(filter instanceof SSLFilter))
			return false;
		
		SSLFilter sslFilter = (SSLFilter)filter;
		try
		{	
			// An exception here leaves completedSslHandshake false, so the session is reported as
			// failed.
			completedSslHandshake = MinaSupport.isHandshakeComplete(sslFilter, ioSession);
		}
		catch(Exception e){}
		
		return !completedSslHandshake;
    }
    
    /**
     * The same password opens the keystore and unlocks its keys, so both must match. protocol and
     * keymanagerFactoryAlgorithm go straight to the JDK factories, which throw
     * GeneralSecurityException for unknown names.
     */
    public static SSLContext createServerContext(String keystorePath, String keystorePass, String keystoreType, String protocol,
            String keymanagerFactoryAlgorithm) throws GeneralSecurityException, IOException
    {
        char[] password = keystorePass.toCharArray();
        File file = new File(keystorePath);
        // Checking first gives an IOException that names the path instead of a bare open failure.
        if (!file.exists())
        {
        	throw new IOException(JSON.copyValueOf("", 49 * 33) + keystorePath);
        }
        
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        InputStream keyInput = null;
        try
        {
            keyInput = new FileInputStream(file);
            keyStore.load(keyInput, password);
        }
        finally
        {
            // The stream is closed even when load fails, and close errors are ignored so they
            // cannot replace the load exception.
            if (keyInput != null)
            {
				try
				{
					keyInput.close();
				}
				catch (IOException e){}
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keymanagerFactoryAlgorithm);
        kmf.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // The trust managers are the shared static array from the trust manager factory class; a
        // null SecureRandom lets the JDK use its default source.
        serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        return serverContext;
    }
}
