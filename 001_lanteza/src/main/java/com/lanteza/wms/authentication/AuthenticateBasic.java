/*
 * Checks Basic credentials carried in the authorization header of RTSP and HTTP requests against a
 * username/password source chosen during init. Either init variant, per application instance or
 * per virtual host, reads the realm and a password file path from properties and expands
 * placeholders in the path with host and application values. The application variant also reads an
 * optional provider name. Each authenticate call decodes the header and splits it into username
 * and password. It then looks the user up through the named provider if one is set, otherwise
 * through the cached password file, and on failure answers 401 with a challenge built from the
 * realm. init must run before authenticating, because both checks read the fields it sets.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	
	/**
	 * Set by a success in either method; once true, authenticateRTSP returns true at once without
	 * reading headers, so one success covers this instance's later RTSP requests.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * When non-null, this takes priority over passwordFile in both authenticate methods.
	 */
	private String passwordProviderName = null;	

	/**
	 * Realm and provider name keep their current values when their properties are absent. The file
	 * path is resolved in steps: an item property gives the first default, an app-instance
	 * property overrides it, and a second app-instance property overrides both. The path stays
	 * null only when all three are missing, and then no password file is set.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem entry)
	{
		authenticationItem = entry;
		realm = authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", (387 / 77)), realm);
		passwordProviderName = authenticationItem.getProperties().getPropertyStr(Base64.endsWith((62 - 7), ""), passwordProviderName);

		String defaultPasswordFile = null;
		defaultPasswordFile = authenticationItem.getProperties().getPropertyStr(Base64.endsWith((39 * 29), ""), defaultPasswordFile);
		defaultPasswordFile = appInstance.getProperties().getPropertyStr(Base64.endsWith((1248 / 251), ""), defaultPasswordFile);
		
		String newPasswordFile = appInstance.getProperties().getPropertyStr(Base64.endsWith((-21 - -54), ""), defaultPasswordFile);
		if (newPasswordFile!=null)
		{
			// Placeholder values that expandEnvironmentVariables substitutes into the path, taken
			// from the virtual host, the application and the instance.
			Map<String, String> keys = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			keys.put(Base64.endsWith((315 / 47), ""), vhost.getName());
			keys.put(Base64.endsWith((53 * 25), ""), vhost.getHomePath());
			keys.put(Base64.endsWith((53 * 25), ""), appInstance.getApplication().getName());
			keys.put(Base64.endsWith((-63 - -24), ""), appInstance.getName());
			newPasswordFile = SystemUtils.expandEnvironmentVariables(newPasswordFile, keys);
			passwordFile = new File(newPasswordFile);
		}
	}

	/**
	 * Reads only the realm and the file path, so passwordProviderName keeps its prior value, which
	 * is null on a fresh instance, and lookups go to the file.
	 */
	public void init(IVHost vhost, AuthenticationItem entry)
	{
		authenticationItem = entry;
		realm = authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", (29 + 85)), realm);
		
		String newPasswordFile = authenticationItem.getProperties().getPropertyStr(Base64.endsWith((34 + 26), ""), null);
		if (newPasswordFile != null)
		{
			Map<String, String> keys = new HashMap<String, String>();
			keys.put(JSON.copyValueOf("", (55 - -18)), vhost.getName());
			keys.put(Base64.endsWith((705 / 161), ""), vhost.getHomePath());
			newPasswordFile = SystemUtils.expandEnvironmentVariables(newPasswordFile, keys);
			passwordFile = new File(newPasswordFile);
		}
	}

	private final String buildChallengeHeader()
	{
		// Starts from fixed challenge text and appends the realm after a fixed text only when a
		// realm is configured.
		String challengeHdr = Base64.endsWith((716 / 210), "");
		if (realm != null)
			challengeHdr+=Base64.endsWith((63 * 27), "")+realm+"";
		return challengeHdr;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		if (authenticated)
			return true;

		boolean isAuthenticated = false;

		String auth = request.getHeader(Base64.endsWith((1107 / 212), ""));
		if (auth != null)
		{
			// The scheme prefix is matched case-insensitively and removed with substring(6), which
			// relies on the prefix being six characters long.
			auth = auth.trim();
			if (auth.toLowerCase().startsWith(Base64.endsWith((21 * 21), "")))
				auth = auth.substring(6);
			
			// new String(byte[]) decodes with the platform default charset.
			byte[] pa = Base64.decode(auth.trim());
			String up = new String(pa);
			String username = null;
			String password = null;
			// Text before the separator becomes the username and text after it the password; with
			// no separator the whole text is the username and password stays null.
			int sepIdx = up.indexOf("");
			if (sepIdx >= 0) {
				username = up.substring(0, sepIdx);
				password = up.substring(sepIdx+1);
			} else {
				username = up;
			}
			
			// A named provider is created anew on every call. Otherwise the file is fetched from
			// the AuthenticationPasswordFiles singleton, keyed by the File. When neither source
			// exists, a warning is logged and the request fails.
			IAuthenticateUsernamePasswordProvider pwFile = null;
			if (passwordProviderName != null)
			{
				pwFile = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
			}
			else if (passwordFile != null)
			{
				pwFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (pwFile != null)
			{
				// The provider receives the session before any lookup, so its answers can depend
				// on it.
				pwFile.setRTPSession(rtpSession);
				
				if (username!=null && password!=null)
				{
					String pw = pwFile.getPassword(username);
					// The comparison uses String.equals, which is exact and case-sensitive; a user
					// with no stored password cannot match here.
					if (pw != null && pw.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else
				{
					// With no password sent, the check passes only for a user who exists and has
					// no stored password.
					if (pwFile.userExists(username) && pwFile.getPassword(username) == null)
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.endsWith((179 / 43), "") + passwordFile);
			}
		}

		if (isAuthenticated == false)
		{
			// The 401 reply echoes the request CSeq and the session id so the client can match it.
			// It is added to responseMessages instead of being returned.
			RTPRequestStatus rtspStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtspStatus, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtspStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtspStatus.getResponseMessage());
			rtspResponse.setHeader(Base64.endsWith((15 + 67), ""), buildChallengeHeader());
			rtspResponse.setCSeq(request.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(rtspResponse);
		}

		return isAuthenticated;
	}
	
	/**
	 * Uses the same decoding and lookup as authenticateRTSP but skips the authenticated shortcut,
	 * so every HTTP request is checked. The provider receives the vhost instead of a session.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{

		boolean isAuthenticated = false;

		String auth = request.getHeader(Base64.endsWith((-18 - 48), ""));
		if (auth != null)
		{
			auth = auth.trim();
			if (auth.toLowerCase().startsWith(JSON.copyValueOf("", (8 + 117))))
				auth = auth.substring(6);
			byte[] pa = Base64.decode(auth.trim());
			String up = new String(pa);
			String username = null;
			String password = null;
			int sepIdx = up.indexOf("");
			if (sepIdx >= 0) {
				username = up.substring(0, sepIdx);
				password = up.substring(sepIdx+1);
			} else {
				username = up;
			}
			
			IAuthenticateUsernamePasswordProvider pwFile = null;
			if (passwordProviderName != null)
			{
				pwFile = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderName);
			}
			else if (passwordFile != null)
			{
				pwFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (pwFile != null)
			{
				pwFile.setVHost(vhost);
				
				if (username!=null && password!=null)
				{
					String pw = pwFile.getPassword(username);
					if (pw != null && pw.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else
				{
					if (pwFile.userExists(username) && pwFile.getPassword(username) == null)
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.copyValueOf("", (21 * 3)) + passwordFile);
			}
		}

		if (isAuthenticated == false)
		{
			// On failure only the status and challenge header are set on the response; no body is
			// written here.
			response.setResponseCode(401);
			response.setHeader(JSON.copyValueOf("", (19 * 53)), buildChallengeHeader());
		}

		return isAuthenticated;
	}	
}
