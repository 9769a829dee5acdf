package cz.valdetix.radicalchat;

import cz.valdetix.radicalchatservice.ChatRoom;
import cz.valdetix.radicalchatservice.Client;
import cz.valdetix.radicalchatservice.RadicalChatServiceSoap;
import cz.valdetix.radicalchatservice.RadicalChatServiceSoapProxy;
import cz.valdetix.radicalchatservice.Stream;

import javax.xml.rpc.Stub;

/**
 * Wraps the chat web service. Each event method logs the request, skips the remote call and
 * applies a local default when implemenatationStatus marks that function as not implemented, and
 * returns null (or just returns, for void methods) when the remote call throws.
 */
public class Service {

    // fields

    // save the reference to the web service proxy.
    RadicalChatServiceSoapProxy proxy;

    // save the reference to the web service SOAP.
    RadicalChatServiceSoap service;

    // information about which functions is implemented and not implemented
    ImplementationStatus implemenatationStatus = new ImplementationStatus();



    // functions

    public Service(String proxyEndpoint)
    {
        // create the proxy
        proxy = new RadicalChatServiceSoapProxy(proxyEndpoint);

        // get the reference to the service
        service = proxy.getRadicalChatServiceSoap();

        // create the log
        Logger.createLogger();
    }

    /**
     * The cookie is set on the shared stub, so it stays in effect for every later call on this
     * instance until another setCookie replaces it. Methods that carry no client (onCheckClients,
     * onUniversalCall, room events) send whatever cookie was set last.
     */
    public void setCookie(String cookie)
    {
        // set the Cookie in the header of the remote call
        // get the stub from service
        Stub stub = (Stub)service;

        // set property
        stub._setProperty(Stub.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);

        // set cookie value
        stub._setProperty("Cookie", cookie);
    }



    // static functions to easily deal with structures (copy, load default values)

    // create a new Client with default values
    public static Client CreateClient()
    {
        // Default guest client: UID "guest", not connected, no room, and nextCheck -1. The IP and
        // flash version are fixed placeholder values, not data read from a real connection.
        Client client = new Client();

        client.setUID("guest");
        client.setRoomUID("");
        client.setNickname("");
        client.setConnected(false);
        // A nextCheck of -1 is the same starting value CreateRoom uses for rooms.
        client.setNextCheck(-1);
        client.setIsStreaming(false);
        client.setStreamAccepted(false);
        client.setChatText("");
        client.setUserFlag("");
        client.setDescription("");
        client.setDispatchEventIfClientSendChatMessage(false);
        client.setIP("127.0.0.1");
        client.setFlashVersion("10.0.0");
        client.setCommands("");
        client.setAdditionalVariables("");

        return client;
    }

    // create a new ChatRoom with default values
    public static ChatRoom CreateRoom()
    {
        // Default room with UID and name "default", no users, and open.
        ChatRoom cr = new ChatRoom();

        cr.setUID("default");
        cr.setUsersCount(0);
        cr.setRoomClosed(false);
        cr.setChatText("");
        cr.setDescription("");
        cr.setRoomName("default");
        cr.setNextCheck(-1);
        cr.setCommands("");
        cr.setAdditionalVariables("");

        return cr;
    }

    // create a new Stream
    public static Stream CreateStream()
    {
        Stream stream = new Stream();

        // Gives a new UID on every call, in the form LIVESTREAMING + "_" + generated id.
        // StreamInfo builds its UIDs the same way, so the two formats must be kept in step.
        stream.setUID(Const.LIVESTREAMING + "_" + Const.generateUID());
        stream.setInformations("");

        return stream;
    }

    // copy fields from source Client to destination Client
    public void copyClient(Client source, Client destination, boolean copyAdditionalVariables, boolean copyDescription, boolean copyNextCheck, boolean copyDispatchEventIfClientSendChatMessage, boolean copyUserFlag, boolean copyRoomUID, boolean copyNickname)
    {
        // Null on either side makes this a silent no-op rather than an exception.
        if (source == null || destination == null)
        {
            return;
        }

        if (copyAdditionalVariables)
        {
            destination.setAdditionalVariables(source.getAdditionalVariables());
        }

        if (copyDescription)
        {
            destination.setDescription(source.getDescription());
        }

        if (copyNextCheck)
        {
            destination.setNextCheck(source.getNextCheck());
        }

        if (copyDispatchEventIfClientSendChatMessage)
        {
            destination.setDispatchEventIfClientSendChatMessage(source.isDispatchEventIfClientSendChatMessage());
        }
        
        if (copyUserFlag)
        {
            destination.setUserFlag(source.getUserFlag());
        }

        if (copyRoomUID)
        {
            destination.setRoomUID(source.getRoomUID());
        }

        if (copyNickname)
        {
            destination.setNickname(source.getNickname());
        }
    }

