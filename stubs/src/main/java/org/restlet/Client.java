/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

/**
 * An HTTP(S) client connector, handed on to java.net.HttpURLConnection.
 * Context parameters "socketTimeout" / "readTimeout" (milliseconds) set the timeouts.
 */
public class Client extends Restlet
{
	private final Protocol protocol;

	public Client(Protocol protocol)
	{
		this(new Context(), protocol);
	}

	public Client(Context context, Protocol protocol)
	{
		super(context);
		this.protocol = protocol;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	private int timeout(String name)
	{
		if (getContext() == null)
			return 0;
		try
		{
			String value = getContext().getParameters().getFirstValue(name);
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(Request request, Response response)
	{
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(request.getResourceRef().toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(request.getMethod().getName());
			int socketTimeout = timeout("socketTimeout");
			int readTimeout = timeout("readTimeout");
			if (socketTimeout > 0)
				conn.setConnectTimeout(socketTimeout);
			if (readTimeout > 0 || socketTimeout > 0)
				conn.setReadTimeout(readTimeout > 0 ? readTimeout : socketTimeout);
			conn.setInstanceFollowRedirects(false);

			if (!request.getClientInfo().getAcceptedMediaTypes().isEmpty())
			{
				StringBuilder accept = new StringBuilder();
				for (MediaType type : request.getClientInfo().getAcceptedMediaTypes())
					accept.append(accept.length() == 0 ? "" : ", ").append(type.getName());
				conn.setRequestProperty("Accept", accept.toString());
			}
			// Every Series found among the request attributes is sent as headers, whereas Restlet
			// takes extra request headers only from the attribute named by
			// Message.ATTRIBUTE_HEADERS.
			for (Object value : request.getAttributes().values())
			{
				if (value instanceof Series)
				{
					for (Object entry : (Series<?>) value)
					{
						if (entry instanceof Header)
							conn.addRequestProperty(((Header) entry).getName(), ((Header) entry).getValue());
					}
				}
			}
			ChallengeResponse cr = request.getChallengeResponse();
			if (cr != null)
			{
				String file = url.getFile();
				String authorization = cr.toHeaderValue(request.getMethod(), file == null || file.isEmpty() ? "/" : file);
				if (authorization != null)
					conn.setRequestProperty("Authorization", authorization);
			}

			Representation entity = request.getEntity();
			if (entity != null)
			{
				conn.setDoOutput(true);
				if (entity.getMediaType() != null)
					conn.setRequestProperty("Content-Type", entity.getMediaType().getName());
				OutputStream out = conn.getOutputStream();
				try
				{
					entity.write(out);
				}
				finally
				{
					out.close();
				}
			}

			int code = conn.getResponseCode();
			response.setStatus(Status.valueOf(code));
			Series<Header> headers = new Series<Header>(Header.class);
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
			{
				if (e.getKey() == null)
					continue;
				for (String value : e.getValue())
				{
					headers.add(e.getKey(), value);
					if (e.getKey().equalsIgnoreCase("WWW-Authenticate"))
						response.getChallengeRequests().add(ChallengeRequest.parse(value));
				}
			}
			response.getAttributes().put(Message.ATTRIBUTE_HEADERS, headers);

			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null)
			{
				byte[] body;
				try
				{
					body = Server.readAll(in);
				}
				finally
				{
					in.close();
				}
				if (body.length > 0 || conn.getContentType() != null)
					response.setEntity(new StringRepresentation(new String(body, StandardCharsets.UTF_8), MediaType.valueOf(conn.getContentType())));
			}
		}
		catch (IOException e)
		{
			response.setStatus(Status.CONNECTOR_ERROR_COMMUNICATION, e.getMessage());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
