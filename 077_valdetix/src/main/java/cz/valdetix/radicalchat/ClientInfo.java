/*
 * Holds one chat client's server-side record: a Client obtained from Service.CreateClient at
 * construction, plus an IClient, an ISharedObject, the last StreamInfo and several counters.
 * serializeToString writes the Client's fields as one "Client" record of name=value pairs.
 * deserializeFromString reads such a record back into the same Client, setting only the fields it
 * recognises.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.sharedobject.ISharedObject;

import cz.valdetix.radicalchatservice.Client;

public class ClientInfo {
	public Client client;
	public IClient wwclient;
	public ISharedObject privateso;
	public StreamInfo lastStream;
	/**
	 * The static defaults below are set when the class is initialised, before any instance exists,
	 * so this field starts at 1 and softGCCounter at 2 even though the statics are declared later;
	 * reassigning those public statics changes the start values of instances created afterwards.
	 */
	public int gcCounter = GC_COUNTER_DEFAULT_VALUE;
	public boolean softRejected = false;
	public int softGCCounter = SOFT_GC_COUNTER_DEFAULT_VALUE;
	public int defaultNextCheck = -1;

	public static int GC_COUNTER_DEFAULT_VALUE = 1;
	public static int SOFT_GC_COUNTER_DEFAULT_VALUE = 2;

	public ClientInfo() {
		client = Service.CreateClient();
	}

	/**
	 * Produces one record such as Client~~UID=7~~nickName=Bob~~...~~userFlag=x~!~, with
	 * Const.SEPARATOR between pairs and Const.NEWLINE at the end.
	 */
	public String serializeToString() {
		return (
			"Client" + Const.SEPARATOR +
			"UID=" + client.getUID() + Const.SEPARATOR +
			"nickName=" + client.getNickname() + Const.SEPARATOR +
			"roomUID=" + client.getRoomUID() + Const.SEPARATOR +
			"nextCheck=" + Integer.toString(client.getNextCheck()) + Const.SEPARATOR +
			"connected=" + Boolean.toString(client.isConnected()) + Const.SEPARATOR +
			"description=" + client.getDescription() + Const.SEPARATOR +
			"isStreaming=" + Boolean.toString(client.isIsStreaming()) + Const.SEPARATOR +
			"cookie=" + client.getCookie() + Const.SEPARATOR +
			"dispatchEventIfClientSendMessage=" + Boolean.toString(client.isDispatchEventIfClientSendChatMessage()) + Const.SEPARATOR +
			"userFlag=" + client.getUserFlag() + Const.NEWLINE
		);
	}

	public void deserializeFromString(String value) {
		String arr[] = value.split(Const.NEWLINE);
		String clientData[] = null;

		for (int i=0; i<arr.length; i++) {
			// Only the first record that starts with the Client marker is used; if there is none,
			// clientData stays null and the Client is left unchanged.
			if (arr[i].indexOf("Client" + Const.SEPARATOR) == 0) {
				clientData = arr[i].split(Const.SEPARATOR);
				break;
			}
		}
		if (clientData != null) {
			for (int i=0; i<clientData.length; i++) {
				String propertyName = "UID";
				// Matching at position 0 keeps a roomUID=... pair from being taken as UID. The
				// value is everything after the first '=', so UID=7 sets the UID to 7.
				if (clientData[i].indexOf(propertyName + "=") == 0) client.setUID(clientData[i].substring(propertyName.length() + 1));

				propertyName = "nickName";
				if (clientData[i].indexOf(propertyName + "=") == 0) client.setNickname(clientData[i].substring(propertyName.length() + 1));

				propertyName = "roomUID";
				if (clientData[i].indexOf(propertyName + "=") == 0) client.setRoomUID(clientData[i].substring(propertyName.length() + 1));

				propertyName = "userFlag";
				if (clientData[i].indexOf(propertyName + "=") == 0) {
					client.setUserFlag(clientData[i].substring(propertyName.length() + 1));
				}

				propertyName = "description";
				if (clientData[i].indexOf(propertyName + "=") == 0) client.setDescription(clientData[i].substring(propertyName.length() + 1));

				propertyName = "cookie";
				if (clientData[i].indexOf(propertyName + "=") == 0) client.setCookie(clientData[i].substring(propertyName.length() + 1));

				propertyName = "isStreaming";
				if (clientData[i].indexOf(propertyName + "=") == 0) {
				}
			}
		}
	}


}
