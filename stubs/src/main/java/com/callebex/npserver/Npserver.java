package com.callebex.npserver;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.timer.TimerAdapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the NP server host, run in-process (DefaultNPParam.debug=1): finds the processor
 * installed for a request's first command and runs it on a connection of its own, committing on
 * success and rolling back on an exception; saves the rows of an unregistered save command to
 * their base table; schedules the installed timers.
 */
public class Npserver {
	private static Timer timer;

	public static Connection getConnection() throws SQLException {
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e.toString());
		}
		Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + DefaultNPParam.debugdbip + ":1521:"
				+ DefaultNPParam.debugdbsid, DefaultNPParam.debugdbusrname, DefaultNPParam.debugdbpasswd);
		conn.setAutoCommit(false);
		return conn;
	}

	public static ServerResponse process(Userruninfo ui, ClientRequest request) {
		ServerResponse response = new ServerResponse();
		String command = request.getCommandCount() > 0 ? request.commandAt(0).toString() : "";
		Connection conn = null;
		try {
			conn = getConnection();
			SelectHelper sh = new SelectHelper("select classname from np_install_processor where command = ?");
			sh.bindParam(command);
			DBTableModel found = sh.executeSelect(conn, 0, 1);
			if (found.getRowCount() > 0) {
				RequestProcessorAdapter p = (RequestProcessorAdapter) Class.forName(found.getItemValue(0, "classname"))
						.getDeclaredConstructor().newInstance();
				p.setConnection(conn);
				p.process(ui, request, response);
			} else if (request.getCommandCount() > 1 && request.commandAt(1) instanceof DataCommand
					&& ((DataCommand) request.commandAt(1)).getDbmodel().getTablename() != null) {
				save(conn, request, response);
				totals(conn, request);
			} else {
				response.addCommand(new StringCommand("服务器命令没有注册:" + command));
			}
			if (!conn.isClosed()) {
				conn.commit();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				if (conn != null && !conn.isClosed()) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			response = new ServerResponse();
			response.addCommand(new StringCommand(e.getMessage() == null ? e.toString() : e.getMessage()));
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (response.getCommandCount() == 0) {
			response.addCommand(new StringCommand("服务器处理失败:" + command));
		}
		return response;
	}

	/**
	 * The generic save of a screen's rows: each DataCommand of the request in turn, a master's new key
	 * copied into its details; answers +OK with the saved rows. Processors of a save command may run it.
	 */
	public static void save(Connection conn, ClientRequest request, ServerResponse response) throws SQLException {
		String[] master = null;
		for (int i = 1; i < request.getCommandCount(); i++) {
			DBTableModel m = ((DataCommand) request.commandAt(i)).getDbmodel();
			for (int row = 0; master != null && row < m.getRowCount(); row++) {
				if (m.getItemValue(row, master[0]).length() == 0) {
					m.setItemValue(row, master[0], master[1]);
				}
			}
			master = save(conn, m);
		}
		response.addCommand(new StringCommand("+OK"));
		for (int i = 1; i < request.getCommandCount(); i++) {
			response.addCommand(request.commandAt(i));
		}
	}

	/**
	 * Writes rows to the base table of their view (the one the view's comment names, else the view's
	 * name less a trailing "_v") by row status: new rows
	 * are inserted with a key from &lt;table&gt;_seq when they have none (empty values left to the column's default), modified rows updated and
	 * deleted rows removed by key. Columns the base table lacks are left out. Answers the key column
	 * and the key of the first row, which the rows of the next model (a master's details) take into
	 * their column of that name when it is empty; null when there are no rows.
	 */
	static String[] save(Connection conn, DBTableModel m) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		String table = baseTable(md, m.getTablename());
		List<String> cols = new ArrayList<String>();
		for (String c : columns(md, table)) {
			DBColumnDisplayInfo info = m.getColumninfo(c);
			if (info != null && info.isDbcolumn()) {
				cols.add(c);
			}
		}
		String pk = primaryKey(md, table);
		cols.remove(pk);
		for (int row = 0; row < m.getRowCount(); row++) {
			int status = m.getdbStatus(row);
			String key = m.getItemValue(row, pk);
			List<String> args = new ArrayList<String>();
			String sql;
			if (status == 1) {
				if (key.length() == 0) {
					try (PreparedStatement ps = conn.prepareStatement("select " + table + "_seq.nextval from dual");
							ResultSet rs = ps.executeQuery()) {
						rs.next();
						key = rs.getString(1);
					}
					m.getRecordThunk(row).setdbValueAt(m.getColumnindex(pk), key);
				}
				StringBuilder names = new StringBuilder(pk);
				StringBuilder marks = new StringBuilder("?");
				args.add(key);
				for (String c : cols) {
					if (m.getItemValue(row, c).length() > 0) {
						names.append(",").append(c);
						marks.append(",?");
						args.add(m.getItemValue(row, c));
					}
				}
				sql = "insert into " + table + "(" + names + ") values(" + marks + ")";
			} else if (status == 2 && !cols.isEmpty()) {
				for (String c : cols) {
					args.add(m.getItemValue(row, c));
				}
				args.add(key);
				sql = "update " + table + " set " + String.join("=?,", cols) + "=? where " + pk + "=?";
			} else if (status == 3 && key.length() > 0) {
				args.add(key);
				sql = "delete from " + table + " where " + pk + "=?";
			} else {
				continue;
			}
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (int i = 0; i < args.size(); i++) {
					ps.setString(i + 1, args.get(i).length() == 0 ? null : args.get(i));
				}
				ps.executeUpdate();
			}
		}
		return m.getRowCount() == 0 ? null : new String[] { pk, m.getItemValue(0, pk) };
	}

	/** The base table of a view: the one the view's comment names, else the view's name less a trailing "_v". */
	private static String baseTable(DatabaseMetaData md, String view) throws SQLException {
		try (ResultSet rs = md.getTables(null, null, view.toUpperCase(), null)) {
			if (rs.next() && rs.getString("REMARKS") != null && rs.getString("REMARKS").length() > 0) {
				return rs.getString("REMARKS");
			}
		}
		return view.replaceFirst("(?i)_v$", "");
	}

	private static List<String> columns(DatabaseMetaData md, String table) throws SQLException {
		List<String> cols = new ArrayList<String>();
		try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
			while (rs.next()) {
				cols.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		return cols;
	}

	private static String primaryKey(DatabaseMetaData md, String table) throws SQLException {
		try (ResultSet rs = md.getPrimaryKeys(null, null, table.toUpperCase())) {
			if (rs.next()) {
				return rs.getString("COLUMN_NAME").toLowerCase();
			}
		}
		throw new SQLException(table + " 没有主键");
	}

	/**
	 * After the generic save of master rows with their detail rows: each master's dtl_lines and total
	 * (of the details' total_line), where its table has them, count its live details (not voided by
	 * invalidflag), and the reply's master rows show them.
	 */
	private static void totals(Connection conn, ClientRequest request) throws SQLException {
		if (request.getCommandCount() < 3) {
			return;
		}
		DBTableModel master = ((DataCommand) request.commandAt(1)).getDbmodel();
		DatabaseMetaData md = conn.getMetaData();
		String doc = baseTable(md, master.getTablename());
		String dtl = baseTable(md, ((DataCommand) request.commandAt(2)).getDbmodel().getTablename());
		String pk = primaryKey(md, doc);
		List<String> doccols = columns(md, doc);
		List<String> dtlcols = columns(md, dtl);
		String live = " from " + dtl + " x where x." + pk + " = d." + pk + (dtlcols.contains("invalidflag") ? " and nvl(x.invalidflag, 0) = 0" : "");
		List<String> sets = new ArrayList<String>();
		if (doccols.contains("dtl_lines")) {
			sets.add("dtl_lines = (select count(*)" + live + ")");
		}
		if (doccols.contains("total") && dtlcols.contains("total_line")) {
			sets.add("total = (select nvl(sum(x.total_line), 0)" + live + ")");
		}
		if (!dtlcols.contains(pk) || sets.isEmpty()) {
			return;
		}
		for (int row = 0; row < master.getRowCount(); row++) {
			if (master.getdbStatus(row) == 3) {
				continue;
			}
			try (PreparedStatement ps = conn.prepareStatement("update " + doc + " d set " + String.join(", ", sets) + " where " + pk + " = ?")) {
				ps.setString(1, master.getItemValue(row, pk));
				ps.executeUpdate();
			}
			SelectHelper sh = new SelectHelper("select * from " + doc + " where " + pk + " = ?");
			sh.bindParam(master.getItemValue(row, pk));
			DBTableModel now = sh.executeSelect(conn, 0, 1);
			for (String c : new String[] { "dtl_lines", "total" }) {
				if (master.getColumnindex(c) >= 0 && now.getColumnindex(c) >= 0) {
					master.getRecordThunk(row).setdbValueAt(master.getColumnindex(c), now.getItemValue(0, c));
				}
			}
		}
	}

	/**
	 * Schedules each installed timer once: a 每天执行一次 timer each day at getSecond() seconds after
	 * midnight, any other first one period of getSecond() after the start, then every period.
	 */
	public static synchronized void start() {
		if (timer != null) {
			return;
		}
		timer = new Timer("npserver-timer", true);
		try (Connection conn = getConnection()) {
			DBTableModel timers = new SelectHelper("select classname from np_install_timer").executeSelect(conn, 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < timers.getRowCount(); i++) {
				final TimerAdapter t = (TimerAdapter) Class.forName(timers.getItemValue(i, "classname")).getDeclaredConstructor().newInstance();
				boolean daily = "每天执行一次".equals(t.getType());
				long period = daily ? 24 * 3600 * 1000L : t.getSecond() * 1000L;
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						try {
							t.onTimer();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}, daily ? untilTimeOfDay(t.getSecond(), LocalDateTime.now()) : period, period);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The milliseconds from now to the next time that lies the seconds after a midnight. */
	public static long untilTimeOfDay(long seconds, LocalDateTime now) {
		LocalDateTime next = now.toLocalDate().atStartOfDay().plusSeconds(seconds);
		return Duration.between(now, next.isAfter(now) ? next : next.plusDays(1)).toMillis();
	}
}
