package com.callebex.npserver.install;

import java.io.BufferedReader;

/**
 * Stand-in for the NP host's install file parser. One entry a line, fields split by "|":
 * menu|&lt;menu path&gt;|&lt;frame class&gt;, button|&lt;frame class&gt;|&lt;command&gt;[|master] (master: the
 * button goes to the master model of a master/detail screen),
 * processor|&lt;command&gt;|&lt;class&gt;, timer|&lt;class&gt;, and the column lookups
 * hov|&lt;table or view&gt;|&lt;column&gt;|&lt;columns it fills&gt;|&lt;select&gt;; a menu line may end with the
 * screen's operation id. Blank lines and lines starting with # are skipped.
 */
public class InstallinfoReader {
	public Installinfo read(BufferedReader reader) throws Exception {
		Installinfo info = new Installinfo();
		String line;
		int lineno = 0;
		while ((line = reader.readLine()) != null) {
			lineno++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			int fields = f[0].equals("timer") ? 2 : f[0].matches("menu|button|processor") ? 3 : f[0].equals("hov") ? 5 : -1;
			if (fields != f.length && !(f[0].matches("button|menu") && f.length == 4)) {
				throw new Exception("installinfo 第" + lineno + "行格式错误: " + line);
			}
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			info.getEntries().add(f);
		}
		return info;
	}
}
