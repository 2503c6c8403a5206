// Stands in for the platform: a group of console commands, offered as a service.
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	public String getGroupName();

	public String getGroupHelpMessage();

	public CommandInfo[] getCommandsInfo();

	/** Runs one command of the group, printing its output to out. */
	public void executeCommand(String command, String[] params, PrintStream out);
}
