/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Checks the credentials of a call.
 */
public interface Verifier
{
	int RESULT_INVALID = -1;
	int RESULT_MISSING = 0;
	int RESULT_VALID = 4;
	int RESULT_UNKNOWN = 5;

	int verify(Request request, Response response);
}
