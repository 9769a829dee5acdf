/*
 * Stops the whole server on request. invoke logs, sets 200, and hands the shutdown to a separate
 * ServerStopper thread, so the handler returns before the server goes down. The thread closes the
 * request's I/O session if there is one, sleeps 500 ms, then calls Server.stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	class ServerStopper extends Thread
	{
		/**
		 * Assigned by invoke before start() and read by run() on the new thread. Thread.start
		 * makes the assignment visible there.
		 */
		IoSession ioSession = null;
		
		public void run()
		{
			try {
				if (ioSession != null)
				{
					ioSession.close();
				}
				// The 500 ms sleep puts a gap between closing the session and stopping the server.
				Thread.sleep(500);
				Server.getInstance().stopServer();
			} catch (Exception e) {
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(JSON.copyValueOf("", 61 * 17), e);
			}
		}
	}	
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(JSON.copyValueOf("", 16 + 60));
		// The code is set before the stopper thread starts, because the thread may close the
		// session at any time after start().
		response.setResponseCode(200);
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.ioSession = request.getIoSession();
		serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
}