    // copy fields from source Client to destination Client
    public void copyClient(Client source, Client destination, boolean copyAdditionalVariables, boolean copyDescription, boolean copyNextCheck, boolean copyDispatchEventIfClientSendChatMessage, boolean copyUserFlag, boolean copyRoomUID, boolean copyNickname, boolean copyConnected, boolean copyStreamAccepted, boolean copyChatText, boolean copyCookie, boolean copyCommands)
    {
        if (source == null || destination == null)
        {
            return;
        }

        // The nine-flag overload copies the shared fields first. This overload then adds
        // connected, streamAccepted, chatText, cookie and commands on top of them.
        copyClient(source, destination, copyAdditionalVariables, copyDescription, copyNextCheck, copyDispatchEventIfClientSendChatMessage, copyUserFlag, copyRoomUID, copyNickname);

        if (copyConnected)
        {
            destination.setConnected(source.isConnected());
        }

        if (copyStreamAccepted)
        {
            destination.setStreamAccepted(source.isStreamAccepted());
        }

        if (copyChatText)
        {
            // Chat text is appended, not replaced, so repeated copies accumulate text. For
            // example, destination "a" and source "b" give "ab". A null on either side becomes the
            // text "null" in the result.
            destination.setChatText(destination.getChatText() + source.getChatText());
        }

        if (copyCookie)
        {
            destination.setCookie(source.getCookie());
        }

        if (copyCommands)
        {
            destination.setCommands(source.getCommands());
        }
    }

    // copy fields from source ChatRoom to destination ChatRoom
    public void copyChatRoom(ChatRoom source, ChatRoom destination, boolean copyAdditionalVariables, boolean copyNextCheck, boolean copyDescription, boolean copyRoomName, boolean copyRoomClosed, boolean copyChatText)
    {
        if (source == null || destination == null)
        {
            return;
        }

        if (copyAdditionalVariables)
        {
            destination.setAdditionalVariables(source.getAdditionalVariables());
        }

        if (copyNextCheck)
        {
            destination.setNextCheck(source.getNextCheck());
        }

        if (copyDescription)
        {
            destination.setDescription(source.getDescription());
        }

        if (copyRoomName)
        {
            destination.setRoomName(source.getRoomName());
        }

        if (copyRoomClosed)
        {
            destination.setRoomClosed(source.isRoomClosed());
        }

        if (copyChatText)
        {
            // Appends like copyClient does. For example, destination "x" plus source "y" gives
            // "xy".
            destination.setChatText(destination.getChatText() + source.getChatText());
        }
    }



    // debugging function

    // print informations about sent structure
    private void infoAboutClient(Client client)
    {
        // Writes the header line before the null check, so a null client still logs as "Client:"
        // followed by "null".
        Logger.log("  Client:");

        if (client == null)
        {
            Logger.log("null");
            Logger.log();
            return;
        }

        Logger.log("    UID            = " + client.getUID());
        Logger.log("    roomUID        = " + client.getRoomUID());
        Logger.log("    nickname       = " + client.getNickname());
        Logger.log("    connected      = " + Boolean.toString(client.isConnected()));
        Logger.log("    nextCheck      = " + Integer.toString(client.getNextCheck()));
        Logger.log("    isStreaming    = " + Boolean.toString(client.isIsStreaming()));
        Logger.log("    StreamAccepted = " + Boolean.toString(client.isStreamAccepted()));
        Logger.log("    chatText       = " + client.getChatText());
        Logger.log("    userFlag       = " + client.getUserFlag());
        Logger.log("    description    = " + client.getDescription());
        Logger.log("    dispatchEvent~ = " + Boolean.toString(client.isDispatchEventIfClientSendChatMessage()));
        Logger.log("    IP             = " + client.getIP());
        Logger.log("    flashVersion   = " + client.getFlashVersion());
        Logger.log("    commands       = " + client.getCommands());
        Logger.log("    additionalVar~ = " + client.getAdditionalVariables());
        Logger.log("    cookie         = " + client.getCookie());
        Logger.log();
    }

