package com.callebex.npserver.install;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NP host's parsed install file: each entry is a kind ("menu", "button",
 * "processor", "timer") followed by its fields.
 */
public class Installinfo {
	private final List<String[]> entries = new ArrayList<String[]>();

	public List<String[]> getEntries() {
		return entries;
	}
}
