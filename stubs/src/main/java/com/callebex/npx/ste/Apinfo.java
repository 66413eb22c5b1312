package com.callebex.npx.ste;

/**
 * Stand-in for the NP framework's declaration of one screen parameter (permission or option): its
 * name and default value.
 */
public class Apinfo {
	private final String name;
	private final String defaultvalue;

	public Apinfo(String name, String defaultvalue) {
		this.name = name;
		this.defaultvalue = defaultvalue;
	}

	/** (name, kind, description): a parameter with no default value (e.g. 销售模式, "普通销售"). */
	public Apinfo(String name, String kind, String description) {
		this(name, "");
	}

	public String getName() {
		return name;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}
}
