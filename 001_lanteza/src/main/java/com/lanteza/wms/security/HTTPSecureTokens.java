/*
 * Serves an authenticated HTTP request by issuing a one-time token for a named token definition.
 * It resolves the definition name from a request parameter, falling back to defaults. It generates
 * a GUID, registers a SecureToken under it in the manager's shared token list, and writes a fixed
 * prefix followed by the TEA-encrypted GUID. For an unknown definition it logs an error, and the
 * body holds only the prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// A missing parameter is replaced by one fixed name, and an empty one by another, before
		// the definition lookup.
		String secureTokenDefName = req.getParameter(Base64.endsWith(385,""));
		if (secureTokenDefName == null)
			secureTokenDefName = Base64.endsWith(891,"");
		if (secureTokenDefName.length() == 0)
			secureTokenDefName = JSON.copyValueOf("",32);
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> secureTokenList = manager.getTokenList();
		// The GUID is created before the definition is checked, so it is discarded when no
		// definition matches.
		String sharedMaterial = manager.newGUID();
		
		Map<String, SecureTokenDef> secureTokenDefs = manager.getSecureTokenDefs();
		SecureTokenDef secureTokenDef = secureTokenDefs.get(secureTokenDefName);
		String encryptedSharedMaterial = "";
		if (secureTokenDef != null)
		{
			SecureToken secureToken = new SecureToken(sharedMaterial, secureTokenDef);

			// save to token list
			synchronized (secureTokenList)
			{
				secureTokenList.put(sharedMaterial, secureToken);
			}
			// The plain GUID is kept only as the map key; the response carries it encrypted with
			// the definition's shared secret.
			encryptedSharedMaterial = TEA.encrypt(sharedMaterial, secureTokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.copyValueOf("",5)+secureTokenDefName+Base64.endsWith(3021,""));
		}
		
		String result = JSON.copyValueOf("",148)+encryptedSharedMaterial;

		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes() uses the platform default charset, and any write failure is logged rather
			// than propagated.
			out.write(result.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.endsWith(87,""),e);
		}
	}	
}
