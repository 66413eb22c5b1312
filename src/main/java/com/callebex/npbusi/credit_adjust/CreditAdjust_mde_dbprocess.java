package com.callebex.npbusi.credit_adjust;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 信誉额度调整后台服务 (sa.CreditAdjust.后台服务): the "action" parameter picks the operation.
 * 查询当前数据 answers the credit and days in force for a level, 查询最小可用额度 the smallest
 * credit still available and the fewest days over all levels that bind a saler and a customer.
 * A line (bms_credit_adjust_dtl) goes 1 temporary → 3 formal (手工确定, back by 回退手工确定),
 * 3 → 4 executed (执行, 执行全部: its credit and days are written to its level), 1 → 0 void (作废).
 * The level of a line finds its row by the entry and by saler and customer (levels 1, 3), the saler
 * (2, 4) or the customer (5, 6).
 */
public class CreditAdjust_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			ParamCommand pc = (ParamCommand) request.commandAt(1);
			String action = pc.getValue("action");
			if ("查询当前数据".equals(action)) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(currentValues(conn, pc.getValue("level"), pc.getValue("entryid"), pc.getValue("salerid"), pc.getValue("customid")));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
			} else if ("查询最小可用额度".equals(action)) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(smallestAvailable(conn, pc.getValue("entryid"), pc.getValue("salerid"), pc.getValue("customid")));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
			} else if ("执行全部".equals(action)) {
				SelectHelper sh = new SelectHelper("select a.credit_adjust_dtl_id from bms_credit_adjust_dtl a join bms_credit_adjust_doc b"
						+ " on a.credit_adjust_doc_id = b.credit_adjust_doc_id where a.usestatus = 3 and b.entryid = ?");
				sh.bindParam(ui.getEntryid());
				DBTableModel lines = sh.executeSelect(conn, 0, Integer.MAX_VALUE - 1);
				for (int i = 0; i < lines.getRowCount(); i++) {
					execute(conn, lines.getItemValue(i, "credit_adjust_dtl_id"));
				}
				response.addCommand(new StringCommand("+OK"));
			} else if ("作废".equals(action)) {
				for (NVPair p : pc.getNvpairs()) {
					if (p.getName().startsWith("i") && changeStatus(conn, p.getValue(), "1", "0") == 0) {
						throw new Exception("细单" + p.getValue() + "不是临时状态，不能作废");
					}
				}
				response.addCommand(new StringCommand("+OK"));
			} else if ("执行".equals(action) || "手工确定".equals(action) || "回退手工确定".equals(action)) {
				DBTableModel lines = ((DataCommand) request.commandAt(2)).getDbmodel();
				for (int i = 0; i < lines.getRowCount(); i++) {
					String id = lines.getItemValue(i, "credit_adjust_dtl_id");
					String msg;
					if ("执行".equals(action)) {
						msg = execute(conn, id);
					} else if ("手工确定".equals(action)) {
						msg = changeStatus(conn, id, "1", "3") > 0 ? "" : "不是临时状态，不能手工确定";
					} else {
						msg = changeStatus(conn, id, "3", "1") > 0 ? "" : "不是正式状态，不能回退手工确定";
					}
					lines.setItemValue(i, "resultStatus", msg.length() == 0 ? "1" : "0");
					lines.setItemValue(i, "msg", msg.length() == 0 ? action + "成功" : msg);
				}
				DataCommand dc = new DataCommand();
				dc.setDbmodel(lines);
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
			} else {
				throw new Exception("服务器命令错误:" + action);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static int changeStatus(Connection conn, String id, String from, String to) {
		UpdateHelper uh = new UpdateHelper("update bms_credit_adjust_dtl set usestatus = ? where credit_adjust_dtl_id = ? and usestatus = ?");
		uh.bindParam(to);
		uh.bindParam(id);
		uh.bindParam(from);
		return uh.executeUpdate(conn);
	}

	/**
	 * Executes a formal line: its credit (adjustitem 1, 3) and days (2, 3) become those of its level,
	 * as formal values, or as temporary ones with the line's dates when its document adjusts the
	 * temporary credit (adjusttype 2). Answers "" when done, else why not.
	 */
	private static String execute(Connection conn, String id) throws SQLException {
		SelectHelper sh = new SelectHelper("select a.*, b.entryid docentryid, b.adjusttype from bms_credit_adjust_dtl a join bms_credit_adjust_doc b"
				+ " on a.credit_adjust_doc_id = b.credit_adjust_doc_id where a.credit_adjust_dtl_id = ?");
		sh.bindParam(id);
		DBTableModel line = sh.executeSelect(conn, 0, 1);
		if (line.getRowCount() == 0) {
			return "细单不存在";
		}
		if (!"3".equals(line.getItemValue(0, "usestatus"))) {
			return "不是正式状态，不能执行";
		}
		boolean temporary = "2".equals(line.getItemValue(0, "adjusttype"));
		String item = line.getItemValue(0, "adjustitem");
		String level = line.getItemValue(0, "credit_level");
		String[] dimension = { line.getItemValue(0, "docentryid"), line.getItemValue(0, "salerid"), line.getItemValue(0, "customid") };
		if (!item.equals("2")) {
			write(conn, "bms_credit_level_" + level, "creditid", temporary ? "credit_tmp" : "credit", line.getItemValue(0, "credit"), temporary,
					line, level, dimension);
		}
		if (!item.equals("1")) {
			write(conn, "bms_creditdays_level_" + level, "creditdaysid", temporary ? "days_tmp" : "days", line.getItemValue(0, "days"), temporary,
					line, level, dimension);
		}
		changeStatus(conn, id, "3", "4");
		return "";
	}

	private static void write(Connection conn, String table, String pk, String col, String value, boolean temporary, DBTableModel line,
			String level, String[] dimension) {
		List<String> args = new ArrayList<String>();
		UpdateHelper uh = new UpdateHelper("update " + table + " set " + col + " = ?" + (temporary ? ", begindate = ?, enddate = ?" : "")
				+ " where " + dimensionWhere(level, dimension, args));
		uh.bindParam(value);
		if (temporary) {
			uh.bindParam(line.getItemValue(0, "begindate"));
			uh.bindParam(line.getItemValue(0, "enddate"));
		}
		for (String a : args) {
			uh.bindParam(a);
		}
		if (uh.executeUpdate(conn) > 0) {
			return;
		}
		boolean saler = !level.equals("5") && !level.equals("6");
		boolean custom = !level.equals("2") && !level.equals("4");
		uh = new UpdateHelper("insert into " + table + "(" + pk + ", entryid, salerid, customid, " + col + ", begindate, enddate, "
				+ (table.startsWith("bms_credit_level") ? "owemoney" : "owedate") + ") values(" + table + "_seq.nextval, ?, ?, ?, ?, ?, ?, "
				+ (table.startsWith("bms_credit_level") ? "0" : "null") + ")");
		uh.bindParam(dimension[0]);
		uh.bindParam(saler ? dimension[1] : "");
		uh.bindParam(custom ? dimension[2] : "");
		uh.bindParam(value);
		uh.bindParam(temporary ? line.getItemValue(0, "begindate") : "");
		uh.bindParam(temporary ? line.getItemValue(0, "enddate") : "");
		uh.executeUpdate(conn);
	}

	/** The condition on a level table that finds the row of a dimension {entryid, salerid, customid}. */
	public static String dimensionWhere(String level, String[] dimension, List<String> args) {
		args.add(dimension[0]);
		if (level.equals("1") || level.equals("3")) {
			args.add(dimension[1]);
			args.add(dimension[2]);
			return "entryid = ? and salerid = ? and customid = ?";
		} else if (level.equals("2") || level.equals("4")) {
			args.add(dimension[1]);
			return "entryid = ? and salerid = ? and customid is null";
		}
		args.add(dimension[2]);
		return "entryid = ? and salerid is null and customid = ?";
	}

	/**
	 * The smallest available credit (c: credit in force less debt) and the fewest days (d) over the
	 * levels that bind the saler with the customer (1, 3), the saler (2, 4) or the customer (5, 6); no
	 * row when none does.
	 */
	private static DBTableModel smallestAvailable(Connection conn, String entryid, String salerid, String customid) throws SQLException {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("c", "number"));
		cols.add(new DBColumnDisplayInfo("d", "number"));
		DBTableModel result = new DBTableModel(cols);
		String[] dimension = { entryid, salerid, customid };
		String[] least = new String[2];
		for (int level = 1; level <= 6; level++) {
			String[] tables = { "select case when credit_tmp is not null and sysdate between begindate and enddate then credit_tmp else credit end"
					+ " - nvl(owemoney, 0) v from bms_credit_level_" + level, "select case when days_tmp is not null and sysdate between begindate"
					+ " and enddate then days_tmp else days end v from bms_creditdays_level_" + level };
			for (int t = 0; t < 2; t++) {
				List<String> args = new ArrayList<String>();
				SelectHelper sh = new SelectHelper(tables[t] + " where " + dimensionWhere(String.valueOf(level), dimension, args));
				for (String a : args) {
					sh.bindParam(a);
				}
				DBTableModel m = sh.executeSelect(conn, 0, 1);
				String v = m.getRowCount() == 0 ? "" : m.getItemValue(0, "v");
				if (v.length() > 0 && (least[t] == null || DecimalHelper.comparaDecimal(v, least[t]) < 0)) {
					least[t] = v;
				}
			}
		}
		if (least[0] != null || least[1] != null) {
			result.appendRow();
			result.setItemValue(0, "c", least[0]);
			result.setItemValue(0, "d", least[1]);
		}
		return result;
	}

	/**
	 * The credit (c) and days (d) now in force for a dimension: the temporary value while today lies
	 * in its dates, else the formal one. No row when the level holds neither.
	 */
	private static DBTableModel currentValues(Connection conn, String level, String entryid, String salerid, String customid) throws SQLException {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("c", "number"));
		cols.add(new DBColumnDisplayInfo("d", "number"));
		DBTableModel result = new DBTableModel(cols);
		String[] dimension = { entryid, salerid, customid };
		String[] values = new String[2];
		level = String.valueOf(Integer.parseInt(level));
		String[][] tables = { { "bms_credit_level_", "credit" }, { "bms_creditdays_level_", "days" } };
		for (int t = 0; t < 2; t++) {
			List<String> args = new ArrayList<String>();
			String col = tables[t][1];
			SelectHelper sh = new SelectHelper("select case when " + col + "_tmp is not null and sysdate between begindate and enddate then "
					+ col + "_tmp else " + col + " end v from " + tables[t][0] + level + " where " + dimensionWhere(level, dimension, args));
			for (String a : args) {
				sh.bindParam(a);
			}
			DBTableModel m = sh.executeSelect(conn, 0, 1);
			values[t] = m.getRowCount() == 0 ? null : m.getItemValue(0, "v");
		}
		if (values[0] != null || values[1] != null) {
			result.appendRow();
			result.setItemValue(0, "c", values[0]);
			result.setItemValue(0, "d", values[1]);
		}
		return result;
	}
}
