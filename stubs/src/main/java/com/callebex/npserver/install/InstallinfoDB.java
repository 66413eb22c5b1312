package com.callebex.npserver.install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

/**
 * Stand-in for the NP host's installer: replaces the host's menu, button, processor, timer and
 * column lookup tables with the entries read from the install file.
 */
public class InstallinfoDB {
	public static void install(Connection conn, Installinfo info) throws Exception {
		String[] kinds = { "menu", "button", "processor", "timer", "hov" };
		for (String kind : kinds) {
			try (PreparedStatement ps = conn.prepareStatement("delete from np_install_" + kind)) {
				ps.executeUpdate();
			}
		}
		int id = 0;
		for (String[] f : info.getEntries()) {
			String sql;
			if (f[0].equals("menu")) {
				sql = "insert into np_install_menu(menuid, menupath, classname, opid) values(?,?,?,?)";
				f = Arrays.copyOf(f, 4);
			} else if (f[0].equals("button")) {
				sql = "insert into np_install_button(buttonid, classname, command, target) values(?,?,?,?)";
				f = Arrays.copyOf(f, 4);
			} else if (f[0].equals("processor")) {
				sql = "insert into np_install_processor(processorid, command, classname) values(?,?,?)";
			} else if (f[0].equals("hov")) {
				sql = "insert into np_install_hov(hovid, tablename, colname, fillcols, hovsql) values(?,?,?,?,?)";
			} else {
				sql = "insert into np_install_timer(timerid, classname) values(?,?)";
			}
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setInt(1, ++id);
				for (int i = 1; i < f.length; i++) {
					ps.setString(i + 1, f[i]);
				}
				ps.executeUpdate();
			}
		}
	}
}