    // print informations about sent structure
    // make for cycle for the method infoAboutClient
    public void infoAboutClients(Client[] clients)
    {
        // Throws NullPointerException on a null array. Null elements inside the array are logged
        // as "null".
        for (int i = 0; i < clients.length; i++)
        {
            infoAboutClient(clients[i]);
        }
    }

    // print informations about sent structure
    private void infoAboutStream(Stream stream)
    {
        Logger.log("  Stream:");

        if (stream == null)
        {
            Logger.log("    null");
            Logger.log();
            return;
        }

        Logger.log("    UID       = " + stream.getUID());
        Logger.log("    informat~ = " + stream.getInformations());
        Logger.log();
    }

    // print informations about sent structure
    public void infoAboutChatRoom(ChatRoom room)
    {
        Logger.log("  Room:");

        if (room == null)
        {
            Logger.log("null");
            Logger.log();
            return;
        }

        Logger.log("    UID            = " + room.getUID());
        Logger.log("    roomName       = " + room.getRoomName());
        Logger.log("    nextCheck      = " + Integer.toString(room.getNextCheck()));
        Logger.log("    closed         = " + Boolean.toString(room.isRoomClosed()));
        Logger.log("    chatText       = " + room.getChatText());
        Logger.log("    description    = " + room.getDescription());
        Logger.log("    usersCount     = " + Integer.toString(room.getUsersCount()));
        Logger.log("    commands       = " + room.getCommands());
        Logger.log();
    }

    // print informations about sent structure
    // make for cycle for the method infoAboutChatRoom
    public void infoAboutChatRooms(ChatRoom[] rooms)
    {
        // Throws NullPointerException on a null array.
        for (int i = 0; i < rooms.length; i++)
        {
            infoAboutChatRoom(rooms[i]);
        }
    }



    // Web Service functions

    // Information functions

