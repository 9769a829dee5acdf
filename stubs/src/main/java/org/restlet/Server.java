/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Method;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A listening HTTP or HTTPS port, served by the JDK's com.sun.net.httpserver. Each exchange becomes a
 * Request/Response handed to the next restlet (the component).
 * HTTPS uses the JVM's default SSL context (javax.net.ssl.keyStore... system properties).
 */
public class Server extends Restlet
{
	private final Protocol protocol;
	private String address;
	private int port;
	private Restlet next;
	private HttpServer httpServer;
	private ExecutorService executor;

	public Server(Context context, Protocol protocol, String address, int port, Restlet next)
	{
		super(context);
		this.protocol = protocol;
		this.address = address;
		this.port = port;
		this.next = next;
	}

	public Server(Protocol protocol, int port, Restlet next)
	{
		this(new Context(), protocol, null, port, next);
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * The port actually bound (useful when 0 was asked).
	 */
	public int getActualPort()
	{
		return httpServer == null ? port : httpServer.getAddress().getPort();
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (httpServer != null)
			return;
		InetSocketAddress bind = (address == null || address.isEmpty() || address.equals("*")) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		if (Protocol.HTTPS.equals(protocol))
		{
			HttpsServer https = HttpsServer.create(bind, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			httpServer = https;
		}
		else
			httpServer = HttpServer.create(bind, 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "restlet-" + protocol.getSchemeName() + "-" + port);
			t.setDaemon(true);
			return t;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::serve);
		httpServer.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			httpServer = null;
		}
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		super.stop();
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			Request request = toRequest(exchange);
			Response response = new Response(request);
			try
			{
				if (next != null)
					next.handle(request, response);
				else
					response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
			catch (RuntimeException e)
			{
				getLogger().log(Level.WARNING, "Unexpected error handling " + request.getResourceRef(), e);
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
				response.setEntity(null);
			}
			send(exchange, request, response);
		}
		finally
		{
			exchange.close();
		}
	}

	private java.util.logging.Logger getLogger()
	{
		return getContext() != null ? getContext().getLogger() : java.util.logging.Logger.getLogger("org.restlet");
	}

	private Request toRequest(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		String uri = protocol.getSchemeName() + "://" + host + exchange.getRequestURI().toString();
		Request request = new Request(Method.valueOf(exchange.getRequestMethod()), uri);
		request.setDate(new java.util.Date());

		Series<Header> headers = new Series<Header>(Header.class);
		for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet())
		{
			for (String value : e.getValue())
				headers.add(e.getKey(), value);
		}
		request.getAttributes().put(Message.ATTRIBUTE_HEADERS, headers);

		request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
		request.getClientInfo().setAgent(headers.getFirstValue("User-Agent", true));
		request.getClientInfo().setAcceptHeader(headers.getFirstValue("Accept", true));
		String authorization = headers.getFirstValue("Authorization", true);
		if (authorization != null)
			request.setChallengeResponse(ChallengeResponse.parse(authorization));

		// The whole body is buffered and decoded as UTF-8 into a StringRepresentation, whatever
		// charset the Content-Type names, unlike Restlet, which passes the body on as a stream, so
		// bytes that are not valid UTF-8 do not survive.
		byte[] body = readAll(exchange.getRequestBody());
		if (body.length > 0)
		{
			MediaType type = MediaType.valueOf(headers.getFirstValue("Content-Type", true));
			request.setEntity(new StringRepresentation(new String(body, java.nio.charset.StandardCharsets.UTF_8), type));
		}
		return request;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private void send(HttpExchange exchange, Request request, Response response) throws IOException
	{
		com.sun.net.httpserver.Headers out = exchange.getResponseHeaders();
		// headers the program put in attributes of the response
		for (Object value : response.getAttributes().values())
		{
			// Every Header in every Series-valued attribute is sent, under whatever key it is
			// stored, and standard headers are not filtered out; Restlet reads only the
			// ATTRIBUTE_HEADERS entry.
			if (value instanceof Series)
			{
				for (Object entry : (Series<?>) value)
				{
					if (entry instanceof Header)
						out.add(((Header) entry).getName(), ((Header) entry).getValue());
				}
			}
		}
		for (ChallengeRequest cr : response.getChallengeRequests())
			out.add("WWW-Authenticate", cr.toHeaderValue());

		Representation entity = response.getEntity();
		int code = response.getStatus().getCode();
		if (code >= 1000)
			code = 500;
		boolean noBody = entity == null || code == 204 || code == 304 || request.getMethod() == Method.HEAD;
		if (noBody)
		{
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		// The charset is always written as UTF-8 for text, json and xml types and left off for the
		// rest, where Restlet takes it from the representation's character set.
		if (entity.getMediaType() != null)
			out.set("Content-Type", entity.getMediaType().getName() + (entity.getMediaType().getMainType().equals("text") || entity.getMediaType().getSubType().endsWith("json") || entity.getMediaType().getSubType().endsWith("xml") ? "; charset=UTF-8" : ""));
		if (entity.getDisposition() != null && entity.getDisposition().toHeaderValue() != null)
			out.set("Content-Disposition", entity.getDisposition().toHeaderValue());
		// A length of 0 makes the JDK server use chunked transfer, so no Content-Length goes out
		// even when the body size is known.
		exchange.sendResponseHeaders(code, 0);
		OutputStream body = exchange.getResponseBody();
		try
		{
			entity.write(body);
		}
		finally
		{
			body.close();
		}
	}
}
