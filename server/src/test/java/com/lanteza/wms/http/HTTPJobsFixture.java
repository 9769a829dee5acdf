package com.lanteza.wms.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.mina.common.ByteBuffer;

/**
 * Test support for the HTTP jobs: a server home with the shipped conf/ in a temp folder, the steps of
 * Server.start before its licence check that these jobs need (the client id generator), the vhost created and
 * initialised the way Server.startVHost does once its licence checks are passed (VHostSingleton without a
 * server, as Server.onNewVHost needs the licence's data), its application loaded, and requests handed to the
 * providers of a host port the way ServerHandler.dispatchAndRespond does for HTTP (HTTPRequestAdapter.service).
 */
public final class HTTPJobsFixture
{
	/** The vhost's name: its own, so that other test fixtures' default vhost is left alone. */
	public static final String VHOST_NAME = "_httpJobsVHost_";

	/** The application of the shipped settings (conf/live/Application.xml). */
	public static final String APP_NAME = "live";

	private final Path root;
	private final Path home;
	private final VHost vhost;

	public HTTPJobsFixture() throws IOException
	{
		root = Files.createTempDirectory("wms-http-jobs");
		home = root.resolve("home");
		Files.createDirectories(home.resolve("conf"));
		for (String name : new String[] { "Server.xml", "VHosts.xml", "VHost.xml", "log4j.properties" })
			Files.copy(Paths.get("..", "conf", name), home.resolve("conf").resolve(name));
		Files.createDirectories(home.resolve("conf").resolve(APP_NAME));
		Files.copy(Paths.get("..", "conf", APP_NAME, "Application.xml"), home.resolve("conf").resolve(APP_NAME).resolve("Application.xml"));
		// Application.getApplicationPath joins the vhost home and the application name with a hidden text
		Files.createDirectories(Paths.get(home.toString() + APP_NAME));
		System.setProperty("com.lanteza.wms.ServerHome", home.toString());
		System.setProperty("com.lanteza.wms.ConfigHome", home.toString());

		// Server.start: the client id generator is seeded before the licence check in startServer
		Server server = Server.getInstance();
		server.getClientIdGenerator().init(server.getProperties());

		// no server on VHostSingleton: Server.onNewVHost reads the licence's data
		VHostSingleton.setServer(null);
		vhost = (VHost) VHostSingleton.getInstance(VHOST_NAME, true);
		VHostSingleton.init(VHOST_NAME, home.toString());
		// the response stream class is a VHost.xml setting (VHostUtils.loadConfigFile:1112 reads it through a
		// hidden XPath text, and VHost's constructor sets a hidden class name), so it is given as the loader would
		vhost.setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
	}

	public VHost getVHost()
	{
		return vhost;
	}

	/** The application's default instance, loaded by the vhost as a client's connect loads it. */
	public IApplicationInstance getAppInstance()
	{
		return vhost.getApplication(APP_NAME).getAppInstance("_definst_");
	}

	public Path getHome()
	{
		return home;
	}

	public void close() throws IOException
	{
		VHostSingleton.shutdown(VHOST_NAME);
		try (Stream<Path> walk = Files.walk(root))
		{
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** A loopback host port carrying the given providers, as VHostUtils.loadHostPort/loadHTTPProvider build it. */
	public HostPort hostPort(IHTTPProvider2... providers) throws IOException
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			hostPort.setPort(socket.getLocalPort());
		}
		for (IHTTPProvider2 provider : providers)
		{
			provider.setRequestFilters("*");
			provider.setAuthenticationMethod("none");
			hostPort.addHttpProvider(provider);
			provider.init();
			provider.onBind(vhost, hostPort);
		}
		return hostPort;
	}

	/**
	 * Sends the request text to the host port's providers: the message is filled as RtmpRequestDecoder.fillMessage
	 * fills it for an HTTP request (protocol 32) and handed on as ServerHandler.dispatchAndRespond does.
	 */
	public RtmpResponseMessage request(HostPort hostPort, String requestText)
	{
		byte[] bytes = requestText.getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(32);
		req.setBody(ByteBuffer.wrap(bytes));
		req.setHeaderLength(bytes.length);
		req.setContentLength(0);
		String[] words = requestText.split("\r\n")[0].split(" ");
		req.setMethod(words[0]);
		req.setPath(words[1].substring(1));
		req.setProtocolStr(words[2]);
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	public static String body(RtmpResponseMessage resp)
	{
		StringBuilder sb = new StringBuilder();
		for (ByteBuffer bb : resp.getBodyList())
		{
			ByteBuffer dup = bb.duplicate();
			byte[] data = new byte[dup.remaining()];
			dup.get(data);
			sb.append(new String(data, StandardCharsets.ISO_8859_1));
		}
		return sb.toString();
	}
}
