/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

/**
 * An HTTP status code with its reason phrase and description.
 */
public final class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK", "Success");
	public static final Status SUCCESS_CREATED = new Status(201, "Created", "The request has been fulfilled and a new resource created");
	public static final Status SUCCESS_ACCEPTED = new Status(202, "Accepted", "The request has been accepted for processing");
	public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content", "The request has been fulfilled; there is no body to send");
	public static final Status REDIRECTION_FOUND = new Status(302, "Found", "The resource resides under another URI");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request", "The request could not be understood");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized", "The request requires user authentication");
	public static final Status CLIENT_ERROR_PAYMENT_REQUIRED = new Status(402, "Payment Required", "Reserved for future use");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden", "The server refuses to fulfill the request");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found", "The server has not found anything matching the request URI");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed", "The method is not allowed for the resource");
	public static final Status CLIENT_ERROR_NOT_ACCEPTABLE = new Status(406, "Not Acceptable", "No representation matches the accepted types");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict", "The request conflicts with the current state of the resource");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type", "The body is in an unsupported format");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error", "The server met an unexpected condition");
	public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501, "Not Implemented", "The server does not support the function required");
	public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable", "The server is currently unable to handle the request");
	public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error", "The connector failed to communicate with the server");

	private final int code;
	private final String reasonPhrase;
	private final String description;

	public Status(int code)
	{
		this(code, null, null);
	}

	public Status(int code, String reasonPhrase, String description)
	{
		this.code = code;
		this.reasonPhrase = reasonPhrase;
		this.description = description;
	}

	public Status(Status status, String description)
	{
		this(status.code, status.reasonPhrase, description != null ? description : status.description);
	}

	public static Status valueOf(int code)
	{
		// This lookup list holds every constant above except CONNECTOR_ERROR_COMMUNICATION. So
		// valueOf(1001), or a code with no constant here such as 301 or 304, gives a new Status
		// with a null phrase and description. Restlet's valueOf returns its predefined constants
		// for these codes.
		Status[] known = { SUCCESS_OK, SUCCESS_CREATED, SUCCESS_ACCEPTED, SUCCESS_NO_CONTENT, REDIRECTION_FOUND, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED, CLIENT_ERROR_PAYMENT_REQUIRED, CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_NOT_ACCEPTABLE, CLIENT_ERROR_CONFLICT, CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, SERVER_ERROR_INTERNAL, SERVER_ERROR_NOT_IMPLEMENTED, SERVER_ERROR_SERVICE_UNAVAILABLE };
		for (Status s : known)
		{
			if (s.code == code)
				return s;
		}
		return new Status(code);
	}

	public int getCode()
	{
		return code;
	}

	public String getReasonPhrase()
	{
		return reasonPhrase;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	public boolean isError()
	{
		return code >= 400;
	}

	public boolean isClientError()
	{
		return code >= 400 && code < 500;
	}

	public boolean isServerError()
	{
		return code >= 500 && code < 600;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Status) && ((Status) o).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return reasonPhrase == null ? Integer.toString(code) : reasonPhrase + " (" + code + ")" + (description != null ? " - " + description : "");
	}
}
