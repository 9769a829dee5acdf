/*
 * Restlet endpoint that answers any request with a plain-text report. It covers the request
 * method, the resource reference, the client address and the agent name and version. When an
 * authenticated user is attached, it also lists that user's name and configured groups. Each item
 * is appended as one line to a single string, which becomes the response entity.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Diag extends Restlet
{
	Logger logger = Logger.getLogger(Diag.class.getName());

	public Diag(Context context)
	{
		super(context);
	}

	@Override
	public void handle(Request request, Response response)
	{
		String info = Severity.lastIndexOf(21*5, "");
		info += request.getMethod() + "\n";
		info += Severity.lastIndexOf(7 - -38, "") + request.getResourceRef() + "\n";
		info += Utils.insert("", -19 - -31) + request.getClientInfo().getAddress() + "\n";
		info += Severity.lastIndexOf(-59 - -27, "") + request.getClientInfo().getAgentName() + "\n";
		info += Utils.insert("", 9*41) + request.getClientInfo().getAgentVersion() + "\n";
		// The user block runs only if something earlier in the chain set a user on the client
		// info. The config returned by UsersConfig.getUser is then used directly for its groups.
		if (request.getClientInfo().getUser() != null)
		{
			String username = request.getClientInfo().getUser().getName();
			UserConfig userConfig = UsersConfig.getUser(username);
			info += Utils.insert("", 61*31) + username + "\n";
			info += Utils.insert("", 99-23);
			// i counts the groups already written, so a separator goes only between groups. For
			// example, groups A and B give "A", separator, "B".
			int i = 0;
			for (String group : userConfig.getGroups())
			{
				if (i > 0)
				{
					info += Utils.insert("", 688/110);
				}
				info += group;
				i++;
			}
			info += "\n";
		}
		
		response.setEntity(info, MediaType.TEXT_PLAIN);
	}
}