    // Get constant API code.
    public String getAPICode()
    {
        String ret = "", functionName = "getAPICode";
        Logger.func(functionName);
        try
        {
            // call web service function
            ret = service.getAPICode();
        }
        catch(Exception err)
        {
            // Returns null on failure, which callers must tell apart from a real API code.
            Logger.error("Error in getAPICode.", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        Logger.log(ret);
        return ret;
    }

    // Get implemented functions as text by their names.
    public String getImplementedFunctions()
    {
        String ret = "", functionName = "getImplementedFunctions";
        Logger.func(functionName);
        try
        {
            // call web service function
            ret = service.getImplementedFunctions();
        }
        catch(Exception err)
        {
            Logger.error("Error in getImplementedFunctions.", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        Logger.log(ret);
        return ret;
    }


    // Application started
    public void onApplicationStarted()
    {
        String functionName = "onApplicationStarted";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onApplicationStarted)
        {
            // Because the local default runs here, nothing is sent to the service and no Request
            // or Response is logged.
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        try
        {
            // call web service function
            service.onApplicationStarted();
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }


    // Application stopped
    public void onApplicationStopped()
    {
        String functionName = "onApplicationStopped";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onApplicationStopped)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        try
        {
            // call web service function
            service.onApplicationStopped();
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }



    // Client functions

    // Client wants to connect.
    public Client onClientWantsToConnect(Client client)
    {
        String functionName = "onClientWantsToConnect";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientWantsToConnect)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default accepts every client by marking it connected, then returns the
            // same object. A null client throws here.
            client.setConnected(true);
            return client;
        }

        // This object is replaced by the service result. When the call throws, null is returned
        // instead.
        Client ret = new Client();
        // write request
        Logger.log("Request:");
        infoAboutClient(client);

        try
        {
            // set cookie
            setCookie(client.getCookie());

            // call web service function
            ret = service.onClientWantsToConnect(client);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutClient(ret);
        return ret;
    }


    // Client connection was accepted event.
    public Client onClientConnectionWasAccepted(Client client)
    {
        String functionName = "onClientConnectionWasAccepted";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientConnectionWasAccepted)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // Returns the caller's object unchanged, so no new Client is created.
            return client;
        }

        Client ret = new Client();

        // write request
        Logger.log("Request:");
        infoAboutClient(client);

        try
        {
            // set cookie
            setCookie(client.getCookie());

            // call web service function
            ret = service.onClientConnectionWasAccepted(client);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutClient(ret);
        return ret;
    }


    // Client connection was rejected event.
    public void onClientConnectionWasRejected(Client client)
    {
        String functionName = "onClientConnectionWasRejected";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientConnectionWasRejected)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        // write request
        Logger.log("Request:");
        infoAboutClient(client);

        try
        {
            // set cookie
            setCookie(client.getCookie());

            // call web service function
            service.onClientConnectionWasRejected(client);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }


    // Event when client was disconnected.
    public ChatRoom onClientDisconnected(Client client, ChatRoom room)
    {
        String functionName = "onClientDisconnected";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientDisconnected)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default leaves the room unchanged.
            return room;
        }

        // A failed call returns null, not the room that was passed in.
        ChatRoom ret = null;
        // write request
        Logger.log("Request:");
        infoAboutClient(client);
        infoAboutChatRoom(room);

        try
        {
            // set cookie
            setCookie(client.getCookie());

            // call web service function
            ret = service.onClientDisconnected(client, room);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutChatRoom(ret);
        return ret;
    }


    // Event client wants to start streaming.
    public Client onClientWantsToStartStreaming(Client sender, Stream stream)
    {
        String functionName = "onClientWantsToStartStreaming";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientWantsToStartStreaming)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default accepts the stream on the sender object itself.
            sender.setStreamAccepted(true);
            return sender;
        }

        Client ret = new Client();
        // write request
        Logger.log("Request:");
        infoAboutClient(sender);
        infoAboutStream(stream);

        try
        {
            // set cookie
            setCookie(sender.getCookie());

            // call web service function
            ret = service.onClientWantsToStartStreaming(sender, stream);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutClient(ret);
        return ret;
    }


    // Event client wants to play stream.
    public Client onClientWantsToPlayStream(Client sender, Stream stream)
    {
        String functionName = "onClientWantsToPlayStream";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientWantsToPlayStream)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // Like the start-streaming default, play requests are always accepted when the service
            // does not implement this function.
            sender.setStreamAccepted(true);
            return sender;
        }

        Client ret = new Client();
        // write request
        Logger.log("Request:");
        infoAboutClient(sender);
        infoAboutStream(stream);

        try
        {
            // set cookie
            setCookie(sender.getCookie());

            // call web service function
            ret = service.onClientWantsToPlayStream(sender, stream);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutClient(ret);
        return ret;
    }


    // Event client stopped streaming.
    public void onClientStoppedStreaming(Client sender, Stream stream)
    {
        String functionName = "onClientStoppedStreaming";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientStoppedStreaming)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        // write request
        Logger.log("Request:");
        infoAboutClient(sender);
        infoAboutStream(stream);

        try
        {
            // set cookie
            setCookie(sender.getCookie());

            // call web service function
            service.onClientStoppedStreaming(sender, stream);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }


    // Event client stopped playing stream.
    public void onClientStoppedPlayingStream(Client sender, Stream stream)
    {
        String functionName = "onClientStoppedPlayingStream";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientStoppedPlayingStream)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        // write request
        Logger.log("Request:");
        infoAboutClient(sender);
        infoAboutStream(stream);

        try
        {
            // set cookie
            setCookie(sender.getCookie());

            // call web service function
            service.onClientStoppedPlayingStream(sender, stream);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }


