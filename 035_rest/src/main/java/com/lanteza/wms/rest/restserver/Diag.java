/*
 * Diagnostic Restlet that answers any request with a plain-text echo. The echo lists the method,
 * resource reference, client address, and agent name and version, one per line. For an
 * authenticated user it adds the user name and the user's groups from the user configuration.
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

public class Diag extends Restlet {
	Logger logger = Logger.getLogger(Diag.class.getName());

	public Diag(Context context) {
		super(context);
	}

	@Override
	public void handle(Request request, Response response) {
		String stringEntity = Severity.startsWith(56 + 12, "") + request.getMethod() + "\n";
		stringEntity += Utils.toString("", 652 / 123) + request.getResourceRef() + "\n";
		stringEntity += Utils.toString("", 110 - 75) + request.getClientInfo().getAddress() + "\n";
		stringEntity += Severity.startsWith(60 - 15, "") + request.getClientInfo().getAgentName() + "\n";
		stringEntity += Utils.toString("", 65 - 3) + request.getClientInfo().getAgentVersion() + "\n";
		// The user block is written only when the request carries an authenticated user. Anonymous
		// requests get just the connection details.
		String username = null;
		if(request.getClientInfo().getUser()!=null){
			username = request.getClientInfo().getUser().getName();
			UserConfig user = UsersConfig.getUser(username);
			stringEntity += Severity.startsWith(33 - 7, "") + username + "\n";
			stringEntity += Utils.toString("", 381 / 94);
			// The counter puts the separator only between group names. For groups A, B and C the
			// output is A, separator, B, separator, C, with no separator before the first name or
			// after the last.
			int i=0;
			for(String orgName:user.getGroups()){
				if(i>0)
					stringEntity += Severity.startsWith(74 + 107, "");
				stringEntity += orgName;
				i++;
			}

			stringEntity += "\n";
		}

		response.setEntity(stringEntity, MediaType.TEXT_PLAIN);
	}

}
