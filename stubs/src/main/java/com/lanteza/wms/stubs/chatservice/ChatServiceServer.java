/*
 * Small working replacement for the outside chat web service that the chat application (077,
 * cz.valdetix.radicalchat) reports its events to through its axis 1.4 SOAP client. No registry
 * serves that service, so this one answers the same SOAP calls (document/literal, SOAP 1.1 and
 * 1.2) on the JDK's HTTP server and keeps users, rooms and messages in memory. Point the chat
 * application's "webserviceurl" property at http://127.0.0.1:PORT/service.
 */
package com.lanteza.wms.stubs.chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The chat service: one endpoint, the operation named by the first element of the SOAP body.
 */
public class ChatServiceServer
{
	public static final String NS = "http://radicalchatservice.valdetix.cz/";
	public static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

	/** The code the chat application checks before it uses the service. */
	public static final String API_CODE = "RadicalChat 1.0.0";

	/** Property order of the service's types, as they are written back. */
	static final String[] CLIENT_FIELDS = { "UID", "roomUID", "nickname", "connected", "nextCheck", "isStreaming", "streamAccepted", "chatText", "userFlag", "description", "dispatchEventIfClientSendChatMessage", "IP", "flashVersion", "commands", "additionalVariables", "cookie" };
	static final String[] ROOM_FIELDS = { "UID", "roomName", "usersCount", "roomClosed", "nextCheck", "chatText", "description", "commands", "additionalVariables" };

	static final String[] OPERATIONS = { "onApplicationStarted", "onApplicationStopped", "onClientWantsToConnect", "onClientConnectionWasAccepted", "onClientConnectionWasRejected", "onClientDisconnected", "onClientWantsToStartStreaming", "onClientStoppedStreaming", "onClientWantsToPlayStream", "onClientStoppedPlayingStream", "onCheckClients", "onClientSendMessage", "onUniversalCall", "onChatRoomCreated", "onCheckChatRooms", "onChatRoomClosed" };

	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> rooms = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<String>> messages = new LinkedHashMap<String, List<String>>();
	private final AtomicInteger nextUID = new AtomicInteger(1);

	private HttpServer server;

