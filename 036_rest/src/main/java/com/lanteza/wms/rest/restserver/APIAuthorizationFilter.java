/*
 * Restlet filter that lets a request go on only when WMSRESTAPILicense.checkRESTAPIHeader returns
 * the SUCCESS_OK status. Any other status stops the chain before the next Restlet runs, and that
 * status is set on the response.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class APIAuthorizationFilter extends Filter
{
	public APIAuthorizationFilter(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int rc = Filter.CONTINUE;
	
		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		
		// The check is a reference comparison with the Status constant. On failure, the method and
		// resource reference of the rejected request are logged.
		if(status != Status.SUCCESS_OK)
		{
			rc = Filter.STOP;
			response.setStatus(status, Utils.insert("", 97 + 36));
			ConfigBase.logError(Utils.insert("", 407 / 94) + request.getMethod().toString() + Utils.insert("", 502 / 86) + request.getResourceRef().toString());
		}
		
		return rc;
	}
}
