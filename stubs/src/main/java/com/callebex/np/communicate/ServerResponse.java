package com.callebex.np.communicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NP framework's reply: an ordered list of commands; the first is the status text
 * ("+OK..." or an error), or, for a reply of rows alone, the rows.
 */
public class ServerResponse {
	private final List<Command> commands = new ArrayList<Command>();

	public void addCommand(Command command) {
		commands.add(command);
	}

	public Command commandAt(int index) {
		return commands.get(index);
	}

	public int getCommandCount() {
		return commands.size();
	}

	/** The status text: the text of the first command when it is a string command, else "". */
	public String getCommand() {
		return !commands.isEmpty() && commands.get(0) instanceof StringCommand ? commands.get(0).toString() : "";
	}
}
