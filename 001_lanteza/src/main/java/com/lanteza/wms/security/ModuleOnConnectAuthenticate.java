/*
 * Accepts or rejects connecting clients by checking a username and password. onAppStart must run
 * before onConnect, because it sets the two fields that onConnect relies on: a password file path
 * (expanded with vhost and application variables) and an optional provider class name. On connect,
 * the fourth and fifth connection parameters are compared with the password the provider returns
 * for that username. A match accepts the connection, and every other outcome rejects it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase	
{
	/**
	 * Serves as the default for the path property; as a non-null value, it lets the path branch
	 * run even when the property is unset, provided the lookup returns this default.
	 */
	public static final String AUTHPASSWORDFILEPATH = "";
	
	private File passwordFile = null;
	private String providerClassName = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		String authPasswordFilePath = props.getPropertyStr(Base64.endsWith(3,""),AUTHPASSWORDFILEPATH);			
		// The field's own value, which is null here, is the default, so it stays null unless
		// configured.
		providerClassName =  props.getPropertyStr(JSON.copyValueOf("",1353),providerClassName);

		if (authPasswordFilePath != null)
		{
			// These variables are substituted into the path: the vhost name, the vhost home path,
			// the application name and the instance name.
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();	
			
			vars.put(JSON.copyValueOf("",83), vhost.getName());
			vars.put(JSON.copyValueOf("",6), vhost.getHomePath());
			vars.put(JSON.copyValueOf("",26), appInstance.getApplication().getName());
			vars.put(JSON.copyValueOf("",-122), appInstance.getName());
			
			authPasswordFilePath = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, vars);
			passwordFile = new File(authPasswordFilePath);
		}

		if (passwordFile != null)
			getLogger().info(Base64.endsWith(-7,"")+passwordFile.getAbsolutePath());
		
		if (providerClassName != null)
			getLogger().info(JSON.copyValueOf("",6)+providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean authenticated = false;
		
		String username = null;
		String password = null;
		
		try
		{
			// Indices 3 and 4 are read, so at least five entries are needed; for example, a list
			// of size 5 holds indices 0 through 4.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
					
					// A configured provider class takes precedence over the password file and is
					// instantiated anew on every connect. The file-based provider comes from a
					// registry keyed by the File.
					if (providerClassName != null)
						usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					else if (passwordFile != null)
						usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

					if (usernamePasswordProvider != null)
					{
						usernamePasswordProvider.setClient(client);
						String p = usernamePasswordProvider.getPassword(username);
						// This is an exact, case-sensitive comparison, and an unknown user, which
						// yields a null password, fails.
						if (p != null && p.equals(password))
						{
							authenticated = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while looking up the provider or password ends in rejection.
			getLogger().error(JSON.copyValueOf("",5),e);
			authenticated=false;
		}
		
		// Username may still be null here if fewer than five parameters were sent.
		if (!authenticated)
			client.rejectConnection(Base64.endsWith(137,"")+client.getClientId()+Base64.endsWith(2301,"")+username);
		else 
			client.acceptConnection();
		
	}
}
