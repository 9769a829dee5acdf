package com.lanteza.wms.server;

/**
 * A command of the command interface. The handler asks each registered command whether it
 * can handle a request and invokes the first one that can.
 */
public interface ICommandInterfaceCommand
{
	/**
	 * Returns whether this command handles the request
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request);
	/**
	 * Runs the command and fills in the response
	 */
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
