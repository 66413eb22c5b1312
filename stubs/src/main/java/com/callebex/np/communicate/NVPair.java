package com.callebex.np.communicate;

/**
 * Stand-in for the NP framework's name/value pair of a parameter command.
 */
public class NVPair {
	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
