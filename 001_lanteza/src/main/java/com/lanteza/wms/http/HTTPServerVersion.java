/*
 * Answers an authenticated HTTP request with one version string, built from the product name,
 * release version and build number, placed twice within fixed text pieces. Any write failure is
 * logged rather than thrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The version and build number are joined by one text piece, and versionStr is reused for
		// both places in outStr.
		String versionStr = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.endsWith(508/97, "")+ReleaseInfo.getBuildNumber();
		String outStr = Base64.endsWith(-30-2, "")+versionStr+Base64.endsWith(4+64, "")+versionStr+JSON.copyValueOf("", 68);
		try
		{
			resp.getOutputStream().write(outStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith(-51-51, ""), e);
		}
	}
}
