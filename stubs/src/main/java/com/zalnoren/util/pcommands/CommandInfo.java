// Stands in for the platform: describes one console command.
package com.zalnoren.util.pcommands;

public class CommandInfo {

	private final String[] names;
	private final String help;
	private final String[] params;

	/**
	 * @param names the command name and its aliases
	 * @param help one line of help
	 * @param params parameter descriptions, or null
	 */
	public CommandInfo(String[] names, String help, String[] params) {
		this.names = names;
		this.help = help;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getHelp() {
		return help;
	}

	public String[] getParams() {
		return params;
	}
}
