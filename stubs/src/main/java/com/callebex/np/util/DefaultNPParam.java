package com.callebex.np.util;

/**
 * Stand-in for the NP framework's run settings. debug=1 runs the server in-process; the debugdb*
 * values name the database the in-process server connects to.
 */
public class DefaultNPParam {
	public static int debug = 0;
	public static int develop = 0;
	public static String debugdbip = "127.0.0.1";
	public static String debugdbpasswd = "";
	public static String debugdbsid = "orcl";
	public static String debugdbusrname = "";
	public static String prodcontext = "";
	/** True only in code that runs inside the server process; the in-process host is a client. */
	public static boolean runonserver = false;
}
