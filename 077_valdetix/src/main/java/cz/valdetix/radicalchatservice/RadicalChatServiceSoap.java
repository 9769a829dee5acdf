/*
 * Declares the remote operations of the chat web service: two informational calls returning
 * strings, start and stop notifications for the application, and hooks for client connection,
 * streaming, messaging, generic events and the chat-room lifecycle. Every operation can throw
 * RemoteException. The hooks that return a value return Client, ChatRoom or arrays of them, and
 * the others return nothing.
 */
package cz.valdetix.radicalchatservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RadicalChatServiceSoap extends Remote {
    public String getAPICode() throws RemoteException;
    public String getImplementedFunctions() throws RemoteException;
    public void onApplicationStarted() throws RemoteException;
    public void onApplicationStopped() throws RemoteException;
    public Client onClientWantsToConnect(Client client) throws RemoteException;
    public Client onClientConnectionWasAccepted(Client client) throws RemoteException;
    public void onClientConnectionWasRejected(Client client) throws RemoteException;
    public ChatRoom onClientDisconnected(Client client, ChatRoom chatRoom) throws RemoteException;
    public Client onClientWantsToStartStreaming(Client client, Stream streamInfo) throws RemoteException;
    public void onClientStoppedStreaming(Client client, Stream streamInfo) throws RemoteException;
    public Client onClientWantsToPlayStream(Client client, Stream streamInfo) throws RemoteException;
    public void onClientStoppedPlayingStream(Client client, Stream streamInfo) throws RemoteException;
    public Client[] onCheckClients(Client[] client) throws RemoteException;
    public Client onClientSendMessage(Client clientFrom, String toUID, String color, String message) throws RemoteException;
    public Client[] onUniversalCall(Client[] clients, String senderName, String eventName, String value) throws RemoteException;
    public ChatRoom onChatRoomCreated(ChatRoom chatRoom) throws RemoteException;
    public ChatRoom[] onCheckChatRooms(ChatRoom[] chatRooms) throws RemoteException;
    public void onChatRoomClosed(ChatRoom chatRoom) throws RemoteException;
}