	/**
	 * Starts the service on 127.0.0.1:port (0 picks a free port).
	 */
	public static ChatServiceServer start(int port) throws IOException
	{
		ChatServiceServer service = new ChatServiceServer();
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service.server.createContext("/", service::handle);
		service.server.start();
		return service;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getURL()
	{
		return "http://127.0.0.1:" + getPort() + "/service";
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Usage: ChatServiceServer [port] (default 8089).
	 */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		ChatServiceServer service = start(port);
		System.out.println("chat service listening on " + service.getURL());
	}

	/** The messages sent into a room so far, one serialized text message each. */
	public synchronized List<String> getMessages(String roomUID)
	{
		List<String> list = messages.get(roomUID);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	public synchronized Map<String, String> getUser(String uid)
	{
		return users.get(uid);
	}

	public synchronized Map<String, String> getRoom(String uid)
	{
		return rooms.get(uid);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String envNS = SOAP11_ENV;
		int status = 200;
		String body;
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			Document doc = parse(exchange.getRequestBody());
			Element envelope = doc.getDocumentElement();
			envNS = envelope.getNamespaceURI() == null ? SOAP11_ENV : envelope.getNamespaceURI();
			Element soapBody = child(envelope, "Body");
			Element request = soapBody == null ? null : firstElement(soapBody);
			if (request == null)
				throw new IllegalArgumentException("empty SOAP body");
			String operation = request.getLocalName() != null ? request.getLocalName() : request.getNodeName();
			String result = call(operation, request);
			StringBuilder sb = new StringBuilder();
			sb.append("<").append(operation).append("Response xmlns=\"").append(NS).append("\">");
			if (result != null)
				sb.append("<").append(operation).append("Result>").append(result).append("</").append(operation).append("Result>");
			sb.append("</").append(operation).append("Response>");
			body = sb.toString();
		}
		catch (Exception e)
		{
			status = 500;
			String code = SOAP12_ENV.equals(envNS) ? "<soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + escape(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason>"
					: "<faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring>";
			body = "<soap:Fault>" + code + "</soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envNS + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (SOAP12_ENV.equals(envNS) ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Carries out one operation and returns the XML content of its result, or null for a void
	 * operation.
	 */
	synchronized String call(String operation, Element request)
	{
		switch (operation)
		{
		case "getAPICode":
			return escape(API_CODE);
		case "getImplementedFunctions":
			return escape(String.join(",", OPERATIONS));
		case "onApplicationStarted":
		case "onApplicationStopped":
			users.clear();
			rooms.clear();
			messages.clear();
			return null;
		case "onClientWantsToConnect":
		{
			Map<String, String> client = bean(child(request, "client"));
			String uid = client.get("UID");
			if (uid == null || uid.isEmpty() || "guest".equals(uid))
				client.put("UID", Integer.toString(nextUID.getAndIncrement()));
			if (client.get("nickname") == null || client.get("nickname").isEmpty())
				client.put("nickname", "guest" + client.get("UID"));
			if (client.get("roomUID") == null || client.get("roomUID").isEmpty())
				client.put("roomUID", "default");
			client.put("connected", "true");
			// the service wants to be told of every chat message its users send
			client.put("dispatchEventIfClientSendChatMessage", "true");
			users.put(client.get("UID"), client);
			return write(client, CLIENT_FIELDS);
		}
		case "onClientConnectionWasAccepted":
		{
			Map<String, String> client = bean(child(request, "client"));
			client.put("connected", "true");
			users.put(client.get("UID"), client);
			return write(client, CLIENT_FIELDS);
		}
		case "onClientConnectionWasRejected":
		{
			Map<String, String> client = bean(child(request, "client"));
			users.remove(client.get("UID"));
			return null;
		}
		case "onClientDisconnected":
		{
			Map<String, String> client = bean(child(request, "client"));
			Map<String, String> room = bean(child(request, "chatRoom"));
			users.remove(client.get("UID"));
			room.put("usersCount", Integer.toString(countUsers(room.get("UID"))));
			room.put("chatText", "");
			return write(room, ROOM_FIELDS);
		}
		case "onClientWantsToStartStreaming":
		{
			Map<String, String> client = bean(child(request, "client"));
			client.put("streamAccepted", "true");
			client.put("isStreaming", "true");
			remember(client);
			return write(client, CLIENT_FIELDS);
		}
		case "onClientStoppedStreaming":
		{
			Map<String, String> client = bean(child(request, "client"));
			client.put("isStreaming", "false");
			remember(client);
			return null;
		}
		case "onClientWantsToPlayStream":
		{
			Map<String, String> client = bean(child(request, "client"));
			client.put("streamAccepted", "true");
			return write(client, CLIENT_FIELDS);
		}
		case "onClientStoppedPlayingStream":
			return null;
		case "onCheckClients":
			return writeArray(beans(child(request, "client")), "Client", CLIENT_FIELDS);
		case "onClientSendMessage":
		{
			Map<String, String> client = bean(child(request, "clientFrom"));
			String toUID = text(child(request, "toUID"));
			String line = "TextMessage~~fromClientUID=" + client.get("UID") + "~~fromClientNickName=" + client.get("nickname") + "~~toClientUID=" + toUID + "~~color=" + text(child(request, "color")) + "~~message=" + text(child(request, "message")) + "~!~";
			String roomUID = client.get("roomUID") == null ? "" : client.get("roomUID");
			List<String> list = messages.get(roomUID);
			if (list == null)
			{
				list = new ArrayList<String>();
				messages.put(roomUID, list);
			}
			list.add(line);
			client.put("chatText", line);
			client.put("commands", "");
			return write(client, CLIENT_FIELDS);
		}
		case "onUniversalCall":
			return writeArray(beans(child(request, "clients")), "Client", CLIENT_FIELDS);
		case "onChatRoomCreated":
		{
			Map<String, String> room = bean(child(request, "chatRoom"));
			rooms.put(room.get("UID"), room);
			return write(room, ROOM_FIELDS);
		}
		case "onCheckChatRooms":
		{
			List<Map<String, String>> list = beans(child(request, "chatRooms"));
			for (Map<String, String> room : list)
				room.put("usersCount", Integer.toString(countUsers(room.get("UID"))));
			return writeArray(list, "ChatRoom", ROOM_FIELDS);
		}
		case "onChatRoomClosed":
		{
			Map<String, String> room = bean(child(request, "chatRoom"));
			rooms.remove(room.get("UID"));
			messages.remove(room.get("UID"));
			return null;
		}
		default:
			throw new IllegalArgumentException("unknown operation " + operation);
		}
	}

	private void remember(Map<String, String> client)
	{
		if (client.get("UID") != null && users.containsKey(client.get("UID")))
			users.put(client.get("UID"), client);
	}

	private int countUsers(String roomUID)
	{
		int count = 0;
		for (Map<String, String> user : users.values())
		{
			if (roomUID != null && roomUID.equals(user.get("roomUID")))
				count++;
		}
		return count;
	}

	static Document parse(InputStream in) throws Exception
	{
		byte[] data = in.readAllBytes();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(data));
	}

	static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}

	static Element child(Element parent, String localName)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (name.equals(localName))
					return (Element) n;
			}
		}
		return null;
	}

	static String text(Element e)
	{
		return e == null ? "" : e.getTextContent();
	}

	/** A bean element's properties by name; a missing element gives an empty bean. */
	static Map<String, String> bean(Element e)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (e == null)
			return map;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				map.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
		}
		return map;
	}

	/** The items of an array element, one bean per child element. */
	static List<Map<String, String>> beans(Element e)
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (e == null)
			return list;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				list.add(bean((Element) n));
		}
		return list;
	}

	static String write(Map<String, String> bean, String[] fields)
	{
		StringBuilder sb = new StringBuilder();
		for (String field : fields)
		{
			String value = bean.get(field);
			if (value == null)
			{
				if (field.equals("nextCheck"))
					value = "-1";
				else if (field.equals("usersCount"))
					value = "0";
				else if (field.equals("connected") || field.equals("isStreaming") || field.equals("streamAccepted") || field.equals("roomClosed") || field.equals("dispatchEventIfClientSendChatMessage"))
					value = "false";
				else
					continue;
			}
			sb.append("<").append(field).append(">").append(escape(value)).append("</").append(field).append(">");
		}
		return sb.toString();
	}

	static String writeArray(List<Map<String, String>> list, String itemName, String[] fields)
	{
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> bean : list)
			sb.append("<").append(itemName).append(">").append(write(bean, fields)).append("</").append(itemName).append(">");
		return sb.toString();
	}

	static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
