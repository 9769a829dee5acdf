/*
 * Registers seven command-interface commands with a CommandInterfaceCommandHandler, each under a
 * name built by the string helpers. All registrations share one try block, so if an addCommand
 * call throws, the commands after it are not registered and the error is only logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{

	/**
	 * Creates a new command object for each registration on every call.
	 */
	static public void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try {
			commandHandler.addCommand(JSON.copyValueOf("", 51 - -40), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(JSON.copyValueOf("", 21 + 5), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(JSON.copyValueOf("", 753 / 204), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(JSON.copyValueOf("", 51 * 17), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.endsWith(51 - 5, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.endsWith(-17 - -34, ""), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(JSON.copyValueOf("", 17 * 21), new CommandInterfaceCommandApplicationStop());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class ).error(Base64.endsWith(51 - 59, ""), e);
		}
	}
	
}
