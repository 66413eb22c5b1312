package com.callebex.npx.ste;

/**
 * Stand-in for the NP framework's interface of a model with screen parameters.
 */
public interface ApIF {
	String getApvalue(String name);
}
