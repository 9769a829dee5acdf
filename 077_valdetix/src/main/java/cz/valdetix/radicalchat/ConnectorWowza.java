/*
 * Connects the streaming server's callbacks to an external chat service. Connects, disconnects,
 * chat messages, button events and streaming requests become service calls. The service answers
 * with updated client or room records, newline-separated chat text and commands, and these are
 * written into per-room and per-client shared objects. Clients are tracked in two maps, UID to
 * ClientInfo and server client id to UID, guarded by clientinfoMutex; rooms are kept in a
 * UID-to-RoomInfo map guarded by chatroomsMutex. A background thread wakes once a second to count
 * down check timers, send due clients and rooms to the service in batches, and clean up
 * disconnected or soft-rejected clients.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;

import cz.valdetix.radicalchatservice.ChatRoom;
import cz.valdetix.radicalchatservice.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs as its own thread, which a constructor starts only after the service's API code matches,
 * and also serves as the server-side Connector callback target.
 */
public class ConnectorWowza extends Thread implements Connector
{
	public Map<String, ClientInfo> clientinfos = new HashMap<String, ClientInfo>();			// client UID -> clientinfo
	public Map<Integer, String> clientids;		// wowza client id -> client UID
	Service service;
	/**
	 * Room UID to RoomInfo; entries are created in getOrCreateRoomInfo and dropped by
	 * removeUserFromRoom when a room's user count reaches 0.
	 */
	public Map<String, RoomInfo> chatrooms;
	/**
	 * Registry supplied by onAppStart; room shared objects are put into it under room UID plus
	 * ROOMSOPOSTFIX and private ones under client UID plus CLIENTSOPOSTFIX.
	 */
	ISharedObjects sharedObjects;
	/**
	 * Set true when run starts and false by stopRunning; the loop rechecks it only between
	 * one-second passes.
	 */
	private boolean isRunning;
	
	/**
	 * Short names for the long boolean flag lists passed to service.copyClient and
	 * service.copyChatRoom.
	 */
	public static boolean T = true;
	public static boolean F = false;
	
	private Mutex clientinfoMutex;		// guards access to clientinfos
	private Mutex chatroomsMutex;	// guards access to chatrooms
	
	/**
	 * Uses an empty service address. If the API code does not match or any step throws, the
	 * connector is marked stopped and the thread is never started, so no periodic checks happen.
	 */
	public ConnectorWowza()
	{
		clientids = new HashMap<Integer, String>();
		chatrooms = new HashMap<String, RoomInfo>();
		clientinfoMutex = new Mutex("clientinfo");
		chatroomsMutex = new Mutex("chatrooms");
		try
		{
			service = new Service("");
			if (testAPICode() == false)
			{
				Logger.info("Service API code is wrong.");
				stopRunning();
				return;
			}
			// Loads which service functions are implemented before the loop can start calling
			// them.
			service.implemenatationStatus.loadFromString(service.getImplementedFunctions());
			start();
		}
		catch (Exception err)
		{
			Logger.error("Error during creating connection to the web service. Something is wrong with your web service.");
			stopRunning();
		}
	}
	
	/**
	 * Same setup as the default constructor, but against the given service URL.
	 */
	public ConnectorWowza(String serviceURL)
	{
		clientids = new HashMap<Integer, String>();
		chatrooms = new HashMap<String, RoomInfo>();
		clientinfoMutex = new Mutex("clientinfo");
		chatroomsMutex = new Mutex("chatrooms");
		try
		{
			service = new Service(serviceURL);
			if (testAPICode() == false)
			{
				Logger.error("Service API code is wrong.");
				stopRunning();
				return;
			}
			service.implemenatationStatus.loadFromString(service.getImplementedFunctions());
			start();
		}
		catch (Exception err)
		{
			Logger.error("Error during creating service.");
			stopRunning();
		}
	}
	
	/**
	 * Requires the exact string that getAPICode below also returns; any other text fails, and a
	 * null answer throws, which both constructors catch as a failure.
	 */
	public boolean testAPICode()
	{
		String s = service.getAPICode();
		return (s.equals("RadicalChat 1.0.0"));
	}
	
	/**
	 * True for null or the empty string; a whitespace-only string counts as present.
	 */
	public boolean isStringNull(String value)
	{
		if (value == null || value.isEmpty()) return true;
		return false;
	}
	
	/**
	 * Takes the last element of the call's parameter list as the payload; with two entries,
	 * function name then data, it reads index 1.
	 */
	public String getStringParamForCalledFunction(AMFDataList params)
	{
		// prvni parametr je function name
		return params.get(params.size()-1).getValue().toString();
	}
	
	/**
	 * Unsynchronized lookup by service-side UID; null when the UID is not tracked.
	 */
	public ClientInfo getClientInfo(String UID)
	{
		return clientinfos.get(UID);
	}
	
	/**
	 * Two-step lookup, server id to UID and then UID to ClientInfo. An unknown id gives a null
	 * UID, and HashMap.get(null) then returns null because no null key is ever stored.
	 */
	public ClientInfo getClientInfo(int ID)
	{
		return clientinfos.get(clientids.get(ID));
	}
	
	/**
	 * Registers the client in both maps under clientinfoMutex. It also restricts the client's
	 * shared-object access to its room path and its own private path. Both maps must be filled
	 * together, or the id-based lookups in the callbacks would miss the client.
	 */
	public boolean addClient(ClientInfo clientinfo)
	{   
		clientinfoMutex.lock();
		try
		{
			clientinfos.put(clientinfo.client.getUID(), clientinfo);
			clientids.put(clientinfo.wwclient.getClientId(), clientinfo.client.getUID());

	        // Shared object read & write access: roomUID/;clientUID/
			clientinfo.wwclient.setSharedObjectReadAccess(clientinfo.client.getRoomUID()+Const.PATHSEPARATOR+";"+clientinfo.client.getUID()+Const.PATHSEPARATOR);
			clientinfo.wwclient.setSharedObjectWriteAccess(clientinfo.client.getRoomUID()+Const.PATHSEPARATOR+";"+clientinfo.client.getUID()+Const.PATHSEPARATOR);
			// Streams are limited to the room prefix, which matches the stream names that
			// onClientStoppedPlayingStream expects: room UID, separator, streamer UID.
			clientinfo.wwclient.setStreamReadAccess(clientinfo.client.getRoomUID()+Const.PATHSEPARATOR);
			clientinfo.wwclient.setStreamWriteAccess(clientinfo.client.getRoomUID()+Const.PATHSEPARATOR);
		}
		finally
		{
			clientinfoMutex.release();
		}
		return true;
	}
	
