/*
 * Host stand-in for the manager's web controllers: the product runs them inside its own servlet
 * container; here an embedded Jetty 9.4 serves Spring MVC's DispatcherServlet with the
 * controllers of com.lanteza.wms.webapp, so a browser or curl reaches each of them.
 */
package com.lanteza.wms.webapp.host;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the web controllers on 127.0.0.1. Usage: WebAppHost [port] (default 8088). The REST
 * address the pages call is the system property com.lanteza.wms.webapp.restURL (see AdminUIHelper).
 */
public class WebAppHost
{
	private final Server server;

	public WebAppHost(int port)
	{
		// Binds to loopback only. Port 0 lets the OS pick a free port, which getPort reads back
		// after start.
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));

		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(WebAppHostConfig.class);

		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/");
		ServletHolder dispatcher = new ServletHolder("dispatcher", new DispatcherServlet(context));
		// A positive init order makes Jetty create the DispatcherServlet, and with it the Spring
		// context, during start(), so configuration errors fail start() rather than the first
		// request.
		dispatcher.setInitOrder(1);
		handler.addServlet(dispatcher, "/");
		server.setHandler(handler);
	}

	public void start() throws Exception
	{
		server.start();
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	public int getPort()
	{
		// Valid only after start(); the single connector that Server(InetSocketAddress) creates is
		// a ServerConnector.
		return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		WebAppHost host = new WebAppHost(port);
		host.start();
		System.out.println("web controllers listening on http://127.0.0.1:" + host.getPort() + "/");
		// Blocks main until the server stops.
		host.server.join();
	}
}
