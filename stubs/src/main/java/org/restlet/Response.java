/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.Status;

/**
 * The answer to a request: status, body and authentication challenges.
 */
public class Response extends Message
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private final List<ChallengeRequest> challengeRequests = new CopyOnWriteArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = new Status(status, description);
	}

	public void setStatus(Status status, Throwable throwable, String description)
	{
		this.status = new Status(status, description != null ? description : (throwable != null ? throwable.getMessage() : null));
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}
}
