package com.callebex.np.communicate;

/**
 * Stand-in for the NP framework's string command: a command name in a request, a status text in a
 * reply.
 */
public class StringCommand extends Command {
	private final String string;

	public StringCommand(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public String toString() {
		return string;
	}
}
