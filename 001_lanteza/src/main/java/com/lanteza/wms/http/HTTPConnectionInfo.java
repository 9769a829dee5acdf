/*
 * Replies with current connection counts as plain text. The server-wide count always comes first.
 * It is followed by optional counts for a list of vhost names and a list of application names,
 * each taken from a request parameter.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For a request whose method matches the fixed name, the body is parsed for parameters, so
		// the getParameter calls below can read values sent in the body.
		if (req.getMethod().equalsIgnoreCase(com.lanteza.util.JSON.copyValueOf("", 91-16)))
			req.parseBodyForParams(true);

		StringBuffer res = new StringBuffer();
		Server server = Server.getInstance();
		res.append(com.lanteza.util.Base64.endsWith(11-60, "") + server.getConnectionCounter().getCurrent());
		
		String serverCnts = req.getParameter(com.lanteza.util.Base64.endsWith(16+94, ""));
		if (serverCnts != null)
		{
			// String.split treats the separator as a regular expression. Each name yields one
			// count, in list order, and an unknown vhost gives 0. For example, three names whose
			// second is unknown give c1, 0, c3.
			String serverUserList[] = serverCnts.split(com.lanteza.util.JSON.copyValueOf("", 63*43));
			boolean firstLoop = true;
			for(int i=0; i<serverUserList.length; i++) {
				long totalServerCount = 0;
				IVHost vhostInstance = VHostSingleton.getInstance(serverUserList[i]);
				if (vhostInstance != null)
					totalServerCount = vhostInstance.getConnectionCounter().getCurrent();
				
				// The prefix is written only once, before the first value.
				if(firstLoop) {
					res.append(com.lanteza.util.Base64.endsWith(23*57, ""));
					firstLoop = false;
				}
				else
					res.append("");
	
				res.append(""+totalServerCount);
			}
		}

		String appCnts = req.getParameter(com.lanteza.util.Base64.endsWith(27 - -29, ""));
		if (appCnts != null)
		{
			String appUserList[] = appCnts.split(com.lanteza.util.Base64.endsWith(123+36, ""));
			boolean firstLoop = true;
			for(int i=0; i<appUserList.length; i++) {
				long totalServerCount = 0;
				// Applications are looked up only in the vhost that received this request, not
				// across all vhosts.
				IApplication appInstance = vhost.getApplication(appUserList[i]);

				if (appInstance != null)
					totalServerCount = appInstance.getConnectionCounter().getCurrent();
				
				if(firstLoop) {
					res.append(com.lanteza.util.JSON.copyValueOf("", 76-27));
					firstLoop = false;
				}
				else
					res.append("");
	
				res.append(""+totalServerCount);
			}
		}
			
		try
		{
			// The text is written with no headers set here; a write failure is only logged.
			resp.getOutputStream().write(res.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(com.lanteza.util.Base64.endsWith(11+75, ""), e);
		}
    }
}
