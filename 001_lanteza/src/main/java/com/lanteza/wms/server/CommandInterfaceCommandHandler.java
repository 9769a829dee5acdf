/*
 * Keeps a registry from action names to ordered lists of commands, with every access guarded by
 * one lock. Commands are added as instances or by class name, which is instantiated through
 * reflection, at an optional position in the list. getCommand returns the first command whose
 * canHandle accepts the request, so a command's place in the list sets its priority.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class CommandInterfaceCommandHandler
{
	/**
	 * Several commands can share one action; list order decides which one getCommand checks first.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();

	public void addCommand(String action, String command)
	{
		this.addCommand(action, command, -1);
	}

	public void addCommand(String action, ICommandInterfaceCommand command)
	{
		this.addCommand(action, command, -1);
	}
	
	/**
	 * The named class is loaded and built with its no-argument constructor. A missing class, a
	 * failing constructor or a failed cast to ICommandInterfaceCommand is logged, and nothing is
	 * registered.
	 */
	public void addCommand(String action, String command, int position)
	{
		ICommandInterfaceCommand cmd = null;

		try
		{
			Class cmdClass = Class.forName(command);
			
			if(cmdClass != null)
				cmd = (ICommandInterfaceCommand) cmdClass.newInstance();
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.copyValueOf("", 7 * 27) + command);
			}
				
			if (cmdClass != null && cmd == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.endsWith(31 * 41, "") + command);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.endsWith(21 * 53, ""), e);
		}
	
		if (cmd != null)
		{
			addCommand(action, cmd, position);
		}
	}

	public void addCommand(String action, ICommandInterfaceCommand command, int position)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmds = commandsByName.get(action);
			if (cmds == null)
			{
				cmds = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(action, cmds);
			}

			// A negative or out-of-range position appends. With two commands, position 5 adds at
			// index 2, while position 0 puts the new command first.
			if (position < 0 || position >= cmds.size())
				cmds.add(command);
			else
				cmds.add(position, command);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> cmdNames = new HashSet<String>();
		synchronized (lock)
		{
			cmdNames.addAll(commandsByName.keySet());
		}
		return cmdNames;
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public List<ICommandInterfaceCommand> getCommands(String action)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmds = commandsByName.get(action);
			if (cmds != null)
			{
				ret.addAll(cmds);
			}
		}
		return ret;
	}

	public ICommandInterfaceCommand getCommand(String action, CommandInterfaceRequestMessage req)
	{
		ICommandInterfaceCommand ret = null;
		// canHandle runs while the lock is held, so a slow check delays registrations and other
		// lookups.
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmds = commandsByName.get(action);
			if (cmds != null)
			{
				for (ICommandInterfaceCommand cmd : cmds)
				{
					boolean canHandle = false;
					try
					{
						// A command whose canHandle throws counts as unable to handle, and the
						// loop tries the next one.
						canHandle = cmd.canHandle(req);
					}
					catch (Exception e)
					{
					}
					if (canHandle)
					{
						ret = cmd;
						break;
					}
				}
			}
		}
		return ret;
	}

}
