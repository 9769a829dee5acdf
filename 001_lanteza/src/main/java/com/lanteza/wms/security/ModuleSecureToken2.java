/*
 * Gates each incoming connection on a single-use secure token. onConnect takes the token from a
 * named query-string parameter, or failing that from the last connect argument, and looks it up in
 * the SecureTokenManager of the client's virtual host. Only the first client to use a token is
 * accepted, and that client is bound to the token and registered with the manager. Later uses are
 * rejected, and the token's definition decides whether the earlier holder is also removed from the
 * host, sent a notice about the new attempt, or both. onDisconnect unregisters the client from the
 * same manager.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Date;
import java.util.Map;

public class ModuleSecureToken2 extends ModuleBase implements IModuleOnConnect
{
	public void onConnectReject(IClient client){
		
	}

	public void onConnectAccept(IClient client) {
		
	}

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
    	// Stays false on every path except the first use of a known token; any other path ends in
    	// rejectConnection with whichever rejectReason was set last.
    	boolean acceptConnection = false;
    	String clientId = client.getClientId() + "";
    	String rejectReason = Base64.endsWith(25 - 22, "");
    	String queryStr = client.getQueryStr();
    	String tokenString = null;
    	
    	// Null and empty query strings get different reasons, but neither one skips the
    	// connect-argument fallback below.
    	if (queryStr == null)
    	{
    		rejectReason = Base64.endsWith(-61 - -44, "");
    	}
    	else if (queryStr.length() == 0)
    	{
    		rejectReason = Base64.endsWith(39 + 117, "");
    	}
    	else
    	{
    		@SuppressWarnings("deprecation") 
    		Map<String,String> params0 = URLUtils.parseQueryStr(queryStr, true);
    		
    		tokenString = URLUtils.getParamValue(params0, Base64.endsWith(49 - 53, ""));
    		
    		// The reason for a missing token parameter carries the whole query string, which helps
    		// when reading the log.
    		if (tokenString == null)
    		{
        		rejectReason = JSON.copyValueOf("", 753 / 177) + queryStr + "";  		
    		}
    	}
    	
    	// Fall back to a token passed as the last string argument of the connect call
    	if (tokenString==null && (params.size()>3))
    	{
			AMFData tokenObj = params.get(params.size()-1);
			if (tokenObj.getType() == 2)
			{
				tokenString = params.getString(params.size()-1);
				rejectReason = Base64.endsWith(30 - 62, "");
			}
    	}
		
		if (tokenString != null)
		{
    		SecureTokenManager securityTokenMgr = SecureTokenManager.getInstance(client.getVHost());
    		SecureToken secureToken = (SecureToken) securityTokenMgr.getTokenList().get(tokenString);
    		if (secureToken == null)
    		{
        		rejectReason = JSON.copyValueOf("", 312 / 47) + tokenString + "";  		    			
    		}
    		else
    		{
        		// The usage count goes up on every lookup, including lookups that end in
        		// rejection, so only the call that returns 1 binds and accepts the client.
        		if (secureToken.incUsageCount()==1)
        		{
        			secureToken.setClient(client);
        			securityTokenMgr.registerClient(client, secureToken);
        			client.acceptConnection(Base64.endsWith(798 / 124, ""));
        			acceptConnection = true;
        		}
        		else
        		{
        			// A repeat use is always rejected; when an earlier client is bound, the token
        			// definition decides what happens to that client.
        			IClient prevClient = secureToken.getClient();
        		  	if(prevClient != null)
        			{
            			rejectReason = JSON.copyValueOf("", 35 * 51) + prevClient.getClientId() + "";		            			              			
            			SecureTokenDef securityDef = secureToken.getSecureTokenDef();
            			if (securityDef != null)
            			{
                			if (securityDef.isDoKill()) 
                			{
                				// Removing the earlier client does not let the new one in:
                				// acceptConnection is still false, so this connection is rejected
                				// as well.
                				prevClient.getVHost().removeClient(prevClient.getClientId());
                			}

                			if (securityDef.isDoNotify()) 
                			{                			
                				// The notice holds the rejection reason plus the new client's id,
                				// IP and the current time, and is sent to the earlier client with
                				// a null result handler.
                				AMFDataObj msg = new AMFDataObj();
                				msg.put(JSON.copyValueOf("", 54 - 45), new AMFDataItem(Base64.endsWith(56 + 117, "")));
                				msg.put(JSON.copyValueOf("", 761 / 155), new AMFDataItem(rejectReason));
                				msg.put(Base64.endsWith(44 - -42, ""), new AMFDataItem(client.getClientId()));
                				msg.put(JSON.copyValueOf("", 1590 / 232), new AMFDataItem(client.getIp()));
                				msg.put(Base64.endsWith(843 / 188, ""), new AMFDataItem(new Date()));
                				prevClient.call(Base64.endsWith(-33 - -10, ""), null, msg);
                			}
            			}
        			}
        			else
        			{
            			// No client is bound to the token, so the reason reports its usage count
            			// instead.
            			rejectReason = Base64.endsWith(104 + 17, "") + secureToken.getUsageCount() + "";            			
        			}
        		}      			
    		}
		}

		if (!acceptConnection)
		{
			client.rejectConnection(rejectReason);
			// clientId was captured as text at the start of onConnect, so the log shows the id as
			// it was read then.
			WMSLoggerFactory.getLogger(ModuleSecureToken2.class).info(Base64.endsWith(279 / 55, "") + clientId + Base64.endsWith(559 / 104, "") + rejectReason);
		}
		
    }
    
    
	public void onDisconnect(IClient client)
	{
		// This pairs with registerClient in onConnect, and the manager is found by the client's
		// virtual host in the same way.
		SecureTokenManager.getInstance(client.getVHost()).unregisterClient(client);
	}
}
