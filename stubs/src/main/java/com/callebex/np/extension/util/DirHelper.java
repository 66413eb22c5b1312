package com.callebex.np.extension.util;

/**
 * Stand-in for the NP framework's memory of the folder a file was last taken from (for this run).
 */
public class DirHelper {
	private static String lastdir = System.getProperty("user.home");

	public static String getLastUsedDir() {
		return lastdir;
	}

	/** Remembers the folder of a file (or the folder itself). */
	public static void saveDir(String path) {
		java.io.File f = new java.io.File(path);
		lastdir = f.isDirectory() ? f.getPath() : f.getParent();
	}
}
