package com.callebex.np.communicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NP framework's request: an ordered list of commands, the first naming the
 * server command.
 */
public class ClientRequest {
	private final List<Command> commands = new ArrayList<Command>();

	public ClientRequest() {
	}

	public ClientRequest(String command) {
		addCommand(new StringCommand(command));
	}

	public void addCommand(Command command) {
		commands.add(command);
	}

	public Command commandAt(int index) {
		return commands.get(index);
	}

	public int getCommandCount() {
		return commands.size();
	}
}
