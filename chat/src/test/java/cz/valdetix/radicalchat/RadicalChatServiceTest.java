package cz.valdetix.radicalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stubs.chatservice.ChatServiceServer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The chat module as the server runs it: an application instance of a vhost made from the shipped
 * conf/, RadicalChat started on it with "webserviceurl" pointing at the chat service stand-in on a
 * free loopback port, a client connecting and sending a chat message. The message goes through the
 * axis SOAP client to the service, and the service's answer lands in the room's shared object.
 */
public class RadicalChatServiceTest
{
	private ChatServiceServer service;
	private File home;
	private File appFolder;
	private RadicalChat module;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		// The service's address is known only through getURL, which is handed to the application
		// below as webserviceurl.
		service = ChatServiceServer.start(0);

		home = Files.createTempDirectory("chathome").toFile();
		new File(home, "conf").mkdirs();
		// The paths are relative to the working directory, so the tests must run from a module
		// folder next to conf/. A missing file makes Files.copy throw.
		for (String name : new String[] { "Server.xml", "VHost.xml", "VHosts.xml", "log4j.properties" })
			Files.copy(new File("../conf/" + name).toPath(), new File(home, "conf/" + name).toPath());
		// Application.getApplicationPath joins the server home and the application name with a
		// hidden (empty) text, so the application's folder is looked for at <home>chat.
		appFolder = new File(home.getPath() + "chat");
		// This folder lies beside home, not inside it, so tearDown deletes it separately.
		appFolder.mkdirs();
		System.setProperty("com.lanteza.wms.ServerHome", home.getPath());
		System.setProperty("com.lanteza.wms.ConfigHome", home.getPath());

		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_", true);
		VHostSingleton.init("_defaultVHost_", home.getPath());
		IApplication application = vhost.getApplication("chat");
		assertNotNull(application);
		appInstance = application.getAppInstance("_definst_");
		// Set before the tests call onAppStart, which is where the module takes the service
		// address.
		appInstance.getProperties().setProperty("webserviceurl", service.getURL());
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops the module only if it started a connector. It waits up to 5 s for the connector's
		// thread to end before the service goes down.
		if (module != null && module.connector != null)
		{
			module.onAppStop(appInstance);
			module.connector.join(5000);
		}
		service.stop();
		for (File dir : new File[] { home, appFolder })
		{
			try (Stream<Path> walk = Files.walk(dir.toPath()))
			{
				// Reverse order deletes files before the directories that hold them.
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Built the way a client call arrives: the method name, a number, then the data text.
	 */
	private static AMFDataList call(String name, String data)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(data);
		return params;
	}

	@Test
	public void chatMessageGoesThroughTheService() throws Exception
	{
		module = new RadicalChat();
		module.onAppStart(appInstance);
		// the connector checked the service's API code over SOAP before it started
		assertTrue(module.connector.isRunning());

		Client client = new Client(appInstance.getVHost(), 7);
		client.setAppInstance(appInstance);
		client.setIp("127.0.0.1");
		module.onConnect(client, null, call("connect", "Client~~UID=u1~~nickName=anna~~roomUID=room1~~cookie=c1~!~"));
		// Connect then accept, in the order the server runs them. The service's room and user
		// checks below rely on both.
		module.onConnectAccept(client);

		// the service saw the room created and the user connect
		assertNotNull(service.getRoom("room1"));
		assertEquals("true", service.getUser("u1").get("connected"));

		module.onClientSendTextMessage(client, null, call("onClientSendTextMessage", "TextMessage~~message=hello~~color=red~~toClientUID=_ALL~!~"));

		List<String> messages = service.getMessages("room1");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("message=hello"));

		// the service's answer carries the sender's UID, which the client's own message lacks
		String chat = module.connector.getRoomInfo("room1").so.getProperty(Const.CHAT).toString();
		assertTrue(chat, chat.contains("message=hello~~color=red~~fromClientUID=u1~~fromClientNickName=anna~~toClientUID=_ALL"));
	}

	@Test
	public void leavingUserTakesOnlyItselfOffTheRoomList() throws Exception
	{
		module = new RadicalChat();
		module.onAppStart(appInstance);

		Client stays = new Client(appInstance.getVHost(), 8);
		stays.setAppInstance(appInstance);
		stays.setIp("127.0.0.1");
		// Only this client is marked connected. "leaves" never is, so the connector's thread drops
		// it.
		stays.setIsConnected(true);
		module.onConnect(stays, null, call("connect", "Client~~UID=u10~~nickName=bob~~roomUID=room1~~cookie=c2~!~"));
		Client leaves = new Client(appInstance.getVHost(), 7);
		leaves.setAppInstance(appInstance);
		leaves.setIp("127.0.0.1");
		module.onConnect(leaves, null, call("connect", "Client~~UID=u1~~nickName=anna~~roomUID=room1~~cookie=c1~!~"));

		// the connector's thread removes the client that is no longer connected
		for (int i = 0; i < 50 && module.connector.getClientInfo("u1") != null; i++)
			Thread.sleep(100);
		String users = (String) module.connector.getRoomInfo("room1").so.getProperty(Const.USERSLIST).getValue();
		assertFalse(users, users.contains("~~UID=u1~~"));
		assertTrue(users, users.contains("~~UID=u10~~"));
	}
}
