/*
 * Records which of a fixed set of event names a text mentions. Every flag starts false, and
 * loadFromString turns on each one whose name occurs anywhere in the given string.
 */
package cz.valdetix.radicalchat;

public class ImplementationStatus {
	/**
	 * The flags are public, and this class only ever sets them to true; nothing here clears them.
	 */
	public boolean onApplicationStarted = false;
	public boolean onApplicationStopped = false;
	public boolean onClientWantsToConnect = false;
	public boolean onClientConnectionWasAccepted = false;
	public boolean onClientConnectionWasRejected = false;
	public boolean onClientDisconnected = false;
	public boolean onClientWantsToStartStreaming = false;
	public boolean onClientStoppedStreaming = false;
	public boolean onClientWantsToPlayStream = false;
	public boolean onClientStoppedPlayingStream = false;
	public boolean onCheckClients = false;
	public boolean onClientSendMessage = false;
	public boolean onUniversalCall = false;
	public boolean onChatRoomCreated = false;
	public boolean onCheckChatRooms = false;
	public boolean onChatRoomClosed = false;

	/**
	 * Matching is by substring, so order and separators do not matter:
	 * onCheckClients,onApplicationStarted sets exactly those two flags. Flags already true stay
	 * true, so repeated calls accumulate. An empty string changes nothing, and a null value throws
	 * NullPointerException at the first indexOf.
	 */
	public void loadFromString(String value) {
		if (value.indexOf("onApplicationStarted") > -1) { onApplicationStarted = true; }
		if (value.indexOf("onApplicationStopped") > -1) { onApplicationStopped = true; }
		if (value.indexOf("onClientWantsToConnect") > -1) { onClientWantsToConnect = true; }
		if (value.indexOf("onClientConnectionWasAccepted") > -1) { onClientConnectionWasAccepted = true; }
		if (value.indexOf("onClientConnectionWasRejected") > -1) { onClientConnectionWasRejected = true; }
		if (value.indexOf("onClientDisconnected") > -1) { onClientDisconnected = true; }
		if (value.indexOf("onClientWantsToStartStreaming") > -1) { onClientWantsToStartStreaming = true; }
		if (value.indexOf("onClientStoppedStreaming") > -1) { onClientStoppedStreaming = true; }
		if (value.indexOf("onClientWantsToPlayStream") > -1) { onClientWantsToPlayStream = true; }
		if (value.indexOf("onClientStoppedPlayingStream") > -1) { onClientStoppedPlayingStream = true; }
		if (value.indexOf("onCheckClients") > -1) { onCheckClients = true; }
		if (value.indexOf("onClientSendMessage") > -1) { onClientSendMessage = true; }
		if (value.indexOf("onUniversalCall") > -1) { onUniversalCall = true; }
		if (value.indexOf("onChatRoomCreated") > -1) { onChatRoomCreated = true; }
		if (value.indexOf("onCheckChatRooms") > -1) { onCheckChatRooms = true; }
		if (value.indexOf("onChatRoomClosed") > -1) { onChatRoomClosed = true; }
	}
}