	/**
	 * Undoes onConnect for one client: it releases the private shared object, drops the client
	 * from both maps and takes it out of its room, which may close the room. The run loop calls it
	 * while holding clientinfoMutex, and removeUserFromRoom then takes chatroomsMutex, so locks
	 * are taken in the order clients, then rooms.
	 */
	public void removeClient(String UID)
	{
		ClientInfo ci = getClientInfo(UID);
		// The lock is held around release, which pairs with the acquire done when the client
		// connected.
		ci.privateso.lock();
		try
		{
			ci.privateso.release();
		}
		finally
		{
			ci.privateso.unlock();
		}
		clientids.remove(ci.wwclient.getClientId());
		clientinfos.remove(UID);
		removeUserFromRoom(getRoomInfo(ci.client.getRoomUID()), ci);
	}
	
	/**
	 * Soft rejection only sets a flag. Request handlers then ignore the client, and the run loop
	 * hard-rejects it once softGCCounter runs out.
	 */
	public void rejectClient(ClientInfo ci)
	{
		ci.softRejected = true;
	}

	/**
	 * Hard rejection: refuses the connection at the server and marks the server client for
	 * shutdown; null is ignored.
	 */
	public void rejectClientNow(IClient wwclient)
	{
		if (wwclient != null)
		{
			wwclient.rejectConnection();
			wwclient.setShutdownClient(true);
		}
	}
	
	/**
	 * Appends one serialized skin command to the SKIN queue. The current array is loaded into a
	 * StringQueue, extended and written back, all under the object's lock so that concurrent
	 * appends are not lost. Failures are logged, not thrown.
	 */
	private void updateSkinObject(ISharedObject so, Command skinObject, boolean isChatRoom)
	{
		if (so == null || skinObject == null || skinObject.commandName.length() < 1)
		{
			Logger.warn("Cannot send skinObject into shared object.");
			return;
		}
		so.lock();
		try
		{
			StringQueue sq = new StringQueue();
			sq.assign(so.getProperty(Const.SKIN));
			sq.addString(skinObject.serializeToString());
			so.setProperty(Const.SKIN, sq.getAMFDataArray());
		}
		catch (Exception err)
		{
			Logger.error("Error during filling shared object.", err);
		}
		finally
		{
			so.unlock();
		}
	}
	
	/**
	 * Same read-append-write pattern as updateSkinObject, on the COMMANDS property. Here
	 * exceptions reach the caller, and processCommands logs them.
	 */
	private void sendCommandIntoSharedObject(ISharedObject so, Command command, boolean isChatRoom)
	{
		if (so == null || command == null || command.commandName.length() < 1)
		{
			Logger.warn("Cannot send command into shared object.");
			return;
		}
		so.lock();
		try
		{
			StringQueue sq = new StringQueue();
			sq.assign(so.getProperty(Const.COMMANDS));
			sq.addString(command.serializeToString());
			so.setProperty(Const.COMMANDS, sq.getAMFDataArray());
		}
		finally
		{
			so.unlock();
		}
	}
	