    // Check connected clients; the service returns the resulting array.
    public Client[] onCheckClients(Client[] clients)
    {
        String functionName = "onCheckClients";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onCheckClients)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default returns the same array, so the caller sees no changes.
            return clients;
        }

        Client[] ret = new Client[0];
        // write request
        Logger.log("Request:");
        // Logging the request throws NullPointerException before the call if clients is null.
        infoAboutClients(clients);

        try
        {
            // call web service function
            ret = service.onCheckClients(clients);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        // A null array returned by the service is logged as "null".
        if (ret == null)
        {
            Logger.log("null");
        }
        else
        {
            infoAboutClients(ret);
        }
        return ret;
    }


    // Event universal call.
    public Client[] onUniversalCall(Client[] clients, String senderName, String eventName, String value)
    {
        String functionName = "onUniversalCall";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onUniversalCall)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default ignores senderName, eventName and value and returns the clients
            // unchanged.
            return clients;
        }

        Client[] ret = new Client[0];
        // write request
        Logger.log("Request:");
        infoAboutClients(clients);

        Logger.log("  senderName:");
        Logger.log("    " + senderName);
        Logger.log();

        Logger.log("  eventName:");
        Logger.log("    " + eventName);
        Logger.log();

        Logger.log("  value:");
        Logger.log("    " + value);
        Logger.log();

        try
        {
            // call web service function
            ret = service.onUniversalCall(clients, senderName, eventName, value);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        if (ret == null)
        {
            Logger.log("null");
        }
        else
        {
            infoAboutClients(ret);
        }
        return ret;
    }


    // Event client send private message.
    public Client onClientSendMessage(Client sender, String toClientUID, String color, String message)
    {
        String functionName = "onClientSendMessage";
        Logger.func(functionName);

        // using default function, if function is not implemented
        if (!implemenatationStatus.onClientSendMessage)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            // The local default encodes the private message into the sender's chatText. Fields are
            // joined with "~~" and the record ends with "~!~". This overwrites any existing
            // chatText rather than appending to it.
            sender.setChatText("TextMessage~~" + "fromClientUID=" + sender.getUID() + "~~" + "fromClientNickName=" + sender.getNickname() + "~~" + "toClientUID=" + toClientUID + "~~" + "color=" + color + "~~" + "message=" + message + "~!~");
            return sender;
        }

        Client ret = new Client();
        // write request
        Logger.log("Request:");
        infoAboutClient(sender);

        Logger.log("  toUID:");
        Logger.log("    " + toClientUID);
        Logger.log();

        Logger.log("  color");
        Logger.log("    " + color);
        Logger.log();

        Logger.log("  message:");
        Logger.log("    " + message);
        Logger.log();

        try
        {
            // set cookie
            setCookie(sender.getCookie());

            // call web service function
            ret = service.onClientSendMessage(sender, toClientUID, color, message);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutClient(ret);
        return ret;
    }



    // Chat room functions

    // Chat room was created.
    public ChatRoom onChatRoomCreated(ChatRoom room)
    {
        String functionName = "onChatRoomCreated";
        Logger.func(functionName);

        // using default function, if function is not implemented
        if (!implemenatationStatus.onChatRoomCreated)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return room;
        }

        ChatRoom ret = new ChatRoom();

        // write request
        Logger.log("Request:");
        infoAboutChatRoom(room);

        try
        {
            // call web service function
            ret = service.onChatRoomCreated(room);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        infoAboutChatRoom(ret);
        return ret;
    }


    // Check created chat rooms; the service returns the resulting array.
    public ChatRoom[] onCheckChatRooms(ChatRoom[] rooms)
    {
        String functionName = "onCheckChatRooms";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onCheckChatRooms)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return rooms;
        }

        // Replaced by the service result. When the call fails, null is returned rather than an
        // empty array.
        ChatRoom[] ret = new ChatRoom[0];
        // write request
        Logger.log("Request:");
        infoAboutChatRooms(rooms);

        try
        {
            // call web service function
            ret = service.onCheckChatRooms(rooms);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return null;
        }

        // write response
        Logger.log("Response:");
        // A null array returned by the service is logged as "null".
        if (ret == null)
        {
            Logger.log("null");
        }
        else
        {
            infoAboutChatRooms(ret);
        }
        return ret;
    }


    // Chat room was closed.
    public void onChatRoomClosed(ChatRoom room)
    {
        String functionName = "onChatRoomClosed";
        Logger.func(functionName);
     
        // using default function, if function is not implemented
        if (!implemenatationStatus.onChatRoomClosed)
        {
            Logger.info("Using default implementation, because getImplementedFunctions said that \"" + functionName + "\" is not implemented.");
            return;
        }

        // write request
        Logger.log("Request:");
        infoAboutChatRoom(room);

        try
        {
            // call web service function
            service.onChatRoomClosed(room);
        }
        catch(Exception err)
        {
            Logger.error("Error in " + functionName + ".", err);
            return;
        }

        // write response
        Logger.log("Response:");
        Logger.log("    void");
    }
}
