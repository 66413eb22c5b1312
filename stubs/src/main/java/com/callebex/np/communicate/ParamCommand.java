package com.callebex.np.communicate;

import java.util.Vector;

/**
 * Stand-in for the NP framework's parameter command: name/value strings in the order added.
 */
public class ParamCommand extends Command {
	private final Vector<NVPair> nvpairs = new Vector<NVPair>();

	public void addParam(String name, String value) {
		nvpairs.add(new NVPair(name, value));
	}

	/** The value of the first pair of that name, or null. */
	public String getValue(String name) {
		for (NVPair p : nvpairs) {
			if (p.getName().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	public Vector<NVPair> getNvpairs() {
		return nvpairs;
	}
}