	/**
	 * Applies newline-separated serialized commands. Each command targets a client or a room,
	 * chosen by isRoomCommand and looked up by clientRoomUID, and the other lookup stays null. So
	 * a room-level STOPSTREAMING or REJECTCONNECTION does nothing, and CLOSEROOM acts only for
	 * room commands. Unknown names and unknown targets are skipped silently.
	 */
	public void processCommands(String commands)
	{
		if (commands == null || commands.trim().length() < 1) return;
		String[] cmdarray = commands.split(Const.NEWLINE);
		for (int a = 0; a < cmdarray.length; a++)
		{
			Command command = new Command();
			command.deserializeFromString(cmdarray[a]);
			ClientInfo ci = null;
			RoomInfo ri = null;
			if (command.isRoomCommand == false)
				ci = getClientInfo(command.clientRoomUID);
			else
				ri = getRoomInfo(command.clientRoomUID);
			
			// Each command is guarded on its own, so a bad one, such as a non-numeric nextCheck
			// that makes parseInt throw, is logged and the remaining commands still run.
			try
			{
				if (command.commandName.equals(Command.COMMAND_UPDATESKINOBJECT))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						updateSkinObject(ci.privateso, command, false);
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						// Room skin updates are also stored in RoomInfo, and getDynamicSkin later
						// returns them as text, besides being pushed into the room's shared
						// object.
						ri.addSkinObjectUpdate(command);
						updateSkinObject(ri.so, command, true);
					}
				}
				else if (command.commandName.equals(Command.COMMAND_DELETEALLSKINOBJECTUPDATES))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						updateSkinObject(ci.privateso, command, false);
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						ri.deleteAllSkinObjectUpdates(command);
						updateSkinObject(ri.so, command, true);
					}
					
				}
				else if (command.commandName.equals(Command.COMMAND_OPENWEBPAGE))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						sendCommandIntoSharedObject(ci.privateso, command, false);
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						sendCommandIntoSharedObject(ri.so, command, true);
					}
				}
				else if (command.commandName.equals(Command.COMMAND_STOPSTREAMING))
				{
					if (ci != null)
					{
						sendCommandIntoSharedObject(ci.privateso, command, false);
					}
				}
				else if (command.commandName.equals(Command.COMMAND_REJECTCONNECTION))
				{
					if (ci != null)
					{
						rejectClient(ci);
					}
				}
				else if (command.commandName.equals(Command.COMMAND_CLOSEROOM))
				{
					if (ri != null)
					{
						closeRoom(ri);
					}
					
				}
				else if (command.commandName.equals(Command.COMMAND_SETNEXTCHECK))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						// A missing nextCheck parameter gives -1; on the next tick the run loop
						// decrements it to -2 and then resets it to defaultNextCheck-1.
						ci.client.setNextCheck(Integer.parseInt(Const.getCommandParam("nextCheck", command.commandParams, "-1"))); 
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						ri.room.setNextCheck(Integer.parseInt(Const.getCommandParam("nextCheck", command.commandParams, "-1"))); 
					}
					
				}
				else if (command.commandName.equals(Command.COMMAND_SETDEFAULTNEXTCHECK))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						// Sets the period used once nextCheck goes negative. Values below 2,
						// including the -1 default, never bring nextCheck to 0: with 1 it is reset
						// to 0, decremented to -1 on the next tick and reset again, so the client
						// is never checked.
						ci.defaultNextCheck = Integer.parseInt(Const.getCommandParam("defaultNextCheck", command.commandParams, "-1")); 
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						// Same rule for rooms: defaultNextCheck must be at least 2 for the room's
						// periodic checks to fire.
						ri.defaultNextCheck = Integer.parseInt(Const.getCommandParam("defaultNextCheck", command.commandParams, "-1")); 
					}
				}
				else if (command.commandName.equals(Command.COMMAND_SETDESCRIPTION))
				{
					if (command.isRoomCommand == false && ci != null)
					{
						ci.client.setDescription(Const.getCommandParam("description", command.commandParams, ""));
					}
					else if (command.isRoomCommand == true && ri != null)
					{
						ri.room.setDescription(Const.getCommandParam("description", command.commandParams, "")); 
					}
				}
			}
			catch (Exception err)
			{
				Logger.error("Stream server error during proccessing command in processCommands.\nCommand is "+command.commandName+".\n"+"Command params are "+command.commandParams, err);
			}
		}
	}
	
	/**
	 * Adds the room without locking; its caller here, getOrCreateRoomInfo, holds chatroomsMutex.
	 */
	public boolean addRoom(RoomInfo value)
	{
		chatrooms.put(value.room.getUID(), value);
		Logger.info("Room "+value.room.getUID()+" was created.");
		return true;
	}
	
	public RoomInfo getRoomInfo(String UID)
	{
		return chatrooms.get(UID);
	}
	
	/**
	 * Returns the room for UID, creating it on first use. The unlocked lookup is repeated under
	 * chatroomsMutex so that two connects to the same new room create it once. Creation asks the
	 * service for initial room data, builds the room shared object with an empty user list and
	 * empty CHAT, COMMANDS and SKIN queues, registers the room, then applies any chat text and
	 * commands the service returned. After an exception the map is read again, so the caller may
	 * still get null.
	 */
	public RoomInfo getOrCreateRoomInfo(String UID)
	{	
		RoomInfo ri = getRoomInfo(UID);
		if (ri != null)
			return ri;
		else
		{
			try
			{
				chatroomsMutex.lock();
				try
				{
					ri = getRoomInfo(UID);
					if (ri != null)
						return ri;
					ri = new RoomInfo();
					ri.room = Service.CreateRoom();
					ri.room.setUID(UID);
					
					ChatRoom result = service.onChatRoomCreated(ri.room);
					service.copyChatRoom(result, ri.room, T, T, T, T, F, F);
					// vytvorit shared object, naplnit korenove hodnoty
					ri.so = new SharedObject(ri.room.getUID()+Const.ROOMSOPOSTFIX);
					// Relies on sharedObjects set by onAppStart; the name is room UID plus
					// ROOMSOPOSTFIX.
					sharedObjects.put(ri.room.getUID()+Const.ROOMSOPOSTFIX, ri.so);
					
					ri.so.lock();
					try
					{
						// Paired with the release in removeUserFromRoom when the last user leaves.
						ri.so.acquire();
						ri.so.setProperty(Const.USERSLIST, "");
						StringQueue sq = new StringQueue();
						sq.create(Const.MESSAGESBUFFERMAXSIZE);
						ri.so.setProperty(Const.CHAT, sq.getAMFDataArray());
						sq = new StringQueue();
						sq.create(Const.COMMANDSBUFFERMAXSIZE);
						ri.so.setProperty(Const.COMMANDS, sq.getAMFDataArray());
						sq = new StringQueue();
						sq.create(Const.SKINOBJECTSBUFFERMAXSIZE);
						ri.so.setProperty(Const.SKIN, sq.getAMFDataArray());
					}
					finally
					{
						ri.so.unlock();
					}
					// The room goes into the map before the service's commands are processed, so
					// room commands aimed at this UID can find it.
					addRoom(ri);
					if (result != null)
					{
						// result may contain text messages and commands
						processTextMessages(ri, result.getChatText());
						processCommands(result.getCommands());
					}
				}
				finally
				{
					chatroomsMutex.release();
				}
			}
			catch (Exception e)
			{
				Logger.error("Stream server error in getOrCreateRoomInfo.", e);
				ri = getRoomInfo(UID);
			}
		}
		return ri;
	}

	/**
	 * Adds value to the room's user count under chatroomsMutex (a negative value subtracts); any
	 * exception is swallowed.
	 */
	public void increaseUsersCountInRoomInfo(RoomInfo ri, int value)
	{
		try
		{
			chatroomsMutex.lock();
			try
			{
				ri.room.setUsersCount(ri.room.getUsersCount() + value);
			}
			finally
			{
				chatroomsMutex.release();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Counts the user in and appends their serialized record to the room's shared USERSLIST
	 * string; null arguments are ignored.
	 */
	public void addUserToRoom(RoomInfo ri, ClientInfo user)
	{
		if (ri == null || user == null)
			return;
		try
		{
			chatroomsMutex.lock();
			try
			{
				ri.room.setUsersCount(ri.room.getUsersCount()+1);
				ri.so.lock();
				String users = (String)ri.so.getProperty(Const.USERSLIST).getValue();
				ri.so.setProperty(Const.USERSLIST, users+user.serializeToString());
				ri.so.unlock();
			}
			finally
			{
				chatroomsMutex.release();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rewrites one client's USERSLIST entry in place, for example after it starts streaming. Lines
	 * are matched on SEPARATOR, "UID=", the UID and SEPARATOR again, so for UID abc a line for
	 * abcd does not match because of the trailing separator. Only the shared object's lock is held
	 * here, not chatroomsMutex.
	 */
	public void updateUserInRoom(RoomInfo ri, ClientInfo ci)
	{
		if (ri == null || ci == null)
			return;
		ri.so.lock();
		String users = (String)ri.so.getProperty(Const.USERSLIST).getValue();
		String[] usersarr = users.split(Const.NEWLINE);
		String newUsers = "";
		String key = Const.SEPARATOR+"UID="+ci.client.getUID()+Const.SEPARATOR;
		for (String u: usersarr)
		{
			if (u.indexOf(key) == -1)
				newUsers += u + Const.NEWLINE;
			else
				newUsers += ci.serializeToString();
		}
		ri.so.setProperty(Const.USERSLIST, newUsers);
		ri.so.unlock();
	}
	
	/**
	 * Reverses addUserToRoom: decrements the count and drops every USERSLIST line that contains
	 * the client's UID key. When the count reaches 0, the room's shared object is released, the
	 * service is told the room closed, and the room leaves the map, so the next connect to that
	 * UID creates it afresh.
	 */
	public void removeUserFromRoom(RoomInfo ri, ClientInfo ci)
	{
		if (ri == null || ci == null)
			return;
		try
		{
			chatroomsMutex.lock();
			try
			{
				ri.room.setUsersCount(ri.room.getUsersCount()-1);
				ri.so.lock();
				String users = (String)ri.so.getProperty(Const.USERSLIST).getValue();
				String[] usersarr = users.split(Const.NEWLINE);
				String newUsers = "";
				String key = Const.SEPARATOR+"UID="+ci.client.getUID()+Const.SEPARATOR;
				for (String u: usersarr)
				{
					if (u.indexOf(key) == -1)
						newUsers += u + Const.NEWLINE;
				}
				ri.so.setProperty(Const.USERSLIST, newUsers);
				ri.so.unlock();
				
				Logger.info("Clients count:"+Integer.toString(ri.room.getUsersCount())+" in room \""+ri.room.getRoomName()+"\".");
	
				// With two users, for example, the second removal takes the count from 1 to 0 and
				// tears the room down.
				if (ri.room.getUsersCount() == 0)
				{
					ri.so.lock();
					try
					{
						ri.so.release();
					}
					finally
					{
						ri.so.unlock();
					}
					service.onChatRoomClosed(ri.room);
					chatrooms.remove(ri.room.getUID());
				}
			}
			catch (Exception err)
			{
				Logger.error("Stream server error in removeUserFromRoom.", err);
			}
			finally
			{
				chatroomsMutex.release();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Marks the room closed, which stops the run loop from scheduling its checks, and soft-rejects
	 * every tracked client whose room UID matches. No client is removed here.
	 */
	public void closeRoom(RoomInfo ri)
	{
		Logger.info("Forcefully closing room \""+ri.room.getUID()+"\"");
		ri.room.setRoomClosed(true);
		
        Iterator it = clientinfos.entrySet().iterator();
		while (it.hasNext())
		{
		       Map.Entry pairs = (Map.Entry)it.next();
		       ClientInfo ci = (ClientInfo)pairs.getValue();
		       if (ci != null)
		       {
		    	   if (ci.client.getRoomUID().equals(ri.room.getUID()))
		    	   {
		    		   rejectClient(ci);
		    	   }
		       }
		}
	}
	
	/**
	 * Appends a serialized message to the CHAT queue of the given shared object; empty messages
	 * are dropped.
	 */
	private void sendTextMessageIntoSharedObject(ISharedObject so, TextMessage message)
	{
		if (so == null || message == null || message.message.length() < 1)
		{
			return;
		}
		so.lock();
		try
		{
			StringQueue sq = new StringQueue();
			sq.assign(so.getProperty(Const.CHAT));
			sq.addString(message.serializeToString());
			so.setProperty(Const.CHAT, sq.getAMFDataArray());
		}
		finally
		{
			so.unlock();
		}
	}
	
	/**
	 * Routes newline-separated serialized messages sent for a client. Messages addressed to
	 * Const.ALL go to the sender's room chat, and all others go to the addressee's private shared
	 * object. A message to an unknown UID, or to ALL when the room is gone, is dropped.
	 */
	public void processTextMessages(ClientInfo sender, String value)
	{
		if (sender == null || value == null || value.trim().length() < 1)
		{
			return;
		}
		String[] arr = value.split(Const.NEWLINE);		
		TextMessage[] message = new TextMessage[arr.length];
		for (int a = 0; a < arr.length; a++)
		{
			message[a] = new TextMessage();
			message[a].deserializeFromString(arr[a]);
		}
		RoomInfo ri = getRoomInfo(sender.client.getRoomUID());
		
		for (int a = 0; a < message.length; a++)
		{
			if (message[a].toClientUID.equals(Const.ALL) && ri != null)		// if message was sent to Const.ALL and room exists
			{
				sendTextMessageIntoSharedObject(ri.so, message[a]);
			}
			else
			{
				ClientInfo clientTo = getClientInfo(message[a].toClientUID);
				if (clientTo != null)	// if message was sent to another client and this client exists
				{
					sendTextMessageIntoSharedObject(clientTo.privateso, message[a]);
				}
			}
		}
	}
	
	/**
	 * Room-side variant: only messages addressed to Const.ALL are delivered, and private messages
	 * in room data are ignored.
	 */
	public void processTextMessages(RoomInfo ri, String value)
	{
		if (ri == null || value == null || value.trim().length() < 1)
		{
			return;
		}
		String[] arr = value.split(Const.NEWLINE);		
		TextMessage[] message = new TextMessage[arr.length];
		for (int a = 0; a < arr.length; a++)
		{
			message[a] = new TextMessage();
			message[a].deserializeFromString(arr[a]);
		}
		
		for (int a = 0; a < message.length; a++)
		{
			if (message[a].toClientUID.equals(Const.ALL))		// if message was sent to Const.ALL
			{
				sendTextMessageIntoSharedObject(ri.so, message[a]);
			}
		}
	}
	
	/**
	 * Applies the service's returned client records under clientinfoMutex, matching each one by
	 * UID; null entries and UIDs no longer tracked are skipped.
	 */
	public void updateArrayOfClients(Client[] newClients)
	{
		if (newClients == null) return;
		clientinfoMutex.lock();
		try
		{
			for (Client client: newClients)
			{
				if (client != null)
				{
					ClientInfo ci = getClientInfo(client.getUID());
					if (ci != null)
					{
						onAfterCheckClients(ci, client);
					}
				}
			}
		}
		finally
		{
			clientinfoMutex.release();
		}
	}
 
	// vlakno
	@Override
	public void run()
	{
		// Each pass saves the log, sleeps one second, then handles clients and then rooms.
		// Counters are updated and due items collected under the matching mutex, and the service
		// is called with the batch after that lock is released. An interrupt during the sleep ends
		// the loop; other exceptions are logged and the next pass goes on.
		isRunning = true;
		while (isRunning)		// Hlavni smycka vlakna
		{
			try
			{
				Logger.save();

				try
				{
					Thread.currentThread().sleep(1000);		// vteriny
				}
				catch (InterruptedException ie)
				{
					stopRunning();
					return;
				}
				
				List<Client> clientsList = new ArrayList<Client>();
				List<Client> clientsToRemove = new ArrayList<Client>();
				clientinfoMutex.lock();
				try
				{
					Iterator it = clientinfos.entrySet().iterator();
					
			        while (it.hasNext())
			        {
				       Map.Entry pairs = (Map.Entry)it.next();
				       ClientInfo ci = (ClientInfo)pairs.getValue();
				       // nextCheck drops by one on every pass for every client. With
				       // defaultNextCheck 5, a negative value is reset to 4 and then counts 3, 2,
				       // 1, 0, and at 0 the client is checked. The next pass makes it -1 and
				       // resets it to 4, so checks come every 5 seconds.
				       ci.client.setNextCheck(ci.client.getNextCheck()-1);
				       if (ci.wwclient.isConnected() == false)		// pokud klient neni pripojen, dekrementuj jeho GC countdown
				       {
				    	   Logger.info("Client \""+ci.client.getUID()+"\" is no longer connected "+Integer.toString(ci.wwclient.getClientId())+" counting down "+Integer.toString(ci.gcCounter));
				    	   // gcCounter is how many passes a disconnected client is kept; at 0 or
				    	   // below it is queued for removal.
				    	   ci.gcCounter--;
				    	   if (ci.gcCounter <= 0)
				    	   {
				    		   clientsToRemove.add(ci.client);
				    	   }
				       }
				       else
				       {
				    	   // A connected but soft-rejected client gets no service checks; after
				    	   // softGCCounter passes it is hard-rejected at the server.
				    	   if (ci.softRejected)
				    	   {
				    		   ci.softGCCounter--;
				    		   if (ci.softGCCounter <= 0)
				    		   {
				    			   rejectClientNow(ci.wwclient);
				    		   }
				    	   }
				    	   else
				    	   {
							   // nastavit nextCheck
							   if (ci.client.getNextCheck() == 0)	// zavolat handler
							   {
								   // A due check restores both counters to their defaults before
								   // the client is sent to the service.
								   ci.gcCounter = ClientInfo.GC_COUNTER_DEFAULT_VALUE;		// reset popisovace okamzitelneho odpojeni klienta
								   ci.softGCCounter = ClientInfo.SOFT_GC_COUNTER_DEFAULT_VALUE;		// reset popisovace odpojeni klienta
								   clientsList.add(ci.client);
							   }
							   else if (ci.client.getNextCheck() < 0)
							   {
								   ci.client.setNextCheck(ci.defaultNextCheck-1);
							   }
				    	   }
				       }
			        }
			        
			        // Free opuštěných klientů
			        if (clientsToRemove.size() > 0)
			        {
			        	// Removal waits until iteration ends, because removing from the HashMap
			        	// while iterating its entry set would throw
			        	// ConcurrentModificationException.
			        	Iterator it2 = clientsToRemove.iterator();
			        	while (it2.hasNext())
			        	{
			        		Client clientToRemove = (Client)it2.next();
			        		removeClient(clientToRemove.getUID());
			        	}
			        }
				}
				finally
				{
					clientinfoMutex.release();
				}

				// klient
		        if (clientsList.size() > 0)
		        {
		        	Client[] clients = new Client[clientsList.size()];
		        	clients = clientsList.toArray(clients);
		        	// Called outside clientinfoMutex; updateArrayOfClients takes the lock again to
		        	// apply the answers.
		        	Client[] clientsResult = service.onCheckClients(clients);
					updateArrayOfClients(clientsResult);
		        }
		        
				// chatroom
				List<ChatRoom> roomsList = new ArrayList<ChatRoom>();
				chatroomsMutex.lock();
				try
				{
					Iterator it = chatrooms.entrySet().iterator();
					
			        while (it.hasNext())
			        {
				       Map.Entry pairs = (Map.Entry)it.next();
				       
				       RoomInfo ri = (RoomInfo)pairs.getValue();
				       // Rooms follow the same countdown as clients, but closed rooms are neither
				       // checked nor reset.
				       ri.room.setNextCheck(ri.room.getNextCheck()-1);
					   if (ri.room.getNextCheck() == 0 && ri.room.isRoomClosed() == false)	// zavolat handler
					   {
						   roomsList.add(ri.room);
					   }
					   if (ri.room.getNextCheck() < 0 && ri.room.isRoomClosed() == false)
					   {
						   ri.room.setNextCheck(ri.defaultNextCheck-1);
					   }
			        }
				}
				finally
				{
					chatroomsMutex.release();
				}

		        if (roomsList.size() > 0)
		        {
					ChatRoom[] rooms = new ChatRoom[roomsList.size()];
					rooms = roomsList.toArray(rooms);
					ChatRoom[] roomsResult = new ChatRoom[0];
					// Answers for rooms are matched by UID and applied under chatroomsMutex; rooms
					// already removed from the map are skipped.
					roomsResult = service.onCheckChatRooms(rooms);
					if (roomsResult != null)
					{
						chatroomsMutex.lock();
						try
						{
							for (ChatRoom room: roomsResult)
							{
								if (room != null)
								{
									RoomInfo ri = getRoomInfo(room.getUID());
									if (ri != null)
									{
										onAfterCheckRooms(ri, room);
									}
								}
							}
						}
						finally
						{
							chatroomsMutex.release();
						}
					}
		        }
			}
			catch (Exception err)
			{
				Logger.error("Stream server error in onCheck(clients)/(rooms).", err);
			}
		}
	}

	/**
	 * Copies the service's client record onto the stored one, delivers its chat text and commands,
	 * and soft-rejects the client if the service marked it disconnected.
	 */
	public void onAfterCheckClients(ClientInfo ci, Client newClient)
	{
		service.copyClient(newClient, ci.client, T, T, T, T, F, F, F);

		processTextMessages(ci, newClient.getChatText());
		processCommands(newClient.getCommands());
		if (newClient.isConnected() == false)
			rejectClient(ci);
	}

	/**
	 * Room counterpart: copies the record, delivers room-wide messages and commands, and closes
	 * the room if the service reports it closed.
	 */
	public void onAfterCheckRooms(RoomInfo ri, ChatRoom newRoom)
	{
		service.copyChatRoom(newRoom, ri.room, T, T, T, F, F, F);
		
		processTextMessages(ri, newRoom.getChatText());
		processCommands(newRoom.getCommands());
		
		if (newRoom.isRoomClosed())
		{
			closeRoom(ri);
		}
	}
	
	// konec vlaken

	@Override
	public void stopRunning()
	{
		// Only clears the flag; the loop exits once its current pass finishes.
		isRunning = false;
	}
	
	@Override
	public boolean isRunning()
	{
		return isRunning;
	}
	
	@Override
	public String getAPICode(IClient client, RequestFunction function, AMFDataList params)
	{
		// The same string that testAPICode requires the service to report.
		return "RadicalChat 1.0.0";
	}
	
	@Override
	public String getMyInfo(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			ClientInfo ci = getClientInfo(client.getClientId());
			
			if (ci == null)
			{
				return "";
			}
			return ci.serializeToString();
		}
		catch (Exception err)
		{
			Logger.error("Stream server error in getMyInfo.", err);
			return "";
		}
	}

	/**
	 * Returns the caller's room's accumulated skin-object updates as text, or an empty string when
	 * the caller or the room is unknown, or on error.
	 */
	public String getDynamicSkin(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			ClientInfo ci = getClientInfo(client.getClientId());
			
			if (ci == null)
			{
				return "";
			}
			
			RoomInfo ri = getRoomInfo(ci.client.getRoomUID());
			if (ri == null)
			{
				return "";
			}
			return ri.getAllSkinObjectsUpdatesAsText();
			
		}
		catch (Exception err)
		{
			Logger.error("Stream server error in getDynamicSkin.", err);
			return "";
		}
	}
	
	/**
	 * Handles a chat message from a client; unknown or soft-rejected callers are ignored. The
	 * nickname in the payload is replaced by the stored one. If the client is flagged to dispatch
	 * messages, the service decides what gets delivered through its returned chat text and
	 * commands; otherwise the message is routed directly.
	 */
	@Override
	public void onClientSendTextMessage(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			ClientInfo ci = getClientInfo(client.getClientId());
			
			if (ci == null)
			{
				Logger.warn("Client does not exist, in \"onClientSendTextMessage\"");
				return;
			}
			if(ci.softRejected)
			{
				return;
			}
			
			String messageData = getStringParamForCalledFunction(params);
			TextMessage message = new TextMessage();
			message.deserializeFromString(messageData);
			message.fromClientNickName = ci.client.getNickname();		// dopsat nick
			Client result = null;
			
			if (ci.client.isDispatchEventIfClientSendChatMessage())
			{
				// Only the addressee, color and text go to the service. Its answer may rewrite the
				// client, and a disconnected answer soft-rejects it.
				result = service.onClientSendMessage(ci.client, message.toClientUID, message.color, message.message);
				if (result != null)		// discard empty result
				{
					service.copyClient(result, ci.client, T, T, T, T, F, F, F);
					processTextMessages(ci, result.getChatText());
					processCommands(result.getCommands());
					if (result.isConnected() == false)
						rejectClient(ci);
				}
			}
			else		// autosend if the service is not notified
			{
				processTextMessages(ci, message.serializeToString());
			}
			
		}
		catch (Exception err)
		{
			Logger.error("Stream server error in onClientSendTextMessage.", err);
		}
	}
	
	/**
	 * Handles button events sent as one string of up to four newline-separated parts: sender name,
	 * event name, value, and optional extra data. Splitting with limit 4 keeps newlines inside the
	 * extra data; "panel\nclick\nok" gives three parts and no extra data.
	 */
	public void onUniversalCall(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			ClientInfo ci = getClientInfo(client.getClientId());
			
			if (ci == null)
			{
				Logger.warn("Client does not exist, in \"onUniversalCall\"");
				return;
			}
			if(ci.softRejected)
			{
				return;
			}
			
			// univerzalni calli maji param: universalCallData = senderName + Const.NEWLINE + eventName + Const.NEWLINE + message + Const.NEWLINE + otherData;
			String universalCallData = getStringParamForCalledFunction(params);
			String[] arr = universalCallData.split(Const.NEWLINE, 4);
			if (arr.length < 3)
			{
				Logger.warn("Wrong incoming data in onUniversalCall.");
				return;
			}
			
			String senderName = arr[0];
			String eventName = arr[1];
			String value = arr[2];
			String otherData = "";
			if (arr.length == 4)
				otherData = arr[3];	
			
			// Only the two basic-button events are forwarded; any other event name is logged as
			// unknown.
			if (eventName.equals(Const.EVENT_BASICBUTTONCLICKED_WITHSELECTEDCLIENTS) || eventName.equals(Const.EVENT_BASICBUTTONCLICKED))
			{
				Client[] clients;
				// Extra data is a newline-separated list of serialized client records. The caller
				// always comes first; entries with UID Const.ALL, unknown UIDs and soft-rejected
				// clients are left out.
				if (otherData.length() > 0)
				{
					List<Client> clientsList = new ArrayList<Client>();
					clientsList.add(ci.client);
					
					String[] serializedClients = otherData.split(Const.NEWLINE);
					for(int a = 0; a < serializedClients.length; a++)
					{
						ClientInfo selectedClient = new ClientInfo();
						selectedClient.deserializeFromString(serializedClients[a]);
						if (selectedClient.client.getUID().equals(Const.ALL) == false)
						{
							selectedClient = getClientInfo(selectedClient.client.getUID());
							if (selectedClient == null) continue;		// client does not exist
							if (selectedClient.softRejected) continue;	// client won't be hard rejected yet(ie. removed from service)
							clientsList.add(selectedClient.client);
						}
					}
					 
					clients = new Client[0];
					clients = clientsList.toArray(clients);
				}
				else
				{
					// naplnit pole clients jednim prvkem
					clients = new Client[1];
					clients[0] = ci.client;
				}
				// The returned records are applied as in a periodic check, so their messages and
				// commands are delivered.
				Client[] clientsResult = service.onUniversalCall(clients, senderName, eventName, value);
				updateArrayOfClients(clientsResult);
				return;
			}
			Logger.warn("Unknown event in onUniversalCall.");
		}
		catch (Exception err)
		{
			Logger.error("Stream server error in onUniversalCall.", err);
		}
	}

@Override
public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params) {}

/**
 * Must run before any client connects: it stores the server's shared-object registry that room and
 * client creation write into, then tells the service the application started.
 */
@Override
public void onAppStart(IApplicationInstance appInstance)
{
	try
	{
		Logger.info(Const.RADICALCHATVERSION+", subversion: "+Const.RADICALCHATSUBVERSION);
		sharedObjects = appInstance.getSharedObjects(false);
		service.onApplicationStarted();
		Logger.save();
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onApplicationStarted.", err);
	}
}

/**
 * Notifies the service, then stops the check loop; tracked clients and rooms are left as they are.
 */
@Override
public void onAppStop(IApplicationInstance appInstance)
{
	try
	{
		service.onApplicationStopped();
		stopRunning();
		Logger.save();
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onApplicationStopped.", err);
	}
}

/**
 * Admits a new connection. The payload is a serialized client record, and the server's own values
 * for IP and player version replace whatever it carried. An empty UID, a UID already tracked, or
 * an empty room UID leads to immediate hard rejection. Otherwise the room is found or created, the
 * service is asked, and the client joins the room's user list. It then gets a private shared
 * object and is registered in both maps before the service's decision is applied.
 */
@Override
public void onConnect(IClient wwclient, RequestFunction function, AMFDataList params)
{
	try
	{
		String clientData = getStringParamForCalledFunction(params);

		ClientInfo ci = new ClientInfo();
		ci.client = Service.CreateClient();
		ci.deserializeFromString(clientData);		
		// The client starts disconnected. If the service returns null and the client's own record
		// is used instead, isConnected stays false and the connection is refused below.
		ci.client.setConnected(false);		// default disconnected
		ci.client.setIP(wwclient.getIp());
		ci.client.setFlashVersion(wwclient.getFlashVer());
		
		if (ci.client.getUID() == null || ci.client.getUID().trim().length() < 1)
		{
			Logger.error("Client does not have UID in onClientWantsToConnect. Client will be rejected immediatelly.");
			rejectClientNow(wwclient);
			return;
		}
		
		if (getClientInfo(ci.client.getUID()) != null)		// pokud klient jiz existuje
		{
			Logger.error("Client with the same UID \"" + ci.client.getUID() + "\" already exist. Warning in onClientWantsToConnect.");
			rejectClientNow(wwclient);
			return;
		}
		if (ci.client.getRoomUID() == null || ci.client.getRoomUID().trim().length() < 1)
		{
			Logger.error("You have to set roomUID in onClientWantsToConnect. Client will be rejected immediatelly.");
			rejectClientNow(wwclient);
			return;
		}
		
		try
		{
			RoomInfo ri = getOrCreateRoomInfo(ci.client.getRoomUID());
			
			Client result = service.onClientWantsToConnect(ci.client);
			
			if (result == null)
			{
				Logger.error("Null was returned from web service.");
				result = ci.client;
			}
			
			service.copyClient(result, ci.client, T, T, T, T, T, F, T, T, F, F, F, F);
			// Set before addClient, which reads the server client's id and sets its access rights.
			ci.wwclient = wwclient;
			
			// Pridej uzivatele do mistnosti
			addUserToRoom(ri, ci);
			
	    	
	        // The private shared object is created before commands are processed, so commands and
	        // messages addressed to this client can find it.
	        ci.privateso = new SharedObject(ci.client.getUID()+Const.CLIENTSOPOSTFIX);
	        sharedObjects.put(ci.client.getUID()+Const.CLIENTSOPOSTFIX, ci.privateso);
	        ci.privateso.lock();
	        try
	        {
	        	ci.privateso.acquire();
	 	        StringQueue sq = new StringQueue();
	 	        sq.create(Const.MESSAGESBUFFERMAXSIZE);
	 	        ci.privateso.setProperty(Const.CHAT, sq.getAMFDataArray());
				sq = new StringQueue();
				sq.create(Const.COMMANDSBUFFERMAXSIZE);
				ci.privateso.setProperty(Const.COMMANDS, sq.getAMFDataArray());
				sq = new StringQueue();
				sq.create(Const.SKINOBJECTSBUFFERMAXSIZE);
				ci.privateso.setProperty(Const.SKIN, sq.getAMFDataArray());
	        }
	        finally
	        {
	        	ci.privateso.unlock();
	        }
	        
			addClient(ci);
	        
	        // Pokud service klienta neprijala, ukonci klienta
	        if (result.isConnected() == false)
	        {
	        	// Refused at the server only; the map and room entries added above are not removed
	        	// here.
	        	rejectClientNow(wwclient);
	        }
	        else
	        {
				// Pokud je v prichyzejicich datech co-to
		        processTextMessages(ci, result.getChatText());
		        processCommands(result.getCommands());
	        }
		}
		catch (Exception err)
		{
			Logger.error("Error during onClientWantsToConnect.", err);
			// Any failure after validation hard-rejects the connection.
			rejectClientNow(wwclient);
		}
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientWantsToConnect.", err);
	}
}

/**
 * Tells the service the connection was accepted and applies its answer. A disconnected answer
 * soft-rejects the client, and an exception hard-rejects it.
 */
@Override
public void onConnectAccept(IClient wwclient)
{
	try
	{
		ClientInfo ci = getClientInfo(wwclient.getClientId());
		try
		{
			if (ci != null)		// if was everything allright
			{
				Client result = service.onClientConnectionWasAccepted(ci.client);
				service.copyClient(result, ci.client, T, T, T, T, F, F, F);
				
				if (result != null)
				{
					// Pokud je v prichyzejicich datech co-to
			        processTextMessages(ci, result.getChatText());
			        processCommands(result.getCommands());
					if (result.isConnected() == false)
					{
						rejectClient(ci);
					}
				}
			}
		}
		catch (Exception err)
		{
			Logger.error("Error during onClientConnectionWasAccepted. ", err);
			rejectClientNow(wwclient);
		}
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientConnectionWasAccepted.", err);
	}
}

/**
 * Only notifies the service; no map or room entry changes here.
 */
@Override
public void onConnectReject(IClient wwclient)
{
	try
	{
		ClientInfo ci = getClientInfo(wwclient.getClientId());
		if (ci != null)
		{
			service.onClientConnectionWasRejected(ci.client);
		}
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientConnectionWasRejected.", err);
	}
}



/**
 * Notifies the service, passing the room if it still exists, and applies a room answer: messages,
 * commands and possible closure. The client is not removed here; the run loop removes it after it
 * has reported disconnected for gcCounter passes.
 */
@Override
public void onDisconnect(IClient wwclient)
{
	try
	{
		ClientInfo ci = getClientInfo(wwclient.getClientId());
		if (ci == null) return;		// client does not currently exist
		
		RoomInfo ri = getRoomInfo(ci.client.getRoomUID());
		ChatRoom result = null;
		if (ri != null)
		{
			result = service.onClientDisconnected(ci.client, ri.room);
		}
		else
		{
			service.onClientDisconnected(ci.client, null);
		}

		if (ri == null || result == null) return;
		
		service.copyChatRoom(result, ri.room, T, T, T, F, F, F);		
		
		// pokud je v prichyzejicich datech co-to
        processTextMessages(ri, result.getChatText());
        processCommands(result.getCommands());

		if (result.isRoomClosed() == true)
			closeRoom(ri);
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientDisconnected.", err);
	}
}

/**
 * Asks the service whether the client may publish and returns the string "true" or "false". The
 * stream info is stored as lastStream before the service is asked, so the stop and play handlers
 * can refer to it. isStreaming is set only on acceptance, and onClientStartStreaming checks it.
 */
@Override
public String onClientWantsToStartStreaming(IClient client, RequestFunction function, AMFDataList params)
{
	try
	{
		ClientInfo ci = getClientInfo(client.getClientId());
		
		if (ci == null)
		{
			Logger.warn("Client does not exist, in \"onClientWantsToStartStreaming\"");
			return "false";
		}
		if (ci.softRejected)
			return "false";
		
		
		// params jsou v amf
		String streamData = getStringParamForCalledFunction(params);
		
		StreamInfo si = new StreamInfo();
		si.deserializeFromString(streamData);
		ci.lastStream = si;
		Client result = service.onClientWantsToStartStreaming(ci.client, si.stream);
		
		if (result == null)
		{
			Logger.warn("Service returned \"null\" answer in onClientWantsToStartStreaming.");
			return "false";
		}
		
		service.copyClient(result, ci.client, T, T, T, T, F, F, F, F, F, F, F, F);
		
		// pokud je v prichyzejicich datech co-to
        processTextMessages(ci, result.getChatText());
        processCommands(result.getCommands());

        if (result.isConnected() == false)
        {
        	rejectClient(ci);
        	return "false";
        }
        if (result.isStreamAccepted() == false)
        {
        	return "false";
        }
		ci.client.setIsStreaming(true);
		
		return "true";
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientWantsToStartStreaming.", err);
	}
	return "false";
}

/**
 * Runs when publishing actually begins. Only a stream approved by onClientWantsToStartStreaming
 * refreshes the streamer's USERSLIST entry in the room's shared object.
 */
@Override
public void onClientStartStreaming(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
{
	try
	{
		if (stream == null)
		{
			Logger.warn("Stream is null in onClientStartStreaming.");
			return;
		}
		ClientInfo ci = getClientInfo(stream.getClientId());
		
		if (ci == null || ci.client.isIsStreaming() == false)
		{
			Logger.info("Stream rejected. User "+ci.client.getUID()+" in onClientStartStreaming.");
			return;
		}
		
		RoomInfo ri = getRoomInfo(ci.client.getRoomUID());
		if (ri != null)
		{
			updateUserInRoom(ri, ci);
			Logger.info("Stream accepted. Client \""+ci.client.getUID()+"\" has started streaming. Shared object altered.");
		}
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientStartStreaming.", err);
	}
}

/**
 * Clears the streaming flag, reports the last approved stream (if any) to the service, then clears
 * lastStream.
 */
@Override
public void onClientStoppedStreaming(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
{
	try
	{
		if (stream == null) return;
		ClientInfo ci = getClientInfo(stream.getClientId());
		
		if (ci == null)
		{
			Logger.warn("Client does not exist, in \"onUniversalCall\"");
			return;
		}
		
		ci.client.setIsStreaming(false);
		if (ci.lastStream != null)
			service.onClientStoppedStreaming(ci.client, ci.lastStream.stream);
		ci.lastStream = null;
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientStoppedStreaming.", err);
	}
}


/**
 * Checks whether a client may play another client's stream. The payload is the streamer's
 * serialized record, used only for its UID; the tracked record is then looked up and must exist
 * and not be soft-rejected. On acceptance the reply is "true", NEWLINE, the streamer's record and
 * then its lastStream record.
 */
@Override
public String onClientWantsToPlayStream(IClient client, RequestFunction function, AMFDataList params)
{	
	try
	{
		ClientInfo clientWhoWantsToPlayStream = getClientInfo(client.getClientId());
		
		if (clientWhoWantsToPlayStream == null)
		{
			Logger.warn("Client who wants to play stream does not exist, in \"onClientWantsToPlayStream\"");
			return "false";
		}
		if (clientWhoWantsToPlayStream.softRejected) return "false";	// client is in soft reject state
		
		// params jsou v amf
		String clientData = getStringParamForCalledFunction(params);
		
		ClientInfo clientWhoIsStreaming = new ClientInfo();
		clientWhoIsStreaming.deserializeFromString(clientData);
		clientWhoIsStreaming = getClientInfo(clientWhoIsStreaming.client.getUID());

		if (clientWhoIsStreaming == null || clientWhoIsStreaming.softRejected)
		{
			Logger.warn("Client who is streaming does not exist in \"onClientWantsToPlayStream\"");
			return "false";
		}
		
		Client result = service.onClientWantsToPlayStream(clientWhoWantsToPlayStream.client, clientWhoIsStreaming.lastStream.stream);
		if (result == null)
		{
			Logger.warn("Service returned \"null\" result inonClientWantsToPlayStream. Client who wants to play stream: \""+clientWhoWantsToPlayStream.client.getUID()+"\"" + "Client which stream wants to be played: \""+clientWhoIsStreaming.client.getUID()+"\".");
			return "false";
		}
		
		service.copyClient(result, clientWhoWantsToPlayStream.client, T, T, T, T, F, F, F, F, F, F, F, F);
		
		processTextMessages(clientWhoWantsToPlayStream, result.getChatText());
		processCommands(result.getCommands());
	    if (result.isConnected() == false)
	    {
	    	rejectClient(clientWhoWantsToPlayStream);
	    	return "false";
	    }
		if (result.isStreamAccepted() == false) return "false";
		
		return "true"+Const.NEWLINE+clientWhoIsStreaming.serializeToString()+clientWhoIsStreaming.lastStream.serializeToString();
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientWantsToPlayStream.", err);
	}	
	return "false";
}

/**
 * Only logs the stream name.
 */
@Override
public void onClientPlayStream(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
{	
	try
	{
		Logger.info("client started playing stream "+streamName);
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientPlayStream.", err);
	}
}

/**
 * Finds the player by the stream's client id and the streamer by the stream name, split on
 * PATHSEPARATOR into room UID and streamer UID. A two-part name gives the streamer UID as its
 * second part, and any other part count is logged and ignored.
 */
@Override
public void onClientStoppedPlayingStream(IMediaStream stream)
{
	try
	{
		if (stream == null) return;
		ClientInfo clientWhoWantsToStopPlayingStream = getClientInfo(stream.getClientId());
		
		// stream name is roomUID + Const.PATHSEPARATOR + UID of the streaming client
		String[] arr = stream.getName().split(Const.PATHSEPARATOR);
		if (arr.length != 2)
		{
			Logger.warn("Stream name is wrong, in onClientStoppedPlayingStream.");
			return;
		}
		
		ClientInfo clientWhoIsStreaming = getClientInfo(arr[1]);
		
		if (clientWhoWantsToStopPlayingStream == null || clientWhoIsStreaming == null)
		{
			Logger.error("Client was not found, in onClientStoppedPlayingStream."); 
			return;
		}
		
		service.onClientStoppedPlayingStream(clientWhoWantsToStopPlayingStream.client, clientWhoIsStreaming.lastStream != null ? clientWhoIsStreaming.lastStream.stream : null);
	}
	catch (Exception err)
	{
		Logger.error("Stream server error in onClientStoppedPlayingStream.", err);
	}
}

} // class
